package com.ixreno.chargie.activities.Scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixreno.chargie.activities.BaseActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Settings.structures.SettingsManager;
import com.ixreno.chargie.activities.Settings.structures.SettingsStruct;
import com.ixreno.chargie.databinding.ActivitySchedulerWeekdaysBinding;
import com.ixreno.chargie.locale.LocaleHelper;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

public class ActivitySchedulerWeekdays extends BaseActivity implements SetScheduleDialogFragment.SetScheduleDialogFragmentInterface {

    //Binding
    private ActivitySchedulerWeekdaysBinding binding;
    private Context context;

    //Settings
    private SettingsManager settingsManager;

    Functions fn = Functions.getInstance();
    Variables vars = Variables.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //
        //view binding
        //
        binding = ActivitySchedulerWeekdaysBinding.inflate( getLayoutInflater() );
        setContentView(binding.getRoot());
        fn.appendLog("ActivitySchedulerWeekdays: onCreate");
        context = ActivitySchedulerWeekdays.this;

        //
        // Settings manager, used to save settings.
        //
        settingsManager = new SettingsManager(context);

        ///
        /// night mode follows the system setting.
        ///
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        //
        // Show only the first three lines of the info description.
        //
        binding.infoText.setMaxLines(3);

        //
        // widget button listener, for display of description text
        //
        binding.infoText.setOnClickListener(v -> expandDownArrowText(binding.infoText, binding.downArrow));

        //
        // widget button listener, for display of description text
        //
        binding.downArrow.setOnClickListener(v -> expandDownArrowText(binding.infoText, binding.downArrow));

        //
        // Click Scheduler Enabled
        //
        binding.switchSchedulerEnabled.setOnCheckedChangeListener( (button, chargingSchedulerEnabled) -> {
            // The setting is changed and saved before the table is rebuilt, because addRow reads
            // chargingSchedulerEnabled to pick colors and clickability.
            vars.settings.chargingSchedulerEnabled = chargingSchedulerEnabled;
            settingsManager.saveSettings( vars.settings ); // save the new setting
            refreshTableLayout();
            fn.appendLog( "ActivitySchedulerWeekdays: switchSchedulerEnabled: " + chargingSchedulerEnabled );
            // The broadcast carries the new enabled state so listeners can start or stop the
            // scheduler.
            fn.shout("START_SCHEDULER", chargingSchedulerEnabled);
        });

        //
        // Close button click listener
        //
        binding.closeButton.setOnClickListener(v -> finish());

        // Prepare extra return data, so we know who closed the activity. We only want to process the message from this activity, and not other ones.
        Intent resultIntent = new Intent();
        // The extra tags the result so the caller can tell that this activity was the one that
        // closed. It is set here, as finish sends the result before onPause runs.
        resultIntent.putExtra("exit_message", "SCHEDULER_LABEL");

