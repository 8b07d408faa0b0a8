/*
 * Runs the main screen of a charge-limiting app that talks to a Bluetooth LE device. It turns
 * in-app broadcasts and the system battery broadcast into screen updates. It scans for devices
 * through BleScanner, with a ScanTimer countdown shown on the progress bar. The results are listed
 * in a DeviceListAdapter, and tapping one connects by restarting the ChargeTracker service with
 * timed retries. State shared with the services lives in the AppState and BleController
 * singletons, and commands such as the charge limit, lamp and connection go out as broadcasts.
 * onResume binds the views and registers both receivers before scanning and RSSI polling start;
 * onStop unregisters them and stops scanning; onDestroy releases the views and, when exiting,
 * stops the services.
 */
package com.ixreno.chargie;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.ixreno.chargie.activities.ActivityHardwareFunctions;
import com.ixreno.chargie.activities.ActivityLogger;
import com.ixreno.chargie.activities.ActivityManageDevices;
import com.ixreno.chargie.activities.ActivitySettings;
import com.ixreno.chargie.activities.ActivityTopup;
import com.ixreno.chargie.adapters.DeviceListAdapter;
import com.ixreno.chargie.dialogs.AboutDialog;
import com.ixreno.chargie.dialogs.HelpDialog;
import com.ixreno.chargie.dialogs.UpgradeDialog;
import com.ixreno.chargie.misc.ListHeightAnimation;
import com.ixreno.chargie.services.BleScanner;
import com.ixreno.chargie.services.BluetoothLe;
import com.ixreno.chargie.services.ChargeTracker;
import com.ixreno.chargie.services.PluggedReceiverService;
import com.ixreno.chargie.singletons.AppState;
import com.ixreno.chargie.singletons.BleController;
import com.ixreno.chargie.workers.WatchdogWorker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;

