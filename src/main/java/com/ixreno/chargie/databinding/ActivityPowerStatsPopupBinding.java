/*
 * Binds the views of R.layout.activity_power_stats_popup to typed final fields so callers read
 * them without repeated lookups. Callers either use inflate, which builds the view tree and hands
 * it to bind, or call bind directly on a tree they already inflated. bind looks up each required
 * child by ID in a fixed order and stops at the first one that is absent, throwing an exception
 * that names it. Otherwise it passes every found view to the private constructor. The root must be
 * a ConstraintLayout, since bind casts it to one.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;
import com.github.mikephil.charting.charts.LineChart;

public final class ActivityPowerStatsPopupBinding implements ViewBinding {
  /**
   * Top node of the view tree, exposed only through getRoot; every public field is a descendant
   * found beneath it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox amperageCheckBox;

  @NonNull
  public final CheckBox averagemAhCheckbox;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final CheckBox durationCheckBox;

  @NonNull
  public final TextView explanationText;

  @NonNull
  public final ImageView imageView3;

  /**
   * bind assigns the lookup result to this LineChart type, so the layout must declare a LineChart
   * or subclass at this ID, otherwise that assignment throws ClassCastException.
   */
  @NonNull
  public final LineChart lineChart;

  @NonNull
  public final TextView linkPowerStats;

  @NonNull
  public final CheckBox powerCheckBox;

  @NonNull
  public final CheckBox temperatureCheckbox;

  @NonNull
  public final TextView tvAmps;

  @NonNull
  public final TextView tvAverageWatthours;

  @NonNull
  public final TextView tvBatteryTemperature;

  @NonNull
  public final TextView tvBatteryVoltage;

  @NonNull
  public final TextView tvDurationValue;

  @NonNull
  public final TextView tvTitleConnection;

  @NonNull
  public final TextView tvWatts;

  @NonNull
  public final CheckBox voltageCheckBox;

  /**
   * Private, so instances come only from bind, which reaches this call only after every argument
   * was found non-null.
   */
  private ActivityPowerStatsPopupBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox amperageCheckBox, @NonNull CheckBox averagemAhCheckbox,
      @NonNull Button btnClose, @NonNull CheckBox durationCheckBox,
      @NonNull TextView explanationText, @NonNull ImageView imageView3,
      @NonNull LineChart lineChart, @NonNull TextView linkPowerStats,
      @NonNull CheckBox powerCheckBox, @NonNull CheckBox temperatureCheckbox,
      @NonNull TextView tvAmps, @NonNull TextView tvAverageWatthours,
      @NonNull TextView tvBatteryTemperature, @NonNull TextView tvBatteryVoltage,
      @NonNull TextView tvDurationValue, @NonNull TextView tvTitleConnection,
      @NonNull TextView tvWatts, @NonNull CheckBox voltageCheckBox) {
    this.rootView = rootView;
    this.amperageCheckBox = amperageCheckBox;
    this.averagemAhCheckbox = averagemAhCheckbox;
    this.btnClose = btnClose;
    this.durationCheckBox = durationCheckBox;
    this.explanationText = explanationText;
    this.imageView3 = imageView3;
    this.lineChart = lineChart;
    this.linkPowerStats = linkPowerStats;
    this.powerCheckBox = powerCheckBox;
    this.temperatureCheckbox = temperatureCheckbox;
    this.tvAmps = tvAmps;
    this.tvAverageWatthours = tvAverageWatthours;
    this.tvBatteryTemperature = tvBatteryTemperature;
    this.tvBatteryVoltage = tvBatteryVoltage;
    this.tvDurationValue = tvDurationValue;
    this.tvTitleConnection = tvTitleConnection;
    this.tvWatts = tvWatts;
    this.voltageCheckBox = voltageCheckBox;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same object that was passed to bind, so after inflate with attachToParent true
    // this is the view that was added to the parent.
    return rootView;
  }

  @NonNull
  public static ActivityPowerStatsPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no parent to build LayoutParams from, and
    // the result is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPowerStatsPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the parent only supplies
    // LayoutParams and inflate returns the root itself rather than the parent; addView then
    // attaches it. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_power_stats_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPowerStatsPopupBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress; when a check breaks out of the block, this is the ID
    // that the exception reports.
    int id;
    // A failed lookup breaks out of this labeled block, skipping the return and falling through to
    // the throw. Because lookups run in a fixed order, only the first absent view is reported: if
    // btnClose were missing, the two checkboxes before it are found, id becomes R.id.btnClose, the
    // break fires, and nothing after it is searched.
    missingId: {
      id = R.id.amperageCheckBox;
      // findChildViewById searches the children of rootView, not rootView itself, and yields null
      // when nothing matches.
      CheckBox amperageCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (amperageCheckBox == null) {
        break missingId;
      }

      id = R.id.averagem_ah_checkbox;
      CheckBox averagemAhCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (averagemAhCheckbox == null) {
        break missingId;
      }

      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.durationCheckBox;
      CheckBox durationCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (durationCheckBox == null) {
        break missingId;
      }

      id = R.id.explanation_text;
      TextView explanationText = ViewBindings.findChildViewById(rootView, id);
      if (explanationText == null) {
        break missingId;
      }

      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.lineChart;
      LineChart lineChart = ViewBindings.findChildViewById(rootView, id);
      if (lineChart == null) {
        break missingId;
      }

      id = R.id.link_power_stats;
      TextView linkPowerStats = ViewBindings.findChildViewById(rootView, id);
      if (linkPowerStats == null) {
        break missingId;
      }

      id = R.id.powerCheckBox;
      CheckBox powerCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (powerCheckBox == null) {
        break missingId;
      }

      id = R.id.temperatureCheckbox;
      CheckBox temperatureCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (temperatureCheckbox == null) {
        break missingId;
      }

      id = R.id.tvAmps;
      TextView tvAmps = ViewBindings.findChildViewById(rootView, id);
      if (tvAmps == null) {
        break missingId;
      }

      id = R.id.tvAverageWatthours;
      TextView tvAverageWatthours = ViewBindings.findChildViewById(rootView, id);
      if (tvAverageWatthours == null) {
        break missingId;
      }

      id = R.id.tvBatteryTemperature;
      TextView tvBatteryTemperature = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryTemperature == null) {
        break missingId;
      }

      id = R.id.tvBatteryVoltage;
      TextView tvBatteryVoltage = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryVoltage == null) {
        break missingId;
      }

      id = R.id.tvDurationValue;
      TextView tvDurationValue = ViewBindings.findChildViewById(rootView, id);
      if (tvDurationValue == null) {
        break missingId;
      }

      id = R.id.tvTitleConnection;
      TextView tvTitleConnection = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleConnection == null) {
        break missingId;
      }

      id = R.id.tvWatts;
      TextView tvWatts = ViewBindings.findChildViewById(rootView, id);
      if (tvWatts == null) {
        break missingId;
      }

      id = R.id.voltageCheckBox;
      CheckBox voltageCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (voltageCheckBox == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; any other root type throws
      // ClassCastException here instead of the missing-view exception.
      return new ActivityPowerStatsPopupBinding((ConstraintLayout) rootView, amperageCheckBox,
          averagemAhCheckbox, btnClose, durationCheckBox, explanationText, imageView3, lineChart,
          linkPowerStats, powerCheckBox, temperatureCheckbox, tvAmps, tvAverageWatthours,
          tvBatteryTemperature, tvBatteryVoltage, tvDurationValue, tvTitleConnection, tvWatts,
          voltageCheckBox);
    }
    // Turns the numeric ID into its resource name so the exception says which view is absent, e.g.
    // "com.ixreno.chargie:id/lineChart" if the chart is missing from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means no returned binding ever holds null in one of its @NonNull fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
