/*
 * Runs the main control screen for a connected device. It shows the charge limit, battery level,
 * temperature, power readings and connection state. Taps become named messages sent through
 * fn.shout, or launches of popups and other screens. The shared Variables singleton holds both the
 * settings and the engine flags, and onCreate and onResume finish the screen at once when those
 * flags say the engines are stopped or the app is shutting down. onResume fills the labels,
 * attaches a BatteryEngine listener and a local broadcast receiver, and requests fresh status.
 * onPause removes both and slows the ticker, so pushed updates reach the views only while the
 * screen is in the foreground.
 */
package com.ixreno.chargie.activities.Control;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.BaseActivity;
import com.ixreno.chargie.activities.BatteryHealth.BatteryHealthActivity;
import com.ixreno.chargie.activities.CalibrationActivity.CalibrationActivity;
import com.ixreno.chargie.activities.Control.Popups.BluetoothPopup;
import com.ixreno.chargie.activities.Control.Popups.ManualSwitchPopup;
import com.ixreno.chargie.activities.Control.Popups.PowerStatsPopup;
import com.ixreno.chargie.activities.Control.Popups.SetAllowedChargeDropPopup;
import com.ixreno.chargie.activities.Control.Popups.SetTemperatureThresholdPopup;
import com.ixreno.chargie.activities.HardwareLimiter.ActivityHardwareLimiter;
import com.ixreno.chargie.activities.Logger.LoggerActivity;
import com.ixreno.chargie.activities.Scanner.NotificationPermissionManager;
import com.ixreno.chargie.activities.Scanner.ScanActivity;
import com.ixreno.chargie.activities.Scheduler.ActivitySchedulerWeekdays;
import com.ixreno.chargie.activities.Settings.SettingsActivity;
import com.ixreno.chargie.activities.UpdateActivity.UpdateNotificationManager;
import com.ixreno.chargie.databinding.ActivityControlBinding;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.locale.LocaleHelper;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * Activity whose resume/pause pair owns the battery listener, the broadcast receiver and the
 * ticker interval; every view write goes through the binding created in onCreate.
 */
public class ControlActivity extends BaseActivity {

    /**
     * Fetched in onCreate; onResume, onPause and both listeners dereference it, so it must be set
     * before the first resume.
     */
    private BatteryEngine batteryEngine;
    /**
     * Created once in onCreate; its denied callback chains into the notification permission
     * prompt, and onResume asks it to prompt at most once a minute.
     */
    private BatteryOptimizationManager batteryOptimizationDialogManager;
    private ActivityControlBinding binding;
    private ActivityResultLauncher<Intent> resultLauncher;
    private int REQ_CODE_VERSION_UPDATE = 530;

    // Singleton instance of Functions
    private Functions fn = Functions.getInstance();
    /**
     * Re-fetched in onResume so the screen reads the current singleton after a pause.
     */
    private Variables vars = Variables.getInstance();
    private String strChargingStatusText = "";
    /**
     * Last connection state pushed by a BLUETOOTH_STATE broadcast; the label is rebuilt from it
     * each time.
     */
    private boolean isConnected = false;
    /**
     * Counts taps on the email label; it drops back to 0 either from the delayed reset posted on
     * the first tap or on reaching 10.
     */
    private int emailLogClickCounter = 0;
    /**
     * Keeps register and unregister paired, since onResume and onPause can each run many times on
     * one instance.
     */
    private boolean isMessageBroadcastReceiverRegistered = false;
    private NotificationPermissionManager notificationPermissionManager;

    /**
     * Set on the first setUpListeners call so click listeners are attached once per instance;
     * onDestroy clears it.
     */
    private boolean areButtonsSet = false;

    /**
     * Posts the tap-counter reset and the text-size restore; onPause removes every pending task on
     * it.
     */
    private Handler generalShortTermUsageHandler = new Handler();

    // Define a listener for battery status updates
    BatteryEngine.BatteryStatusListener batteryEngineListener = new BatteryEngine.BatteryStatusListener() {
        @Override
        public void onBatteryLevelChanged(int level) {
            // Update UI with new battery level
            ActivityControlBinding v = bindingRef.get();
            // percentage_format is filled with the raw level, e.g. 80 for an 80 percent battery.
            v.tvCurrentBatteryLevel.setText(String.format(getString(R.string.percentage_format), level));
        }

        @Override
        public void onBatteryVoltageChanged(float voltage) {
        }

        @Override
        public void onTemperatureChanged(int temperature) {
            // Update UI with new temperature
            ActivityControlBinding v = bindingRef.get();
            // 0 is a fully transparent colour, so the icon background is cleared unless the cutoff
            // is exceeded.
            int iconColor = 0;
            // Strictly greater: a reading equal to the cutoff leaves the icon clear, and the
            // stored cutoff is compared with the callback value as given, without unit conversion.
            if (vars.settings.cutOffTemperature < temperature){
                // set background
                iconColor = Color.RED;
            }

            v.thermometerIcon.setBackgroundColor(iconColor);
            // The label value is read back from the engine in the unit chosen by useMetricSystem
            // rather than taken from the callback argument, and the matching unit string is
            // appended, e.g. 31 followed by the Celsius string.
            String tempUnit = vars.settings.useMetricSystem ? getString(R.string.degree_celsius) :
                    getString(R.string.degree_fahrenheit);
            String temperatureLabelText = String.format(
                    "%s%s", batteryEngine.getTemperature(vars.settings.useMetricSystem), tempUnit
            );
            v.lblTemperature3.setText(temperatureLabelText);
        }

        @Override
        public void onPowerConnected() {
        }

        @Override
        public void onPowerDisconnected() {
        }

        @Override
        public void onColdUnplugEvent() {
        }
    };

