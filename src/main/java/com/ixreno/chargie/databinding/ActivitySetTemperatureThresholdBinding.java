package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

/**
 * View binding for the activity_set_temperature_threshold layout, rooted at a LinearLayout. All
 * views are required, so every field is non-null once an instance exists.
 */
public final class ActivitySetTemperatureThresholdBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnOk;

  @NonNull
  public final TextView maxTemp;

  @NonNull
  public final TextView midTemp;

  @NonNull
  public final TextView minTemp;

  @NonNull
  public final SeekBar slider;

  @NonNull
  public final TextView temperatureThresholdTextview;

  private ActivitySetTemperatureThresholdBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCancel, @NonNull Button btnOk, @NonNull TextView maxTemp,
      @NonNull TextView midTemp, @NonNull TextView minTemp, @NonNull SeekBar slider,
      @NonNull TextView temperatureThresholdTextview) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.maxTemp = maxTemp;
    this.midTemp = midTemp;
    this.minTemp = minTemp;
    this.slider = slider;
    this.temperatureThresholdTextview = temperatureThresholdTextview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetTemperatureThresholdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetTemperatureThresholdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that root is the layout's own LinearLayout. parent must be
    // non-null when attachToParent is true, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_set_temperature_threshold, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The first view missing in the order below is the one named in the exception. A root that is
   * not a LinearLayout throws ClassCastException at the final cast, only after all views were
   * found.
   */
  @NonNull
  public static ActivitySetTemperatureThresholdBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnOk;
      Button btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.maxTemp;
      TextView maxTemp = ViewBindings.findChildViewById(rootView, id);
      if (maxTemp == null) {
        break missingId;
      }

      id = R.id.midTemp;
      TextView midTemp = ViewBindings.findChildViewById(rootView, id);
      if (midTemp == null) {
        break missingId;
      }

      id = R.id.minTemp;
      TextView minTemp = ViewBindings.findChildViewById(rootView, id);
      if (minTemp == null) {
        break missingId;
      }

      id = R.id.slider;
      SeekBar slider = ViewBindings.findChildViewById(rootView, id);
      if (slider == null) {
        break missingId;
      }

      id = R.id.temperatureThresholdTextview;
      TextView temperatureThresholdTextview = ViewBindings.findChildViewById(rootView, id);
      if (temperatureThresholdTextview == null) {
        break missingId;
      }

      return new ActivitySetTemperatureThresholdBinding((LinearLayout) rootView, btnCancel, btnOk,
          maxTemp, midTemp, minTemp, slider, temperatureThresholdTextview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
