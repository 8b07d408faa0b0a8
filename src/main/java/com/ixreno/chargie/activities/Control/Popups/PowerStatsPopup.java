/*
 * Shows a popup with live battery readings and a line chart of the stored charge profile, one
 * series at a time. `onCreate` builds six `LineDataSet` objects from
 * `vars.settings.deviceProfileStruct.data` and puts only the power series on the chart.
 * `onCheckboxClicked` swaps which series is shown. "DEBUG_TEXT" broadcasts update the watt and amp
 * labels and rebuild every series in place through `updateChart`. A `BatteryEngine` listener
 * refreshes the voltage, temperature and profile averages whenever the voltage changes. The
 * receiver and the listener are attached in `onCreate`/`onStart` and detached in `onStop`, with
 * `isCommandReceiverRegistered` keeping receiver registration single.
 */
package com.ixreno.chargie.activities.Control.Popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import com.ixreno.chargie.activities.BaseActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Settings.structures.SettingsStruct;
import com.ixreno.chargie.databinding.ActivityPowerStatsPopupBinding;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.locale.LocaleHelper;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

public class PowerStatsPopup extends BaseActivity {

    ActivityPowerStatsPopupBinding binding;
    Variables vars = Variables.getInstance();
    Functions fn = Functions.getInstance();
    /**
     * These hold the last values parsed from a "DEBUG_TEXT" message. The chart is drawn from the
     * stored profile, not from these fields.
     */
    private float voltage = 0;
    private float amperage = 0;
    private float power = 0;

    /**
     * This is the shared engine instance, kept so `onStart` and `onStop` can attach and detach the
     * same listener.
     */
    BatteryEngine batteryEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The listener field is initialized at construction time, so it is already non-null here.
        batteryEngine = BatteryEngine.getInstance();
        // Removed again in onStop and added back in onStart, not in onDestroy.
        batteryEngine.addListener(batteryEngineListener);
        binding = ActivityPowerStatsPopupBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        fn.appendLog("PowerStatsPopup, onCreate");
        LocaleHelper.applyLocale(this);
        // Initialize your UI elements for graphing
        lineChart = binding.lineChart;

        voltageCheckBox = binding.voltageCheckBox;
        amperageCheckBox = binding.amperageCheckBox;
        powerCheckBox = binding.powerCheckBox;
        temperatureCheckBox = binding.temperatureCheckbox;
        mAhCheckbox = binding.averagemAhCheckbox;
        durationCheckBox = binding.durationCheckBox;

        // Set the default state of the checkboxes
        voltageCheckBox.setChecked(false);
        amperageCheckBox.setChecked(false);
        // Power is the only box checked by default, matching the single data set added to the
        // chart further down.
        powerCheckBox.setChecked(true);
        temperatureCheckBox.setChecked(false);
        mAhCheckbox.setChecked(false);
        durationCheckBox.setChecked(false);

        // Get the current UI mode
        int uiMode = getResources().getConfiguration().uiMode;

