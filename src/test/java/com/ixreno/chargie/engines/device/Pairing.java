package com.ixreno.chargie.engines.device;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Control.ControlActivity;
import com.ixreno.chargie.activities.Scanner.ScanActivity;
import com.ixreno.chargie.stubs.AndroidHost;
import com.ixreno.chargie.stubs.ChargeLimiterDevice;

import java.time.Duration;

/** The user's steps from the launcher to a device, shared by the tests that need them. */
public final class Pairing {
    private Pairing() {
    }

    /** Starts the app and its launcher screen, which scans for two seconds. */
    public static ScanActivity launchScanScreen(AndroidHost host) throws Exception {
        host.settle();
        ScanActivity screen = host.launch(ScanActivity.class, new Intent(Intent.ACTION_MAIN));
        host.advance(Duration.ofSeconds(2));
        return screen;
    }

    /** The device's tile on the scan screen. */
    public static View tile(ScanActivity screen, String address) {
        ViewGroup grid = screen.findViewById(R.id.gridLayout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.deviceAddressTextView);
            if (label.getText().toString().startsWith(address)) return grid.getChildAt(i);
        }
        throw new AssertionError("no tile for " + address);
    }

    /** Launches the app, taps the device's tile and returns the control screen it opens. */
    public static ControlActivity connect(AndroidHost host, ChargeLimiterDevice device) throws Exception {
        tile(launchScanScreen(host), device.address).findViewById(R.id.deviceImageView).performClick();
        host.advance(Duration.ofSeconds(3));
        return (ControlActivity) host.top().get();
    }
}
