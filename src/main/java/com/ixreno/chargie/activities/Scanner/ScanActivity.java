/*
 * Shows the Bluetooth device-scan screen. It listens on the local broadcast bus for scan events
 * from the background engine, keeps every reported device in one list and the subset passing the
 * signal-strength slider in another, and draws that subset as tappable tiles in a grid. Tapping a
 * tile passes a manual connect request to fn.shout, and the screen reflects later progress through
 * status text, a pulsing highlight and a check mark. On resume it registers the receiver, wires
 * the buttons once and runs the permission flow, whose grant callback starts the engine service or
 * asks it to rescan. It jumps to the control screen when the engine is already connected, and
 * state shared with other components lives in the Variables singleton flags.
 */
package com.ixreno.chargie.activities.Scanner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.BaseActivity;
import com.ixreno.chargie.activities.BatteryHealth.BatteryHealthActivity;
import com.ixreno.chargie.activities.Control.ControlActivity;
import com.ixreno.chargie.activities.Settings.SettingsActivity;
import com.ixreno.chargie.databinding.ActivityScanBinding;
import com.ixreno.chargie.engines.PermisionsManagers.BLEPermissionManager;
import com.ixreno.chargie.engines.PermisionsManagers.ForegroundPermissionManager;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.engines.device.services.MainEngineService;
import com.ixreno.chargie.locale.LocaleHelper;
import com.ixreno.chargie.misc.FatalErrorHandler;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScanActivity extends BaseActivity {

    private ActivityResultLauncher<Intent> activityResultLauncher;
    private ActivityResultLauncher<Intent> enableBluetoothLauncher;

    private ActivityScanBinding binding;
    /**
     * The one glow animation now running. applyGlowEffect cancels it before starting another, and
     * onStop cancels and clears it.
     */
    @Nullable private AnimatorSet currentAnimatorSet;
    private BatteryEngine batteryEngine;

    /**
     * Guards registerScanningStatusReceiver so repeated onResume calls do not register the
     * receiver twice and onStop only unregisters what was registered.
     */
    private boolean isScanningStatusReceiverRegistered = false;
    private final Functions fn = Functions.getInstance();
    private final Variables vars = Variables.getInstance();
    private BLEPermissionManager mPermissionManager;
    /**
     * The pending factory-test toggle posted when the logo is pressed. It is kept in a field so
     * touch-up, cancel and onStop can remove it from longClickHandler.
     */
    private Runnable longClickRunnable;
    /**
     * A Handler built with no argument binds to the looper of the creating thread, here the main
     * thread, so the posted toggle runs on the UI thread.
     */
    private final Handler longClickHandler = new Handler();
    /**
     * Lets the work in onBluetoothGranted run once per grant. onResume, the refresh button and
     * each denial or unavailable callback set it back to false, so the next grant runs again.
     */
    private boolean bluetoothPermissionsGranted = false;
    /**
     * Read by the long-press runnable so the toggle does nothing once the activity has been
     * collected. It is refreshed on every setupButtons call.
     */
    private WeakReference<ScanActivity> weakActivity;
    /**
     * Only its pending callbacks are cleared, in onResume.
     */
    private final Handler rotatedScreenDelayedHandler = new Handler();
    /**
     * Set by the first setupButtons call so listeners are attached once per activity instance. A
     * recreated activity starts with false and wires its own buttons.
     */
    private boolean areButtonsSetup = false;

    /**
     * populateGridLayout builds grid child i from entry i of this list. checkMarkDevice,
     * glowAddress and the remove case look tiles up by that same index.
     */
    private ArrayList<DeviceStruct> visibleDevicesArray = new ArrayList<>();   // List of devices that are visible
    /**
     * Addresses here are unique because addDevice skips any it already holds. The list is kept
     * sorted by RSSI, so filtering it keeps that order.
     */
    private ArrayList<DeviceStruct> allDevicesArray = new ArrayList<>(); // List of ALL devices found

    private ForegroundPermissionManager mForegroundPermissionManager;

    /**
     * Created in onCreate, then stopped and dropped in onStop.
     */
    private FatalErrorHandler fatalErrorHandler;

    // Broadcast receiver

    private BroadcastReceiver scanningStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // An action reaches this switch only if it is listed in getIntentFilter. Any other
            // action is never delivered here.
            String action = intent.getAction();

            // Without the view binding there is nothing to draw into, so the event is dropped.
            if (binding == null) {
                return;
            }

            switch (action) {

                // Missing extras arrive as null strings, an RSSI of 0 and false. addDevice ignores
                // an address it already holds.
                case "ADD_SCANNED_DEVICE":
                    String name = intent.getStringExtra("name");
                    String address = intent.getStringExtra("address");
                    int rssi = intent.getIntExtra("rssi", 0);
                    String uuid = intent.getStringExtra("uuid");
                    boolean isPowerDiscoveryDevice = intent.getBooleanExtra("isPowerDiscoveryDevice", false);
                    addDevice(name, address, rssi, uuid, isPowerDiscoveryDevice);
                    break;

                // Removes the first entry with the matching address from each list. addDevice
                // keeps addresses unique, so one match per list is all there can be. A visible
                // device's tile goes with its entry, so grid children keep matching the list.
                case "REMOVE_SCANNED_DEVICE":
                    // Remove the device from the visible devices
                    for (int i = 0; i < visibleDevicesArray.size(); i++) {
                        if (visibleDevicesArray.get(i).address.equals(intent.getStringExtra("value"))) {
                            visibleDevicesArray.remove(i);
                            binding.gridLayout.removeViewAt(i);
                            break;
                        }
                    }
                    // Remove the device from all devices as well
                    for (int i = 0; i < allDevicesArray.size(); i++) {
                        if (allDevicesArray.get(i).address.equals(intent.getStringExtra("value"))) {
                            allDevicesArray.remove(i);
                            break;
                        }
                    }
                    break;

                // A "value" of true means a fresh scan began, so the previous results are wiped
                // from both lists and from the grid. false means the scan ended, and the status
                // shown depends on the charging state and on how many devices turned up.
                case "SCAN_STARTED":
                    boolean started = intent.getBooleanExtra("value", false);
                    binding.scanSpinner.setVisibility(started ? View.VISIBLE : View.GONE);
                    binding.btnStopScan.setVisibility(started ? View.VISIBLE : View.GONE);
                    if (started) {
                        binding.lblScanningStatus.setText(R.string.scanning);
                        binding.btnScanRefresh.setVisibility(View.GONE);
                        binding.devicesScrollView.setVisibility(View.VISIBLE);
                        binding.youtubePlayer.setVisibility(View.GONE);
                        binding.gridLayout.removeAllViews();
                        visibleDevicesArray.clear();
                        allDevicesArray.clear();
                    } else {
                        // Don't change the status while the device checker is active
                        if(!vars.isDeviceCheckerActive) {
                            // While charging, any found device only brings a pairing wait message.
                            // With none found, the refresh button and the video replace the grid.
                            if(batteryEngine.isCharging()) {

                                if(!allDevicesArray.isEmpty()) {
                                    binding.lblScanningStatus.setText(R.string.pairing_chargie_please_wait);
                                }
                                else {
                                    binding.btnScanRefresh.setVisibility(View.VISIBLE);
                                    binding.lblScanningStatus.setText(getString(R.string.no_devices_found));
                                    binding.devicesScrollView.setVisibility(View.GONE);
                                    showYoutubeVideo();
                                }
                            } else {

                                // Not charging.
                                if (!allDevicesArray.isEmpty()) {
                                    // Both messages count the visible devices, the ones the user
                                    // can pick; the RSSI label counts the hidden ones.
                                    if (visibleDevicesArray.size() == 1) {
                                        binding.lblScanningStatus.setText(R.string._1_chargie_device_found_tap_it_to_connect);
                                    } else {
                                        // Example: 4 devices found and 3 at or above the slider
                                        // threshold gives the plural message with 3.
                                        binding.lblScanningStatus.setText(String.format(getString(R.string.d_devices_found_please_pick_the_chargie_device_you_d_like_to_connect_to), visibleDevicesArray.size()));
                                    }
                                    binding.btnScanRefresh.setVisibility(View.VISIBLE);
                                    binding.devicesScrollView.setVisibility(View.VISIBLE);
                                    binding.youtubePlayer.setVisibility(View.GONE);

                                } else {
                                    binding.btnScanRefresh.setVisibility(View.VISIBLE);
                                    binding.lblScanningStatus.setText(getString(R.string.no_devices_found));
                                    // INVISIBLE keeps the scroll view's space in the layout,
                                    // unlike the GONE used in the charging branch.
                                    binding.devicesScrollView.setVisibility(View.INVISIBLE);
                                    showYoutubeVideo();
                                }
                            }
                        }
                    }
                    break;

                // The dialog belongs to this activity and shows the sender's text from "value" as
                // its message, with a single dismiss button.
                case "ERROR_MESSAGE":
                    new AlertDialog.Builder(ScanActivity.this)
                            .setTitle(getString(R.string.error))
                            .setMessage(intent.getStringExtra("value"))
                            .setPositiveButton("OK", null)
                            .show();
                    break;

                case "SCANNING_STATUS":
                    // The sender's free text replaces the status label as is.
                    binding.lblScanningStatus.setText(intent.getStringExtra("value"));
                    break;

                case "CLEAR_GRID_VIEW":
                    // Clear the grid view and remove ALL of the device items
                    binding.gridLayout.removeAllViews();
                    visibleDevicesArray.clear();    // visible devices only
                    allDevicesArray.clear();        // ALL devices found, when RSSI filter is at minimum level (ie, all visable)
                    // Once both lists are empty, the refresh button is shown so a new scan can be
                    // started.
                    binding.btnScanRefresh.setVisibility(View.VISIBLE);
                    break;

                case "GLOW_ADDRESS":
                    glowAddress(intent.getStringExtra("address"));
                    break;

                // Pop up start activity control without showing activity scan first
                case "START_ACTIVITY_CONTROL":

                    // Unlike startControlActivity, this opens the control screen with no
                    // deviceAddress extra and without checking the shared flags. The address is
                    // only logged.
                    Intent intentControl = new Intent(ScanActivity.this, ControlActivity.class);
                    startActivity(intentControl);
                    fn.appendLog("ActivityScan: START_ACTIVITY_CONTROL: called with address: " + intent.getStringExtra("value"));
                    break;


                case "REQUEST_PERMISSION":
                    fn.appendLog("ActivityScan: REQUEST_PERMISSIONS: called");
                    // Same guard as in onResume. A check is not started while one is running, or
                    // while scanning, device checking or control is active.
                    if(!mPermissionManager.isPermissionsCheckInProgress && !vars.isScanning && !vars.isDeviceCheckerActive && !vars.isControlEngineActive) {
                        mPermissionManager.checkPermissions();
                    }
                    break;

                case "CHECKMARK_DEVICE_ADDRESS":
                    // Marks the tile whose address matches "value"; see checkMarkDevice.
                    checkMarkDevice(intent.getStringExtra("value"));
                    break;
            }

        }
    };


    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the saved language ("en" when unset) goes into the base context
        // that every resource lookup in this activity uses.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(newBase);
        String code = prefs.getString("language_preference", "en");

        Context context = LocaleHelper.setLocale(newBase, code);
        super.attachBaseContext(context);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.applyLocale(getApplicationContext());

        binding = ActivityScanBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        // Installed right after the layout is set, so crashes from here on reach the log. onStop
        // stops it.
        setFatalErrorHandler(true);

        // Allow to show on top of lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // BatteryEngine supplies the charging state read by the receiver and by
        // afterPermissionsButtonConfig.
        batteryEngine = BatteryEngine.getInstance();
        // Day and night themes follow the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        // Set the new height of the devices grid box
        ViewGroup.LayoutParams params = binding.devicesScrollView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        binding.devicesScrollView.setLayoutParams(params);

        // The version label is "v" followed by the version name.
        binding.tvChargieAppVersion.setText(String.format("v%s", fn.getAppVersionName(this)));

        // Both managers report through the listener fields declared further down. The Bluetooth
        // check itself starts later, from onResume or from a REQUEST_PERMISSION broadcast.
        mForegroundPermissionManager = new ForegroundPermissionManager(this, foregroundPermissionListener);
        mPermissionManager = new BLEPermissionManager(this, BLEpermissionListener);

        // Check for foreground permission
        mForegroundPermissionManager.checkForegroundPermission();

        fn.appendLog("ActivityScan: onCreate: finished");

        // Slider progress maps to dBm as progress minus 100. The stored default of -100 gives
        // progress 0, and a stored -65 gives 35. The listener is attached after this call, so
        // restoring the position neither refilters nor rewrites the preference.
        binding.rssiFilterSeekbar.setProgress(100 + PreferenceManager.getDefaultSharedPreferences(this).getInt("RSSI_FILTER_VALUE", -100));
        // Shows the bare dBm value at first, without the hidden count. Later calls to
        // updatedbmLabel replace it.
        binding.rssiFilterSeekbarLabelDbm.setText(String.format("%ddBm", PreferenceManager.getDefaultSharedPreferences(this).getInt("RSSI_FILTER_VALUE", -100)));


        binding.rssiFilterSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Example: progress 30 gives -70 dBm, so only devices at -70 dBm or stronger stay
                // visible.
                int dbm = progress - 100;

                // Get the selected RSSI filter value and hide/show devices based on the level
                filterDevicesByRssi(dbm);

                // Saved on every change, including each step of a drag, so the threshold survives
                // restarts.
                PreferenceManager.getDefaultSharedPreferences(ScanActivity.this).edit().putInt("RSSI_FILTER_VALUE", dbm).apply();
                updatedbmLabel(dbm);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

    }

    /**
     * Example: 5 devices known and 3 passing at -70 gives "-70dBm (2 hidden)". Any value below
     * -99, which only progress 0 (-100) produces, shows the all-visible string instead.
     */
    private void updatedbmLabel (int dbm) {

        String dbmText = String.format("%ddBm (%d hidden)", dbm, allDevicesArray.size() - visibleDevicesArray.size());

        if(dbm < -99) {
            dbmText = getString(R.string.all_devices_visible);
        }
        binding.rssiFilterSeekbarLabelDbm.setText(dbmText);
    }

    // Filter devices by RSSI
    private void filterDevicesByRssi(int rssiThreshold) {

        // Rebuilds the visible list from the full list, keeping entries at or above the threshold
        // in their existing order. populateGridLayout runs inside the loop once per device, each
        // time drawing the visible list built so far. With no devices it is never called, and the
        // grid keeps its old tiles.
        visibleDevicesArray.clear();

        for (DeviceStruct device : allDevicesArray) {
            if (device.rssi >= rssiThreshold) {
                visibleDevicesArray.add(device);
            }
            populateGridLayout();
        }

    }

    /**
     * A plain dialog with one dismiss button. It does not start a new permission request.
     */
    private void showPermissionDeniedMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_denied)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * true installs a fresh handler. false stops and drops the current one, and does nothing when
     * none exists.
     */
    private void setFatalErrorHandler(boolean initialise) {

        if(initialise) {
            fatalErrorHandler = new FatalErrorHandler(this, (thread, throwable) -> {
                fn.appendLog("ActivityScan crash: " + throwable, true);
            });
            fatalErrorHandler.init();
            return;
        }

        if(fatalErrorHandler != null) {
            fatalErrorHandler.stop();
            fatalErrorHandler = null;
        }

    }

    /**
     * Full shutdown sequence. The flag sends any onResume in the meantime straight back here. The
     * engine service is stopped and the activity finished, then after 2000 ms the flag is cleared
     * and the process exits.
     */
    private void killEverything() {
        vars.intentionallyKillingEverything = true;
        fn.appendLog("ActivityScan: onResume: intentionallyKillingEverything is true, finishing activity");
        stopService(new Intent(this, MainEngineService.class));
        finish();
        new Handler().postDelayed(() -> {

            vars.intentionallyKillingEverything = false;
            System.exit(0);

        }, 2000);

    }

    @Override
    protected void onResume() {

        super.onResume();

        // These shared flags tell startControlActivity and onBluetoothGranted that this screen is
        // in front.
        vars.scanActivityWasInitialized = true;
        vars.isActivityScanActive = true;

        // Cleared so the grant callback from the permission check below runs its engine start
        // again.
        bluetoothPermissionsGranted = false;

        // A shutdown already in progress takes priority over everything else in this method.
        if(vars.intentionallyKillingEverything) {
            killEverything();
            return;
        }

        // When the engine is already connected and the control screen is not up, it goes straight
        // there. The receiver, buttons and permission check below are skipped.
        if (vars.isControlEngineActive && !vars.isActivityControlActive && vars.isBleConnected) {
            startControlActivity();
            return;
        }

        LocaleHelper.applyLocale(this);

        // recreate() schedules a rebuild and returns, so this pass carries on. The flag is cleared
        // now so the next onResume does not recreate again.
        if(vars.scanActivityNeedsRecreate) {
            recreate();
            vars.scanActivityNeedsRecreate = false;
        }

        // Puts back the logo image that onStop removed.
        binding.chargieLogo.setImageResource(R.drawable.logo_chargie);

        if(rotatedScreenDelayedHandler != null) {
            rotatedScreenDelayedHandler.removeCallbacksAndMessages(null);
        }

        // Registered before permission checking and scanning can start, so early events from the
        // engine reach the receiver.
        registerScanningStatusReceiver(true);

        setupButtons();

        afterPermissionsButtonConfig();

        // The check runs only when nothing is underway and direct connect is off. Otherwise the
        // screen is rebuilt from the kept lists.
        if(!mPermissionManager.isPermissionsCheckInProgress && !vars.isScanning && !vars.isDeviceCheckerActive && !vars.isControlEngineActive && !connectDirectlyToLastDevice()) {
            fn.appendLog("ActivityScan: onResume: permissionsCheckInProgress is true, checking permissions");
            mPermissionManager.checkPermissions();
        }
        else {

            fn.appendLog("vars.isControlEngineActive: " + vars.isControlEngineActive);
            fn.appendLog("vars.isActivityControlActive: " + vars.isActivityControlActive);

            fn.appendLog("vars.isActivityScanActive: " + vars.isActivityScanActive);

            // Restore the scanned devices in the grid
            if (visibleDevicesArray != null && !visibleDevicesArray.isEmpty()) {
                // The lists survive onStop, which only clears the grid views, so the tiles are
                // rebuilt from them.
                populateGridLayout(); // reinitialize the grid view with still-present devices
            }

            // Ensure RSSI label/filter mapping is consistent
            updatedbmLabel(binding.rssiFilterSeekbar.getProgress() - 100);

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        fn.appendLog("ActivityScan: onPause: called");
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Paired with the install in onCreate. onResume does not install it again.
        setFatalErrorHandler(false);

        vars.isActivityScanActive = false;

        if(binding == null) {
            return;
        }

        fn.appendLog("ActivityScan: onStop: called");
        // No UI events reach a stopped screen. onResume registers the receiver again.
        registerScanningStatusReceiver(false);

        // While a scan or device check runs the tiles stay. Otherwise they are removed, and
        // onResume rebuilds them from the lists.
        if(visibleDevicesArray != null && !vars.isScanning && !vars.isDeviceCheckerActive) {
            binding.gridLayout.removeAllViews();
        }

        binding.scanSpinner.setVisibility(View.GONE);

        if (currentAnimatorSet != null) {
            currentAnimatorSet.cancel();
            currentAnimatorSet = null;
        }

        // Drops a pending factory-test toggle so it cannot fire after stop.
        longClickHandler.removeCallbacks(longClickRunnable);

        // Releases the logo drawable while the screen is stopped. onResume sets it again.
        binding.chargieLogo.setImageDrawable(null);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fn.appendLog("ActivityScan: onDestroy: called");
    }

    /**
     * Sets the buttons and status for the charging state and the direct-connect setting, and does
     * nothing while the control engine is active. When not charging, the stop button is hidden and
     * refresh shows unless direct connect is on. When charging, refresh is hidden, and the label
     * either announces direct connect or says it is looking for devices. The stop button shows
     * only in that second case.
     */
    private void afterPermissionsButtonConfig() {

        if(binding == null) {
            return;
        }

        if (!vars.isControlEngineActive) {

            binding.btnScanRefresh.setVisibility(View.VISIBLE);
            binding.btnPermissionsSettings.setVisibility(View.GONE);

            if (connectDirectlyToLastDevice()) {

                fn.appendLog("ActivityScan: onResume: connectDirectlyToLastDevice is true, showing text");
                // No need to manually pair, connecting to last device or to any found device
                binding.lblScanningStatus.setText(R.string.set_to_directly_connect_to_last_device_you_can_disable_this_in_settings);
                binding.btnStopScan.setVisibility(View.GONE); // No need for stop button, we are not scanning
                binding.btnScanRefresh.setVisibility(View.GONE);

            }

            if (!batteryEngine.isChargingRaw()) {

                binding.btnStopScan.setVisibility(View.GONE); // No need for stop button, we are not scanning

            } else {

                binding.btnScanRefresh.setVisibility(View.GONE);
                binding.btnPermissionsSettings.setVisibility(View.GONE);

                if (connectDirectlyToLastDevice()) {

                    fn.appendLog("ActivityScan: onResume: connectDirectlyToLastDevice is true, connecting to last device");
                    // No need to manually pair, connecting to last device or to any found device
                    binding.lblScanningStatus.setText(R.string.set_to_directly_connect_to_last_device_you_can_disable_this_in_settings);
                    binding.btnStopScan.setVisibility(View.GONE); // No need for stop button, we are not scanning

                } else {

                    // not connecting directly, so scanning for devices, as long as we are charging.

                    binding.lblScanningStatus.setText(R.string.looking_for_chargies);
                    binding.btnStopScan.setVisibility(View.VISIBLE); // We are scanning, so show the stop button
                }
            }

           // Redraws from the kept lists. When no device is known, it returns without touching the
           // grid.
           populateGridLayout();

        }
    }

    /**
     * Repeats the onResume check and adds isActivityScanActive, so a control screen is not opened
     * over another one or from a screen that is no longer in front.
     */
    private void startControlActivity() {

        if(vars.isControlEngineActive && !vars.isActivityControlActive && vars.isActivityScanActive) {

            fn.appendLog("ActivityScan: onResume: chargeWatcherActive is true, starting activity control");

            // Service is running, and we are connected, so start Control activity
            Intent intent = new Intent(this, ControlActivity.class);

            // Passes the address of the device in use from the shared variables under
            // "deviceAddress".
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("deviceAddress", vars.currentDeviceAddress);
            startActivity(intent);
        }
    }

    private void collapseDeviceView () {

        // Reset the height
        ViewGroup.LayoutParams scrollViewParams = binding.devicesScrollView.getLayoutParams();
        // 10 is in raw pixels, not dp, so the scroll view shrinks to a thin strip.
        // populateGridLayout and onCreate set WRAP_CONTENT again.
        scrollViewParams.height = 10;
        binding.devicesScrollView.setLayoutParams(scrollViewParams);
    }

    // Add a device to the list of devices (using a grid layout)
    public void addDevice(String name, String address, int rssi, String uuid, boolean isPowerDiscoveryDevice) {

        // Appends a device only when its address is new, then re-sorts the full list, reapplies
        // the slider filter, redraws and updates the label. Example: known RSSIs -80 and -50 plus
        // a new -60 give the order -80, -60, -50. With the threshold at -70, only -60 and -50 are
        // visible.
        if (binding == null) {
            return;
        }

        boolean alreadyInArray = false;

        // The loop does not stop at a match. Any single match is enough to skip the add.
        for (int i = 0; i < allDevicesArray.size(); i++) {
            if (allDevicesArray.get(i).address.equals(address)) {
                fn.appendLog("ActivityScan: addDevice: device already in array, not adding");
                alreadyInArray = true; // if there is the same device in the array, then we can ignore it
            }
        }

        // if not already in the array, then add it
        if (!alreadyInArray) {

            DeviceStruct device = new DeviceStruct(name, address, rssi, uuid, isPowerDiscoveryDevice);
            allDevicesArray.add(device);

            // Sort by RSSI (ascending order)
            if (allDevicesArray.size() > 1) {
                // Ascending means weakest first. filterDevicesByRssi keeps that order, so tiles
                // appear weakest first.
                Collections.sort(allDevicesArray, Comparator.comparingInt(dev -> dev.rssi));
            }

            // check device against filter and add to device list if RSSI filter is met
            filterDevicesByRssi(binding.rssiFilterSeekbar.getProgress() - 100);
            populateGridLayout();
            updatedbmLabel(binding.rssiFilterSeekbar.getProgress() - 100);
        }
    }

    // This is the grid view for the devices found
    private void populateGridLayout() {

        // Throws away every tile and builds one per visible device in list order, so grid child i
        // matches entry i. When no device is known at all it returns early and leaves the grid
        // untouched.
        if(binding == null) {
            return;
        }

        // Only show if it has something to show
        if (allDevicesArray == null || allDevicesArray.size() == 0) {
            return;
        }

        binding.gridLayout.removeAllViews();

        // Get the screen width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Get the device orientation
        int orientation = getResources().getConfiguration().orientation;

        int landScapePadding = 0;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landScapePadding = 300;
        }
        int screenWidth = displayMetrics.widthPixels - landScapePadding;
        // Example: a portrait width of 1080 px with 360 px columns gives 3 columns. In landscape
        // 300 px are taken off first, so 2340 px gives 2040 / 360 = 5 columns after integer
        // division.
        int columns = screenWidth / getResources().getDimensionPixelSize(R.dimen.column_width);
        binding.gridLayout.setColumnCount(columns);

        // Set the new height of the devices grid box
        ViewGroup.LayoutParams params = binding.devicesScrollView.getLayoutParams();
        // Undoes the 10 px height set by collapseDeviceView.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (visibleDevicesArray.size() > 3) {
            float scale = getResources().getDisplayMetrics().density;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            binding.devicesScrollView.setLayoutParams(params);

        }

        for (int i = 0; i < visibleDevicesArray.size(); i++) {

            // Create a new view
            @SuppressLint("InflateParams") View view = LayoutInflater.from(this).inflate(R.layout.scan_device_template, null);

            // Set the layout parameters
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;  // Let it wrap the content
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; // Let it wrap the content
            layoutParams.setGravity(Gravity.CENTER); // Center the view in the grid

            // Get references to the views within the layout
            ImageView deviceImageView = view.findViewById(R.id.deviceImageView);
            TextView deviceNameTextView = view.findViewById(R.id.deviceNameTextView);
            TextView deviceAddressTextView = view.findViewById(R.id.deviceAddressTextView);
            ImageView ivQuickConnect = view.findViewById(R.id.ivQuickConnect);

            // Only power-discovery devices turn the quick-connect icon on. Other tiles keep the
            // template's own setting.
            if (visibleDevicesArray.get(i).isPowerDiscoveryDevice) {
                ivQuickConnect.setVisibility(View.VISIBLE);
            }

            // Set the image, name, and address for this item
            deviceImageView.setImageResource(fn.getDeviceImageID(visibleDevicesArray.get(i).uuid, visibleDevicesArray.get(i).name));
            deviceNameTextView.setText(visibleDevicesArray.get(i).name);

            deviceAddressTextView.setText(String.format("%s\n%ddBm", visibleDevicesArray.get(i).address, visibleDevicesArray.get(i).rssi));

            // Set onclick listener on this deviceImageView
            String finalAddress = visibleDevicesArray.get(i).address;

            deviceImageView.setOnClickListener(v -> {
                // The tap only sends the request through fn.shout. Connecting is left to whatever
                // handles MANUAL_CONNECT_TO_DEVICE.
                fn.shout("MANUAL_CONNECT_TO_DEVICE", finalAddress);
            });

            // Set the layout parameters
            view.setLayoutParams(layoutParams);

            // Add the view to the grid
            binding.gridLayout.addView(view);

            binding.gridLayout.invalidate();

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        fn.appendLog("ActivityScan: onActivityResult: called with requestCode: " + requestCode);

        // The result is forwarded unchanged to the BLE permission manager, whose outcome arrives
        // through BLEpermissionListener.
        mPermissionManager.onActivityResult(requestCode, resultCode);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fn.appendLog("ActivityScan: onRequestPermissionsResult: called with requestCode: " + requestCode);

        mPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Read from preferences on each call (false when unset), so a change in settings applies at
     * the next check.
     */
    public boolean connectDirectlyToLastDevice () {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // check if "CONNECT_DIRECTLY_LAST_DEVICE" is set to true in settings
        return settings.getBoolean("CONNECT_DIRECTLY_LAST_DEVICE", false);
    }

    // Check mark the 'checkBox' icon top right on the device that is connected to
    public void checkMarkDevice(String address) {

        // Finds the tile by the device's index in the visible list and shows its check icon. A
        // device hidden by the slider has no tile and gets no mark, and the icon is never hidden
        // here.
        if (binding == null) {
            return;
        }

        fn.appendLog("ActivityScan: checkMarkDevice called with address: " + address);

        for (int i = 0; i < visibleDevicesArray.size(); i++) {
            DeviceStruct device = visibleDevicesArray.get(i);
            if (device == null) {
                continue;
            }
            if (device.address.equals(address)) {
                View view = binding.gridLayout.getChildAt(i);
                if (view != null) {
                    ImageView checkBox = view.findViewById(R.id.ivCheckBox);
                    if (checkBox != null) {
                        checkBox.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    // glow the address by showing the radar image next
    public void glowAddress(String address) {

        // Walks the tiles by index. The matching tile gets its circle shown and pulsed, in green
        // for power-discovery devices. Any other tile whose circle was visible, meaning an earlier
        // glowing device, has it hidden and, unless factory test mode is on, is shrunk and removed
        // along with its list entry.
        if(binding == null) {
            return;
        }

        fn.appendLog("ActivityScan: glowAddress: called with address: " + address);

        List<Integer> indexesToRemove = new ArrayList<>(); // Store indexes of items to be removed

        // Loop through the grid layout children
        for (int i = 0; i < visibleDevicesArray.size(); i++) {
            View view = binding.gridLayout.getChildAt(i);
            if (view != null) {
                ImageView greenCircleImageView = view.findViewById(R.id.blueCircleImageView);
                if (greenCircleImageView != null) {

                    // Get the address from the visibleDevicesArray
                    String thisAddress = visibleDevicesArray.get(i).address;
                    // bool is power discovery device
                    boolean isPowerDiscoveryDevice = visibleDevicesArray.get(i).isPowerDiscoveryDevice;

                    fn.appendLog("ActivityScan: glowAddress: checking index: " + i + " for match, address: " + thisAddress + " glowAddress: " + address);
                    if (thisAddress.equals(address)) { // Compare with the provided address

                        // change greenCircleImageView to green_circle if isPowerDiscoveryDevice is true
                        if (isPowerDiscoveryDevice) {
                            greenCircleImageView.setImageResource(R.drawable.green_circle);
                        }

                        greenCircleImageView.setVisibility(View.VISIBLE);
                        applyGlowEffect(greenCircleImageView);

                    } else {

                        if (greenCircleImageView.getVisibility() == View.VISIBLE) {

                            // If this greenCircleImageView was visible and now is not glowing address
                            greenCircleImageView.clearAnimation();
                            greenCircleImageView.setVisibility(View.INVISIBLE);

                            // Factory test mode keeps every tile on screen.
                            if (!vars.factoryTestModeActive) {
                                indexesToRemove.add(i);

                                // Animate the removal of the view
                                AnimatorSet animatorSet = createCollapseAnimation(view, i, binding.gridLayout, visibleDevicesArray);
                                animatorSet.start();
                            }
                        }
                    }
                }
            }
        }
    }

    private AnimatorSet createCollapseAnimation(View view, int index, final GridLayout gridLayout, final List<DeviceStruct> deviceList) {
        // Shrinks the tile to nothing over 500 ms. When the animation ends, the tile is removed
        // from the grid, and the entry at the same position from the given list, using its
        // position at that moment.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(500);
        animatorSet.play(scaleXAnimator).with(scaleYAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The view's index now, as other collapses may have removed views before it
                int current = gridLayout.indexOfChild(view);
                if (current < 0) {
                    return;
                }

                gridLayout.removeViewAt(current); // Remove the view after animation ends
                deviceList.remove(current); // Remove the device from the list
            }
        });

        return animatorSet;
    }


    private void applyGlowEffect(ImageView imageView) {
        // Only one glow runs at a time. Cancelling the earlier set stops the old pulse when
        // glowAddress moves on to another device.
        if (currentAnimatorSet != null) {
            currentAnimatorSet.cancel();
            currentAnimatorSet = null;
        }

        // Alpha animation (makes the image pulsate between transparent and opaque)
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 0.2f, 1.0f);
        alphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);

        // Scale X animation (makes it "pulsate" outwards)
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(imageView, "scaleX", 1f, 1.3f);
        scaleXAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scaleXAnimator.setRepeatCount(ValueAnimator.INFINITE);

        // Scale Y animation (similar to scaleXAnimator)
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(imageView, "scaleY", 1f, 1.3f);
        scaleYAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scaleYAnimator.setRepeatCount(ValueAnimator.INFINITE);

        // Create an AnimatorSet to play all animations together
        currentAnimatorSet = new AnimatorSet();
        currentAnimatorSet.playTogether(alphaAnimator, scaleXAnimator, scaleYAnimator);
        // Each animator runs 1000 ms out and 1000 ms back, forever. A full pulse from alpha 0.2
        // and scale 1 to full alpha and scale 1.3 and back therefore takes 2000 ms.
        currentAnimatorSet.setDuration(1000);
        currentAnimatorSet.start();
    }


    private final ForegroundPermissionManager.ForegroundPermissionListener foregroundPermissionListener = new ForegroundPermissionManager.ForegroundPermissionListener() {

        @Override
        public void onForegroundPermissionGranted() {
            // Granting only writes a log line. The Bluetooth check is started from onResume, not
            // here.
            fn.appendLog("ActivityScan: Foreground service permission granted, checking Bluetooth permissions...");
        }

        @Override
        public void onForegroundPermissionDenied() {
            fn.appendLog("ActivityScan: Foreground service permission denied.");
            showPermissionDeniedMessage(getString(R.string.this_app_needs_foreground_service_permission_to_operate_correctly_please_grant_this_permission));
        }
    };


    /**
     * Callbacks from the BLE permission manager. Each one that touches the binding checks it for
     * null first.
     */
    public BLEPermissionManager.BLEPermissionListener BLEpermissionListener = new BLEPermissionManager.BLEPermissionListener() {

        @Override
        public void onPermissionsGranted() {
        }

        @Override
        public void onPermissionsDenied(int reason) {

            if(binding == null) {
                return;
            }

            fn.appendLog("ActivityScan: onPermissionsDenied: called");

            // Android 12 (API level S) and later grant Bluetooth scanning through the Nearby
            // devices permission, and earlier versions through location, so the label names the
            // one that fits this device.
            binding.lblScanningStatus.setText(String.format(getString(R.string.please_enable_the_s_permission_manually_for_the_app_to_work_properly), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? getString(R.string.nearby_devices) : getString(R.string.location)));
            binding.btnStopScan.setVisibility(View.GONE);
            binding.btnScanRefresh.setVisibility(View.VISIBLE);
            // Shows the button that opens this app's system settings page, where the permission
            // can be granted by hand.
            binding.btnPermissionsSettings.setVisibility(View.VISIBLE);

            showPermissionDeniedMessage(getString(R.string.permissions_required_for_bluetooth_scanning));

            bluetoothPermissionsGranted = false;

        }

        @Override
        public void onBluetoothUnavailable() {

            if(binding == null) {
                return;
            }

            bluetoothPermissionsGranted = false;
            // Both scan buttons are hidden, since there is no Bluetooth adapter to scan with.
            binding.lblScanningStatus.setText(R.string.your_device_does_not_support_bluetooth_you_cannot_use_the_chargie_app);
            binding.btnStopScan.setVisibility(View.GONE);
            binding.btnScanRefresh.setVisibility(View.GONE);
        }

        @Override
        public void onBluetoothDenied() {

            if(binding == null) {
                return;
            }

            fn.appendLog("ActivityScan: onBluetoothDenied: called");

            bluetoothPermissionsGranted = false;
            binding.lblScanningStatus.setText(R.string.please_enable_bluetooth_manually_for_the_app_to_work_properly);
            binding.btnStopScan.setVisibility(View.GONE);
            binding.btnScanRefresh.setVisibility(View.VISIBLE);
            binding.btnPermissionsSettings.setVisibility(View.GONE);

            showPermissionDeniedMessage(getString(R.string.permissions_required_for_bluetooth_scanning));
        }

        @Override
        public void onBluetoothGranted() {

            // Repeated grant callbacks are ignored until the flag is reset by onResume, the
            // refresh button or a denial.
            if(bluetoothPermissionsGranted) {
                return;
            }

            // The in-progress flag is cleared only when every permission is granted, so a partial
            // grant still blocks new checks from starting.
            if(mPermissionManager.areAllPermissionsGranted()) {
                mPermissionManager.isPermissionsCheckInProgress = false;
            }

            bluetoothPermissionsGranted = true;

            fn.appendLog("ActivityScan: onBluetoothGranted: called");

            // Starts the engine service unless the shared flag says it is already running.
            startMainEngineService();

            // && binds tighter than ||. This logs when all four idle conditions hold, or whenever
            // CONNECT_WHEN_NOT_CHARGING is set, regardless of the rest.
            if(!vars.isScanning && !vars.isControlEngineActive && !vars.isDeviceCheckerActive && !connectDirectlyToLastDevice() || fn.getBooleanPreference("CONNECT_WHEN_NOT_CHARGING", false)) {

                fn.appendLog("ActivityScan: onBluetoothGranted: RESTART_SCANNING shout sent");
            }

            if (vars.isControlEngineActive && !vars.isActivityControlActive && vars.isActivityScanActive) {

                fn.appendLog("ActivityScan: onResume: chargeWatcherActive is true, starting activity control");
                startControlActivity();
            }

             // With the engine running but not controlling a device, an engine that is not
             // scanning is told to rescan.
             if(!vars.isControlEngineActive && vars.isMainEngineActive) {

                 if(!vars.isScanning) {
                     fn.shout("RESTART_SCANNING", true);
                 }
                 else {

                    startMainEngineService();

                 }

            }

        }

        @Override
        public void onLocationDisabled() {

            // Display a dialog asking the user to enable location services
            AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
            builder.setTitle(R.string.location_services_disabled);
            builder.setMessage(R.string.please_enable_location_services_for_the_app_to_work);
            // OK opens the system location settings. Closing the dialog any other way changes
            // nothing.
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            });
            builder.create().show();
        }
    };

    private void registerScanningStatusReceiver(boolean register) {

        // The flag is updated together with the register or unregister call, so the two cannot
        // drift apart within this class.
        if(register) {
            // If we are not already registered, register
            if(!isScanningStatusReceiverRegistered) {
                isScanningStatusReceiverRegistered = true;
                IntentFilter filter = getIntentFilter();
                LocalBroadcastManager.getInstance(this).registerReceiver(scanningStatusReceiver, filter);
            }
        } else {
            // If we are already registered, unregister
            if(isScanningStatusReceiverRegistered) {
                isScanningStatusReceiverRegistered = false;
                LocalBroadcastManager.getInstance(this).unregisterReceiver(scanningStatusReceiver);
            }
        }

    }

    /**
     * An action the engine sends must be listed here, or the receiver never sees it.
     */
    @NonNull
    private static IntentFilter getIntentFilter() {

        IntentFilter filter = new IntentFilter();
        String[] actions = new String[] {
                "SCANNING_STATUS",
                "ADD_SCANNED_DEVICE",
                "CLEAR_GRID_VIEW",
                "GLOW_ADDRESS",
                "SCAN_STARTED",
                "REMOVE_SCANNED_DEVICE",
                "ERROR_MESSAGE",
                "START_ACTIVITY_CONTROL",
                "REQUEST_PERMISSION",
                "MAINENGINE_ALIVE",
                "CHECKMARK_DEVICE_ADDRESS"
        };

        for (String action : actions) {
            filter.addAction(action);
        }

        return filter;
    }

    private void showYoutubeVideo() {

        if(binding == null) {
            return;
        }

        // Only when online, the grid collapses and the embedded video page shows in its place.
        // JavaScript is enabled because the embedded player needs it.
        if(fn.isConnectedToInternet(this)) {

            collapseDeviceView();

            binding.youtubePlayer.setVisibility(View.VISIBLE);
            binding.youtubePlayer.getSettings().setJavaScriptEnabled(true);

            // The page load is posted back to the UI thread, where WebView calls must run. If
            // posting throws, the catch hides the view again.
            new Thread(() -> {
                try {

                    runOnUiThread(() -> {
                        binding.youtubePlayer.loadUrl("https://www.youtube.com/embed/ulOarfkevpg");
                    });

                } catch (Exception e) {
                    Log.e("ScanActivity", "Error loading YouTube video: " + e.getMessage(), e);
                    runOnUiThread(() -> {
                        binding.youtubePlayer.setVisibility(View.GONE);
                    });
                }
            }).start();
        }
    }


    private void setupButtons() {

        // A local copy of the binding, captured by every listener below.
        ActivityScanBinding scanBinding = binding;

        // Refreshed before the guard, so the long-press runnable sees this instance even when the
        // listeners already exist.
        weakActivity = new WeakReference<>(this);

        if(areButtonsSetup || scanBinding == null) {
            return;
        }

        areButtonsSetup = true;

        // The screen stops at once: the spinner and stop button go and refresh appears, without
        // waiting for SCAN_STARTED false.
        scanBinding.btnStopScan.setOnClickListener(v -> {
            fn.shout("STOP_SCAN", true); // Stop the scan
            scanBinding.scanSpinner.setVisibility(View.GONE);
            scanBinding.btnStopScan.setVisibility(View.GONE);
            scanBinding.btnScanRefresh.setVisibility(View.VISIBLE);
        });

        // Starts over. It resets the permission manager's state and deny counters, empties both
        // lists and collapses the grid, then either asks a running engine to rescan or starts the
        // engine. The tile views stay until the next SCAN_STARTED or redraw.
        scanBinding.btnScanRefresh.setOnClickListener(v -> {

            scanBinding.devicesScrollView.setVisibility(View.VISIBLE);
            scanBinding.youtubePlayer.setVisibility(View.GONE);


            mPermissionManager.isPermissionsCheckInProgress = false; // Force a recheck of permissions again
            mPermissionManager.permissionDenyCounter = 0; // Reset the deny counter for permissions
            mPermissionManager.bluetoothDenyCounter = 0; // Reset the deny counter for bluetooth

            bluetoothPermissionsGranted = false; // Reset the flag for Bluetooth permissions granted

            allDevicesArray.clear();
            visibleDevicesArray.clear();
            collapseDeviceView();

            if(vars.isMainEngineActive) {
                fn.shout("RESTART_SCANNING", true);
            } else {
                startMainEngineService();
            }

        });

        scanBinding.btnPermissionsSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("SettingsIntent", "Attempting to open settings...");

                // Opens this app's details page in system settings. The in-progress flag is
                // cleared first so the check can run again in onResume on return.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                mPermissionManager.isPermissionsCheckInProgress = false; // Force a recheck of permissions again
                startActivity(intent);
                Log.d("SettingsIntent", "Intent launched!");
            }
        });


        scanBinding.tvFindMoreAboutChargie.setOnClickListener(v -> {
            // Tries the named browser package first. If it is not installed,
            // ActivityNotFoundException falls back to a chooser over every app that can view the
            // link.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example"));
            intent.setPackage("com.android.chrome"); // Explicitly set the package to Chrome

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Chrome browser presumably not installed, so allow user to choose instead
                intent.setPackage(null); // Remove the package to show a chooser
                startActivity(Intent.createChooser(intent, getString(R.string.choose_browser)));
            }
        });

        scanBinding.lblGetYourChargie.setOnClickListener(v -> {
            // Same browser fallback as the link above.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/mobile-shop/?utm_source=androidapp&utm_medium=scanActivity&utm_campaign=app"));
            intent.setPackage("com.android.chrome"); // Explicitly set the package to Chrome

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Chrome browser presumably not installed, so allow user to choose instead
                intent.setPackage(null); // Remove the package to show a chooser
                startActivity(Intent.createChooser(intent, getString(R.string.choose_browser)));
            }
        });

        scanBinding.tvSettings.setOnClickListener(v -> {
            Intent intent = new Intent(ScanActivity.this, SettingsActivity.class);

            // Opens the settings screen as a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        });

        scanBinding.chargieLogo.setOnTouchListener((v, event) -> {
            // ACTION_DOWN returns true so the later up or cancel event is still delivered here and
            // removes the pending toggle. Releasing before 5000 ms therefore does nothing.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                // Holding the logo for 5 seconds toggles factory test mode
                longClickRunnable = () -> {


                        // Skips the toggle if the activity has already been collected.
                        ScanActivity activity = weakActivity.get();
                        if(activity == null) {
                            return;
                        }

                        // Flipping this flag changes glowAddress, which then keeps tiles instead
                        // of removing them.
                        vars.factoryTestModeActive = !vars.factoryTestModeActive;
                        scanBinding.tvTestModeActive.setVisibility(vars.factoryTestModeActive ? View.VISIBLE : View.INVISIBLE);
                        Toast.makeText(activity, getString(R.string.test_mode) + vars.factoryTestModeActive, Toast.LENGTH_LONG).show();
                    Functions.getInstance().vibratePhone(activity, 100);
                };
                longClickHandler.postDelayed(longClickRunnable, 5000); // 5000 milliseconds (5 seconds)
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Remove the callback if the touch is released or cancelled
                longClickHandler.removeCallbacks(longClickRunnable);

                return false;
            }
            return false;
        });

        scanBinding.tvPrivacy.setOnClickListener(v -> {
            // Same browser fallback as the links above.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/wpautoterms/privacy-policy/"));
            intent.setPackage("com.android.chrome"); // Explicitly set the package to Chrome

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Chrome browser presumably not installed, so allow user to choose instead
                intent.setPackage(null); // Remove the package to show a chooser
                startActivity(Intent.createChooser(intent, getString(R.string.choose_browser)));
            }

        });

        scanBinding.tvExit.setOnClickListener(v -> {

            // Asks for confirmation before killEverything, which stops the service and ends the
            // process.
            new AlertDialog.Builder(ScanActivity.this)
                    .setTitle(R.string.exit)
                    .setMessage(R.string.are_you_sure_you_want_to_exit)
                    .setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> {
                        killEverything();
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .show();

        });

        scanBinding.tvHealth.setOnClickListener(v -> {

            // Opens the battery health screen as a new task.
            Intent intent = new Intent(ScanActivity.this, BatteryHealthActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });

    }

    /**
     * Starts the engine service through SmartServiceStarter only when the shared flag says it is
     * not running. synchronized serialises callers on this activity.
     */
    private synchronized void startMainEngineService(){

        if(!vars.isMainEngineActive) {
            smartServiceStarter.startService(MainEngineService.class);
        }
    }

    /**
     * Although declared after the method that uses it, it is set with the other instance fields
     * before any method can run.
     */
    private final SmartServiceStarter smartServiceStarter = new SmartServiceStarter();

    // Class to hold device information
    private static class DeviceStruct {

        /**
         * A plain holder for one scan result. The address is the identity used for duplicate
         * checks and tile lookups.
         */
        String name;
        String address;
        boolean scanned;
        int image;
        /**
         * Signal strength in dBm. It is the sort key and the value compared with the slider
         * threshold.
         */
        int rssi;
        String uuid;
        boolean isPowerDiscoveryDevice;

        DeviceStruct(String name, String address, int rssi, String uuid, boolean isPowerDiscoveryDevice) {
            this.name = name;
            this.address = address;
            this.rssi = rssi;
            scanned = false;
            this.uuid = uuid;
            this.isPowerDiscoveryDevice = isPowerDiscoveryDevice;
        }

    }

}
