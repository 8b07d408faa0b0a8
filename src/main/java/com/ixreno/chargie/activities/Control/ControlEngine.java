package com.ixreno.chargie.activities.Control;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Scheduler.SchedulerEngine;
import com.ixreno.chargie.activities.Settings.structures.SettingsManager;
import com.ixreno.chargie.activities.Settings.structures.SettingsStruct;
import com.ixreno.chargie.engines.BLE.BLEResponseProcessor;
import com.ixreno.chargie.engines.BLE.BluetoothLe;
import com.ixreno.chargie.engines.BLE.MyScanResult;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs one charging session with one Chargie board. It binds the BLE service, decides from
 * battery, settings and scheduler whether power should be on, and sends the switch command. It
 * then checks that the resulting plug event matches, and ends the session through
 * listener.onDestroy() on unplug, link loss or repeated failure.
 */
public class ControlEngine {
    Functions fn = Functions.getInstance();
    Variables vars = Variables.getInstance();

    /**
     * Null until the first chargeWanted call, which resets it to BATTERY_LEVEL before refining it.
     */
    private ChargingPausedCause chargingPausedCause;
    public enum ChargingPausedCause {
        OVER_TEMPERATURE,
        MANUAL_SWITCH,
        TOP_UP_SCHEDULER,
        OVERNIGHT_SCHEDULER,
        BATTERY_LEVEL,
        UNKNOWN
    }

    public enum PowerState {
        CHARGING,
        IDLE,
        DISCHARGING
    }

    private BluetoothLe.LocalBinder binder;
    private Context mContext;
    private BatteryEngine batteryEngine;
    public MyScanResult activeDevice;
    private BLEResponseProcessor bleResponseProcessor;
    private SchedulerEngine schedulerEngine;
    // listener to pass information back to host activity (Control Activity etc
    private ControlEngineInterface listener;
    public BluetoothLe ble;
    private SettingsManager settingsManager;
    private Handler checkPowerStateHandler;
    private boolean bleIsBound = false;
    private boolean overTemperature = false;
    /**
     * Set by takeChargeAction to the plug event the coming switch should cause. The battery
     * callbacks consume it, and delayedPowerSwitchCheck resets it to IDLE once the state matches.
     */
    private PowerState expectedTemporaryPowerState = PowerState.CHARGING; // 0 is charging, 1 is idle, 2 is discharging

    private boolean destroyInProgress = false;
    private Handler sliderMovedHandler = new Handler();
    private Handler labelUpdaterTickerHandler = new Handler();
    private Handler reconnectHandler = new Handler();
    private Handler plugEventPowerStatePersistenceCheckerHandler = new Handler();
    private Handler minuteTickerHandler = new Handler();
    private boolean sliderMoved = false;
    /**
     * Latest decision from takeChargeAction; read by the delayed switch check and the status
     * labels.
     */
    private boolean lastDesiredChargingState = false;
    private boolean isGattUpdateReceiverRegistered = false;
    private boolean isChargeTrackerServiceReceiverRegistered = false;
    private Handler unpluggedPowerPollHandler = new Handler();
    /**
     * Consecutive failed switch checks; reset on success and by a blip.
     */
    private int failedPowerSwitchCounter = 0;
    private int reconnectCounter = 0;
    /**
     * While true, battery callbacks skip their plug and unplug handling and only queue a decision.
     */
    private boolean waitingForPowerEventConfirmation = false;
    private String sOvernightLevelString = "";
    private boolean schedulerOverride = false;
    /**
     * A single thread keeps BLE commands in the order they were submitted.
     */
    private final ExecutorService bleExecutor = Executors.newSingleThreadExecutor();
    private boolean numbMode = false;

    public interface ControlEngineInterface {
        void onDestroy();
        void notificationUpdate(String status1, String status2);
        void onBleServiceConnected();
    }

    public BatteryEngine.BatteryStatusListener batteryStatusListener = new BatteryEngine.BatteryStatusListener() {
        // Battery Status Listeners
        public void onPowerConnected() {
            // Only act on a plug event when no gate is active
            if (!vars.manualSwitchPopupOn && !vars.manualSwitchActive && !waitingForPowerEventConfirmation && !vars.hwLimiterActive) {
                // first make sure charging icon is shown
                updateUILabels(true, vars.settings.chargeLimit, vars.settings.allowedChargeDrop);

                // made it through all those exit conditions. We must be dealing with a real plug event so make darn sure we're supposed to be charging
                if (expectedTemporaryPowerState == PowerState.CHARGING) {
                    // Chargie switched off the power, expected "plug event" detected, re-engage
                    expectedTemporaryPowerState = PowerState.IDLE;
                    waitingForPowerEventConfirmation = false; // real plug event, now reset this
                    fn.appendLog("ChargeWatcher: onPowerConnected: expectedPowerState: 1, waiting for plugged state in " + vars.settings.unplugWaitDelay + "ms chargingState: true vars.chargingIntentionallyPaused: " + vars.chargingIntentionallyPaused + " vars.settings.androidAutoMode: " + vars.settings.passthroughDataModeActive + " sliderMoved: " + sliderMoved, true);
                } else if (expectedTemporaryPowerState == PowerState.IDLE) {
                    // (chargingPaused is only set when Chargie switches the power off)
                    // We really want to be charging but for some reason Chargie didn't switch the power on?
                    if (!destroyInProgress && vars.chargingIntentionallyPaused && !vars.settings.passthroughDataModeActive && !sliderMoved) {
                        waitingForPowerEventConfirmation = true; // trigger gate
                        fn.appendLog("ChargeWatcher: onPowerConnected: expectedPowerState: 0, waiting for plugged state in " + vars.settings.unplugWaitDelay + "ms", true);
                        // For unplugWaitDelay ms the gate stays set, so other plug events only
                        // queue a decision and onBatteryLevelChanged does nothing. If the raw
                        // state is still plugged when this runs, the engine is shut down through
                        // the listener. Both flags are cleared whatever the result.
                        plugEventPowerStatePersistenceCheckerHandler.postDelayed(() -> {
                            boolean pluggedState = batteryEngine.isChargingRaw();
                            fn.appendLog("ChargeWatcher: onPowerConnected: pluggedState: " + pluggedState + ", vars.chargingIntentionallyPaused: " + vars.chargingIntentionallyPaused + ", vars.settings.androidAutoMode: " + vars.settings.passthroughDataModeActive + ", sliderMoved: " + sliderMoved, true);
                            if (pluggedState) {
                                // charger status still plugged? Then it really was tripped, that we expect
                                listener.onDestroy();
                            } else {
                                // not confirmed plugged state? Then it was a fake event
                                fn.appendLog("Fake plug event", true);
                            }
                            waitingForPowerEventConfirmation = false; // real plug event, now reset this
                            sliderMoved = false; // calculation done, now reset

                        }, vars.settings.unplugWaitDelay); // wait for power state to catch up
                    } // end vars.settings.androidAutoMode
                }
                // Made it this far, as intended, Chargie is still active so get back to charging
                takeChargeAction("onPowerConnected"); // this plugged state is expected after Chargie switch toggled power so tell it to proceed
                // just fall through because Chargie didn't switch it off
                updateUILabels(true, vars.settings.chargeLimit, vars.settings.allowedChargeDrop);
            } else {
                // A gate is active, so the decision is taken here, on the main thread like every
                // other, and its command queues on bleExecutor after any BLE sends already queued.
                // takeChargeAction still returns early for the manual switch and the hardware
                // limiter, so in effect this only acts while the plug confirmation wait is the gate.
                takeChargeAction("onPowerConnected");
                fn.appendLog("ChargeWatcher: onPowerConnected: manualSwitchPopupOn: " + vars.manualSwitchPopupOn + ", manualSwitchActive: " + vars.manualSwitchActive + ", waitingForPowerEventConfirmation: " + waitingForPowerEventConfirmation);
            }
        }

        public void onPowerDisconnected() {
            if (!vars.manualSwitchPopupOn && !vars.manualSwitchActive && !waitingForPowerEventConfirmation && !vars.hwLimiterActive) {
                updateUILabels(false, vars.settings.chargeLimit, vars.settings.allowedChargeDrop);
                // powerState will be 2 when chargie has switched off the power (it's a known plug event)
                if (expectedTemporaryPowerState == PowerState.DISCHARGING) {
                    // Chargie disconnected the power - expected, everything is fine, allow it and reset this flag
                    expectedTemporaryPowerState = PowerState.IDLE;
                    waitingForPowerEventConfirmation = false; // real plug event, now reset this.
                } else if (expectedTemporaryPowerState == PowerState.IDLE) { // if it was purposely disconnected by something other than Chargie, kill it
                    // Power disconnected when it wasn't expected - user unplugged
                    if (!destroyInProgress && !vars.chargingIntentionallyPaused && !sliderMoved) {
                        waitingForPowerEventConfirmation = true; // trigger gate
                        fn.appendLog("ChargeWatcher: onPowerDisconnected: expectedPowerState: 0, waiting for unplug in " + vars.settings.unplugWaitDelay + "ms");
                        // Mirror of the plug case: if the raw state still reads unplugged after
                        // unplugWaitDelay ms, the user unplugged and the engine is shut down. Both
                        // flags are cleared whatever the result.
                        plugEventPowerStatePersistenceCheckerHandler.postDelayed(() -> {
                            boolean pluggedState = batteryEngine.isChargingRaw();
                            if (!pluggedState) {
                                listener.onDestroy();
                            } else {
                                fn.appendLog("Fake unplug event");
                            }
                            waitingForPowerEventConfirmation = false; // real plug event, now reset this
                            sliderMoved = false; // calculation done, now reset
                        }, vars.settings.unplugWaitDelay);
                    }
                }
                // NOW we tell Chargie either to handle pause or resume from power loss
                takeChargeAction("onPowerDisconnected");
                updateUILabels(false, vars.settings.chargeLimit, vars.settings.allowedChargeDrop);
            } else {// a gate is active: just log and take a charge action
                fn.appendLog("ChargeWatcher: onPowerConnected: manualSwitchPopupOn: " + vars.manualSwitchPopupOn + ", manualSwitchActive: " + vars.manualSwitchActive + ", waitingForPowerEventConfirmation: " + waitingForPowerEventConfirmation);
                takeChargeAction("onPowerDisconnected");
            }

        }

        // Only re-evaluates when no switch event is in flight (expected state IDLE) and no
        // confirmation wait is running, so a level tick cannot re-issue a command before the last
        // one is confirmed.
        public void onBatteryLevelChanged(int level) {
            // Re-evaluate charging when the battery level changes
            if (!destroyInProgress && batteryEngine != null && !sliderMoved && expectedTemporaryPowerState == PowerState.IDLE && !waitingForPowerEventConfirmation) {
                fn.appendLog("ChargeWatcher: onBatteryLevelChanged: " + level + ", takeChargeAction", true);
                takeChargeAction("onBatteryPercentChanged");
            }
        }

        public void onColdUnplugEvent() {

        }

        public void onTemperatureChanged(int temperature) {
            if (!destroyInProgress && batteryEngine != null && !sliderMoved) {
                fn.appendLog("onBatteryTemperatureChanged: takeChargeAction");
                takeChargeAction("onBatteryTemperatureChanged");
            }
        }

        @Override
        public void onBatteryVoltageChanged(float voltageVolts) {

        }
    };

