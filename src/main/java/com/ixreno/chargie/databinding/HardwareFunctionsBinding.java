/*
 * Binds the hardware settings layout to typed fields: a NestedScrollView holding buttons,
 * switches, seek bars, labels, a line chart and ConstraintLayout helpers. Both inflate methods end
 * in bind, which resolves twenty-three children by id in a fixed order and only then builds the
 * object through the private constructor. If any lookup fails, nothing is constructed, and a
 * NullPointerException naming the absent id is thrown instead. The resulting object holds
 * references only, and getRoot returns the scroll view passed to bind.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class HardwareFunctionsBinding implements ViewBinding {
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final MaterialButton btnResetDefaults;

    @NonNull
    public final MaterialButton btnSwitchScale;

    /**
     * A ConstraintLayout Barrier is positioned from the views it references, so changing those
     * views' visibility or size moves anything constrained to it.
     */
    @NonNull
    public final Barrier cfgBottomBarrier;

    /**
     * A line chart from the MPAndroidChart library; it is bound like any other child and gets no
     * extra setup here.
     */
    @NonNull
    public final LineChart chart;

    /**
     * A ConstraintLayout Group: setting its visibility applies to every view it references, so one
     * call shows or hides a whole block of controls.
     */
    @NonNull
    public final Group grpBasicCfg;

    @NonNull
    public final Group grpSmartCfg;

    /**
     * The layout id is sb_cutoff_power, not the field name, so XML edits and error messages use
     * the snake_case form. The same holds for sbRetry and the three sw_ switches.
     */
    @NonNull
    public final SeekBar sbCutoffPower;

    @NonNull
    public final SeekBar sbRetry;

    @NonNull
    public final SeekBar sbSmartTripPercentage;

    /**
     * Material switches are bound like plain views; any listener or checked-state wiring is left
     * to the caller.
     */
    @NonNull
    public final SwitchMaterial swBasicEnable;

    @NonNull
    public final SwitchMaterial swForceActive;

    @NonNull
    public final SwitchMaterial swSmartEnable;

    @NonNull
    public final TextView tvBasicInfo;

    @NonNull
    public final TextView tvCurrentHeader;

    @NonNull
    public final TextView tvCurrentStatus;

    @NonNull
    public final TextView tvCutoffLbl;

    @NonNull
    public final TextView tvCutoffVal;

    @NonNull
    public final TextView tvModeHeader;

    @NonNull
    public final TextView tvRetryLbl;

    @NonNull
    public final TextView tvRetryVal;

    @NonNull
    public final TextView tvSmartInfo;

    @NonNull
    public final TextView tvSmartTripPercentageLabel;

    @NonNull
    public final TextView tvSmartTripPercentageValue;

    /**
     * Private, so instances come only from bind, which has already checked that every argument was
     * found; the constructor itself does no checks.
     */
    private HardwareFunctionsBinding(@NonNull NestedScrollView rootView,
            @NonNull MaterialButton btnResetDefaults, @NonNull MaterialButton btnSwitchScale,
            @NonNull Barrier cfgBottomBarrier, @NonNull LineChart chart, @NonNull Group grpBasicCfg,
            @NonNull Group grpSmartCfg, @NonNull SeekBar sbCutoffPower, @NonNull SeekBar sbRetry,
            @NonNull SeekBar sbSmartTripPercentage, @NonNull SwitchMaterial swBasicEnable,
            @NonNull SwitchMaterial swForceActive, @NonNull SwitchMaterial swSmartEnable,
            @NonNull TextView tvBasicInfo, @NonNull TextView tvCurrentHeader,
            @NonNull TextView tvCurrentStatus, @NonNull TextView tvCutoffLbl,
            @NonNull TextView tvCutoffVal, @NonNull TextView tvModeHeader,
            @NonNull TextView tvRetryLbl, @NonNull TextView tvRetryVal,
            @NonNull TextView tvSmartInfo, @NonNull TextView tvSmartTripPercentageLabel,
            @NonNull TextView tvSmartTripPercentageValue) {
        this.rootView = rootView;
        this.btnResetDefaults = btnResetDefaults;
        this.btnSwitchScale = btnSwitchScale;
        this.cfgBottomBarrier = cfgBottomBarrier;
        this.chart = chart;
        this.grpBasicCfg = grpBasicCfg;
        this.grpSmartCfg = grpSmartCfg;
        this.sbCutoffPower = sbCutoffPower;
        this.sbRetry = sbRetry;
        this.sbSmartTripPercentage = sbSmartTripPercentage;
        this.swBasicEnable = swBasicEnable;
        this.swForceActive = swForceActive;
        this.swSmartEnable = swSmartEnable;
        this.tvBasicInfo = tvBasicInfo;
        this.tvCurrentHeader = tvCurrentHeader;
        this.tvCurrentStatus = tvCurrentStatus;
        this.tvCutoffLbl = tvCutoffLbl;
        this.tvCutoffVal = tvCutoffVal;
        this.tvModeHeader = tvModeHeader;
        this.tvRetryLbl = tvRetryLbl;
        this.tvRetryVal = tvRetryVal;
        this.tvSmartInfo = tvSmartInfo;
        this.tvSmartTripPercentageLabel = tvSmartTripPercentageLabel;
        this.tvSmartTripPercentageValue = tvSmartTripPercentageValue;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static HardwareFunctionsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent. Use the three-argument form when the view goes into a container
        // whose layout parameters matter.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HardwareFunctionsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes false so the inflater does not attach the view itself. Parent, when given, still
        // supplies layout parameters. Attaching is done below only on request and requires a
        // non-null parent.
        View root = inflater.inflate(R.layout.hardware_functions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Every child is required and none is optional, so a layout variant lacking any one of the
     * twenty-three ids cannot be bound.
     */
    @NonNull
    public static HardwareFunctionsBinding bind(@NonNull View rootView) {
        // A failed lookup breaks out with id set to the missing view.
        int id;
        // Each step sets id before its lookup, so on a break id still names the view that was not
        // found, and only the first gap is reported. For example, with sb_retry removed, the seven
        // lookups before it succeed and the eighth breaks. The exception then names sb_retry even
        // if later views are also missing.
        missingId: {
            id = R.id.btnResetDefaults;
            MaterialButton btnResetDefaults = ViewBindings.findChildViewById(rootView, id);
            if (btnResetDefaults == null) {
                break missingId;
            }

            id = R.id.btnSwitchScale;
            MaterialButton btnSwitchScale = ViewBindings.findChildViewById(rootView, id);
            if (btnSwitchScale == null) {
                break missingId;
            }

            id = R.id.cfgBottomBarrier;
            // Barrier and Group are found by id like ordinary views, since both are View
            // subclasses placed in the layout.
            Barrier cfgBottomBarrier = ViewBindings.findChildViewById(rootView, id);
            if (cfgBottomBarrier == null) {
                break missingId;
            }

            id = R.id.chart;
            LineChart chart = ViewBindings.findChildViewById(rootView, id);
            if (chart == null) {
                break missingId;
            }

            id = R.id.grpBasicCfg;
            Group grpBasicCfg = ViewBindings.findChildViewById(rootView, id);
            if (grpBasicCfg == null) {
                break missingId;
            }

            id = R.id.grpSmartCfg;
            Group grpSmartCfg = ViewBindings.findChildViewById(rootView, id);
            if (grpSmartCfg == null) {
                break missingId;
            }

            id = R.id.sb_cutoff_power;
            SeekBar sbCutoffPower = ViewBindings.findChildViewById(rootView, id);
            if (sbCutoffPower == null) {
                break missingId;
            }

            id = R.id.sb_retry;
            SeekBar sbRetry = ViewBindings.findChildViewById(rootView, id);
            if (sbRetry == null) {
                break missingId;
            }

            id = R.id.sbSmartTripPercentage;
            SeekBar sbSmartTripPercentage = ViewBindings.findChildViewById(rootView, id);
            if (sbSmartTripPercentage == null) {
                break missingId;
            }

            id = R.id.sw_basic_enable;
            SwitchMaterial swBasicEnable = ViewBindings.findChildViewById(rootView, id);
            if (swBasicEnable == null) {
                break missingId;
            }

            id = R.id.sw_force_active;
            SwitchMaterial swForceActive = ViewBindings.findChildViewById(rootView, id);
            if (swForceActive == null) {
                break missingId;
            }

            id = R.id.sw_smart_enable;
            SwitchMaterial swSmartEnable = ViewBindings.findChildViewById(rootView, id);
            if (swSmartEnable == null) {
                break missingId;
            }

            id = R.id.tvBasicInfo;
            TextView tvBasicInfo = ViewBindings.findChildViewById(rootView, id);
            if (tvBasicInfo == null) {
                break missingId;
            }

            id = R.id.tvCurrentHeader;
            TextView tvCurrentHeader = ViewBindings.findChildViewById(rootView, id);
            if (tvCurrentHeader == null) {
                break missingId;
            }

            id = R.id.tvCurrentStatus;
            TextView tvCurrentStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvCurrentStatus == null) {
                break missingId;
            }

            id = R.id.tvCutoffLbl;
            TextView tvCutoffLbl = ViewBindings.findChildViewById(rootView, id);
            if (tvCutoffLbl == null) {
                break missingId;
            }

            id = R.id.tvCutoffVal;
            TextView tvCutoffVal = ViewBindings.findChildViewById(rootView, id);
            if (tvCutoffVal == null) {
                break missingId;
            }

            id = R.id.tvModeHeader;
            TextView tvModeHeader = ViewBindings.findChildViewById(rootView, id);
            if (tvModeHeader == null) {
                break missingId;
            }

            id = R.id.tvRetryLbl;
            TextView tvRetryLbl = ViewBindings.findChildViewById(rootView, id);
            if (tvRetryLbl == null) {
                break missingId;
            }

            id = R.id.tvRetryVal;
            TextView tvRetryVal = ViewBindings.findChildViewById(rootView, id);
            if (tvRetryVal == null) {
                break missingId;
            }

            id = R.id.tvSmartInfo;
            TextView tvSmartInfo = ViewBindings.findChildViewById(rootView, id);
            if (tvSmartInfo == null) {
                break missingId;
            }

            id = R.id.tvSmartTripPercentageLabel;
            TextView tvSmartTripPercentageLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvSmartTripPercentageLabel == null) {
                break missingId;
            }

            // This is the last lookup; reaching the return below means all twenty-three children
            // exist.
            id = R.id.tvSmartTripPercentageValue;
            TextView tvSmartTripPercentageValue = ViewBindings.findChildViewById(rootView, id);
            if (tvSmartTripPercentageValue == null) {
                break missingId;
            }

            // The cast to NestedScrollView runs only after every lookup succeeds, so a root of
            // another type fails with ClassCastException rather than the missing-view message.
            return new HardwareFunctionsBinding((NestedScrollView) rootView, btnResetDefaults,
                    btnSwitchScale, cfgBottomBarrier, chart, grpBasicCfg, grpSmartCfg,
                    sbCutoffPower, sbRetry, sbSmartTripPercentage, swBasicEnable, swForceActive,
                    swSmartEnable, tvBasicInfo, tvCurrentHeader, tvCurrentStatus, tvCutoffLbl,
                    tvCutoffVal, tvModeHeader, tvRetryLbl, tvRetryVal, tvSmartInfo,
                    tvSmartTripPercentageLabel, tvSmartTripPercentageValue);
        }
        // Turns the id into its package:id/entry name, for example ending in id/sb_retry, so the
        // message shows the XML id rather than a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
