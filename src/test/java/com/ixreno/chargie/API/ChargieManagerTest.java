package com.ixreno.chargie.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        ChargeLimiterDevice device = new ChargeLimiterDevice("Limiter A", "0C:0A:00:00:00:01", -60).inRange();
        ChargieManager chargie = ChargieManager.getInstance(host.app);
        List<MyScanResult> found = new ArrayList<>();
        chargie.scanForDevices(found::add);
        chargie.connect();
        host.advance(Duration.ofSeconds(30)); // the app scans, checks the device and connects to it
        assertEquals(1, found.size());
        assertEquals(device.address, found.get(0).getAddress());

        chargie.startControlEngine(found.get(0));
        host.settle();
        chargie.sendBluetoothCommand("AT+NAMEGarage");
        host.settle();
        assertEquals("Garage", device.name());
        ChargieManager.BatteryStatus battery = chargie.getBatteryStatus();
        assertTrue(battery.isCharging && battery.level == 50);

        chargie.disconnect();
        host.settle();
        assertNull(host.running(MainEngineService.class));
    }
}
