/*
 * Finds which of several scanned BLE devices is physically wired to this phone by connecting to
 * each in turn and checking whether the phone's charging state follows the commands sent to it.
 * The constructor filters the scan list by signal strength and binds the BluetoothLe service. Once
 * bound, the list is reordered and tryNextChargie/proceedToNextDevice take devices from its head;
 * service discovery then starts test phases 1 to 3, which alternately expect the phone plugged,
 * unplugged and plugged again. Each phase is judged either at once by BatteryEngine plug events or
 * after a 15 s delayed check. currentTestingPhase, isConnectionConfirmed and the process-wide
 * vars.isDeviceCheckerActive gate every broadcast, timer and battery callback, and destroy must be
 * called to unregister and unbind.
 */
package com.ixreno.chargie.engines.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Settings.structures.SettingsManager;
import com.ixreno.chargie.activities.Settings.structures.SettingsStruct;
import com.ixreno.chargie.engines.BLE.BLEResponseProcessor;
import com.ixreno.chargie.engines.BLE.BluetoothLe;
import com.ixreno.chargie.engines.BLE.MyScanResult;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChargieDeviceChecker {

    private static final int MAX_RETRIES = 3;


    /**
     * Shared singletons: vars holds process-wide state such as isDeviceCheckerActive,
     * chargieVersionType and settings, which this class both reads and writes.
     */
    Functions fn = Functions.getInstance();
    Variables vars = Variables.getInstance();
    private Context mContext;
    /**
     * Queue of devices still to try. proceedToNextDevice removes its head, and the list is
     * replaced by newly built lists when filtering, so the list given to the constructor is never
     * changed by this class.
     */
    private List<MyScanResult> scanResults;
    private boolean isGattReceiverRegistered = false;
    /**
     * Once true, the GATT receiver ignores broadcasts, and tryNextChargie, proceedToNextDevice and
     * checkDelayedState return at once; only the factory-test branch of confirmConnection and
     * destroy set it back to false.
     */
    private boolean isConnectionConfirmed = false;
    /**
     * Device under test, set from the queue head in proceedToNextDevice and used by every callback
     * and status message.
     */
    private MyScanResult selectedDevice;
    private BluetoothLe ble;
    private BLEResponseProcessor bleResponseProcessor;
    private ChargieDeviceCheckerCallback listenerCallback;
    private BatteryEngine batteryEngine;
    /**
     * 0 means connected but not yet testing or still in the command handshake; 1, 2 and 3 are the
     * plug, unplug and second plug phases. startTestingPhase compares against it to avoid
     * resending commands for a phase already running.
     */
    private int currentTestingPhase = 0;
    private boolean unplugEventReceived = false;
    private boolean plugEventReceived = false;
    private boolean isCheckingDevice = false;
    private boolean isCharging = false;
    private int connectionAttempts = 0; // Number of attempts to connect to the current device
    /**
     * Set by tryNextChargie so that the ACTION_GATT_DISCONNECTED caused by a deliberate disconnect
     * only closes the link, instead of scheduling a reconnect to the same device; it is cleared
     * when consumed.
     */
    private boolean expectedDisconnect = false;
    private Handler connectionTimeoutHandler;
    /**
     * Carries both the 5 s connection timeout and the delayed phase checks, so
     * removeCallbacksAndMessages(null) on it cancels both kinds at once.
     */
    private Handler probingStateConfirmationHandler;
    private Handler delayedTestingPhaseCheckerHandler;
    /**
     * Set to true before bindService is called, so a second bind request while the first is
     * pending is skipped; the connection callbacks then keep it in step with the real binding.
     */
    public boolean bleIsBound = false;
    /**
     * When true, handleGattReady confirms the device as soon as its services are discovered,
     * without running the plug/unplug phases.
     */
    private boolean manualMode = false;
    private boolean batteryEngineReceiverActive = false;
    private Runnable stateConfirmationRunnable;
    /**
     * Binding callbacks; all probing starts from onServiceConnected, because only then is ble
     * available to connect with.
     */
    private ServiceConnection bluetoothLeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bleIsBound = true;
            BluetoothLe.LocalBinder binder = (BluetoothLe.LocalBinder) iBinder;
            try {
                ble = binder.getService();
            } catch (Exception e) {
                fn.appendLog("ChargieDeviceChecker: onServiceConnected: ble = binder.getService() error: " + e.getMessage());
            }
            // A failed initialize is reported through onDeviceConnectionFailed, but probing still
            // continues below.
            if (ble != null && !ble.initialize()) {
                fn.appendLog("Unable to initialize Bluetooth");
                if (listenerCallback != null) {
                    listenerCallback.onDeviceConnectionFailed(selectedDevice, connectionAttempts);
                }
            }
            // The GATT receiver is registered only after the service is bound, so no connect or
            // data broadcast is handled before ble is set.
            registerGattReceiver(true);
            fn.appendLog("ChargieDeviceChecker: onServiceConnected");
            fn.appendLog("scanResults: " + scanResults);
            // The CONNECT_STRONGEST_DEVICE preference switches to manualMode: after RSSI sorting,
            // the first device whose services are discovered is confirmed without testing.
            if (fn.getBooleanPreference("CONNECT_STRONGEST_DEVICE", false)) {
                manualMode = true;
            }
            sortDevicesAndStartProbingConnection(scanResults);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleIsBound = false;
            fn.appendLog("onServiceDisconnected");

        }
    };
    /**
     * Receives the BluetoothLe broadcasts through LocalBroadcastManager and dispatches them by
     * action string.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Late broadcasts after destroy, or after a device has been confirmed, must not
            // restart testing or trigger reconnects.
            if (!vars.isDeviceCheckerActive || isConnectionConfirmed) {
                fn.appendLog("ChargieDeviceChecker: gattUpdateReceiver: isDeviceCheckerActive is false or connection confirmed, ignoring");
                return;
            }
            if (action != null) {
                switch (action) {
                    // Cancels the 5 s connect timeout posted in proceedToNextDevice. For example,
                    // if a device connects after 2 s, no next-device jump happens, and the next
                    // timer is the phase check started later by handleGattReady.
                    case "com.example.bluetooth.le.ACTION_GATT_CONNECTED":
                        if (listenerCallback != null && selectedDevice != null) {
                            listenerCallback.onDeviceConnected(selectedDevice);
                        }
                        if (probingStateConfirmationHandler != null) {
                            probingStateConfirmationHandler.removeCallbacksAndMessages(null);
                        }
                        break;
                    case "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED":
                        handleUnexpectedDisconnect();
                        break;
                    // Testing begins only after service discovery, because the commands sent in
                    // handleGattReady need discovered services.
                    case "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED":
                        handleGattReady();
                        break;
                    case "com.example.bluetooth.le.ACTION_DATA_AVAILABLE":
                        handleDataAvailable(intent);
                        break;
                }
            }
        }
    };
    /**
     * Only the plug and unplug events are used. They advance the phases as soon as the expected
     * change arrives, instead of waiting for the 15 s check in checkDelayedState.
     */
    private final BatteryEngine.BatteryStatusListener batteryStatusListener = new BatteryEngine.BatteryStatusListener() {
        @Override
        public void onBatteryLevelChanged(int level) {

        }

        @Override
        public void onBatteryVoltageChanged(float voltage) {

        }

        @Override
        public void onPowerConnected() {
            // During phase 1, a plug event moves straight to phase 2. During phase 3 it completes
            // the test, because it is the second expected plug.
            switch (currentTestingPhase) {
                case 1:
                    fn.appendLog("plugged, starting testing phase 1 -> 2");
                    startTestingPhase(2);
                    break;
                case 3:
                    // The plug arrives twice (battery changed, power connected); confirm once.
                    if (!isConnectionConfirmed) confirmConnection(selectedDevice);
                    break;
            }
        }

        @Override
        public void onPowerDisconnected() {
            // During phase 2, an unplug event is the expected response, so phase 3 starts at once.
            // The same event in other phases is ignored.
            switch (currentTestingPhase) {
                case 2:
                    fn.appendLog("unplugged, starting testing phase 3");
                    startTestingPhase(3);
                    break;
            }
        }

        @Override
        public void onTemperatureChanged(int temperature) {

        }

        @Override
        public void onColdUnplugEvent() {

        }

    };

    /**
     * where_this_occured is used only for logging. Setting vars.isDeviceCheckerActive here enables
     * the receivers and timers, and destroy turns it off again.
     */
    public ChargieDeviceChecker(Context context, List<MyScanResult> scanResults, boolean manualMode, ChargieDeviceCheckerCallback listenerCallback, String where_this_occured) {
        vars.isDeviceCheckerActive = true;
        isConnectionConfirmed = false;
        mContext = context;
        this.listenerCallback = listenerCallback;
        this.manualMode = manualMode;
        fn.appendLog("ChargieDeviceChecker: constructor, origin: " + where_this_occured);
        fn.appendLog("ChargieDeviceChecker: constructor: scanResults: " + scanResults);

        // A null list is treated as empty, so once the service binds the run ends at once through
        // noMoreDevicesToTry.
        if (scanResults == null) {
            scanResults = new ArrayList<>();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int rssiFilterValue = prefs.getInt("RSSI_FILTER_VALUE", -100);
        // A stored value of -100, which is also the default, becomes -150, so every device passes.
        // A stored -80 keeps only devices with RSSI strictly above -80, so one at exactly -80 dBm
        // is dropped here.
        if (rssiFilterValue < -99) {
            rssiFilterValue = -150; // Effectively no RSSI filtering
        }

        List<MyScanResult> filteredResults = new ArrayList<>();
        for (MyScanResult result : scanResults) {
            if (result.getRssi() > rssiFilterValue) {
                filteredResults.add(result);
            }
        }
        this.scanResults = filteredResults;

        // Binding is asynchronous; sorting and the first connect happen later, in
        // onServiceConnected.
        registerBluetoothLeServiceConnection(true);
        batteryEngine = BatteryEngine.getInstance();
        // The listener stays attached until confirmation or destroy removes it, so plug events are
        // seen during every phase of every device.
        batteryEngine.addListener(batteryStatusListener);

        // All three handlers run on the main looper, which is also where LocalBroadcastManager
        // delivers its asynchronous broadcasts, so timers and GATT events do not run at the same
        // time.
        connectionTimeoutHandler = new Handler(Looper.getMainLooper());
        probingStateConfirmationHandler = new Handler(Looper.getMainLooper());
        delayedTestingPhaseCheckerHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The flag makes repeated register or unregister calls no-ops, so destroy can run even if the
     * receiver was never registered.
     */
    private void registerGattReceiver(boolean register) {
        if (register) {
            if (!isGattReceiverRegistered) {
                isGattReceiverRegistered = true;
                // Register the GATT receiver
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
                intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
                try {
                    LocalBroadcastManager.getInstance(mContext).registerReceiver(gattUpdateReceiver, intentFilter);
                } catch (Exception e) {
                    fn.appendLog("ChargieDeviceChecker: registerGattReceiver: context.registerReceiver error: " + e.getMessage());
                }
            }
        } else {
            if (isGattReceiverRegistered) {
                isGattReceiverRegistered = false;
                try {
                    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(gattUpdateReceiver);
                } catch (Exception e) {
                    fn.appendLog("ChargieDeviceChecker: registerGattReceiver: context.unregisterReceiver error: " + e.getMessage());
                }
            }
        }
    }

    private void registerBluetoothLeServiceConnection(boolean bind) {
        // mContext is null after destroy, so a late call does nothing instead of binding or
        // unbinding on a released context.
        if (mContext == null) return;
        if (bind) {
            if (!bleIsBound) {
                bleIsBound = true;
                // Register the bluetoothLeServiceConnection
                mContext.bindService(new Intent(mContext, BluetoothLe.class), bluetoothLeServiceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            if (bleIsBound) {
                bleIsBound = false;
                // Unregister the bluetoothLeServiceConnection
                mContext.unbindService(bluetoothLeServiceConnection);
            }
        }
    }

    /**
     * For an unexpected drop, the link is closed and the same device is reconnected after 6 s if
     * it is still disconnected. For an expected drop, the flag is consumed and the link only
     * closed.
     */
    private void handleUnexpectedDisconnect() {
        if (!expectedDisconnect) {
            fn.appendLog("ChargieDeviceChecker: gattUpdateReceiver: Unexpected disconnect, reconnecting");
            if (ble != null && ble.isConnected()) {
                synchronized (ble) {
                    ble.close();
                }
            }
            if (selectedDevice != null && ble != null) {
                // new Handler() uses the looper of the thread delivering the broadcast. The 6 s
                // post is not on a tracked handler, so clearTestingPhaseHandlers cannot cancel it,
                // and only the null and isConnected checks guard it.
                new Handler().postDelayed(() -> {
                    if (ble != null && !ble.isConnected() ) {
                        ble.connect(selectedDevice.getAddress());
                    }
                }, 6000);
            }
        } else {
            fn.appendLog("ChargieDeviceChecker: gattUpdateReceiver: Expected disconnect");
            expectedDisconnect = false;
            if (ble != null && ble.isConnected()) {
                synchronized (ble) {
                    ble.close();
                }
            }

        }
    }

    private void handleGattReady() {
        // Resetting to 0 lets the phase-0 reply handling in handleDataAvailable run again for the
        // newly discovered device.
        currentTestingPhase = 0;
        // A new processor is made per device, and every incoming payload is passed to it; its
        // listener methods are left empty here.
        bleResponseProcessor = new BLEResponseProcessor(mContext, new BLEResponseProcessor.ResponseProcessorListener() {
            @Override
            public void takeChargeActionNeeded(String command) {

            }

            @Override
            public void disconnectRequested() {

            }

            @Override
            public void onStealthModeReceived(boolean isActive) {

            }

            @Override
            public void numbRequestCallback(String msg, int seconds) {

            }
        });
        // Manual mode skips all phases. With no selected device it moves on, which ends the run
        // once the queue is empty.
        if (manualMode) {
            if (selectedDevice != null) {
                confirmConnection(selectedDevice);
                return;
            } else {
                tryNextChargie();
                return;
            }
        }
        fn.appendLog("Chargie Version Name: " + vars.chargieVersionType);
        // When chargieVersionType contains "Founder", the AT+PIO21 command is sent and phase 2
        // starts after 1 s. handleDataAvailable skips the handshake for these units.
        if (vars.chargieVersionType.contains("Founder")) {
            ble.sendString("AT+PIO21", true, "set PIO21 as starting condition");
            new Handler().postDelayed(() -> {
                startTestingPhase(2);
            }, 1000);

            return;
        }
        if (ble == null) return; // Ensure BLE is initialized
        // Starts the phase-0 handshake that handleDataAvailable continues. The phase started right
        // below may also be requested again by that handshake; the currentTestingPhase check in
        // startTestingPhase then only reschedules the state check.
        ble.sendString("AT+AAUT0", false, "device check");
        if (batteryEngine == null) {
            batteryEngine = BatteryEngine.getInstance();
        }
        // The first phase depends on the present state: if the phone already charges, the plug
        // test is skipped and the unplug test runs first.
        startTestingPhase(batteryEngine.isChargingRaw() ? 2 : 1);
    }

    private void handleDataAvailable(Intent intent) {
        String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
        // Payloads are always given to bleResponseProcessor first, before the phase-0 handshake
        // looks at them.
        if (data == null) return;
        if (bleResponseProcessor != null) {
            bleResponseProcessor.processResponse(data);
        }
        if (vars.chargieVersionType.contains("Founder")) return;

        // The handshake replies are acted on only in phase 0. A reply containing "OK+AAUT:0"
        // triggers the AT+PIO30 command, and a reply containing "OK+PIO3:0" starts phase 1 or 2
        // depending on charging; later in the test the same replies are ignored.
        if (currentTestingPhase == 0) {
            if (data.contains("OK+AAUT:0")) {
                if (ble == null) return; // Ensure BLE is initialized
                ble.sendString("AT+PIO30", false, "device check");
            } else if (data.contains("OK+PIO3:0")) {
                startTestingPhase(batteryEngine.isChargingRaw() ? 2 : 1);
            }
        }
    }

    /**
     * Sorts the list in place by descending RSSI: devices at -70, -40 and -55 dBm come out as -40,
     * -55, -70. Lists with zero or one entry are returned unchanged.
     */
    private List<MyScanResult> sortedScanResults(List<MyScanResult> scanResults) {
        fn.appendLog("starting to test: " + scanResults.size() + " devices");
        if (scanResults.size() > 1) {
            Collections.sort(scanResults, (item1, item2) -> Integer.compare(item2.getRssi(), item1.getRssi()));
            for (MyScanResult scanResult : scanResults) {
                fn.appendLog(scanResult.getName() + " / " + scanResult.getAddress() + " " + scanResult.getRssi() + "dBm");
            }
        }
        return scanResults;
    }

    // PHASE 0
    private void sortDevicesAndStartProbingConnection(List<MyScanResult> sortedNearbyDevices) {
        // Builds the final try order. The list is sorted by signal unless
        // CONNECT_DIRECTLY_LAST_DEVICE is set, then the last confirmed device is moved to the
        // front, then the first power-discovery device is moved in front of it.
        fn.appendLog("startProbingPhysicalConnection");
        // An empty list still goes through tryNextChargie, so the caller gets noMoreDevicesToTry.
        if (sortedNearbyDevices == null || sortedNearbyDevices.isEmpty()) {
            fn.appendLog("No devices to sort or probe.");
            tryNextChargie();
            return;
        }

        boolean connectDirectly = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("CONNECT_DIRECTLY_LAST_DEVICE", false);
        if (!connectDirectly && sortedNearbyDevices.size() > 1) {
            fn.appendLog("sorting scan results");
            sortedNearbyDevices = sortedScanResults(sortedNearbyDevices);
        }

        // Reorder the list to prioritize the last connected device and power discovery device
        String lastConnectedDeviceAddress = PreferenceManager.getDefaultSharedPreferences(mContext).getString("LAST_CONNECTED_DEVICE_MAC", "00:00:00:00:00:00");
        MyScanResult lastConnectedDevice = null;
        for (MyScanResult result : sortedNearbyDevices) {
            if (result.getAddress().equals(lastConnectedDeviceAddress)) {
                lastConnectedDevice = result;
                break;
            }
        }
        if (lastConnectedDevice != null) {
            sortedNearbyDevices.remove(lastConnectedDevice);
            sortedNearbyDevices.add(0, lastConnectedDevice);
        }

        MyScanResult powerDiscoveryDevice = null;
        for (MyScanResult result : sortedNearbyDevices) {
            if (result.isPowerDiscoveryDevice()) {
                powerDiscoveryDevice = result;
                break;
            }
        }
        if (powerDiscoveryDevice != null) {
            sortedNearbyDevices.remove(powerDiscoveryDevice);
            sortedNearbyDevices.add(0, powerDiscoveryDevice);
        }
        // The same preference also forces manualMode, so the front device, normally the last
        // connected one, is confirmed as soon as its services are discovered.
        if (fn.getBooleanPreference("CONNECT_DIRECTLY_LAST_DEVICE", false)) {
            manualMode = true;
        }
        scanResults = sortedNearbyDevices;
        tryNextChargie();
    }

    private void tryNextChargie() {
        // Both the 5 s timeout and failed phase checks call this method, so after confirmation or
        // destroy it must do nothing.
        if (isConnectionConfirmed || !vars.isDeviceCheckerActive) {
            fn.appendLog("Connection already confirmed or device checker inactive, returning");
            return;
        }
        // Phase and timers are reset before switching, so a check still pending for the old device
        // cannot judge the new one.
        currentTestingPhase = 0;
        if (probingStateConfirmationHandler != null) {
            probingStateConfirmationHandler.removeCallbacksAndMessages(null);
        }
        // The flag is set even when nothing is connected, and stays set until a disconnect
        // broadcast consumes it.
        expectedDisconnect = true; // ignore next appearing ACTION_GATT_DISCONNECTED broadcast

        if (ble != null && ble.isConnected()) {
            ble.disconnect("tryNextChargie");
            ble.cleanupConnection();
        }
        fn.appendLog("Disconnected successfully, cleaning up connection.");
        proceedToNextDevice();

    }

    /**
     * Takes the queue head as the next device, connects to it and arms a 5 s timeout that jumps to
     * the next device. With an empty queue it closes the link and reports noMoreDevicesToTry.
     */
    private void proceedToNextDevice() {
        if (isConnectionConfirmed || !vars.isDeviceCheckerActive) {
            fn.appendLog("Connection confirmed or device checker no longer active, returning");
            return;
        }

        fn.appendLog("Proceeding to the next device");

        if (scanResults == null || scanResults.isEmpty()) {
            fn.appendLog("No more devices to try.");
            fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.no_more_devices_to_try));
            fn.shout("CLEAR_GRID_VIEW", true);

            if (ble != null) {
                ble.disconnect("no more devices to try");
                synchronized (ble) {
                    ble.close();
                }
            }
            if (listenerCallback != null) {
                listenerCallback.noMoreDevicesToTry();
            }
            return;
        }

        // The device is removed from the queue before connecting, so every device is tried at most
        // once per run, including a retry after a timeout.
        selectedDevice = scanResults.get(0);
        scanResults.remove(0);

        // RSSI Filtering
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The preference is read again here, so a changed filter applies to the devices still
        // queued. This filter uses >=, so with -80 a remaining device at -80 dBm stays and one at
        // -81 is dropped.
        int rssiFilterValue = prefs.getInt("RSSI_FILTER_VALUE", -100);
        if (rssiFilterValue < -99) {
            rssiFilterValue = -150; // Effectively no RSSI filtering
        }

        List<MyScanResult> filteredResults = new ArrayList<>();
        for (MyScanResult result : scanResults) {
            if (result.getRssi() >= rssiFilterValue) {
                filteredResults.add(result);
            }
        }
        scanResults = filteredResults;

        if (selectedDevice != null) {
            String _executingDeviceAddress = selectedDevice.getAddress();

            fn.appendLog("Trying to connect to the next device: " + _executingDeviceAddress);
            fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.connecting_to) + quickConnectString(selectedDevice) + selectedDevice.getName() + "\n" + _executingDeviceAddress);

            // Local broadcast with the address and power-discovery flag of the device now being
            // tried.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("GLOW_ADDRESS").putExtra("address", _executingDeviceAddress).putExtra("isPowerDiscoveryDevice", selectedDevice.isPowerDiscoveryDevice()));
            if (ble != null) {
                try {
                    // If connect throws, the error is shown and the timeout below is still posted,
                    // so the next device is tried 5 s later.
                    ble.connect(_executingDeviceAddress);
                } catch (Exception e) {
                    fn.shout("ERROR_MESSAGE", "Error connecting to device: " + e.getMessage());
                    fn.appendLog("ChargieDeviceChecker: tryNextChargie: ble.connect error: " + e.getMessage());
                }
                connectionAttempts = 0;
                if (probingStateConfirmationHandler != null) {
                    // The timeout is cancelled by ACTION_GATT_CONNECTED or by
                    // clearTestingPhaseHandlers; it acts only if the link is still down after 5 s.
                    probingStateConfirmationHandler.postDelayed(() -> {
                        if (ble != null && !ble.isConnected()) {
                            fn.appendLog("Connection timeout. Trying next device.");
                            tryNextChargie();
                        }
                    }, 5000);
                }
            }
        }
    }

    /**
     * Text prefix for status messages, non-empty only for power-discovery devices.
     */
    private String quickConnectString(MyScanResult selectedDevice) {
        return selectedDevice.isPowerDiscoveryDevice() ? fn.getUpdatedContext().getString(R.string.quick_connect_device) : "";
    }


    /**
     * Runs one test phase. If the phase is already reached, or the phone is already in the state
     * that phase expects, only the 15 s check is scheduled; otherwise the phase number is advanced
     * and its command is sent. A send error reports failure and moves to the next device.
     */
    void startTestingPhase(int phase) {
        if (!vars.isDeviceCheckerActive) {
            fn.appendLog("ChargieDeviceChecker: startTestingPhase: isDeviceCheckerActive is false, returning");
            return;
        }
        if (batteryEngine == null) {
            batteryEngine = BatteryEngine.getInstance();
        }
        // Old timers are cleared first, so only the check belonging to this phase can fire.
        clearTestingPhaseHandlers();
        fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.testing) + quickConnectString(selectedDevice) + selectedDevice.getName());
        switch (phase) {
            case 1: // plug testing phase
                if (currentTestingPhase >= 1 || batteryEngine.isChargingRaw()) {
                    // Already interacting or charging, just check for expected state
                    checkDelayedState(true, "plug", 15_000);
                    break;
                }
                delayedTestingPhaseCheckerHandler.removeCallbacksAndMessages(null);
                fn.appendLog("phone is not charging, starting testing phase 1");
                currentTestingPhase = 1;


                // Send plug command
                if (ble != null) {
                    try {
                        ble.sendString("AT+PIO21", false, "phase 1 - plug");
                    } catch (Throwable t) {
                        fn.appendLog("ChargieDeviceChecker: startTestingPhase: ble.sendString error: " + t.getMessage());
                        fn.shout("ERROR_MESSAGE", fn.getUpdatedContext().getString(R.string.error_sending_command_to_device) + t.getMessage());
                        if (listenerCallback != null) {
                            listenerCallback.onDeviceConnectionFailed(selectedDevice, connectionAttempts);
                        }
                        tryNextChargie();
                        return;
                    }
                }
                checkDelayedState(true, "plug", 15_000);
                break;
            case 2: // unplug testing phase
                // Example: from phase 1 with the phone charging, phase 2 starts, sends the unplug
                // command and expects unplugged 15 s later. If the phone is already not charging,
                // no command is sent and only that check is scheduled.
                if (currentTestingPhase >= 2 || !batteryEngine.isChargingRaw()) {
                    checkDelayedState(false, "unplug", 15_000);
                    break;
                }
                fn.appendLog("phone is charging, starting testing phase 2");
                currentTestingPhase = 2;
                vars.instantPower = 1f;

                // Send command to enable unplug event
                try {
                    if (ble != null) {
                        ble.sendString("AT+PIO20", false, "phase 2 - unplug");
                    }
                    if (!vars.chargieVersionType.contains("Founder")) {
                        // The follow-up commands are sent 2 s later, only if the phone is still
                        // charging and still in phase 2. If onPowerDisconnected has already moved
                        // the test to phase 3, nothing is sent.
                        new Handler().postDelayed(() -> {
                            if (ble != null && batteryEngine.isChargingRaw() && currentTestingPhase == 2) {
                                ble.sendString("AT+PIO30", false, "phase 2 - unplug");
                                ble.sendString("AT+STAT", false, "phase 2 - unplug");
                            }
                        }, 2000);
                    }
                } catch (Throwable t) {
                    fn.appendLog("ChargieDeviceChecker: startTestingPhase: ble.sendString error: " + t.getMessage());
                    fn.shout("ERROR_MESSAGE", fn.getUpdatedContext().getString(R.string.error_sending_command_to_device) + t.getMessage());
                    if (listenerCallback != null) {
                        listenerCallback.onDeviceConnectionFailed(selectedDevice, connectionAttempts);
                    }
                    tryNextChargie();
                    return;
                }
                checkDelayedState(false, "unplug", 15_000);
                break;
            case 3: // plug testing phase
                // Same pattern as phase 1, but reaching the plugged state here ends the test
                // through checkDelayedState or onPowerConnected.
                if (currentTestingPhase >= 3 || batteryEngine.isChargingRaw()) {
                    checkDelayedState(true, "plug", 15_000);
                    break;
                }

                currentTestingPhase = 3;
                fn.appendLog("phone is not charging, phase 3 executing");

                // Send plug command
                if (ble != null) {
                    try {
                        ble.sendString("AT+PIO21", false, "phase 3 - plug");
                    } catch (Throwable t) {
                        fn.appendLog("ChargieDeviceChecker: startTestingPhase: ble.sendString error: " + t.getMessage());
                        fn.shout("ERROR_MESSAGE", fn.getUpdatedContext().getString(R.string.error_sending_command_to_device) + t.getMessage());
                        if (listenerCallback != null) {
                            listenerCallback.onDeviceConnectionFailed(selectedDevice, connectionAttempts);
                        }
                        tryNextChargie();
                        return;
                    }
                }
                if (!vars.chargieVersionType.contains("Founder")) {
                    // As in phase 2, this post is not on a tracked handler, so the
                    // currentTestingPhase == 3 check is what stops it after the phase changes.
                    new Handler().postDelayed(() -> {
                        if (ble != null && batteryEngine.isChargingRaw() && currentTestingPhase == 3) {
                            ble.sendString("AT+STAT", false, "phase 3 - plug");
                        }
                    }, 2000);
                }
                checkDelayedState(true, "plug", 15_000);
                break;
        }
    }

    /**
     * After delayMillis it checks that the link is up and compares isChargingRaw with
     * isExpectedPlugged. A match advances one phase, or confirms the device after phase 3; a
     * mismatch tries the next device; a dropped link only reports onDeviceConnectionFailed.
     */
    private void checkDelayedState(boolean isExpectedPlugged, String phaseName, int delayMillis) {
        if (isConnectionConfirmed) {
            fn.appendLog("Connection already confirmed, returning");
            return;
        }
        // Clearing first leaves at most one delayed check pending, so calling this method again
        // restarts the wait instead of adding a second check.
        clearTestingPhaseHandlers();

        probingStateConfirmationHandler.postDelayed(() -> {
            if (vars.isDeviceCheckerActive && !isConnectionConfirmed) {
                if (ble != null && ble.isConnected()) {
                    boolean isCurrentlyCharging = BatteryEngine.getInstance().isChargingRaw();
                    if (isCurrentlyCharging == isExpectedPlugged) {
                        // Example: phase 1 expects plugged; if the phone charges after 15 s, phase
                        // 2 starts. In phase 3 the same match confirms the device.
                        if (currentTestingPhase < 3) {
                            fn.appendLog("Expected state reached: " + phaseName + ", moving to the next phase: " + (currentTestingPhase + 1));
                            startTestingPhase(currentTestingPhase + 1);
                        } else {
                            confirmConnection(selectedDevice);
                        }
                    } else {
                        fn.appendLog("Expected state not reached: " + phaseName);
                        tryNextChargie();
                    }
                } else {
                    if (listenerCallback != null) {
                        listenerCallback.onDeviceConnectionFailed(selectedDevice, connectionAttempts);
                    }
                }
            }
        }, delayMillis);
    }

    /**
     * Cancels everything posted on the three tracked handlers; posts made with new Handler()
     * elsewhere are not affected.
     */
    private void clearTestingPhaseHandlers() {
        if (probingStateConfirmationHandler != null) {
            probingStateConfirmationHandler.removeCallbacksAndMessages(null);
        }
        if (delayedTestingPhaseCheckerHandler != null) {
            delayedTestingPhaseCheckerHandler.removeCallbacksAndMessages(null);
        }
        if (connectionTimeoutHandler != null) {
            connectionTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * isConnectionConfirmed is set first, which makes the GATT receiver, tryNextChargie and
     * pending checks stand down. In factory test mode the device is only marked in the UI, the
     * flag is cleared again and the next device is tried; settings are not loaded or saved.
     */
    private void confirmConnection(MyScanResult selectedDevice) {
        fn.appendLog("confirmConnection, isconnectionconfirmed: " + isConnectionConfirmed);
        // Setting the flag at once turns later plug events and duplicate calls into no-ops, as the
        // phase-3 branch of onPowerConnected relies on.
        isConnectionConfirmed = true;
        clearTestingPhaseHandlers();

        if (!vars.factoryTestModeActive) {
            fn.appendLog("connection confirmation finished");
            fn.shout("SCANNING_STATUS", fn.getUpdatedContext().getString(R.string.confirmed_connection_to) + selectedDevice.getName());
            fn.shout("UPDATE_CONNECTED_RSSI", true);

            SettingsManager settingsManager = new SettingsManager(mContext);
            // Settings are loaded asynchronously by address; the success callback is the one that
            // finishes the run.
            settingsManager.loadSettingsAsync(selectedDevice.getAddress(), new SettingsManager.LoadSettingsCallback() {
                @Override
                public void onSettingsLoaded(SettingsStruct loadedSettings) {
                    vars.settings = loadedSettings;
                    // When the loaded settings hold the all-zero address, the confirmed device's
                    // address is written in; otherwise only its name, version and service UUID are
                    // refreshed. Both branches save.
                    if (vars.settings.deviceAddress.equals("00:00:00:00:00:00")) {
                        vars.settings.deviceAddress = selectedDevice.getAddress();
                        vars.settings.deviceName = selectedDevice.getName();
                        vars.settings.stringVersionName = vars.chargieVersionType;
                        vars.settings.stringServiceUUID = vars.stringServiceUUID;
                        settingsManager.saveSettings(vars.settings);
                    } else {
                        vars.settings.deviceName = selectedDevice.getName();
                        vars.settings.stringVersionName = vars.chargieVersionType;
                        vars.settings.stringServiceUUID = vars.stringServiceUUID;
                        settingsManager.saveSettings(vars.settings);
                    }

                    if (mContext != null) {
                        // The stored MAC is what sortDevicesAndStartProbingConnection moves to the
                        // front on the next run.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                        editor.putString("LAST_CONNECTED_DEVICE_MAC", vars.settings.deviceAddress);
                        editor.apply();
                    }

                    currentTestingPhase = 0;

                    // The battery listener is removed before reporting, so plug events after
                    // confirmation do not reach this object.
                    if (listenerCallback != null) {
                        batteryEngine.removeListener(batteryStatusListener);
                        listenerCallback.onPhysicalChargieDeviceConfirmed(selectedDevice);
                    }
                }

                @Override
                public void onError(Exception e) {
                    // isConnectionConfirmed stays true here, so no further devices are tried after
                    // a load error.
                    fn.appendLog("Error loading settings: " + e.getMessage());
                    if (listenerCallback != null) {
                        listenerCallback.onDeviceConnectionFailed(selectedDevice, connectionAttempts);
                    }
                }
            });
        } else {
            fn.shout("CHECKMARK_DEVICE_ADDRESS", selectedDevice.getAddress());
            // Clearing the flag lets tryNextChargie continue, so factory test mode marks every
            // device that passes instead of stopping at the first.
            isConnectionConfirmed = false;
            tryNextChargie();
        }
    }

    private void clearAndDestroyHandlers() {
        clearTestingPhaseHandlers();
    }

    /**
     * Unregisters and unbinds first, while mContext is still set, because the unbind helper
     * returns early once mContext is null. Clearing vars.isDeviceCheckerActive makes any
     * still-pending timer or late broadcast return without acting.
     */
    public void destroy(String where_this_occured) {
        fn.appendLog("ChargieDeviceChecker destroy called from: " + where_this_occured);

        registerGattReceiver(false);
        registerBluetoothLeServiceConnection(false);
        clearAndDestroyHandlers();

        if (batteryEngine != null) {
            batteryEngine.removeListener(batteryStatusListener);
        }
        // ble is set to null so that the untracked new Handler() posts find no link and do
        // nothing.
        ble = null;
        batteryEngine = null;
        listenerCallback = null;
        mContext = null;
        if (scanResults != null) {
            scanResults.clear();
        }
        isConnectionConfirmed = false;
        vars.isDeviceCheckerActive = false;
        currentTestingPhase = 0;

        bleResponseProcessor = null;
    }

    /**
     * Callbacks to the owner. onDeviceConnected can fire once per device tried,
     * onPhysicalChargieDeviceConfirmed once when a device passes, and noMoreDevicesToTry when the
     * queue runs out.
     */
    public interface ChargieDeviceCheckerCallback {
        void onDeviceConnected(MyScanResult myScanResult);

        void onPhysicalChargieDeviceConfirmed(MyScanResult myScanResult);

        /**
         * connectionAttempts is reset to 0 for each new device in proceedToNextDevice.
         */
        void onDeviceConnectionFailed(MyScanResult myScanResult, int connectionAttempts);

        void noMoreDevicesToTry();

        void onDeviceConnectionTimeout(MyScanResult myScanResult);
    }

}
