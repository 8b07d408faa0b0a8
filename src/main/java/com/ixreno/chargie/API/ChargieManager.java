/*
 * Offers one app-wide entry point that ties together the background service, the BLE control
 * engine and the battery engine. connect checks BLE permissions, starts MainEngineService and
 * registers a local receiver that turns scan broadcasts into ScanCallback calls and logs Bluetooth
 * on/off. startControlEngine builds a ControlEngine. Its callback then hands over the BLE link
 * that sendBluetoothCommand uses. disconnect destroys the engine, stops the service and removes
 * the receiver. Scanned devices reach the caller only after scanForDevices has stored a callback
 * and connect has got past the permission check.
 */
package com.ixreno.chargie.API;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.chargie.activities.Control.ControlEngine;
import com.ixreno.chargie.engines.BLE.BluetoothLe;
import com.ixreno.chargie.engines.BLE.MyScanResult;
import com.ixreno.chargie.engines.PermisionsManagers.BLEPermissionManager;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.engines.device.services.MainEngineService;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

public class ChargieManager {

    private static ChargieManager instance;
    private Context mContext;
    private MainEngineService mainEngineService;

    private ControlEngine controlEngine;

    private BatteryEngine batteryEngine;
    private BLEPermissionManager permissionManager;
    private BluetoothLe bluetoothLe;
    private ScanCallback scanCallback;
    private Variables vars = Variables.getInstance();
    private Functions fn = Functions.getInstance();



    private ChargieManager(Context context) {
        // The application context is kept because this instance is static and outlives any
        // activity that first asked for it.
        mContext = context.getApplicationContext();
        batteryEngine = BatteryEngine.getInstance();
        permissionManager = new BLEPermissionManager(context, null);
    }

    public static ChargieManager getInstance(Context context) {
        // Only the first caller's context is ever used; later calls return the same instance and
        // ignore their argument.
        if (instance == null) {
            synchronized (ChargieManager.class) {
                if (instance == null) {
                    instance = new ChargieManager(context);
                }
            }
        }
        return instance;
    }

    private ControlEngine.ControlEngineInterface controlEngineInterface = new ControlEngine.ControlEngineInterface() {
        @Override
        public void onBleServiceConnected() {
            // Handle BLE service connection
            fn.appendLog("ControlEngine BLE service connected.");
            // Until this callback runs, bluetoothLe stays null and sendBluetoothCommand only logs
            // and drops the command.
            bluetoothLe = controlEngine.ble;
        }

        @Override
        public void notificationUpdate(String subject, String message) {
            // Handle notification updates
            fn.appendLog("Notification Update: " + subject + " - " + message);
        }

        @Override
        public void onDestroy() {
            // Handle ControlEngine destruction
            fn.appendLog("ControlEngine destroyed.");
            // Clearing the field lets stopControlEngine and startControlEngine see that no engine
            // is running.
            controlEngine = null;
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ADD_SCANNED_DEVICE".equals(action)) {
                String deviceName = intent.getStringExtra("name");
                String deviceAddress = intent.getStringExtra("address");
                // A broadcast without an rssi extra reports 0.
                int rssi = intent.getIntExtra("rssi", 0);
                // The broadcast carries only name, address and rssi, so the last two result fields
                // are passed as null.
                MyScanResult scanResult = new MyScanResult(deviceName, deviceAddress, rssi, null, null);
                // Devices that arrive before scanForDevices has set a callback are dropped.
                if (scanCallback != null) {
                    scanCallback.onDeviceFound(scanResult);
                }
            } else if ("ACTION_BLUETOOTH_OFF".equals(action)) {
                fn.appendLog("Bluetooth is turned off.");
            } else if ("ACTION_BLUETOOTH_ON".equals(action)) {
                fn.appendLog("Bluetooth is turned on.");
            }
        }
    };

    // Connect to the service
    public void connect() {
        // Without every permission the service is not started and no receiver is registered, so
        // connect must be called again after the user grants them.
        if (!permissionManager.areAllPermissionsGranted()) {
            fn.shout("REQUEST_PERMISSION", true);
            return;
        }
        Intent serviceIntent = new Intent(mContext, MainEngineService.class);
        mContext.startService(serviceIntent);
        registerBroadcastReceivers();
        // A service that started without the permissions has not scanned: after the grant it is
        // told to, as the scan screen does.
        if (vars.isMainEngineActive && !vars.isScanning && !vars.isControlEngineActive && !vars.isDeviceCheckerActive) {
            fn.shout("RESTART_SCANNING", true);
        }
    }

    // Disconnect from the service
    public void disconnect() {
        // The engine is destroyed before the reference is dropped so that its BLE work ends rather
        // than being orphaned.
        if (controlEngine != null) {
            controlEngine.destroy("User requested disconnect");
            controlEngine = null;
        }
        Intent serviceIntent = new Intent(mContext, MainEngineService.class);
        mContext.stopService(serviceIntent);
        unregisterBroadcastReceivers();
    }

    // Start the ControlEngine with the specified device
    public void startControlEngine(MyScanResult device) {
        // Only one ControlEngine exists at a time: an old one is destroyed before the new one is
        // built for the chosen device.
        if (controlEngine != null) {
            controlEngine.destroy("Restarting ControlEngine");
        }
        controlEngine = new ControlEngine(mContext, device, controlEngineInterface);
    }

    // Stop the ControlEngine
    public void stopControlEngine() {
        if (controlEngine != null) {
            controlEngine.destroy("Stopping ControlEngine");
            controlEngine = null;
        }
    }

    // Get the current battery status
    public BatteryStatus getBatteryStatus() {
        int level = batteryEngine.getBatteryLevel();
        int temperature = batteryEngine.getTemperature(true);
        boolean isCharging = batteryEngine.isCharging();
        return new BatteryStatus(level, temperature, isCharging);
    }

    // Send a command to the Bluetooth device
    public void sendBluetoothCommand(String command) {
        // A command is sent only when the link exists and reports being connected; otherwise it is
        // logged and lost.
        if (bluetoothLe != null && bluetoothLe.isConnected()) {
            bluetoothLe.sendString(command, false, "User Command");
        } else {
            fn.appendLog("BluetoothLe is not connected. Cannot send command.");
        }
    }

    // Store the callback that receives scanned devices
    public void scanForDevices(ScanCallback callback) {
        // Nothing is scanned here; results come through the receiver registered in connect, and a
        // null callback stops delivery.
        this.scanCallback = callback;
    }

    private void registerBroadcastReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ADD_SCANNED_DEVICE");
        filter.addAction("ACTION_BLUETOOTH_OFF");
        filter.addAction("ACTION_BLUETOOTH_ON");
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
    }

    public interface ScanCallback {
        void onDeviceFound(MyScanResult device);
    }

    /**
     * A snapshot taken at call time; its fields do not change when the battery does.
     */
    public static class BatteryStatus {
        public int level;
        public int temperature;
        public boolean isCharging;

        public BatteryStatus(int level, int temperature, boolean isCharging) {
            this.level = level;
            this.temperature = temperature;
            this.isCharging = isCharging;
        }
    }
}
