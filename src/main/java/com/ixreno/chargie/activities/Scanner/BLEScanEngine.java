/*
 * Runs a timed Bluetooth LE scan filtered by service UUIDs from resources and reports found
 * devices to a listener. The constructor builds the filters and settings and starts scanning at
 * once. Scanner callbacks hand each result to a background HandlerThread, which keeps one entry
 * per MAC address in a shared list; for a newly seen address it loads stored settings
 * asynchronously and then posts the device to the listener on the main thread. After 10 seconds a
 * main-thread runnable stops the scan and passes a copy of the list to the finish callback. The
 * isScanning flag in the Variables singleton guards start and stop, and destroy ends the thread
 * and pending callbacks.
 */
package com.ixreno.chargie.activities.Scanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Settings.structures.SettingsManager;
import com.ixreno.chargie.activities.Settings.structures.SettingsStruct;
import com.ixreno.chargie.engines.BLE.MyScanResult;
import com.ixreno.chargie.engines.device.services.WakeLockManager;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BLEScanEngine {

    // Define the callback interface
    public interface ScanResultListener {
        /**
         * Posted to the main thread once per newly seen address, after its stored settings load or
         * fail; later results for the same address only replace the list entry and are not
         * reported again.
         */
        void onBleScanResult(MyScanResult result);

        /**
         * Called directly on the caller's thread when startScan finds permissions missing; no scan
         * starts and no finish callback follows.
         */
        void permissionsRequired();

        /**
         * Called on the main thread after a scan failure, on the caller's thread if the scanner
         * throws at start, and on a new thread with a copy after the timed stop; the first two
         * receive the live list.
         */
        void onBLEScanFinishedResult(List<MyScanResult> myScanResults);
    }

    private final Functions fn = Functions.getInstance();
    private final Variables vars = Variables.getInstance();
    /**
     * Written on the scan thread under its own lock, cleared at each start and at destroy.
     */
    private final List<MyScanResult> myScanResults = new ArrayList<>();
    private final ArrayList<ScanFilter> scanFilters = new ArrayList<>();
    private final BluetoothAdapter btAdapter;
    private final Context mContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScanResultListener scanResultListener;  // Callback for scan events
    private final SettingsManager settingsManager;
    /**
     * Milliseconds, as used by postDelayed: each scan lasts 10 seconds unless stopped earlier.
     */
    private final long SCAN_PERIOD = 10000;
    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The flags are checked here on the callback thread and scanHandler for null, because
            // destroy nulls it; results arriving after stopScan cleared the flag are dropped.
            if (vars.isScanning && !isDestroyed && result != null && result.getDevice() != null) {
                if (scanHandler != null) {
                    scanHandler.post(() -> processScanResult(result));
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // stopScan clears the shared flag, so startScan can run again, and releases the wake
            // lock. The listener receives whatever was collected so far.
            stopScan();
            fn.appendLog("Scan failed with error code: " + errorCode);
            // Only adds a readable log line for the code; the state was already reset by stopScan
            // above.
            handleScanError(errorCode);
            if (scanResultListener != null) {
                mainHandler.post(() -> scanResultListener.onBLEScanFinishedResult(myScanResults));
            }
        }
    };
    private ScanSettings btLeScanSettings;
    private boolean isDestroyed = false;
    private Handler scanHandler;
    private Handler delayedScanStopHandler;  // Delayed scan stop handler
    private HandlerThread scanHandlerThread; // Background thread for scan results

    @SuppressLint("MissingPermission")
    public BLEScanEngine(Context context, ScanResultListener scanResultListener) {
        this.mContext = context;
        this.scanResultListener = scanResultListener;
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Clears the flag shared through Variables so the startScan call at the end of this
        // constructor is not refused by a scan left flagged elsewhere.
        vars.isScanning = false;

        settingsManager = new SettingsManager(context);

        // Initialize background thread
        scanHandlerThread = new HandlerThread("BLEScanHandlerThread");
        scanHandlerThread.start();
        // Results are processed on this thread so the scanner callback only posts and returns.
        scanHandler = new Handler(scanHandlerThread.getLooper());

        initScanFilters();
        initScanSettings();
        // Scanning starts during construction, so permissionsRequired can reach the listener
        // before the constructor returns.
        startScan();
    }

    private void initScanFilters() {
        // Each string must parse with UUID.fromString; an unparsable entry throws
        // IllegalArgumentException out of the constructor.
        List<String> serviceUuids = Arrays.asList(mContext.getResources().getStringArray(R.array.gatt_attributes_keys));

        for (String serviceUuid : serviceUuids) {
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(UUID.fromString(serviceUuid)))
                    .build();
            scanFilters.add(filter);
        }

        fn.appendLog("Scan filters initialized with resources.");
    }

    private void initScanSettings() {
        btLeScanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
    }

    private void handleScanError(int errorCode) {
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                fn.appendLog("Scan already started.");
                break;
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                fn.appendLog("Application registration failed.");
                break;
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                fn.appendLog("Feature unsupported.");
                break;
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                fn.appendLog("Internal error occurred.");
                break;
            case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                fn.appendLog("Out of hardware resources.");
                break;
            case ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY:
                fn.appendLog("Scanning too frequently.");
                break;
            default:
                fn.appendLog("Scan failed with unknown error code.");
                break;
        }
    }

    @SuppressLint("MissingPermission")
    private void processScanResult(ScanResult result) {
        // Tasks already queued when destroy runs may still execute on the scan thread, so they
        // stop here.
        if (isDestroyed) return;

        String deviceName = (result.getDevice().getName() == null) ? "Unknown Device" : result.getDevice().getName();
        String deviceMAC = result.getDevice().getAddress();

        if (deviceMAC == null) {
            fn.appendLog("BLEScanEngine: Null address. Result: " + result);
            return;
        }

        ScanRecord scanRecord = result.getScanRecord();
        // Devices whose advertisement lists no service UUIDs are logged and dropped, never
        // reported.
        List<ParcelUuid> serviceUuids = (scanRecord != null) ? scanRecord.getServiceUuids() : null;

        if (serviceUuids != null) {
            // getScanRecord is known to be non-null here, since serviceUuids came from it.
            MyScanResult myScanResult = new MyScanResult(deviceName, deviceMAC, result.getRssi(), result.getScanRecord().getBytes(), serviceUuids);
            handleScanResult(myScanResult);
        } else {
            fn.appendLog("No service UUIDs found for device: " + deviceName);
        }
    }

    private void handleScanResult(MyScanResult result) {
        // The list field is final and never null, so in practice only the destroyed check can end
        // this early.
        if (myScanResults == null || isDestroyed) return;

        synchronized (myScanResults) {
            // Iterating a copy lets the live list be changed inside the loop.
            List<MyScanResult> resultsCopy = new ArrayList<>(myScanResults);
            for (MyScanResult existing : resultsCopy) {
                if (existing.getAddress().equals(result.getAddress())) {
                    // The newest result (current RSSI and record) replaces the old one and moves
                    // to the end, keeping one entry per address.
                    myScanResults.remove(existing);
                    myScanResults.add(result);
                    return;
                }
            }

            fn.appendLog("Added device: " + result.getName() + ", MAC: " + result.getAddress() + ", UUIDs: " + result.getServiceUuids());
            // Listed before its settings load, so repeats that arrive meanwhile are found above.
            myScanResults.add(result);
            // Only the first result for an address reaches here, so settings load and the listener
            // fires once per address per scan.
            fetchSettingsAndNotify(result);
        }
    }

    private void fetchSettingsAndNotify(MyScanResult myScanResult) {
        String deviceMAC = myScanResult.getAddress();

        settingsManager.loadSettingsAsync(deviceMAC, new SettingsManager.LoadSettingsCallback() {
            @Override
            public void onSettingsLoaded(SettingsStruct settings) {
                // Either way the device is reported; only its displayed name depends on the loaded
                // settings.
                if (isDestroyed) return;

                if (settings != null && !settings.deviceAddress.equals("00:00:00:00:00:00")) {
                    myScanResult.setDeviceName(settings.deviceName);
                }

                if (scanResultListener != null) {
                    mainHandler.post(() -> scanResultListener.onBleScanResult(myScanResult));
                }
            }

            @Override
            public void onError(Exception e) {
                fn.appendLog("Error loading settings for " + deviceMAC + ": " + e.getMessage());

                if (isDestroyed) return;

                if (scanResultListener != null) {
                    mainHandler.post(() -> scanResultListener.onBleScanResult(myScanResult));
                }
            }
        });
    }

    @SuppressLint("MissingPermission")
    public void startScan() {
        // Refuses a second start while any engine holds the shared flag, and any start after
        // destroy.
        if (vars.isScanning || isDestroyed) return;

        // The required permissions depend on the API level, see arePermissionsGranted.
        if (!arePermissionsGranted()) {
            if (scanResultListener != null) {
                scanResultListener.permissionsRequired();
            }
            return;
        }

        if (btAdapter != null && btAdapter.isEnabled()) {
            // Held from here until stopScan releases it, including on the failure paths below.
            WakeLockManager.acquireWakeLock(mContext);

            // Set before the scanner starts, so results delivered right away pass the check in
            // onScanResult.
            vars.isScanning = true;
            // Each scan begins with an empty list, so results never carry over between scans.
            myScanResults.clear();

            try {
                btAdapter.getBluetoothLeScanner().startScan(scanFilters, btLeScanSettings, leScanCallback);
                fn.appendLog("BackgroundBLEscan: Scan started");
            } catch (Exception e) {
                fn.appendLog("Error starting BLE scan: " + e.getMessage());
                // The listener gets the list, still empty after the clear above, before stopScan
                // resets the flag and releases the wake lock.
                if (scanResultListener != null) {
                    scanResultListener.onBLEScanFinishedResult(myScanResults);
                }
                fn.shout("ERROR_MESSAGE", mContext.getString(R.string.can_t_start_scan_bluetooth_is_probably_off));
                // Works because isScanning is already true here; stopScan does nothing otherwise.
                stopScan();
                return;
            }

            // Start delayed scan stop handler only when the scan starts
            if (delayedScanStopHandler == null) {
                delayedScanStopHandler = new Handler(Looper.getMainLooper());
            } else {
                // Only the newest start's timer may stop a scan: a scan stopped and restarted 4
                // seconds later would otherwise be cut off 6 seconds into the new one by the old
                // timer.
                delayedScanStopHandler.removeCallbacksAndMessages(null);
            }

            delayedScanStopHandler.postDelayed(() -> {
                // The timer does nothing if the scan already ended, e.g. after onScanFailed, or
                // the engine was destroyed.
                if (vars.isScanning && !isDestroyed) {
                    stopScan();
                    if (scanResultListener != null) {
                        // The finish callback runs on a new thread, not the main thread, and
                        // receives a copy of the list, which scan results may still change.
                        List<MyScanResult> finishedResults;
                        synchronized (myScanResults) {
                            finishedResults = new ArrayList<>(myScanResults);
                        }
                        new Thread(() -> scanResultListener.onBLEScanFinishedResult(finishedResults)).start();
                    }
                }
            }, SCAN_PERIOD);
        } else {
            // No wake lock is taken and the flag stays false, so a later startScan can try again.
            fn.shout("ERROR_MESSAGE", "Bluetooth not enabled or adapter is null");
        }
    }

    public void stopScan() {
        // Does nothing when no scan is flagged, so repeated calls only act once; the flag is
        // cleared first so callbacks from here on are dropped.
        if (vars.isScanning && !isDestroyed) {
            vars.isScanning = false;
            try {
                // Any exception while stopping, e.g. when no scanner is available, is only logged
                // so the wake lock below is still released.
                @SuppressLint("MissingPermission") BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
                scanner.stopScan(leScanCallback);
            } catch (Exception e) {
                fn.appendLog("Error stopping BLE scan: " + e.getMessage());
            }
            fn.appendLog("BackgroundBLEscan: Scan stopped");
            WakeLockManager.releaseWakeLock();
        }
    }

    /**
     * Always call this method when the engine is no longer needed.
     * It stops the scan and releases resources (e.g., handlers, HandlerThread).
     */
    public void destroy() {
        if (isDestroyed) return; // Prevent multiple destruction calls

        // Must come before isDestroyed is set, because stopScan does nothing once the engine is
        // marked destroyed.
        stopScan();
        isDestroyed = true;
        myScanResults.clear();

        // Remove any pending runnables from the delayed scan stop handler
        if (delayedScanStopHandler != null) {
            delayedScanStopHandler.removeCallbacksAndMessages(null);
            delayedScanStopHandler = null;
        }

        // Quit the background HandlerThread
        if (scanHandlerThread != null) {
            // quitSafely still runs tasks already due, which then return at the isDestroyed check
            // in processScanResult.
            scanHandlerThread.quitSafely();
            scanHandlerThread = null;
            // With scanHandler null, onScanResult stops posting new work.
            scanHandler = null;
        }
    }

    private boolean arePermissionsGranted() {
        // Android 12 and later need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions need
        // fine location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
