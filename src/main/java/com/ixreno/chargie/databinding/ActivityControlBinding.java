/*
 * Holds typed references to the views of the activity_control layout, so callers can reach each
 * view by field instead of by id. inflate builds the view tree from that layout, may add it to a
 * parent, and passes the root to bind. bind looks up each view by id below the root and calls the
 * private constructor only when every required view is found; that constructor stores the
 * references in final fields. If a required view is missing, bind throws a NullPointerException
 * naming its id. Six views may be absent and are stored as null. The root must be a ScrollView,
 * and it is exposed both through getRoot and as scrollLayout.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

/**
 * The class is final and every field is final, so the set of views a binding refers to is fixed
 * once bind returns; a layout inflated again needs a new binding.
 */
public final class ActivityControlBinding implements ViewBinding {
  /**
   * This is the inflated layout's root, returned by getRoot; it is the same object as scrollLayout
   * because bind passes the one cast root for both.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ConstraintLayout bigConstraintLayout;

  @NonNull
  public final TextView btnSettings;

  @NonNull
  public final TextView disconnectLink;

  @NonNull
  public final View divider2;

  /**
   * This field may be null, because bind stores whatever the lookup returns without checking it,
   * so callers must test it before use. The same holds for divider5, lblAdjustChargingLimit2,
   * lblSwipeTheChargie2, tvCalibrateChargingPadLink and tvVersionLabel.
   */
  @Nullable
  public final View divider3;

  @Nullable
  public final View divider5;

  @NonNull
  public final TextView exitAppLink;

  @NonNull
  public final ImageView imgBluetooth;

  @NonNull
  public final ImageView imgMinus;

  @NonNull
  public final ImageView imgPlus;

  @NonNull
  public final ImageView imgPower2;

  @NonNull
  public final ImageView ivBatteryHealth;

  @NonNull
  public final ImageView ivHardwareLimiter;

  @NonNull
  public final ImageView ivManualSwitch;

  @NonNull
  public final ImageView ivPassthroughData;

  @NonNull
  public final ImageView ivTimerTickDotGreen;

  @NonNull
  public final ImageView ivTimerTickDotRed;

  @NonNull
  public final ImageView ivTopUpScheduler;

  @Nullable
  public final TextView lblAdjustChargingLimit2;

  @Nullable
  public final TextView lblSwipeTheChargie2;

  @NonNull
  public final TextView lblTemperature3;

  /**
   * This is not a searched child: bind fills it by casting rootView itself, so it is identical to
   * what getRoot returns.
   */
  @NonNull
  public final ScrollView scrollLayout;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final ImageView thermometerIcon;

  @NonNull
  public final TextView tvAllowedChargeDropValue;

  @NonNull
  public final TextView tvBLEConnectionStatus;

  @NonNull
  public final TextView tvBatteryHealth;

  @Nullable
  public final TextView tvCalibrateChargingPadLink;

  @NonNull
  public final TextView tvChargieVersion;

  @NonNull
  public final TextView tvChargingStatus;

  @NonNull
  public final TextView tvCurrentBatteryLevel;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvErrorStatus;

  @NonNull
  public final TextView tvHardwareLimiter;

  @NonNull
  public final TextView tvHelpLink;

  @NonNull
  public final TextView tvManualSwitch;

  @NonNull
  public final TextView tvMaxTemperature;

  @NonNull
  public final TextView tvOldVersionLink;

  @NonNull
  public final TextView tvPassthroughData;

  @NonNull
  public final TextView tvScheduler;

  @NonNull
  public final TextView tvSetAllowedChargeDrop;

  @NonNull
  public final TextView tvSetChargeLimit;

  @Nullable
  public final TextView tvVersionLabel;

  @NonNull
  public final TextView tvVoltsAmps;

  @NonNull
  public final TextView tvWatt;

  @NonNull
  public final TextView tvWhatsNewLink;

