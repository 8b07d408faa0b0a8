/*
 * Runs a foreground Android service that finds a charger device over BLE, checks it, and then
 * hands it to a control engine. Control usually enters through onCreate, a power-connected event,
 * a local broadcast or the five-minute auto-connect tick, and reaches startScanning. From there it
 * either connects straight to saved devices or starts a BLEScanEngine whose results feed
 * bleScannerListener. That listener starts a ChargieDeviceChecker, and deviceCheckerListener
 * starts a ControlEngine once a device is confirmed. The process-wide Variables flags and the
 * deviceChecker, controlEngine and bleScanner fields are the shared state, and retry counters
 * bound each rescan loop. updateNotification mirrors each step in one replaceable notification.
 */
package com.ixreno.chargie.engines.device.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.BatteryHealth.BatteryHealthEngine;
import com.ixreno.chargie.activities.Control.ControlActivity;
import com.ixreno.chargie.activities.Control.ControlEngine;
import com.ixreno.chargie.activities.Scanner.BLEScanEngine;
import com.ixreno.chargie.activities.Settings.structures.SettingsManager;
import com.ixreno.chargie.engines.BLE.BluetoothLe;
import com.ixreno.chargie.engines.BLE.MyScanResult;
import com.ixreno.chargie.engines.PermisionsManagers.BLEPermissionManager;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.engines.device.ChargieDeviceChecker;
import com.ixreno.chargie.engines.device.services.workers.WatchdogWorker;
import com.ixreno.chargie.misc.FatalErrorHandler;
import com.ixreno.chargie.receivers.NotificationActionReceiver;
import com.ixreno.chargie.singletons.App;
import com.ixreno.chargie.singletons.Constants;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

/**
 * A started service only, since onBind returns null. Its fields are touched from broadcast
 * receivers, listener callbacks and Handler posts, all of which may re-enter startScanning.
 */
public class MainEngineService extends Service implements Constants {
    /**
     * Both are process-wide singletons. Flags set on vars, such as isScanning or
     * isMainEngineActive, are visible to the rest of the app and also guard this class.
     */
    Functions fn = Functions.getInstance();
    Variables vars = Variables.getInstance();

    /**
     * Counts failed connection attempts made while Bluetooth is on. At 10,
     * onDeviceConnectionFailed stops rescanning. It is reset on a successful connection, on power
     * disconnect, on RESTART_SCANNING and on a manual connect.
     */
    private int connectionRetries = 0;
    /**
     * Created with no Looper argument during construction, so it posts to the main thread.
     * onDestroy nulls it, and onPowerConnected recreates it if it is null.
     */
    private Handler startScanningHandler = new Handler();
    private ControlEngine controlEngine;
    private ChargieDeviceChecker deviceChecker;
    private Context mContext;
    private SettingsManager settingsManager;
    /**
     * Guards registerMessageReceiver so that the LocalBroadcastManager receiver is registered and
     * unregistered at most once each.
     */
    private boolean messageReceiverActive = false;
    private Watchdog watchdog;
    private BLEPermissionManager mPermissionManager;
    /**
     * scanRetries counts consecutive scans that ended with no results (retries stop at 5,
     * power-connect scans stop above 10). scanningRetries counts rescans after the checker ran out
     * of devices (at most 5).
     */
    private int scanRetries = 0;
    private int scanningRetries = 0;
    /**
     * Drives the periodic auto-connect tick in automaticallyConnectCycle. A null value means the
     * cycle is stopped.
     */
    private Handler automaticConnectionHandler = new Handler();
    /**
     * Set only after startForeground succeeds, so a failed attempt is retried on the next
     * onStartCommand.
     */
    private boolean foregroundNotificationStarted = false;
    /**
     * updateNotification reuses the same id as startForeground, so each update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "chargie_main_service_channel";
    private BLEScanEngine bleScanner;
    /**
     * The current scan's results with duplicates removed. The list is cleared when a scan starts
     * and in connectToPreviousDevices, and is passed whole or filtered to ChargieDeviceChecker.
     */
    private List<MyScanResult> scanResults;
    private BatteryEngine batteryEngine;
    private BatteryHealthEngine batteryHealthEngine;
    FatalErrorHandler fatalErrorHandler;
    /**
     * A single-thread executor, shut down and nulled only in onDestroy.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> scheduledTask;
    private boolean autoBLEoff;
    private boolean autoBLEon;
    private BluetoothLe ble;
    /**
     * ble is set only when onServiceConnected delivers the binder. bleIsBound changes when bind or
     * unbind is requested, not when the connection arrives.
     */
    private boolean bleIsBound = false;

