/*
 * Shared keys for the app: capability bit flags, action and extra strings that route intents and
 * broadcasts between components, Bluetooth service UUIDs that tell hardware versions apart, and
 * weekday names. Most members are compile-time constants inlined where used. CHARGIE_SERVICE_UUID
 * and days are computed, so the first read of either runs the interface initializer. That
 * initializer calls App.getInstance(), which is null until App.onCreate has run. The weekday names
 * are resolved once, in the locale active at that moment, and do not follow a later language
 * change; the array itself, with Monday at index 0, stays mutable despite being final.
 */
package com.ixreno.chargie.singletons;

import android.os.ParcelUuid;

import com.ixreno.chargie.R;

import java.util.UUID;

/*
 * A list of constants to be used throughout the app
 */
public interface Constants {

    // Device capability flags
    int CAPA_ANDROID_AUTO = 0x00000001;
    /**
     * Each flag is a distinct single bit, so one capability word holds several at once and is
     * tested with a bitwise AND. For example, 0x12 has CAPA_TIMED_CHARGING (0x02) and CAPA_PD
     * (0x10) set, while 0x12 & CAPA_USB_C gives 0.
     */
    int CAPA_TIMED_CHARGING = 0x00000002;
    int CAPA_CURRENT_SENSOR = 0x00000004;
    int CAPA_USB_C = 0x00000008;
    int CAPA_PD = 0x00000010;
    int CAPA_CALIBRATION = 0x00000020;
    int CAPA_OAD = 0x00000040; // ota update
    int CAPA_STEALTH_MODE = 0x00000080;
    int CAPA_FLASH_WRITABLE = 0x00000100;
    int CAPA_HW_VOLTAGE_LIMITER = 0x00000200;
    int CAPA_WATCHDOG = 0x00000400;
    /**
     * Bit 19, leaving bits 11 to 18 unassigned among these flags.
     */
    int CAPA_NEW_TIMER = 0x00080000;

    // Intent filters
    String BLUETOOTH_STATE = "BLUETOOTH_STATE";
    String ACTION_BLUETOOTH_ON = "ACTION_BLUETOOTH_ON";
    String ACTION_BLUETOOTH_OFF = "ACTION_BLUETOOTH_OFF";
    String CONTROL_UI_UPDATE = "CONTROL_UI_UPDATE";
    String CHARGING_STATUS_UPDATE = "CHARGING_STATUS_UPDATE";
    /**
     * The string value, not the field name, is what an intent filter matches, and several differ
     * from their names: this one sends BATTERY_IS_CHARGING, and MAINENGINE_RESTART_SCANNING sends
     * RESTART_SCANNING.
     */
    String POWER_CONNECTED_EVENT = "BATTERY_IS_CHARGING";
    String CHECK_SCHEDULER = "CHECK_SCHEDULER";
    String MAINENGINE_RESTART_SCANNING = "RESTART_SCANNING";
    String RAW_UNPLUG_EVENT = "RAW_UNPLUG_EVENT";
    String STOP_SCAN = "STOP_SCAN";
    String SCANNING_ACTIVITY_STATUS = "SCANNING_STATUS";
    String RECONNECT = "RECONNECT";
    String UI_CHARGE_LIMIT = "UI_CHARGE_LIMIT";
    String BATTERY_VOLTAGE_EVENT = "BATTERY_VOLTAGE_EVENT";
    String BATTERY_TEMPERATURE_EVENT = "BATTERY_TEMPERATURE_EVENT";
    String UPDATE_CONNECTED_RSSI = "UPDATE_CONNECTED_RSSI";

    // Return from hardware constants
    String BATTERY_LEVEL_EVENT = "CURRENT_BATTERY_LEVEL";
    String VOLTAGE_LABEL = "VOLTAGE_LABEL";
    String TEMPERATURE_LABEL = "TEMPERATURE_LABEL";
    String WATT_LABEL = "DEBUG_TEXT";
    String SET_ALLOWED_CHARGE_DROP = "SET_ALLOWED_CHARGE_DROP";
    String UPDATE_CHARGING_STATE_LABEL = "UPDATE_MY_LABELS";
    String ERROR_MESSAGE = "ERROR_MESSAGE";
    String ERROR_STATUS = "ERROR_STATUS";
    String ANDROID_AUTO = "ANDROID_AUTO";
    String ANDROID_AUTO_LABEL = "ANDROID_AUTO_LABEL";