  private ActivityControlBinding(@NonNull ScrollView rootView,
      @NonNull ConstraintLayout bigConstraintLayout, @NonNull TextView btnSettings,
      @NonNull TextView disconnectLink, @NonNull View divider2, @Nullable View divider3,
      @Nullable View divider5, @NonNull TextView exitAppLink, @NonNull ImageView imgBluetooth,
      @NonNull ImageView imgMinus, @NonNull ImageView imgPlus, @NonNull ImageView imgPower2,
      @NonNull ImageView ivBatteryHealth, @NonNull ImageView ivHardwareLimiter,
      @NonNull ImageView ivManualSwitch, @NonNull ImageView ivPassthroughData,
      @NonNull ImageView ivTimerTickDotGreen, @NonNull ImageView ivTimerTickDotRed,
      @NonNull ImageView ivTopUpScheduler, @Nullable TextView lblAdjustChargingLimit2,
      @Nullable TextView lblSwipeTheChargie2, @NonNull TextView lblTemperature3,
      @NonNull ScrollView scrollLayout, @NonNull SeekBar seekBar,
      @NonNull ImageView thermometerIcon, @NonNull TextView tvAllowedChargeDropValue,
      @NonNull TextView tvBLEConnectionStatus, @NonNull TextView tvBatteryHealth,
      @Nullable TextView tvCalibrateChargingPadLink, @NonNull TextView tvChargieVersion,
      @NonNull TextView tvChargingStatus, @NonNull TextView tvCurrentBatteryLevel,
      @NonNull TextView tvEmail, @NonNull TextView tvErrorStatus,
      @NonNull TextView tvHardwareLimiter, @NonNull TextView tvHelpLink,
      @NonNull TextView tvManualSwitch, @NonNull TextView tvMaxTemperature,
      @NonNull TextView tvOldVersionLink, @NonNull TextView tvPassthroughData,
      @NonNull TextView tvScheduler, @NonNull TextView tvSetAllowedChargeDrop,
      @NonNull TextView tvSetChargeLimit, @Nullable TextView tvVersionLabel,
      @NonNull TextView tvVoltsAmps, @NonNull TextView tvWatt, @NonNull TextView tvWhatsNewLink) {
    this.rootView = rootView;
    this.bigConstraintLayout = bigConstraintLayout;
    this.btnSettings = btnSettings;
    this.disconnectLink = disconnectLink;
    this.divider2 = divider2;
    this.divider3 = divider3;
    this.divider5 = divider5;
    this.exitAppLink = exitAppLink;
    this.imgBluetooth = imgBluetooth;
    this.imgMinus = imgMinus;
    this.imgPlus = imgPlus;
    this.imgPower2 = imgPower2;
    this.ivBatteryHealth = ivBatteryHealth;
    this.ivHardwareLimiter = ivHardwareLimiter;
    this.ivManualSwitch = ivManualSwitch;
    this.ivPassthroughData = ivPassthroughData;
    this.ivTimerTickDotGreen = ivTimerTickDotGreen;
    this.ivTimerTickDotRed = ivTimerTickDotRed;
    this.ivTopUpScheduler = ivTopUpScheduler;
    this.lblAdjustChargingLimit2 = lblAdjustChargingLimit2;
    this.lblSwipeTheChargie2 = lblSwipeTheChargie2;
    this.lblTemperature3 = lblTemperature3;
    this.scrollLayout = scrollLayout;
    this.seekBar = seekBar;
    this.thermometerIcon = thermometerIcon;
    this.tvAllowedChargeDropValue = tvAllowedChargeDropValue;
    this.tvBLEConnectionStatus = tvBLEConnectionStatus;
    this.tvBatteryHealth = tvBatteryHealth;
    this.tvCalibrateChargingPadLink = tvCalibrateChargingPadLink;
    this.tvChargieVersion = tvChargieVersion;
    this.tvChargingStatus = tvChargingStatus;
    this.tvCurrentBatteryLevel = tvCurrentBatteryLevel;
    this.tvEmail = tvEmail;
    this.tvErrorStatus = tvErrorStatus;
    this.tvHardwareLimiter = tvHardwareLimiter;
    this.tvHelpLink = tvHelpLink;
    this.tvManualSwitch = tvManualSwitch;
    this.tvMaxTemperature = tvMaxTemperature;
    this.tvOldVersionLink = tvOldVersionLink;
    this.tvPassthroughData = tvPassthroughData;
    this.tvScheduler = tvScheduler;
    this.tvSetAllowedChargeDrop = tvSetAllowedChargeDrop;
    this.tvSetChargeLimit = tvSetChargeLimit;
    this.tvVersionLabel = tvVersionLabel;
    this.tvVoltsAmps = tvVoltsAmps;
    this.tvWatt = tvWatt;
    this.tvWhatsNewLink = tvWhatsNewLink;
  }

  /**
   * Returns the root with the narrower ScrollView type rather than the plain View that the
   * ViewBinding interface declares, which Java's covariant return types allow.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; with a null parent, LayoutInflater has nothing to
   * build layout params from, so layout_ attributes on the layout's root element are not applied.
   */
  @NonNull
  public static ActivityControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater create layout params that suit parent without
    // attaching the view. The attach is done by hand below, so root is always the layout's own
    // root; with true, inflate would return parent instead.
    View root = inflater.inflate(R.layout.activity_control, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the add, so if it throws, the view has already been placed in parent.
    return bind(root);
  }