    public ControlEngine(Context context, MyScanResult device, final ControlEngineInterface listener) {
        vars.isControlEngineActive = true;
        mContext = context;
        settingsManager = new SettingsManager(mContext);
        // vars.settings is replaced only when the callback runs; on error it falls back to
        // defaults.
        settingsManager.loadSettingsAsync(device.getAddress(), new SettingsManager.LoadSettingsCallback() {
            @Override
            public void onSettingsLoaded(SettingsStruct settings) {
                vars.settings = settings;
            }

            @Override
            public void onError(Exception e) {
                fn.appendLog("ControlEngine: Error loading settings: " + e.getMessage());
                vars.settings = new SettingsStruct(); // Default settings as a last resort
            }
        });
        this.listener = listener;
        activeDevice = device;
        // Unregistered again at the end of destroy.
        ControlEngineManager.getInstance().registerControlEngine(this);
        batteryEngine = BatteryEngine.getInstance();
        vars.intendedDisconnect = false;
        // The rest of setup continues in onServiceConnected once the service is bound.
        registerBleServiceConnection(true);

        //since the on plugged event is detected on any event, set a routine to listen for a power change to persist on initial startup, other wise the gate will never open
        waitingForPowerEventConfirmation = true;
        if (plugEventPowerStatePersistenceCheckerHandler == null) {
            plugEventPowerStatePersistenceCheckerHandler = new Handler(Looper.getMainLooper());
        }
        // For the first 5 s every battery callback is routed through the gated branch, because a
        // plug event fires on startup whatever the real state is. If no confirmation cleared the
        // flag by then, the engine starts treating plug events normally with
        // expectedTemporaryPowerState at IDLE.
        plugEventPowerStatePersistenceCheckerHandler.postDelayed(() -> {
            if (waitingForPowerEventConfirmation) {
                waitingForPowerEventConfirmation = false;
                expectedTemporaryPowerState = PowerState.IDLE;
                fn.appendLog("Numbness off");
            }
        }, 5000); // Delay for 5 seconds
    }

    /**
     * Creates the SchedulerEngine once. Starting only sets the enabled flag; stopping also ends
     * any active top-up.
     */
    private void setSchedulerEngineState(boolean start) {
        if (schedulerEngine == null) {
            schedulerEngine = new SchedulerEngine(mContext, new SchedulerEngine.SchedulerCallback() {
                @Override
                public void onSchedulerTriggered() {
                    fn.appendLog("ChargeWatcher: Scheduler triggered");
                    takeChargeAction("onSchedulerTriggered");
                }

                @Override
                public void onSchedulerStopped() {
                    fn.appendLog("ChargeWatcher:Scheduler stopped");
                    takeChargeAction("onSchedulerStopped");
                    fn.shout("TOAST", mContext.getString(R.string.scheduler_stopped));
                }
            });
        }

        if (start) {
            vars.settings.chargingSchedulerEnabled = true;
        } else {
            vars.settings.chargingSchedulerEnabled = false;
            vars.chargingSchedulerActive = false;
            fn.appendLog("ChargeWatcher: Scheduler disabled");
        }
    }

