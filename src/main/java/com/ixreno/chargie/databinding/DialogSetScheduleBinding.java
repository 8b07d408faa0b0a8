/*
 * Binds the views of the schedule dialog layout to typed fields, so callers reach them without
 * doing their own lookups. Callers either inflate the layout through one of the two inflate
 * methods or hand an already inflated root to bind. Both paths end in bind, which finds every
 * child by id and passes them to the private constructor. Once built, the object only holds
 * references, and getRoot returns the same LinearLayout that bind received.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

public final class DialogSetScheduleBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CheckBox checkboxEntireWeek;

    @NonNull
    public final CheckBox checkboxOvernightCharging;

    @NonNull
    public final TextView labelIntermediate;

    @NonNull
    public final TextView labelMax;

    @NonNull
    public final TextView labelTextMax;

    @NonNull
    public final LinearLayout overnightChargingContainer;

    /**
     * The same object as the root, not a child: bind casts the root view rather than looking this
     * up by id.
     */
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final SeekBar sliderIntermediate;

    @NonNull
    public final SeekBar sliderMax;

    @NonNull
    public final TimePicker timePicker;

    private DialogSetScheduleBinding(@NonNull LinearLayout rootView,
            @NonNull CheckBox checkboxEntireWeek, @NonNull CheckBox checkboxOvernightCharging,
            @NonNull TextView labelIntermediate, @NonNull TextView labelMax,
            @NonNull TextView labelTextMax, @NonNull LinearLayout overnightChargingContainer,
            @NonNull LinearLayout rootLayout, @NonNull SeekBar sliderIntermediate,
            @NonNull SeekBar sliderMax, @NonNull TimePicker timePicker) {
        this.rootView = rootView;
        this.checkboxEntireWeek = checkboxEntireWeek;
        this.checkboxOvernightCharging = checkboxOvernightCharging;
        this.labelIntermediate = labelIntermediate;
        this.labelMax = labelMax;
        this.labelTextMax = labelTextMax;
        this.overnightChargingContainer = overnightChargingContainer;
        this.rootLayout = rootLayout;
        this.sliderIntermediate = sliderIntermediate;
        this.sliderMax = sliderMax;
        this.timePicker = timePicker;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogSetScheduleBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSetScheduleBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is never asked to attach. Parent is passed only so layout parameters are
        // built for it, and attaching happens below on request. For that reason attachToParent may
        // only be true when parent is non-null, since the attach step calls parent.addView.
        View root = inflater.inflate(R.layout.dialog_set_schedule, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogSetScheduleBinding bind(@NonNull View rootView) {
        // A failed lookup breaks out with id set to the missing view.
        int id;
        // Lookups run in field order and stop at the first view not found. For example, if
        // labelMax is absent, the three earlier lookups succeed, id holds R.id.labelMax at the
        // break, and the message names that id alone.
        missingId: {
            id = R.id.checkboxEntireWeek;
            CheckBox checkboxEntireWeek = ViewBindings.findChildViewById(rootView, id);
            if (checkboxEntireWeek == null) {
                break missingId;
            }

            id = R.id.checkboxOvernightCharging;
            CheckBox checkboxOvernightCharging = ViewBindings.findChildViewById(rootView, id);
            if (checkboxOvernightCharging == null) {
                break missingId;
            }

            id = R.id.labelIntermediate;
            TextView labelIntermediate = ViewBindings.findChildViewById(rootView, id);
            if (labelIntermediate == null) {
                break missingId;
            }

            id = R.id.labelMax;
            TextView labelMax = ViewBindings.findChildViewById(rootView, id);
            if (labelMax == null) {
                break missingId;
            }

            id = R.id.labelTextMax;
            TextView labelTextMax = ViewBindings.findChildViewById(rootView, id);
            if (labelTextMax == null) {
                break missingId;
            }

            id = R.id.overnightChargingContainer;
            LinearLayout overnightChargingContainer = ViewBindings.findChildViewById(rootView, id);
            if (overnightChargingContainer == null) {
                break missingId;
            }

            // A root that is not a LinearLayout throws ClassCastException here, after the first
            // six lookups succeed and before the sliders are searched.
            LinearLayout rootLayout = (LinearLayout) rootView;

            id = R.id.sliderIntermediate;
            SeekBar sliderIntermediate = ViewBindings.findChildViewById(rootView, id);
            if (sliderIntermediate == null) {
                break missingId;
            }

            id = R.id.sliderMax;
            SeekBar sliderMax = ViewBindings.findChildViewById(rootView, id);
            if (sliderMax == null) {
                break missingId;
            }

            id = R.id.timePicker;
            TimePicker timePicker = ViewBindings.findChildViewById(rootView, id);
            if (timePicker == null) {
                break missingId;
            }

            return new DialogSetScheduleBinding((LinearLayout) rootView, checkboxEntireWeek,
                    checkboxOvernightCharging, labelIntermediate, labelMax, labelTextMax,
                    overnightChargingContainer, rootLayout, sliderIntermediate, sliderMax,
                    timePicker);
        }
        // getResourceName turns the int id into a name of the form package:id/labelMax, so the
        // exception names the view the layout lacks rather than a raw number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
