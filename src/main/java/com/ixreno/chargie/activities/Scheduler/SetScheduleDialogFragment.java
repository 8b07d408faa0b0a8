/*
 * Shows a dialog for editing one weekday's charging schedule and hands the user's choice back
 * through SetScheduleDialogFragmentInterface. newInstance packs the day, time, charge levels and
 * overnight flag into the arguments Bundle. onCreateDialog reads them back, fills a time picker,
 * two sliders with percent labels and two checkboxes, and wires the buttons. OK reports the
 * current widget values, the neutral button asks for the day's schedule to be deleted, and cancel
 * only closes the dialog. The receiver is taken from the host context in onAttach, and every stop
 * of the fragment sends a TAKECHARGEACTION shout.
 */
package com.ixreno.chargie.activities.Scheduler;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixreno.chargie.R;
import com.ixreno.chargie.databinding.DialogSetScheduleBinding;
import com.ixreno.chargie.singletons.Variables;
import com.ixreno.chargie.singletons.Functions;

import java.util.List;

public class SetScheduleDialogFragment extends DialogFragment {
    /**
     * Created in onCreateDialog and read again by the button lambdas at click time, so the values
     * reported on OK are the ones the user left in the widgets, not the starting arguments.
     */
    private DialogSetScheduleBinding vDialogSetSchedule;
    SetScheduleDialogFragmentInterface listener;
    private List<String> currentSchedules;

    public interface SetScheduleDialogFragmentInterface{
        /**
         * base carries the intermediate slider's progress and topup the max slider's progress;
         * hour and minute come from the 24-hour time picker, and day is the unchanged value from
         * the arguments.
         */
        void onDialogPositiveClick(DialogFragment dialog, int day, int hour, int minute, int base, int topup, boolean isEntireWeek, boolean overnightCharging);

        /**
         * Called from the neutral button with only the day from the arguments; no time or levels
         * are passed.
         */
        void onDialogDeleteScheduleClick(DialogFragment dialog, int day);
    }

    public void setListener(SetScheduleDialogFragmentInterface listner) {
        this.listener = listner;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The host context must implement the interface; any other context makes the cast
            // fail, and the failure is rethrown with a clearer message. The cast result replaces
            // any listener given earlier through setListener.
            listener = (SetScheduleDialogFragmentInterface)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement SetScheduleDialogListener");
        }
    }

    /**
     * Values travel in the arguments Bundle so they survive fragment recreation. day also indexes
     * Variables.weekdays for the title, so it must be a valid index there.
     */
    public static SetScheduleDialogFragment newInstance(int day, int hour, int minute, int baseLevel, int topUpLevel,
            boolean overnightChargingEnabled) {
        SetScheduleDialogFragment frag = new SetScheduleDialogFragment();

        Bundle args = new Bundle();
        args.putInt("day", day);
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        args.putInt("baseLevel", baseLevel);
        args.putInt("topUpLevel", topUpLevel);
        args.putBoolean("overnightChargingEnabled", overnightChargingEnabled);
        frag.setArguments(args);

        return (frag);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs whenever the fragment stops, whichever button closed the dialog and also when the
        // host merely goes to the background, so the shout is not tied to a saved change.
        Functions.getInstance().shout("TAKECHARGEACTION", true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            currentSchedules = getArguments().getStringArrayList("schedules");
        }
        // Initialize view binding first
        vDialogSetSchedule = DialogSetScheduleBinding.inflate(LayoutInflater.from(getContext()));

        // getInt returns 0 for a missing key, so a fragment built without newInstance opens for
        // weekdays[0] at 00:00 with both levels at 0.
        int day = getArguments().getInt("day");
        int hour = getArguments().getInt("hour");
        int minute = getArguments().getInt("minute");
        int baseLevel = getArguments().getInt("baseLevel");
        int topUpLevel = getArguments().getInt("topUpLevel");
        boolean overnightChargingEnabled = getArguments().getBoolean("overnightChargingEnabled", false);

        Functions.getInstance().appendLog("SetScheduleDialogFragment: onCreateDialog: day: "+day+" hour: "+hour+
                " minute: "+minute+" baseLevel: "+baseLevel+" topUpLevel: "+topUpLevel+
                " overnightChargingEnabled: "+overnightChargingEnabled);


        // Setup TimePicker
        vDialogSetSchedule.timePicker.setHour(hour);
        vDialogSetSchedule.timePicker.setMinute(minute);
        // The hour from the arguments is therefore shown as 0 to 23, and getHour on OK returns the
        // same range.
        vDialogSetSchedule.timePicker.setIs24HourView(true);

// Setup Sliders
        vDialogSetSchedule.sliderMax.setProgress(topUpLevel);
        // The label reads the progress back instead of printing topUpLevel, so it shows the value
        // after the SeekBar has clamped it to its range; a topUpLevel above the slider's maximum
        // is displayed, and later reported on OK, as that maximum.
        vDialogSetSchedule.labelMax.setText(vDialogSetSchedule.sliderMax.getProgress() + "%");
        vDialogSetSchedule.labelMax.setTextSize(15);

        vDialogSetSchedule.sliderIntermediate.setProgress(baseLevel);
        vDialogSetSchedule.labelIntermediate.setText(vDialogSetSchedule.sliderIntermediate.getProgress() + "%");
        vDialogSetSchedule.labelIntermediate.setTextSize(15);

// Setup Checkboxes
        vDialogSetSchedule.checkboxEntireWeek.setChecked(false);
        vDialogSetSchedule.checkboxOvernightCharging.setChecked(overnightChargingEnabled);

        // Set initial visibility of container based on checkbox state
        if (overnightChargingEnabled) {
            vDialogSetSchedule.overnightChargingContainer.setVisibility(View.VISIBLE);
        } else {
            vDialogSetSchedule.overnightChargingContainer.setVisibility(View.GONE);
        }

// Listener for Overnight Charging Checkbox
        vDialogSetSchedule.checkboxOvernightCharging.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                vDialogSetSchedule.overnightChargingContainer.setVisibility(View.VISIBLE);
            } else {
                vDialogSetSchedule.overnightChargingContainer.setVisibility(View.GONE);
            }
        });

// Listener for Max Slider
        vDialogSetSchedule.sliderMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so the label also follows programmatic changes; only the
                // text is updated here, and the value itself is read when OK is pressed.
                vDialogSetSchedule.labelMax.setText(progress + "%");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

// Listener for Intermediate Slider
        vDialogSetSchedule.sliderIntermediate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                vDialogSetSchedule.labelIntermediate.setText(progress + "%");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

// Build the Dialog
        return new AlertDialog.Builder(getActivity())
                .setView(vDialogSetSchedule.getRoot())
                .setTitle(getString(R.string.set_schedule_for) + Variables.getInstance().weekdays[day])
                .setPositiveButton(getString(R.string.ok), (dialog, which) ->
                        listener.onDialogPositiveClick(
                                SetScheduleDialogFragment.this,
                                day,
                                vDialogSetSchedule.timePicker.getHour(),
                                vDialogSetSchedule.timePicker.getMinute(),
                                vDialogSetSchedule.sliderIntermediate.getProgress(),
                                vDialogSetSchedule.sliderMax.getProgress(),
                                vDialogSetSchedule.checkboxEntireWeek.isChecked(),
                                vDialogSetSchedule.checkboxOvernightCharging.isChecked()
                        )
                )
                .setNeutralButton(R.string.delete_schedule, (dialog, which) ->
                        listener.onDialogDeleteScheduleClick(SetScheduleDialogFragment.this, day)
                )
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                    // User cancelled the dialog, do nothing
                })
                .create();
    }

}
