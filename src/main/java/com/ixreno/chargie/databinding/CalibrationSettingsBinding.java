package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

/**
 * View binding for the calibration_settings layout, rooted at a LinearLayout. Only the two edit
 * fields are bound; the lists, buttons and ADC labels are looked up by the activity itself.
 */
public final class CalibrationSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText tndADCedit;

  @NonNull
  public final EditText tndValueEdit;

  private CalibrationSettingsBinding(@NonNull LinearLayout rootView, @NonNull EditText tndADCedit,
      @NonNull EditText tndValueEdit) {
    this.rootView = rootView;
    this.tndADCedit = tndADCedit;
    this.tndValueEdit = tndValueEdit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CalibrationSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CalibrationSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that root is the layout's own LinearLayout. parent must be
    // non-null when attachToParent is true, since addView is called on it.
    View root = inflater.inflate(R.layout.calibration_settings, parent, false);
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
  public static CalibrationSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.tndADCedit;
      EditText tndADCedit = ViewBindings.findChildViewById(rootView, id);
      if (tndADCedit == null) {
        break missingId;
      }

      id = R.id.tndValueEdit;
      EditText tndValueEdit = ViewBindings.findChildViewById(rootView, id);
      if (tndValueEdit == null) {
        break missingId;
      }

      return new CalibrationSettingsBinding((LinearLayout) rootView, tndADCedit, tndValueEdit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
