/*
 * Persists one SettingsStruct per device as JSON in a private preference file named
 * SettingsManager, keyed by the device address. Saves go straight through a shared editor, while
 * loads run on a lazily created single-thread executor and post their result or error back to the
 * main thread. loadSettings repairs missing parts of a stored struct before returning it, and
 * loadAllDeviceSettings turns every stored address into a MyScanResult. shutdown stops the
 * executor, and the next async load creates a fresh one.
 */
package com.ixreno.chargie.activities.Settings.structures;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.ixreno.chargie.engines.BLE.MyScanResult;
import com.ixreno.chargie.singletons.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class SettingsManager {
    private static final String PREF_NAME = "SettingsManager";
    private final SharedPreferences sharedPreferences;
    /**
     * One editor is reused for every save and removal made through this instance.
     */
    private final SharedPreferences.Editor editor;
    private final Context context;
    private ExecutorService executorService;
    private final AtomicBoolean isShutdown = new AtomicBoolean(false);

    public interface LoadSettingsCallback {
        void onSettingsLoaded(SettingsStruct settings);
        void onError(Exception e);
    }

    public interface LoadAllDeviceSettingsCallback {
        void onAllDeviceSettingsLoaded(List<MyScanResult> deviceList);
        void onError(Exception e);
    }

    public SettingsManager(Context context) {
        this.sharedPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.editor = sharedPreferences.edit();
        this.context = context;
    }

    /**
     * Synchronized with shutdown, so checking and replacing the executor never interleaves with
     * shutting it down; after a shutdown the next call creates a new executor and clears the flag.
     */
    private synchronized ExecutorService getExecutorService() {
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
            isShutdown.set(false);
        }
        return executorService;
    }

    public void saveSettings(SettingsStruct settings) {
        // The key is settings.deviceAddress, so a struct still holding the default
        // 00:00:00:00:00:00 is stored under that key, which loadAllDeviceSettings skips. A null
        // argument is only logged.
        if (settings != null) {
            String json = new Gson().toJson(settings);
            editor.putString(settings.deviceAddress, json);
            editor.apply();
        } else {
            Log.e(PREF_NAME, "Settings is null, did not save.");
        }
    }

    public void loadSettingsAsync(String key, LoadSettingsCallback callback) {
        ExecutorService executor = getExecutorService();
        // The callback always runs on the main looper; since loadSettings turns JSON errors into
        // defaults itself, onError only sees other exceptions.
        executor.execute(() -> {
            try {
                SettingsStruct settings = loadSettings(key);
                new Handler(Looper.getMainLooper()).post(() ->
                        callback.onSettingsLoaded(settings));
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() ->
                        callback.onError(e));
            }
        });
    }

    private SettingsStruct loadSettings(String key) {
        try {
            String json = sharedPreferences.getString(key, null);
            Gson gson = new Gson();
            SettingsStruct settings;
            // A missing key or an empty string yields a fresh default struct, whose constructor
            // already fills every part.
            if (json == null || json.isEmpty()) {
                settings = new SettingsStruct();
            } else {
                settings = gson.fromJson(json, SettingsStruct.class);
            }

            // Parsed JSON can carry null for these parts, so each one is recreated before the
            // per-day and profile fill below.
            if (settings.weekScheduleArray == null) {
                settings.weekScheduleArray = new ArrayList[7];
            }
            if (settings.deviceProfileStruct == null) {
                settings.deviceProfileStruct = new SettingsStruct.DeviceProfileStruct();
            }
            if (settings.chargingCurrents == null) {
                settings.chargingCurrents = new ArrayList<>();
            }

            // Assumes at least seven day slots; a stored array with fewer entries throws here,
            // which loadSettingsAsync reports through onError. A null day gets one default
            // schedule entry, while an empty list stays empty.
            for (int i = 0; i < 7; i++) {
                if (settings.weekScheduleArray[i] == null) {
                    settings.weekScheduleArray[i] = new ArrayList<>();
                    settings.weekScheduleArray[i].add(new SettingsStruct.ScheduleTimeStruct());
                }
            }

            // Only a null data list is filled with 100 blank ChargeStruct entries; an empty parsed
            // list is kept as it is.
            if (settings.deviceProfileStruct.data == null) {
                settings.deviceProfileStruct.data = new ArrayList<>();
                for (int i = 0; i < 100; i++) {
                    settings.deviceProfileStruct.data.add(new SettingsStruct.ChargeStruct());
                }
            }

            return settings;

        } catch (JsonSyntaxException e) {
            Log.e(PREF_NAME, "Error parsing JSON: " + e.getMessage());
            // Unparseable JSON gives defaults, so the returned struct's deviceAddress is the zero
            // address rather than the requested key.
            return new SettingsStruct();
        }
    }


    public void loadAllDeviceSettingsAsync(LoadAllDeviceSettingsCallback callback) {
        ExecutorService executor = getExecutorService();
        executor.execute(() -> {
            try {
                List<MyScanResult> deviceList = loadAllDeviceSettings();
                new Handler(Looper.getMainLooper()).post(() ->
                        callback.onAllDeviceSettingsLoaded(deviceList));
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() ->
                        callback.onError(e));
            }
        });
    }

    private List<MyScanResult> loadAllDeviceSettings() {
        List<MyScanResult> deviceList = new ArrayList<>();
        Gson gson = new Gson();
        Map<String, ?> allEntries = sharedPreferences.getAll();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String macAddress = entry.getKey();

            // Only keys shaped like a MAC address count as devices; the zero address belongs to a
            // struct never tied to a device and is skipped.
            if (!isMacAddress(macAddress) || macAddress.equals("00:00:00:00:00:00")) {
                continue;
            }

            try {
                // A non-string value under a MAC-shaped key throws ClassCastException, which the
                // JsonSyntaxException handler does not catch, so the whole list load fails into
                // onError.
                String json = (String) entry.getValue();
                if (json == null || json.isEmpty()) {
                    continue;
                }
                SettingsStruct settings = gson.fromJson(json, SettingsStruct.class);
                String deviceName = settings.deviceName;
                List<ParcelUuid> serviceUuids = new ArrayList<>();
                try {
                    // The default stringServiceUUID is empty, which UUID.fromString rejects, so
                    // such devices fall back to CHARGIE_SERVICE_UUID.
                    serviceUuids.add(new ParcelUuid(UUID.fromString(settings.stringServiceUUID)));
                } catch (IllegalArgumentException e) {
                    Log.e(PREF_NAME, "Error parsing UUID for " + macAddress + ": " + e.getMessage());
                    serviceUuids.add(Constants.CHARGIE_SERVICE_UUID);
                }
                MyScanResult result = new MyScanResult(deviceName, macAddress, 0, null, serviceUuids);
                deviceList.add(result);

            } catch (JsonSyntaxException e) {
                Log.e(PREF_NAME, "Error parsing JSON for " + macAddress + ": " + e.getMessage());
            }
        }

        return deviceList;
    }

    public boolean isMacAddress(String str) {
        // Matches six colon-separated hex pairs in either case: aa:BB:01:23:45:67 matches, while
        // AA-BB-01-23-45-67 does not.
        return str != null && str.matches("[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}");
    }

    public void removeSettings(String key) {
        editor.remove(key);
        editor.apply();
    }

    public void shutdown() {
        synchronized (this) {
            if (executorService != null && !executorService.isShutdown()) {
                // Tasks already queued still run; isShutdown stays true only until the next async
                // load replaces the executor.
                executorService.shutdown();
                isShutdown.set(true);
            }
        }
    }

    public boolean isShutdown() {
        return isShutdown.get();
    }

    @Override
    protected void finalize() throws Throwable {
        shutdown();
        super.finalize();
    }
}