    /**
     * The flag changes before the bind or unbind call, so repeated calls never bind twice. A
     * failed bind ends the engine.
     */
    private void registerBleServiceConnection(boolean register) {
        if (register) {
            if (!bleIsBound) {
                bleIsBound = true;
                try {
                    // Bind to BluetoothLe service
                    mContext.bindService(new Intent(mContext, BluetoothLe.class), bluetoothLeServiceConnection, Context.BIND_AUTO_CREATE);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    listener.onDestroy();
                }
            }
        } else {
            if (bleIsBound) {
                bleIsBound = false;
                try {
                    mContext.unbindService(bluetoothLeServiceConnection);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Order matters: ble is set before anything can call takeChargeAction. The battery listener is
     * added only after the receivers and scheduler exist, since decisions need schedulerEngine.
     */
    private ServiceConnection bluetoothLeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            fn.appendLog("ControlEngine: onServiceConnected");

            binder = (BluetoothLe.LocalBinder) iBinder;
            ble = binder.getService();
            fn.appendLog("ControlEngine: BLE Service Connected");
            listener.onBleServiceConnected();
            registerGattReceiver(true);

            vars.intendedDisconnect = false;

            // On non-Founder boards, AAUT mirrors the passthrough setting and capabilities are
            // queried. A null ble returns before the ticker, receivers, scheduler and battery
            // listener are set up.
            if (!vars.chargieVersionType.contains("Founder")) { // Founder's boards are skipped here
                if (ble == null) {
                    return;
                }
                String command = vars.settings.passthroughDataModeActive ? "AT+AAUT1" : "AT+AAUT0";
                ble.sendString(command, false, "onServiceConnected");
                ble.sendString("AT+CAPA?", false, "onServiceConnected");
            }
            startUpdateTicker(true);
            registerChargeTrackerServiceReceiver(true);

            // make sure scheduler is started if it should be
            setSchedulerEngineState(vars.settings.chargingSchedulerEnabled);
            // register battery listener
            batteryEngine.addListener(batteryStatusListener);
            // get the Control Activity set up
            fn.shout("START_ACTIVITY_CONTROL", activeDevice.getAddress());
        }

        public void onServiceDisconnected(ComponentName name) {
            fn.appendLog("ControlEngine: onServiceDisconnected");
        }
    };

    // Handler for scheduling delayed reconnection.
    private final Handler delayedReconnectionHandler = new Handler();

    // Runnable to handle the reconnection process.
    private final Runnable delayedReconnectionRunnable = new Runnable() {
        // The counter is reset only by ACTION_GATT_CONNECTED. Starting 3 s after a disconnect,
        // tries 1 and 2 reconnect and reschedule. The third run, about 9 s after the disconnect,
        // ends the engine. In numb mode it keeps retrying every 3 s for as long as the battery
        // charges. If the link came back meanwhile, the loop just stops.
        @Override
        public void run() {
            reconnectCounter++; // Increment the reconnection attempts counter.

            // Check if ble is not null and still disconnected.
            if (ble != null && !ble.isConnected()) {
                // Check if the battery is currently charging.
                if (batteryEngine.isCharging()) {
                    fn.appendLog("ChargeWatcher: Reconnecting attempt #" + reconnectCounter, true);

                    // If the number of reconnect attempts reaches 3 outside numb mode, end.
                    if (reconnectCounter >= 3 && !numbMode) {
                        fn.appendLog("ChargeWatcher: Reconnection failed", true);
                        listener.onDestroy();
                    } else {
                        // Clean up any existing connection and attempt to reconnect.
                        ble.cleanupConnection();
                        ble.connect(activeDevice.getAddress());

                        // Schedule another reconnection attempt after 3000ms (3 seconds).
                        delayedReconnectionHandler.postDelayed(this, 3000);
                    }
                } else {
                    // If the battery is not charging and the device is disconnected, end.
                    fn.appendLog("ChargeWatcher: Reconnection failed", true);
                    listener.onDestroy();
                }
            }
        }
    };


    /**
     * listener for Broadcasts from BLE service
     * reporting connected status etc
     * processes the incoming from Chargie boards
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case "com.example.bluetooth.le.ACTION_GATT_CONNECTED":
                    vars.intendedDisconnect = false;
                    reconnectCounter = 0; // connect successful, reaffirm counter as 0, Connection established, prevent reconnecting again

                    if (reconnectHandler != null) {
                        // make sure there isn't a callback still running if we did connect
                        reconnectHandler.removeCallbacksAndMessages(null);
                    }
                    fn.shout("BLUETOOTH_STATE", true);
                    vars.connectedDeviceName = activeDevice.getName();
                    vars.connectionStateText = mContext.getString(R.string.connected_to) + " " + vars.connectedDeviceName;
                    break;

                // Battery callbacks are detached while the link is down, so plug events can't
                // trigger switching with no board to command. They are re-attached on
                // ACTION_GOT_CHARACTERISTICS.
                case "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED":
                    // remove listeners
                    batteryEngine.removeListener(batteryStatusListener);
                    fn.appendLog("ChargeWatcher: onReceive: ACTION_GATT_DISCONNECTED, intendedDisconnect: " + vars.intendedDisconnect, true);
                    if (vars.intendedDisconnect) {
                        // user initiated, destroy
                        listener.onDestroy();
                    } else {
                        // otherwise schedule a reconnection attempt
                        if (activeDevice != null && ble != null) {
                            delayedReconnectionHandler.postDelayed(delayedReconnectionRunnable, 3000);
                        }
                    }
                    break;

                // After a reconnect the switch state is re-sent, since the board may have changed
                // while unreachable.
                case "com.example.bluetooth.le.ACTION_GOT_CHARACTERISTICS":
                    // add the battery listener back
                    batteryEngine.addListener(batteryStatusListener);
                    takeChargeAction("ACTION_GATT_READY");
                    break;

                case "com.example.bluetooth.le.ACTION_DATA_AVAILABLE":
                    String extra_data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                    // Ensuring bleResponseProcessor is only instantiated once
                    if (bleResponseProcessor == null) {
                        // Created once per engine and dropped in destroy, so board state it keeps
                        // survives reconnects.
                        bleResponseProcessor = new BLEResponseProcessor(context, new BLEResponseProcessor.ResponseProcessorListener() {

                            @Override
                            public void takeChargeActionNeeded(String context) {
                                takeChargeAction("ACTION_DATA_AVAILABLE");
                            }

                            @Override
                            public void numbRequestCallback(String gate, int seconds) {
                                // For the requested seconds, plug and level callbacks are ignored
                                // and reconnect attempts are unlimited. seconds * 1000L is
                                // computed in long, so 30 gives 30000 ms with no int overflow.
                                numbMode = true;
                                batteryEngine.removeListener(batteryStatusListener);
                                new Handler().postDelayed(() -> {
                                    // force the main events back up
                                    numbMode = false;
                                    if (!destroyInProgress) batteryEngine.addListener(batteryStatusListener);
                                }, seconds * 1000L);
                            }

                            @Override
                            public void disconnectRequested() {
                                listener.onDestroy();
                            }

                            public void onStealthModeReceived(boolean isStealthModeEnabled) {

                            }
                        });
                    }

                    // Ensuring extra_data is not null before processing it
                    if (extra_data != null) {
                        bleResponseProcessor.processResponse(extra_data);
                    }

                    break;

                case "ACTION_BLUETOOTH_OFF":
                    fn.appendLog("ChargeWatcher: gattUpdateReceiver: ACTION_BLUETOOTH_OFF");
                    vars.intendedDisconnect = false; // reset to false, let them use reconnect button to cycle it
                    // this can happen anytime, so ensure there isn't a dangling callback, bluetooth took care of itself by the time this happens
                    performIntendedBLEdisconnect("ACTION_BLUETOOTH_OFF");
                    listener.onDestroy();
                    break;

                // Any stale link is torn down before reconnecting. Missing ble or address, or a
                // NullPointerException from connect, ends the engine.
                case "ACTION_BLUETOOTH_ON":
                    fn.appendLog("ChargeWatcher: gattUpdateReceiver: ACTION_BLUETOOTH_ON");
                    vars.intendedDisconnect = false; // reset to false. When it comes back, go ahead and reconnect even if user killed it
                    // this can happen anytime, so ensure there isn't a dangling callback, bluetooth took care of itself by the time this happens
                    performIntendedBLEdisconnect("ACTION_BLUETOOTH_ON");
                    if (ble != null && activeDevice != null && activeDevice.getAddress() != null) {
                        try {
                            ble.connect(activeDevice.getAddress());
                        } catch (NullPointerException e) {
                            fn.appendLog("ChargeWatcher: NullPointerException: " + e.getMessage(), true);
                            listener.onDestroy();
                        }
                    } else {
                        listener.onDestroy();
                    }
                    break;


                case "TOTAL_FAILURES":
                    vars.isConnectionStable = false;
                    if (ble != null) {
                        ble.cleanupConnection();
                    }
                    fn.shout("BLUETOOTH_STATE", false);
                    fn.shout("EXIT_SECONDARY_ACTIVITY", "true");
                    startUpdateTicker(false);
                    listener.onDestroy();
                    break;
            }
        }
    };


    /**
     * Updated only when chargeWanted gets past its setup check.
     */
    private boolean lastChargingStatus = false;

    /**
     * Not a pure query. It rewrites currentTargetSoC, chargingPausedCause, sOvernightLevelString
     * and the overnight and scheduler flags. Calling it only to refresh labels still changes what
     * the next decision uses.
     */
    private boolean chargeWanted() {
        // start by denoting battery level as the reason, and if other conditions need to be met that'll update
        chargingPausedCause = ChargingPausedCause.BATTERY_LEVEL;
        // schedulerEngine exists only after the BLE service connects. Until then, and after
        // destroy, every decision is "don't charge" and lastChargingStatus is left as it was.
        if (schedulerEngine != null && vars.isControlEngineActive && batteryEngine != null) { // possible that action comes in while this is being set up
            // default to regular charge limit
            vars.currentTargetSoC = vars.settings.chargeLimit;
            sOvernightLevelString = "";

            // slider moved handling for scheduler
            if (vars.settings.chargingSchedulerEnabled && schedulerEngine.dayOfNextSchedule > -1) {
                // change in base level on next scheduled day, interrupt schedule
                if (!vars.settings.weekScheduleArray[schedulerEngine.dayOfNextSchedule].isEmpty()) {
                    // Moving the slider while the next scheduled day has entries suspends that
                    // schedule, so the user's limit wins below.
                    if (sliderMoved) {
                        schedulerOverride = true; // interrupting day's schedule at user's request
                    }
                }
            }

            // scheduler targets
            if (schedulerEngine.dayOfNextSchedule > -1 || vars.toppingUpTo100) {
                long secondsToNextSchedule = schedulerEngine.getSecondsToNextSchedule();
                if (vars.settings.chargingSchedulerEnabled && !schedulerOverride) {
                    if (vars.chargingSchedulerActive) {
                        vars.currentTargetSoC = schedulerEngine.nextTopUpLevel;
                        chargingPausedCause = ChargingPausedCause.TOP_UP_SCHEDULER;
                    } else if (secondsToNextSchedule > 0L) {
                        // Integer division, so anything under 13 hours counts. 46799 s gives 12
                        // and qualifies; 46800 s gives 13 and does not. Only the first entry of
                        // that day's schedule is read.
                        if (secondsToNextSchedule / 3600L <= 12L && vars.settings.weekScheduleArray[schedulerEngine.dayOfNextSchedule].get(0).overnightChargingEnabled) {
                            if (schedulerEngine.nextBaseLevel > 0) {
                                vars.currentTargetSoC = schedulerEngine.nextBaseLevel;
                                vars.settings.overnightChargingActive = true;
                                chargingPausedCause = ChargingPausedCause.OVERNIGHT_SCHEDULER;
                                fn.appendLog("Next base level: " + vars.settings.chargeLimit);
                                sOvernightLevelString = mContext.getString(R.string.scheduled_overnight_level);
                            }
                        }
                    }
                }
            }


            // now decide if we need to charge
            boolean chargeState;
            // Scheduler top-ups and fills to 100 charge straight to the target with no allowed
            // drop.
            if (vars.chargingSchedulerActive || vars.toppingUpTo100) {
                // for the scheduler, it's plain up to the next level, period
                chargeState = (batteryEngine.getBatteryLevel() < vars.currentTargetSoC);
            } else { //charging a normal CL level
                // Hysteresis applies only to normal limits. With limit 80 and allowedChargeDrop 5,
                // charging continues up to 79 and ends at 80. Once stopped, it resumes only below
                // 75, at 74.
                if (batteryEngine.isCharging()) {
                    // already charging, keep going up to the target
                    chargeState = (batteryEngine.getBatteryLevel() < vars.currentTargetSoC);
                } else {
                    // check the charge limit minus the allowed charge drop
                    chargeState = (batteryEngine.getBatteryLevel() < (vars.currentTargetSoC - vars.settings.allowedChargeDrop));
                }

            }

            // never keep charging at a full battery
            if (batteryEngine.isCharging() && batteryEngine.getBatteryLevel() == 100) {
                chargeState = false;
            }

            // The cutoff is compared in the unit the user chose, with >= so reaching the cutoff
            // already pauses. This overrides any scheduler or top-up target.
            overTemperature = batteryEngine.getTemperature(vars.settings.useMetricSystem) >= fn.getCutoffTemperature(vars.settings.useMetricSystem);
            if (overTemperature) {
                fn.shout("ERROR_STATUS", mContext.getString(R.string.charging_paused_exceeded_temperature_threshold_of) + fn.getCutoffTemperature(vars.settings.useMetricSystem) + "°" + (vars.settings.useMetricSystem ? "C" : "F"));
                chargingPausedCause = ChargingPausedCause.OVER_TEMPERATURE;
                chargeState = false;
            } else {
                fn.shout("ERROR_STATUS", "");
            }

            //do top-off check and manual switch check and return decision
            if ((batteryEngine.getBatteryLevel() == 100 || vars.manualSwitchPopupOn || vars.manualSwitchActive) && !vars.toppingUpTo100) {
                // This runs after the temperature check, so at 100% the cause shown is
                // BATTERY_LEVEL even when the battery is also over temperature.
                chargingPausedCause =  ChargingPausedCause.BATTERY_LEVEL;
                chargeState = false;
            }

            // regardless, clear chargingScheduler state if chargeState is false
            if (!chargeState) {
                vars.chargingSchedulerActive = false; // this can be set for any number of things
                if (vars.toppingUpTo100) schedulerEngine.nextTopUpLevel = -1; // drop the full fill's 101; the next check sets the schedule's level
                vars.toppingUpTo100 = false;
                // A scheduler override lasts only until the first "don't charge" decision; after
                // that the schedule applies again.
                schedulerOverride = false;
                vars.settings.overnightChargingActive = false;
            }
            lastChargingStatus = chargeState;
            return chargeState;
        } else {
            return false;
        }
    }

    /**
     * Take action on the power switch based on the charging decision
     *
     * @param context caller description used for logging
     */
    public void takeChargeAction(String context) {
        if (ble == null || destroyInProgress || vars.manualSwitchPopupOn || vars.manualSwitchActive || !vars.isControlEngineActive || vars.hwLimiterActive) {
            fn.appendLog("takeChargeAction did not launch: " + context + ", exit conditions met");
            fn.appendLog("ble: " + ble + ", destroyInProgress: " + destroyInProgress + ", manualSwitchOn: " + vars.manualSwitchPopupOn + ", vars.isControlEngineActive: " + vars.isControlEngineActive + ", vars.hwLimiterActive: " + vars.hwLimiterActive);
            return;
        }

        // remove any pending handlers
        if (checkPowerStateHandler != null) {
            // Cancels a pending delayedPowerSwitchCheck so only one confirmation is ever
            // outstanding, always for the latest decision.
            checkPowerStateHandler.removeCallbacksAndMessages(null);
        } else {
            // Bound to the main looper explicitly, where takeChargeAction and its checks run.
            checkPowerStateHandler = new Handler(Looper.getMainLooper());
        }

        // Get desired charging state
        boolean chargingState = chargeWanted();
        // The stored decision is what delayedPowerSwitchCheck compares against later, so a newer
        // call always replaces the one being confirmed. The expected state set just below is IDLE
        // when the wanted state already matches isCharging(). Otherwise it is CHARGING or
        // DISCHARGING. For example, wanting charge while not charging gives CHARGING, so the next
        // onPowerConnected is taken as the switch's own event and not as the user plugging in.
        lastDesiredChargingState = chargingState; // store it in the class for error checking

        fn.appendLog("takeChargeAction: " + context + ", lastDesiredChargingState: " + lastDesiredChargingState + ", expectedPowerState: " + expectedTemporaryPowerState);

        // Set expected state for the power event that the switch is about to cause
        // Expecting discharge on disconnect is 2 (idle is 1, charging is 0)
        expectedTemporaryPowerState = (chargingState == batteryEngine.isCharging()) ? PowerState.IDLE : (chargingState ? PowerState.CHARGING : PowerState.DISCHARGING);
        // Pause charging flag is used in the unplug event time delay event check, basically only turned true when Chargie pauses it
        vars.chargingIntentionallyPaused = !chargingState; // pause charging is the opposite of charging state


        // In passthrough mode with the ANDROID_AUTO_BLIP preference on, power is blipped before
        // switching on, but not by the decision that ends a blip.
        if (chargingState && !blipRestoring && PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ANDROID_AUTO_BLIP", false) && vars.settings.passthroughDataModeActive) {
            blipPower();
        }

        // Send BLE command
        bleExecutor.execute(() -> {
            // Checked again on the executor thread because destroy can null ble between queueing
            // and running.
            if (ble == null) {
                return;
            }

            // Send BLE command
            ble.sendString(chargingState ? "AT+PIO21" : "AT+PIO20", false, "takeChargeAction");
            // On ChromeOS, non-Founder boards get a second command carrying the same on/off state.
            if (fn.isChromeOS() && !vars.chargieVersionType.contains("Founder")) {
                ble.sendString(chargingState ? "AT+BEFC1" : "AT+BEFC0", false, "takeChargeAction");
            }
        });
        // update my labels regardless
        updateUILabels(chargingState, vars.currentTargetSoC, vars.settings.allowedChargeDrop);

        // delayed check to confirm that correct state activated
        delayedPowerSwitchCheck();
    }

    /**
     * Confirms the switch took effect after POWER_STATS_REFRESH_DELAY seconds plus 1 s; with the
     * default of 3 that is 4000 ms. Each retry goes back through takeChargeAction, which schedules
     * a fresh check. So with the default delay the checks fall at about 4, 8, 12, 16 and 20 s, and
     * the fifth failure takes the give-up branch.
     */
    private void delayedPowerSwitchCheck() {
        // get a good handler action lined up
        checkPowerStateHandler.postDelayed(() -> {
            // get desired state
            boolean chargingState = lastDesiredChargingState;
            // make sure it happened
            fn.appendLog("ChargeWatcher: delayedPowerSwitchCheck: chargeState: " + chargingState + ", isCharging: " + batteryEngine.isCharging() + ", isChargingRaw: " + batteryEngine.isChargingRaw());

            if (chargingState == batteryEngine.isCharging()) {
                // Power Stat Delay has passed, and state is correct. Power switch succeeded, set flag to false and reset counter
                fn.appendLog("State check passed, desired state: " + chargingState + ", isCharging: " + batteryEngine.isCharging() + ", isChargingRaw: " + batteryEngine.isChargingRaw());
                expectedTemporaryPowerState = PowerState.IDLE;
                failedPowerSwitchCounter = 0;
            } else {
                // increment, attempt to correct it
                failedPowerSwitchCounter++;
                fn.appendLog("State check failed, chargeState: " + chargingState + ", isCharging: " + batteryEngine.isCharging() + ", isChargingRaw: " + batteryEngine.isChargingRaw());
                fn.appendLog("Attempt #" + failedPowerSwitchCounter + " to switch power state");
                // Attempts 1 to 4 retry. From the fifth on, non-Founder boards either blip
                // (passthrough mode) or shut the engine down. Founder boards get neither, and the
                // counter is not reset for them.
                if (failedPowerSwitchCounter < 5) {
                    // power stat failed, re-try it (no further delay)
                    fn.appendLog("passthrough data mode: " + vars.settings.passthroughDataModeActive);
                    // Only on the first failure, and only outside passthrough mode on non-Founder
                    // boards, AAUT is turned off before the retry.
                    if (!vars.settings.passthroughDataModeActive && failedPowerSwitchCounter == 1 && !vars.chargieVersionType.contains("Founder")) {
                        if (ble == null) {
                            return;
                        }
                        ble.sendString("AT+AAUT0", false, "takeChargeAction: power switch failed");
                        ble.sendString("AT+PIO30", false, "takeChargeAction: power switch failed");
                    }
                    // Taken here on the main thread; the retry's command queues on bleExecutor
                    // after anything already sent on that thread.
                    takeChargeAction("checkPowerStateHandler");
                } else {
                    // multiple Power Stat's have now failed
                    if (!vars.chargieVersionType.contains("Founder")) {
                        if (vars.settings.passthroughDataModeActive) {
                            // only blip if in data mode already
                            blipPower();
                        } else {
                            // last ditch effort. Power switch fails, set feedback label, get out of here
                            fn.shout("ERROR_STATUS", mContext.getString(R.string.charging_paused_power_switch_failed));
                            failedPowerSwitchCounter = 0;
                            listener.onDestroy();
                        }
                    }
                }
            }
        }, (PreferenceManager.getDefaultSharedPreferences(mContext).getInt("POWER_STATS_REFRESH_DELAY", 3) * 1000L) + 1000L); // number of seconds * 1000L + 1 second (a safe margin)
    }

    private void switchToHighPower(boolean force) {
        expectedTemporaryPowerState = PowerState.CHARGING;
        ble.sendString("AT+LOPO0", false, "onServiceConnected");
    }

    /**
     * Cuts AAUT and power, then 200 ms later clears the failure count and re-runs the decision.
     * The restore commands are queued after that decision's own command, so on the single-thread
     * executor they go out last.
     */
    private void blipPower() {
        bleExecutor.execute(() -> {
            if (ble == null) {
                return;
            }
            // Power switch failed, turn off AAUT
            ble.sendString("AT+AAUT0", false, "AAUT0: power switch failed, must be a Pixel 3a");
            //blip AAUT and restore it
            ble.sendString("AT+PIO20", false, "PIO20: power switch failed, must be a Pixel 3a");

            // restore after a short delay
            blipPowerHandler.postDelayed(() -> {
                // power stat code will attempt to correct power state
                failedPowerSwitchCounter = 0;
                expectedTemporaryPowerState = PowerState.IDLE;
                blipRestoring = true;
                takeChargeAction("checkPowerStateHandler");
                blipRestoring = false;
                // Queued after the command sent by the takeChargeAction call above.
                bleExecutor.execute(() -> {
                    if (ble == null) {
                        return;
                    }
                    ble.sendString("AT+AAUT1", false, "takeChargeAction: power switch failed, must be a Pixel 3a");
                    ble.sendString("AT+PIO21", false, "takeChargeAction: power switch failed, must be a Pixel 3a");
                });
            }, 200L);
        });
    }

    private Handler blipPowerHandler = new Handler();
    private boolean blipRestoring = false;

    private void updateUILabels(boolean pluggedState, int finalCL, int finalACD) {
        final Context ctx = fn.getUpdatedContext();
        // special messages
        if (vars.hwLimiterActive) {
            String s = ctx.getString(R.string.hardware_limiter_active);
            listener.notificationUpdate(ctx.getString(R.string.hardware_limiter_active), s);
            fn.shout("CHARGING_STATUS_UPDATE", s);
            fn.shout("BLUETOOTH_STATE", ble.isConnected());
            return;
        }

        if (vars.manualSwitchActive) {
            String s = ctx.getString(R.string.manual_switch_active_status_text);
            listener.notificationUpdate(ctx.getString(R.string.manual_switch_active), s);
            fn.shout("CHARGING_STATUS_UPDATE", s);
            fn.shout("BLUETOOTH_STATE", ble.isConnected());
            return;
        }

        // Without a scheduler no ETA or schedule text can be built, so labels are left as they
        // are.
        if (schedulerEngine == null) {
            return;
        }

        String statusString1;
        String statusString2;
        if (vars.chargingSchedulerActive) {
            if (vars.toppingUpTo100) {
                statusString1 = String.format(ctx.getString(R.string.complete_fill_up_in_progress), schedulerEngine.getMinutesToLevelString(batteryEngine.getBatteryLevel(), 100));
            } else {
                statusString1 = String.format(ctx.getString(R.string.topping_up_to_level), schedulerEngine.nextTopUpLevel, schedulerEngine.getMinutesToLevelString(batteryEngine.getBatteryLevel(), schedulerEngine.nextTopUpLevel));
            }
            statusString2 = ctx.getString(R.string.top_up_active);
        } else {
            // The decision from takeChargeAction, not pluggedState, picks the charging or paused
            // text.
            if (lastDesiredChargingState) {
                // minutes to full
                int eta = (int) schedulerEngine.secondsBetweenChargeLevels(batteryEngine.getBatteryLevel(), finalCL) / 60;
                String sPluggedState = "";
                if (batteryEngine.isWirelessCharging()) {
                    sPluggedState = ctx.getString(R.string.wireless) + " ";
                }
                statusString1 = sPluggedState + String.format(ctx.getString(R.string.charging_to_level), sOvernightLevelString, vars.settings.overnightChargingActive ? schedulerEngine.nextBaseLevel : finalCL);
                if (eta > 0) {
                    String timeFormat = schedulerEngine.getMinutesToLevelString(batteryEngine.getBatteryLevel(), vars.settings.overnightChargingActive ? schedulerEngine.nextBaseLevel : finalCL);
                    statusString1 += String.format(ctx.getString(R.string.minutes_left_suffix), timeFormat);
                }
            } else {
                // not charging
                if (vars.settings.chargingSchedulerEnabled && schedulerEngine.nextTopUpLevel > -1 && schedulerEngine.getSecondsToNextSchedule() < 3600L) {
                    // minutes to scheduled charging
                    long minutesToScheduledCharging = (schedulerEngine.getSecondsToNextSchedule() - schedulerEngine.secondsBetweenChargeLevels(batteryEngine.getBatteryLevel(), vars.settings.overnightChargingActive ? schedulerEngine.nextBaseLevel : finalCL)) / 60L;
                    // The value formatted here is a count of minutes. 3000 s to the schedule minus
                    // 1200 s needed to charge gives (3000 − 1200) / 60 = 30.
                    statusString1 = String.format(ctx.getString(R.string.charging_paused_overnight_scheduler), minutesToScheduledCharging);
                } else {
                    // update the cause
                    String cause = ctx.getString(R.string.charging_paused_cause_set_limit);
                    if (chargingPausedCause != null) {
                        switch (chargingPausedCause) {
                            case OVER_TEMPERATURE:
                                cause = ctx.getString(R.string.charging_paused_cause_overtemperature);
                                break;
                            case TOP_UP_SCHEDULER:
                                cause = ctx.getString(R.string.charging_paused_cause_top_up_scheduler);
                                break;
                            case OVERNIGHT_SCHEDULER:
                                cause = ctx.getString(R.string.charging_paused_cause_overnight_scheduler);
                                break;
                            case BATTERY_LEVEL:
                                cause = ctx.getString(R.string.charging_paused_cause_battery_level);
                                break;
                            default:
                                cause = ctx.getString(R.string.charging_paused_cause_unknown);
                                break;
                        }
                    }
                    // Shows the highest level at which charging resumes, matching the strict check
                    // in chargeWanted. Limit 80 with drop 5 gives 74.
                    statusString1 = String.format(ctx.getString(R.string.charging_paused_by_cause), cause, finalCL - finalACD - 1);
                }
            }

            if (vars.settings.passthroughDataModeActive) {
                statusString1 = statusString1 + "\n" + ctx.getString(R.string.data_passthrough_while_paused);
            }
            if (vars.manualSwitchActive) {
                statusString1 = ctx.getString(R.string.manual_switch_active_limited);
            }
            statusString2 = ctx.getString(R.string.connection_active);
        }

        // The short state text goes first and the detail second, the same order as the early
        // returns above.
        listener.notificationUpdate(statusString2, statusString1);

        fn.shout("CHARGING_STATUS_UPDATE", statusString1);
        fn.shout("BLUETOOTH_STATE", ble.isConnected()); // update bluetooth state

    }


    private long lastTickerUpdateMillis = System.currentTimeMillis();

    private boolean updateTickerActive = false;

    /**
     * Guarded so only one ticker runs. Stopping nulls the handler, and the next start creates it
     * again on the main looper.
     */
    private void startUpdateTicker(boolean active) {
        if (active) {
            // Check if the ticker is already running
            if (updateTickerActive) {
                return;
            }
            updateTickerActive = true;

            // Ensure the handler is initialized
            if (labelUpdaterTickerHandler == null) {
                labelUpdaterTickerHandler = new Handler(Looper.getMainLooper());
            }

            labelUpdaterTickerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only proceed if the necessary components are available
                    if (batteryEngine == null || ble == null) {
                        return;
                    }

                    // The next run is posted only inside the 1000 ms branch and only when
                    // batteryEngine and ble exist. The interval is 2 s with the control screen
                    // open, 10 s otherwise, and unchanged in passthrough mode while the screen is
                    // closed.
                    long currentTimeMillis = System.currentTimeMillis();
                    // Safe duration since last update check to prevent rapid successive updates
                    long safeDurationMillis = 1000;

                    // Check if the board status needs to be requested
                    if (currentTimeMillis - lastTickerUpdateMillis >= safeDurationMillis) {
                        // Update the time of the last request
                        lastTickerUpdateMillis = currentTimeMillis;

                        bleExecutor.execute(() -> {
                            // Request the status, depending on the board version
                            if (!vars.chargieVersionType.contains("Founder")) {
                                if (ble == null) {
                                    return;
                                }
                                ble.sendString("AT+STAT", false, "labelUpdaterTickerRunnable");
                            } else {
                                if (ble == null) {
                                    return;
                                }
                                ble.sendString("AT+POWE?", false, "labelUpdaterTickerRunnable");
                            }
                        });

                        // Update temperature label
                        fn.shout("TEMPERATURE_LABEL", batteryEngine.getTemperature(vars.settings.useMetricSystem) + (vars.settings.useMetricSystem ? "°C" : "°F"));

                        // Adjust update interval based on the activity state
                        vars.tickerUpdateInterval = vars.isActivityControlActive ? 2000 : (!vars.settings.passthroughDataModeActive ? 10000 : vars.tickerUpdateInterval);

                        // Reschedule the Runnable with the current update interval
                        labelUpdaterTickerHandler.postDelayed(this, vars.tickerUpdateInterval);
                    }
                }
            }, 1000); // Initial delay of 1 second before the first execution
        } else {
            // If active is false, stop the ticker
            if (labelUpdaterTickerHandler != null) {
                labelUpdaterTickerHandler.removeCallbacksAndMessages(null);
                labelUpdaterTickerHandler = null;
            }
            updateTickerActive = false;
        }
    }

    // Register or unregister the GATT update receiver
    private void registerGattReceiver(boolean register) {
        if (register) {
            if (!isGattUpdateReceiverRegistered) {
                isGattUpdateReceiverRegistered = true;
                IntentFilter intentFilter = new IntentFilter();
                // Actions with no case in gattUpdateReceiver fall through the switch unhandled.
                String[] actions = {"ACTION_BLUETOOTH_OFF", "ACTION_BLUETOOTH_ON", "com.example.bluetooth.le.ACTION_GATT_CONNECTED",
                        "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED", "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED",
                        "com.example.bluetooth.le.ACTION_DATA_AVAILABLE", "TOTAL_FAILURES", "com.example.bluetooth.le.ACTION_GOT_CHARACTERISTICS"};
                for (String action : actions) {
                    intentFilter.addAction(action);
                }
                if (gattUpdateReceiver != null) {
                    try {
                        LocalBroadcastManager.getInstance(mContext).registerReceiver(gattUpdateReceiver, intentFilter);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (isGattUpdateReceiverRegistered) {
                isGattUpdateReceiverRegistered = false;
                if (mContext != null && gattUpdateReceiver != null) {
                    try {
                        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(gattUpdateReceiver);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Receives broadcasts (these are messages from the UI)
    private final BroadcastReceiver mChargeTrackerServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore everything while the engine is shutting down
            if (action == null || destroyInProgress) return;

            if (Objects.equals(action, "CHARGE_LIMIT")) {
                Log.i("ChargeWatcher", "Broadcast Received: CHARGE_LIMIT");

                // A missing extra gives -1, which skips the block below.
                vars.settings.chargeLimit = intent.getIntExtra("value", -1);
                if (vars.settings.chargeLimit > -1) {
                    // For 3 s after the last slider or toggle change, unexpected plug events and
                    // level and temperature re-evaluation are ignored while the board reacts. Each
                    // new change restarts the 3 s.
                    sliderMoved = true;
                    if (sliderMovedHandler == null) {
                        sliderMovedHandler = new Handler();
                    } else {
                        sliderMovedHandler.removeCallbacksAndMessages(null);
                    }
                    sliderMovedHandler.postDelayed(() -> {
                        sliderMoved = false;
                    }, 3000);
                    // turn it off if it was requested
                    if (vars.manualSwitchActive) {
                        vars.manualSwitchActive = false;
                        vars.manualSwitchPopupOn = false;
                        fn.shout("TOAST", mContext.getString(R.string.manual_switch_deactivated));
                    }

                    // new charge limit counts as disabling chargingScheduler
                    if (schedulerEngine != null) {
                        if (vars.chargingSchedulerActive) {
                            vars.chargingSchedulerActive = false;
                            fn.shout("TOAST", mContext.getString(R.string.top_up_disabled));
                        }
                        // also update next morning base level if the charging scheduler is enabled
                        if (vars.settings.chargingSchedulerEnabled && schedulerEngine.dayOfNextSchedule > -1) {
                            // Writes the new limit into the first entry of the next scheduled day,
                            // so it becomes that night's base level.
                            vars.settings.weekScheduleArray[schedulerEngine.dayOfNextSchedule].get(0).overnightLevel = vars.settings.chargeLimit;
                            fn.shout("TOAST", mContext.getString(R.string.next_scheduler_base_level_set_to) + vars.settings.chargeLimit + "%");
                            fn.shout("UI_CHARGE_LIMIT", vars.settings.chargeLimit);
                        }
                    }

                    // Runs before the hardware limiter is turned off below, so while the limiter
                    // is active this call returns without switching.
                    takeChargeAction("CHARGE_LIMIT receiver");
                    fn.appendLog("vars.hwLimiterActive: " + vars.hwLimiterActive);
                    if (vars.hwLimiterActive && ble != null) {
                        fn.appendLog("ChargeWatcher: Deactivating hardware limiter");
                        ble.sendString("AT+AUTO0", false, "CHARGE_LIMIT receiver");
                        vars.hwLimiterActive = false;
                        fn.shout("TOAST", mContext.getString(R.string.hardware_limiter_deactivated));
                        fn.shout("CONTROL_UI_UPDATE", vars.settings.chargeLimit); // make sure the seekbar is good
                    }

                    if (settingsManager == null) {
                        settingsManager = new SettingsManager(context);
                    }
                    settingsManager.saveSettings(vars.settings);
                    updateUILabels(lastChargingStatus, vars.settings.chargeLimit, vars.settings.allowedChargeDrop);
                }
            } else if (Objects.equals(action, "ANDROID_AUTO")) { // Android Auto Control Panel toggle
                vars.settings.passthroughDataModeActive = intent.getBooleanExtra("value", false);

                sliderMoved = true;
                if (sliderMovedHandler == null) {
                    sliderMovedHandler = new Handler();
                } else {
                    sliderMovedHandler.removeCallbacksAndMessages(null);
                }
                sliderMovedHandler.postDelayed(() -> {
                    sliderMoved = false;
                }, 3000);

                fn.appendLog("ChargeWatcher: Broadcast Received: ANDROID_AUTO: " + vars.settings.passthroughDataModeActive);
                // save for new state
                if (settingsManager == null) {
                    settingsManager = new SettingsManager(context);
                }
                settingsManager.saveSettings(vars.settings);

                // chargeWanted is called here for its result and its side effects on the target
                // and cause shown.
                updateUILabels(chargeWanted(), vars.settings.chargeLimit, vars.settings.allowedChargeDrop);

                if (!vars.chargieVersionType.contains("Founder")) { // Founder's boards are not sent the AAUT command
                    if (ble == null) {
                        return;
                    }
                    ble.sendString("AT+AAUT" + (vars.settings.passthroughDataModeActive ? "1" : "0"), false, "ANDROID_AUTO broadcast");
                }

            } else if (Objects.equals(action, "MANUAL_SWITCH_ACTIVE")) {
                // copy boolean value "value" passed from notification action to a persistent class in vars.  This way boolean is easily accessible from any class.
                vars.manualSwitchActive = intent.getBooleanExtra("value", false);
                if (!vars.manualSwitchActive) {
                    updateUILabels(chargeWanted(), vars.settings.chargeLimit, vars.settings.allowedChargeDrop);
                    takeChargeAction("MANUAL_SWITCH_ACTIVE ended");
                } else {
                    if (ble == null) {
                        return;
                    }
                    // Forces power on; while manualSwitchActive is set, takeChargeAction and the
                    // battery callbacks stand aside.
                    ble.sendString("AT+PIO21", false, "MANUAL_SWITCH_ACTIVE");
                    listener.notificationUpdate(mContext.getString(R.string.manual_switch_active), vars.manualSwitchActive ? mContext.getString(R.string.charging_enabled) : mContext.getString(R.string.charging_disabled));
                }
            } else if (Objects.equals(action, "SEND_STRING")) {
                // pass the given string on to the board
                String message = intent.getStringExtra("value");
                ble.sendString(message, false, "SEND_STRING");
            } else if (Objects.equals(action, "CONNECTION")) {
                // this broadcast will be true if user toggles on, false if toggles off.
                // current logic on disconnect is to destroy the service.
                boolean bWantConnected = intent.getBooleanExtra("value", false);
                // getBooleanExtra turns false if nothing is there. For disconnect/reconnect situations we will always pass a value true|false so fine like this.
                if (!bWantConnected) {
                    performIntendedBLEdisconnect("CONNECTION broadcast");
                    listener.onDestroy(); // this also includes a disconnect

                } else {
                    if (ble != null && activeDevice != null && activeDevice.getAddress() != null) {
                        try {
                            ble.connect(activeDevice.getAddress());
                        } catch (NullPointerException e) {
                            fn.appendLog("ChargeWatcher: NullPointerException: " + e.getMessage(), true);
                        }
                    } else {
                        listener.onDestroy();
                    }
                }
            } else if (Objects.equals(action, "SET_TEMPERATURE_THRESHOLD")) {
                // Decided afresh either way, so a cutoff lowered below the battery's temperature
                // switches charging off.
                takeChargeAction("SET_TEMPERATURE_THRESHOLD receiver");
            } else if (Objects.equals(action, "UPDATE_MY_LABELS")) {
                updateUILabels(batteryEngine.isChargingRaw(), vars.settings.chargeLimit, vars.settings.allowedChargeDrop);
            } else if (Objects.equals(action, "RECONNECT")) {
                performIntendedBLEdisconnect("RECONNECT broadcast");
                ble.connect(activeDevice.getAddress());
            } else if (Objects.equals(action, "DISCONNECT")) {
                listener.onDestroy(); // this also includes a disconnect
            } else if (Objects.equals(action, "START_SCHEDULER")) {
                setSchedulerEngineState(intent.getBooleanExtra("value", false));
            } else if (Objects.equals(action, "MANUAL_SWITCH_ON")) {
                vars.manualSwitchPopupOn = intent.getBooleanExtra("value", false);
                fn.appendLog("ChargeWatcher: MANUAL_SWITCH_ON: " + vars.manualSwitchPopupOn);
                if (!vars.manualSwitchActive) {
                    updateUILabels(chargeWanted(), vars.settings.chargeLimit, vars.settings.allowedChargeDrop);
                }
                fn.shout("CONTROL_UI_UPDATE", "manualSwitchPopupOn");
            } else if (Objects.equals(action, "TAKECHARGEACTION")) {
                takeChargeAction("TAKECHARGEACTION broadcast");
            } else if (Objects.equals(action, "TOTAL_FAILURES")) {
                // total failure reported, shut down
                fn.appendLog("TOTAL_FAIL received");
                listener.onDestroy();
            } else if (Objects.equals(action, "PONG_WATCHDOG")) {
                // Answers the watchdog ping by setting the flag it polls.
                vars.pongControlEngineReceived = true;
            }
        }
    };

    private void registerChargeTrackerServiceReceiver(boolean register) {
        // first sentry to a possible destroy action in process
        if (!vars.isControlEngineActive) {
            return;
        }
        if (register) {
            if (!isChargeTrackerServiceReceiverRegistered) {
                isChargeTrackerServiceReceiverRegistered = true;
                //Initialize intent filter for the receiver
                IntentFilter intentFilter = getChargeTrackerIntentFilter();
                // Register the receiver
                try {
                    LocalBroadcastManager.getInstance(mContext).registerReceiver(mChargeTrackerServiceReceiver, intentFilter);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    listener.onDestroy();
                }
            }
        } else {
            if (isChargeTrackerServiceReceiverRegistered) {

                isChargeTrackerServiceReceiverRegistered = false;

                // Unregister the receiver
                try {
                    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mChargeTrackerServiceReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private static IntentFilter getChargeTrackerIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // Actions listed here with no branch in the receiver are received and ignored.
        String[] actions = {"CHARGE_LIMIT", "ANDROID_AUTO", "UPDATE_MY_LABELS", "TOTAL_FAILURES", "START_SCHEDULER", "MANUAL_SWITCH_ACTIVE", "MANUAL_SWITCH_ON", "SEND_STRING", "CONNECTION", "SET_TEMPERATURE_THRESHOLD", "RECONNECT", "DISCONNECT", "SCHEDULER_LABEL", "PING_WATCHDOG", "TAKECHARGEACTION", "PONG_WATCHDOG"};
        for (String action : actions) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }


    private void performIntendedBLEdisconnect(String whyDisconnect) {
        if (ble != null) {
            if (ble.isConnected()) {
                fn.appendLog("ChargeWatcher: performIntendedBLEdisconnect", false);
                // Marks the coming disconnect as wanted so the receiver ends the engine instead of
                // scheduling reconnects. Nothing happens when already disconnected.
                vars.intendedDisconnect = true; //kill UI updaters now that connection has been intendedly destroyed
                ble.disconnect("performIntendedBLEdisconnect: " + whyDisconnect);
                ble.close();
                ble.cleanupConnection();
            }
        }
    }

    // Intended shutdown of Chargie. Will shut down everything
    public void destroy(String whyDestroy) {
        fn.shout("EXIT_SECONDARY_ACTIVITY", "true");
        fn.shout("EXIT_CONTROL_ACTIVITY", "true");
        fn.appendLog("ChargeWatcher starting onDestroy: " + whyDestroy, true);
        vars.capabilitiesRead = false;
        vars.initialRequestsSent = false;
        // Set first so battery callbacks, the UI receiver and takeChargeAction ignore everything
        // arriving during teardown.
        destroyInProgress = true;
        bleResponseProcessor = null;

        performIntendedBLEdisconnect("ControlEngine destroy");
        // Must run before the schedulerEngine teardown below, because setSchedulerEngineState
        // creates an engine when none exists.
        setSchedulerEngineState(false);

        // Now remove the battery listener right away so we don't get called back
        batteryEngine.removeListener(batteryStatusListener);

        if (schedulerEngine != null) {
            schedulerEngine.destroy();
            schedulerEngine = null;
            fn.appendLog("ChargeWatcher: Scheduler destroyed");

        }

        startUpdateTicker(false);
        // vars.isControlEngineActive is still true here; registerChargeTrackerServiceReceiver
        // returns early once it is false, so it is cleared only further down.
        registerChargeTrackerServiceReceiver(false);
        registerGattReceiver(false);
        registerBleServiceConnection(false);
        ControlEngineManager.getInstance().unregisterControlEngine(this);

        // empty handlers
        if (plugEventPowerStatePersistenceCheckerHandler != null) {
            plugEventPowerStatePersistenceCheckerHandler.removeCallbacksAndMessages(null);
            waitingForPowerEventConfirmation = false;
        }
        if (delayedReconnectionHandler != null) {
            delayedReconnectionHandler.removeCallbacksAndMessages(null);
        }
        if (checkPowerStateHandler != null) {
            checkPowerStateHandler.removeCallbacksAndMessages(null);
            checkPowerStateHandler = null;
        }
        if (reconnectHandler != null) {
            reconnectHandler.removeCallbacksAndMessages(null);
            reconnectHandler = null;
        }
        if (minuteTickerHandler != null) {
            minuteTickerHandler.removeCallbacksAndMessages(null);
            minuteTickerHandler = null;
        }
        if (sliderMovedHandler != null) {
            sliderMovedHandler.removeCallbacksAndMessages(null);
            sliderMovedHandler = null;
        }
        if (blipPowerHandler != null) {
            blipPowerHandler.removeCallbacksAndMessages(null);
            blipPowerHandler = null;
        }
        if (unpluggedPowerPollHandler != null) {
            unpluggedPowerPollHandler.removeCallbacksAndMessages(null);
            unpluggedPowerPollHandler = null;
        }

        // Waits at most 1 s for queued BLE sends, then drops the rest. On interrupt it also drops
        // them and restores the thread's interrupt flag.
        if (bleExecutor != null && !bleExecutor.isShutdown()) {
            bleExecutor.shutdown();
            try {
                if (!bleExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                    bleExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                bleExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }


        settingsManager = null;
        vars.isControlEngineActive = false;
        vars.capabilitiesRead = false;
        vars.isConnectionStable = false;
        vars.intendedDisconnect = true;
        // mContext is still needed here and is cleared only afterwards.
        vars.connectionStateText = mContext.getString(R.string.disconnected);
        vars.settings = new SettingsStruct(); // reset to default settings
        listener = null;
        ble = null;
        binder = null;
        mContext = null;
        fn.appendLog("ChargeWatcher destroyed", true);
    }

}
