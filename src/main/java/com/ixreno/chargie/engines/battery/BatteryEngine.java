/*
 * Keeps one shared engine that tracks the device battery from system broadcasts and passes changes
 * on to registered listeners. initialize must run before getInstance: it stores a weak reference
 * to the application context and builds the instance. The constructor registers a receiver for
 * battery-changed, power-connected and power-disconnected broadcasts on its own handler thread,
 * then seeds the cached level, voltage, temperature and charging state from the sticky battery
 * intent. Broadcasts update the cached fields on that thread, and every listener callback is
 * posted to the main looper. The other public methods work out capacity, charge, degradation,
 * power and charging-time figures on demand from BatteryManager properties, power-supply files, a
 * hidden platform class reached by reflection and a bundled XML table. destroy sets a flag that
 * every handler and posted task checks, unregisters the receiver, stops the thread and clears the
 * shared instance so initialize can build a new one.
 */
package com.ixreno.chargie.engines.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.ixreno.chargie.R;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BatteryEngine {

    private static final String TAG = "BatteryEngine";

    /**
     * Volatile so the double-checked locking in initialize publishes a fully built object, and
     * getInstance can read it without taking the lock.
     */
    private static volatile BatteryEngine instance;
    /**
     * Static and shared with any later instance. destroy clears it, after which getContext returns
     * null, and callers that check for that return -1 or false.
     */
    private static WeakReference<Context> mContextRef;

    /**
     * A copy-on-write list, so a posted task iterating on the main thread works on a snapshot
     * while other threads add or remove listeners. addIfAbsent keeps each listener at most once.
     */
    private final CopyOnWriteArrayList<BatteryStatusListener> listeners = new CopyOnWriteArrayList<>();
    private final BatteryManager mBatteryManager;
    private final IntentFilter intentFilter;
    /**
     * Guards registerBatteryStatusReceiver so that repeated calls with the same argument do
     * nothing.
     */
    private boolean isBatteryStatusReceiverRegistered = false;
    private Handler batteryEventHandler;
    private HandlerThread batteryHandlerThread;
    private final Handler mainHandler;

    /**
     * Cached from the last battery-changed intent: temperature in whole degrees Celsius, level as
     * the raw EXTRA_LEVEL, voltage in volts. The level is not scaled by EXTRA_SCALE.
     */
    private int temperature = 0;
    private int batteryLevel = 0;
    /**
     * A voltage of -1 means the last intent carried no usable voltage.
     */
    private float batteryVoltage = -1;
    /**
     * Volatile because destroy can run on any thread, while the flag is read on the handler thread
     * and the main thread.
     */
    private volatile boolean isDestroyed = false;
    private volatile ChargingStates chargingState = ChargingStates.UNKNOWN;
    /**
     * Holds the last state that handleBatteryChanged reported. It starts as UNKNOWN, so the first
     * battery-changed intent on a live engine always reports a charging state.
     */
    ChargingStates oldChargingState = ChargingStates.UNKNOWN;
    boolean isChargingWirelessly = false;

    private final Variables vars = Variables.getInstance();
    private final Functions fn = Functions.getInstance();
    /**
     * onReceive runs on batteryHandlerThread, because the receiver is registered with
     * batteryEventHandler.
     */
    private final BroadcastReceiver batteryStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives after shutdown, or while everything is being killed, tears
            // the engine down from inside the receiver.
            if (isDestroyed || vars.intentionallyKillingEverything) {
                destroy();
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                handleBatteryChanged(intent);
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                handlePowerConnected();
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                handlePowerDisconnected();
            }
        }
    };

    // Private constructor to prevent instantiation
    private BatteryEngine() {
        // Reads the static context, so initialize must have stored it before this constructor
        // runs.
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("BatteryEngine must be initialized before calling getInstance.");
        }
        mainHandler = new Handler(Looper.getMainLooper());
        mBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);

        // Define the intent filter for battery status events
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        // The receiver is registered before the current state is read. A null receiver only
        // returns the sticky ACTION_BATTERY_CHANGED intent and registers nothing.
        registerBatteryStatusReceiver(true);
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            // Runs on the calling thread, so the cached fields are filled before initialize
            // returns. Any notifications it posts read the listener list only when they run.
            handleBatteryChanged(batteryStatus);
        }
        fn.appendLog(TAG + ": onCreate finished");
        // Overwrites the state that handleBatteryChanged just set with isCharging(), which in
        // passthrough mode can depend on instant power. oldChargingState is left unchanged.
        chargingState = isCharging() ? ChargingStates.CHARGING : ChargingStates.DISCHARGING;
    }

    private Context getContext() {
        return mContextRef != null ? mContextRef.get() : null;
    }

    // Initialize the context for the singleton
    public static void initialize(Context context) {
        // Store application context to avoid memory leaks
        mContextRef = new WeakReference<>(context.getApplicationContext());
        // Double-checked locking. A second call only refreshes the context reference and keeps the
        // existing instance.
        if (instance == null) {
            synchronized (BatteryEngine.class) {
                if (instance == null) {
                    instance = new BatteryEngine();
                }
            }
        }
    }

    public static BatteryEngine getInstance() {
        // A destroyed instance counts as absent. Because destroy also clears instance, callers
        // must call initialize again after it.
        if (instance == null || instance.isDestroyed) {
            throw new IllegalStateException("BatteryEngine is not initialized or has been destroyed. Call initialize() first.");
        }
        return instance;
    }

    private void handlePowerConnected() {
        if (isDestroyed) return;
        fn.appendLog(TAG + ": Power connected");
        // Sets the state without touching oldChargingState, so the next battery-changed intent
        // still compares against the state it last reported itself.
        chargingState = ChargingStates.CHARGING;
        notifyPowerConnectedChanged(ChargingStates.CHARGING);
    }

    private void handlePowerDisconnected() {
        if (isDestroyed) return;
        fn.appendLog(TAG + ": Power disconnected");
        chargingState = ChargingStates.DISCHARGING;
        isChargingWirelessly = false; // Reset wireless charging status
        notifyPowerConnectedChanged(ChargingStates.DISCHARGING);
    }

    private void handleBatteryChanged(Intent intent) {
        if (isDestroyed) return;

        // These are captured before the fields are overwritten, so the change checks below compare
        // against the previous broadcast.
        int oldBatteryLevel = batteryLevel;
        int oldTemperature = temperature;
        float oldBatteryVoltage = batteryVoltage;
        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        // EXTRA_VOLTAGE is in millivolts, so 4215 becomes 4.215 V. A missing or zero extra gives
        // -1.
        batteryVoltage = voltage > 0 ? voltage / 1000.0f : -1;
        batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, and integer division truncates: 357
        // becomes 35. A missing extra (-1) becomes 0.
        temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10;

        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Any plug value other than AC, USB or wireless, including 0 and the -1 used for a missing
        // extra, counts as discharging.
        boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        chargingState = isCharging ? ChargingStates.CHARGING : ChargingStates.DISCHARGING;

        // Notify listeners of changes
        if (vars.isControlEngineActive) {
            if (oldBatteryLevel != batteryLevel) {
                notifyBatteryLevelChanged(batteryLevel);
                fn.appendLog(TAG + ": Battery level changed: " + batteryLevel);
            }
            // With whole-degree ints this fires on any change, for example 35 to 36.
            if (Math.abs(oldTemperature - temperature) >= 1) {
                notifyTemperatureChanged(temperature);
                fn.appendLog(TAG + ": Temperature changed: " + temperature);
            }
            // An exact float comparison, so a one-millivolt change notifies listeners.
            if (oldBatteryVoltage != batteryVoltage) {
                notifyBatteryVoltageChanged(batteryVoltage);
                fn.appendLog(TAG + ": Voltage changed: " + batteryVoltage);
            }
            if (chargingState != oldChargingState) {
                oldChargingState = chargingState;
                notifyPowerConnectedChanged(chargingState);
                fn.appendLog(TAG + ": Charging state changed: " + chargingState);
            }
            // Returns early so the charging-state block below does not run a second time for the
            // same transition.
            return;
        }
        if (chargingState != oldChargingState) {
            oldChargingState = chargingState;
            notifyPowerConnectedChanged(chargingState);
            fn.appendLog(TAG + ": Charging state changed: " + chargingState);
        }
    }

    public void addListener(BatteryStatusListener listener) {
        if (listener != null && !isDestroyed) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(BatteryStatusListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Posts to the main looper, so listeners run on the main thread even though the caller is on
     * the handler thread.
     */
    private void notifyPowerConnectedChanged(ChargingStates states) {
        if (isDestroyed) return;
        mainHandler.post(() -> {
            // Checked again because destroy can run between posting and running. destroy also
            // removes tasks that are still queued.
            if (isDestroyed) return;
            for (BatteryStatusListener listener : listeners) {
                try {
                    // Only CHARGING maps to onPowerConnected. DISCHARGING, FULL and UNKNOWN all
                    // call onPowerDisconnected.
                    if (states == ChargingStates.CHARGING)
                        listener.onPowerConnected();
                    else
                        listener.onPowerDisconnected();
                } catch (Exception e) {
                    // A listener that throws is logged and skipped, and the rest still receive the
                    // event.
                    Log.e(TAG, "Error notifying listener", e);
                }
            }
        });
    }

    /**
     * Uses the same posting pattern as notifyPowerConnectedChanged. The value is captured at post
     * time and delivered on the main thread.
     */
    private void notifyTemperatureChanged(int temperature) {
        if (isDestroyed) return;
        mainHandler.post(() -> {
            if (isDestroyed) return;
            for (BatteryStatusListener listener : listeners) {
                try {
                    listener.onTemperatureChanged(temperature);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener", e);
                }
            }
        });
    }

    private void notifyBatteryLevelChanged(int level) {
        if (isDestroyed) return;
        mainHandler.post(() -> {
            if (isDestroyed) return;
            for (BatteryStatusListener listener : listeners) {
                try {
                    listener.onBatteryLevelChanged(level);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener", e);
                }
            }
        });
    }

    /**
     * The voltage is in volts, or -1 when the broadcast had none.
     */
    private void notifyBatteryVoltageChanged(float voltage) {
        if (isDestroyed) return;
        mainHandler.post(() -> {
            if (isDestroyed) return;
            for (BatteryStatusListener listener : listeners) {
                try {
                    listener.onBatteryVoltageChanged(voltage);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener", e);
                }
            }
        });
    }

    /**
     * Returns the cached broadcast state and ignores the passthrough logic in isCharging.
     */
    public boolean isChargingRaw() {
        return chargingState == ChargingStates.CHARGING;
    }

    /**
     * In passthrough data mode, with the device checker off and the control engine on, only
     * vars.instantPower decides: 0.8 gives false even when plugged in, and 1.5 gives true. Any
     * other combination falls back to isChargingRaw.
     */
    public boolean isCharging() {
        if (vars.settings.passthroughDataModeActive) {
            if (!vars.isDeviceCheckerActive && vars.isControlEngineActive) {
                // If Control Engine is active, check only instant power
                if (vars.instantPower > 1.0f) return true;
                else return false;
            }
        }
        return isChargingRaw();
    }

    /**
     * Changes no cached state. It only posts onColdUnplugEvent to every listener on the main
     * thread.
     */
    public void sendColdUnplugEvent() {
        if (isDestroyed) return;
        mainHandler.post(() -> {
            if (isDestroyed) return;
            for (BatteryStatusListener listener : listeners) {
                try {
                    listener.onColdUnplugEvent();
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener", e);
                }
            }
        });
    }

    public int getTemperature(boolean celsius) {
        // Converts the whole-degree Celsius value and truncates: 35 gives 95, and 36 gives 96
        // (from 96.8).
        return celsius ? temperature : (int) (temperature * 1.8 + 32.0);
    }

    public int getBatteryLevel() {
        // The raw EXTRA_LEVEL from the last broadcast, or -1 if that broadcast lacked the extra.
        return batteryLevel;
    }

    public float getBatteryVoltage() {
        return batteryVoltage;
    }

    /**
     * Asks for a fresh BatteryManager, so the context must still be set. CURRENT_NOW is in
     * microamps, and the absolute value drops the direction: -850000 gives 850.0 mA.
     */
    public double getInternalChargingCurrentMA() {
        BatteryManager batteryManager = (BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);
        if (batteryManager != null) {
            // Get current in microamperes and convert to milliamperes
            double currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) / 1000.0;
            return Math.abs(currentNow); // Return absolute value
        }
        return 0.0; // Return 0.0 if battery manager is unavailable
    }

    public double getInternalChargingPower() {
        double currentMA = getInternalChargingCurrentMA(); // Get charging current in mA
        float voltage = getBatteryVoltage(); // Get battery voltage in V

        // Ensure both current and voltage are valid
        if (currentMA > 0 && voltage > 0) {
            // For example, 850 mA × 4.2 V / 1000 = 3.57 W. Zero current or an unknown voltage (-1)
            // gives 0.0.
            return (currentMA * voltage) / 1000.0; // Convert power to watts
        }
        return 0.0; // Return 0.0 if values are invalid
    }


    /**
     * Starts or stops the receiver and its thread. The flag makes a second call with the same
     * argument do nothing.
     */
    private void registerBatteryStatusReceiver(boolean register) {
        Context context = getContext();
        if (context == null) return;

        if (register && !isBatteryStatusReceiverRegistered) {
            // Check before any initialization
            if (vars.intentionallyKillingEverything || isDestroyed) {
                return;
            }
            isBatteryStatusReceiverRegistered = true;

            batteryHandlerThread = new HandlerThread("BatteryEngine");
            batteryHandlerThread.start();
            batteryEventHandler = new Handler(batteryHandlerThread.getLooper());
            try {
                // The four-argument registerReceiver delivers onReceive on the handler thread's
                // looper. The null permission means the sender needs no permission.
                context.registerReceiver(batteryStatusReceiver, intentFilter, null, batteryEventHandler);
            } catch (Exception e) {
                // Clean up if registration failed
                Log.e(TAG, "Failed to register battery receiver", e);
                isBatteryStatusReceiverRegistered = false;
                // On failure the thread that was just started is stopped again.
                cleanupHandler();
            }
        } else if (!register && isBatteryStatusReceiverRegistered) {
            // The flag is cleared before unregistering, so a nested call during teardown sees the
            // receiver as already gone.
            isBatteryStatusReceiverRegistered = false;
            // Unregister first
            if (context != null) {
                try {
                    context.unregisterReceiver(batteryStatusReceiver);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to unregister battery receiver", e);
                }
            }
            cleanupHandler();
            if (listeners != null) {
                // Stopping the receiver also drops every listener.
                listeners.clear();
            }
        }
    }

    private void cleanupHandler() {
        if (batteryEventHandler != null) {
            // Drops receiver deliveries still queued on the handler thread.
            batteryEventHandler.removeCallbacksAndMessages(null);
            batteryEventHandler = null;
        }
        if (batteryHandlerThread != null) {
            // quitSafely lets messages that are already due finish. join then waits at most one
            // second, and an interruption restores the thread's interrupt flag and carries on.
            batteryHandlerThread.quitSafely();
            try {
                batteryHandlerThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            batteryHandlerThread = null;
        }
    }

    // Inner enum for charging states
    enum ChargingStates {CHARGING, DISCHARGING, FULL, UNKNOWN}

    /**
     * Reads a fresh sticky intent rather than the cached state. The local filter hides the field
     * of the same name.
     */
    public boolean isWirelessCharging() {
        Context context = getContext();
        if (context == null) return false;

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, intentFilter);

        if (batteryStatus != null) {
            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            return plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }
        return false;
    }

    public boolean isWiredCharging() {
        Context context = getContext();
        if (context == null) return false;
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Counts only AC and USB. Wireless and other sources give false.
            return (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB);
        }
        return false;
    }

    public int getChargeCounterInmAh() {
        // The counter is in µAh, and zero or a negative value is treated as unavailable. 3200000
        // gives 3200 mAh through integer division.
        int chargeCounter = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER); // µAh
        Log.d(TAG, "Charge Counter (µAh): " + chargeCounter); // Log raw value

        if (chargeCounter > 0) {
            // If the charge counter is available, convert it to mAh
            return chargeCounter / 1000; // Convert µAh to mAh
        } else {
            // Fallback if the charge counter is unavailable
            return estimateChargeCounterInmAh();
        }
    }

    /**
     * Declared capacity scaled by the current level: 4000 mAh at 55% gives 2200 mAh. Returns -1 if
     * either value is unknown.
     */
    private int estimateChargeCounterInmAh() {
        // Use the declared battery capacity as a fallback
        double batteryCapacityMAh = getDeclaredBatteryCapacityMAH(); // Get the declared capacity in mAh
        Log.d(TAG, "Declared Battery Capacity (mAh): " + batteryCapacityMAh); // Log the capacity

        if (batteryCapacityMAh > 0) {
            int batteryLevelPercentage = getBatteryLevelPercentage(); // Get battery level in percentage (0-100)
            Log.d(TAG, "Battery Level (%): " + batteryLevelPercentage); // Log the battery level

            if (batteryLevelPercentage >= 0) {
                // Calculate the estimated charge counter in mAh
                return (int) ((batteryCapacityMAh * batteryLevelPercentage) / 100.0);
            }
        }

        // Return -1 if data is invalid or insufficient
        return -1;
    }

    /**
     * Uses the live voltage, so the result moves with the state of charge: 4000 mAh × 3.85 V gives
     * 15.4 Wh. Returns -1 if either value is unknown.
     */
    public double getBatteryCapacityInWh() {
        double capacityMAh = getDeclaredBatteryCapacityMAH(); // Get battery capacity in mAh from the system
        float voltage = getBatteryVoltage(); // Get current battery voltage in volts

        // Ensure we have valid values for both capacity and voltage
        if (capacityMAh > 0 && voltage > 0) {
            // Energy (Wh) = (Capacity (mAh) / 1000) * Voltage (V)
            return (capacityMAh / 1000.0) * voltage; // Convert capacity to Ah and multiply by voltage
        }
        return -1; // Return -1 if the values are not valid
    }

    /**
     * Tries the sources in this fixed order. The first positive value wins, and later sources are
     * not consulted.
     */
    public double getDeclaredBatteryCapacityMAH() {
        // List of methods to try for battery capacity
        double capacity = getBatteryCapacityViaPowerProfile();
        if (capacity > 0) return capacity;

        capacity = readBatteryCapacityFromSystemFiles();
        if (capacity > 0) return capacity;

        capacity = getBatteryCapacityViaBatteryManager();
        if (capacity > 0) return capacity;

        // Method 4: Use device-specific XML data
        capacity = readBatteryCapacityFromXml();
        if (capacity > 0) return capacity;

        return -1;
    }

    // Method 1: Use PowerProfile
    private double getBatteryCapacityViaPowerProfile() {
        Context context = getContext();
        if (context == null) return -1.0;

        try {
            // Loads a hidden platform class by reflection. Any failure, such as a missing class,
            // blocked access or a result that is not a Double, is caught and gives -1.
            Object powerProfile = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class)
                    .newInstance(context);
            return (double) Class.forName("com.android.internal.os.PowerProfile")
                    .getMethod("getBatteryCapacity")
                    .invoke(powerProfile);
        } catch (Exception e) {
            Log.e(TAG, "PowerProfile method failed: " + e.getMessage());
        }
        return -1;
    }

    // Method 2: Read from system files
    private double readBatteryCapacityFromSystemFiles() {
        // Paths are tried in this order until one holds a positive number.
        String[] possiblePaths = {
                "/sys/class/power_supply/battery/charge_full",
                "/sys/class/power_supply/battery/full_bat",
                "/sys/class/power_supply/battery/batt_capacity_max",
                "/sys/class/power_supply/battery/battery_capacity",
                "/sys/class/power_supply/battery/charge_full_design",
                "/sys/class/power_supply/Battery/capacity",
                "/sys/class/power_supply/bms/charge_full",
                "/sys/class/power_supply/bms/nominal_capacity",
                "/sys/class/power_supply/maxim/maxim_battery_capacity"
        };

        for (String path : possiblePaths) {
            double capacity = readCapacityFromFile(path);
            if (capacity > 0) {
                Log.d(TAG, "Battery capacity found in " + path + ": " + capacity);
                Functions.getInstance().appendLog("Battery capacity found in " + path + ": " + capacity);
                // Every file value is divided by 1000 as if it were µAh: 4000000 gives 4000 mAh.
                return capacity / 1000; // Convert µAh to mAh
            }
        }
        Log.e(TAG, "No battery capacity found in system files.");
        return -1;
    }

    /**
     * Parses only the trimmed first line. A missing file, an empty first line, a read error or
     * non-numeric text gives -1, and the reader is closed in finally.
     */
    private double readCapacityFromFile(String path) {
        BufferedReader reader = null;
        try {
            File file = new File(path);
            if (!file.exists()) return -1; // File does not exist

            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();

            if (line != null) {
                // Trim and handle empty lines
                line = line.trim();
                if (!line.isEmpty()) {
                    // Parse the line to a double
                    return Double.parseDouble(line);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException while reading file: " + path, e);
        } catch (NumberFormatException e) {
            Log.e(TAG, "NumberFormatException for file content: " + path, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while closing reader for file: " + path, e);
                }
            }
        }
        return -1; // Return -1 if something goes wrong
    }

    private double getBatteryCapacityViaBatteryManager() {
        // The energy counter is in nanowatt-hours.
        long energyCounter = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER); // nWh
        Log.d(TAG, "Energy Counter (nWh): " + energyCounter);
        int level = getBatteryLevelPercentage();
        float voltage = getBatteryVoltage();

        // For example, 7,700,000,000 nWh gives 7700 mWh; divided by 3.85 V that is 2000 mAh, and
        // at 50% that scales to 4000 mAh. Any zero or unknown input gives -1.
        if (energyCounter > 0 && level > 0 && voltage > 0) {
            // The remaining energy in mWh over the voltage gives the remaining mAh, which the
            // level scales up to a full battery.
            return energyCounter / 1e6 / voltage / (level / 100.0);
        }
        return -1; // Return -1 if energy counter, level or voltage is unavailable
    }

    // Method 4: Read from XML resource
    private double readBatteryCapacityFromXml() {
        Context context = getContext();
        if (context == null) return -1.0;

        XmlResourceParser parser = null;
        try {
            // Walks the bundled battery_capacities table event by event and returns the capacity
            // of the first device element that matches.
            parser = context.getResources().getXml(R.xml.battery_capacities);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "device".equals(parser.getName())) {
                    String manufacturer = parser.getAttributeValue(null, "manufacturer");
                    String model = parser.getAttributeValue(null, "model");
                    String capacity = parser.getAttributeValue(null, "capacity");

                    // Both manufacturer and model must match, ignoring case.
                    if (isCurrentDevice(manufacturer, model)) {
                        return Double.parseDouble(capacity);
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Error reading battery capacities from XML", e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return -1.0;
    }

    /**
     * A missing attribute arrives as null, and equalsIgnoreCase(null) is false, so that entry
     * never matches.
     */
    private boolean isCurrentDevice(String manufacturer, String model) {
        // Compare manufacturer and model using android.os.Build
        return Build.MANUFACTURER.equalsIgnoreCase(manufacturer) &&
                Build.MODEL.equalsIgnoreCase(model);
    }

    public int getBatteryLevelPercentage() {
        // BATTERY_PROPERTY_CAPACITY is a percentage. A negative value means it is unavailable, and
        // the intent is used instead.
        int percentage = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        if (percentage >= 0) return percentage;

        // Fallback to battery intent if property is unavailable
        return getBatteryLevelFromIntent();
    }

    private int getBatteryLevelFromIntent() {
        Context context = getContext();
        if (context == null) return -1;
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                // Divides as a float and then truncates: 180 of 200 gives 90, and 1 of 3 gives 33.
                return (int) ((level / (float) scale) * 100);
            }
        }
        return -1; // Unable to retrieve battery level
    }

    /**
     * Charge counter over declared capacity: 3200 / 4000 gives 80.0. When the counter came from
     * the capacity-based estimate, this roughly equals the current level.
     */
    public double getCurrentChargePercentage() {
        int chargeCounter = getChargeCounterInmAh(); // Get charge counter in mAh
        double capacityMAh = getDeclaredBatteryCapacityMAH(); // Get battery capacity in mAh
        if (chargeCounter > 0 && capacityMAh > 0) {
            return (chargeCounter / capacityMAh) * 100.0; // Return charge percentage
        }
        return -1; // Return -1 if data is insufficient
    }

    public double getEstimatedCurrentFullChargeCapacity() {
        double currentPercentage = getCurrentChargePercentage();
        int batteryLevelPercentage = getBatteryLevelPercentage();
        double estimatedFullChargeCapacity = -1;
        if (currentPercentage > 0.0 && batteryLevelPercentage > 0)
            estimatedFullChargeCapacity = (currentPercentage * getDeclaredBatteryCapacityMAH()) / batteryLevelPercentage;
        return estimatedFullChargeCapacity;
    }

    public double getBatteryDegradation() {
        double currentPercentage = getCurrentChargePercentage();
        int batteryLevelPercentage = getBatteryLevelPercentage();
        double degradation = -1;
        if (currentPercentage > 0 && batteryLevelPercentage > 0) {
            // For example, 80 against a level of 85 gives about 5.9. The result is negative when
            // the counter-based percentage is higher than the reported level.
            degradation = (1 - (currentPercentage / batteryLevelPercentage)) * 100;
        }
        return degradation;
    }

    /**
     * Reads the counter as a long and has no fallback, unlike getChargeCounterInmAh. 3,200,000 µAh
     * at 80% gives 4,000,000, which divided by 1000 is 4000 mAh.
     */
    public double getRealBatteryCapacity() {
        int batteryLevel = getBatteryLevelPercentage();
        long chargeCounter = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        if (batteryLevel > 0 && chargeCounter > 0) {
            double realCapacity = chargeCounter / (batteryLevel / 100.0);
            return realCapacity / 1000.0; // mAh
        }
        return -1;
    }

    /**
     * Returns -1 for a level outside 0 to 100, a target at or below the current level, power that
     * is zero or less, or an unknown capacity.
     */
    public double estimateChargingTime(int currentBatteryLevelPercentage, int targetBatteryLevelPercentage, double chargingPowerInW) {
        // Ensure battery levels are within a valid range
        if (currentBatteryLevelPercentage < 0 || currentBatteryLevelPercentage > 100 ||
                targetBatteryLevelPercentage < 0 || targetBatteryLevelPercentage > 100) {
            return -1;
        }

        // If the target battery level is less than or equal to the current level, no charging is needed
        if (targetBatteryLevelPercentage <= currentBatteryLevelPercentage) {
            return -1;
        }

        // If charging power input is 0 or negative, return -1 (no charging possible)
        if (chargingPowerInW <= 0) {
            return -1;
        }

        // Get the battery capacity in Wh from the already implemented method
        double batteryCapacityWh = getBatteryCapacityInWh(); // Battery capacity in Wh

        if (batteryCapacityWh <= 0) {
            return -1;
        }

        // Calculate the energy required to go from the current level to the target level
        double requiredEnergyWh = batteryCapacityWh * (targetBatteryLevelPercentage - currentBatteryLevelPercentage) / 100.0;

        // Calculate time to charge based on charging power input (W) and required energy (Wh)
        double chargingTimeHours = requiredEnergyWh / chargingPowerInW;

        // Return the charging time in hours
        return chargingTimeHours;
    }

    public double getActualBatteryCapacityInWh() {
        double realCapacityMAh = getRealBatteryCapacity(); // Get the real battery capacity in mAh
        if (realCapacityMAh <= 0) return -1; // Return -1 if the capacity is not valid

        // Uses a fixed voltage, unlike getBatteryCapacityInWh: 4000 mAh gives 4 Ah × 3.7 = 14.8
        // Wh.
        final double averageBatteryVoltage = 3.7; // Assuming an average battery voltage of 3.7V for a Li-ion battery
        // Convert mAh to Ah and then multiply by voltage to get the energy in Wh
        double realCapacityAh = realCapacityMAh / 1000.0;
        double realCapacityWh = realCapacityAh * averageBatteryVoltage;

        return realCapacityWh; // Return the capacity in Wh
    }

    public void destroy() {
        if (isDestroyed) return;
        // Set first, so the receiver and any task already posted return at once.
        isDestroyed = true;
        fn.appendLog(TAG + ": onDestroy");
        if (mainHandler != null) {
            // Drops notifications still queued for the main thread.
            mainHandler.removeCallbacksAndMessages(null);
        }
        registerBatteryStatusReceiver(false);
        if (listeners != null) {
            listeners.clear();
        }
        // Clears the shared instance under the lock, and only if it still refers to this object.
        // The context reference is cleared in every case, so later getContext calls return null.
        synchronized (BatteryEngine.class) {
            if (instance == this) {
                instance = null;
            }
            mContextRef = null;
        }
    }

    /**
     * Interface for a listener that reacts to changes in battery status.
     */
    public interface BatteryStatusListener {
        /**
         * The engine calls all six callbacks on the main thread from tasks it posts.
         */
        void onPowerConnected();

        void onPowerDisconnected();

        /**
         * The temperature is in whole degrees Celsius.
         */
        void onTemperatureChanged(int temperature);

        /**
         * This is the raw EXTRA_LEVEL value, not scaled by EXTRA_SCALE.
         */
        void onBatteryLevelChanged(int percentage);

        /**
         * The voltage is in volts.
         */
        void onBatteryVoltageChanged(float voltage);

        void onColdUnplugEvent();
    }
}
