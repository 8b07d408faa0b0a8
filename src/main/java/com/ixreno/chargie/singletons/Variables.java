/*
 * Holds the app's shared runtime state as public fields on one lazily created instance, which
 * callers read and write directly. Most fields start with fixed defaults. The weekday names and
 * the connection-state text come from string resources when the instance is created, so
 * App.getInstance must already return a usable context at that point. The fields have no locking
 * of their own; Functions guards only logText and its logEnabled swap with its varsLock. Functions
 * also reads settings, capabilities, sHWversion and the connection flags to decide what to send or
 * return.
 */
package com.ixreno.chargie.singletons;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.HandlerThread;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.BatteryHealth.BatteryStruct;
import com.ixreno.chargie.activities.Settings.structures.SettingsStruct;
import com.ixreno.chargie.engines.BLE.MyScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Variables {
    private static volatile Variables instance = null;

    private Variables() {
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Same double-checked locking as Functions: a volatile field plus a second null check under
     * the class lock.
     */
    public static Variables getInstance() {
        if (instance == null) {
            synchronized (Variables.class) {
                if (instance == null) {
                    instance = new Variables();
                }
            }
        }
        return instance;
    }

    protected Variables readResolve() {
        return getInstance();
    }

    public boolean isDeviceCheckerActive = false;
    public String currentDeviceAddress = "00:00:00:00:00:00";
    public boolean isControlEngineActive = false;
    public boolean isIdlePlugDetectorRunning = false;
    public boolean isActivityScanActive = false;
    public boolean isMainEngineActive = false;
    public boolean isActivityControlActive = false;
    public boolean intendedDisconnect = false;
    public boolean isScanning = false;
    public boolean bleConnected = false;
    public int bluetoothConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    public boolean isConnectionStable = false;
    public boolean chargingSchedulerActive = false;
    public long tickerUpdateInterval = 20000;
    public int readRSSIvalue = 0;
    public boolean manualSwitchActive = false;
    public boolean manualSwitchPopupOn = false;
    public int currentTargetSoC = 90;
    public boolean controlActivityNeedsRecreate = false;
    public boolean scanActivityNeedsRecreate = false;
    public boolean pongMainEngineServiceReceived = false;
    public boolean pongControlEngineReceived = false;
    public boolean intentionallyKillingEverything = false;
    public boolean chargingIntentionallyPaused = false;
    public HandlerThread batteryHandlerThread;
    public float averagePower = 10F;
    public float instantVolts = 0F;
    public float instantAmps = 0F;
    public float instantPower = 10F;
    public float previousInstantPower = 10F;
    public List<MyScanResult> lastDeviceAddresses;
    /**
     * Functions reads completeDarkMode and cutOffTemperature from here.
     */
    public SettingsStruct settings = new SettingsStruct();
    public BatteryStruct batteryStruct = new BatteryStruct();
    /**
     * Resolved in the locale active when this instance is created, and again by
     * Functions.broadcastLanguageChange. The Monday-to-Sunday order matches the index from
     * Functions.getCurrentDayOfWeek.
     */
    public String[] weekdays = weekdayNames(App.getInstance());

    /** The day names, Monday to Sunday, in the language of the given context. */
    static String[] weekdayNames(Context context) {
        return new String[]{
                context.getString(R.string.monday),
                context.getString(R.string.tuesday),
                context.getString(R.string.wednesday),
                context.getString(R.string.thursday),
                context.getString(R.string.friday),
                context.getString(R.string.saturday),
                context.getString(R.string.sunday)};
    }
    public String nextScheduleTimeString = "";
    /**
     * Bit mask tested by Functions.checkCapabilities; 0 means not known yet, and every check then
     * returns false.
     */
    public long capabilities = 0;
    public String stringServiceUUID;
    public boolean initialRequestsSent = false;
    public boolean hwLimiterEnabled = false;
    public boolean hwLimiterActive = false;
    public boolean factoryTestModeActive = false;
    public boolean noMoreDevicesToTry = false;
    /**
     * Parsed by Functions.getHardwareVersion, which uses 1 when this is not a plain integer.
     */
    public String sHWversion = "1";
    public String sFWversion = "1";
    public int watchdogTimeout = 120;
    /**
     * While this contains Founder, checkCapabilities never sends the AT+CAPA? query; the default
     * value does contain it.
     */
    public String chargieVersionType = "ChargieFounder";
    public float[] wattArray = new float[100];
    public ArrayList<Float> timeWattArray = new ArrayList<>();
    public double wattHours;
    public float hPwr = 4.0f;
    public float lPwr = 3.0f;
    public int retryTimeout = 60;
    public ArrayList<HashMap<String, Integer>> adcVoltValueArray = new ArrayList<>();
    public ArrayList<HashMap<String, Integer>> adcAmpValueArray = new ArrayList<>();
    public int hardwarePowerChartScale;
    public double wattHoursPerPercentage;
    public double averageWhPerPercentage;
    public boolean muteResponse = false;
    public float hwVoltageLimiterValue = 0.0f;
    public long hwVoltageRecheckTimeout = 60;
    public float hwVoltageHysteresis = 0.1f;
    public boolean isBleConnected = false;
    /**
     * Fixed at creation in the locale active then.
     */
    public String connectionStateText = App.getInstance().getString(R.string.disconnected);
    public String connectedDeviceName = "...";
    /**
     * Set by checkCapabilities when it sends AT+CAPA?, so the query goes out only once while this
     * stays true.
     */
    public boolean capabilitiesRead = false;
    public boolean scanActivityWasInitialized = false;
    /**
     * Appended to under Functions' varsLock and trimmed there to its newest 102400 chars.
     */
    public String logText = "";
    /**
     * When false, Functions sends log messages only to logcat; the two-argument appendLog
     * overrides it for a single message.
     */
    public boolean logEnabled = false;
    public long lastBatteryOptimizationNotificationTime;
    /**
     * Must be true for Functions.setLEDstealthMode to send anything.
     */
    public boolean mConnectionStable = false;
    public boolean toppingUpTo100 = false;
}
