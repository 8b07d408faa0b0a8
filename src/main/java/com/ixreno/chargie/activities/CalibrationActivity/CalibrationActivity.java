/*
 * Runs a charging-current calibration: while the phone charges, a background handler thread reads
 * the battery's instantaneous current once a second, averages the last five readings, and shows
 * current and power. Power connect and disconnect callbacks drive three states: waiting,
 * calibrating (which records the highest average), and complete, after which each reading colours
 * an indicator from red to green against that peak. Polling starts on resume or connect and stops
 * on pause or disconnect. The handler thread lives from onCreate to onDestroy, and
 * startMonitoringChargingCurrent posts to it, so onCreate must run before any start.
 */
package com.ixreno.chargie.activities.CalibrationActivity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.ixreno.chargie.activities.BaseActivity;

import com.ixreno.chargie.R;
import com.ixreno.chargie.databinding.ActivityCalibrationBinding;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class CalibrationActivity extends BaseActivity {
    /**
     * Latest reading in mA, made positive from the microampere value; written on the handler
     * thread.
     */
    private double currentChargingCurrent = 0;
    private double maxCurrent = 0;
    private static final int AVERAGE_WINDOW = 5;
    /**
     * Sliding window of at most AVERAGE_WINDOW readings; filled on the handler thread and cleared
     * on the UI thread when a calibration begins.
     */
    private Queue<Double> currentReadings = new LinkedList<>();
    /**
     * Averages recorded only in the CALIBRATING state, emptied by processCalibrationData.
     */
    private List<Double> calibrationData = new ArrayList<>();
    private Runnable monitoringRunnable;
    private Handler handler;

    private HandlerThread handlerThread;
    private ActivityCalibrationBinding binding;
    private BatteryManager batteryManager;

    Variables vars = Variables.getInstance();
    Functions fn = Functions.getInstance();
    BatteryEngine batteryEngine = BatteryEngine.getInstance();

    /**
     * Changed only inside runOnUiThread blocks, so state transitions happen on the main thread.
     */
    private CalibrationState calibrationState = CalibrationState.WAITING_FOR_CHARGING;

    private enum CalibrationState {
        WAITING_FOR_CHARGING,
        CALIBRATING,
        CALIBRATION_COMPLETE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityCalibrationBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);

        binding.instructionText.setText(getString(R.string.pad_calibration_instructions));

        // Keeps the once-a-second property reads off the main thread; the handler stays valid
        // until onDestroy quits this thread.
        handlerThread = new HandlerThread("CalibrationThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added here and removed in onPause, so connect and disconnect events reach this activity
        // only while it is resumed; fn.shout is sent true here and false in onPause.
        batteryEngine.addListener(batteryStatusListener);

        fn.shout("MANUAL_SWITCH_ON", true);

        // Check charging status immediately when resuming the activity
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);

            int currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);

            // This code treats a negative current as charging, so it only counts as connected when
            // both the status and the current agree. Either way the listener handles it as it would
            // a live event: polling stopped in onPause starts again, resuming mid-calibration does
            // not restart it, and a completed calibration is kept.
            if (isCharging && currentNow < 0) {
                batteryStatusListener.onPowerConnected();
            } else if (!isCharging || currentNow >= 0) {
                batteryStatusListener.onPowerDisconnected();
            }
        }
    }

    /**
     * Each callback does its work through runOnUiThread, so state and views change on the main
     * thread whichever thread calls it.
     */
    private BatteryEngine.BatteryStatusListener batteryStatusListener = new BatteryEngine.BatteryStatusListener() {

        @Override
        public void onPowerConnected() {
            runOnUiThread(() -> {
                // Only the first connect resets the recording; a connect after completion keeps
                // maxCurrent so the indicator has a peak to compare against.
                if (calibrationState == CalibrationState.WAITING_FOR_CHARGING) {
                    calibrationState = CalibrationState.CALIBRATING;
                    binding.instructionText.setText(getString(R.string.calibration_in_progress));
                    calibrationData.clear();
                    maxCurrent = 0;
                    currentReadings.clear();
                } else if (calibrationState == CalibrationState.CALIBRATION_COMPLETE) {
                    binding.instructionText.setText(getString(R.string.charging_detected_move_phone));
                }
                // Runs in every state; start first stops any existing loop, so repeated connects
                // still leave one loop.
                startMonitoringChargingCurrent();
            });
        }

        @Override
        public void onPowerDisconnected() {
            runOnUiThread(() -> {
                // Disconnecting mid-calibration fixes the peak, and the state moves to complete
                // before the dialog is shown.
                if (calibrationState == CalibrationState.CALIBRATING) {
                    stopMonitoringChargingCurrent();
                    processCalibrationData();
                    calibrationState = CalibrationState.CALIBRATION_COMPLETE;
                    showCalibrationCompleteDialog();
                    binding.instructionText.setText(getString(R.string.calibration_complete_find_position));
                } else if (calibrationState == CalibrationState.CALIBRATION_COMPLETE) {
                    stopMonitoringChargingCurrent();
                    binding.instructionText.setText(getString(R.string.charging_stopped_place_phone));
                } else {
                    binding.instructionText.setText(getString(R.string.place_phone_on_wireless_charger));
                }
            });
        }


        // The remaining events are not used by this screen.
        @Override public void onBatteryLevelChanged(int batteryLevel) {}
        @Override public void onBatteryVoltageChanged(float batteryVoltage) {}
        @Override public void onColdUnplugEvent() {}
        @Override public void onTemperatureChanged(int batteryTemperature) {}
    };

    private void updateChargingCurrent() {
        int currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        // getIntProperty returns Integer.MIN_VALUE when the device does not support the property,
        // so polling stops and the user is told.
        if (currentNow == Integer.MIN_VALUE) {
            runOnUiThread(() -> {
                Toast.makeText(CalibrationActivity.this, getString(R.string.charging_current_unavailable_on_this_device), Toast.LENGTH_LONG).show();
                binding.instructionText.setText(getString(R.string.charging_current_unavailable));
                stopMonitoringChargingCurrent();
            });
            return;
        }
        // Example: currentNow of -1500000 gives 1500.0 mA.
        currentChargingCurrent = Math.abs(currentNow) / 1000.0;

        // Polling stops itself here but the state is left as it is, so the next connect event
        // resumes polling in the same state.
        if (currentNow >= 0) {
            // Not charging
            runOnUiThread(() -> {
                binding.instructionText.setText(getString(R.string.charging_stopped_adjust_position));
                stopMonitoringChargingCurrent();
            });
            return;
        }

        // Once five readings are held, the oldest is dropped first; with 1000, 1100, 1200, 1300,
        // 1400 in the window, adding 1500 drops 1000 and the average becomes 1300.
        if (currentReadings.size() >= AVERAGE_WINDOW) {
            currentReadings.poll();
        }
        currentReadings.add(currentChargingCurrent);

        double sum = 0;
        for (double reading : currentReadings) {
            sum += reading;
        }
        // The window is never empty here, since a reading was just added.
        double averageCurrent = sum / currentReadings.size();

        runOnUiThread(() -> {
            updateCurrentAndPowerText(averageCurrent);
            // While waiting for charging, readings are shown but neither recorded nor used for the
            // indicator.
            if (calibrationState == CalibrationState.CALIBRATING) {
                calibrationData.add(averageCurrent);
                if (averageCurrent > maxCurrent) {
                    maxCurrent = averageCurrent;
                }
            } else if (calibrationState == CalibrationState.CALIBRATION_COMPLETE) {
                updateIndicator(averageCurrent);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here keeps the loop from running in the background; onResume restarts it if
        // charging.
        stopMonitoringChargingCurrent();
        batteryEngine.removeListener(batteryStatusListener);
        fn.shout("MANUAL_SWITCH_ON", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // Ends the polling thread's looper once messages already due have been handled.
            handlerThread.quitSafely();
        }
        binding = null;
    }

    /**
     * Synchronized on the activity, the same lock the running loop takes before it reposts.
     */
    private synchronized void startMonitoringChargingCurrent() {
        stopMonitoringChargingCurrent(); // Ensure we don't have multiple monitoring tasks running
        monitoringRunnable = new Runnable() {
            @Override
            public void run() {
                updateChargingCurrent();
                // Checked under the same lock as stop, so a loop stopped while this run was under
                // way does not post itself again.
                synchronized (CalibrationActivity.this) {
                    if (handler != null && monitoringRunnable == this) {
                        handler.postDelayed(this, 1000);
                    }
                }
            }
        };
        // The first reading is taken at once, and the loop then repeats every 1000 ms.
        handler.post(monitoringRunnable);
    }

    private synchronized void stopMonitoringChargingCurrent() {
        if (monitoringRunnable != null) {
            // Clearing the field also stops a run already in progress from reposting, because it
            // reposts only while it is still the stored runnable.
            handler.removeCallbacks(monitoringRunnable);
            monitoringRunnable = null;
        }
    }

    private void updateCurrentAndPowerText(double current) {
        // The value passed in is the averaged current in mA.
        binding.currentText.setText(getString(R.string.current_ma_format, current));

        // Get the current battery voltage
        float batteryVoltage = getBatteryVoltage();

        // getBatteryVoltage returns -1 when no voltage is available, which selects the
        // not-available text.
        if (batteryVoltage > 0) {
            // Calculate power (P = V * I)
            double power = (current * batteryVoltage) / 1000; // Convert mA to A

            binding.powerText.setText(getString(R.string.power_w_format, power));
        } else {
            binding.powerText.setText(getString(R.string.power_not_available));
        }
    }


    private void updateIndicator(double currentAverage) {
        // Colours the reading against the peak found during calibration.
        int color = getColorBasedOnCurrent(currentAverage, maxCurrent);
        binding.indicatorView.setBackgroundColor(color);
    }

    private int getColorBasedOnCurrent(double current, double maxCurrent) {
        // The ratio is clamped to 0..1, and a peak of 0 is treated as 1 to avoid dividing by zero.
        float scale = Math.max(0, Math.min(1, (float)(current / (maxCurrent == 0 ? 1 : maxCurrent))));
        // Example: 750 mA against a 1500 mA peak gives scale 0.5 and rgb(127, 127, 0); at or above
        // the peak the colour is pure green.
        return Color.rgb((int)(255 * (1 - scale)), (int)(255 * scale), 0);
    }

    private float getBatteryVoltage() {
        // Passing a null receiver only reads the last sticky battery broadcast and registers
        // nothing.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            if (voltage > 0) {
                // Example: 4000 mV becomes 4.0 V.
                return voltage / 1000f; // Convert mV to V
            }
        }
        return -1;
    }


    private void processCalibrationData() {
        // The peak is recomputed from all recorded averages; with no data it is 0, and
        // getColorBasedOnCurrent then divides by 1.
        if (!calibrationData.isEmpty()) {
            maxCurrent = 0;
            for (double current : calibrationData) {
                if (current > maxCurrent) {
                    maxCurrent = current;
                }
            }
        } else {
            maxCurrent = 0;
        }
        calibrationData.clear();
    }

    private void showCalibrationCompleteDialog() {
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.calibration_complete))
                .setMessage(getString(R.string.calibration_complete_message))
                .setPositiveButton(getString(R.string.ok), null)
                .show();
    }
}
