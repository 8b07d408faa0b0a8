package com.ixreno.chargie.activities.Control.Popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.ixreno.chargie.activities.BaseActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.chargie.databinding.ActivityManualSwitchPopupBinding;
import com.ixreno.chargie.locale.LocaleHelper;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

/**
 * Popup for the manual switch. While it is open, MANUAL_SWITCH_ON is true. Closing it turns that
 * off and, unless the persistent switch is on, also clears manual mode.
 */
public class ManualSwitchPopup extends BaseActivity {
    private ActivityManualSwitchPopupBinding binding;
    private Functions fn = Functions.getInstance();
    private Variables vars = Variables.getInstance();
    private boolean persistent = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        binding = ActivityManualSwitchPopupBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Runs before setupSwitchListeners, so setting the initial checked states sends no
        // MANUAL_SWITCH_ACTIVE.
        initializeSwitches(); // Set initial state of switches
        LocaleHelper.applyLocale(this);
        setupSwitchListeners(); // Configure listeners for switch interactions

        // Set click listener to close the popup activity
        binding.btnClose.setOnClickListener(v -> finish());

        // Register BroadcastReceiver
        registerExitReceiver();

        // Cleared again in onDestroy.
        vars.manualSwitchPopupOn = true;
        fn.shout("MANUAL_SWITCH_ON", true);
    }

    private void initializeSwitches() {
        // Initialize the persistent state based on vars.manualSwitchActive
        persistent = vars.manualSwitchActive;
        binding.manualSwitch.setChecked(persistent);
        binding.persistentSwitch.setChecked(persistent);
        // The persistent switch can only be used while manual mode is already active.
        binding.persistentSwitch.setEnabled(persistent);
    }

    private void setupSwitchListeners() {
        // Listener for the manual switch
        binding.manualSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Sent on every toggle, before the persistent switch is adjusted.
            fn.shout("MANUAL_SWITCH_ACTIVE", isChecked);
            if (isChecked) {
                // When the manual switch is turned on, enable the persistent switch but keep it off
                binding.persistentSwitch.setEnabled(true);
                binding.persistentSwitch.setChecked(false);
            } else {
                // When the manual switch is off, disable and reset the persistent switch
                binding.persistentSwitch.setChecked(false);
                binding.persistentSwitch.setEnabled(false);
                // setChecked(false) only calls the persistent listener when the state actually
                // changes, so the flag is also reset here directly.
                persistent = false; // Manually update persistent state
            }
        });

        // Listener for the persistent switch
        binding.persistentSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> persistent = isChecked);
    }


    private void registerExitReceiver() {
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Simply check the action
                String action = intent.getAction();
                if ("EXIT_SECONDARY_ACTIVITY".equals(action)) {
                    finish(); // Close this activity if exit command is received
                }
            }
        };

        // Register the receiver for the specific exit intent
        IntentFilter filter = new IntentFilter("EXIT_SECONDARY_ACTIVITY");
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        vars.manualSwitchPopupOn = false;
        fn.appendLog("ManualSwitchPopup: onDestroy", true);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        fn.appendLog("Persistent: " + persistent + " vars.manualSwitchActive: " + vars.manualSwitchActive, false);
        // Check if the manual switch persistence is disabled
        if (!persistent) {
            // Delay executing these commands
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fn.shout("MANUAL_SWITCH_ACTIVE", false); // Update manual switch state to inactive
                    fn.shout("MANUAL_SWITCH_ON", false); // Ensure the manual switch is turned off
                }
            }, 100); // 100 milliseconds delay
        } else {
            // With persistence on, manual mode stays as the user left it, and only the popup-open
            // state is cleared.
            fn.shout("MANUAL_SWITCH_ON", false); // Update the manual switch power state if persistent
        }
    }

    private BroadcastReceiver messageReceiver;
}