        // Set the result
        setResult(RESULT_OK, resultIntent);

    }

    /**
     * On resume
     */
    @Override
    public void  onResume() {
        super.onResume();
        fn.appendLog("ActivitySchedulerWeekdays: onResume");
        //
        // transparent background.
        //
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        //
        // Get props for metrics, so that we can calculate the size of the ActivitySchedulerWeekday screen.
        //
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // update the language string in case of locale change.
        LocaleHelper.applyLocale(ActivitySchedulerWeekdays.this);

        //
        // apply metrics
        //
        WindowManager.LayoutParams wp = getWindow().getAttributes();
        // The window is sized to 95% of the screen, e.g. 1080x2400 gives 1026x2280.
        wp.height = (int)(height*.95);
        wp.width  = (int)(width*.95);
        getWindow().setAttributes(wp);

        // override state on scheduler profile enabled.
        if(vars != null)
            if(vars.settings != null)
                binding.switchSchedulerEnabled.setChecked(vars.settings.chargingSchedulerEnabled);

        // The labels follow the shared state, so at most one of the two buttons reads "stop" at a
        // time.
        if(vars.chargingSchedulerActive && !vars.toppingUpTo100) {
            binding.topUpNowButton.setText(R.string.stop_top_up);
        } else {
            binding.topUpNowButton.setText(R.string.top_up_now);
        }
        if(vars.chargingSchedulerActive && vars.toppingUpTo100) {
            binding.topUp100Button.setText(R.string.stop_top_up);
        } else {
            binding.topUp100Button.setText(R.string.full_tank);
        }

        // Update shading pattern for quick action buttons
        updateButtonStates();

        //
        // Top up now click listener
        //
        binding.topUpNowButton.setOnClickListener(v -> {
            // Starts a normal top-up when nothing is running or a full top-up is running, so this
            // switches away from full mode. It stops only when a normal top-up is the one active.
            if(!vars.chargingSchedulerActive || vars.toppingUpTo100) {
                fn.shout("START_TOP_UP_NOW", true);
                vars.chargingSchedulerActive = true;
                vars.toppingUpTo100          = false;
                binding.topUpNowButton.setText(R.string.stop_top_up);
                binding.topUp100Button.setText(R.string.full_tank); //just in case
            }
            else {
                // This branch runs only while toppingUpTo100 is false, so that flag needs no reset
                // here.
                fn.shout("STOP_TOP_UP", true);
                vars.chargingSchedulerActive = false;
                binding.topUpNowButton.setText(R.string.top_up_now);
            }
            updateButtonStates(); // Update shading pattern
        });

        //
        // Full top up now click listener
        //
        binding.topUp100Button.setOnClickListener(v -> {
            // Starts a full top-up when nothing is running or a normal top-up is running. It stops
            // only when a full top-up is the one active.
            if(!vars.chargingSchedulerActive || !vars.toppingUpTo100) {
                fn.shout("START_TOP_UP_100W", true);
                vars.chargingSchedulerActive = true;
                vars.toppingUpTo100          = true;
                binding.topUp100Button.setText(R.string.stop_top_up);
                binding.topUpNowButton.setText(R.string.top_up_now); //just in case
            }
            else {
                fn.shout("STOP_TOP_UP", true);
                vars.chargingSchedulerActive = false;
                vars.toppingUpTo100          = false;
                binding.topUp100Button.setText(R.string.full_tank);
            }
            updateButtonStates(); // Update shading pattern
        });

        ///
        /// Refresh list from state in vars.
        ///
        refreshTableLayout();

        //
        // Listen for a specific action from anywhere in the app
        //
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("EXIT_SECONDARY_ACTIVITY"));

    }

    /**
     * On pause
     */
    @Override
    public void onPause() {
        super.onPause();
        fn.appendLog("ActivitySchedulerWeekdays: onPause");
        // Unregister the local broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

        fn.appendLog("ActivitySchedulerWeekdays: onDestroy");
    }

    /**
     * On Destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refresh day listing
     */
    private void refreshTableLayout() {
        binding.tableDays.removeAllViews();
        // Each addRow appends a row and a divider, so the table ends up with 14 children; earlier
        // views are removed first so rows are not doubled.
        for (int day = 0; day < 7; day++) addRow(day);
    }


    /**
     * Expand and collapse the down arrow text.
     * @param infoText
     * @param downArrow
     */
    private void expandDownArrowText(TextView infoText, ImageView downArrow) {

        // A max-lines value of exactly 3 marks the collapsed state, matching the value set in
        // onCreate; any other value is treated as expanded.
        if (infoText.getMaxLines() == 3) {
            // If collapsed, expand to show the full text
            infoText.setMaxLines(Integer.MAX_VALUE);
            // Rotate the arrow icon by 180 degrees
            downArrow.animate().rotation(180f).start();
        } else {
            // Otherwise collapse to show only 3 lines
            infoText.setMaxLines(3);
            // Rotate the arrow icon back to 0 degrees
            downArrow.animate().rotation(0f).start();
        }

    }

    // Add a row to the table with the specified text for weekday and dynamic text for the time.
    private void addRow(int dayIndex) {
        TableRow row = new TableRow(this);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT));

        TextView dayText = new TextView(this);
        dayText.setText(vars.weekdays[dayIndex]);
        dayText.setTextSize(20);
        // Set colors based on enabled state
        if(vars.settings.chargingSchedulerEnabled) {
            dayText.setTextColor(ContextCompat.getColor(this, R.color.black));
        } else {
            dayText.setTextColor(ContextCompat.getColor(this, R.color.grey));
        }

        TextView timeText = new TextView(this);
        // Zero width with weight 1 lets the time column take all remaining row width, which pushes
        // the right-aligned time to the edge.
        timeText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));
        timeText.setGravity(Gravity.RIGHT);  //align text to the right
        timeText.setTextSize(18);
        // Set colors based on enabled state
        if(vars.settings.chargingSchedulerEnabled) {
            timeText.setTextColor(ContextCompat.getColor(this, R.color.colorLink));
        } else {
            timeText.setTextColor(ContextCompat.getColor(this, R.color.grey));
        }
        // Each day's list must hold at least one entry, or get(0) throws. A null entry is replaced
        // by a default struct for display only; it is not written back into the settings.
        SettingsStruct.ScheduleTimeStruct schedule = vars.settings.weekScheduleArray[dayIndex].get(0);
        if ( schedule == null ) schedule = new SettingsStruct.ScheduleTimeStruct();
        if ( schedule.active ) {
            // This overwrites content on the object stored in settings, e.g. hour 7, minute 5,
            // topUpLevel 80 gives "07:05 | 80%".
            schedule.content = String.format("%02d:%02d | %d%%", schedule.hour, schedule.minute, schedule.topUpLevel);
            timeText.setText(schedule.content);
        } else {
            timeText.setText(getString(R.string.set_schedule));
        }
        // Set OnClickListener only if enabled
        if (vars.settings.chargingSchedulerEnabled) {
            // Capture the current schedule state for use in the lambda
            SettingsStruct.ScheduleTimeStruct currentSchedule = schedule;
            // Set OnClickListener to show a dialog to choose hours and minutes.
            View.OnClickListener clickListener = v ->
                    SetScheduleDialogFragment
                            .newInstance(
                                    dayIndex,
                                    currentSchedule.hour,
                                    currentSchedule.minute,
                                    currentSchedule.overnightLevel,
                                    currentSchedule.topUpLevel,
                                    currentSchedule.overnightChargingEnabled
                            )
                            .show( getSupportFragmentManager(),
                                    getString(R.string.set_schedule)
                            );
            dayText.setOnClickListener(clickListener);
            timeText.setOnClickListener(clickListener);
        }

        row.addView(dayText);
        row.addView(timeText);

        // Add the row to the table layout
        binding.tableDays.addView(row);

        // Create a divider view
        View divider = new View(this);
        // The divider is a one-pixel-high line spanning the row.
        divider.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1)); // Divider height
        divider.setBackgroundColor(Color.parseColor("#D3D3D3")); // Choose a color for the divider (light gray)
        // Add the divider after the row
        binding.tableDays.addView(divider);

    }

    /**
     * Update the background tint colors of the top-up buttons based on their active states.
     * If a button is active (vars.chargingSchedulerActive == true), it becomes red;
     * otherwise, it uses the default purple color.
     */
    private void updateButtonStates() {
        // Update the "Top up now" button: red if active and not in full top-up mode; else purple.
        if (vars.chargingSchedulerActive && !vars.toppingUpTo100) {
            binding.topUpNowButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.red));
        } else {
            binding.topUpNowButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.purple_500));
        }

        // Update the "Full top up" button: red if active and in full top-up mode; else purple.
        if (vars.chargingSchedulerActive && vars.toppingUpTo100) {
            binding.topUp100Button.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.red));
        } else {
            binding.topUp100Button.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.purple_500));
        }
    }

    /**
     * On dialog positive click
     * @param dialog
     * @param dayIndex
     * @param hour
     * @param minute
     * @param overnightLimit
     * @param finalLimit
     * @param onAllDays
     * @param overnightEnabled
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, int dayIndex, int hour, int minute, int overnightLimit, int finalLimit, boolean onAllDays, boolean overnightEnabled) {
        SettingsStruct.ScheduleTimeStruct newSchedule = new SettingsStruct.ScheduleTimeStruct();
        // This placeholder text is replaced by the formatted time and level the next time the rows
        // are rebuilt.
        newSchedule.content  = getString(R.string.schedule);
        newSchedule.hour  = hour;
        newSchedule.minute = minute;
        newSchedule.overnightLevel = overnightLimit;
        newSchedule.topUpLevel  = finalLimit;
        newSchedule.active  = true;
        newSchedule.overnightChargingEnabled = overnightEnabled;

        if(onAllDays) {
            for (int day = 0; day < 7; day++) {
                vars.settings.weekScheduleArray[day].clear();
                // When onAllDays is set, all seven days hold the same object, so any later change
                // made through one day's entry shows on every day.
                vars.settings.weekScheduleArray[day].add(newSchedule);
            }
        } else {
            vars.settings.weekScheduleArray[dayIndex].clear();
            vars.settings.weekScheduleArray[dayIndex].add(newSchedule);
        }
        // Store the modified settings back into storage
        settingsManager.saveSettings( vars.settings );
        // Notify that the schedule changed.
        fn.shout("TAKECHARGEACTION", true );
        // Tell the scheduler list to refresh display.
        refreshTableLayout();
    }

    /**
     * Delete an existing entry and replace it with an empty one instead - so that user has a neutral "standby" state until new schedule is recreated.
     * @param dialog
     * @param dayIndex
     */
    @Override
    public void onDialogDeleteScheduleClick(DialogFragment dialog, int dayIndex) {
        vars.settings.weekScheduleArray[dayIndex].clear();
        // An inactive default entry is added rather than leaving the list empty, so addRow's
        // get(0) still finds an element and the row shows "set schedule".
        vars.settings.weekScheduleArray[dayIndex].add( new SettingsStruct.ScheduleTimeStruct() );
        // Store the updated settings
        settingsManager.saveSettings( vars.settings );
        // Tell the scheduler list to refresh display.
        refreshTableLayout();
    }

    /**
     * Handle incoming messages
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        /**
         * Handle intent
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("EXIT_SECONDARY_ACTIVITY".equals(intent.getAction())) {
                // Any part of the app can close this screen by broadcasting this action locally.
                ActivitySchedulerWeekdays.this.finish();
            }
        }
    };

    /**
     * Is device profile initialized
     */
    public boolean isDeviceProfileInitialized() {
        // Checks the first 100 entries, so data must hold at least 100 items. It returns false at
        // the first zero duration.
        for (int i = 0; i < 100; i++)
            if (vars.settings.deviceProfileStruct.data.get(i).duration == 0) return false; // If any duration is 0, return false
        return true;
    }

}