    /**
     * Receives the BluetoothLe service's binder after registerBleServiceConnection binds through
     * the application context.
     */
    private final ServiceConnection bluetoothLeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            fn.appendLog("BluetoothLeServiceConnection: Service connected");
            // The cast works only for the service's local binder in this process. Any other binder
            // type is logged by class name and ble stays null, instead of a ClassCastException
            // ending the callback.
            if (service instanceof BluetoothLe.LocalBinder) {
                BluetoothLe.LocalBinder binder = (BluetoothLe.LocalBinder) service;
                ble = binder.getService();
                fn.appendLog("MainEngineService: BLE Service Connected");
            } else {
                String actualClass = service.getClass().getName();
                fn.appendLog("MainEngineService: Failed to cast IBinder to BluetoothLe.LocalBinder. Actual class: " + actualClass);
            }
        }

        // Only logs. ble keeps its last reference and bleIsBound stays true.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            fn.appendLog("onServiceDisconnected");
        }
    };

    private long lastScanTime = -4000;

    /**
     * Receives each BLE advertisement and the end-of-scan signal from the BLEScanEngine created in
     * startScanning.
     */
    private final BLEScanEngine.ScanResultListener bleScannerListener = new BLEScanEngine.ScanResultListener() {
        // Lives as long as this service instance. It lets the first finished scan with results
        // start a device checker even when the phone is not charging; later scans need
        // isChargingRaw.
        boolean firstScan = true;

        public void onBleScanResult(MyScanResult mScanResult) {
            if (mScanResult != null) {
                // Duplicate detection uses MyScanResult.equals, so a device that advertises
                // repeatedly is added and broadcast to the UI only once per scan.
                if (!scanResults.contains(mScanResult)) {
                    scanResults.add(mScanResult);

                    // Sends the new device to in-app receivers through a local broadcast,
                    // restricted to this package, so the scan grid can add it.
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                            new Intent("ADD_SCANNED_DEVICE")
                                    .putExtra("name", mScanResult.getName())
                                    .putExtra("address", mScanResult.getAddress())
                                    .putExtra("rssi", mScanResult.getRssi())
                                    .putExtra("uuid", mScanResult.getServiceUuids().toString())
                                    .putExtra("isPowerDiscoveryDevice", mScanResult.isPowerDiscoveryDevice())
                                    .setPackage(mContext.getPackageName())
                    );
                }
            }
        }

        // Forwards the scanner's permission request to the UI as a REQUEST_PERMISSION shout.
        public void permissionsRequired() {
            fn.shout("REQUEST_PERMISSION", true);
        }

        @Override
        public void onBLEScanFinishedResult(List<MyScanResult> scannedDevices) {
            // Acts on the scanResults collected by onBleScanResult, not on the scannedDevices
            // argument. Nothing happens once the main engine is inactive or the context is
            // missing.
            if (vars.isMainEngineActive) {
                if (mContext != null) {
                    fn.appendLog("MainEngineService: onBLEScanFinishedResult, scanResults.size(): " + scanResults.size());
                    fn.appendLog("isCharging: " + batteryEngine.isCharging() + " isChargingRaw: " + batteryEngine.isChargingRaw());
                    // Tells the UI the scan has ended before the outcome is handled.
                    fn.shout("SCAN_STARTED", false);
                    // If a device checker is already running, the finished scan is dropped so that
                    // two checkers never work on results at once.
                    if (!vars.isDeviceCheckerActive) {
                        if (!scanResults.isEmpty()) {
                            scanRetries = 0;
                            // With results, the checker starts when charging or on the first scan.
                            // Otherwise the notification only says it is waiting for a plug-in.
                            // Example: a second scan with three results while unplugged leaves
                            // firstScan false and charging false, so no checker starts.
                            if (batteryEngine.isChargingRaw() || firstScan) {
                                firstScan = false;
                                updateNotification(fn.getUpdatedContext().getString(R.string.scanning_finished), fn.getUpdatedContext().getString(R.string.pairing_chargie_please_wait));

                                // Any earlier checker is destroyed before the replacement is
                                // built, so at most one checker is live.
                                if (deviceChecker != null) {
                                    fn.appendLog("MainEngineService: onBLEScanFinishedResult, destroy deviceChecker");
                                    deviceChecker.destroy("onBLEScanFinishedResult");
                                    deviceChecker = null;
                                }

                                // Passes every collected result with the manual flag false.
                                // Callbacks return through deviceCheckerListener.
                                deviceChecker = new ChargieDeviceChecker(mContext, scanResults, false, deviceCheckerListener, "MainEngineService: bleScannerListener");

                            } else {
                                if (!batteryEngine.isChargingRaw()) {
                                    updateNotification(fn.getUpdatedContext().getString(R.string.scanning_finished), fn.getUpdatedContext().getString(R.string.waiting_for_plug_in));
                                }
                            }
                        } else {
                            // Empty scan: each one adds to scanRetries, and a rescan follows while
                            // the count is under 5 and the phone charges. Example: the fifth empty
                            // scan sets scanRetries to 5, so retrying stops. If still charging,
                            // with direct connect off and saved devices known, the saved list is
                            // tried instead and the count resets to 0.
                            updateNotification( fn.getUpdatedContext().getString(R.string.no_device_found), fn.getUpdatedContext().getString(R.string.tap_to_open));
                            scanRetries++;
                            if (scanRetries < 5 && batteryEngine.isChargingRaw()) {
                                startScanning(true, "onBLEScanFinishedResult retry");
                            } else {
                                // Falls back to the status message when unplugged, when direct
                                // connect is on, or when there are no saved devices to try.
                                if (!batteryEngine.isChargingRaw() || isConnectDirectlyToLastDeviceEnabled() || vars.lastDeviceAddresses == null || vars.lastDeviceAddresses.isEmpty()) {
                                    fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.no_connectable_chargies_found_please_replug_your_phone));
                                } else {
                                    connectToPreviousDevices(vars.lastDeviceAddresses, false);
                                    scanRetries = 0;
                                }
                            }
                        }
                    }
                }

            }
        }
    };

    /**
     * Handles the six local broadcast actions registered in registerMessageReceiver. It runs on
     * the main thread, the same thread as the Handler callbacks.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The filter matches only named actions, so a delivered intent always has one.
            String action = Objects.requireNonNull(intent.getAction());
            switch (action) {
                // Relays a restart request as a KILL_APP_BUTTON shout.
                case "RESTART_APP":
                    fn.appendLog("MainEngineService: RESTART_APP command received");
                    fn.shout("KILL_APP_BUTTON", true);
                    break;
                // Tears down both the checker and the control engine before rescanning, so a fresh
                // scan never competes with an existing connection.
                case "RESTART_SCANNING":
                    if (deviceChecker != null) {
                        fn.appendLog("MainEngineService: RESTART_SCANNING, destroy deviceChecker");
                        deviceChecker.destroy("RESTART_SCANNING");
                        deviceChecker = null;
                    }
                    if (controlEngine != null) {
                        fn.appendLog("MainEngineService: RESTART_SCANNING, destroy chargeWatcher");
                        controlEngine.destroy("RESTART_SCANNING");
                        controlEngine = null;
                    }
                    connectionRetries = 0;
                    fn.appendLog("MainEngineService: Scanning...");
                    fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.scanning));
                    // startScanning would also refuse while isScanning is set. The check here just
                    // skips the call.
                    if (!vars.isScanning) {
                        startScanning(true, "MainEngineService: RESTART_SCANNING");
                    }
                    break;
                // startScanning(false) destroys the scanner and checker only when its own guards
                // pass. The explicit checker teardown below also covers the case where it returned
                // early.
                case "STOP_SCAN":
                    startScanning(false, "MainEngineService: STOP_SCAN command received");
                    if (deviceChecker != null) {
                        fn.appendLog("MainEngineService: STOP_SCAN, destroy deviceChecker");
                        deviceChecker.destroy("STOP_SCAN");
                        deviceChecker = null;
                    }
                    fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.scanning_checking_stopped_please_pick_the_device_you_d_like_to_connect_to));
                    // Sends GLOW_ADDRESS with an empty address value after scanning stops.
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("GLOW_ADDRESS").putExtra("address", ""));
                    break;
                // The tapped device's address arrives in the value extra.
                case "MANUAL_CONNECT_TO_DEVICE":
                    String manualAddress = intent.getStringExtra("value");
                    fn.appendLog("MainEngineService: MANUAL_CONNECT_TO_DEVICE, manualAddress: " + manualAddress);
                    fn.appendLog("MainEngineService: MANUAL_CONNECT_TO_DEVICE, scanResults: " + scanResults);
                    // A manual pick checks only the tapped scan result, with the manual flag set.
                    // With no results it falls back to a fresh scan.
                    if (scanResults != null && !scanResults.isEmpty()) {
                        if (deviceChecker != null) {
                            fn.appendLog("MainEngineService: MANUAL_CONNECT_TO_DEVICE, destroy deviceChecker");
                            deviceChecker.destroy("MANUAL_CONNECT_TO_DEVICE");
                            deviceChecker = null;
                        }
                        connectionRetries = 0;
                        // Keeps only the scan results whose address equals the tapped one. A null
                        // or unmatched address gives the checker an empty list.
                        deviceChecker = new ChargieDeviceChecker(mContext, scanResults.stream().filter(result -> result.getAddress().equals(manualAddress)).collect(Collectors.toList()), true, deviceCheckerListener, "MainEngineService: MANUAL_CONNECT_TO_DEVICE");
                    } else {
                        startScanning(true, "MainEngineService: MANUAL_CONNECT_TO_DEVICE");
                    }
                    break;
                // stopSelf leads to onDestroy, which releases every resource this service holds.
                case "KILL_APP_BUTTON":
                    stopSelf();
                    break;
                // Answers a watchdog ping by setting the shared pongMainEngineServiceReceived
                // flag.
                case "PONG_WATCHDOG":
                    vars.pongMainEngineServiceReceived = true;
                    break;
            }
        }
    };

    private long lastScanStart = 0;
    /**
     * The time of the last accepted power-connected event. It starts at 0, so the first event
     * always passes the 10-second debounce.
     */
    private long lastPowerConnectedTime = 0;

    /**
     * Only power connect and disconnect change state here. Level, voltage, temperature and
     * cold-unplug events are ignored.
     */
    private final BatteryEngine.BatteryStatusListener batteryStatusListener = new BatteryEngine.BatteryStatusListener() {
        @Override
        public void onBatteryLevelChanged(int level) {
        }

        @Override
        public void onBatteryVoltageChanged(float voltage) {
        }

        @Override
        public void onTemperatureChanged(int temperature) {
        }

        @Override
        public void onPowerConnected() {
            // Ignores plug-ins while a control engine or checker is active, so an established
            // session is not restarted.
            if (!vars.isControlEngineActive && !vars.isDeviceCheckerActive) {
                // Only proceed if enough time has passed since last power connected event
                if (System.currentTimeMillis() - lastPowerConnectedTime > 10000) {
                    lastPowerConnectedTime = System.currentTimeMillis();
                    scanningRetries = 0;
                    fn.appendLog("MainEngineService: batteryEngineReceiver, isCharging: true, deviceChecker: " + deviceChecker + ", controlEngine: " + controlEngine);
                    // Once scanRetries exceeds 10, plug-ins stop starting scans until
                    // onPowerDisconnected resets the counter.
                    if (scanRetries <= 10) {
                        if (deviceChecker == null && controlEngine == null) {
                            fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.scanning));
                            // The stop clears isScanning and destroys any scanner, so the posted
                            // start is not refused by the already-scanning guard. Posting runs the
                            // restart on a later turn of the main loop.
                            startScanning(false, "batteryEngineReceiver");
                            if (startScanningHandler == null) {
                                startScanningHandler = new Handler();
                            }
                            startScanningHandler.post(
                                    () -> startScanning(true, "batteryEngineReceiver")
                            );
                        }
                    }
                }
            }
        }

        // Resets both retry budgets for the next plug-in and tells the UI scanning stopped. It
        // does not stop a running scanner or engine.
        @Override
        public void onPowerDisconnected() {
                scanRetries = 0;
                connectionRetries = 0;
                fn.shout("SCAN_STARTED", false);
               }

        @Override
        public void onColdUnplugEvent() {
           }
    };

    private Handler controlEngineStartHandler = new Handler();
    /**
     * Delays the rescan after a checker runs out of devices by 2 seconds. onDestroy clears and
     * nulls it, which also cancels a pending rescan.
     */
    private Handler noMoreDevicesToTryHandler = new Handler();

    /**
     * Receives the checker's outcomes: confirmation, connection, failure and exhaustion.
     */
    private ChargieDeviceChecker.ChargieDeviceCheckerCallback deviceCheckerListener = new ChargieDeviceChecker.ChargieDeviceCheckerCallback() {
        @Override
        public void onPhysicalChargieDeviceConfirmed(MyScanResult device) {
            fn.appendLog("MainEngineService: onPhysicalChargieDeviceConfirmed, " + device.getAddress() + ", starting chargeWatcher", true);
            // Stored so the notification intents can pass it as LAST_DEVICE_ADDRESS.
            vars.currentDeviceAddress = device.getAddress();
            scanningRetries = 0;

            if (bleScanner != null) {
                bleScanner.destroy();
                bleScanner = null;
            }

            if (controlEngine != null) {
                controlEngine.destroy("onPhysicalChargieDeviceConfirmed");
                controlEngine = null;
            }

            controlEngine = new ControlEngine(mContext, device, chargeWatcherListener);
        }

        // A successful connection refills the connection retry budget.
        @Override
        public void onDeviceConnected(MyScanResult device) {
            fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.connected_to) + device.getName());
            connectionRetries = 0;
        }

        // Does nothing in factory test mode. Failures count only while Bluetooth is on, so
        // failures caused by Bluetooth being off do not use up the budget.
        @Override
        public void onDeviceConnectionFailed(MyScanResult device, int numRetries) {
            if (!vars.factoryTestModeActive) {
                if (isBluetoothEnabled()) {
                    connectionRetries++;
                }
                if (deviceChecker != null) {
                    fn.appendLog("MainEngineService: onDeviceConnectionFailed, numRetries: " + numRetries);
                    deviceChecker.destroy("onDeviceConnectionFailed");
                    deviceChecker = null;
                }
                fn.appendLog("connectionRetries:" + connectionRetries);
                // Example: the tenth counted failure makes connectionRetries 10, so no rescan
                // follows. With direct connect on, the counter resets to 0 for a later attempt;
                // otherwise it stays at 10 until a reset elsewhere.
                if (connectionRetries < 10) {
                    // Rescans only while the phone is charging. When unplugged, the user is asked
                    // to replug and the grid is cleared.
                    if (batteryEngine.isChargingRaw()) {
                        startScanning(true, "onDeviceConnectionFailed");
                    } else {
                        fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.please_replug_your_phone));
                        fn.shout("CLEAR_GRID_VIEW", true);
                    }
                } else {
                    if (isConnectDirectlyToLastDeviceEnabled()) {
                        fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.connection_to_last_device_failed_consider_deactivating_the_option_from_settings_if_you_wish_to_connect_to_other_chargie_devices_as_well));
                        connectionRetries = 0;
                    } else {
                        fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.no_connectable_chargies_found_please_replug_your_phone));
                        fn.shout("CLEAR_GRID_VIEW", true);
                    }
                }
            }
        }

        // The checker has tried every device. It is released, and a rescan is scheduled 2 seconds
        // later.
        @Override
        public void noMoreDevicesToTry() {
            if (deviceChecker != null) {
                deviceChecker.destroy("noMoreDevicesToTry");
            }
            deviceChecker = null;
            updateNotification(fn.getUpdatedContext().getString(R.string.no_more_devices_to_try), fn.getUpdatedContext().getString(R.string.please_replug_your_phone));

            if (noMoreDevicesToTryHandler != null) {
                noMoreDevicesToTryHandler.postDelayed(() -> {
                    // Example: the first five exhaustions rescan if charging (scanningRetries 1 to
                    // 5). The sixth shows the hint, resets the count to 0 and sets
                    // vars.noMoreDevicesToTry, which the next startScanning clears.
                    scanningRetries++;
                    if (scanningRetries < 6) {
                        if (batteryEngine.isChargingRaw()) {
                            startScanning(true, "noMoreDevicesToTry");
                        }
                    } else {
                        fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.tried_scanning_5_times_are_you_charging_directly_hint_toggle_the_bluetooth_state_replug));
                        fn.shout("CLEAR_GRID_VIEW", true);
                        scanningRetries = 0;
                        vars.noMoreDevicesToTry = true;
                    }
                }, 2000);
            }
        }

        @Override
        public void onDeviceConnectionTimeout(MyScanResult device) {
        }
    };

    /**
     * Receives events from the active ControlEngine.
     */
    private final ControlEngine.ControlEngineInterface chargeWatcherListener = new ControlEngine.ControlEngineInterface() {
        @Override
        public void onBleServiceConnected() {
            // Once the engine's own BLE link is up, the checker that found the device is no longer
            // needed.
            if (deviceChecker != null) {
                deviceChecker.destroy("MainEngineService: ControlEngine: onBleServiceConnected callback");
                deviceChecker = null;
            }
        }

        // Lets the engine write into the same single service notification.
        @Override
        public void notificationUpdate(String title, String message) {
            updateNotification(title, message);
        }

        // The engine has ended. Every per-session object is released, including the
        // BatteryHealthEngine singleton reference, which is not fetched again until the next
        // onCreate.
        @Override
        public void onDestroy() {
            if (controlEngine != null) {
                controlEngine.destroy("MainEngineService: onChargieUnexpectedPowerEvent callback");
                controlEngine = null;
            }
            if (deviceChecker != null) {
                deviceChecker.destroy("MainEngineService: onChargieUnexpectedPowerEvent callback");
                deviceChecker = null;
            }
            if (bleScanner != null) {
                bleScanner.destroy();
                bleScanner = null;
            }
            if (batteryHealthEngine != null) {
                batteryHealthEngine.destroy();
                batteryHealthEngine = null;
            }

            // During an intentional shutdown nothing is restarted, so onDestroy is not raced by
            // new scans.
            if (vars.intentionallyKillingEverything) {
                fn.appendLog("MainEngineService: chargeWatcherListener onDestroy, killingEverything is true");
            } else {
                fn.appendLog("MainEngineService: onChargieUnexpectedPowerEvent callback, chargeWatcher destroyed", true);
                fn.shout("CLEAR_GRID_VIEW", true);
                fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.please_connect_your_phone_to_a_chargie_device_s_output_port_to_begin));
                updateNotification(fn.getUpdatedContext().getString(R.string.chargie_active), fn.getUpdatedContext().getString(R.string.waiting_for_plug_in));
                // Stopping and then starting the cycle discards any pending tick, so the next
                // automatic attempt comes a full 5 minutes 1 second from now.
                automaticallyConnectCycle(false);
                automaticallyConnectCycle(true);
                // Rescans after 2 seconds only if the scan screen is active or the phone is
                // charging. The delay lets the torn-down engine and checker settle.
                if (vars.isActivityScanActive || batteryEngine.isChargingRaw()) {
                    // Wait at least 2 seconds for safe measure.
                    if (startScanningHandler != null) {
                        startScanningHandler.postDelayed(() -> startScanning(true, "MainEngineService: chargeWatcherListener onDestroy"), 2000);
                    }
                }
            }
        }
    };

    /**
     * Repeated start commands only log, because startForegroundNotification returns early once it
     * has succeeded. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification("Notification started from onStartCommand");
        fn.appendLog("MainEngineService: onStartCommand, flags: " + flags + ", startId: " + startId);
        return START_STICKY;
    }

    /**
     * Swiping the app from recents schedules a one-shot alarm that restarts this service about 1
     * second later. FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Intent restartServiceIntent = new Intent(getApplicationContext(), MainEngineService.class);
        PendingIntent restartServicePendingIntent = PendingIntent.getService(
                getApplicationContext(), 1, restartServiceIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, restartServicePendingIntent);
    }

    /**
     * Binding and unbinding both use mContext, the application context from onCreate, so mContext
     * must be set before the first call. The flag is set before bindService, so repeated calls
     * never bind twice.
     */
    private void registerBleServiceConnection(boolean bind) {
        if (bind) {
            if (!bleIsBound) {
                bleIsBound = true;
                try {
                    Context appContext = this.mContext ;
                    Intent serviceIntent = new Intent(appContext, BluetoothLe.class);
                    serviceIntent.setComponent(new ComponentName(appContext.getPackageName(), BluetoothLe.class.getName()));
                    boolean bound = appContext.bindService(serviceIntent, bluetoothLeServiceConnection, BIND_AUTO_CREATE);
                    if (!bound) {
                        fn.appendLog("Failed to bind to BluetoothLe service");
                    } else {
                        fn.appendLog("Successfully bound to BluetoothLe service");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fn.appendLog("Exception while binding to BluetoothLe service: " + e.getMessage());
                }
            }
        } else {
            if (bleIsBound) {
                bleIsBound = false;
                try {
                    mContext.unbindService(bluetoothLeServiceConnection);
                    fn.appendLog("Successfully unbound from BluetoothLe service");
                } catch (Exception e) {
                    e.printStackTrace();
                    fn.appendLog("Exception while unbinding from BluetoothLe service: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Memory callbacks only log. Nothing is released under memory pressure.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        fn.appendLog("MainEngineService: onTrimMemory");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        fn.appendLog("MainEngineService: onLowMemory");
    }

    /**
     * Starts or stops a self-rescheduling tick every 1000*60*5+1000 = 301000 ms, which is 5 min 1
     * s. It scans when the service is idle and charging, or when CONNECT_WHEN_NOT_CHARGING is set.
     */
    private void automaticallyConnectCycle(boolean active) {
        if (automaticConnectionHandler == null) {
            if (!vars.intentionallyKillingEverything) {
                automaticConnectionHandler = new Handler();
            }
        } else {
            // Removes pending callbacks so a second start replaces the tick chain instead of
            // adding a parallel one.
            automaticConnectionHandler.removeCallbacksAndMessages(null);
        }
        if (active) {
            if (automaticConnectionHandler != null) {
                automaticConnectionHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Holds a wake lock only around the idle check and scan start, so the tick
                        // can run while the device sleeps.
                        if (!WakeLockManager.isWakeLockHeld()) {
                            WakeLockManager.acquireWakeLock(mContext);
                        }

                        // Skipped while a checker, a control engine or a scan is already in
                        // progress.
                        if (deviceChecker == null && controlEngine == null && !vars.isScanning) {
                            if (fn.getBooleanPreference("CONNECT_WHEN_NOT_CHARGING", false) ||
                                    batteryEngine.isChargingRaw()) {
                                startScanning(true, "automaticallyConnectCycle");
                            }
                        }

                        if (WakeLockManager.isWakeLockHeld()) {
                            WakeLockManager.releaseWakeLock();
                        }

                        if (automaticConnectionHandler != null) {
                            // Re-posts itself only while the handler still exists. Setting the
                            // handler to null ends the chain after the current run.
                            automaticConnectionHandler.postDelayed(this, 1000 * 60 * 5 + 1000);
                        }
                    }
                }, 1000 * 60 * 5 + 1000);
            }
        } else {
            // Stopping drops the handler entirely. A later start recreates it unless
            // vars.intentionallyKillingEverything is set.
            if (automaticConnectionHandler != null) {
                automaticConnectionHandler.removeCallbacksAndMessages(null);
                automaticConnectionHandler = null;
            }
        }
    }

    /**
     * Idempotent in both directions. While installed, crashes are logged with the thread's error
     * before the handler's own behavior runs.
     */
    private void setupFatalErrorHandler(boolean setup) {
        if (setup) {
            if (fatalErrorHandler == null) {
                fatalErrorHandler = new FatalErrorHandler(mContext, (thread, error) -> {
                    Functions.getInstance().appendLog("MainEngineService crash: " + error, true);
                });
                fatalErrorHandler.init();
            }
        } else {
            if (fatalErrorHandler != null) {
                fatalErrorHandler.stop();
                fatalErrorHandler = null;
            }
        }
    }

    /**
     * Checks saved devices directly without scanning. Only the first entry's string form is
     * compared with the all-zero address. It does not destroy a previous checker; the
     * startScanning caller has already done so.
     */
    private void connectToPreviousDevices(List<MyScanResult> addresses, boolean isManual) {
        if (addresses != null && !addresses.isEmpty()) {
            if (!addresses.get(0).toString().equals("00:00:00:00:00:00")) {
                fn.shout("SCAN_STARTED", true);
                fn.shout("CLEAR_GRID_VIEW", true);
                if (scanResults == null) {
                    scanResults = new ArrayList<>();
                }

                // The checker works from the saved list, so the previous scan's results and the UI
                // grid are cleared.
                scanResults.clear();
                deviceChecker = new ChargieDeviceChecker(mContext, addresses, isManual, deviceCheckerListener, "MainEngineService: connectToLastDevices");
                return;
            }
        }

        // Reached for a null or empty list, or when the first entry is the all-zero address.
        fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.no_previous_devices_to_connect));
    }

    /**
     * cancel(true) interrupts the task if it is running. A finished or null task is left alone.
     */
    private void cancelScanningScheduledTask() {
        if (scheduledTask != null && !scheduledTask.isDone()) {
            scheduledTask.cancel(true);
        }
    }

    /**
     * Starts (should=true) or stops (should=false) discovery. It does nothing before onCreate has
     * set mContext and mPermissionManager, or once isMainEngineActive is false. A start request
     * while isScanning is set is refused, but a stop request always proceeds.
     */
    public void startScanning(boolean should, String origin) {
        if (vars.isMainEngineActive) {
            if (mContext != null) {
                if (mPermissionManager != null) {
                    if (should && vars.isScanning) {
                        fn.appendLog("MainEngineService: startScanning, already scanning");
                        return;
                    }
                    if (scanResults == null) {
                        scanResults = new ArrayList<>();
                    }

                    // Refreshes vars.lastDeviceAddresses from saved settings. The callback may
                    // arrive after this method continues, in which case the direct-connect branch
                    // below uses the previous list.
                    settingsManager.loadAllDeviceSettingsAsync(new SettingsManager.LoadAllDeviceSettingsCallback() {
                        @Override
                        public void onAllDeviceSettingsLoaded(List<MyScanResult> loadedScanResults) {
                            if (loadedScanResults != null && !loadedScanResults.isEmpty()) {
                                vars.lastDeviceAddresses = loadedScanResults;
                            } else {
                                fn.appendLog("MainEngineService: startScanning, loadedScanResults is null");
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            fn.appendLog("MainEngineService: startScanning, error loading lastDeviceAddresses: " + e.getMessage());
                        }
                    });

                    // Without permissions nothing is torn down or started. The UI and notification
                    // ask the user to grant them.
                    if (!mPermissionManager.areAllPermissionsGranted()) {
                        fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.bluetooth_permissions_required_please_grant_them));
                        fn.shout("REQUEST_PERMISSION", true);
                        updateNotification(fn.getUpdatedContext().getString(R.string.permissions_needed), fn.getUpdatedContext().getString(R.string.tap_to_open_the_app_and_grant_them));
                    } else {
                        // A new attempt clears the exhausted state set by noMoreDevicesToTry.
                        vars.noMoreDevicesToTry = false;
                        // Any running scanner and checker are released whether starting or
                        // stopping, so should=false acts as a full stop.
                        if (bleScanner != null) {
                            fn.shout("SCAN_STARTED", false);
                            bleScanner.destroy();
                            bleScanner = null;
                        }
                        if (deviceChecker != null) {
                            fn.appendLog("MainEngineService: startScanning, destroy deviceChecker");
                            deviceChecker.destroy("MainEngineService: startScanning");
                            deviceChecker = null;
                        }
                        if (should) {
                            fn.appendLog("MainEngineService: startScanning, origin: " + origin + ", bleScanner = " + bleScanner);
                            fn.shout("CLEAR_GRID_VIEW", true);

                            // Set before either branch. The direct-connect branch clears it again
                            // at once because it starts no BLE scan.
                            vars.isScanning = true;

                            scanResults.clear();

                            // Direct-connect mode does no BLE scan, so it clears isScanning again.
                            // It connects to saved devices only while charging; when unplugged it
                            // only shows a hint.
                            if (isConnectDirectlyToLastDeviceEnabled()) {
                                // Direct connect tries saved devices only while charging. With no
                                // saved devices, only the notification changes.
                                if (batteryEngine.isChargingRaw()) {
                                    updateNotification(fn.getUpdatedContext().getString(R.string.scanning), fn.getUpdatedContext().getString(R.string.connecting_to_last_device));
                                    if (vars.lastDeviceAddresses != null && !vars.lastDeviceAddresses.isEmpty()) {
                                        connectToPreviousDevices(vars.lastDeviceAddresses, true);
                                    }
                                    vars.isScanning = false;
                                } else {
                                    fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.set_to_directly_connect_to_last_device_you_can_disable_this_in_settings));
                                    updateNotification(fn.getUpdatedContext().getString(R.string.scanning), fn.getUpdatedContext().getString(R.string.set_to_directly_connect_to_last_device_you_can_disable_this_in_settings));
                                    vars.isScanning = false;
                                }
                            } else {
                                fn.shout("SCAN_STARTED", true);
                                updateNotification(fn.getUpdatedContext().getString(R.string.scanning), fn.getUpdatedContext().getString(R.string.scanning_nearby_chargie_devices));
                                // Results arrive through bleScannerListener, first per device and
                                // then as one finished call.
                                bleScanner = new BLEScanEngine(mContext, bleScannerListener);
                            }
                        } else {
                            fn.appendLog("MainEngineService: startScanning called with false, stopping scan if running");
                            vars.isScanning = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers or unregisters the local receiver for the six control actions. The
     * messageReceiverActive flag makes repeated calls harmless.
     */
    private void registerMessageReceiver(boolean should, String origin) {
        fn.appendLog("MainEngineService: register MessageReceiver " + should + ", origin: " + origin);
        if (should) {
            if (!messageReceiverActive) {
                messageReceiverActive = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction("KILL_APP_BUTTON");
                filter.addAction("STOP_SCAN");
                filter.addAction("RESTART_SCANNING");
                filter.addAction("MANUAL_CONNECT_TO_DEVICE");
                filter.addAction("RESTART_APP");
                filter.addAction("PONG_WATCHDOG");

                LocalBroadcastManager.getInstance(mContext).registerReceiver(messageReceiver, filter);
            }
        } else {
            if (messageReceiverActive) {
                messageReceiverActive = false;
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(messageReceiver);
            }
        }
    }

    /**
     * Reads the default shared preferences, defaulting to false when the key is unset.
     */
    public boolean isConnectDirectlyToLastDeviceEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("CONNECT_DIRECTLY_LAST_DEVICE", false);
    }

    /**
     * Blue whenever no control engine exists, otherwise red while charging and green when not.
     * Example: charging with no engine gives holo_blue_light, because the engine check overrides
     * the charging color.
     */
    private int getNotificationBackgroundColor(boolean isCharging) {
        int backgroundColor;

        if (isCharging) {
            backgroundColor = getResources().getColor(android.R.color.holo_red_dark);
        } else {
            backgroundColor = getResources().getColor(android.R.color.holo_green_light);
        }

        if (controlEngine == null) {
            backgroundColor = getResources().getColor(android.R.color.holo_blue_light);
        }

        return backgroundColor;
    }

    /**
     * Rebuilds the whole notification on each call and posts it under the foreground id. The
     * content intent reopens ControlActivity with the current device address.
     */
    public void updateNotification(String title, String text) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, ControlActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("LAST_DEVICE_ADDRESS", vars.currentDeviceAddress);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.custom_notification);
        notificationLayout.setTextViewText(R.id.notification_text, text);

        // The charge-limit controls appear only while a control engine session is active. Their
        // actions go to NotificationActionReceiver.
        if (vars.isControlEngineActive) {
            notificationLayout.setTextViewText(R.id.charge_limit, vars.settings.chargeLimit + "%");

            // Set up decrement button
            Intent decrementIntent = new Intent(this, NotificationActionReceiver.class);
            decrementIntent.setAction("com.ixreno.chargie.ACTION_DECREMENT_CHARGE_LIMIT");
            // Each button uses a distinct request code and action, so the five PendingIntents do
            // not overwrite one another.
            PendingIntent decrementPendingIntent = PendingIntent.getBroadcast(this, 1, decrementIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationLayout.setOnClickPendingIntent(R.id.button_decrement, decrementPendingIntent);

            // Set up increment button
            Intent incrementIntent = new Intent(this, NotificationActionReceiver.class);
            incrementIntent.setAction("com.ixreno.chargie.ACTION_INCREMENT_CHARGE_LIMIT");
            PendingIntent incrementPendingIntent = PendingIntent.getBroadcast(this, 2, incrementIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationLayout.setOnClickPendingIntent(R.id.button_increment, incrementPendingIntent);

            // Set up disconnect button
            Intent disconnectIntent = new Intent(this, NotificationActionReceiver.class);
            disconnectIntent.setAction("com.ixreno.chargie.DISCONNECT_NOTIFICATION");
            // FLAG_CANCEL_CURRENT replaces any earlier disconnect PendingIntent instead of
            // updating its extras.
            PendingIntent disconnectPendingIntent = PendingIntent.getBroadcast(this, 3, disconnectIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationLayout.setOnClickPendingIntent(R.id.button_disconnect, disconnectPendingIntent);

            // Set up top-up button
            Intent topUpIntent = new Intent(this, NotificationActionReceiver.class);
            topUpIntent.setAction("com.ixreno.chargie.ACTION_TOP_UP_NOW");
            PendingIntent topUpPendingIntent = PendingIntent.getBroadcast(this, 4, topUpIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationLayout.setOnClickPendingIntent(R.id.button_top_up, topUpPendingIntent);

            // Set up full tank button
            Intent fullTankIntent = new Intent(this, NotificationActionReceiver.class);
            fullTankIntent.setAction("com.ixreno.chargie.ACTION_FULL_TANK");
            PendingIntent fullTankPendingIntent = PendingIntent.getBroadcast(this, 5, fullTankIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationLayout.setOnClickPendingIntent(R.id.button_full_tank, fullTankPendingIntent);

            // Show the buttons and text
            notificationLayout.setViewVisibility(R.id.limit_charge_to, View.VISIBLE);
            notificationLayout.setViewVisibility(R.id.button_decrement, View.VISIBLE);
            notificationLayout.setViewVisibility(R.id.charge_limit, View.VISIBLE);
            notificationLayout.setViewVisibility(R.id.button_increment, View.VISIBLE);
            notificationLayout.setViewVisibility(R.id.button_disconnect, View.VISIBLE);

            // The top-up and full-tank buttons and their separators appear only when the charging
            // scheduler is enabled.
            if (vars.settings.chargingSchedulerEnabled) {
                notificationLayout.setViewVisibility(R.id.separator, View.VISIBLE);
                notificationLayout.setViewVisibility(R.id.separator1, View.VISIBLE);
                notificationLayout.setViewVisibility(R.id.button_top_up, View.VISIBLE);
                notificationLayout.setViewVisibility(R.id.button_full_tank, View.VISIBLE);
            } else {
                notificationLayout.setViewVisibility(R.id.separator, View.GONE);
                notificationLayout.setViewVisibility(R.id.separator1, View.GONE);
                notificationLayout.setViewVisibility(R.id.button_top_up, View.GONE);
                notificationLayout.setViewVisibility(R.id.button_full_tank, View.GONE);
            }
        } else {
            // Hide the buttons and text
            notificationLayout.setViewVisibility(R.id.limit_charge_to, View.GONE);
            notificationLayout.setViewVisibility(R.id.button_decrement, View.GONE);
            notificationLayout.setViewVisibility(R.id.charge_limit, View.GONE);
            notificationLayout.setViewVisibility(R.id.button_increment, View.GONE);
            notificationLayout.setViewVisibility(R.id.button_disconnect, View.GONE);
            notificationLayout.setViewVisibility(R.id.button_top_up, View.GONE);
            notificationLayout.setViewVisibility(R.id.button_full_tank, View.GONE);
            notificationLayout.setViewVisibility(R.id.separator, View.GONE);
            notificationLayout.setViewVisibility(R.id.separator1, View.GONE);
        }

        // Priority matters only before Android O; from O on, the channel importance set in
        // createNotificationChannel decides.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.chargie_logo_outline)
                .setContentTitle(title)
                .setCustomContentView(notificationLayout)
                .setColor(getNotificationBackgroundColor(batteryEngine.isChargingRaw()))
                .setContentIntent(pendingIntent)
                .setPriority(getNotificationPriority())
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .build();

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Called from both onCreate and onStartCommand. The first success marks the flag, so the
     * second call returns early. On Android Q and later the connected-device foreground type is
     * declared.
     */
    private void startForegroundNotification(String origin) {
        // Runs until startForeground succeeds once per service lifetime; onDestroy clears the flag.
        if (foregroundNotificationStarted) {
            fn.appendLog("MainEngineService: startForegroundService, already started, origin: " + origin);
            return;
        }

        fn.appendLog("MainEngineService: startForegroundService: " + origin);
        Intent notificationIntent = new Intent(this.getApplicationContext(), ControlActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("LAST_DEVICE_ADDRESS", vars.currentDeviceAddress);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        createNotificationChannel();

        Notification notification;

        // The platform builder is used from O on because channels exist there. The compat builder
        // is used below O, where priority takes the channel's role.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(fn.getUpdatedContext().getString(R.string.chargie_service))
                    .setContentText(fn.getUpdatedContext().getString(R.string.is_running))
                    .setSmallIcon(R.drawable.chargie_logo_outline)
                    .setColor(getResources().getColor(android.R.color.holo_blue_light, null)) // Background color
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(fn.getUpdatedContext().getString(R.string.chargie_service))
                    .setContentText(fn.getUpdatedContext().getString(R.string.is_running))
                    .setSmallIcon(R.drawable.chargie_logo_outline)
                    .setColor(getResources().getColor(android.R.color.holo_blue_light)) // Background color
                    .setPriority(getNotificationPriority())
                    .setContentIntent(pendingIntent)
                    .build();
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                fn.appendLog("MainEngineService: startForegroundService, startForeground with ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE");
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                fn.appendLog("MainEngineService: startForegroundService, startForeground without ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE");
                startForeground(NOTIFICATION_ID, notification);
            }
            fn.appendLog("MainEngineService: startForegroundService ended");
            // Reached only if startForeground did not throw. An exception leaves the flag false so
            // the next call retries.
            foregroundNotificationStarted = true;
        } catch (Exception e) {
            fn.appendLog("MainEngineService: Error in startForeground: " + e.getMessage(), true);
            e.printStackTrace();
        }
    }


    /**
     * Importance comes from the SILENT_NOTIFICATIONS preference when the channel is created.
     * Android keeps an existing channel's importance, so later preference changes do not alter it.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Chargie Service Channel",
                    getNotificationImportance()
            );
            channel.enableVibration(false);
            channel.setSound(null, null);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    // The builder takes NotificationCompat.PRIORITY_* values, the channel IMPORTANCE_* ones.
    private int getNotificationPriority() {
        return getNotificationImportance() == NotificationManager.IMPORTANCE_LOW ?
                NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_DEFAULT;
    }

    private int getNotificationImportance() {
        // Retrieve the shared preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to silent when the preference has never been set.
        boolean silentNotifications = preferences.getBoolean("SILENT_NOTIFICATIONS", true);

        // Set the importance based on the silentNotifications setting
        if (silentNotifications) {
            return NotificationManager.IMPORTANCE_LOW; // Will make notifications silent
        } else {
            return NotificationManager.IMPORTANCE_DEFAULT; // Regular behavior with sound and vibration
        }
    }


    /**
     * False when the device has no Bluetooth adapter, so callers can treat a missing adapter like
     * Bluetooth being off.
     */
    @SuppressLint("MissingPermission")
    public boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Goes to the foreground first so the start-foreground requirement is met even on the
     * early-return path. Setup order matters: mContext before the receiver, settings and binding;
     * batteryEngine and mPermissionManager before startScanning, which reads both.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification("Notification started from onCreate");
        // A second onCreate while the flag is already set returns early without initializing this
        // instance's fields.
        if (vars.isMainEngineActive) {
            fn.appendLog("MainEngineService: onCreate, already active");
            return;
        }
        vars.isMainEngineActive = true;

        mContext = App.getInstance();

        setupFatalErrorHandler(true);
        scanResults = new ArrayList<>();


        settingsManager = new SettingsManager(mContext);

        registerMessageReceiver(true, "onCreate");

        fn.appendLog("MainEngineService: onCreate");

        // Initialize the BatteryEngine
        batteryHealthEngine = BatteryHealthEngine.getInstance();
        batteryEngine = BatteryEngine.getInstance();
        batteryEngine.addListener(batteryStatusListener);
        mPermissionManager = new BLEPermissionManager(this, null);
        registerBleServiceConnection(true);

        startScanning(true, "onCreate");
        automaticallyConnectCycle(true);

        fn.appendLog("MainEngineService: onCreate, isMainEngineActive: " + vars.isMainEngineActive);

        // Cancels existing work, then enqueues a fresh WatchdogWorker.
        WorkerManagerUtils.cancelAllWorkers(getApplicationContext());
        WatchdogWorker.enqueueSelf(mContext, 2);
    }

    /**
     * Clears isMainEngineActive first, so any callback that still runs finds startScanning and
     * onBLEScanFinishedResult inactive. Each object is then released, and each field nulled, only
     * if it exists.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Set active flag to false
        vars.isMainEngineActive = false;

        // Cleanup resources
        setupFatalErrorHandler(false);
        registerMessageReceiver(false, "MainEngineService: onDestroy");

        // Unbinds through the same application context used to bind.
        registerBleServiceConnection(false);

        // Handle automatic connection cycle
        automaticallyConnectCycle(false);

        // Destroy BLE scanner
        if (bleScanner != null) {
            bleScanner.destroy();
            bleScanner = null;
        }
        // Detaches from the shared BatteryEngine so power events stop reaching this dead instance.
        if (batteryEngine != null) batteryEngine.removeListener(batteryStatusListener);
        if (startScanningHandler != null) {
            startScanningHandler.removeCallbacksAndMessages(null);
            startScanningHandler = null;
        }
        if (batteryHealthEngine != null) {
            batteryHealthEngine.destroy();  // Clean up BatteryHealthEngine resources
            batteryHealthEngine = null;
        }

        // Destroy deviceChecker
        if (deviceChecker != null) {
            deviceChecker.destroy("MainEngineService: onDestroy");
            deviceChecker = null;
        }

        // Destroy controlEngine
        if (controlEngine != null) {
            controlEngine.destroy("MainEngineService: onDestroy");
            controlEngine = null;
        }

        // Destroy automaticConnectionHandler
        if (automaticConnectionHandler != null) {
            automaticConnectionHandler.removeCallbacksAndMessages(null);
            automaticConnectionHandler = null;
        }

        // Destroy controlEngineStartHandler
        if (controlEngineStartHandler != null) {
            controlEngineStartHandler.removeCallbacksAndMessages(null);
            controlEngineStartHandler = null;
        }

        if (noMoreDevicesToTryHandler != null) {
            noMoreDevicesToTryHandler.removeCallbacksAndMessages(null);
            noMoreDevicesToTryHandler = null;
        }



        cancelScanningScheduledTask();

        // Shuts down the executor and drops it. A second onDestroy on this instance would throw on
        // the null scheduler.
        if (!scheduler.isShutdown()) {
            scheduler.shutdown();
            scheduledTask = null;
            scheduler = null;
        }
        if (watchdog != null) watchdog.stop();

        fn.appendLog("MainEngineService: onDestroy: destroyed all services and handlers");

        // Removes the foreground notification and resets the flag so a new start can go to the
        // foreground again.
        stopForeground(true);  // Stop the service from being in the foreground
        foregroundNotificationStarted = false;

        // Only a deliberate full shutdown also cancels background workers and destroys the shared
        // BatteryEngine.
        if (vars.intentionallyKillingEverything) {
            WorkerManagerUtils.cancelAllWorkers(getApplicationContext());
            batteryEngine.destroy();
            fn.appendLog("MainEngineService: onDestroy, intentionallyKillingEverything is true");
            batteryEngine = null;
        }
    }

    /**
     * Returning null makes bindService calls to this service fail, so other components interact
     * with it only by starting it or through local broadcasts.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
