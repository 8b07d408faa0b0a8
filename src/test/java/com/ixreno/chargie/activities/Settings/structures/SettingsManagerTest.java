/*
 * Tests the per-device settings store, which keeps SettingsStruct values as JSON in the
 * "SettingsManager" shared preferences under each device address and loads them on a worker
 * thread. Results come back through callbacks posted to the main looper. load and loadAll
 * therefore catch each result in an AtomicReference and poll for it with await. The tests cover a
 * save-and-load round trip, the listing made at app start, defaults for missing or unparsable
 * JSON, refilling of null nested fields, and which keys the full listing skips.
 */
package com.ixreno.chargie.activities.Settings.structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixreno.chargie.activities.Scanner.ScanActivity;
import com.ixreno.chargie.engines.BLE.MyScanResult;
import com.ixreno.chargie.singletons.Constants;
import com.ixreno.chargie.singletons.Variables;
import com.ixreno.chargie.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Job 7: the per-device settings store. */
@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    private static final String MAC = "A4:C1:38:0F:2B:9E";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Edited directly with commit() so that raw, even broken, JSON is in place before a load runs.
     */
    private final SharedPreferences store = app.getSharedPreferences("SettingsManager", Context.MODE_PRIVATE);

    /** Waits for the store's worker thread, then runs what it posted to the main thread. */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about 5 s in all. Each round idles the main
        // looper so a callback the worker posted there can run. If nothing arrives it returns
        // null, and the caller's next dereference fails.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    private SettingsStruct load(String key) throws InterruptedException {
        AtomicReference<SettingsStruct> result = new AtomicReference<>();
        new SettingsManager(app).loadSettingsAsync(key, new SettingsManager.LoadSettingsCallback() {
            @Override public void onSettingsLoaded(SettingsStruct settings) { result.set(settings); }
            // Any error the store reports fails the test by throwing inside the callback.
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        return await(result);
    }

    private List<MyScanResult> loadAll() throws InterruptedException {
        AtomicReference<List<MyScanResult>> result = new AtomicReference<>();
        new SettingsManager(app).loadAllDeviceSettingsAsync(new SettingsManager.LoadAllDeviceSettingsCallback() {
            @Override public void onAllDeviceSettingsLoaded(List<MyScanResult> devices) { result.set(devices); }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        return await(result);
    }

    @Test
    public void savedDeviceIsListedAtAppStartAndLoadsBack() throws Exception {
        SettingsStruct device = new SettingsStruct();
        device.deviceAddress = MAC;
        device.deviceName = "Desk charger";
        device.chargeLimit = 70;
        new SettingsManager(app).saveSettings(device);
        // Cleared so that the loop below only sees a list once app start has built it again.
        Variables.getInstance().lastDeviceAddresses = null;

        AndroidHost host = new AndroidHost();
        host.settle();
        host.launch(ScanActivity.class, new Intent(Intent.ACTION_MAIN));
        AtomicReference<List<MyScanResult>> listed = new AtomicReference<>();
        // The same 5 s polling as await, but each round settles the host until the scan screen's
        // start-up has filled lastDeviceAddresses.
        for (int i = 0; i < 500 && listed.get() == null; i++) {
            Thread.sleep(10);
            host.settle();
            listed.set(Variables.getInstance().lastDeviceAddresses);
        }
        assertEquals(MAC, listed.get().get(0).getAddress());
        assertEquals("Desk charger", listed.get().get(0).getName());
        assertEquals(70, load(MAC).chargeLimit);
    }

    @Test
    public void missingOrBrokenJsonGivesDefaults() throws Exception {
        // Truncated JSON that cannot be parsed must load as defaults, with chargeLimit 85, just
        // like an address that has no entry at all.
        store.edit().putString(MAC, "{\"chargeLimit\":").commit();
        assertEquals(85, load(MAC).chargeLimit);
        assertEquals(85, load("11:22:33:44:55:66").chargeLimit);
    }

    @Test
    public void nullPartsAreRefilled() throws Exception {
        // Every weekday slot, the profile data and chargingCurrents are null here. The load keeps
        // the parsed chargeLimit of 70 and replaces each null: the test expects one entry for the
        // last day and 100 profile points.
        store.edit().putString(MAC, "{\"chargeLimit\":70,\"weekScheduleArray\":[null,null,null,null,null,null,null],"
                + "\"deviceProfileStruct\":{\"data\":null},\"chargingCurrents\":null}").commit();
        SettingsStruct settings = load(MAC);
        assertEquals(70, settings.chargeLimit);
        assertEquals(1, settings.weekScheduleArray[6].size());
        assertEquals(100, settings.deviceProfileStruct.data.size());
        assertNotNull(settings.chargingCurrents);
    }

    @Test
    public void listingSkipsThePlaceholderOtherKeysAndBrokenEntries() throws Exception {
        // A default struct saved under its default address. Together with "LAST_DEVICE" and the
        // unparsable entry, three of the four keys must be left out of the listing.
        new SettingsManager(app).saveSettings(new SettingsStruct());
        store.edit().putString("LAST_DEVICE", "{}").putString("11:22:33:44:55:66", "{broken")
                .putString(MAC, "{\"deviceName\":\"Desk charger\",\"stringServiceUUID\":\"\"}").commit();
        List<MyScanResult> devices = loadAll();
        assertEquals(1, devices.size());
        assertEquals(MAC, devices.get(0).getAddress());
        assertEquals(Constants.CHARGIE_SERVICE_UUID, devices.get(0).getServiceUuids().get(0));
    }
}