  /**
   * Works on a tree that is already inflated, so it can wrap a view created elsewhere.
   * ViewBindings.findChildViewById searches below rootView, and rootView must be a ScrollView
   * because both the scrollLayout line and the final constructor call cast it.
   */
  @NonNull
  public static ActivityControlBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // Each required lookup stores its id in id and breaks out of the labelled block on null, so
    // the code after the block sees the id that failed. Checks run in the order written, so when
    // several views are missing, only the first one is named.
    missingId: {
      // This is the first check; if this view is missing, no other lookup runs.
      id = R.id.big_constraint_layout;
      ConstraintLayout bigConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (bigConstraintLayout == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      TextView btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.disconnectLink;
      TextView disconnectLink = ViewBindings.findChildViewById(rootView, id);
      if (disconnectLink == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      // Optional views, not present in every layout variant.
      View divider3 = ViewBindings.findChildViewById(rootView, R.id.divider3);

      // Like divider3, this lookup does not assign id and has no break, so an absent divider5 is
      // simply kept as null.
      View divider5 = ViewBindings.findChildViewById(rootView, R.id.divider5);

      id = R.id.exitAppLink;
      TextView exitAppLink = ViewBindings.findChildViewById(rootView, id);
      if (exitAppLink == null) {
        break missingId;
      }

      id = R.id.imgBluetooth;
      ImageView imgBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (imgBluetooth == null) {
        break missingId;
      }

      id = R.id.imgMinus;
      ImageView imgMinus = ViewBindings.findChildViewById(rootView, id);
      if (imgMinus == null) {
        break missingId;
      }

      id = R.id.imgPlus;
      ImageView imgPlus = ViewBindings.findChildViewById(rootView, id);
      if (imgPlus == null) {
        break missingId;
      }

      id = R.id.imgPower2;
      ImageView imgPower2 = ViewBindings.findChildViewById(rootView, id);
      if (imgPower2 == null) {
        break missingId;
      }

      id = R.id.ivBatteryHealth;
      ImageView ivBatteryHealth = ViewBindings.findChildViewById(rootView, id);
      if (ivBatteryHealth == null) {
        break missingId;
      }

      id = R.id.ivHardwareLimiter;
      ImageView ivHardwareLimiter = ViewBindings.findChildViewById(rootView, id);
      if (ivHardwareLimiter == null) {
        break missingId;
      }

      id = R.id.ivManualSwitch;
      ImageView ivManualSwitch = ViewBindings.findChildViewById(rootView, id);
      if (ivManualSwitch == null) {
        break missingId;
      }

      id = R.id.ivPassthroughData;
      ImageView ivPassthroughData = ViewBindings.findChildViewById(rootView, id);
      if (ivPassthroughData == null) {
        break missingId;
      }

      id = R.id.ivTimerTickDotGreen;
      ImageView ivTimerTickDotGreen = ViewBindings.findChildViewById(rootView, id);
      if (ivTimerTickDotGreen == null) {
        break missingId;
      }

      id = R.id.ivTimerTickDotRed;
      ImageView ivTimerTickDotRed = ViewBindings.findChildViewById(rootView, id);
      if (ivTimerTickDotRed == null) {
        break missingId;
      }

      id = R.id.ivTopUpScheduler;
      ImageView ivTopUpScheduler = ViewBindings.findChildViewById(rootView, id);
      if (ivTopUpScheduler == null) {
        break missingId;
      }

      // There is no null check and no assignment to id here, so an absent lblAdjustChargingLimit2
      // or lblSwipeTheChargie2 is kept as null. id keeps the last required id, which does no harm
      // because no break follows.
      TextView lblAdjustChargingLimit2 = ViewBindings.findChildViewById(rootView, R.id.lblAdjustChargingLimit2);

      TextView lblSwipeTheChargie2 = ViewBindings.findChildViewById(rootView, R.id.lblSwipeTheChargie2);

      id = R.id.lblTemperature3;
      TextView lblTemperature3 = ViewBindings.findChildViewById(rootView, id);
      if (lblTemperature3 == null) {
        break missingId;
      }

      // The root itself becomes scrollLayout rather than a searched child. If rootView is not a
      // ScrollView, this cast throws ClassCastException, and none of the later lookups runs.
      ScrollView scrollLayout = (ScrollView) rootView;

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      // The resource id is thermometer_icon while the field is thermometerIcon, so a missing view
      // is reported under the underscore form.
      id = R.id.thermometer_icon;
      ImageView thermometerIcon = ViewBindings.findChildViewById(rootView, id);
      if (thermometerIcon == null) {
        break missingId;
      }

      id = R.id.tvAllowedChargeDropValue;
      TextView tvAllowedChargeDropValue = ViewBindings.findChildViewById(rootView, id);
      if (tvAllowedChargeDropValue == null) {
        break missingId;
      }

      id = R.id.tvBLEConnectionStatus;
      TextView tvBLEConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBLEConnectionStatus == null) {
        break missingId;
      }

      id = R.id.tvBatteryHealth;
      TextView tvBatteryHealth = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryHealth == null) {
        break missingId;
      }

      // This lookup is optional like the labels above; when the view is absent, the null goes
      // straight into the constructor.
      TextView tvCalibrateChargingPadLink = ViewBindings.findChildViewById(rootView, R.id.tvCalibrateChargingPadLink);

      id = R.id.tvChargieVersion;
      TextView tvChargieVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvChargieVersion == null) {
        break missingId;
      }

