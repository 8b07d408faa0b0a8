package com.ixreno.chargie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.ixreno.chargie.activities.Scanner.ScanActivity;
import com.ixreno.chargie.engines.device.services.MainEngineService;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsItsEngineAndTheLauncherShowsScanControls() throws Exception {
        AndroidHost host = new AndroidHost();
        host.settle();
        assertNotNull(BatteryEngine.getInstance());
        assertNotNull(host.running(MainEngineService.class));

        ScanActivity screen = host.launch(ScanActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rssi_filter_seekbar).getVisibility());
        assertTrue(screen.findViewById(R.id.btnScanRefresh) != null && screen.findViewById(R.id.btnStopScan) != null);
    }
}
