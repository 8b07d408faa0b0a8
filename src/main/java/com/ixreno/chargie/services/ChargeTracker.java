/*
 * Runs as a foreground service that drives a Bluetooth LE power switch so the phone charges only
 * up to a chosen battery level. It binds the BluetoothLe service and sends text AT commands
 * through a one-at-a-time queue. It watches battery broadcasts and, from the charge limit,
 * hysteresis, temperature and a top-up schedule, decides whether the switch should be on or off.
 * It then checks that the phone's power state actually followed each command. Almost all state is
 * shared with other components through the AppState singleton held in vars and the BleController
 * helper. The usual order is: onCreate registers the receivers, onStartCommand calls reconnect,
 * binding leads to GATT connect and service discovery, probing confirms which charger is
 * connected, and then battery changes drive takeChargeAction.
 */
package com.ixreno.chargie.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ixreno.chargie.ActivityMain;
import com.ixreno.chargie.R;
import com.ixreno.chargie.misc.GattServiceNames;
import com.ixreno.chargie.singletons.AppState;
import com.ixreno.chargie.singletons.BleController;
import com.ixreno.chargie.workers.ConnectionWatchdogWorker;
import com.ixreno.chargie.workers.DelayedConnectionWorker;
import com.ixreno.chargie.workers.LEDsOffWorker;
import com.ixreno.chargie.workers.RestartTrackerWorker;
import com.ixreno.chargie.workers.WatchdogWorker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class ChargeTracker extends Service {
    /**
     * Name of the private SharedPreferences file that saveLastDevice writes the last charging and
     * last lamp device into; every other setting here is read from the default preferences
     * instead.
     */
    public String prefsName = "ChargiePrefs";
    private Context appContext;
    private BleController controller;
    private AppState vars;
    /**
     * The channel id is shared by the foreground notification and by showNotification; the channel
     * itself is created only in startForegroundNotification on Android O and later.
     */
    private String notificationChannelId = "chargieServiceChannel";
    /**
     * Null until BleServiceConnection.onServiceConnected runs, which is why sendString, bindBle
     * and disconnectBle check it before use.
     */
    private BluetoothLe bluetoothService;
    boolean txRxReady = false;
    /**
     * True from the bindService call until unbindService, so that bindBle(true) and bindBle(false)
     * each act only once per bind cycle.
     */
    private boolean bindRequested = false;
    private BroadcastReceiver gattUpdateReceiver = new GattReceiver();
    private ServiceConnection bleConnection = new BleServiceConnection();
    /**
     * Both are looked up from the same characteristic UUID in onServicesDiscovered and stay null
     * until then; sendString starts draining the queue only when both are set.
     */
    private BluetoothGattCharacteristic txCharacteristic, rxCharacteristic;
    /**
     * Set by reconnect when the mode is "manualMode". It makes startProbing jump straight to phase
     * 3 without the plug/unplug test, and it cancels one unexpected-plug restart in
     * onPowerChanged.
     */
    private boolean manualMode;
    private HandlerThread sendThread, sendCheckThread;
    /**
     * lastDataTime is stamped whenever a queued command is acknowledged; powerOnTime is stamped
     * when setPio asks for power on, so onPowerChanged can measure how long the charger took to
     * deliver power.
     */
    private long lastDataTime, powerOnTime;
    private int autoConnectDelay;
    private Handler sendHandler, sendTimeoutHandler, screenHandler, sliderHandler, chartHandler;
    /**
     * True from sendNext until GattReceiver sees an acknowledging response; only then does a
     * response cancel the 2 s send timeout and pull the next command.
     */
    private boolean awaitingResponse = false;
    /**
     * Set whenever this class itself unbinds or disconnects, so that the GATT disconnect broadcast
     * that follows is not treated as a lost link and does not trigger a reconnect.
     */
    private boolean intentionalDisconnect = false;
    private BroadcastReceiver batteryReceiver = new BatteryReceiver();
    private BroadcastReceiver commandReceiver = new CommandReceiver();
    /**
     * True while sendNext is cycling through vars.commandQueue; sendString kicks off a new cycle
     * only when this is false, so two cycles never run at once.
     */
    private boolean sendingQueue = false;
    /**
     * Set once by the first onStartCommand so later start requests do not reconnect again; the 200
     * ms current-polling loop reschedules itself only while this is true.
     */
    boolean started = false;
    /**
     * Cleared on GATT connect and set when services are discovered; the 5 s check posted on
     * connect queues a restart if it is still false.
     */
    private boolean servicesDiscovered = false;
    private int waitForPowerState = 0; // 1 means we expect this to plug, -1 means we expect unplug
    /**
     * commandRetries counts PIO re-toggle attempts inside scheduleCommandCheck; sendRetries counts
     * consecutive 2 s send timeouts and is reset by every acknowledged response.
     */
    private int commandRetries, sendRetries;
    private boolean bleServiceConnected;
    /**
     * Set by reconnect for mode "taskKilled"; like manualMode, it makes the next unexpected plug
     * event be consumed instead of causing a restart.
     */
    private boolean taskKilled;
    /**
     * Written by every shouldCharge call; updateStatus replaces its message with the temperature
     * warning while this is true.
     */
    private boolean overTemperature;
    /**
     * True during the grace delay after an unexpected unplug; while it is set, an unexpected plug
     * event does not queue a restart.
     */
    private boolean unpluggedPending;
    /**
     * True from reconnect until services are found, probing confirms, or the BLE service
     * disconnects. While true, automatic reconnects on GATT disconnect are suppressed, and an
     * unplug keeps the connection.
     */
    private boolean reconnecting;
    /**
     * probePhase is 0 when idle and 1 to 3 while runProbePhase is testing the charger, and
     * onPowerChanged dispatches on it. The two calibration counts, when zero, make the next
     * calibration point in parseResponse start a fresh list.
     */
    private int voltCalibrationCount, ampCalibrationCount, probePhase;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means nothing can bind to this service; it is driven only through start
        // intents and the broadcasts listed in commandIntentFilter.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        controller = BleController.getInstance();
        vars = AppState.getInstance();
        //enable bt
        if (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("AUTO_BT_ENABLE", true)) {
            controller.setBluetoothEnabled(true);
        }
        // PluggedReceiverService and this tracker hand control back and forth; the tracker stops
        // it here, and restartService starts it again when the tracker gives up.
        if (controller.isServiceRunning(PluggedReceiverService.class)) {
            stopService(new Intent(appContext, PluggedReceiverService.class));
        }
        sendThreadStart();
        controller.log("ServiceChargeTracker started");
        // The GATT and command receivers are registered as not exported, so only broadcasts from
        // inside this app reach them.
        ContextCompat.registerReceiver(this, gattUpdateReceiver, gattIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        // ACTION_BATTERY_CHANGED is a sticky system broadcast, so BatteryReceiver gets the current
        // battery state right after registration and then on every change.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        ContextCompat.registerReceiver(this, commandReceiver, commandIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The poll retry ceiling is read once per service start, with a default of 10;
        // tryNextCharger compares vars.pollRetries against it.
        vars.maxPollRetries = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("MAX_CONNECTION_RETRIES", 10);
        // Starts every service instance with an empty command queue; commands queued before this
        // point would be lost.
        vars.commandQueue = new ArrayList<>();
        startWattPolling();
        controller.isScreenOn(appContext);
        // The screen receiver is registered only for devices with capability 128;
        // unregisterReceivers tolerates it being absent.
        registerScreenReceiver();
    }

    /**
     * Posts one sample at once and then one every 60 s, adding the current watts to
     * vars.wattHistory and telling the UI to redraw. The chain stops as soon as
     * connectionConfirmed is false on a run, and probe phase 3 calls this again to start a new
     * chain.
     */
    public void startChartUpdaters() {
        chartHandler = new Handler();
        chartHandler.post(new Runnable() {
            @Override
            public void run() {
                if (vars.connectionConfirmed) {
                    vars.wattHistory.add(vars.watts);
                    controller.broadcastBoolean("UPDATECHART", "value", true);
                    chartHandler.postDelayed(this, 60000);
                }
            }
        });
    }

    /**
     * Runs after a CAPA response. With capability 256 the device is asked for its Android Auto
     * state (only if it also has capability 1); without 256 the local vars.androidAuto setting is
     * pushed instead. With capability 4 and without 256, the stored low power, high power and
     * retry values are pushed too. Every command goes through the queue in order.
     */
    private void sendCapabilityQuery() {
        String capaString;
        if (controller.hasCapability(256)) {
            if (controller.hasCapability(1)) {
                capaString = "AT+AAUT?";
                sendString(capaString, true, false, "CAPA response");
            }
        } else {
            capaString = "AT+AAUT" + (vars.androidAuto ? "1" : "0");
            sendString(capaString, true, false, "CAPA response");
        }
        if (controller.hasCapability(4)) {
            if (!controller.hasCapability(256)) {
                capaString = "AT+LPWR" + vars.lowPower;
                sendString(capaString, true, false, "CAPA response");
                capaString = "AT+HPWR" + vars.highPower;
                sendString(capaString, true, false, "CAPA response");
                capaString = "AT+RETR" + vars.retryCount;
                sendString(capaString, true, false, "CAPA response");
            }
            // With capability 128 and the screen off, the LED stealth preference is applied right
            // away instead of waiting for the screen-off timer.
            if (controller.hasCapability(128)) {
                if (!controller.isScreenOn(appContext)) {
                    controller.setStealthMode(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("LED_STEALTH_MODE", false));
                }
            }
        }
    }

    /**
     * Takes the head of the queue, writes it directly with queue=false, removes it and arms the 2
     * s send timeout. The next command is sent either by GattReceiver 100 ms after an
     * acknowledgement or by the timeout, so at most one command is in flight.
     */
    private void sendNext(String origin) {
        controller.log("queue: " + vars.commandQueue);
        if (!vars.commandQueue.isEmpty()) {
            sendingQueue = true;
            awaitingResponse = true;
            sendString(vars.commandQueue.get(0), false, false, "sendNext: " + origin);
            vars.commandQueue.remove(0);
            scheduleSendTimeout();
        } else {
            sendingQueue = false;
            cancelSendTimeout();
            controller.log("sendNext: buffer empty");
        }
    }

    /**
     * With queue true, the command is appended (or put first when front is true) and draining
     * starts if the link is ready. With queue false, it is written straight to the characteristic,
     * which only sendNext does. When the direct write cannot be made, the method falls back to
     * reconnecting.
     */
    private void sendString(String c, boolean queue, boolean front, String origin) {
        if (queue) {
            if (front) {
                vars.commandQueue.add(0, c);
            } else {
                vars.commandQueue.add(c);
            }
            // Collapses two identical commands at the tail: a queue of [A, B] that receives B
            // stays [A, B]. Only the last two entries are compared, so when front is true the new
            // head entry is not checked.
            if (vars.commandQueue.size() > 1) {
                if (vars.commandQueue.get(vars.commandQueue.size() - 1).equals(vars.commandQueue.get(vars.commandQueue.size() - 2))) {
                    vars.commandQueue.remove(vars.commandQueue.size() - 1);
                }
            }
            // Commands queued before the characteristics exist wait in the queue until a later
            // sendString call finds both characteristics set.
            if (txCharacteristic != null &&
                    rxCharacteristic != null &&
                    !sendingQueue
            ) {
                sendNext("sendString(starting queue)");
            }
        } else {
            if (vars.bleConnected && bluetoothService != null) {
                if (bluetoothService.isBluetoothEnabled()) {
                    long start = System.currentTimeMillis();
                    boolean error;
                    int retries = 0;
                    // Any Throwable from the write counts as a failed attempt. The loop retries
                    // immediately, with no pause, up to 10 times or until 10 s have passed,
                    // whichever comes first.
                    do {
                        error = false;
                        try {
                            controller.log("sent: " + c + ", origin: " + origin);
                            txCharacteristic.setValue(c.getBytes());
                            bluetoothService.writeCharacteristic(txCharacteristic);
                            // Notifications on the rx characteristic are enabled again after every
                            // write.
                            bluetoothService.setCharacteristicNotification(rxCharacteristic, true);
                        } catch (Throwable ex) {
                            error = true;
                            controller.log("send err");
                            controller.setStatusText("please wait...");
                            retries++;
                        }
                    } while (error && (System.currentTimeMillis() - start < 10000) && retries < 10);
                    if (!error) {
                        return;
                    }
                    // A write that still fails after the retries drops the link and starts a fresh
                    // scan-mode reconnect.
                    reconnect("scanMacMode", "sendString nullPointerException");
                } else {
                    // Connected but with the adapter off: the connection is marked invalid and
                    // torn down, and a reconnect is started.
                    vars.setConnectionValid(false);
                    disconnectBle("sendstring");
                    vars.linkReady = false;
                    reconnect("scanMacMode", "faulty Bluetooth Connection");
                }
            } else {
                // Not connected but with vars.linkReady set, the command is silently dropped;
                // otherwise a reconnect is started, but only when the adapter is on.
                if (vars.linkReady) {
                    return;
                }
                if (bluetoothService != null) {
                    if (bluetoothService.isBluetoothEnabled()) {
                        Log.d("TrackerService", "Restarted from sendstring");
                        reconnect("scanMacMode", "sendString mBluetoothLeService.isBluetoothEnabled ()");
                    }
                }
            }
        }
    }

    /**
     * Always switches to work mode 1 first, even when activating, then drives the switch output.
     * It ends any probe or charger search and cancels lamp-mode work. With save true, the device
     * list is persisted for the current MAC.
     */
    private void setLampActive(boolean active, boolean save) {
        setWorkMode(1);
        vars.lampMode = true;
        Log.d("TrackerService", "lamp active = " + vars.lampActive);
        setPio(active, "setLampActive");
        vars.searchChargerMode = false;
        vars.probing = false;
        cancelWorkByTag("lamp mode");
        controller.setStatusText(getString(R.string.strWarningSwitchMode));
        if (save) {
            controller.saveDevices(vars.devices, vars.currentMac());
        }
    }

    /**
     * In charge mode (workMode 0), a request that differs from the current charging state records
     * which power event to expect. For example, with charging false, setPio(true) sets
     * waitForPowerState to 1 and stamps powerOnTime for onPowerChanged. If the request matches the
     * current state, the earlier expectation is left unchanged; in other modes it is cleared.
     */
    private void setPio(boolean on, String origin) {
        if (on != vars.charging) {
            if (vars.workMode == 0) { //charge mode
                if (on) {
                    waitForPowerState = 1;
                    powerOnTime = System.currentTimeMillis();
                } else {
                    waitForPowerState = -1;
                }
            } else {
                waitForPowerState = 0;
            }
        }
        controller.log("setPIO: waitForPowerState = " + waitForPowerState + " origin: " + origin);
        // AT+PIO21 turns the switch output on and AT+PIO20 turns it off; both are queued behind
        // earlier commands.
        sendString(on ? "AT+PIO21" : "AT+PIO20", true, false, "setPIO2: " + origin);
        // With ANDROID_AUTO_BLIP enabled, turning on in Android Auto mode queues AT+PIO30 ahead of
        // the AT+PIO31 queued just below, so that output goes off and then on.
        if (controller.hasCapability(1) && PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("ANDROID_AUTO_BLIP", false)) {
            if (vars.androidAuto && on && !vars.probing) {
                if (controller.hasCapability(1)) {
                    sendString("AT+PIO30", true, false, "setPIO30");
                }
            }
        }
        // The second output follows vars.androidAuto, except during probing, when it is always set
        // to 0, and only on devices with capability 5.
        if (vars.androidAuto && !vars.probing) {
            if (controller.hasCapability(5)) {
                sendString("AT+PIO31", true, false, "Setpio1: " + origin);
            }
        } else {
            if (controller.hasCapability(5)) {
                sendString("AT+PIO30", true, false, "Setpio0: " + origin);
            }
        }
        controller.log("workMode = " + vars.workMode);
    }

    /**
     * A power of 0 is sent and stored as 1. The value is also echoed to the UI through
     * SET_TX_POWER_UI.
     */
    private void setTxPower(int value) {
        if (value == 0) {
            value = 1;
        }
        sendString("AT+POWE" + value, true, false, "setTXpower");
        vars.txPower = value;
        controller.broadcastInt("SET_TX_POWER_UI", "value", value);
    }

    /**
     * Work mode 0 is charge mode; it records the current device as the last charging device and
     * queues the BEFC/AFTC settings, where STOP_CHARGING_BT_DROP picks the BEFC value. Any other
     * mode records the last lamp device. Both keys are saved on every call.
     */
    private void setWorkMode(int value) {
        vars.workMode = value;
        if (value == 0) {
            vars.lastChargingDevice = vars.currentMac();
            String btString = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("STOP_CHARGING_BT_DROP", false) ? "AT+BEFC000" : "AT+BEFC3FF";
            sendString(btString, true, false, "setWorkMode");
            sendString("AT+AFTC3FF", true, false, "setWorkMode");
        } else {
            vars.lastLampDevice = vars.currentMac();
        }
        saveLastDevice("LAST_CHARGING_DEVICE", vars.lastChargingDevice);
        saveLastDevice("LAST_LAMP_DEVICE", vars.lastLampDevice);
    }

    /**
     * Schedules ConnectionWatchdogWorker with 5 as its delay argument; this runs whenever the
     * device sends a WDOG response.
     */
    private void enqueueConnectionWatchdog() {
        ConnectionWatchdogWorker.schedule(true, 5, appContext);
    }

    /**
     * The delay is AUTOCONNECT_DELAY (default 8000 ms, minimum 5000) plus vars.powerOnDelay
     * clamped to 2000..14000. For example, the default 8000 with a measured power-on delay of 1000
     * gives 8000 + 2000 = 10000 ms before DelayedConnectionWorker runs. The clamp also writes the
     * bounded value back into vars.powerOnDelay.
     */
    private void startDelayedConnection() {
        autoConnectDelay = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("AUTOCONNECT_DELAY", 8000);
        if (autoConnectDelay < 5000) {
            autoConnectDelay = 5000;
        }
        if (vars.powerOnDelay > 14000) {
            vars.powerOnDelay = 14000;
        } else if (vars.powerOnDelay < 2000) {
            vars.powerOnDelay = 2000;
        }
        autoConnectDelay += (int) vars.powerOnDelay;
        controller.log("vars.powerOnDelay:" + vars.powerOnDelay);
        cancelWorkByTag("starting delayedConnectionDetector");
        DelayedConnectionWorker.schedule(true, autoConnectDelay, appContext);
    }

    /**
     * Hands control back to PluggedReceiverService: any running instance is stopped repeatedly
     * until isServiceRunning reports it gone, a fresh one is started, and this tracker stops
     * itself.
     */
    private void restartService() {
        cancelCommandCheck();
        while (isServiceRunning(PluggedReceiverService.class))
            stopService(new Intent(getApplicationContext(), PluggedReceiverService.class));
        startService(new Intent(getApplicationContext(), PluggedReceiverService.class));
        stopSelf();
    }

    /**
     * Runs only while the connection is not yet confirmed. In manual mode it skips the physical
     * test and confirms at once. Otherwise the probe starts at phase 2 when already charging
     * (switch off and expect an unplug) or at phase 1 when not (switch on and expect a plug).
     */
    private void startProbing() {
        if (!vars.connectionConfirmed) {
            int step;
            probePhase = 0;
            if (manualMode) {
                step = 3;
                cancelCommandCheck();
                // In manual mode the current MAC is added to the device list and saved, so a
                // manually chosen device is remembered like a probed one.
                if (vars.devices != null) {
                    controller.addDevice(vars.currentMac(), vars.devices);
                    vars.devices = vars.devices;
                }
                controller.log("manualMode=true");
                controller.setStatusText("manual connection");
                updateStatus();
                controller.saveDevices(vars.devices, vars.deviceAddress);
            } else {
                controller.log("starting probing \"" + vars.deviceName + "\" at " + vars.currentMac());
                controller.setStatusText(getString(R.string.strTestingPhysicalConnection) + "\n" + vars.deviceName + "@" + vars.currentMac());
                // Arms DelayedConnectionWorker as the time limit for the probe step that follows.
                startDelayedConnection();
                step = vars.charging ? 2 : 1;
            }
            runProbePhase(step);
        }
    }

    /**
     * Replaces both worker threads, quitting any earlier ones first, so calling this twice does
     * not leave an old looper running.
     */
    private void sendThreadStart() {
        if (sendThread != null) {
            sendThread.quitSafely();
        }
        sendThread = new HandlerThread("sendStringThread");
        sendThread.start();
        sendHandler = new Handler(sendThread.getLooper());
        if (sendCheckThread != null) {
            sendCheckThread.quitSafely();
        }
        sendCheckThread = new HandlerThread("sendStringCheckThread");
        sendCheckThread.start();
    }

    /**
     * Evaluates shouldCharge and drives the switch accordingly, unless vars.hwEnabled is set (it
     * comes from the AUTO response). With delay true, in charge mode, with a device address and
     * not searching, scheduleCommandCheck then verifies that the phone's charging state followed.
     */
    private void takeChargeAction(boolean delay) {
        boolean newPioState = shouldCharge();
        if (!vars.hwEnabled) {
            setPio(newPioState, "takeChargeAction");
            if (delay &&
                    !vars.searchChargerMode && vars.deviceAddress != null && vars.workMode == 0) {
                scheduleCommandCheck(newPioState);
            }
            updateStatus();
        }
    }

    /**
     * Steps through vars.devices one per call; each wrap back to index 0 adds one to
     * vars.pollRetries. With 3 devices and maxPollRetries 10, the first call starts at index 0,
     * wraps happen on calls 4, 7 and so on, and pollRetries reaches 11 on call 34, when the search
     * gives up.
     */
    private void tryNextCharger() {
        cancelWorkByTag("try next chargie");
        if (!vars.connectionConfirmed && vars.devices != null) {
            if (!vars.searchChargerMode) {
                vars.searchChargerMode = true;
                vars.pollRetries = 0;
                vars.currentScannedMacId = 0;
                vars.scannedName = vars.currentName();
                vars.lastChargingDevice = vars.currentMac();
                waitForPowerState = 0;
            } else {
                vars.currentScannedMacId++;
                if (vars.currentScannedMacId >= vars.devices.size()) {
                    vars.currentScannedMacId = 0;
                    vars.pollRetries++;
                    controller.log("vars.sPollRetries=" + vars.pollRetries);
                }
            }
            controller.log("vars.currentScannedMacID " + vars.currentScannedMacId);
            // Giving up drops the link, shows the plug-in message, turns Bluetooth off if
            // AUTO_BT_DISABLE is set, and hands control back to PluggedReceiverService.
            if (vars.pollRetries > vars.maxPollRetries) {
                vars.searchChargerMode = false;
                if (vars.bleConnected) {
                    disconnectBle("vars.maxPollRetries");
                }
                if (bindRequested) {
                    bindBle(false);
                }
                controller.setConnectionText(getString(R.string.disconnected));
                updateConnectionState(false);
                controller.setStatusText(getString(R.string.strYouMayPlugIn));
                showNotification(getString(R.string.strYouMayPlugIn));
                vars.toppingUp = false;
                if (controller.getBooleanSetting("AUTO_BT_DISABLE", false)) {
                    controller.setBluetoothEnabled(false);
                }
                waitForPowerState = 0;
                reconnecting = false;
                restartService();
                cancelWorkByTag("vars.maxPollRetries");
                vars.searchChargerMode = false;
            } else {
                // A failing device lookup is only logged; the reconnect below still runs with
                // whatever device is currently selected.
                try {
                    controller.selectDevice(vars.devices.get(vars.currentScannedMacId));
                } catch (Throwable ex) {
                    controller.log("scanner error:" + ex.getMessage());
                }
                String status = " " + getString(R.string.strNotInRange);
                // The status reads "found but not plugged" only when the link is up and the probe
                // had reached phase 2, meaning the power never dropped after the switch turned
                // off.
                if (vars.bleConnected) {
                    if (probePhase == 2) {
                        status = " " + getString(R.string.strFoundButNotPlugged);
                    }
                }
                if (vars.scannedName != null) {
                    controller.broadcastString("CONNECTION_STATUS_UPDATE", "state", vars.scannedName + status);
                    String attemptText = getString(R.string.strTrying);
                    if (vars.scannedName.equals(vars.deviceName)) {
                        attemptText = getString(R.string.strRetrying);
                    }
                    controller.setStatusText(attemptText + " " + vars.deviceName + ",\r\nMAC: " + vars.currentMac() + "...");
                }
                waitForPowerState = 0;
                probePhase = 0;
                vars.probing = false;
                reconnect("scanMacMode", "poll scanner");
            }
        }
    }

    /**
     * Each unregister has its own try block, so a receiver that was never registered (the screen
     * receiver without capability 128) does not stop the others from being removed.
     */
    private void unregisterReceivers() {
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Throwable ex) {
            controller.log("onDestroy: could not unregister mPowerBroadcastReceiver");
        }
        try {
            unregisterReceiver(commandReceiver);
        } catch (Throwable ex) {
            controller.log("onDestroy: could not unregister mChargeTrackerServiceReceiver");
        }
        try {
            unregisterReceiver(gattUpdateReceiver);
        } catch (Throwable ex) {
            controller.log("onDestroy: could not unregister mGattUpdateReceiver");
        }
        try {
            unregisterReceiver(screenReceiver);
        } catch (Throwable ex) {
            controller.log("onDestroy: could not unregister screenSenseReceiver");
        }
    }

    /**
     * Builds the status text while no charger search is running, and pushes it to the UI and the
     * notification only when vars.isConnected(). The temperature warning, when set, replaces any
     * other message.
     */
    private void updateStatus() {
        if (!vars.searchChargerMode) {
            String message = "";
            if (vars.connectionConfirmed) {
                if (vars.charging) {
                    if (vars.getTargetLevel() > vars.getCurrentLevel()) {
                        if (vars.workMode == 0) {
                            // For example, with a target of 80 and a current level of 65 in charge
                            // mode, the text is the charging string followed by "15%" and the
                            // to-go string. Top-up details are appended when a top-up is
                            // scheduled.
                            message = getString(R.string.strCharging) + ", " + (vars.getTargetLevel() - vars.getCurrentLevel()) + "% " + getString(R.string.strToGo);
                            if (vars.topUpScheduled) {
                                message += "\n" + String.format("Top up to %s\nscheduled for %s", vars.topUpLevel + "%", vars.topUpTime);
                            }
                        } else {
                            message = getString(R.string.strManuallySwitched);
                        }
                    }
                    if (vars.toppingUp) {
                        message = getString(R.string.strToppingUpTo) + " " + vars.topUpLevel + "%...";
                    }
                } else {
                    // Not charging and below chargeLimit minus hysteresis means the phone may be
                    // plugged in, though "please wait" is shown while the slider was just moved or
                    // a probe runs. At or above that level, with target 80 and hysteresis 5, the
                    // text reads discharging down to 80 - 5 - 1 = 74%.
                    if (vars.batteryLevel < vars.chargeLimit - vars.getHysteresis()) {
                        message = getString((vars.sliderMoved || vars.probing) ? R.string.strPleaseWait : R.string.strYouMayPlugIn);
                    } else {
                        message = getString(R.string.strDischargingDownTo) + " " + (vars.getTargetLevel() - vars.getHysteresis() - 1) + "%";
                        if (vars.topUpScheduled) {
                            message += "\n" + String.format("Top up to %s\nscheduled for %s", vars.topUpLevel + "%", vars.topUpTime);
                        }
                    }
                }
            } else {
                if (!vars.charging) {
                    message = getString(R.string.strUnplugged);
                }
            }
            if (overTemperature) {
                message = getString(R.string.strBatteryTemperatureExceeds);
            }
            if (vars.isConnected()) {
                controller.setStatusText(message);
                showNotification(vars.isConnected() ? getString(R.string.connectedTo) + " " + vars.currentName() + ".\r\n" + message : getString(R.string.disconnected));
            }
        }
    }

    /**
     * Uses notification id 10, the same id as the foreground notification, so it replaces that
     * notification's text rather than adding a new one. Nothing is shown when
     * SHOW_LOCKSCREEN_NOTIFICATIONS is off.
     */
    private void showNotification(String message) {
        if (controller.getBooleanSetting("SHOW_LOCKSCREEN_NOTIFICATIONS", true)) {
            Intent notificationIntent = new Intent(this, ActivityMain.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    appContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
            );
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, notificationChannelId);
            notificationBuilder.setContentTitle(getResources().getString(R.string.notification_title));
            notificationBuilder.setContentText(message + ". ");
            notificationBuilder.setSmallIcon(R.drawable.ic_battery_color);
            notificationBuilder.setContentIntent(pendingIntent);
            Notification notification = notificationBuilder.build();
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.notify(10, notification);
            }
        }
    }

    /**
     * Binding starts BluetoothLe and leads to BleServiceConnection, which connects to
     * vars.deviceAddress. Unbinding first disconnects the GATT link if it is not already
     * disconnected and closes it; errors from either step are only logged.
     */
    private void bindBle(boolean enable) {
        if (enable) {
            if (!bindRequested) {
                Intent gattServiceIntent = new Intent(appContext, BluetoothLe.class);
                try {
                    bindService(gattServiceIntent, bleConnection, BIND_AUTO_CREATE);
                } catch (Throwable ex) {
                    controller.log("err: bindBLE bindService: " + ex.getMessage());
                }
                bindRequested = true;
                intentionalDisconnect = false;
            }
        } else {
            if (bindRequested) {
                if (bluetoothService != null) {
                    try {
                        vars.connectionConfirmed = false;
                        if (bluetoothService.connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                            bluetoothService.disconnect();
                        }
                        bluetoothService.close();
                    } catch (Throwable ex) {
                        controller.log("bindBLE mBluetoothLeService.close: " + ex.getMessage());
                    }
                }
                try {
                    unbindService(bleConnection);
                } catch (Throwable ex) {
                    controller.log("bindBle: unbindService error");
                }
                // Marks the coming GATT disconnect broadcast as intended, so GattReceiver does not
                // reconnect in response.
                intentionalDisconnect = true;
                bindRequested = false;
            }
        }
    }

    private void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    /**
     * Applies three rules in turn: a scheduled top-up can raise the limit, the limit with
     * hysteresis decides, and an over-temperature reading vetoes charging. The result is true when
     * the switch should be on.
     */
    private boolean shouldCharge() {
        int chargeLimit = vars.chargeLimit;
        String guiString = PreferenceManager.getDefaultSharedPreferences(appContext).getString("MAXIMUM_CHARGING_TEMPERATURE", "60");
        // MAXIMUM_CHARGING_TEMPERATURE is stored as a string (default "60") and compared in
        // whichever unit IMPERIAL_UNITS selects.
        double guiTempFloat = Double.parseDouble(guiString);
        controller.log("vars.sChargeLimit=" + vars.chargeLimit);
        boolean limitOK = false;
        if (vars.topUpScheduled) {
            if (vars.connectionConfirmed) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Date date = Calendar.getInstance().getTime();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                    String strDate = dateFormat.format(date);
                    controller.log("vars.sliderMoved=" + vars.sliderMoved);
                    controller.log("vars.toppingUp=" + vars.toppingUp);
                    if (!vars.sliderMoved) {
                        // A top-up level of -1 means not yet set; it is filled from TOPUP_LEVEL,
                        // default 100.
                        if (vars.topUpLevel == -1) {
                            vars.topUpLevel = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("TOPUP_LEVEL", 100);
                        }
                        if (!vars.toppingUp) {
                            // Topping up starts when the difference between the current and
                            // scheduled toMinutes values lies between 0 and TOPUP_DELAY (default
                            // 60) and the battery is below the top-up level. A difference of 20
                            // starts it; a negative difference, or one of 61, does not.
                            int timediff = controller.toMinutes(strDate) - controller.toMinutes(vars.topUpTime);
                            controller.log("timediff=" + timediff);
                            if (timediff >= 0 && timediff <= PreferenceManager.getDefaultSharedPreferences(appContext).getInt("TOPUP_DELAY", 60)) {
                                if (vars.batteryLevel < vars.topUpLevel) { //topping up
                                    controller.log("topup started at " + strDate);
                                    vars.toppingUp = true;
                                    chargeLimit = vars.topUpLevel;
                                    limitOK = true;
                                }
                            }
                        } else {
                            chargeLimit = vars.topUpLevel;
                            limitOK = true;
                        }
                        // Topping up ends only when the level equals topUpLevel exactly; the
                        // normal limit then applies again.
                        if (vars.batteryLevel == vars.topUpLevel && vars.toppingUp) {
                            vars.toppingUp = false;
                            chargeLimit = vars.chargeLimit;
                            controller.setStatusText("Your device has been topped up.\nScheduler canceled.");
                            limitOK = false;
                        }
                    }
                }
            }
        }
        // Hysteresis stops the switch from flapping. With limit 80 and hysteresis 5, charging
        // continues up to 79%. Once charging has stopped, it restarts only below 75%.
        if ((vars.charging && vars.batteryLevel < chargeLimit) ||
                (!vars.charging && vars.batteryLevel < (chargeLimit - vars.getHysteresis()))) {
            limitOK = true;
        }
        // The battery temperature is in Celsius; with IMPERIAL_UNITS it is converted, so 40
        // becomes 40 * 9 / 5 + 32 = 104 before being compared with the threshold.
        double imperialTemperature = vars.batteryTemperature;
        if (controller.getBooleanSetting("IMPERIAL_UNITS", false)) {
            imperialTemperature = (vars.batteryTemperature * (9.0 / 5.0)) + 32;
        }
        overTemperature = false;
        if (imperialTemperature >= guiTempFloat) {
            limitOK = false;
            overTemperature = true;
        }
        return limitOK;
    }

    /**
     * Checks, 8000 ms plus vars.powerOnDelay later, that vars.charging matches the state just
     * requested; a power-on delay of 3000 gives an 11 s check. A mismatch toggles the switch the
     * opposite way and back, then checks again every 8 s. Because the test is commandRetries <=
     * maxCommandRetries, up to maxCommandRetries + 1 retries run before a reconnect.
     */
    private void scheduleCommandCheck(final boolean setState) {
        vars.checkCommandExecuting = true;

        controller.log("vars.checkCommandExecuting looking for " + setState);
        cancelCommandCheck();
        vars.commandCheckHandler = new Handler();
        vars.commandCheckHandler.postDelayed(new Runnable() {
            public void run() {

                // Once vars.stopRequested is set, a pending check does nothing and does not
                // reschedule.
                if (!vars.stopRequested) {
                    if (vars.charging != setState) {
                        vars.commandFailures += 1;
                        vars.checkCommandExecuting = false;
                        controller.log("restarted from checkIfCommandExecuted");
                        cancelWorkByTag("checkIfCommandExecuted");
                        controller.setStatusText("last command not executed,\r\nretrying...");
                        if (commandRetries <= vars.maxCommandRetries &&
                                vars.bleConnected) {
                            commandRetries += 1;
                            if (setState) {
                                controller.setStatusText("OFF -> ON not done,\r\nattempt #" + commandRetries + "...");
                                // On the attempt where commandRetries equals maxCommandRetries,
                                // AT+PIO30 is pushed to the front of the queue before the
                                // re-toggle.
                                if (commandRetries == vars.maxCommandRetries && vars.androidAuto && !vars.probing) {
                                    if (controller.hasCapability(1)) {
                                        sendString("AT+PIO30", true, true, "setPIO30");
                                    }
                                }
                                setPio(false, "checkIfCommandExecuted");
                                setPio(true, "checkIfCommandExecuted");
                            } else {
                                controller.setStatusText("ON -> OFF not done,\r\nattempt #" + commandRetries + "...");
                                if ((commandRetries == vars.maxCommandRetries) && (controller.hasCapability(1))) {
                                    sendString("AT+PIO30", true, true, "setPIO30");
                                }
                                setPio(true, "checkIfCommandExecuted");
                                setPio(false, "checkIfCommandExecuted");
                            }
                            vars.commandCheckHandler.postDelayed(this, 8000);
                        } else {
                            reconnect("scanMacMode", "command not executed");
                            controller.setStatusText("restarting BLE connection...");
                            vars.commandCheckHandler.removeCallbacksAndMessages(this);
                        }
                    } else {
                        controller.log("vars.checkCommandExecuting " + setState + " OK");
                        vars.checkCommandExecuting = false;
                        commandRetries = 0;
                        vars.commandFailures = 0;
                        manualMode = false;
                        vars.commandCheckHandler.removeCallbacks(this);
                    }

                }
            }
        }, 8000 + vars.powerOnDelay);
    }

    /**
     * Each command sent by sendNext gets 2 s for an acknowledgement. A timeout moves on to the
     * next command. After 10 timeouts in a row with no acknowledgement in between, the link is
     * silently rebuilt in manual mode.
     */
    private void scheduleSendTimeout() {
        cancelSendTimeout();
        sendTimeoutHandler = new Handler();
        sendTimeoutHandler.postDelayed(new Runnable() {
            public void run() {
                if (sendRetries >= 10) {
                    sendRetries = 0;
                    reconnect("manualMode", "silent reconnect");
                } else {
                    sendRetries++;
                    sendNext("send timeout, moving on...");
                }
            }
        }, 2000);
    }

    private void cancelSendTimeout() {
        if (sendTimeoutHandler != null) {
            sendTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    private void cancelCommandCheck() {
        if (vars.commandCheckHandler != null) {
            vars.commandCheckHandler.removeCallbacksAndMessages(null);
        }
    }

    private void cancelWorkByTag(String tag) {
        WorkManager.getInstance(appContext).cancelAllWorkByTag(tag);
    }

    /**
     * Looks for a GATT service whose looked-up name is one of the five listed, and takes the tx/rx
     * characteristics from it. Capabilities are preset to 423, or to 0 for the two Founder names,
     * until a CAPA response replaces them. Once the characteristics are found, probing starts.
     */
    private void onServicesDiscovered(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }

        String uuid;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        ArrayList<HashMap<String, String>> gattServiceData
                = new ArrayList<>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    "NAME", GattServiceNames.lookup(uuid, unknownServiceString));
            if (Objects.equals(GattServiceNames.lookup(uuid, unknownServiceString), "ChargieFounder") ||
                    Objects.equals(GattServiceNames.lookup(uuid, unknownServiceString), "ChargieFounder1") ||
                    Objects.equals(GattServiceNames.lookup(uuid, unknownServiceString), "ChargieA") ||
                    Objects.equals(GattServiceNames.lookup(uuid, unknownServiceString), "ChargieC") ||
                    Objects.equals(GattServiceNames.lookup(uuid, unknownServiceString), "ChargieC100W")) {
                vars.serviceUuid = uuid;
                vars.chargieType = GattServiceNames.lookup(uuid, unknownServiceString);
                controller.log("Discovered Chargie type: " + vars.chargieType);
                txCharacteristic = gattService.getCharacteristic(BluetoothLe.CHARACTERISTIC_UUID);
                rxCharacteristic = gattService.getCharacteristic(BluetoothLe.CHARACTERISTIC_UUID);
                // A matching service without the characteristic is treated like a broken link and
                // reconnected.
                if (rxCharacteristic == null || txCharacteristic == null) {
                    reconnect("scanMacMode", "displayGattServices");
                } else {
                    Log.d("TrackerService", "Got TX/RX");
                    txRxReady = false;
                    reconnecting = false;
                    currentServiceData.put("UUID", uuid);
                    gattServiceData.add(currentServiceData);
                    // The link counts as ready only if the GATT connection is still marked up at
                    // this point.
                    vars.linkReady = vars.bleConnected;
                    updateConnectionState(vars.linkReady);
                    vars.capabilities = 423;
                    if (Objects.equals(GattServiceNames.lookup(uuid, unknownServiceString), "ChargieFounder") ||
                            Objects.equals(GattServiceNames.lookup(uuid, unknownServiceString), "ChargieFounder1")) {
                        vars.capabilities = 0;
                    }
                    updateStatus();
                    waitForPowerState = 0;
                    startProbing();
                }
            }
        }
    }

    /**
     * Used when power appears unexpectedly: if not connected, it selects the last charging device,
     * when that device is still in the list, so the restart that follows targets it.
     */
    private void selectLastDevice() { //called upon unexpected plugin
        String lastDevice = vars.lastChargingDevice;
        if (lastDevice != null && !vars.bleConnected && vars.devices != null) {
            int index = controller.indexOf(vars.devices, lastDevice);
            if (index >= 0 && index < vars.devices.size()) {
                try {
                    controller.selectDevice(vars.devices.get(index));
                } catch (IndexOutOfBoundsException ignored) {
                }
            }
        }
    }

    /**
     * Returns 0 when BatteryManager is unavailable or throws.
     */
    private long readBatteryCurrent() {
        Integer instantCurrent = 0;
        try {
            BatteryManager mBatteryManager =
                    (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
            instantCurrent = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        } catch (Throwable ignored) {
        }
        return instantCurrent;
    }

    private boolean isCharging(Context context) {
        return vars.charging;
    }

    /**
     * Every 200 ms, the absolute battery current is scaled: values over 100000 are divided by 1000
     * and values over 10000 by 100. For example, 1500000 becomes 1500 and 50000 becomes 500, while
     * 8000 stays as it is. Only one polling chain exists, because any earlier one is cancelled
     * first.
     */
    private void startWattPolling() {
        if (vars.currentPollHandler != null) {
            vars.currentPollHandler.removeCallbacksAndMessages(null);
        }
        vars.currentPollHandler = new Handler();
        vars.currentPollHandler.postDelayed(new Runnable() {
            public void run() {
                vars.batteryCurrent = readBatteryCurrent();
                vars.batteryCurrent = java.lang.Math.abs(vars.batteryCurrent);
                if (vars.batteryCurrent > 100000) {
                    vars.batteryCurrent = vars.batteryCurrent / 1000;
                } else {
                    if (vars.batteryCurrent > 10000) {
                        vars.batteryCurrent = vars.batteryCurrent / 100;
                    }
                }
                if (started) {
                    vars.currentPollHandler.postDelayed(this, 200);
                }
            }
        }, 200);
    }

    /**
     * Only devices with capability 128 react to screen changes, through the LED timeout and
     * stealth mode in screenReceiver.
     */
    private void registerScreenReceiver() {
        if (controller.hasCapability(128)) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, filter);
        }
    }

    /**
     * These actions are the ones GattReceiver switches on.
     */
    private IntentFilter gattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Actions listed here with no case in CommandReceiver reach its default branch and are
     * ignored.
     */
    private IntentFilter commandIntentFilter() {
        final IntentFilter chargeTrackerServiceIntentFilter = new IntentFilter();
        chargeTrackerServiceIntentFilter.addAction("PROXIMITY_ACTIVE");
        chargeTrackerServiceIntentFilter.addAction("CHARGE_LIMIT");
        chargeTrackerServiceIntentFilter.addAction("CONNECTION");
        chargeTrackerServiceIntentFilter.addAction("LAMP_ACTIVE");
        chargeTrackerServiceIntentFilter.addAction("DATA_RECEIVED");
        chargeTrackerServiceIntentFilter.addAction("RENAME_DEVICE");
        chargeTrackerServiceIntentFilter.addAction("SET_TX_POWER");
        chargeTrackerServiceIntentFilter.addAction("WORK_MODE");
        chargeTrackerServiceIntentFilter.addAction("RESTART_BLE");
        chargeTrackerServiceIntentFilter.addAction("RESTORE_CONNECTION");
        chargeTrackerServiceIntentFilter.addAction("RESTART_SERVICE");
        chargeTrackerServiceIntentFilter.addAction("SEND_STRING");
        chargeTrackerServiceIntentFilter.addAction("POWER_CONNECTED");
        chargeTrackerServiceIntentFilter.addAction("SHUTDOWN_SERVICE");
        chargeTrackerServiceIntentFilter.addAction("TAKECHARGEACTION");
        chargeTrackerServiceIntentFilter.addAction("WAKELOCK");
        chargeTrackerServiceIntentFilter.addAction("BT_ENABLE");
        chargeTrackerServiceIntentFilter.addAction("RECONNECT");
        chargeTrackerServiceIntentFilter.addAction("TIMER0");
        chargeTrackerServiceIntentFilter.addAction("UPDATENOTIFICATION");
        chargeTrackerServiceIntentFilter.addAction("STARTDELAYEDCONNECTIONDETECTOR");
        return chargeTrackerServiceIntentFilter;
    }

    /**
     * Responses are handled by position. After the first three characters, the next four form the
     * key and everything from the fifth character after that is the value. For example,
     * "OK+CAPA:423" gives key "CAPA" and value "423". Any response containing "OK+" clears
     * responsePending.
     */
    private void parseResponse(String response) {
        boolean value;
        if (response.contains("OK+")) {
            response = response.substring(3);
            String start = response.substring(0, 4);
            String end = response.substring(5, response.length());
            switch (start) {
                case "AAUT":
                    value = end.equals("1");
                    vars.androidAuto = value;
                    controller.broadcastBoolean("ANDROID_AUTO", "value", value);
                    break;
                case "CAPA":
                    vars.capabilities = Integer.parseInt(end);
                    controller.log("Device capabilities: " + vars.capabilities);
                    // A nonzero capability mask without capability 4 is replaced by 423; a mask of
                    // 0 is kept.
                    if (vars.capabilities > 0) {
                        if (!controller.hasCapability(4)) {
                            vars.capabilities = 423;
                        }
                    }
                    vars.capabilitiesRead = true;
                    // After capabilities are known, the setting commands and the current work
                    // mode's commands are sent again so they match the device.
                    sendCapabilityQuery();
                    setWorkMode(vars.workMode);
                    break;
                case "AUTO":
                    value = end.equals("1");
                    vars.hwEnabled = value;
                    controller.broadcastBoolean("HWENABLE", "value", value);
                    break;
                case "RESE":
                    controller.broadcastBoolean("HWQUERYVALUES", "value", true);
                    break;
                case "STAT":
                    try {
                        // The value holds amps and volts separated by "/". For example, 1.5 A and
                        // 5.0 V give vars.watts = 7.5, which is also sent to the debug text. A
                        // malformed value clears the debug text instead.
                        String[] split = end.split("/");
                        vars.amps = Float.parseFloat(split[0].trim());
                        vars.volts = Float.parseFloat(split[1].trim());
                        vars.watts = controller.round(vars.amps * vars.volts, 2);
                        boolean charging = vars.charging;
                        float absCurrent = Math.abs(vars.batteryCurrent);
                        boolean higher = absCurrent > vars.amps * 1000;
                        String message = String.format("%.2fW (%.2fA/%.2fV)", vars.watts, vars.amps, vars.volts);
                        controller.broadcastString("DEBUG_TEXT", "value", message);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        controller.broadcastString("DEBUG_TEXT", "value", "");
                    }
                    break;
                case "VOLT":
                    try {
                        vars.volts = Float.parseFloat(end);
                    } catch (Throwable ex) {
                    }
                    break;
                case "AMPS":
                    try {
                        vars.amps = Float.parseFloat(end);
                    } catch (Throwable ex) {
                    }
                    break;
                case "WATT":
                    try {
                        vars.watts = Float.parseFloat(end);
                    } catch (Throwable ex) {
                    }
                    controller.log("Watts: " + vars.watts);
                    break;
                case "WDOG":
                    enqueueConnectionWatchdog();
                    break;
                case "LPWR":
                    try {
                        vars.lowPower = Float.parseFloat(end);
                    } catch (Throwable ex) {
                    }
                    controller.log("LPWR read: " + vars.lowPower);
                    break;
                case "HPWR":
                    try {
                        vars.highPower = Float.parseFloat(end);
                    } catch (Throwable ex) {
                    }
                    controller.log("HPWR read: " + vars.highPower);
                    controller.broadcastBoolean("UPDATECHART", "value", true);
                    break;
                case "RETR":
                    // RETR, VLTM, VHYS and VLTT parse without a try block, so a malformed value
                    // throws out of parseResponse.
                    vars.retryCount = Integer.valueOf(end);
                    controller.broadcastBoolean("UPDATECHART", "value", true);
                    break;
                case "VLTM":
                    vars.vltm = Float.valueOf(end);
                    controller.broadcastBoolean("UPDATECHART", "value", true);
                    break;
                case "VHYS":
                    vars.vhys = Float.valueOf(end);
                    controller.broadcastBoolean("UPDATECHART", "value", true);
                    break;
                case "VLTT":
                    vars.vltt = Long.valueOf(end);
                    controller.broadcastBoolean("UPDATECHART", "value", true);
                    break;
                case "VCAL":
                    // A value containing "x" resets the volt count so the next calibration point
                    // starts a new list, refreshes the UI, and asks for the amp calibration
                    // through the SEND_STRING broadcast.
                    if (end.contains("x")) {
                        voltCalibrationCount = 0;
                        controller.broadcastBoolean("UPDATECALIBRATIONVOLT", "value", true);
                        controller.broadcastString("SEND_STRING", "value", "AT+ACAL?");
                    }
                    break;
                case "ACAL":
                    if (end.contains("x")) {
                        ampCalibrationCount = 0;
                        controller.broadcastBoolean("UPDATECALIBRATIONAMP", "value", true);
                    }
                    break;
            }
            vars.responsePending = false;
        } else if (response.contains("RR")) {
            response = response.substring(3);
            String start = response.substring(0, 4);
            String end = response.substring(5, response.length());
            HashMap<String, Integer> calibrationPoint = new HashMap<>();
            String[] fields = end.split(",");
            switch (start) {
                case "ADCX":
                    controller.broadcastString("UPDATEADCVOLT", "adc1", fields[0]);
                    controller.broadcastString("UPDATEADCAMP", "adc2", fields[1]);
                    break;
                case "VCAL":
                    // The list is recreated when the count is 0, so points after a reset replace
                    // the old list instead of adding to it.
                    if (vars.voltCalibration == null || voltCalibrationCount == 0) {
                        vars.voltCalibration = new ArrayList<>();
                    }
                    calibrationPoint.put("adc", Integer.valueOf(fields[0]));
                    calibrationPoint.put("value", Integer.valueOf(fields[1]));
                    vars.voltCalibration.add(calibrationPoint);
                    voltCalibrationCount++;
                    controller.broadcastBoolean("UPDATECALIBRATIONVOLT", "value", true);
                    break;
                case "ACAL":
                    if (vars.ampCalibration == null || ampCalibrationCount == 0) {
                        vars.ampCalibration = new ArrayList<>();
                    }
                    calibrationPoint.put("adc", Integer.valueOf(fields[0]));
                    calibrationPoint.put("value", Integer.valueOf(fields[1]));
                    vars.ampCalibration.add(calibrationPoint);
                    ampCalibrationCount++;
                    controller.broadcastBoolean("UPDATECALIBRATIONAMP", "value", true);
                    break;
            }
        }
    }

    /**
     * Pads the name with NUL characters before queueing AT+NAME.
     */
    private void renameDevice(String name) {
        controller.log("renaming device...");
        int padCount = 0;
        // the bound is re-evaluated against the growing name on each pass
        while (padCount < 15 - name.length()) {
            name += "\0";
            padCount++;
        }
        sendString("AT+NAME" + name, true, false, "renameDevice");
    }

    /**
     * Defers the restart to RestartTrackerWorker, 2 s later, passing the mode on as input data,
     * and stops this service right away. Pending command checks and send timeouts are cancelled
     * first so they cannot fire into a stopping service. Once a stop has been requested, nothing
     * is queued and the service keeps running.
     */
    private void queueRestart(String mode, String reason) {
        cancelCommandCheck();
        cancelSendTimeout();
        cancelWorkByTag("restartTracker");
        WorkManager workManager = WorkManager.getInstance(appContext);
        workManager.cancelAllWorkByTag("restartTracker");
        if (!vars.stopRequested) {
            controller.log("queued restart: " + reason);
            OneTimeWorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(RestartTrackerWorker.class);
            workBuilder.addTag("restartTracker");
            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putString("mode", mode);
            workBuilder.setInputData(dataBuilder.build());
            workBuilder.setInitialDelay(2, TimeUnit.SECONDS);
            OneTimeWorkRequest workRequest = workBuilder.build();
            workManager.enqueue(workRequest);
            stopSelf();
        }
    }

    /**
     * Reapplies the stored mode after a connection is restored. Charge mode clears the lamp flags
     * and resends the transmit power. Other modes go through setLampActive, which leaves workMode
     * at 1. A transmit power of 0 is finally replaced by 3.
     */
    private void applyChargeSettings() {
        controller.broadcastInt("CHARGE_LIMIT_UI", "value", vars.chargeLimit);
        Log.d("TrackerService", "vars.workMode " + vars.workMode);
        updateConnectionState(vars.bleConnected);
        if (vars.workMode == 0) {
            vars.lampActive = false;
            vars.lampMode = false;
            setTxPower(vars.txPower);
            controller.saveDevices(vars.devices, vars.currentMac());
        } else {
            vars.lampMode = vars.workMode == 1;
            vars.lampActive = vars.workMode > 1;
            setLampActive(vars.lampActive, false);
        }
        controller.broadcastBoolean("UPDATE_TOGGLERS", "switch", vars.lampActive);
        if (vars.txPower == 0) {
            setTxPower(3);
        }
    }

    /**
     * Bridges binding to the GATT link: once the BluetoothLe service is bound, it is initialized
     * and asked to connect to the selected address. Losing the service clears every connection
     * flag, so the next power event or command starts from scratch.
     */
    private class BleServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothService = ((BluetoothLe.LocalBinder) service).getService();
            bleServiceConnected = true;
            bluetoothService.initialize();
            if (vars.deviceAddress != null) {
                try {
                    bluetoothService.connect(vars.deviceAddress);
                } catch (NullPointerException ex) {
                    Log.w("TrackerService", "BLE Connect: Null pointer exception");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService.close();
            bleServiceConnected = false;
            vars.connectionConfirmed = false;
            vars.bleConnected = false;
            reconnecting = false;
            waitForPowerState = 0;
            controller.log("BLE service closed.");
        }
    }

    /**
     * Turns BluetoothLe broadcasts into connection state and drives the command queue from
     * incoming data.
     */
    private class GattReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.example.bluetooth.le.ACTION_GATT_CONNECTED":
                    controller.log("BLE Connected to " + vars.deviceName + "/" + vars.deviceAddress);
                    vars.bleConnected = true;
                    vars.connectionConfirmed = false;
                    // Connecting starts the probe time limit at once. If services are not
                    // discovered within 5 s, a restart is queued.
                    startDelayedConnection();
                    servicesDiscovered = false;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (!servicesDiscovered) {
                                queueRestart("scanMacMode", "poll scanner");
                            }
                        }
                    }, 5000);
                    break;
                case "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED":
                    controller.log("BLE Disconnected");
                    vars.bleConnected = false;
                    vars.connectionConfirmed = false;
                    // A dropped link discards queued commands, because they were meant for the old
                    // connection.
                    vars.commandQueue = new ArrayList<>();
                    controller.setConnectionText(getString(R.string.disconnected));
                    controller.setStatusText(getString(R.string.strYouMayPlugIn));
                    updateStatus();
                    controller.broadcastString("CONNECTION_STATUS_UPDATE", "state", getResources().getString(R.string.strDisconnected));
                    // Only an unplanned drop while idle reacts: when not charging, it reconnects
                    // by scan; when charging, control goes back to PluggedReceiverService.
                    if (!intentionalDisconnect) {
                        if (!txRxReady && !vars.searchChargerMode && !vars.probing && !reconnecting) {
                            waitForPowerState = 0;
                            if (!vars.charging) {
                                reconnect("scanMacMode", "!intentional disconnect");
                            } else {
                                restartService();
                            }
                        }
                    }
                    break;
                case "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED":
                    servicesDiscovered = true;
                    try {
                        onServicesDiscovered(bluetoothService.getSupportedGattServices());
                    } catch (Throwable ex) {
                        controller.log("ACTION_GATT_SERVICES_DISCOVERED: getSupportedGattServices " + ex.getMessage());
                    }
                    try {
                        if (bluetoothService.connectionState != 1) {
                            bluetoothService.connect(vars.deviceAddress);
                        }
                    } catch (NullPointerException ex) {
                        controller.log("ACTION_GATT_SERVICES_DISCOVERED:  mBluetoothLeService.connect  " + ex.getMessage());
                    }
                    break;
                case "com.example.bluetooth.le.ACTION_DATA_AVAILABLE":
                    vars.lastResponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                    controller.log("recvd: " + vars.lastResponse);
                    parseResponse(vars.lastResponse);
                    // A response containing "OK", or any response while not in charge mode,
                    // acknowledges the command in flight. The next queued command follows 100 ms
                    // later.
                    if (vars.lastResponse.contains("OK") ||
                            vars.workMode > 0) {
                        if (awaitingResponse) {
                            cancelSendTimeout();
                            sendRetries = 0;
                            awaitingResponse = false;
                            lastDataTime = System.currentTimeMillis();
                            if (sendingQueue) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        sendNext("ACTION_DATA_AVAILABLE");
                                    }
                                }, 100);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Handles the app's internal commands. Cases that end with break (proximity, lamp, TX power,
     * work mode) also save the device list for the current MAC below the switch; cases that return
     * do not.
     */
    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case "PROXIMITY_ACTIVE":
                        vars.proximityActive = intent.getBooleanExtra("state", false);
                        setLampActive(vars.lampActive, true);
                        controller.broadcastBoolean("UPDATE_MODE_ICONS", "value", true);
                        break;
                    case "LAMP_ACTIVE":
                        controller.log("LampActive=" + vars.lampActive);
                        setLampActive(vars.lampActive, true);
                        controller.broadcastBoolean("UPDATE_MODE_ICONS", "value", true);
                        break;
                    case "BT_ENABLE":
                        boolean btState = intent.getBooleanExtra("value", true);
                        bluetoothService.setBluetoothEnabled(appContext, btState);
                        return;
                    case "TIMER0":
                        // A positive TIMER0 value zeroes the AFTC/BEFC settings and starts the
                        // device timer. Zero or less restores them to 3FF and cancels it. The
                        // timer commands go out only with capability 2, and in that case the link
                        // is dropped and control handed to PluggedReceiverService 1 s later.
                        int millis = intent.getIntExtra("value", 0);
                        if (millis > 0) {
                            if (controller.hasCapability(2)) {
                                sendString("AT+PWMT1", true, false, "timer0 intent");
                            }
                            sendString("AT+AFTC000", true, false, "timer0 intent");
                            sendString("AT+BEFC000", true, false, "timer0 intent");
                        } else {
                            sendString("AT+AFTC3FF", true, false, "timer0 intent");
                            sendString("AT+BEFC3FF", true, false, "timer0 intent");
                            if (controller.hasCapability(2)) {
                                sendString("AT+PWMT0" + millis, true, false, "timer0 intent CANCELED");
                            }
                        }
                        if (controller.hasCapability(2)) {
                            sendString("AT+TMR0" + millis, true, false, "timer0 intent");
                            sendString("AT+TMR10", true, false, "timer1 intent");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bindBle(false);
                                    restartService();
                                }
                            }, 1000);
                        }
                        return;
                    case "TAKECHARGEACTION":
                        boolean intentEnable = intent.getBooleanExtra("value", false);
                        if (intentEnable) {
                            takeChargeAction(false);
                        }
                        return;
                    case "RECONNECT":
                        cancelWorkByTag("reconnecting");
                        reconnect(intent.getStringExtra("mode"), "manual connection intent");
                        return;
                    case "CONNECTION":
                        // Turning the connection off drops and unbinds the link. When charging, it
                        // then reconnects by scan; otherwise it hands control to
                        // PluggedReceiverService.
                        boolean enable = intent.getBooleanExtra("state", false);
                        if (enable) {
                            bindBle(true);
                        } else {
                            disconnectBle("intent");
                            bindBle(false);
                            updateStatus();
                            updateConnectionState(false);
                            waitForPowerState = 0;
                            if (vars.charging) {
                                reconnect("scanMacMode", "disconnectIntent");
                            } else {
                                restartService();
                            }
                        }
                        return;
                    case "RENAME_DEVICE":
                        String newName = intent.getStringExtra("value");
                        renameDevice(newName);
                        vars.deviceName = newName;
                        controller.saveDevices(vars.devices, vars.currentMac());
                        updateConnectionState(true);
                        controller.broadcastBoolean("RESTART_SCANNING", "value", true);
                        return;
                    case "RESTART_SERVICE":
                        queueRestart("scanMacMode", "intent restart_service");
                        return;
                    case "STARTDELAYEDCONNECTIONDETECTOR":
                        tryNextCharger();
                        return;
                    case "CHARGE_LIMIT":
                        vars.probing = false;
                        vars.hwEnabled = false;
                        if (vars.commandCheckHandler != null) {
                            vars.commandCheckHandler.removeCallbacksAndMessages(null);
                        }
                        // A missing value gives -1, which stops here after the probe, hardware
                        // mode and pending command check were already cleared.
                        vars.chargeLimit = intent.getIntExtra("value", -1);
                        if (vars.chargeLimit > -1) {
                            vars.sliderMoved = true;
                            if (sliderHandler != null) {
                                sliderHandler.removeCallbacksAndMessages(null);
                            }
                            sliderHandler = new Handler();
                            // vars.sliderMoved stays true for 3 s after the last limit change.
                            // During that time power events are not treated as unexpected, and
                            // shouldCharge ignores the top-up schedule.
                            sliderHandler.postDelayed(new Runnable() {
                                public void run() {
                                    vars.sliderMoved = false;
                                }
                            }, 3000);
                            if (vars.workMode != 0) {
                                setWorkMode(0);
                            }
                            vars.lampMode = false;
                            vars.lampActive = false;
                            vars.proximityActive = false;
                            //topping up will be canceled if charge limit is set, regardless of schedule
                            if (vars.toppingUp) {
                                vars.toppingUp = false;
                                vars.topUpScheduled = false;
                                controller.broadcastString("TOAST", "value", "Top up disabled.");
                            }
                            takeChargeAction(true);
                            controller.saveDevices(vars.devices, vars.currentMac());
                            updateStatus();
                        }
                        return;
                    case "UPDATENOTIFICATION":
                        updateStatus();
                        return;
                    case "SHUTDOWN_SERVICE":
                        cancelWorkByTag("DIE_BITCH");
                        cancelCommandCheck();
                        if (bindRequested) {
                            bindBle(false);
                        }
                        stopService(new Intent(appContext, BluetoothLe.class));
                        stopSelf();
                        return;
                    case "RESTORE_CONNECTION":
                        applyChargeSettings();
                        return;
                    case "SET_TX_POWER":
                        // The value is sent as received, so 0 is not mapped to 1 as setTxPower
                        // would do.
                        vars.txPower = intent.getIntExtra("value", 0);
                        sendString("AT+POWE" + vars.txPower, true, false, "SET_TX_POWER event");
                        break;
                    case "WORK_MODE":
                        setWorkMode(intent.getIntExtra("value", 1));
                        break;
                    case "SEND_STRING":
                        String command = intent.getStringExtra("value");
                        sendString(command, true, false, "SEND_STRING event");
                        return;
                    default:
                        return;
                }
                controller.saveDevices(vars.devices, vars.currentMac());
            }
        }
    }

    /**
     * Updates charging state, temperature, voltage and level from each battery broadcast. Only a
     * change of level drives charge decisions and the watts-per-level chart. Every broadcast ends
     * by passing the charging state to onPowerChanged.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Charging status is read from the current sticky battery intent; the other values
            // come from the delivered intent.
            Intent intentBattery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = intentBattery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;

            vars.charging = isCharging;
            // The temperature comes in tenths of a degree and is divided as an integer, so 287
            // becomes 28.
            vars.batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
            vars.batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) / 1000.0f;
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The level is scaled to a percentage and rounded; for example, level 45 with scale 50
            // gives 90.
            int percent = Math.round(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / (float) scale);
            if (percent != vars.batteryLevel) {
                vars.batteryLevel = percent;
                if (controller.hasCapability(4)) {
                    if (isCharging(context)) {
                        // Asks the device for a STAT reading through the app's own SEND_STRING
                        // broadcast, then stores vars.watts 2 s later in slot percent - 1 (57%
                        // goes into slot 56), so the reading has time to arrive.
                        controller.broadcastString("SEND_STRING", "value", "AT+STAT");
                        Handler chartHandler = new Handler();
                        chartHandler.postDelayed(new Runnable() {
                            public void run() {
                                vars.wattsPerLevel[percent - 1] = vars.watts;
                                StringBuilder wattQueue = new StringBuilder();
                                for (int i = 0; i < 100; i++) {
                                    wattQueue.append(vars.wattsPerLevel[i]);
                                    wattQueue.append("/");
                                }
                                controller.log("WattArray: " + wattQueue);
                                controller.saveDevices(vars.devices, vars.deviceAddress);
                                controller.broadcastBoolean("UPDATECHART", "value", true);
                            }
                        }, 2000);
                    }
                }
                if (vars.workMode == 0) {
                    // Charge decisions stop once the charger search has used up its poll retries.
                    if (vars.pollRetries < vars.maxPollRetries) {
                        takeChargeAction(true);
                    }
                    updateStatus();
                }
            }
            if (vars.reportBatteryLevel) {
                controller.broadcastInt("CURRENT_BATTERY_LEVEL", "value", vars.batteryLevel);
            }
            onPowerChanged(vars.charging);
        }
    }

    /**
     * Acts only on transitions of vars.powerConnected, and only in charge mode. During a probe,
     * the event advances the probe phase or moves on to the next charger. Outside a probe, the
     * event is compared with what setPio expected, or treated as an unexpected plug or unplug.
     */
    void onPowerChanged(boolean plugged) {
        if (vars.powerConnected != plugged) {
            vars.powerConnected = plugged;
            updateStatus();
            if (vars.workMode == 0) { //charge mode
                controller.broadcastBoolean("POWER_CONNECTED_MAIN", "state", vars.powerConnected);
                if (probePhase > 0) {
                    // Phase 1 switched the output on, so a plug confirms it and moves to phase 2;
                    // an unplug means this charger is not the one. Phase 2 switched it off, so an
                    // unplug moves to phase 3 and a plug means the wrong charger.
                    if (probePhase == 1) {
                        if (vars.powerConnected) {
                            runProbePhase(2);
                        } else {
                            tryNextCharger();
                        }
                    } else if (probePhase == 2) {
                        if (!vars.powerConnected) {
                            runProbePhase(3);
                        } else {
                            tryNextCharger();
                        }
                    } else if (probePhase == 3) {
                        // The power change caused by phase 3 switching the output on finishes the
                        // probe. It applies the charge decision, asks for capabilities, and starts
                        // the chart sampling.
                        probePhase = 0;
                        vars.probing = false;
                        waitForPowerState = 0;
                        cancelWorkByTag(getString(R.string.strConnectionConfirmed));
                        takeChargeAction(true);
                        controller.log("connection probe finished");
                        if (vars.capabilities > 0) {
                            sendString("AT+CAPA?", true, false, "powerEvent");
                        }
                        startChartUpdaters();
                    }
                } else {
                    controller.log("unexpected power event: " + plugged);
                    controller.log("vars.searchChargerMode=" + vars.searchChargerMode);
                    controller.log("vars.sliderMoved=" + vars.sliderMoved);
                    controller.log("waitForPowerState=" + waitForPowerState);
                    controller.log("vars.workMode=" + vars.workMode);
                    // An expected event is consumed whether or not it matched. For example, a plug
                    // 3200 ms after setPio(true) stores 3200 as vars.powerOnDelay, capped at
                    // 14000, and saves it with the device list. startDelayedConnection and
                    // scheduleCommandCheck then use it.
                    if (waitForPowerState != 0) {
                        boolean expectedState = false;
                        if (waitForPowerState == 1) {
                            expectedState = true;
                        }
                        if (plugged == expectedState) {
                            if (expectedState) {
                                vars.powerOnDelay = System.currentTimeMillis() - powerOnTime;
                                if (vars.powerOnDelay > 14000) {
                                    vars.powerOnDelay = 14000;
                                }
                                controller.saveDevices(vars.devices, vars.currentMac());
                            }
                            controller.log("vars.powerOnDelay=" + vars.powerOnDelay);
                            controller.log("final expected power state ok: " + expectedState);
                        }
                        waitForPowerState = 0;
                    } else {
                        if (!vars.searchChargerMode && !vars.sliderMoved) {
                            if (vars.powerConnected) {
                                controller.log("reconnecting:" + reconnecting);
                                // A reconnect from manual mode or a removed task consumes one
                                // unexpected plug without restarting.
                                if (taskKilled || manualMode) {
                                    taskKilled = false;
                                    manualMode = false;
                                } else {
                                    if (!reconnecting && !unpluggedPending) {
                                        selectLastDevice();
                                        updateConnectionState(false);
                                        if (controller.getBooleanSetting("AUTO_BT_ENABLE", true)) {
                                            controller.setBluetoothEnabled(true);
                                        }
                                        vars.pollRetries = 0;
                                        queueRestart("scanMacMode", "unexpected plug restart");
                                    }
                                }
                            } else {
                                // With KEEP_CONNECTION_USB_DROP, or while reconnecting, an
                                // unexpected unplug is ignored. Otherwise, after
                                // CHARGER_UNPLUG_DELAY1 (default 1500 ms), if the phone is still
                                // not charging, the link is torn down, the top-up is cleared and
                                // control goes back to PluggedReceiverService.
                                boolean keepConnection = controller.getBooleanSetting("KEEP_CONNECTION_USB_DROP", false) || reconnecting;
                                if (!keepConnection) {
                                    unpluggedPending = true;
                                    controller.log("unexpected unplug");
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            unpluggedPending = false;
                                            if (!vars.charging) {
                                                if (vars.connectionConfirmed) {
                                                    cancelWorkByTag("unexpected disconnect");
                                                }
                                                disconnectBle("unexpected unplug");
                                                bindBle(false);
                                                vars.searchChargerMode = false;
                                                updateConnectionState(false);
                                                controller.setConnectionText(getString(R.string.strDisconnected));
                                                updateStatus();
                                                reconnecting = false;
                                                txRxReady = false;
                                                vars.topUpScheduled = false;
                                                vars.toppingUp = false;
                                                if (controller.getBooleanSetting("AUTO_BT_DISABLE", false)) {
                                                    controller.setBluetoothEnabled(false);
                                                }
                                                waitForPowerState = 0;
                                                restartService();
                                            }
                                        }
                                    }, PreferenceManager.getDefaultSharedPreferences(appContext).getInt("CHARGER_UNPLUG_DELAY1", 1500));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the connection state, clears the queue, drops and unbinds the link, then binds again
     * after 1500 ms if an unbind was needed, or at once if not. Scan and task-killed modes with a
     * selected MAC also show progress and, unless in manual mode, start the probe time limit. Once
     * a stop has been requested, nothing happens.
     */
    public void reconnect(final String mode, String reason) {
        if (!vars.stopRequested) {
            vars.connectionConfirmed = false;
            vars.capabilitiesRead = false;
            reconnecting = true;
            manualMode = mode.equals("manualMode");
            taskKilled = mode.equals("taskKilled");
            controller.log("reconnecting: " + reason);
            waitForPowerState = 0;
            vars.commandQueue = new ArrayList<>();
            if (!manualMode) {
                vars.probing = false;
            } else {
                vars.searchChargerMode = false;
            }
            if (vars.bleConnected) {
                disconnectBle("reconnect");
            }
            int bindDelay = 0;
            if (bindRequested) {
                bindBle(false);
                bindDelay = 1500;
            }

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    bindBle(true);
                    if ((mode.contains("scanMacMode") || taskKilled) && vars.currentMac() != null) {
                        controller.setConnectionText(getString(R.string.strConnecting));
                        controller.log("Trying " + vars.deviceName + ", MAC: " + vars.currentMac());
                        controller.setStatusText(getString(R.string.strTrying) + " " + vars.deviceName + ",\r\nMAC: " + vars.currentMac() + "...");
                        if (controller.getBooleanSetting("SHOW_LOCKSCREEN_NOTIFICATIONS", true)) {
                            showNotification(getString(R.string.strTrying) + " " + vars.deviceName + ",\r\nMAC: " + vars.currentMac() + "...");
                        }
                        if (!manualMode) {
                            startDelayedConnection();
                        }
                    }
                }
            }, bindDelay);
        }
    }

    /**
     * Besides updating the UI, this writes vars.bleConnected, so callers use it to mark the link
     * up or down.
     */
    void updateConnectionState(final boolean connected) {
        String message;
        if (connected) {
            message = getString(R.string.connectedTo) + " " + vars.deviceName;
        } else {
            message = getResources().getString(R.string.strDisconnected);
        }
        controller.setConnectionText(message);
        vars.bleConnected = connected;
        controller.broadcastString("CONNECTION_STATUS_UPDATE", "state", message);
        controller.broadcastBoolean("CONNECTION_UI", "state", connected);
    }

    /**
     * apply() writes the preference in the background and does not report failures.
     */
    public void saveLastDevice(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * With capability 128, stealth mode is set from STEALTH_MODE first, and the disconnect follows
     * 1 s later. Without it, the disconnect is posted at once. Nothing happens if the service is
     * not bound or the link is already marked down.
     */
    public void disconnectBle(String origin) {
        controller.log("BLE Disconnect: " + origin);
        if (controller.hasCapability(128)) {
            controller.setStealthMode(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("STEALTH_MODE", false));
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bluetoothService != null && vars.bleConnected) {
                    try {
                        vars.connectionConfirmed = false;
                        intentionalDisconnect = true;
                        vars.bleConnected = false;
                        showNotification(getString(R.string.disconnected));
                        bluetoothService.disconnect();
                        waitForPowerState = 0;
                        updateStatus();
                    } catch (NullPointerException ex) {
                        Log.e("TrackerService", "BLEdisconnect: NullPointerException mBluetoothLeService");
                    }
                }
            }
        }, controller.hasCapability(128) ? 1000 : 0);
    }

    /**
     * On O and later, creates the silent channel at IMPORTANCE_NONE before promoting the service
     * with notification id 10. showNotification later reuses that id.
     */
    public void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    notificationChannelId,
                    "Chargie Service Channel",
                    NotificationManager.IMPORTANCE_NONE
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            serviceChannel.enableVibration(false);
            serviceChannel.setSound(null, null);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
        Intent notificationIntent = new Intent(appContext, ActivityMain.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                appContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, notificationChannelId);
        notificationBuilder.setContentTitle(getString(R.string.notification_title));
        notificationBuilder.setContentText(getString(R.string.strTapToOpen));
        notificationBuilder.setSmallIcon(R.drawable.ic_battery_color);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        startForeground(10, notification);
    }

    /**
     * Every start re-promotes the service and forces capabilities to be read again, but only the
     * first start reconnects. Mode "pluggedReceiver" loads settings, selects the first saved
     * device if none is selected, and continues as scanMacMode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        startForegroundNotification();
        vars.capabilitiesRead = false;
        if (!started) {
            vars.trackerReady = false;
            if (intent != null) {
                String mode = intent.getStringExtra("mode");
                if (mode.contains("pluggedReceiver")) {
                    controller.loadSettings();
                    if (vars.deviceAddress == null && vars.devices != null && vars.devices.size() > 0) {
                        controller.selectDevice(vars.devices.get(0));
                    }
                    mode = "scanMacMode";
                }
                reconnect(mode, "onStartCommand, mode: " + mode);
            }
            started = true;
        }
        // START_STICKY lets the system recreate the service after it is killed. The null intent it
        // then delivers skips the reconnect but still sets started.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task schedules a restart in taskKilled mode, which later consumes one
        // unexpected plug event.
        queueRestart("taskKilled", "task removed");
    }

    /**
     * Tears everything down. The command queue, timers, BLE binding, notification, worker threads,
     * receivers and current polling are cleared, and the BluetoothLe service is stopped. The last
     * status and connection texts are pushed back to the UI.
     */
    @Override
    public void onDestroy() {
        cancelWorkByTag("onDestroy");
        controller.log("ServiceChargeTracker destroyed");
        vars.commandQueue = new ArrayList<>();
        cancelSendTimeout();
        cancelCommandCheck();
        if (bindRequested) {
            bindBle(false);
        }
        try {
            cancelNotification(appContext, 10);
        } catch (Throwable ex) {
            controller.log("onDestroy: Error cancelNotification");
        }
        if (sendHandler != null) {
            sendHandler.removeCallbacksAndMessages(null);
        }
        if (sendTimeoutHandler != null) {
            sendTimeoutHandler.removeCallbacksAndMessages(null);
        }
        if (sendThread != null) {
            if (sendThread.isAlive()) {
                sendThread.quitSafely();
            }
        }
        if (sendCheckThread != null) {
            if (sendCheckThread.isAlive()) {
                sendCheckThread.quitSafely();
            }
        }
        if (vars.lastStatusText != null) {
            controller.setStatusText(vars.lastStatusText);
        }
        if (vars.lastConnectionText != null) {
            controller.setConnectionText(vars.lastConnectionText);
        }
        unregisterReceivers();
        if (screenHandler != null) {
            screenHandler.removeCallbacksAndMessages(null);
        }
        if (vars.currentPollHandler != null) {
            vars.currentPollHandler.removeCallbacksAndMessages(null);
        }
        stopService(new Intent(getApplicationContext(), BluetoothLe.class));
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        controller.log("memory trimmed, enqueing watchdog");
        // Under memory pressure, WatchdogWorker is scheduled with vars.watchdogDelay.
        WatchdogWorker.schedule(true, vars.watchdogDelay, appContext);
        super.onTrimMemory(level);
    }

    /**
     * Scans the running-service list for a matching class name. restartService relies on this to
     * wait until PluggedReceiverService has stopped.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets probing and moves the probe to the given step. Steps 1 and 2 flip the switch and arm
     * the time limit, or give up on this charger when the phone is already in the state the step
     * expects. Step 3 confirms the connection.
     */
    void runProbePhase(int step) {
        vars.probing = true;
        switch (step) {
            // Confirmation marks the charger as confirmed and whitelisted, switches the output on
            // and reapplies the stored settings. The resulting power change then reaches
            // onPowerChanged in phase 3 and finishes the probe.
            case 3:
                controller.log("starting confirming connection to " + vars.deviceName);
                probePhase = 3;
                vars.searchChargerMode = false;
                vars.connectionConfirmed = true;
                vars.pollRetries = 0;
                updateConnectionState(true);
                updateStatus();
                controller.addDevice(vars.currentMac(), vars.devices);
                vars.devices = vars.devices;
                controller.saveList(vars.devices, "whitelist");
                txRxReady = false;
                setPio(true, "confirmed connection");
                applyChargeSettings();
                if (manualMode) {
                    waitForPowerState = 0;
                    manualMode = false;
                }
                // Syncing vars.powerConnected here means only a later real change of power counts
                // as a transition.
                vars.powerConnected = vars.charging;
                reconnecting = false;
                controller.log("connection confirmation finished");
                intentionalDisconnect = false;
                controller.log("probing off");
                break;
            case 2:
                if (vars.charging) {
                    controller.log("phase 2");
                    probePhase = 2;
                    setPio(false, "phase 2");
                    startDelayedConnection();
                } else {
                    tryNextCharger();
                }
                break;
            case 1:
                if (!vars.charging) {
                    controller.log("phase 1");
                    probePhase = 1;
                    setPio(true, "phase 1");
                    startDelayedConnection();
                } else {
                    tryNextCharger();
                }
                break;
        }
    }

    /**
     * With the screen off, one LEDsOffWorker is scheduled SCREEN_OFF_TIMEOUT seconds later
     * (default 10) with the LED_STEALTH_MODE setting, and any earlier one is replaced. Turning the
     * screen on turns stealth mode off at once.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (screenHandler != null) {
                screenHandler.removeCallbacksAndMessages(null);
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                WorkManager workManager = WorkManager.getInstance(appContext);
                workManager.cancelAllWorkByTag("delayedLEDsOff");
                controller.log("LED off Timeout started");
                int timeout = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("SCREEN_OFF_TIMEOUT", 10);
                OneTimeWorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(LEDsOffWorker.class);
                workBuilder.addTag("delayedLEDsOff");
                workBuilder.setInitialDelay(timeout, TimeUnit.SECONDS);
                Data.Builder dataBuilder = new Data.Builder();
                dataBuilder.putBoolean("mode", PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("LED_STEALTH_MODE", false));
                workBuilder.setInputData(dataBuilder.build());
                OneTimeWorkRequest workRequest = workBuilder.build();
                workManager.enqueue(workRequest);
            } else {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    controller.setStealthMode(false);
                }
            }
        }
    };

}