      id = R.id.tvChargingStatus;
      TextView tvChargingStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvChargingStatus == null) {
        break missingId;
      }

      id = R.id.tvCurrentBatteryLevel;
      TextView tvCurrentBatteryLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentBatteryLevel == null) {
        break missingId;
      }

      id = R.id.tvEmail;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tvErrorStatus;
      TextView tvErrorStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorStatus == null) {
        break missingId;
      }

      id = R.id.tvHardwareLimiter;
      TextView tvHardwareLimiter = ViewBindings.findChildViewById(rootView, id);
      if (tvHardwareLimiter == null) {
        break missingId;
      }

      id = R.id.tvHelpLink;
      TextView tvHelpLink = ViewBindings.findChildViewById(rootView, id);
      if (tvHelpLink == null) {
        break missingId;
      }

      id = R.id.tvManualSwitch;
      TextView tvManualSwitch = ViewBindings.findChildViewById(rootView, id);
      if (tvManualSwitch == null) {
        break missingId;
      }

      id = R.id.tvMaxTemperature;
      TextView tvMaxTemperature = ViewBindings.findChildViewById(rootView, id);
      if (tvMaxTemperature == null) {
        break missingId;
      }

      id = R.id.tvOldVersionLink;
      TextView tvOldVersionLink = ViewBindings.findChildViewById(rootView, id);
      if (tvOldVersionLink == null) {
        break missingId;
      }

      id = R.id.tvPassthroughData;
      TextView tvPassthroughData = ViewBindings.findChildViewById(rootView, id);
      if (tvPassthroughData == null) {
        break missingId;
      }

      id = R.id.tvScheduler;
      TextView tvScheduler = ViewBindings.findChildViewById(rootView, id);
      if (tvScheduler == null) {
        break missingId;
      }

      id = R.id.tvSetAllowedChargeDrop;
      TextView tvSetAllowedChargeDrop = ViewBindings.findChildViewById(rootView, id);
      if (tvSetAllowedChargeDrop == null) {
        break missingId;
      }

      id = R.id.tvSetChargeLimit;
      TextView tvSetChargeLimit = ViewBindings.findChildViewById(rootView, id);
      if (tvSetChargeLimit == null) {
        break missingId;
      }

      // tvVersionLabel is the last optional lookup; the three lookups after it are required.
      TextView tvVersionLabel = ViewBindings.findChildViewById(rootView, R.id.tvVersionLabel);

      id = R.id.tvVoltsAmps;
      TextView tvVoltsAmps = ViewBindings.findChildViewById(rootView, id);
      if (tvVoltsAmps == null) {
        break missingId;
      }

      id = R.id.tvWatt;
      TextView tvWatt = ViewBindings.findChildViewById(rootView, id);
      if (tvWatt == null) {
        break missingId;
      }

      id = R.id.tvWhatsNewLink;
      TextView tvWhatsNewLink = ViewBindings.findChildViewById(rootView, id);
      if (tvWhatsNewLink == null) {
        break missingId;
      }

      // This line is reached only when every required lookup has succeeded. The arguments must
      // follow the constructor's parameter order exactly.
      return new ActivityControlBinding((ScrollView) rootView, bigConstraintLayout, btnSettings,
          disconnectLink, divider2, divider3, divider5, exitAppLink, imgBluetooth, imgMinus, imgPlus,
          imgPower2, ivBatteryHealth, ivHardwareLimiter, ivManualSwitch, ivPassthroughData,
          ivTimerTickDotGreen, ivTimerTickDotRed, ivTopUpScheduler, lblAdjustChargingLimit2,
          lblSwipeTheChargie2, lblTemperature3, scrollLayout, seekBar, thermometerIcon,
          tvAllowedChargeDropValue, tvBLEConnectionStatus, tvBatteryHealth,
          tvCalibrateChargingPadLink, tvChargieVersion, tvChargingStatus, tvCurrentBatteryLevel,
          tvEmail, tvErrorStatus, tvHardwareLimiter, tvHelpLink, tvManualSwitch, tvMaxTemperature,
          tvOldVersionLink, tvPassthroughData, tvScheduler, tvSetAllowedChargeDrop, tvSetChargeLimit,
          tvVersionLabel, tvVoltsAmps, tvWatt, tvWhatsNewLink);
    }
    // getResourceName gives the full "package:type/entry" form. For example, a missing seekBar is
    // reported as "com.ixreno.chargie:id/seekBar".
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning a partial binding, so a caller never holds a binding whose
    // @NonNull fields are null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
