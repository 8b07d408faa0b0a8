/*
 * Gives typed access to the voltage limiter screen, whose root is a ScrollView. It holds three
 * Buttons, five divider Views, three SeekBars, a SwitchCompat, eleven TextViews and a LineChart
 * from the charting library. inflate builds the tree from R.layout.voltage_limiter and passes it
 * to bind, which takes scrollLayout from the root itself. bind then looks up twenty-four children
 * by id in the order their names sort as text. The first lookup that returns null ends the search
 * and becomes the message of a NullPointerException, so a returned binding has every looked-up
 * field non-null.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;
import com.github.mikephil.charting.charts.LineChart;

public final class VoltageLimiterBinding implements ViewBinding {
  /**
   * The view given to bind, cast to ScrollView; scrollLayout holds the same object.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCalibrationMenu;

  @NonNull
  public final Button btnVLSwitchScale;

  @NonNull
  public final Button btnVoltageLimiterReset;

  @NonNull
  public final View divider11;

  @NonNull
  public final View divider4;

  @NonNull
  public final View divider6;

  @NonNull
  public final View divider8;

  @NonNull
  public final View divider9;

  /**
   * Not a child: bind assigns the root itself here, so this equals rootView and what getRoot
   * returns.
   */
  @NonNull
  public final ScrollView scrollLayout;

  @NonNull
  public final SeekBar seekbarVoltageHysteresis;

  @NonNull
  public final SwitchCompat swEnableVoltageLimiter;

  @NonNull
  public final TextView textView10;

  @NonNull
  public final TextView textView13;

  @NonNull
  public final TextView textView15;

  @NonNull
  public final TextView textView17;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final TextView textView9;

  @NonNull
  public final TextView tvCurrentStatus;

  @NonNull
  public final TextView tvCutoffPower;

  @NonNull
  public final TextView tvHWRecheckInterval;

  @NonNull
  public final TextView tvVoltageHysteresis;

  /**
   * One of three SeekBars; this class sets no range or listener on it and only holds the
   * reference.
   */
  @NonNull
  public final SeekBar voltageCutoffSeekbar;

  @NonNull
  public final LineChart voltageLimiterChart;

  @NonNull
  public final SeekBar voltageRemeasureTime;

  /**
   * Takes every view already resolved by bind; because it is private, instances only come from
   * bind or the inflate overloads that call it.
   */
  private VoltageLimiterBinding(@NonNull ScrollView rootView, @NonNull Button btnCalibrationMenu,
      @NonNull Button btnVLSwitchScale, @NonNull Button btnVoltageLimiterReset,
      @NonNull View divider11, @NonNull View divider4, @NonNull View divider6,
      @NonNull View divider8, @NonNull View divider9, @NonNull ScrollView scrollLayout,
      @NonNull SeekBar seekbarVoltageHysteresis, @NonNull SwitchCompat swEnableVoltageLimiter,
      @NonNull TextView textView10, @NonNull TextView textView13, @NonNull TextView textView15,
      @NonNull TextView textView17, @NonNull TextView textView4, @NonNull TextView textView7,
      @NonNull TextView textView9, @NonNull TextView tvCurrentStatus,
      @NonNull TextView tvCutoffPower, @NonNull TextView tvHWRecheckInterval,
      @NonNull TextView tvVoltageHysteresis, @NonNull SeekBar voltageCutoffSeekbar,
      @NonNull LineChart voltageLimiterChart, @NonNull SeekBar voltageRemeasureTime) {
    this.rootView = rootView;
    this.btnCalibrationMenu = btnCalibrationMenu;
    this.btnVLSwitchScale = btnVLSwitchScale;
    this.btnVoltageLimiterReset = btnVoltageLimiterReset;
    this.divider11 = divider11;
    this.divider4 = divider4;
    this.divider6 = divider6;
    this.divider8 = divider8;
    this.divider9 = divider9;
    this.scrollLayout = scrollLayout;
    this.seekbarVoltageHysteresis = seekbarVoltageHysteresis;
    this.swEnableVoltageLimiter = swEnableVoltageLimiter;
    this.textView10 = textView10;
    this.textView13 = textView13;
    this.textView15 = textView15;
    this.textView17 = textView17;
    this.textView4 = textView4;
    this.textView7 = textView7;
    this.textView9 = textView9;
    this.tvCurrentStatus = tvCurrentStatus;
    this.tvCutoffPower = tvCutoffPower;
    this.tvHWRecheckInterval = tvHWRecheckInterval;
    this.tvVoltageHysteresis = tvVoltageHysteresis;
    this.voltageCutoffSeekbar = voltageCutoffSeekbar;
    this.voltageLimiterChart = voltageLimiterChart;
    this.voltageRemeasureTime = voltageRemeasureTime;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the concrete ScrollView type, so callers need no cast; it is the same object as
    // scrollLayout.
    return rootView;
  }

  @NonNull
  public static VoltageLimiterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left unattached and its layout params are not
    // resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoltageLimiterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can create layout params. The view is attached below,
    // once, when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.voltage_limiter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoltageLimiterBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first missing view.
    int id;
    // If only divider6 is absent, the five lookups before it succeed, id stays R.id.divider6, and
    // none of the eighteen views after it are searched.
    missingId: {
      id = R.id.btnCalibrationMenu;
      Button btnCalibrationMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnCalibrationMenu == null) {
        break missingId;
      }

      id = R.id.btnVLSwitchScale;
      Button btnVLSwitchScale = ViewBindings.findChildViewById(rootView, id);
      if (btnVLSwitchScale == null) {
        break missingId;
      }

      id = R.id.btnVoltageLimiterReset;
      Button btnVoltageLimiterReset = ViewBindings.findChildViewById(rootView, id);
      if (btnVoltageLimiterReset == null) {
        break missingId;
      }

      id = R.id.divider11;
      View divider11 = ViewBindings.findChildViewById(rootView, id);
      if (divider11 == null) {
        break missingId;
      }

      id = R.id.divider4;
      View divider4 = ViewBindings.findChildViewById(rootView, id);
      if (divider4 == null) {
        break missingId;
      }

      id = R.id.divider6;
      View divider6 = ViewBindings.findChildViewById(rootView, id);
      if (divider6 == null) {
        break missingId;
      }

      id = R.id.divider8;
      View divider8 = ViewBindings.findChildViewById(rootView, id);
      if (divider8 == null) {
        break missingId;
      }

      id = R.id.divider9;
      View divider9 = ViewBindings.findChildViewById(rootView, id);
      if (divider9 == null) {
        break missingId;
      }

      // Cast from the root without a lookup, so it never sets id. A root that is not a ScrollView
      // throws ClassCastException here, after the eight lookups above have already run.
      ScrollView scrollLayout = (ScrollView) rootView;

      id = R.id.seekbarVoltageHysteresis;
      SeekBar seekbarVoltageHysteresis = ViewBindings.findChildViewById(rootView, id);
      if (seekbarVoltageHysteresis == null) {
        break missingId;
      }

      id = R.id.swEnableVoltageLimiter;
      // The result is assigned to a SwitchCompat, so a view with this id of an unrelated class
      // throws ClassCastException on assignment instead of returning null.
      SwitchCompat swEnableVoltageLimiter = ViewBindings.findChildViewById(rootView, id);
      if (swEnableVoltageLimiter == null) {
        break missingId;
      }

      id = R.id.textView10;
      TextView textView10 = ViewBindings.findChildViewById(rootView, id);
      if (textView10 == null) {
        break missingId;
      }

      id = R.id.textView13;
      TextView textView13 = ViewBindings.findChildViewById(rootView, id);
      if (textView13 == null) {
        break missingId;
      }

      id = R.id.textView15;
      TextView textView15 = ViewBindings.findChildViewById(rootView, id);
      if (textView15 == null) {
        break missingId;
      }

      id = R.id.textView17;
      TextView textView17 = ViewBindings.findChildViewById(rootView, id);
      if (textView17 == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.textView7;
      TextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = R.id.textView9;
      TextView textView9 = ViewBindings.findChildViewById(rootView, id);
      if (textView9 == null) {
        break missingId;
      }

      id = R.id.tvCurrentStatus;
      TextView tvCurrentStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentStatus == null) {
        break missingId;
      }

      id = R.id.tvCutoffPower;
      TextView tvCutoffPower = ViewBindings.findChildViewById(rootView, id);
      if (tvCutoffPower == null) {
        break missingId;
      }

      id = R.id.tvHWRecheckInterval;
      TextView tvHWRecheckInterval = ViewBindings.findChildViewById(rootView, id);
      if (tvHWRecheckInterval == null) {
        break missingId;
      }

      id = R.id.tvVoltageHysteresis;
      TextView tvVoltageHysteresis = ViewBindings.findChildViewById(rootView, id);
      if (tvVoltageHysteresis == null) {
        break missingId;
      }

      id = R.id.voltageCutoffSeekbar;
      SeekBar voltageCutoffSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (voltageCutoffSeekbar == null) {
        break missingId;
      }

      id = R.id.voltageLimiterChart;
      // Found the same way as the plain widgets. Like every lookup here, it fails with
      // ClassCastException rather than a null if the view with this id is not a LineChart.
      LineChart voltageLimiterChart = ViewBindings.findChildViewById(rootView, id);
      if (voltageLimiterChart == null) {
        break missingId;
      }

      id = R.id.voltageRemeasureTime;
      SeekBar voltageRemeasureTime = ViewBindings.findChildViewById(rootView, id);
      if (voltageRemeasureTime == null) {
        break missingId;
      }

      // Reached only when all twenty-four lookups returned non-null. The root is cast again and
      // passed both as rootView and as scrollLayout.
      return new VoltageLimiterBinding((ScrollView) rootView, btnCalibrationMenu, btnVLSwitchScale,
          btnVoltageLimiterReset, divider11, divider4, divider6, divider8, divider9,
          scrollLayout, seekbarVoltageHysteresis, swEnableVoltageLimiter, textView10, textView13,
          textView15, textView17, textView4, textView7, textView9, tvCurrentStatus, tvCutoffPower,
          tvHWRecheckInterval, tvVoltageHysteresis, voltageCutoffSeekbar, voltageLimiterChart,
          voltageRemeasureTime);
    }
    // getResourceName maps the numeric id back to its package:type/entry name, such as one ending
    // in id/tvCutoffPower, for the message below.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means a caller never receives a partly bound screen.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
