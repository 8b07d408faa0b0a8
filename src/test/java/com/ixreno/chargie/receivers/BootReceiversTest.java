/*
 * Checks under Robolectric that a boot-completed broadcast starts MainEngineService only while the
 * START_BOOTUP default preference is true, and that a package-replaced broadcast starts it even
 * while that preference is false. Each step writes the preference, sends a broadcast and settles
 * the host. It then asks the host whether the service is running.
 */
package com.ixreno.chargie.receivers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.ixreno.chargie.engines.device.services.MainEngineService;
import com.ixreno.chargie.singletons.Variables;
import com.ixreno.chargie.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootReceiversTest {

    @Test
    public void bootAndPackageReplacedStartTheMainService() throws Exception {
        AndroidHost host = new AndroidHost();
        shadowOf(host.app).clearStartedServices(); // only the receivers start it here, not the App
        startOnBoot(host, false);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        assertNull(host.running(MainEngineService.class));

        startOnBoot(host, true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        assertNotNull(host.running(MainEngineService.class));
        assertTrue(Variables.getInstance().isMainEngineActive);

        // After an update UpdateReceiver starts it whatever the boot preference says.
        host.app.stopService(new Intent(host.app, MainEngineService.class));
        // The preference is set to false first, so the later start can only come from the
        // package-replaced broadcast.
        startOnBoot(host, false);
        host.settle();
        assertNull(host.running(MainEngineService.class));
        host.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        host.settle();
        assertNotNull(host.running(MainEngineService.class));
    }

    /**
     * commit() writes synchronously, so the value is stored before the next broadcast is handled.
     */
    private static void startOnBoot(AndroidHost host, boolean start) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("START_BOOTUP", start).commit();
    }
}