    String REQUEST_PERMISSIONS = "REQUEST_PERMISSION";
    String SILENT_RUN = "SILENT_RUN";
    /**
     * Wraps the same UUID string as VER_CHARGIE_C. Because it is built by a constructor call
     * rather than being a compile-time constant, reading it initializes the interface and so also
     * evaluates days.
     */
    ParcelUuid CHARGIE_SERVICE_UUID = new ParcelUuid(UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb"));

    String CHECKMARK_DEVICE_ADDRESS = "CHECKMARK_DEVICE_ADDRESS";
    String CHECKMARK_DEVICE_FAILED = "CHECKMARK_DEVICE_FAILED";

    // User list manipulation constants:
    String MANUAL_SWITCH_ACTIVE = "MANUAL_SWITCH_ACTIVE";
    String UPDATE_SCHEDULER_LABEL = "SCHEDULER_LABEL";
    String MANUAL_CONNECT_TO_DEVICE = "MANUAL_CONNECT_TO_DEVICE";
    String SET_CUTOFF_TEMPERATURE = "SET_TEMPERATURE_THRESHOLD";

    String MAINENGINE_ALIVE = "MAINENGINE_ALIVE";
    String START_TOP_UP_NOW = "START_TOP_UP_NOW";
    /**
     * Unlike the bare keys around them, these four actions carry the package name as a prefix.
     */
    String DISCONNECT_NOTIFICATION = "com.ixreno.chargie.DISCONNECT_NOTIFICATION";
    String ACTION_INCREMENT_CHARGE_LIMIT = "com.ixreno.chargie.ACTION_INCREMENT_CHARGE_LIMIT";
    String ACTION_DECREMENT_CHARGE_LIMIT = "com.ixreno.chargie.ACTION_DECREMENT_CHARGE_LIMIT";
    String ACTION_TOP_UP_NOW = "com.ixreno.chargie.ACTION_TOP_UP_NOW";
    String ACTION_FULL_TANK = "com.ixreno.chargie.ACTION_FULL_TANK";
    String TOAST = "TOAST";
    String UPDATE_BATTERY_HEALTH_STATS = "UPDATE_BATTERY_HEALTH_STATS";
    String LANGUAGE_CHANGED = "LANGUAGE_CHANGED";
    String KILL_APP_BUTTON = "KILL_APP_BUTTON";
    String RESTART_APP = "RESTART_APP";
    String EXTRAS_DEVICE_ADDRESS = "LAST_DEVICE_ADDRESS";
    String CHARGE_LIMIT = "CHARGE_LIMIT";
    String CONFIRMED_DEVICES_LIST = "CONFIRMED_DEVICES_LIST";
    String LAST_CONNECTED_DEVICES_LIST = "LAST_CONNECTED_DEVICES_LIST";
    String DEVICE_NAME = "DEVICE_NAME";
    String GLOW_ADDRESS = "GLOW_ADDRESS";
    String DISCONNECT = "DISCONNECT";
    String SCAN_STARTED = "SCAN_STARTED";

    String MANUAL_SWITCH_POPUP_ON = "MANUAL_SWITCH_ON";

    String CLEAR_GRID_VIEW = "CLEAR_GRID_VIEW";
    String ADD_SCANNED_DEVICE = "ADD_SCANNED_DEVICE";
    String REMOVE_SCANNED_DEVICE = "REMOVE_SCANNED_DEVICE";
    String LIST_UUID = "UUID";
    String LIST_NAME = "NAME";
    String SEND_STRING = "SEND_STRING";
    String CONNECTION = "CONNECTION";
    String EXIT_SECONDARY_ACTIVITY = "EXIT_SECONDARY_ACTIVITY";
    String EXIT_BATTERY_HEALTH_ACTIVITY = "EXIT_BATTERY_HEALTH_ACTIVITY";
    String EXIT_CONTROL_ACTIVITY = "EXIT_CONTROL_ACTIVITY";
    String TAKECHARGEACTION = "TAKECHARGEACTION";
    String UPDATEADCVOLT = "UPDATEADCVOLT";
    String UPDATEADCAMP = "UPDATEADCAMP";
    String STOP_TOP_UP = "STOP_TOP_UP";
    String START_TOP_UP_100 = "START_TOP_UP_100W";
    String UPDATECALIBRATIONVOLT = "UPDATECALIBRATIONVOLT";
    String UPDATECALIBRATIONAMP = "UPDATECALIBRATIONAMP";


    String LAST_CONNECTED_DEVICE_MAC = "LAST_CONNECTED_DEVICE_MAC";

    String START_ACTIVITY_CONTROL = "START_ACTIVITY_CONTROL";

    String START_SCHEDULER = "START_SCHEDULER";

    // Watchdog ping / pong
    String PONG_WATCHDOG_MAINSERVICE = "PONG_WATCHDOG";
    String PING_WATCHDOG = "PING_WATCHDOG";

    /**
     * Same value as PONG_WATCHDOG_MAINSERVICE, so a receiver filtering on either action also
     * receives the other.
     */
    String PONG_WATCHDOG_CONTROLENGINE = "PONG_WATCHDOG";

    // Service UUIDs of the device versions
    String VER_CHARGIE_TEST = "0000ffd0-0000-1000-8000-00805f9b34fb";
    /**
     * These follow the Bluetooth base UUID and differ only in the 16-bit short value (ffd0 to ffd3
     * and ffe0), which is what separates one hardware version from another.
     */
    String VER_CHARGIE_A = "0000ffd1-0000-1000-8000-00805f9b34fb";
    String VER_CHARGIE_C = "0000ffd2-0000-1000-8000-00805f9b34fb";
    String VER_CHARGIE_C_100W = "0000ffd3-0000-1000-8000-00805f9b34fb";
    String VER_CHARGIE_FOUNDER = "0000ffe0-0000-1000-8000-00805f9b34fb";

    String CHARGIE_MOBILE_SHOP_URL = "https://vendor.example/mobile-shop/?utm_source=androidapp&utm_medium=scanActivity&utm_campaign=app";
    String CHARGIE_WEBSITE_URI = "http://vendor.example";


    /**
     * Keys for intent extras carrying charge settings. Sender and receiver must use the same key,
     * or the receiver reads back the default it passes in.
     */
    String EXTRAS_ALLOWED_CHARGE_DROP = "EXTRAS_ALLOWED_CHARGE_DROP";
    String EXTRAS_CHARGE_LIMIT = "EXTRAS_CHARGE_LIMIT";
    String EXTRAS_CUT_OFF_TEMPERATURE = "EXTRAS_CUT_OFF_TEMPERATURE";




    // Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday
    String[] days = {App.getInstance().getString(R.string.monday), App.getInstance().getString(R.string.tuesday), App.getInstance().getString(R.string.wednesday),
            App.getInstance().getString(R.string.thursday), App.getInstance().getString(R.string.friday),
            App.getInstance().getString(R.string.saturday), App.getInstance().getString(R.string.sunday)};

}
