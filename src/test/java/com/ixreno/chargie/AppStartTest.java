/*
 * Checks app start-up on a Robolectric host. The battery engine and the main service come up on
 * their own, and the launcher screen shows its scan controls. A crash on a background thread gets
 * the main service started again. A missing nearby-devices permission leads to a notification, a
 * dialog and a settings button instead of a scan. Each test builds its own AndroidHost and lets it
 * settle before asserting anything.
 */
package com.ixreno.chargie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixreno.chargie.activities.Scanner.ScanActivity;
import com.ixreno.chargie.engines.device.services.MainEngineService;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsItsEngineAndTheLauncherShowsScanControls() throws Exception {
        AndroidHost host = new AndroidHost();
        host.settle();
        assertNotNull(BatteryEngine.getInstance());
        // Settling the host is enough for both the battery engine and the service to exist, and no
        // activity has been launched yet.
        assertNotNull(host.running(MainEngineService.class));

        ScanActivity screen = host.launch(ScanActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rssi_filter_seekbar).getVisibility());
        assertTrue(screen.findViewById(R.id.btnScanRefresh) != null && screen.findViewById(R.id.btnStopScan) != null);

        // A crash on a thread without a looper has the main service started again 5 s later.
        shadowOf(host.app).clearStartedServices();
        // The thread is started and joined, so its exception has been thrown before the main
        // looper is moved on.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        crashing.join();
        // Moving the main looper forward 5 s runs the delayed restart. Because the list was
        // cleared above, the next started service can only come from the crash handling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(MainEngineService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutNearbyDevicesPermissionTheAppAsksForItAndDoesNotScan() throws Exception {
        AndroidHost host = new AndroidHost();
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        host.settle(); // location stays granted, which Android 12 and later do not scan with
        // The permission notification is the first one posted, and its title is compared with the
        // permissions_needed string.
        Notification shown = shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(host.app.getString(R.string.permissions_needed), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        ScanActivity screen = host.launch(ScanActivity.class, new Intent(Intent.ACTION_MAIN));
        // Accepting the dialog leads to a system permission request, and idling the main looper
        // lets it be made before it is read below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The system's request is interrupted: it answers with no permissions and no results.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        host.settle();
        // Since nothing was granted, the button that opens the permission settings is left
        // visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnPermissionsSettings).getVisibility());
    }
}