        // Check if the current mode is dark mode
        boolean isDarkMode = (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        // Set text color
        @ColorInt int textColor = isDarkMode ? Color.WHITE : Color.BLACK;
        // The legend, all three axes and the checkbox tints get the same color so they stay
        // readable on either theme. For example, in night mode the color is white.
        Legend l = lineChart.getLegend();
        l.setTextColor(textColor);
        XAxis xAxis = lineChart.getXAxis();
        YAxis leftAxis = lineChart.getAxisLeft();
        YAxis rightAxis = lineChart.getAxisRight();
        xAxis.setTextColor(textColor);
        leftAxis.setTextColor(textColor);
        rightAxis.setTextColor(textColor);
        voltageCheckBox.setButtonTintList(ColorStateList.valueOf(textColor));
        amperageCheckBox.setButtonTintList(ColorStateList.valueOf(textColor));
        powerCheckBox.setButtonTintList(ColorStateList.valueOf(textColor));
        temperatureCheckBox.setButtonTintList(ColorStateList.valueOf(textColor));
        mAhCheckbox.setButtonTintList(ColorStateList.valueOf(textColor));
        durationCheckBox.setButtonTintList(ColorStateList.valueOf(textColor));



        // This runs before the data sets exist because it reads the profile list directly; it
        // needs at least 100 entries in that list.
        updateDurationAndMah();


        // Display live data
        binding.tvBatteryVoltage.setText(String.format("%.1fV", BatteryEngine.getInstance().getBatteryVoltage()));
        // The float cast makes the string show a decimal. A reading of 25 becomes "25.0°C", or the
        // °F form when metric is off. The voltage text above uses the default locale's decimal
        // separator.
        binding.tvBatteryTemperature.setText((float) BatteryEngine.getInstance().getTemperature(vars.settings.useMetricSystem) + (vars.settings.useMetricSystem ? "°C" : "°F"));

        // Create new ArrayList objects to hold the data entries
        List<Entry> entriesVoltage = new ArrayList<>();
        List<Entry> entriesAmperage = new ArrayList<>();
        List<Entry> entriesPower = new ArrayList<>();
        List<Entry> entriesTemperature = new ArrayList<>();
        List<Entry> entriesMilliampHours = new ArrayList<>();
        List<Entry> entriesDuration = new ArrayList<>();


        // Populate the ArrayList objects with data from the deviceProfileStruct
        for (int i = 0; i < vars.settings.deviceProfileStruct.data.size(); i++) {
            SettingsStruct.ChargeStruct chargeData = vars.settings.deviceProfileStruct.data.get(i);
            entriesVoltage.add(new Entry(i, (float) chargeData.volts));
            entriesAmperage.add(new Entry(i, (float) chargeData.amps));
            entriesPower.add(new Entry(i, (float) chargeData.watts));
            entriesTemperature.add(new Entry(i, (float) chargeData.temperature));
            entriesMilliampHours.add(new Entry(i, (float) chargeData.milliampHours));
            entriesDuration.add(new Entry(i, (float) chargeData.duration));
        }

        // Create new LineDataSet objects using the ArrayList objects
        voltageDataSet = new LineDataSet(entriesVoltage, getString(R.string.volts_v_label));
        amperageDataSet = new LineDataSet(entriesAmperage, getString(R.string.current_a_label));
        powerDataSet = new LineDataSet(entriesPower, getString(R.string.power_w_label));
        // The label resource receives "C" or "F" as a format argument, following the same metric
        // setting as the temperature text.
        temperatureDataSet = new LineDataSet(entriesTemperature, getString(R.string.temperature_unit_label, vars.settings.useMetricSystem ? "C" : "F"));
        averageMahDataSet = new LineDataSet(entriesMilliampHours, getString(R.string.average_mah_label));
        durationDataSet = new LineDataSet(entriesDuration, getString(R.string.duration_s_label));

        voltageDataSet.setColor(Color.RED);
        amperageDataSet.setColor(Color.GREEN);
        powerDataSet.setColor(Color.BLUE);
        temperatureDataSet.setColor(Color.YELLOW);
        averageMahDataSet.setColor(Color.MAGENTA);
        durationDataSet.setColor(Color.CYAN);

        // Create a new LineData object
        LineData lineData = new LineData();

        // Add the LineDataSet objects to the LineData object
        lineData.addDataSet(powerDataSet);

        // Set the new LineData object to the LineChart object
        lineChart.setData(lineData);

        // Refresh the LineChart to display the new LineData object
        lineChart.invalidate();

        // Show the legend
        l.setEnabled(true);


        // Set up close button
        binding.btnClose.setOnClickListener(new View.OnClickListener() {
            // This closes only this popup, which triggers `onStop`, where the receiver and
            // listener are detached.
            public void onClick(View v) {
                finish();
            }
        });

        // Set up Power Stats tooltip link
        binding.linkPowerStats.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showToolTip(v);
            }
        });

        // This sets the registration flag, so the `registerCommandReceiver(true)` call in
        // `onStart` does nothing on first launch.
        registerCommandReceiver(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both are no-ops right after onCreate; after onStop they come back here.
        registerCommandReceiver(true);
        batteryEngine.addListener(batteryEngineListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaching here means no broadcasts or battery callbacks touch `binding` while the popup
        // is not visible.
        registerCommandReceiver(false);
        batteryEngine.removeListener(batteryEngineListener);
        fn.appendLog("PowerStatsPopup, onDestroy");
    }


    /**
     * This tracks `LocalBroadcastManager` registration, so repeated register or unregister calls
     * from `onCreate`, `onStart` and `onStop` happen only once each.
     */
    private boolean isCommandReceiverRegistered = false;

    private void registerCommandReceiver(boolean register) {
        // Both actions share one receiver. For example, a call with `true` while already
        // registered returns without doing anything.
        if (register) {
            if (!isCommandReceiverRegistered) {
                isCommandReceiverRegistered = true;
                IntentFilter commandFilter = new IntentFilter();
                commandFilter.addAction("DEBUG_TEXT");
                commandFilter.addAction("EXIT_SECONDARY_ACTIVITY");
                LocalBroadcastManager.getInstance(this).registerReceiver(messageBroadcastReceiver, commandFilter);
            }
        } else {
            if (isCommandReceiverRegistered) {
                isCommandReceiverRegistered = false;
                LocalBroadcastManager.getInstance(this).unregisterReceiver(messageBroadcastReceiver);
            }
        }
    }

    /**
     * Only the voltage callback does work. The other events are accepted and ignored.
     */
    BatteryEngine.BatteryStatusListener batteryEngineListener = new BatteryEngine.BatteryStatusListener() {
        @Override
        public void onPowerConnected() {
        }

        @Override
        public void onPowerDisconnected() {
        }

        @Override
        public void onTemperatureChanged(int temperature) {
        }

        @Override
        public void onBatteryLevelChanged(int level) {
        }

        // The passed `voltage` argument is not used; the text is re-read from the engine, and the
        // temperature and profile averages are refreshed on the same event.
        @Override
        public void onBatteryVoltageChanged(float voltage) {
            // Handle battery voltage change event
            binding.tvBatteryVoltage.setText(String.format("%.1fV", BatteryEngine.getInstance().getBatteryVoltage()));
            binding.tvBatteryTemperature.setText((float) BatteryEngine.getInstance().getTemperature(vars.settings.useMetricSystem) + (vars.settings.useMetricSystem ? "°C" : "°F"));
            updateDurationAndMah();
        }

        @Override
        public void onColdUnplugEvent() {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    BroadcastReceiver messageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("value");

            // The action is always one of the two values in the filter built in
            // `registerCommandReceiver`.
            switch (action) {
                case "DEBUG_TEXT":
                    // Message format: watts/volts/amps
                    String[] parts = message.split("/");
                    try {
                        // The watt label is set from the raw text before parsing, so it changes
                        // even when a later parse fails. A parse failure stops the block at that
                        // point: values before it are kept and the amp label is not updated.
                        binding.tvWatts.setText(parts[0] + "W");
                        power = Float.parseFloat(parts[0]);
                        voltage = Float.parseFloat(parts[1]);
                        amperage = Float.parseFloat(parts[2]);
                        binding.tvAmps.setText(amperage + "A");
                    } catch (NumberFormatException e) {
                        // Ignore malformed values
                    }

                    // This runs whether or not parsing succeeded, and redraws from the stored
                    // profile rather than from the parsed values.
                    updateChart();
                    break;
                case "EXIT_SECONDARY_ACTIVITY":
                    finish();
                    break;
            }
        }
    };

    //VIsual stuff below
    // Declare UI elements for graphing
    LineChart lineChart;
    /**
     * Only one of these six data sets is attached to the chart at a time; the others are still
     * refreshed by `updateChart`.
     */
    LineDataSet voltageDataSet;
    LineDataSet amperageDataSet;
    LineDataSet powerDataSet;
    LineDataSet temperatureDataSet;
    LineDataSet averageMahDataSet;
    LineDataSet durationDataSet;

    // Checkboxes selecting the graphed data set
    CheckBox voltageCheckBox;
    CheckBox amperageCheckBox;
    CheckBox powerCheckBox;
    CheckBox temperatureCheckBox;
    CheckBox mAhCheckbox;
    CheckBox durationCheckBox;

    /**
     * Each step halves the sum of the new value and the running result, so later entries weigh
     * more. For example, values 10 then 20 give (10+0)/2 = 5, then (20+5)/2 = 12.5. Exactly the
     * first 100 profile entries are read, whatever the list size.
     */
    private void updateDurationAndMah() {
        double avgMah = 0;
        double avgSec = 0;
        for (int x = 0; x < 100; x++) {
            avgMah = (vars.settings.deviceProfileStruct.data.get(x).milliampHours + avgMah) / 2;
            avgSec = (vars.settings.deviceProfileStruct.data.get(x).duration + avgSec) / 2;
        }
        // Both values are shown to one decimal place, such as "12.5mAh" and "30.0s".
        binding.tvAverageWatthours.setText(String.format("%.1f", avgMah) + "mAh");
        binding.tvDurationValue.setText(String.format("%.1f", avgSec) + "s");
    }





    /**
     * This builds a fresh `LineData` each click, so the previous series is dropped. If the clicked
     * box ends up unchecked, no box is checked, no branch below matches, and the chart receives an
     * empty `LineData`.
     */
    public void onCheckboxClicked(View view) {
        // Create a new LineData object
        LineData lineData = new LineData();

        // Uncheck all other checkboxes
        if (view == voltageCheckBox) {
            amperageCheckBox.setChecked(false);
            powerCheckBox.setChecked(false);
            temperatureCheckBox.setChecked(false);
            mAhCheckbox.setChecked(false);
            durationCheckBox.setChecked(false);
        } else if (view == amperageCheckBox) {
            voltageCheckBox.setChecked(false);
            powerCheckBox.setChecked(false);
            temperatureCheckBox.setChecked(false);
            mAhCheckbox.setChecked(false);
            durationCheckBox.setChecked(false);
        } else if (view == powerCheckBox) {
            voltageCheckBox.setChecked(false);
            amperageCheckBox.setChecked(false);
            temperatureCheckBox.setChecked(false);
            mAhCheckbox.setChecked(false);
            durationCheckBox.setChecked(false);
        } else if (view == temperatureCheckBox) {
            voltageCheckBox.setChecked(false);
            amperageCheckBox.setChecked(false);
            powerCheckBox.setChecked(false);
            mAhCheckbox.setChecked(false);
            durationCheckBox.setChecked(false);
        } else if (view == mAhCheckbox) {
            durationCheckBox.setChecked(false);
            voltageCheckBox.setChecked(false);
            amperageCheckBox.setChecked(false);
            powerCheckBox.setChecked(false);
            temperatureCheckBox.setChecked(false);
        } else if (view == durationCheckBox) {
            mAhCheckbox.setChecked(false);
            voltageCheckBox.setChecked(false);
            amperageCheckBox.setChecked(false);
            powerCheckBox.setChecked(false);
            temperatureCheckBox.setChecked(false);
        }

        // Add the LineDataSet objects to the LineData object based on the state of the checkboxes
        if (voltageCheckBox.isChecked()) {
            lineData.addDataSet(voltageDataSet);
        } else if (amperageCheckBox.isChecked()) {
            lineData.addDataSet(amperageDataSet);
        } else if (powerCheckBox.isChecked()) {
            lineData.addDataSet(powerDataSet);
        } else if (temperatureCheckBox.isChecked()) {
            lineData.addDataSet(temperatureDataSet);
        } else if (mAhCheckbox.isChecked()) {
            lineData.addDataSet(averageMahDataSet);
        } else if (durationCheckBox.isChecked()) {
            lineData.addDataSet(durationDataSet);
        }

        // Set the new LineData object to the LineChart object
        lineChart.setData(lineData);

        // Refresh the LineChart to display the new LineData object
        lineChart.invalidate();
    }





    /**
     * This rebuilds the entry lists from the current profile and writes them into the existing
     * data sets. Whichever set is attached to the chart updates without being re-added.
     */
    private void updateChart() {
        // Initialize the ArrayList objects
        List<Entry> entriesVoltage = new ArrayList<>();
        List<Entry> entriesAmperage = new ArrayList<>();
        List<Entry> entriesPower = new ArrayList<>();
        List<Entry> entriesTemperature = new ArrayList<>();
        List<Entry> entriesMilliampHours = new ArrayList<>();
        List<Entry> entriesDuration = new ArrayList<>();

        // Populate the ArrayList objects with data from the deviceProfileStruct
        for (int i = 0; i < vars.settings.deviceProfileStruct.data.size(); i++) {
            SettingsStruct.ChargeStruct chargeData = vars.settings.deviceProfileStruct.data.get(i);
            entriesVoltage.add(new Entry(i, (float) chargeData.volts));
            entriesAmperage.add(new Entry(i, (float) chargeData.amps));
            entriesPower.add(new Entry(i, (float) chargeData.watts));
            entriesTemperature.add(new Entry(i, (float) chargeData.temperature));
            entriesMilliampHours.add(new Entry(i, (float) chargeData.milliampHours));
            entriesDuration.add(new Entry(i, (float) chargeData.duration));
        }

        // Update the existing LineDataSet objects
        voltageDataSet.setValues(entriesVoltage);
        amperageDataSet.setValues(entriesAmperage);
        powerDataSet.setValues(entriesPower);
        temperatureDataSet.setValues(entriesTemperature);
        averageMahDataSet.setValues(entriesMilliampHours);
        durationDataSet.setValues(entriesDuration);

        // Notify the LineChart that the data set has changed
        lineChart.notifyDataSetChanged();

        // Refresh the LineChart to display the updated data set
        lineChart.invalidate();
    }

    private void showToolTip(View anchor) {
        // Create a TextView for the tooltip
        TextView tooltip = new TextView(this);
        tooltip.setText(R.string.lower_voltage_ensures_safer_charging_for_the_battery_amperage_controls_speed_and_temperature_informed_habits_equal_a_healthier_battery);
        tooltip.setTextColor(Color.WHITE);
        tooltip.setPadding(20, 20, 20, 20);

        // Create a ShapeDrawable for the tooltip's background
        ShapeDrawable shape = new ShapeDrawable();
        // This array gives x and y radii for each of the four corners, all 50 px. With no inset
        // rectangle the shape is a solid rounded box.
        shape.setShape(new RoundRectShape(new float[]{50, 50, 50, 50, 50, 50, 50, 50}, null, null));
        shape.getPaint().setColor(Color.BLACK);

        // Set the ShapeDrawable as the background of the TextView
        tooltip.setBackground(shape);

        // Create a PopupWindow with the tooltip TextView
        PopupWindow popup = new PopupWindow(tooltip, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup window is built fresh on each tap and is not kept in a field.
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);

        // Show the PopupWindow near the anchor View
        popup.showAsDropDown(anchor, 0, 10);
    }
}
