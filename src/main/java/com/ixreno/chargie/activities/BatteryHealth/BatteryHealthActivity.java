/*
 * Shows battery health figures from the shared battery record in Variables. It refreshes them on
 * resume and whenever an "UPDATE_BATTERY_HEALTH_STATS" broadcast arrives, and it closes on
 * "EXIT_BATTERY_HEALTH_ACTIVITY". The receiver is active only between onResume and onPause.
 */
package com.ixreno.chargie.activities.BatteryHealth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ixreno.chargie.activities.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.chargie.databinding.ActivityBatteryInfoBinding;
import com.ixreno.chargie.locale.LocaleHelper;
import com.ixreno.chargie.singletons.Variables;

public class BatteryHealthActivity extends BaseActivity {
    private ActivityBatteryInfoBinding binding;
    /**
     * Tracks registration so that repeated resume or pause calls neither register the receiver
     * twice nor unregister it when it is not registered.
     */
    private boolean isMessageReceiverRegistered = false;

    Variables vars = Variables.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityBatteryInfoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerMessageReceiver(true);
        LocaleHelper.applyLocale(this);
        // Broadcasts are not received while paused, so the views are refilled here to catch up on
        // changes missed in the meantime.
        updateTextViews();


    }

    @Override
    protected void onPause() {
        super.onPause();
        registerMessageReceiver(false);
    }

    private void updateTextViews() {
        // Values are rounded to one decimal, so 4523.46 is shown as 4523.5; charge in mAh is an
        // int and is shown whole.
        binding.reportedCapacityTextView.setText(String.format("%.1f", vars.batteryStruct.dDeclaredBatteryCapacityMAH));
        binding.currentChargeMaHtextView.setText(String.format("%d", vars.batteryStruct.iCurrentBatteryChargeMAH));
        binding.tvCurrentChargePercentage.setText(String.format("%.1f", vars.batteryStruct.dCurrentChargePercentage));
        binding.degradationTextView.setText(String.format("%.1f", vars.batteryStruct.dBatteryDegradationPercentage));
        binding.tvEstimatedFullCapacity.setText(String.format("%.1f", vars.batteryStruct.dEstimatedCurrentFullChargeCapacityMAH));
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // Sent when the health engine is destroyed, so the screen closes along with it.
                case "EXIT_BATTERY_HEALTH_ACTIVITY":
                    BatteryHealthActivity.this.finish();
                    break;
                case "UPDATE_BATTERY_HEALTH_STATS":
                    updateTextViews();
                    break;
            }
        }
    };

    private void registerMessageReceiver(boolean register) {
        if (register) {
            if (!isMessageReceiverRegistered) {
                IntentFilter filter = new IntentFilter();
                String[] actions = {
                        "UPDATE_BATTERY_HEALTH_STATS",
                        "EXIT_BATTERY_HEALTH_ACTIVITY",
                };

                for (String action : actions) {
                    filter.addAction(action);
                }

                LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);
                isMessageReceiverRegistered = true;
            }
        } else {
            if (isMessageReceiverRegistered) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
                isMessageReceiverRegistered = false;
            }
        }
    }


}