    public String errorStatusText = "";
    public int errorStatusColor = Color.RED;

    // WeakReference to hold the binding
    private WeakReference<ActivityControlBinding> bindingRef;

    @Override
    protected void attachBaseContext(Context context) {
        // The language must be applied here, before onCreate inflates the layout, so every
        // resource lookup resolves in the chosen locale; "en" is used when no preference is
        // stored.
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("language_preference", "en");
        Context newContext = LocaleHelper.setLocale(context, language);
        super.attachBaseContext(newContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes without inflating anything when the app is being shut down, the device check is
        // running, or either engine is not active; binding then stays null.
        if (vars.intentionallyKillingEverything || vars.isDeviceCheckerActive ||
                !vars.isControlEngineActive || !vars.isMainEngineActive) {
            finish();
            return;
        }
        // Inflate new view
        binding = ActivityControlBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        // The battery listener, the receiver and several helpers read the binding through this
        // reference and return quietly when it has been cleared.
        bindingRef = new WeakReference<>(binding);
        setContentView(view);
        // Registered with this activity as lifecycle owner, so the back-press confirmation is
        // active only while the screen is started.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        // Both managers are built before the first onResume, which prompts through the battery
        // manager, and before onActivityResult, which checks notification permission.
        initializeBatteryOptimizationRequestDialog();
        initializeNotificationPermissionRequest();
        batteryEngine = BatteryEngine.getInstance();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private void launchReviewFlow() {
        Uri uri = Uri.parse("market://details?id="+"com.ixreno.chargie");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // To count with Play market backstack, After pressing back button,
        // to taken back to our application, we need to add following flags to intent.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="+getPackageName())));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the singletons again so the guard below sees flags that changed while the screen
        // was paused.
        vars = Variables.getInstance();
        fn = Functions.getInstance();

        // Same guard as onCreate, repeated because shutdown or device checking can begin while the
        // screen is in the background.
        if (vars.intentionallyKillingEverything || vars.isDeviceCheckerActive ||
                !vars.isControlEngineActive || !vars.isMainEngineActive) {
            finish();
            return;
        }

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        // binding is null only when onCreate returned early; everything below needs the views.
        if (binding == null) {
            return;
        }

        LocaleHelper.applyLocale(this);

        // The flag is cleared before recreate() so the new instance does not recreate again; this
        // instance still runs the rest of onResume.
        if (vars.controlActivityNeedsRecreate){
            vars.controlActivityNeedsRecreate = false;
            recreate();
        }

        setUpListeners();

        setupManualSwitchIcon();
        setUpDarkMode();

        // Registered before the status requests below are sent, so responses broadcast afterwards
        // reach this screen.
        registerBroadcastReceiver(true);

        fn.shout("EXIT_SECONDARY_ACTIVITY", true);

        vars.isActivityControlActive = true;
        // A 2-second ticker while visible; onPause returns it to 60 seconds unless passthrough
        // data mode is on.
        vars.tickerUpdateInterval = 2000L;
        // Load settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The label below takes its unit from the IMPERIAL_UNITS preference, while the listener
        // and the temperature icon use vars.settings.useMetricSystem.
        boolean imperialUnits = prefs.getBoolean("IMPERIAL_UNITS", false); // Default to metric
        boolean metricUnits = !imperialUnits;

        fn.appendLog("Control Activity Resumed, device address: " + vars.currentDeviceAddress);

        setTemperatureErrorIcon();

        batteryEngine.addListener(batteryEngineListener);

        // For version types containing "Founder" the watt label keeps its current text and no
        // AT+STAT request is sent; otherwise it shows "..." until a DEBUG_TEXT broadcast fills in
        // the readings.
        if (!vars.chargieVersionType.contains("Founder")) {
            binding.tvWatt.setText("...");
        }

        //set textviews
        binding.tvSetChargeLimit.setText(String.format(getString(R.string.percentage_format), vars.settings.chargeLimit) );
        // setProgress triggers onProgressChanged, which writes the same value into
        // tvSetChargeLimit again.
        binding.seekBar.setProgress(vars.settings.chargeLimit);

        binding.tvCurrentBatteryLevel.setText(String.format(getString(R.string.percentage_format), batteryEngine.getBatteryLevel()));

        // Construct and set the temperature label
        String temperatureLabelText = String.format("%s%s",
                batteryEngine.getTemperature(metricUnits),
                getString(imperialUnits ? R.string.degree_fahrenheit : R.string.degree_celsius));

        binding.lblTemperature3.setText(temperatureLabelText);
        // Two-line label: the feature name, then the on or off string from the stored setting.
        binding.tvPassthroughData.setText(vars.settings.passthroughDataModeActive ? getString(R.string.passthrough_data) + "\n" + getString(R.string.on) :
                getString(R.string.passthrough_data) + "\n" + getString(R.string.off));
        binding.tvBLEConnectionStatus.setText(vars.connectionStateText);
        binding.tvErrorStatus.setVisibility(View.GONE);
        binding.tvScheduler.setText(String.format(getString(R.string.charging_scheduler_format),getString(vars.settings.chargingSchedulerEnabled ? R.string.enabled : R.string.disabled)));
        // The device picture is chosen from the service UUID and the stored device name.
        binding.imgBluetooth.setImageResource( fn.getDeviceImageID(vars.stringServiceUUID,vars.settings.deviceName) );
        binding.tvAllowedChargeDropValue.setText(String.format(getString(R.string.allowed_charge_drop_format), vars.settings.allowedChargeDrop));

        // Set on every resume rather than in setUpListeners, replacing the previous listener; each
        // tap builds a fresh manager that reads the notes file and then shows them.
        binding.tvWhatsNewLink.setOnClickListener(v -> {
            UpdateNotificationManager updateNotificationManager = new UpdateNotificationManager(this);
            // Read update notes from XML file
            updateNotificationManager.readUpdateNotesFromXML();
            updateNotificationManager.showUpdateNotification();
        });

        // request atstat
        if (!vars.chargieVersionType.contains("Founder")) {
            fn.shout("SEND_STRING", "AT+STAT");
        }

        // Asks for the scheduler check, a label refresh and a charge decision, in that order, each
        // time the screen comes back.
        fn.shout("CHECK_SCHEDULER", true);
        fn.shout("UPDATE_MY_LABELS", true);
        fn.shout("TAKECHARGEACTION", true);

        // One-minute throttle: with the last prompt at time t, a resume at t + 30 s skips it,
        // while one at t + 61 s stamps the new time and prompts again.
        if ((vars.lastBatteryOptimizationNotificationTime + 1000 * 60) < System.currentTimeMillis()){
            vars.lastBatteryOptimizationNotificationTime = System.currentTimeMillis();
            batteryOptimizationDialogManager.requestDisableBatteryOptimization();
        }

        fn.appendLog("Control Activity Resumed");

        //check update
        UpdateNotificationManager updateNotificationManager = new UpdateNotificationManager(this);
        // Runs on every resume; the manager decides whether a notice is actually shown.
        updateNotificationManager.checkAndShowUpdateNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (generalShortTermUsageHandler != null){
            // Cancels a pending tap-counter reset and any pending text-size restore, since both
            // touch this screen's views.
            generalShortTermUsageHandler.removeCallbacksAndMessages(null);
        }
        // In passthrough data mode the ticker keeps its fast interval even while the screen is
        // hidden.
        if (vars != null && vars.settings != null && !vars.settings.passthroughDataModeActive) {
            vars.tickerUpdateInterval = 60000L;
        }

        // Removing the listener and the receiver here matches their addition in onResume, so no UI
        // updates arrive while paused.
        batteryEngine.removeListener(batteryEngineListener);
        vars.isActivityControlActive = false;
        registerBroadcastReceiver(false);

        fn.appendLog("Control Activity Paused");
    }

    @Override
    protected void onStop() {
        super.onStop();
        fn.appendLog("Control Activity Stopped");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than the battery optimization request shows the reminder toast.
        if (requestCode != BatteryOptimizationManager.REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATIONS){
            Toast.makeText(this, getString(R.string.reminder_in_one_minute), Toast.LENGTH_LONG).show();
        }

        // After any returned result, the notification permission dialog appears if permission is
        // still missing.
        if (!notificationPermissionManager.hasNotificationPermission()) {
            notificationPermissionManager.showNotificationPermissionDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        areButtonsSet = false;
        fn.appendLog("Control Activity Destroyed");

        // When the scan screen has not been set up, closing this screen starts it with the stored
        // address, charge drop and limit; the application context is used because this activity is
        // being torn down.
        if (!vars.scanActivityWasInitialized) {
            startNewActivity(getApplicationContext(), ScanActivity.class,
                    vars.settings.deviceAddress, vars.settings.allowedChargeDrop, vars.settings.chargeLimit);
        }

    }//onDestroy

    /**
     * Attaches the click and seek listeners; the flag is set before the binding check, so this
     * body runs at most once per instance.
     */
    private void setUpListeners(){
        if (areButtonsSet){
            return;
        }

        areButtonsSet = true;

        ActivityControlBinding v = bindingRef.get();

        if (v == null) {
            return;
        }

        // Stops at 0; the value sent is read back from the seek bar after the change.
        v.imgMinus.setOnClickListener(view -> {
            int mSetProgress = v.seekBar.getProgress();
            if (mSetProgress > 0) {
                binding.seekBar.setProgress(mSetProgress - 1);
                fn.shout("CHARGE_LIMIT",v.seekBar.getProgress());
            }
        });

        // SeekBar clamps setProgress to its range, so reading the progress back after the
        // increment sends the clamped value rather than mSetProgress + 1.
        v.imgPlus.setOnClickListener(view -> {
            int mSetProgress = v.seekBar.getProgress();
            if( mSetProgress < 101 ){
                binding.seekBar.setProgress(mSetProgress + 1);
                fn.shout("CHARGE_LIMIT",v.seekBar.getProgress());
            }
        });

        // Only the label is flipped here, from the negation of the stored setting; the setting
        // itself changes elsewhere on receipt of ANDROID_AUTO, and an ANDROID_AUTO_LABEL broadcast
        // can overwrite this text.
        v.ivPassthroughData.setOnClickListener((view) -> {
            if(!vars.chargieVersionType.contains("Founder")) {
                boolean newState = !vars.settings.passthroughDataModeActive;
                binding.tvPassthroughData.setText(newState ? getString(R.string.passthrough_data) + "\n" + getString(R.string.on) :
                    getString(R.string.passthrough_data) + "\n" + getString(R.string.off));
                fn.shout("ANDROID_AUTO",newState);
            } else {
                Toast.makeText(this, getString(R.string.feature_not_available_founder), Toast.LENGTH_LONG).show();
            }
        });

        // Opens the weekday scheduler with the device address, charge drop and limit as extras.
        v.ivTopUpScheduler.setOnClickListener((View view) -> {
            startNewActivity(this, ActivitySchedulerWeekdays.class,
                    vars.settings.deviceAddress, vars.settings.allowedChargeDrop, vars.settings.chargeLimit);
        });

        // Opens the charge-drop popup with the same three extras that startNewActivity would set.
        v.tvSetAllowedChargeDrop.setOnClickListener((View view) ->{
            Intent k = new Intent(ControlActivity.this, SetAllowedChargeDropPopup.class);
            k.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            k.putExtra("LAST_DEVICE_ADDRESS", vars.settings.deviceAddress);
            k.putExtra("EXTRAS_ALLOWED_CHARGE_DROP", vars.settings.allowedChargeDrop);
            k.putExtra("EXTRAS_CHARGE_LIMIT", vars.settings.chargeLimit);
            startActivity(k);
        });

        v.thermometerIcon.setOnClickListener((View view) -> {

            // On ChromeOS only an informational dialog appears; elsewhere the threshold popup
            // receives the stored cutoff.
            if (fn.isChromeOS()) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.this_feature_is_not_available_on_chromeos)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
            } else {
                Intent k = new Intent(ControlActivity.this, SetTemperatureThresholdPopup.class);
                k.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                k.putExtra("LAST_DEVICE_ADDRESS", vars.settings.deviceAddress);
                k.putExtra("EXTRAS_CUT_OFF_TEMPERATURE", vars.settings.cutOffTemperature);
                startActivity(k);
            }
        });

        v.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for programmatic setProgress calls alike, keeping the
                // big label in step with the bar.
                binding.tvSetChargeLimit.setText(String.format(getString(R.string.percentage_format), seekBar.getProgress()));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The label grows to 40 sp while dragging and settles at 30 sp on release.
                setTextSizeInSp(binding.tvSetChargeLimit, 40f);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setTextSizeInSp(binding.tvSetChargeLimit, 30f);
                // The limit must stay at least one above the allowed drop: with a drop of 5,
                // releasing at 3 gives 3 - 5 = -2 < 1, so the bar jumps to 6; releasing at 6 gives
                // 1 and is kept.
                if ((binding.seekBar.getProgress() - vars.settings.allowedChargeDrop) < 1) {
                    binding.seekBar.setProgress(vars.settings.allowedChargeDrop + 1);
                }
                binding.tvCurrentBatteryLevel.setText(String.format(getString(R.string.percentage_format), batteryEngine.getBatteryLevel()));

                // Sent after the floor above, so the value out always respects the allowed drop.
                fn.shout("CHARGE_LIMIT",v.seekBar.getProgress());
                if(vars.manualSwitchActive) {
                    // Moving the limit by hand turns the manual switch off
                    vars.manualSwitchActive = false;
                    fn.shout("MANUAL_SWITCH_ACTIVE", false);
                }
                // The seek bar drawable depends on manualSwitchActive, which may have just been
                // cleared, so it and the bulb icon are redrawn.
                setUpDarkMode();
                setupManualSwitchIcon();
            }
        });

        // The hardware limiter and the power stats popup are refused with a toast for Founder
        // version types.
        v.ivHardwareLimiter.setOnClickListener((View view) -> {
            if(!vars.chargieVersionType.contains("Founder")) {
                Intent k = new Intent(ControlActivity.this, ActivityHardwareLimiter.class);
                k.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(k);
            } else {
                Toast.makeText(this, getString(R.string.feature_not_available_founder), Toast.LENGTH_LONG).show();
            }
        });

        v.imgPower2.setOnClickListener((View view) -> {
            if(!vars.chargieVersionType.contains("Founder")) {
                Intent k = new Intent(ControlActivity.this, PowerStatsPopup.class);
                k.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(k);
            } else {
                Toast.makeText(this, getString(R.string.feature_not_available_founder), Toast.LENGTH_LONG).show();
            }
        });

        // Manual switch, settings and battery health screens open without extras.
        v.ivManualSwitch.setOnClickListener((View view) -> {
            Intent k = new Intent(ControlActivity.this, ManualSwitchPopup.class);
            k.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(k);
        });

        v.btnSettings.setOnClickListener((View view) -> {
            Intent k = new Intent(ControlActivity.this, SettingsActivity.class);
            k.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(k);
        });

        v.ivBatteryHealth.setOnClickListener((View view) -> {
            Intent k = new Intent(ControlActivity.this, BatteryHealthActivity.class);
            k.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(k);
        });

        // The binding field can be null when this view is absent from the layout in use, so the
        // link is wired only when present.
        if (v.tvCalibrateChargingPadLink != null) {
            v.tvCalibrateChargingPadLink.setOnClickListener((View view) -> startActivity(new Intent(ControlActivity.this, CalibrationActivity.class)));
        }

        // Set an OnClickListener on the link
        v.disconnectLink.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivity.this);

            builder.setTitle(getString(R.string.warning));
            builder.setMessage(getString(R.string.are_you_sure_disconnect_chargie));
            builder.setPositiveButton(getString(R.string.yes),
                    (dialog, id) -> {
                        // User clicked the "Yes" button
                        fn.shout("CONNECTION",false);
                        finish();
                    });
            builder.setNegativeButton(getString(R.string.no), null);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        });

        // Setting intentionallyKillingEverything first makes the onCreate and onResume guards
        // finish any instance that starts afterwards; KILL_APP_BUTTON is also in this screen's
        // filter, and receiving it finishes this one.
        v.exitAppLink.setOnClickListener(view -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivity.this);
            builder.setTitle(getString(R.string.warning));
            builder.setMessage(getString(R.string.are_you_sure_exit_chargie));

            builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                // User clicked the "Yes" button
                vars.intentionallyKillingEverything = true;
                fn.shout("KILL_APP_BUTTON",true);
            });
            builder.setNegativeButton(getString(R.string.no), null);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        });

        // The popup receives the service UUID and capabilities stored in the settings.
        v.imgBluetooth.setOnClickListener((View view) -> {
            Intent k = new Intent(ControlActivity.this, BluetoothPopup.class);
            k.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            k.putExtra("uuid", vars.settings.stringServiceUUID);
            k.putExtra("capabilities", vars.settings.capabilities );
            startActivity(k);
        });

        // Ten taps within ten seconds open the log viewer
        v.tvEmail.setOnClickListener((View view) -> {
            // The first tap arms a 10-second reset: ten taps inside that window open the log
            // viewer, while reaching only 7 lets the reset zero the count so the next tap re-arms
            // it.
            if (emailLogClickCounter == 0){
                generalShortTermUsageHandler.postDelayed(() -> {
                    emailLogClickCounter = 0;
                },10000);
            }
            emailLogClickCounter++;

            if (emailLogClickCounter == 10){
                emailLogClickCounter = 0;
                startActivity(new Intent(ControlActivity.this, LoggerActivity.class));
            }
        });

        // A tap enlarges the status text to 30 sp, and it shrinks back to 14 sp two seconds later.
        v.tvChargingStatus.setOnClickListener((View view) -> {
            setTextSizeInSp(v.tvChargingStatus,30f);
            generalShortTermUsageHandler.postDelayed(() -> {
                setTextSizeInSp(v.tvChargingStatus,14f);
            },2000);
        });

        v.tvChargieVersion.setText(String.format(getString(R.string.version_format),fn.getAppVersionName(this)));
        // OK opens the old-versions page in a browser; Cancel only shows a thank-you toast.
        v.tvOldVersionLink.setOnClickListener((View view) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivity.this);
            builder.setTitle(getString(R.string.warning));
            builder.setMessage(getString(R.string.installing_another_version_message));

            builder.setPositiveButton(getString(R.string.ok),
                    (dialog, id) -> {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/old-versions"));
                        startActivity(browserIntent);
                    });
            builder.setNegativeButton(getString(R.string.cancel), (dialog, id) -> {
                Toast.makeText(this, getString(R.string.thank_you_for_support), Toast.LENGTH_LONG).show();
                dialog.dismiss();
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        });

    }

    /**
     * Converts the current pixel size to sp with scaledDensity, animates in sp over 200 ms, and
     * sets each frame in pixels so the density is applied once: with scaledDensity 2.0, a 60 px
     * label starts at 30 sp and animating to 40 sp ends at 80 px; a null view is ignored.
     */
    public void setTextSizeInSp(TextView textView, float newSizeInSp) {
        if (textView == null) return;

        // Get the display metrics to convert between sp and px
        float scaledDensity = textView.getResources().getDisplayMetrics().scaledDensity;

        // Get the current size in sp
        float currentSizeInSp = textView.getTextSize() / scaledDensity;

        // Create a ValueAnimator to animate between the current size and the new size
        ValueAnimator animator = ValueAnimator.ofFloat(currentSizeInSp, newSizeInSp);
        animator.setDuration(200); // Set the duration of the animation in milliseconds

        animator.addUpdateListener(animation -> {
            // Calculate the new size in px for this animation step
            float newSizeInPx = (float) animation.getAnimatedValue() * scaledDensity;

            // Set the new text size in px
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSizeInPx);
        });

        animator.start();
    }

    /**
     * Stores the text; an empty string hides the error label, and any other text shows it in
     * errorStatusColor, which is red unless reassigned.
     */
    public void setErrorStatus(String status) {

        ActivityControlBinding v = bindingRef.get();
        if (v == null) {
            return;
        }

        errorStatusText = status;
        if (!errorStatusText.equals("")) {
            v.tvErrorStatus.setText(errorStatusText);
            v.tvErrorStatus.setTextColor(errorStatusColor);
            v.tvErrorStatus.setVisibility(View.VISIBLE);
        } else {
            // Hide error label
            v.tvErrorStatus.setVisibility(View.GONE);
        }
    }

    private void registerBroadcastReceiver(boolean register) {
        if (register) {
            // Register the BroadcastReceiver
            if (!isMessageBroadcastReceiverRegistered) {
                isMessageBroadcastReceiverRegistered = true;
                IntentFilter filter = new IntentFilter();
                // Each listed action is added to one filter, so a single receiver handles all of
                // them.
                List<String> actions = Arrays.asList(
                        "BLUETOOTH_STATE",
                        "CHARGING_STATUS_UPDATE",
                        "EXIT_CONTROL_ACTIVITY",
                        "DEBUG_TEXT",
                        "SET_ALLOWED_CHARGE_DROP",
                        "SET_TEMPERATURE_THRESHOLD",
                        "ERROR_STATUS",
                        "TEMPERATURE_LABEL",
                        "ANDROID_AUTO_LABEL",
                        "CURRENT_BATTERY_LEVEL",
                        "KILL_APP_BUTTON",
                        "SCHEDULER_LABEL",
                        "ERROR_MESSAGE",
                        "UI_CHARGE_LIMIT",
                        "CONTROL_UI_UPDATE",
                        "TOAST"
                );
                for (String action : actions) {
                    filter.addAction(action);
                }

                // LocalBroadcastManager delivers only broadcasts sent inside this app process.
                LocalBroadcastManager.getInstance(this).registerReceiver(messageBroadcastReceiver, filter);
                fn.appendLog("Control Activity: Registered messageBroadcastReceiver");
            }
        } else {
            // Unregister the BroadcastReceiver
            if (isMessageBroadcastReceiverRegistered) {
                // The flag is cleared before the attempt, so a failed unregister is logged and not
                // retried on the next pause.
                isMessageBroadcastReceiverRegistered = false;
                try {
                    fn.appendLog("Control Activity: Unregistering messageBroadcastReceiver");
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(messageBroadcastReceiver);
                } catch (Throwable t) {
                    fn.appendLog("Control Activity: Failed to unregister messageBroadcastReceiver");
                }
                fn.appendLog("Control Activity: Unregistered messageBroadcastReceiver");
            }
        }
    }

    /**
     * Compares the cutoff converted to the display unit with the engine reading in the same unit,
     * and turns red at equality too: a cutoff of 40 and a reading of 40 give red.
     */
    private void setTemperatureErrorIcon(){
        int iconColor = 0;
        int cutoffTemp = fn.getCutoffTemperature(vars.settings.useMetricSystem);
        int currentTemp = batteryEngine.getTemperature(vars.settings.useMetricSystem);
        if (cutoffTemp <= currentTemp) {
            // set background
            iconColor = Color.RED;
        }
        binding.thermometerIcon.setBackgroundColor(iconColor);
    }

    /**
     * The connected text is the connected_to string followed directly by the stored device name.
     */
    private void setBluetoothStateLabel(boolean isConnected){
        ActivityControlBinding v = bindingRef.get();

        if (v == null) {
            return;
        }
        
        if (isConnected) {
            v.tvBLEConnectionStatus.setText(String.format("%s%s", getString(R.string.connected_to), vars.settings.deviceName));

        } else {
            v.tvBLEConnectionStatus.setText(getString(R.string.disconnected));
        }
    }

    /**
     * Picks the seek bar track and thumb for the current night mode, using the grey track whenever
     * the manual switch, overnight charging, the scheduler or the hardware limiter is active. When
     * the mode is neither yes nor no, the initial red-green light track and white thumb are kept,
     * and the background turns black because the mode is not NIGHT_NO.
     */
    private void setUpDarkMode() {
        ActivityControlBinding v = bindingRef.get();

        if (v == null) {
            return;
        }

        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        Drawable drawable = ResourcesCompat.getDrawable(getResources(),R.drawable.battery_red_green_light, null);
        Drawable thumb = ResourcesCompat.getDrawable(getResources(), R.drawable.white_thumb, null);
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                fn.appendLog("Light mode is active");
                if( vars.manualSwitchActive || vars.settings.overnightChargingActive || vars.settings.chargingSchedulerActive || vars.hwLimiterActive ){
                    drawable = ResourcesCompat.getDrawable(getResources(),R.drawable.battery_gray_light, null);
                } else {
                    drawable = ResourcesCompat.getDrawable(getResources(),R.drawable.battery_red_green_light, null);
                }

                thumb = ResourcesCompat.getDrawable(getResources(), R.drawable.white_thumb, null);
                break;

            case Configuration.UI_MODE_NIGHT_YES:
                fn.appendLog("Dark mode is active");
                if( vars.manualSwitchActive || vars.settings.overnightChargingActive || vars.settings.chargingSchedulerActive || vars.hwLimiterActive ){
                    drawable = ResourcesCompat.getDrawable(getResources(),R.drawable.battery_gray_dark, null);
                } else {
                    drawable = ResourcesCompat.getDrawable(getResources(),R.drawable.battery_red_green_dark, null);
                }
                thumb = ResourcesCompat.getDrawable(getResources(), R.drawable.black_thumb, null);
                break;
        }

        // Swapping the drawables needs invalidate and requestLayout so the bar is redrawn and
        // measured with the new track and thumb.
        v.seekBar.setProgressDrawable(drawable);
        v.seekBar.setThumb(thumb);
        v.seekBar.invalidate();
        v.seekBar.requestLayout();

        View rootView = getWindow().getDecorView();
        rootView.setBackgroundColor( (Configuration.UI_MODE_NIGHT_NO==currentNightMode) ? Color.WHITE : Color.BLACK);
    }

    // Starts the given activity with the device address and charge settings as extras
    private void startNewActivity(Context context, Class<?> clazz, String lastDeviceAddress,
                                  int allowedChargeDrop, int chargeLimit) {
        // NEW_TASK is required when the context is not an activity, as in onDestroy, which passes
        // the application context.
        Intent intent= new Intent(context, clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("LAST_DEVICE_ADDRESS", lastDeviceAddress);
        intent.putExtra("EXTRAS_ALLOWED_CHARGE_DROP", allowedChargeDrop);
        intent.putExtra("EXTRAS_CHARGE_LIMIT", chargeLimit);
        context.startActivity(intent);
    }

    /**
     * Built once; the accepted callback does nothing, and the denied one falls through to the
     * notification permission check.
     */
    private void initializeBatteryOptimizationRequestDialog() {
        if (batteryOptimizationDialogManager != null) {
            return;
        }

        batteryOptimizationDialogManager = new BatteryOptimizationManager(this, new BatteryOptimizationManager.BatteryOptimizationListener() {

            @Override
            public void onBatteryOptimizationAccepted() {

            }
            @Override
            public void onBatteryOptimizationDenied() {
                // Runs only after onCreate has built both managers, so
                // notificationPermissionManager is set by the time it is called from the onResume
                // prompt.
                if (!notificationPermissionManager.hasNotificationPermission()) {
                    notificationPermissionManager.showNotificationPermissionDialog();
                }
            }
        });
    }

    private void setupManualSwitchIcon(){
        // Yellow bulb while the manual switch is active, grey otherwise.
        @DrawableRes int drawableRes = vars.manualSwitchActive ? R.drawable.lightbulb_yellow : R.drawable.lightbulb_grey;
        binding.ivManualSwitch.setImageResource(drawableRes);
    }

    /**
     * Built once; a denial only explains the need for the permission in a dialog and does not ask
     * again.
     */
    private void initializeNotificationPermissionRequest() {
        if (notificationPermissionManager != null) {
            return;
        }

        notificationPermissionManager = new NotificationPermissionManager(this, new NotificationPermissionManager.NotificationPermissionListener() {
            @Override
            public void onPermissionsGranted() {}

            @Override
            public void onPermissionsDenied() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivity.this);
                builder.setTitle(getString(R.string.warning));
                builder.setMessage(getString(R.string.notification_permission_message));
                builder.setPositiveButton(getString(R.string.dismiss), (dialog, id) -> {
                    dialog.dismiss();
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    // Set up an OnBackPressedCallback to handle the back button
    private final OnBackPressedCallback onBackPressedCallback =
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Display the dialog when the back button is pressed
                    AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivity.this,R.style.CustomAlertDialogStyle);
                    builder.setTitle(getString(R.string.warning));
                    builder.setMessage(getString(R.string.are_you_sure_disconnect_chargie));

                    builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                        // Handle Yes button click
                        fn.shout("CONNECTION", false);
                        finish();
                    });

                    builder.setNegativeButton(getString(R.string.no), (dialog, id) -> {
                        // Handle No button click
                        dialog.cancel(); // Close the dialog
                    });

                    // Create and show the dialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            };

    // Create a BroadcastReceiver
    private final BroadcastReceiver messageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving after the binding is gone are dropped.
            ActivityControlBinding v = bindingRef.get();
            if (v == null) {
                return;
            }
            String action = intent.getAction();
            // The locale is re-applied on each broadcast before any string resource is read.
            LocaleHelper.applyLocale(context);

            switch (action) {
                case "ERROR_STATUS":
                    // The error text changes the label, then the temperature icon is recomputed in
                    // the display unit.
                    String error = intent.getStringExtra("value");
                    setErrorStatus(error);
                    setTemperatureErrorIcon();
                    break;
                case "BLUETOOTH_STATE":
                    // The stored state is reused when the label is rebuilt.
                    isConnected = intent.getBooleanExtra("value", false);
                    setBluetoothStateLabel(isConnected);
                    break;
                case "EXIT_CONTROL_ACTIVITY":
                    fn.appendLog("Control Activity: Received EXIT_CONTROL_ACTIVITY");
                    ControlActivity.this.finish();
                    break;
                case "TEMPERATURE_LABEL":
                    // The label text is taken verbatim from the sender, while the maximum line
                    // combines the cutoff converted to the display unit with the matching unit
                    // string.
                    String tempUnit = vars.settings.useMetricSystem ? getString(R.string.degree_celsius) : getString(R.string.degree_fahrenheit);
                    v.lblTemperature3.setText(intent.getStringExtra("value"));

                    v.tvMaxTemperature.setText(String.format(getString(R.string.max_temperature_format),
                            fn.getCutoffTemperature(vars.settings.useMetricSystem), tempUnit));
                    break;
                case "ANDROID_AUTO_LABEL":
                    String androidAutoLabelText = intent.getStringExtra("value");
                    v.tvPassthroughData.setText(androidAutoLabelText);
                    break;
                case "SET_TEMPERATURE_THRESHOLD":
                    int iconColor = 0;
                    int cutoffTemp = vars.settings.cutOffTemperature;
                    int currentTemp = batteryEngine.getTemperature(true) ;
                    // Compares the stored Celsius cutoff against the Celsius reading, and turns
                    // red only when strictly above it.
                    if (cutoffTemp < currentTemp) {
                        // set background
                        iconColor = Color.RED;
                    }
                    v.thermometerIcon.setBackgroundColor(iconColor);
                    break;
                case "CHARGING_STATUS_UPDATE":
                    // Status text comes straight from the broadcast value.
                    String chargStatus = intent.getStringExtra("value");
                    v.tvChargingStatus.setText(chargStatus);
                    break;
                case "SCHEDULER_LABEL":
                    String schedulerLabelText = intent.getStringExtra("value");
                    // An empty scheduler label keeps the previous text on screen.
                    if (!schedulerLabelText.isEmpty()) {
                        v.tvScheduler.setText(schedulerLabelText);
                    }
                    break;
                case "TOAST":
                    String message = intent.getStringExtra("value");
                    Toast.makeText(ControlActivity.this, message, Toast.LENGTH_LONG).show();
                    break;
                case "CONTROL_UI_UPDATE":
                    // Redraws the track and bulb after the manual switch or scheduling state
                    // changed elsewhere.
                    setUpDarkMode();
                    setupManualSwitchIcon();
                    break;
                case "UI_CHARGE_LIMIT":
                    // Defaults to 0 when the extra is missing; this moves the bar and its label
                    // only, because CHARGE_LIMIT is sent just from the buttons and the end of a
                    // drag.
                    v.seekBar.setProgress(intent.getIntExtra("value", 0));
                    break;
                case "ERROR_MESSAGE":
                    // Shows the message in a modal dialog with a single OK button.
                    new AlertDialog.Builder(ControlActivity.this).setTitle(getString(R.string.error))
                            .setMessage(intent.getStringExtra("value"))
                            .setPositiveButton(getString(R.string.ok), null)
                            .show();
                    break;
                case "DEBUG_TEXT":

                    // Value format: watts/volts/amps
                    String debugValue = intent.getStringExtra("value");
                    // The value must hold at least three slash-separated parts: "12.5/5.0/2.5"
                    // gives 12.5 for the watt label, with 5.0 and 2.5 filling the volt and amp
                    // format.
                    String[] parts = debugValue.split("/");

                    v.tvWatt.setText(String.format(getString(R.string.watt_format), parts[0]));

                    String voltAmp = String.format(getString(R.string.volt_amp_format), parts[1], parts[2]);
                    v.tvVoltsAmps.setText(voltAmp);
                    break;
                case "KILL_APP_BUTTON":
                    // Finishes this screen when the exit broadcast arrives, including the one sent
                    // by the exit link above.
                    ControlActivity.this.finish();
                    break;
            }
        }
    };//messageBroadcastReceiver
}//ControlActivity
