/*
 * Drives ChargieManager end to end against simulated charge-limiter devices on a Robolectric host:
 * a first connect while Bluetooth permissions are denied, a second after granting them, then a
 * control session that sends commands, and finally a disconnect. AndroidHost supplies the app,
 * simulated time and the running services, and the ChargeLimiterDevice stubs answer what the app
 * sends. Each assertion depends on the state the step before it left, so the steps only work in
 * this order.
 */
package com.ixreno.chargie.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.ixreno.chargie.engines.BLE.BluetoothLe;
import com.ixreno.chargie.engines.BLE.MyScanResult;
import com.ixreno.chargie.engines.device.services.MainEngineService;
import com.ixreno.chargie.stubs.AndroidHost;
import com.ixreno.chargie.stubs.ChargeLimiterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChargieManagerTest {

    @Test
    public void connectsReportsScannedDevicesAndSendsCommandsThroughItsControlEngine() throws Exception {
        AndroidHost host = new AndroidHost();
        // The app starts before the user has granted the Bluetooth permissions.
        String[] bluetooth = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(host.app).denyPermissions(bluetooth);
        ChargeLimiterDevice device = new ChargeLimiterDevice("Limiter A", "0C:0A:00:00:00:01", -60).inRange();
        new ChargeLimiterDevice("Limiter B", "0C:0A:00:00:00:02", -65).notPoweringThisPhone().inRange();
        ChargieManager chargie = ChargieManager.getInstance(host.app);
        List<MyScanResult> found = new ArrayList<>();
        chargie.scanForDevices(found::add);
        // While the permissions are denied, connect produces no scan results in 15 simulated
        // seconds, so the listener registered above has collected nothing.
        chargie.connect(); // asks for the permissions
        host.advance(Duration.ofSeconds(15));
        assertEquals(0, found.size());

        shadowOf(host.app).grantPermissions(bluetooth);
        chargie.connect();
        host.advance(Duration.ofSeconds(15)); // the app scans, checks the devices and connects to its charger
        // Both stub devices reach the listener, including the one marked as not powering this
        // phone.
        assertEquals(2, found.size());

        // Picks the scan result whose address matches the powering limiter, so the control engine
        // talks to that device.
        chargie.startControlEngine(found.stream().filter(d -> d.getAddress().equals(device.address)).findFirst().get());
        host.settle();
        chargie.sendBluetoothCommand("AT+NAMEGarage");
        // sent ahead of the queue while the name still waits for its OK
        host.running(BluetoothLe.class).sendString("AT+SERI?", true, "test");
        chargie.sendBluetoothCommand("AT+PIO20");
        host.settle();
        // After settling, the rename has been applied, and both the query sent directly and the
        // later queued command have reached the device.
        assertEquals("Garage", device.name());
        assertTrue(device.commands().contains("AT+PIO20") && device.commands().contains("AT+SERI?"));
        ChargieManager.BatteryStatus battery = chargie.getBatteryStatus();
        // The status read through the manager is expected to report charging at level 50.
        assertTrue(battery.isCharging && battery.level == 50);

        chargie.disconnect();
        host.settle();
        // Disconnecting stops the main engine service, so the host no longer lists it as running.
        assertNull(host.running(MainEngineService.class));
    }
}