public class ActivityMain extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener {
    /// variables
    private String logTag = "ActivityMain";
    /**
     * Counts taps on the hardware limiter icon within a 10-second window that opens on the first
     * tap. It is reset to 0 by a delayed runnable or once the tap threshold in onClick is reached.
     */
    private int hardwareTapCount = 0;
    /**
     * Posts the delayed reset of hardwareTapCount; a new handler is made each time the count
     * starts from 0.
     */
    private Handler hardwareTapHandler;
    private AppState state = AppState.getInstance();
    private BleController bleController = BleController.getInstance();
    /**
     * Set by ScanTimer.onFinish just before it unchecks the scan toggle. onCheckedChanged then
     * skips stopping the scanner and timer itself and clears the flag. If the toggle was already
     * off, no callback fires and the flag stays set until the next uncheck.
     */
    private boolean scanTimedOut = false;
    private SeekBar chargeLimitBar;
    private TextView chargeLimitView, currentBatteryView, connectionStatusView, chargingStatusView, batteryTemperatureView, debugTextView;
    private SwitchCompat continuousScanToggle;
    private ListView deviceList;
    private ProgressBar progressBar;
    private TextView chargieListStatus;
    private ImageView minusIcon;
    private ImageView plusIcon;
    private ImageView lampIcon;
    private ImageView androidAutoIcon;
    private ImageView swipeRevealIcon;
    private ImageView hardwareLimiterIcon;
    private ImageView topUpSchedulerIcon;
    /**
     * Null while no scanner exists. setBleScanning(true) creates it on the main looper, and
     * setBleScanning(false) kills it and sets it back to null.
     */
    private BleScanner bleScanner;
    /**
     * Replaced by startGraphicScanning and restartScanTimer; each new instance starts its own
     * countdown in its constructor.
     */
    private ScanTimer scanTimer;
    private Handler bleScannerHandler;
    private CountDownTimer timer;
    private DeviceListAdapter deviceAdapter;
    /**
     * Holds the pending delayed list collapse. Its callbacks are cleared before each reschedule,
     * so only the latest collapse can run.
     */
    private Handler restartHandler;
    /**
     * launchingActivity is set before another activity or system screen is opened. listScrolled
     * makes onListTouched schedule one collapse per touch session, until the collapse runnable
     * clears it.
     */
    private boolean launchingActivity, listScrolled;
    /**
     * Wall-clock time in ms of the last list resize caused by UPDATE_DEVICE_LIST; it throttles
     * those resizes to one per 2 seconds.
     */
    private long lastListRefresh;
    /**
     * Counts taps on the email view; the tenth tap within 10 seconds of the first opens the logger
     * screen.
     */
    private int emailTapCount;
    private TextView emailView;
    private TextView chargiedotorgLink;
    private TextView helpLink;
    /**
     * Main-looper handler that drives the polling loop in startRssiPolling. Its callbacks are
     * removed in onStop, in releaseViews and before each restart of the loop.
     */
    private Handler rssiHandler;
    /**
     * buildActionFilter registers every name here, so a broadcast reaches generalChannelReceiver
     * only if its action is listed. LAST_DEVICE_ADDRESS, SET_TX_POWER_UI and CHARGING_STATUS have
     * no case in the receiver's switch and are received but ignored.
     */
    String[] actionNames = new String[]{
            "BATTERY_STATS",
            "CURRENT_BATTERY_LEVEL",
            "CONNECTION_STATUS_UPDATE",
            "CONNECTION_UI",
            "CHARGING_STATUS",
            "LAST_DEVICE_ADDRESS",
            "POWER_CONNECTED_MAIN",
            "SET_TX_POWER_UI",
            "CHARGE_LIMIT_UI",
            "UPDATE_TOGGLERS",
            "UPDATE_MODE_ICONS",
            "SHOW_AD",
            "UPDATE_DEVICE_LIST",
            "CHARGING_STATUS_UPDATE",
            "AUTO_CONNECT_FIRST_TIME",
            "RESTART_SCANNING",
            "TOAST",
            "DEBUG_TEXT",
            "ANDROID_AUTO",
            "RSSI"
    };
    private Handler mainHandler = new Handler();
    /**
     * Registered in onResume for ACTION_BATTERY_CHANGED and unregistered in onStop.
     */
    private BroadcastReceiver batteryReceiver = new BatteryReceiver();
    /**
     * Registered in onResume with RECEIVER_NOT_EXPORTED, so only broadcasts from inside the app
     * arrive. No handler is passed, so onReceive runs on the main thread and can touch views
     * directly. The field is set to null in onDestroy, after onStop has unregistered it.
     */
    private BroadcastReceiver generalChannelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter admits only names from actionNames, so the action is one of them.
            switch (action) {
                case "BATTERY_STATS":
                    updateBatteryText();
                    break;
                case "CURRENT_BATTERY_LEVEL":
                    // -1 marks a missing extra. The text is rebuilt from state, not from this
                    // value, only for a real level, while the lamp icon is refreshed either way.
                    int level = intent.getIntExtra("value", -1);
                    if (level > -1) updateBatteryText();
                    updateLampIcon();
                    break;
                case "CONNECTION_STATUS_UPDATE":
                    // A null "state" extra hides the connection line; any non-null string, even an
                    // empty one, is shown.
                    final String connectionStatusString = intent.getStringExtra("state");
                    WeakReference<TextView> cvw = new WeakReference<>(connectionStatusView);
                    final TextView connv = cvw.get();
                    if (connectionStatusString != null) {
                        connv.setVisibility(View.VISIBLE);
                        connv.setText(connectionStatusString);
                    } else connv.setVisibility(View.GONE);
                    break;
                case "CONNECTION_UI":
                    // The extra enables or disables the lamp icon. invalidateOptionsMenu re-runs
                    // onCreateOptionsMenu so the disconnect and rename items follow
                    // isDeviceSelected. The bar turns to the active drawable only while
                    // limitOverride is 0.
                    final boolean cState = intent.getBooleanExtra("state", false);
                    setLampEnabled(cState);
                    invalidateOptionsMenu();
                    updateBatteryBarColor(state.limitOverride == 0);
                    break;
                case "POWER_CONNECTED_MAIN":
                    // Here the charging flag from the extra picks the bar drawable directly:
                    // active when charging, gray otherwise.
                    boolean charging = intent.getBooleanExtra("state", false);
                    updateBatteryBarColor(charging);
                    updateLampIcon();
                    break;
                case "CHARGING_STATUS_UPDATE":
                    final String csString = intent.getStringExtra("state");
                    WeakReference<TextView> csv = new WeakReference<>(chargingStatusView);
                    final TextView cstv = csv.get();

                    // Same rule as the connection line: a null extra hides the view and any other
                    // string is shown.
                    if (csString != null) {
                        cstv.setVisibility(View.VISIBLE);
                        cstv.setText(csString);
                    }
                    else cstv.setVisibility(View.GONE);

                    break;
                case "CHARGE_LIMIT_UI":
                    WeakReference<SeekBar> sb = new WeakReference<>(chargeLimitBar);
                    SeekBar psb = sb.get();
                    // The limit is read back from state, not from an extra. A changed value
                    // reaches onProgressChanged, which writes it to state again and resets
                    // limitOverride to 0.
                    psb.setProgress(state.getChargeLimit());
                    psb.refreshDrawableState();
                    updateLampIcon();
                    break;
                case "DEBUG_TEXT":
                    debugTextView.setText(intent.getStringExtra("value"));
                    break;
                case "UPDATE_MODE_ICONS":
                    updateLampIcon();
                    break;
                case "UPDATE_TOGGLERS":
                    updateLampIcon();
                    break;
                case "SHOW_AD":
                    // True shows the ad area and hides the device list; false does the reverse.
                    setAdVisible(intent.getBooleanExtra("value", false));
                    break;

                case "ANDROID_AUTO":
                    // The icon follows state.androidAuto as already set, and a short toast reports
                    // the new mode each time.
                    updateAndroidAutoIcon(state.androidAuto);
                    break;
                case "UPDATE_DEVICE_LIST":
                    WeakReference<ListView> listRef = new WeakReference<>(deviceList);
                    final ListView list = listRef.get();

                    // Empty lists are ignored, and resizes are at least 2000 ms apart. Example:
                    // after a resize at 10,000 ms, a broadcast at 11,500 ms is skipped and one at
                    // 12,100 ms resizes the list and stores 12,100.
                    if ((System.currentTimeMillis() - lastListRefresh) > 2000 && (list.getCount() > 0)) {
                        lastListRefresh = System.currentTimeMillis();
                        list.setVisibility(View.VISIBLE);
                        animateListHeight(list, list.getCount());
                    }
                    break;
                case "AUTO_CONNECT_FIRST_TIME":
                    // Connects only when no device has been whitelisted yet; see
                    // autoSelectStrongestDevice.
                    autoSelectStrongestDevice();
                    bleController.log("autoConnectFirstTime intent");
                    break;
                case "RESTART_SCANNING":
                    restartScanTimer();
                    break;
                case "TOAST":
                    String toastMessage = intent.getStringExtra("value");
                    Toast.makeText(getContext(), toastMessage, Toast.LENGTH_LONG).show();
                    break;
                case "RSSI":
                    // Stores the signal strength, or -100 when the extra is missing; the value is
                    // only kept in state here.
                    state.rssi = intent.getIntExtra("value", -100);
                    break;
            }
        }
    };

    /**
     * Tracks battery stats locally while ChargeTracker is not running.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates state only while ChargeTracker is not running; otherwise the broadcast is
            // ignored.
            if (!bleController.isServiceRunning(ChargeTracker.class)) {
                int temperatureTenths = intent.getIntExtra("temperature", 0);
                // The extra is in tenths of a degree Celsius, and integer division truncates: 287
                // gives 28. A missing extra gives 0.
                state.batteryTemperature = temperatureTenths / 10;

                // The extra is in millivolts: 4215 becomes 4.215 V.
                state.batteryVoltage = ((float) intent.getIntExtra("voltage", -1)) / 1000;
                int levelScale = intent.getIntExtra("scale", -1);
                int levelTimes100 = intent.getIntExtra("level", -1) * 100;
                // Scales the raw level to a percent with rounding. Example: level 45 and scale 50
                // give 4500 / 50 = 90.
                int realLevel = Math.round(levelTimes100 / (float) levelScale);

                // The battery broadcast repeats for temperature and voltage changes too, so the
                // text is rebuilt only when the percent actually changed.
                if (realLevel != state.batteryLevel) {
                    state.batteryLevel = realLevel;
                    updateBatteryText();
                }
            }
        }
    }


    /**
     * state.exiting is set first, so ScanTimer.onFinish and onDestroy see the exit. The services
     * are then asked to shut down and stopped. The watchdog is rescheduled or cancelled depending
     * on the caller, and finish() leads to onDestroy, which does the final cleanup because exiting
     * is set.
     */
    private void shutdownApp(boolean enqueueOnResume) {
        state.exiting = true;
        bleController.sendBooleanBroadcast("SHUTDOWN_SERVICE", "value", true);
        stopService(new Intent(getContext(), ChargeTracker.class));
        stopService(new Intent(getContext(), PluggedReceiverService.class));

        if (!enqueueOnResume) {
            // The false, 0 call is the path logged as dequeuing. The true, 10 call matches the one
            // onResume makes, so the watchdog stays scheduled after exit.
            WatchdogWorker.schedule(false, 0, getApplicationContext());
            bleController.log("dequeuing watchdog worker, as per settings");
        } else {
            WatchdogWorker.schedule(true, 10, getApplicationContext());
            bleController.log("watchdog worker re-enqueued at exit point");
        }


        finish();
    }

    /**
     * Only the network provider counts, so a device with only GPS location enabled is reported as
     * having location off.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = null;
        locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        Objects.requireNonNull(locationManager);
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Builds the filter for the broadcast actions this activity listens to.
     */
    private IntentFilter buildActionFilter() {
        // Every name in actionNames becomes an action of the filter used for
        // generalChannelReceiver.
        IntentFilter filter = new IntentFilter();
        for (String str : actionNames) {
            filter.addAction(str);
        }
        return filter;
    }


    /**
     * The field is pre-filled with the current name and fully selected. On OK, the new name goes
     * into state and the whitelist entry is saved. The device is asked to rename itself only when
     * the checkbox is ticked.
     */
    private void showRenameDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // set up view
        View renameDialog = View.inflate(this, R.layout.checkbox, null);
        final EditText editText = renameDialog.findViewById(R.id.renameEditText);
        final CheckBox checkbox = renameDialog.findViewById(R.id.checkbox);


        editText.setText(state.deviceName);
        editText.selectAll();
        Log.w(logTag, "editText=" + editText);
        // The listener does nothing; the checkbox state is read only when OK is pressed.
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
        });
        checkbox.setText(getString(R.string.strPermanentRename));
        alert.setTitle(getString(R.string.strRenameChargie));
        alert.setMessage(getString(R.string.strEnterNewNameBelow));

        alert.setView(renameDialog);
        alert.setPositiveButton("Ok", (di, i) -> {
            String changedName = editText.getText().toString();
            state.deviceName = changedName;
            WeakReference<TextView> cvw = new WeakReference<>(connectionStatusView);
            cvw.get().setText(getString(R.string.strConnecting));
            bleController.saveDevice(state.whitelistedDevices, state.getCurrentAddress());
            // State and the saved entry keep the full text; only the broadcast value is shortened.
            // Example: a 20-character name is sent as its first 14 characters, and a 15-character
            // name is sent whole.
            if (changedName != null && changedName.length() > 15)
                changedName = changedName.substring(0, 14);

            if (checkbox.isChecked())
                bleController.sendStringBroadcast("RENAME_DEVICE", "value", changedName);
        });

        alert.setNegativeButton(getString(R.string.strCancel), (dialog, whichButton) -> {
            // Canceled.
        });
        alert.show();
    }

    /**
     * Called from onDestroy. It detaches listeners and cancels pending handler work, then clears
     * view fields. Posted callbacks that check these fields for null then return early.
     */
    private void releaseViews() {
        plusIcon.setImageDrawable(null);
        minusIcon.setImageDrawable(null);
        chargeLimitBar.setOnSeekBarChangeListener(null);
        chargeLimitBar.invalidate();
        chargiedotorgLink.setOnClickListener(null);
        helpLink.setOnClickListener(null);
        connectionStatusView.setOnClickListener(null);
        deviceList.setOnTouchListener(null);
        swipeRevealIcon.setOnTouchListener(null);
        deviceList.setOnItemClickListener(null);
        plusIcon.setOnClickListener(null);
        minusIcon.setOnClickListener(null);
        continuousScanToggle.setOnCheckedChangeListener(null);
        // Pending collapses and polling passes are dropped here so none of them runs after
        // deviceList and the other fields are nulled below.
        if (restartHandler != null) restartHandler.removeCallbacksAndMessages(null);
        if (scanTimer != null) scanTimer.stopProgress();
        if (rssiHandler != null) rssiHandler.removeCallbacksAndMessages(null);
        deviceList = null;
        deviceAdapter = null;
        continuousScanToggle = null;
        progressBar = null;
        currentBatteryView = null;
        chargeLimitView = null;
        connectionStatusView = null;
        chargingStatusView = null;
        batteryTemperatureView = null;
        plusIcon = null;
        minusIcon = null;
        swipeRevealIcon = null;
        chargiedotorgLink = null;
        helpLink = null;
        chargeLimitBar = null;
    }


    /**
     * Owns one timed scan. It shows progress on a bar and, when the countdown ends, turns the scan
     * toggle and scanner off and collapses or reschedules the list. In continuous mode the bar is
     * indeterminate and no countdown is created.
     */
    private class ScanTimer {
        boolean continuousScanning = false;
        CountDownTimer countdown;
        /**
         * SCANNING_TIMEOUT in seconds, default 10. The field initializer runs before the
         * constructor body, and resetProgress raises it to at least 2 before the countdown is
         * built.
         */
        int timeoutSeconds = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("SCANNING_TIMEOUT", 10);
        ProgressBar bar;
        ScanTimer(ProgressBar pb) {
            continuousScanning = bleController.getBooleanPreference("CONTINUOUS_SCANNING", false);
            WeakReference<ProgressBar> wrBar = new WeakReference<>(pb);
            bar = wrBar.get();
            // With a null bar, nothing is started: no progress reset and no countdown.
            if (bar != null) {
                resetProgress();
                if (!bleController.getBooleanPreference("CONTINUOUS_SCANNING", false)) {
                    // The countdown runs timeoutSeconds * 1000 ms and ticks every tenth of that.
                    // Example: 10 s gives a tick every 1000 ms, and each tick adds 10 to the bar,
                    // so it fills over the timeout.
                    countdown = new CountDownTimer(timeoutSeconds * 1000, timeoutSeconds * 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // A missing bar only skips the progress step; the list handling below
                            // still runs.
                            try {
                                WeakReference<ProgressBar> wr = new WeakReference<>(bar);
                                int progress = wr.get().getProgress();
                                wr.get().setProgress(progress + 10);
                            } catch (NullPointerException e) {
                            }
                            WeakReference<ListView> listRef = new WeakReference<>(deviceList);
                            final ListView list = listRef.get();
                            // While results exist, each tick expands the list to all its rows and
                            // hides the swipe hint.
                            if (list != null && list.getCount() > 0) {
                                animateListHeight(list, list.getCount());
                                setSwipeRevealVisible(false);
                            }
                        }

                        @Override
                        public void onFinish() {
                            WeakReference<ListView> listRef = new WeakReference<>(deviceList);
                            final ListView list = listRef.get();
                            // When the screen is hidden, nothing changes at the end of the
                            // countdown; onStop, which clears uiVisible, also stops the scanner.
                            if (state.uiVisible) {
                                try {
                                    WeakReference<ProgressBar> wr = new WeakReference<>(bar);
                                    wr.get().setProgress(100);
                                } catch (NullPointerException e) {

                                }
                                WeakReference<TextView> csv = new WeakReference<>(chargieListStatus);
                                TextView cstv = csv.get();
                                cstv.setText(getString(R.string.strTapToConnect));
                                WeakReference<SwitchCompat> wr2 = new WeakReference<>(continuousScanToggle);
                                SwitchCompat sc = wr2.get();
                                if (sc != null) {
                                    // The flag is set before setChecked(false) because that call
                                    // runs onCheckedChanged right away. The flag makes it skip its
                                    // own stop, and the scanner is stopped on the next line
                                    // instead.
                                    scanTimedOut = true;
                                    sc.setChecked(false);
                                    setBleScanning(false);
                                }
                                if (list != null) {
                                    // Passing 0 to animateListHeight sizes the list for all
                                    // adapter rows, and with an empty adapter nothing is animated.
                                    // Otherwise the list is sized now and shrinks later through
                                    // scheduleListCollapse.
                                    if (state.exiting || list.getCount() == 0) {
                                        animateListHeight(list, 0);
                                    } else {
                                        scheduleListCollapse();
                                    }
                                }
                            }
                        }
                    };

                    // The status text changes to scanning only when a countdown was created, so
                    // continuous mode leaves it as it was.
                    WeakReference<TextView> csv = new WeakReference<>(chargieListStatus);
                    TextView cstv = csv.get();
                    cstv.setText(getString(R.string.strScanning));
                    countdown.start();

                }
            }
        }

        /**
         * In the constructor this runs before the countdown exists, so the cancel below does
         * nothing there. The list resize uses 0, meaning all rows.
         */
        private void resetProgress() {
            if (timeoutSeconds < 2) timeoutSeconds = 2;
            if (continuousScanning) {
                bar.setIndeterminate(true);
            } else {
                bar.setIndeterminate(false);
                try {
                    bar.setMax(100);
                    // Only a full bar is reset. A partly filled bar keeps its value and the next
                    // countdown adds to it, so a bar at 60 goes on to 70, 80 and so on.
                    if (bar.getProgress() == 100) bar.setProgress(0);
                } catch (NullPointerException e) {
                }
            }
            if (countdown != null) {
                countdown.cancel();
                countdown = null;
            }
            animateListHeight(deviceList, 0);
        }

        /**
         * Cancelling the countdown keeps onFinish from running later. The bar is shown full and
         * determinate.
         */
        public void stopProgress() {
            if (countdown != null) {
                countdown.cancel();
                countdown = null;
            }
            bar.setIndeterminate(false);
            bar.setMax(100);
            bar.setProgress(100);
            bar.refreshDrawableState();

        }
    }

    /**
     * A scan result without a device name is rejected with a toast. Otherwise the device is
     * recorded in state and whitelisted with defaults if new, and its saved settings are applied.
     * A background loop then restarts the charge service every 10 s until state.connected is set
     * or the attempts run out.
     */
    private void connectToDevice(final ScanResult result) {
        final BluetoothDevice mBLEDevice = result.getDevice();
        state.deviceAddress = mBLEDevice.getAddress();
        if (mBLEDevice.getName() != null) {
            state.deviceName = mBLEDevice.getName();
            state.connectionAttempts = 0;
            String uuids = Objects.requireNonNull(result.getScanRecord()).getServiceUuids().toString();
            // hardwareType is "1" when the text of the scan record's service UUID list contains
            // ffe0, and "2" otherwise.
            state.hardwareType = uuids.contains("ffe0") ? "1" : "2";
            // A device not yet whitelisted gets the calibration defaults and the
            // DEFAULT_CHARGE_LIMIT_SLIDER preference (default 90). These are written to state
            // before its entry is created, added and saved under "whitelist".
            if (!bleController.isWhitelisted(state.whitelistedDevices, state.getCurrentAddress())) {
                state.calibrationMode = 3;
                state.calibrationLow = 2.5f;
                state.calibrationHigh = 4.0f;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                state.setChargeLimit(prefs.getInt("DEFAULT_CHARGE_LIMIT_SLIDER", 90));
                chargeLimitBar.setProgress(state.getChargeLimit());
                state.whitelistedDevices.add(bleController.createDeviceEntry());
                bleController.saveList(state.whitelistedDevices, "whitelist");
            }
            try {
                // Any failure looking up or applying the saved entry is logged, and the connection
                // attempt goes on.
                HashMap<String, String> deviceEntry = state.whitelistedDevices.get(bleController.indexOfDevice(state.whitelistedDevices, mBLEDevice.getAddress()));
                bleController.applyDeviceSettings(deviceEntry);
            } catch (Throwable e) {
                bleController.log("Error: " + e.getMessage());
            }


            connectionStatusView.setText(String.format("%s to %s...", getString(R.string.strConnecting), state.deviceName));
            chargingStatusView.setText(getString(R.string.strManualConnection));
            // Each connect gets its own thread, so the retry sleeps and service restarts stay off
            // the UI thread; quitSafely at the end of the runnable ends it.
            HandlerThread handlerThread = new HandlerThread("startConnectionThread");
            handlerThread.start();
            final Handler handler = new Handler(handlerThread.getLooper());
            // Cleared so the first pass always restarts the service; passes stop once something
            // else sets connected to true.
            state.connected = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!state.connected) {
                        // The restart runs on every pass, including the last. With attempts
                        // counting 0 to 10 before each repost, that is 12 restarts over about 110
                        // seconds before the failure text appears.
                        restartChargeService();
                        if (state.connectionAttempts <= 10) {
                            if (handler != null) {
                                handler.postDelayed(this, 10000);
                            }
                            // The early return skips quitSafely so the thread survives to run the
                            // reposted pass.
                            state.connectionAttempts++;
                            // retry later; keep the thread alive
                            return;
                        } else {
                            // The counter is reset so a later connect starts from zero.
                            state.connectionAttempts = 0;

                            runOnUiThread(() -> {
                                        // releaseViews may have nulled the views meanwhile.
                                        if (connectionStatusView == null || chargingStatusView == null) return;
                                        WeakReference<TextView> cvw = new WeakReference<>(connectionStatusView);
                                        cvw.get().setText(R.string.strConnectionFailed);
                                        WeakReference<TextView> csv = new WeakReference<>(chargingStatusView);
                                        csv.get().setText(R.string.strPleaseCheckPhysicalConn);


                                    }
                            );
                            if (handler != null) {
                                handler.removeCallbacksAndMessages(this);
                            }

                        }
                    }
                    // Reached once connected, or after the failure message; either way no pass is
                    // pending.
                    handlerThread.quitSafely();
                }
            });

            // A fresh scan cycle starts alongside the connection attempt.
            restartScanTimer();
        } else
            Toast.makeText(this, "This is probably not a Chargie device", Toast.LENGTH_LONG).show();
    }


    /**
     * Chooses the colored or black icon for on or off and confirms with a toast.
     */
    private void updateAndroidAutoIcon(boolean onOrOff) {
        androidAutoIcon.setImageDrawable(onOrOff ? getDrawable(R.drawable.tesla_color) : getDrawable(R.drawable.tesla_black));
        Toast.makeText(this, "Android Auto is " + ((onOrOff) ? "on" : "off"), Toast.LENGTH_SHORT).show();

    }

    /**
     * The permission request is made only after the user confirms the explanation. Request code
     * 200 is the one onRequestPermissionsResult checks.
     */
    private void requestLocationPermission() {
        showOkDialog("You need to temporarily allow Location Access to this app in order for Bluetooth scanning to work.\nThis is an Android requirement.\nWe do not use your location information.",
                ((di, i) -> ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }
                        , 200)));
    }


    /**
     * ChargeTracker is asked to shut down and PluggedReceiverService is stopped right away. After
     * 1 s, a background thread keeps stopping ChargeTracker and BluetoothLe until ChargeTracker no
     * longer reports running. Only then does it update the status text and start the tracker in
     * manual mode.
     */
    private void restartChargeService() {

        if (bleController.isServiceRunning(ChargeTracker.class))
            bleController.sendBooleanBroadcast("SHUTDOWN_SERVICE", "value", true);

        HandlerThread handlerThread = new HandlerThread("restartHT");
        handlerThread.start();
        if (bleController.isServiceRunning(PluggedReceiverService.class)) {
            stopService(new Intent(getApplicationContext(), PluggedReceiverService.class));
        }


        (new Handler(handlerThread.getLooper()))
                .postDelayed(new Runnable() {
                    public void run() {
                        // Each round stops ChargeTracker, waits 300 ms, stops BluetoothLe if it
                        // runs, and waits 300 ms again. If the first check already finds it
                        // stopped, the loop body never runs.
                        while (bleController.isServiceRunning(ChargeTracker.class)) {
                            stopService(new Intent(getContext(), ChargeTracker.class));
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (bleController.isServiceRunning(BluetoothLe.class)) {
                                stopService(new Intent(getContext(), BluetoothLe.class));
                            }
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // View updates are handed to the UI thread because this runnable runs on
                        // the background thread.
                        runOnUiThread(() -> {
                                    // releaseViews may have nulled the views meanwhile.
                                    if (connectionStatusView == null || chargingStatusView == null) return;
                                    WeakReference<TextView> cvw = new WeakReference<>(connectionStatusView);
                                    cvw.get().setText(getString(R.string.strConnecting) + " to " + state.deviceName + "...");
                                    WeakReference<TextView> csv = new WeakReference<>(chargingStatusView);
                                    csv.get().setText(getString(R.string.strManualConnection));


                                }
                        );
                        // Started only after the loop has seen ChargeTracker stopped.
                        bleController.startTracker("manualMode");
                        handlerThread.quitSafely();

                    }
                }
                        , 1000);
    }

    /**
     * The old countdown is cancelled before the new ScanTimer starts its own. Turning scanning off
     * and then on makes an existing scanner be killed and recreated instead of just resumed.
     */
    private void restartScanTimer() {
        if (timer != null) {
            timer.cancel();
        }
        // The old ScanTimer's countdown is cancelled, so its onFinish cannot stop the new scan.
        if (scanTimer != null && scanTimer.countdown != null) {
            scanTimer.countdown.cancel();
        }
        scanTimer = null;
        scanTimer = new ScanTimer(new WeakReference<>(progressBar).get());
        setBleScanning(false);
        setBleScanning(true);
    }

    /**
     * Turning scanning on needs fine location permission, otherwise the request dialog is shown. A
     * new BleScanner is created in a post to the main looper, using deviceAdapter only if it is
     * still set by then, and an existing one is simply resumed. Turning it off kills the scanner,
     * drops the reference and clears pending posts.
     */
    private void setBleScanning(boolean trueForOnFalseForOff) {

        if (trueForOnFalseForOff) {
            if (hasLocationPermission()) {
                if (bleScanner == null) {
                    // 0 means all rows; the list is sized to its current content before the new
                    // scanner starts.
                    animateListHeight(deviceList, 0);
                    bleScannerHandler = new Handler(Looper.getMainLooper());
                    bleScannerHandler.post(() -> {
                        if (deviceAdapter != null) {
                            bleScanner = new BleScanner(getContext(), deviceAdapter);
                        }
                    });
                } else
                    bleScanner.setScanning(true);

            } else {
                requestLocationPermission();
            }
        } else {
            if (bleScanner != null) {
                try {
                    bleScanner.die();
                } catch (Throwable e) {
                    bleController.log("bleScanner.die():" + e.getMessage());
                }
                bleScanner = null;
                if (bleScannerHandler != null) bleScannerHandler.removeCallbacksAndMessages(null);
            }

        }
    }

    /**
     * Sums the measured height of each requested row, reusing one row view as convertView, and
     * adds dividers between rows. It then animates the list from its current measured height to
     * that total over 300 ms. Example: 3 rows of 120 px with 2 px dividers give 360 + 2 * 2 = 364
     * px. A count of 0 means all rows, so an empty adapter animates nothing.
     */
    private void animateListHeight(ListView listView, int numberOfItems) {
        ListAdapter listAdapter = listView.getAdapter();
        if (numberOfItems == 0) numberOfItems = listAdapter.getCount();

        int totalHeight = 0;
        if (listAdapter == null) {
            return;
        }
        View item = null;
        int itemWidth = listView.getWidth();
        // UNSPECIFIED mode lets each row measure at its natural size; the list width is only a
        // hint.
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.UNSPECIFIED);

        if (numberOfItems > 0) {
            for (int i = 0; i < numberOfItems; i++) {
                try {
                    // A row that fails to build is skipped, and the view from the previous row is
                    // measured again.
                    item = listAdapter.getView(i, item, listView);
                } catch (Throwable e) {

                }
                // Layout params are set only on the first row view, which is then passed back as
                // convertView for the later rows.
                if (i == 0)
                    item.setLayoutParams(new ViewGroup.LayoutParams(measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                item.measure(measuredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += item.getMeasuredHeight();
            }
            int listHeight = totalHeight + (listView.getDividerHeight() * (numberOfItems - 1));


            Animation listHeightAnimation = new ListHeightAnimation(listView,
                    listView.getMeasuredHeight(), listHeight);
            listHeightAnimation.setInterpolator(new AccelerateInterpolator());
            listHeightAnimation.setDuration(300);
            listView.setAnimation(listHeightAnimation);
            listView.startAnimation(listHeightAnimation);
        }
    }

    private void setBarDrawable(SeekBar bar, int res) {
        Context context = getApplicationContext();
        bar.setProgressDrawable(ContextCompat.getDrawable(context, res));
        bar.refreshDrawableState();
    }

    /**
     * The bar is found by id each time, not through chargeLimitBar. Charging or active control
     * selects the colored drawable, anything else the gray one.
     */
    private void updateBatteryBarColor(Boolean isCharging) {
        SeekBar sb = findViewById(R.id.seekBar);
        setBarDrawable(sb, isCharging ? (R.drawable.battery_control) : (R.drawable.graybattery));
    }

    /**
     * Posted to the UI thread because ScanTimer callbacks and delayed runnables call this too.
     */
    private void setSwipeRevealVisible(boolean trueForVisible) {
        int visibilityFlag = trueForVisible ? View.VISIBLE : View.GONE;
        runOnUiThread(() -> swipeRevealIcon.setVisibility(visibilityFlag));
    }

    /**
     * Only the first touch on a non-empty list, while not exiting, schedules a collapse. Later
     * touches are ignored until the collapse runnable clears listScrolled. In rotations where no
     * collapse is posted, the flag stays set.
     */
    private void onListTouched(View v) {
        if (deviceList.getCount() > 0) {
            if (!(listScrolled) && !state.exiting) {
                listScrolled = true;
                scheduleListCollapse();
            }
        }
    }

    /**
     * Runs on every onResume. It looks up all views again and attaches listeners. The adapter is
     * made only when none exists. It then sets the charge bar range to 0 to 100 with progress and
     * color from state, and sizes the list for all rows.
     */
    private void bindViews() {
        lampIcon = findViewById(R.id.ivLampActive);
        lampIcon.setOnLongClickListener(this);
        lampIcon.setOnClickListener(this);
        continuousScanToggle = findViewById(R.id.continuousScanToggler);
        progressBar = findViewById(R.id.progressBar);
        chargeLimitBar = findViewById(R.id.seekBar);
        topUpSchedulerIcon = findViewById(R.id.ivTopUpScheduler);
        topUpSchedulerIcon.setOnLongClickListener(this);
        androidAutoIcon = findViewById(R.id.ivAndroidAuto);
        androidAutoIcon.setOnClickListener(this);
        androidAutoIcon.setOnLongClickListener(this);
        hardwareLimiterIcon = findViewById(R.id.ivHardwareLimiter);
        hardwareLimiterIcon.setOnClickListener(this);
        hardwareLimiterIcon.setOnLongClickListener(this);
        currentBatteryView = findViewById(R.id.tvCurrentBatteryLevel);
        currentBatteryView.setTextColor(getColor(R.color.black));
        chargeLimitView = findViewById(R.id.tvSetChargeLimit);
        debugTextView = findViewById(R.id.tvDebugText);
        connectionStatusView = findViewById(R.id.tvConnectionStatus);
        chargingStatusView = findViewById(R.id.tvChargingStatus);
        emailView = findViewById(R.id.tvEmail);
        chargieListStatus = findViewById(R.id.tvChargieListStatus);
        batteryTemperatureView = findViewById(R.id.tvBatteryTemperature);
        plusIcon = findViewById(R.id.imgPlus);
        minusIcon = findViewById(R.id.imgMinus);
        deviceList = findViewById(R.id.deviceList);
        swipeRevealIcon = findViewById(R.id.swipeToReveal);
        chargiedotorgLink = findViewById(R.id.tvChargiedotorg);
        helpLink = findViewById(R.id.tvHelpLink);
        plusIcon.setImageDrawable(getDrawable(R.drawable.ic_plus));
        minusIcon.setImageDrawable(getDrawable(R.drawable.ic_remove));
        TextView textView = findViewById(R.id.tvVersionLabel);
        try {
            // The version label shows the package's versionName; a lookup failure is only printed.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String versionLabel = "App version: " + pInfo.versionName;
            textView.setText(versionLabel);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceListAdapter(getContext());
            deviceList.setAdapter(deviceAdapter);
        }
        setClickListeners();
        chargeLimitBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_control, getApplication().getTheme()));
        chargeLimitBar.setThumb(getResources().getDrawable(R.drawable.white_thumb, getApplication().getTheme()));
        chargeLimitBar.setMax(100);

        // The animated setProgress overload exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            chargeLimitBar.setProgress(state.getChargeLimit(), true);
        } else chargeLimitBar.setProgress(state.getChargeLimit());
        updateBatteryBarColor(state.controlActive);
        chargeLimitBar.refreshDrawableState();
        chargeLimitBar.invalidate();
        animateListHeight(deviceList, 0);
    }

    /**
     * Shows the branding/ad area and hides the device list, or the other way round.
     */
    private void setAdVisible(boolean trueForVisible) {
        // The ad area and the device list are exclusive: showing one hides the other.
        int adVisisbility = (trueForVisible) ? View.VISIBLE : View.GONE;
        int listVisibility = (trueForVisible) ? View.GONE : View.VISIBLE;
        chargiedotorgLink.setVisibility(adVisisbility);
        findViewById(R.id.txtAd).setVisibility(adVisisbility);
        findViewById(R.id.tvChargieNeedsHW).setVisibility(adVisisbility);
        deviceList.setVisibility(listVisibility);
    }

    /**
     * Returns the application context, which toasts, preferences, services and receivers use here.
     * Dialogs pass the activity itself instead.
     */
    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * Single-button dialog; the listener runs when OK is pressed.
     */
    private void showOkDialog(String title, DialogInterface.OnClickListener ocl) {
        androidx.appcompat.app.AlertDialog.Builder adb = new
                androidx.appcompat.app.AlertDialog.Builder(this);
        adb.setMessage(title);
        adb.setPositiveButton("Ok", ocl);
        adb.create().show();
    }

    private void showOkCancelDialog(String title, DialogInterface.OnClickListener ocl, DialogInterface.OnClickListener cancelClick) {
        androidx.appcompat.app.AlertDialog.Builder adb = new
                androidx.appcompat.app.AlertDialog.Builder(this);
        adb.setMessage(title);
        adb.setPositiveButton("Ok", ocl);
        adb.setNegativeButton(getString(R.string.strCancel), cancelClick);
        adb.create().show();
    }


    /**
     * Unlike restartScanTimer, this neither cancels an earlier ScanTimer's countdown nor turns the
     * scanner off first. An existing scanner is simply set to scan again.
     */
    private void startGraphicScanning(String reason) {
        bleController.log("startGraphicScanning: " + reason);
        scanTimer = null;
        scanTimer = new ScanTimer(progressBar);
        setBleScanning(true);
    }

    /**
     * Starts a main-thread loop that first runs after 1 s and then every 2 s while the screen is
     * visible. Each pass asks for RSSI unless paused, and refreshes the list when connected. It
     * updates the current and debug text, requests device status when idle, and blinks the timer
     * dot.
     */
    private void startRssiPolling() {
        if (rssiHandler != null) rssiHandler.removeCallbacksAndMessages(null);
        rssiHandler = new Handler(Looper.getMainLooper());
        rssiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppState state = AppState.getInstance();
                BleController bleController = BleController.getInstance();
                if (!state.rssiPaused) {
                    bleController.sendBooleanBroadcast("getRSSI", "value", true);
                    if (state.connected && deviceAdapter != null && deviceAdapter.getCount() > 0) {
                        deviceAdapter.notifyDataSetChanged();
                    }
                }
                if (state.uiVisible) {
                    TextView chargingCurrent = findViewById(R.id.tvChargingCurrent);
                    String currentStats;
                    if (state.deviceOnline) {
                        if (!state.controlActive) {
                            chargingCurrent.setTextColor(getColor(R.color.colorAccent));
                            // "+" is shown while control is inactive and "-" while active.
                            // Example: 850 mA with control inactive reads "+850 mA".
                            currentStats = "+";
                        } else {
                            chargingCurrent.setTextColor(getColor(R.color.colorPrimary));
                            currentStats = "-";
                        }
                        currentStats += state.chargingCurrent + " mA\n";

                    } else currentStats = "n/a";
                    chargingCurrent.setText(currentStats);
                    if (state.deviceOnline) {
                        if (bleController.hasCapability(4)) {
                            debugTextView.setVisibility(View.VISIBLE);
                            // A status request goes out only when the command queue is empty and
                            // no response is pending, so polling does not pile up commands.
                            if (state.commandQueue.isEmpty() && !state.awaitingResponse) {
                                bleController.sendStringBroadcast("SEND_STRING", "value", "AT+STAT");
                            }
                        } else {
                            debugTextView.setText(R.string.strYouNeedChargieA);
                        }
                    } else debugTextView.setText("Disconnected");

                    if (state.timerRunning) {
                        if (state.deviceOnline) {
                            // The dot is hidden now and shown again after 500 ms. Red or green is
                            // chosen by state.timerRed at both moments, so a change in between
                            // shows the other dot.
                            int ipId = state.timerRed ? R.id.ivTimerTickDotRed : R.id.ivTimerTickDotGreen;
                            findViewById(ipId).setVisibility(View.GONE);
                            Handler h = new Handler();
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int ipId = state.timerRed ? R.id.ivTimerTickDotRed : R.id.ivTimerTickDotGreen;
                                    findViewById(ipId).setVisibility(View.VISIBLE);
                                }
                            }, 500);
                        }
                    }
                    // The loop stops rescheduling once the screen is hidden; onStop also removes
                    // any pending pass.
                    if (!state.uiVisible) return;
                    rssiHandler.postDelayed(this, 2000);
                }
            }
        }, 1000);
    }

    /**
     * Shows the percent, then temperature and voltage. With IMPERIAL_UNITS, Celsius becomes
     * Fahrenheit as C * 1.8 + 32, so 30 becomes 86.0 °F.
     */
    private void updateBatteryText() {
        currentBatteryView.setText(state.getBatteryLevel() + "%");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean imperialUnits = prefs.getBoolean("IMPERIAL_UNITS", false);
        String degreeChar = "C";
        float temperature = state.batteryTemperature;
        if (imperialUnits) {
            temperature = (float) (temperature*1.8) + 32;
            degreeChar = "F";
        }
        batteryTemperatureView.setText(temperature + "°" + degreeChar + " / " + state.batteryVoltage + "V");
    }

    // When no device is whitelisted yet, connects to the strongest visible device that is not whitelisted.
    private void autoSelectStrongestDevice() {
        if (deviceAdapter != null) {
            if (state.whitelistedDevices.size() == 0) {
                // Only signals stronger than -100 count, so a device at exactly -100 is never
                // picked. Example: RSSIs of -80, -62 and -70 select index 1.
                int currentMax = -100;
                int currentIndex = -1;
                for (int j = 0; j < state.visibleDevices.size(); j++) {

                    int rssi = state.visibleDevices.get(j).getRssi();
                    if (rssi > currentMax && (!(state.whitelistedDevices.toString().contains(state.visibleDevices.get(j).getDevice().getAddress())))) {
                        currentIndex = j;
                        currentMax = rssi;
                    }
                }
                try {
                    // The index found in state.visibleDevices is used on deviceAdapter; an
                    // out-of-range index is ignored.
                    if (currentIndex > -1) connectToDevice(deviceAdapter.getScanResult(currentIndex));
                } catch (IndexOutOfBoundsException ignored) {

                }
            }
        }
    }

    private void checkLocationSetting() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean askLocation = prefs.getBoolean("ASK_LOCATION", true);

        // The prompt appears only while ASK_LOCATION is true (the default) and location is off;
        // Cancel does nothing.
        if (askLocation) if (!isLocationEnabled())
            showOkCancelDialog(getString(R.string.strNeedEnableLocation),
                    (dialog, which) -> openLocationSettings(), (dialog, which) -> {
                    });

    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From API 23, if the app is not exempt, an explanation dialog opens the system request for
     * this package. launchingActivity is set before leaving the screen.
     */
    private void requestBatteryOptimizationExemption() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                showOkDialog(getString(R.string.strAllowChargieSleep), (dialog, which) -> {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    launchingActivity = true;
                    startActivity(intent);
                });
            }
        }
    }

    /**
     * Expands the list to all rows at once and hides the swipe hint. In rotation 0 or 270 only, it
     * shrinks the list after 8 s to 2 rows (or 1 if there is only one) and shows the hint when
     * more than 2 exist. Example: 5 rows shrink to 2 with the hint shown. In other rotations the
     * list stays expanded.
     */
    private void scheduleListCollapse() {
        WeakReference<ListView> listRef = new WeakReference<>(deviceList);
        final ListView list = listRef.get();
        if (restartHandler != null) restartHandler.removeCallbacksAndMessages(null);
        // A fresh handler replaces the old one, whose callbacks were just removed, so only this
        // collapse is pending.
        restartHandler = new Handler();
        animateListHeight(list, list.getCount());
        setSwipeRevealVisible(false);
        // collapse the list after 8 seconds when the display rotation is 0 or 270
        Object wmObject = getApplicationContext().getSystemService(WINDOW_SERVICE);
        Objects.requireNonNull(wmObject);
        int rotation = ((WindowManager) wmObject).getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
            restartHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listScrolled = false;
                    WeakReference<ListView> listRef = new WeakReference<>(deviceList);
                    final ListView list = listRef.get();
                    list.setMinimumWidth(354);
                    if (list != null && list.getCount() > 0) {
                        int rowCount = list.getCount() >= 2 ? 2 : 1;
                        animateListHeight(list, rowCount);
                        setSwipeRevealVisible(list.getCount() > 2);
                        if (restartHandler != null) {
                            restartHandler.removeCallbacksAndMessages(null);
                            restartHandler = null;
                        }
                    }
                }
            }, 8000);
        }
    }

    private void showTwoChoiceDialog(String title, DialogInterface.OnClickListener ocl, DialogInterface.OnClickListener cancelClick, String firstButton, String secondButton) {
        androidx.appcompat.app.AlertDialog.Builder adb = new
                androidx.appcompat.app.AlertDialog.Builder(this);
        adb.setMessage(title);
        adb.setPositiveButton(firstButton, ocl);
        adb.setNegativeButton(secondButton, cancelClick);
        adb.create().show();
    }

    private void openLocationSettings() {
        // Flagged before leaving the screen, like the other places that start an external
        // activity.
        launchingActivity = true;
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * The charge bar stays enabled whatever the connection; only the lamp icon follows the flag.
     */
    private void setLampEnabled(boolean ledActive) {
        chargeLimitBar.setEnabled( true);
        chargeLimitBar.refreshDrawableState();
        lampIcon.setEnabled(ledActive);
        lampIcon.refreshDrawableState();
    }

    /**
     * Grey while the manual switch is disabled; otherwise yellow when the lamp is active and red
     * when it is not.
     */
    void updateLampIcon() {
        if (state.manualSwitchEnabled) {
            int resourceId = (state.lampActive) ? (R.drawable.lightbulb_yellow)
                    : (R.drawable.lightbulb_red);
            findViewById(R.id.ivLampActive).
                    setForeground(ContextCompat.getDrawable(this, resourceId));
        } else
            findViewById(R.id.ivLampActive).
                    setForeground(ContextCompat.getDrawable(this, R.drawable.lightbulb_grey));

    }


    /**
     * Called from bindViews, so listeners are attached again on each resume after releaseViews or
     * a new bind.
     */
    void setClickListeners() {
        emailView.setOnClickListener(this);
        chargiedotorgLink.setOnClickListener(this);
        helpLink.setOnClickListener(this);
        connectionStatusView.setOnClickListener(this);
        deviceList.setOnItemClickListener(this);
        deviceList.setOnTouchListener(this);
        swipeRevealIcon.setOnTouchListener(this);
        plusIcon.setOnClickListener(this);
        minusIcon.setOnClickListener(this);
        plusIcon.setLongClickable(true);
        minusIcon.setLongClickable(true);
        chargeLimitBar.setOnSeekBarChangeListener(this);
        lampIcon.setOnClickListener(this);
        continuousScanToggle.setOnCheckedChangeListener(this);
        topUpSchedulerIcon.setOnClickListener(this);
    }

    /**
     * Back does not just close the screen. Both answers shut the app down, and Yes keeps the
     * watchdog scheduled.
     */
    @Override
    public void onBackPressed() {

        DialogInterface.OnClickListener positive = (dialog, which) -> shutdownApp(true), negative = (dialog, which) -> shutdownApp(false);

        showTwoChoiceDialog("Chargie will now exit.\nWould you like it to detect when you plug in next time?", positive, negative, "Yes", "No");
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        WeakReference<TextView> csv;
        switch (compoundButton.getId()) {
            case R.id.continuousScanToggler:
                // Unchecking by the user stops the scanner and fills the bar. A timeout uncheck
                // skips that because onFinish does it, and either way the flag is cleared and the
                // status reset.
                if (!isChecked) {
                    if (!scanTimedOut) {
                        setBleScanning(false);
                        if (scanTimer != null) {
                            scanTimer.stopProgress();
                            scanTimer = null;
                        }
                    }
                    scanTimedOut = false;
                    csv = new WeakReference<>(chargieListStatus);
                    TextView cstv = csv.get();
                    cstv.setText(getString(R.string.strTapToConnect));
                } else {
                    // Checking clears old results and hides the list. It cancels a pending
                    // collapse and turns the scanner off, so startGraphicScanning creates a fresh
                    // scanner and countdown.
                    checkLocationSetting();
                    if (restartHandler != null)
                        restartHandler.removeCallbacksAndMessages(null);
                    csv = new WeakReference<>(chargieListStatus);
                    TextView cstv = csv.get();
                    cstv.setText(getString(R.string.strScanning));
                    WeakReference<DeviceListAdapter> adapterRef = new WeakReference<>(deviceAdapter);
                    final DeviceListAdapter adapter = adapterRef.get();
                    WeakReference<ListView> listRef = new WeakReference<>(deviceList);
                    final ListView list = listRef.get();
                    adapter.clear();
                    list.setVisibility(View.GONE);
                    setBleScanning(false);
                    startGraphicScanning("toggler");
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ivTopUpScheduler:
                if (!state.connected) {
                    Toast.makeText(this, getString(R.string.strNotConnectedToAChargie), Toast.LENGTH_SHORT).show();
                } else {
                    launchingActivity=true;
                    intent = new Intent(this, ActivityTopup.class);
                    startActivity(intent);
                }
                break;
            // Tapping the connection text disconnects and forgets the device. It is removed from
            // the saved whitelist and the current address is cleared.
            case R.id.tvConnectionStatus:
                bleController.sendBooleanBroadcast("CONNECTION", "state", false);
                Log.d(logTag, "removing " + state.getCurrentAddress());
                bleController.removeDevice(state.whitelistedDevices, state.getCurrentAddress());
                bleController.saveList(state.whitelistedDevices, "whitelist");
                state.setCurrentAddress(null);
                WeakReference<TextView> csv = new WeakReference<>(connectionStatusView);
                csv.get().setText(getString(R.string.strDisconnected));
                break;
            case R.id.ivHardwareLimiter:
                if (hardwareTapCount == 0) {
                    hardwareTapHandler = new Handler();
                    hardwareTapHandler.postDelayed(() -> hardwareTapCount = 0, 10000);

                }
                hardwareTapCount++;
                // Without capability 4, the first tap shows the upgrade dialog, taps 2 to 9 do
                // nothing, and the tenth tap within the window falls through to open the screen.
                // With the capability, every tap opens it when connected.
                if (!bleController.hasCapability(4)) {
                    if (hardwareTapCount < 10) {
                        if (hardwareTapCount == 1) {
                            new UpgradeDialog(this, getString(R.string.strYouNeedToUpgrade),
                                    "Our new Chargie A also does hardware-based, app-free charge limiting for any electronic device.",
                                    R.drawable.chip, "Read more", "https://vendor.example/app/#hardwarelimiter");
                        }
                        break;
                    }
                }
                hardwareTapCount = 0;
                if (!state.connected) {
                    Toast.makeText(this, getString(R.string.strNotConnectedToAChargie), Toast.LENGTH_SHORT).show();
                } else {
                    launchingActivity=true;
                    intent = new Intent(this, ActivityHardwareFunctions.class);
                    startActivity(intent);
                }
                break;
            case R.id.tvChargiedotorg:
                launchingActivity=true;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.strChargiedotorg)));
                startActivity(intent);
                break;
            case R.id.tvHelpLink:
                launchingActivity=true;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.strDontKillMyApp)));
                startActivity(intent);
                break;
            case R.id.ivAndroidAuto:
                if (!bleController.hasCapability(1)) {

                    new UpgradeDialog(this, getString(R.string.strYouNeedToUpgrade),
                            "Our new Chargie A has Android Auto capabilities.",
                            R.drawable.tesla_color, "Read more", "https://vendor.example/app/#androidauto");

                } else {
                    if (!state.connected) {
                        Toast.makeText(this, getString(R.string.strNotConnectedToAChargie), Toast.LENGTH_SHORT).show();
                    } else {
                        state.androidAuto = !state.androidAuto;
                        bleController.sendStringBroadcast("SEND_STRING", "value", "AT+AAUT" + (state.androidAuto ? "1" :"0"));
                        bleController.saveDevice(state.whitelistedDevices, state.deviceAddress);
                    }
                }
                break;
            case R.id.imgPlus:
                // setProgress runs onProgressChanged, which stores the new limit in state before
                // it is broadcast. Example: 80 becomes 81 and 81 is sent. At 100 nothing is sent.
                if (state.getChargeLimit() < 100) {
                    chargeLimitBar.setProgress(state.getChargeLimit() + 1);
                    state.limitOverride = 0;
                    if (state.manualSwitchEnabled)
                        updateLampIcon();
                } else return;
                bleController.sendIntBroadcast("CHARGE_LIMIT", "value", state.getChargeLimit());
                break;
            case R.id.imgMinus:
                // Same as plus in the other direction; at 0 the method returns without sending.
                if (state.getChargeLimit() > 0) {
                    chargeLimitBar.setProgress(state.getChargeLimit() - 1);
                    state.limitOverride = 0;
                    if (state.manualSwitchEnabled)
                        updateLampIcon();
                } else return;
                bleController.sendIntBroadcast("CHARGE_LIMIT", "value", state.getChargeLimit());
                break;
            case R.id.tvEmail:
                if (emailTapCount == 0) {
                    new Handler().postDelayed(() -> emailTapCount = 0, 10000);

                }
                emailTapCount += 1;
                // On the tenth tap the count is bumped to 11, so further taps do not reopen the
                // logger until the 10-second reset.
                if (emailTapCount == 10) {
                    emailTapCount += 1;
                    launchingActivity=true;
                    startActivity(new Intent(getContext(), ActivityLogger.class));
                }
                break;
            // The lamp flag is flipped and sent only while connected; the bar color then follows
            // limitOverride.
            case R.id.ivLampActive:
                if (!state.connected) {
                    Toast.makeText(this, getString(R.string.strNotConnectedToAChargie), Toast.LENGTH_LONG).show();
                } else {
                    state.lampActive = !state.lampActive;
                    bleController.sendBooleanBroadcast("LAMP_ACTIVE", "state", state.lampActive);
                    updateBatteryBarColor(state.limitOverride == 0);

                }
                break;
            default:
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout and preferences are set up here; views are bound in onResume.
        setContentView(R.layout.activity_main);
        bleController.loadPreferences();
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            // Without a Bluetooth adapter, the dialog's OK ends the activity and the process.
            showOkDialog("Chargie needs Bluetooth to work. This device does not support Bluetooth. \r\nPress OK to exit.", ((dialog, which) -> {
                finish();
                System.exit(0);
            }));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Connect is hidden in both branches; disconnect and rename show only while a device is
        // selected.
        if (state.isDeviceSelected()) {
            menu.findItem(R.id.menu_connect).setVisible(false);
            menu.findItem(R.id.menu_disconnect).setVisible(true);
            menu.findItem(R.id.menu_change).setVisible(true);
        } else {
            menu.findItem(R.id.menu_connect).setVisible(false);
            menu.findItem(R.id.menu_disconnect).setVisible(false);
            menu.findItem(R.id.menu_change).setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onStop has already unregistered this receiver; the field is cleared here.
        generalChannelReceiver = null;

        state.uiVisible = false;
        bleController.log("onDestroy");
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }

        releaseViews();
        System.gc();
        // On exit, the main thread waits up to 3000 ms for the command queue to empty. It then
        // stops the three services, clears the address and finishes the task. exiting is reset,
        // and the process is ended except on one manufacturer checked by name.
        if (state.exiting) {
            long t= System.currentTimeMillis();
            if (state.commandQueue!=null) {
                // wait up to 3 seconds for pending commands to drain
                while (state.commandQueue.size() > 0 && System.currentTimeMillis() - t < 3000) {

                }
            }
            stopService(new Intent(getContext(), ChargeTracker.class));
            stopService(new Intent(getApplicationContext(), PluggedReceiverService.class));
            stopService(new Intent(getApplicationContext(), BluetoothLe.class));
            state.deviceAddress=null;
            finishAffinity();
            state.exiting=false;
            if (!(bleController.getManufacturer().toLowerCase().contains("xiaomi"))) System.exit(0);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        bleController.log("clicked #" + position);
        WeakReference<DeviceListAdapter> daw = new WeakReference<>(deviceAdapter);
        parent.requestLayout();
        if (parent.getCount() > 0) {
            DeviceListAdapter daref = daw.get();
            if (daref != null) {
                try {

                    // A null result or any failure in looking up or connecting is silently
                    // ignored.
                    ScanResult scr = daref.getScanResult(position);
                    if (scr == null) return;
                    connectToDevice(scr);
                } catch (Throwable t) {

                }
            }
        }
    }

    /**
     * Long presses on the four mode icons open a help dialog with a title, subtitle, image and
     * link; other views return false.
     */
    @Override
    public boolean onLongClick(View v) {
        String subTitle;
        String mTitle;
        int mDrawableId;
        String mUrl;
        switch (v.getId()) {
            case R.id.ivAndroidAuto:
                subTitle = "How Android Auto works with Chargie";
                mTitle = "Android Auto Help";
                mDrawableId = R.drawable.tesla_color;
                mUrl = "https://vendor.example/app/#androidauto";
                new HelpDialog(this, mTitle, subTitle, mDrawableId, mUrl);
                bleController.log("starting help for Android Auto");
                break;
            case R.id.ivHardwareLimiter:
                subTitle = "Control the charging of anything";
                mTitle = "Hardware Limiter Help";
                mDrawableId = R.drawable.chip;
                mUrl = "https://vendor.example/app/#hardwarelimiter";
                new HelpDialog(this, mTitle, subTitle, mDrawableId, mUrl);
                bleController.log("starting help for hardware limiter");
                break;
            case R.id.ivTopUpScheduler:

                subTitle = "";
                mTitle = "Top Up Scheduler Help";
                mDrawableId = R.drawable.timer_color;
                mUrl = "https://vendor.example/app/#topupscheduler";
                new HelpDialog(this, mTitle, subTitle, mDrawableId, mUrl);
                bleController.log("starting help for Top Up scheduler");
                break;
            case R.id.ivLampActive:
                subTitle = "What is Manual Switch?";
                mTitle = "Manual Switch Help";
                mDrawableId = R.drawable.lightbulb_yellow;
                mUrl = "https://vendor.example/app/#manualswitch";
                new HelpDialog(this, mTitle, subTitle, mDrawableId, mUrl);
                bleController.log("starting help for Manual Switch");
                break;
            default:
                return false;
        }
        // The long press is consumed, so the view's click handler does not also run.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                return true;
            case R.id.menu_getAchargie:
                launchingActivity=true;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/?utm_source=app_link")));
                return true;
            case R.id.menu_help:
                launchingActivity=true;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/start/?utm_source=app_link")));
                return true;
            case R.id.menu_about:
                launchingActivity=true;
                new AboutDialog(this);
                return true;
            case R.id.menu_connect:
                // This item is hidden by onCreateOptionsMenu. If used, it starts the tracker in
                // manual mode when an address is set and otherwise asks the user to pick a device.
                if (state.getCurrentAddress() != null) {
                    bleController.startTracker("manualMode");
                    invalidateOptionsMenu();
                } else
                    Toast.makeText(getContext(), getString(R.string.strPleaseSelectChargieFromList), Toast.LENGTH_LONG).show();
                return true;
            case R.id.menu_disconnect:
                // Sets the status texts before the disconnect broadcast goes out.
                bleController.setConnectionStatus(getString(R.string.disconnected));
                bleController.setChargingStatus(getString(R.string.strYouMayPlugIn));

                invalidateOptionsMenu();
                bleController.sendBooleanBroadcast("CONNECTION", "state", false);
                return true;
            case R.id.menu_settings:
                launchingActivity=true;
                Intent i = new Intent(getContext(), ActivitySettings.class);
                startActivity(i);
                return true;
            case R.id.menu_change:
                launchingActivity=true;
                showRenameDialog();
                return true;
            case R.id.menu_exit:
                // Exit from the menu always cancels the watchdog, unlike the Back dialog's Yes.
                shutdownApp(false);
                return true;
            case R.id.menu_manageDevices:
                launchingActivity=true;
                startActivity(new Intent(getContext(), ActivityManageDevices.class));
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bleController.log("onPause");
    }

    /**
     * Runs for user drags and for programmatic setProgress calls alike. Each change writes the
     * limit to state, updates the label, clears limitOverride, colors the bar active and hides
     * both timer dots.
     */
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        WeakReference<TextView> cvw = new WeakReference<>(chargeLimitView);

        if (bar.getId() == R.id.seekBar) {
            state.setChargeLimit(progress);
            cvw.get().setText((state.getChargeLimit()) + "%");
            state.limitOverride = 0;
            updateBatteryBarColor(true);
            updateLampIcon();
            findViewById(R.id.ivTimerTickDotGreen).setVisibility(View.GONE);
            findViewById(R.id.ivTimerTickDotRed).setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 200, from the location request, is handled. On denial a toast explains
        // and, when the system suggests a rationale, an OK dialog asks again.
        if (requestCode == 200) {
            if (grantResults.length > 0) {
                boolean permissionAllowed = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (!permissionAllowed) {
                    Toast.makeText(getContext(), "You have to accept these permissions for the program to run properly. Please accept them.", Toast.LENGTH_LONG).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            showOkCancelDialog("You need to allow access to all permissions for Bluetooth scanning to work.", (di, i) ->
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200),
                                    (di, i) -> {
                                    });
                        }
                    }

                }
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        bleController.log("onRestoreInstanceState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        bleController.log("onResume");
        // The watchdog is rescheduled on every resume.
        WatchdogWorker.schedule(true, 10, getApplicationContext());
        try {
            // A failed registration is logged and resume continues.
            ContextCompat.registerReceiver(this, generalChannelReceiver, buildActionFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Throwable e) {
            bleController.log("error: mGeneralChannelReceiver already registered");
        }

        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        state.uiVisible = true;
        bleController.log("onCreate");
        bleController.loadPreferences();
        // When neither service is running, the tracker is started in scanMacMode.
        if (!(bleController.isServiceRunning(ChargeTracker.class)||bleController.isServiceRunning(PluggedReceiverService.class)))
            bleController.startTracker("scanMacMode");

        // Views must be bound before the texts below are set and before scanning or polling use
        // them.
        bindViews();

        invalidateOptionsMenu();
        chargingStatusView.setText(state.chargingStatusText);
        connectionStatusView.setText(state.connectionStatusText);
        chargeLimitView.setText(state.savedChargeLimit + "%");
        updateBatteryText();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Unless ONLY_SCANNING_REQUEST is set, a scan starts when no devices are known yet;
        // otherwise the known list is refreshed. With the setting on, a toast about location
        // appears while ASK_LOCATION is true.
        if (!prefs.getBoolean("ONLY_SCANNING_REQUEST", false)) {
            bleController.log("vars.sVisibleLeDevices.size()=" + state.visibleDevices.size());
            if (state.visibleDevices.size() == 0) {
                startGraphicScanning("onresume");
            } else if (deviceAdapter != null)
                deviceAdapter.notifyDataSetChanged();
        } else if (prefs.getBoolean("ASK_LOCATION", true))
            Toast.makeText(this, "You need to enable Location Access for scanning to work.",Toast.LENGTH_LONG).show();
        setSwipeRevealVisible(false);
        requestBatteryOptimizationExemption();
        startRssiPolling();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        // Grabbing the bar switches it to the active drawable at once.
        if (bar.getId() == R.id.seekBar) setBarDrawable(bar, R.drawable.battery_control);
    }

    @Override
    public void onStop() {
        super.onStop();
        // uiVisible is cleared first, so the polling loop and ScanTimer.onFinish stop acting.
        // Scanning stops and both receivers are unregistered, and failures are only logged.
        state.uiVisible = false;
        if (rssiHandler != null) rssiHandler.removeCallbacksAndMessages(null);
        bleController.log("onStop");
        if (!launchingActivity) launchingActivity = false;
        setBleScanning(false);
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Throwable e) {
            bleController.log("err: mPowerBroadcastReceiver not registered");

        }

        try {
            unregisterReceiver(generalChannelReceiver);
        } catch (Throwable e) {
            bleController.log("err: mGeneralChannelReceiver not registered");
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        if (bar.getId() == R.id.seekBar) {
            if (state.manualSwitchEnabled) updateLampIcon();
            // The limit is broadcast once when the drag ends, while onProgressChanged only updates
            // state on each step. Example: dragging 80 to 85 sends 85 once.
            bleController.sendIntBroadcast("CHARGE_LIMIT", "value", state.getChargeLimit());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on the list or the swipe hint may schedule the delayed collapse.
        if (v.getId() == R.id.deviceList || v.getId() == R.id.swipeToReveal) {
            onListTouched(v);
        }
        // performClick runs for every touch event delivered, not only on release. Returning false
        // leaves scrolling and item clicks to the view.
        v.performClick();
        return false;
    }



}
