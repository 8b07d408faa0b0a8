package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

/**
 * View binding for the activity_set_allowed_charge_drop layout, rooted at a LinearLayout. All
 * views are required, so every field is non-null once an instance exists.
 */
public final class ActivitySetAllowedChargeDropBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView allowedChargeDropTextview;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnOk;

  @NonNull
  public final ImageView imgMinus;

  @NonNull
  public final ImageView imgPlus;

  @NonNull
  public final TextView maxDrop;

  @NonNull
  public final TextView midDrop;

  @NonNull
  public final TextView minDrop;

  @NonNull
  public final SeekBar slider;

  private ActivitySetAllowedChargeDropBinding(@NonNull LinearLayout rootView,
      @NonNull TextView allowedChargeDropTextview, @NonNull Button btnCancel, @NonNull Button btnOk,
      @NonNull ImageView imgMinus, @NonNull ImageView imgPlus, @NonNull TextView maxDrop,
      @NonNull TextView midDrop, @NonNull TextView minDrop, @NonNull SeekBar slider) {
    this.rootView = rootView;
    this.allowedChargeDropTextview = allowedChargeDropTextview;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.imgMinus = imgMinus;
    this.imgPlus = imgPlus;
    this.maxDrop = maxDrop;
    this.midDrop = midDrop;
    this.minDrop = minDrop;
    this.slider = slider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetAllowedChargeDropBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetAllowedChargeDropBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that root is the layout's own LinearLayout. parent must be
    // non-null when attachToParent is true, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_set_allowed_charge_drop, parent, false);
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
  public static ActivitySetAllowedChargeDropBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.allowedChargeDropTextview;
      TextView allowedChargeDropTextview = ViewBindings.findChildViewById(rootView, id);
      if (allowedChargeDropTextview == null) {
        break missingId;
      }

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

      id = R.id.maxDrop;
      TextView maxDrop = ViewBindings.findChildViewById(rootView, id);
      if (maxDrop == null) {
        break missingId;
      }

      id = R.id.midDrop;
      TextView midDrop = ViewBindings.findChildViewById(rootView, id);
      if (midDrop == null) {
        break missingId;
      }

      id = R.id.minDrop;
      TextView minDrop = ViewBindings.findChildViewById(rootView, id);
      if (minDrop == null) {
        break missingId;
      }

      id = R.id.slider;
      SeekBar slider = ViewBindings.findChildViewById(rootView, id);
      if (slider == null) {
        break missingId;
      }

      return new ActivitySetAllowedChargeDropBinding((LinearLayout) rootView,
          allowedChargeDropTextview, btnCancel, btnOk, imgMinus, imgPlus, maxDrop, midDrop, minDrop,
          slider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
