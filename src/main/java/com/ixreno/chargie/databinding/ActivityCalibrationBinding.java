/*
 * Binds the calibration screen, whose ConstraintLayout root also fills the calibrationLayout
 * field. bind casts the root, looks up four children by ID in a fixed order, and builds the
 * binding only if all of them exist. Otherwise it throws with the resource name of the first
 * missing view.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

/**
 * The binding class for the {@code activity_calibration.xml} layout file.
 */
public final class ActivityCalibrationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds no separate child: bind fills it from the root cast, so it can never trigger the
   * missing-view error.
   */
  @NonNull
  public final ConstraintLayout calibrationLayout;

  @NonNull
  public final TextView currentText;

  @NonNull
  public final View indicatorView;

  @NonNull
  public final TextView instructionText;

  @NonNull
  public final TextView powerText;

  private ActivityCalibrationBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout calibrationLayout, @NonNull TextView currentText,
      @NonNull View indicatorView, @NonNull TextView instructionText,
      @NonNull TextView powerText) {
    this.rootView = rootView;
    this.calibrationLayout = calibrationLayout;
    this.currentText = currentText;
    this.indicatorView = indicatorView;
    this.instructionText = instructionText;
    this.powerText = powerText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates {@link ActivityCalibrationBinding} from the given LayoutInflater.
   */
  @NonNull
  public static ActivityCalibrationBinding inflate(@NonNull LayoutInflater inflater) {
    View rootView = inflater.inflate(R.layout.activity_calibration, null, false);
    return bind(rootView);
  }

  /**
   * Binds the necessary views to the inflated ViewBinding class using the given root ViewGroup.
   */
  @NonNull
  public static ActivityCalibrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the addView call below, which needs a non-null parent when
    // attachToParent is true.
    View rootView = inflater.inflate(R.layout.activity_calibration, parent, false);
    if (attachToParent) {
        parent.addView(rootView);
    }
    return bind(rootView);
  }

  @NonNull
  public static ActivityCalibrationBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup, so at the throw it holds the ID whose lookup returned
    // null. Java accepts the later read because every break follows an assignment.
    int id;
    missingId: {
      // The root view itself is the calibration layout.
      ConstraintLayout calibrationLayout;
      // The cast runs before any lookup, so a root of another type fails with ClassCastException,
      // not with the missing-view error.
      calibrationLayout = (ConstraintLayout) rootView;

      id = R.id.currentText;
      TextView currentText = ViewBindings.findChildViewById(rootView, id);
      if (currentText == null) {
        break missingId;
      }

      id = R.id.indicatorView;
      View indicatorView = ViewBindings.findChildViewById(rootView, id);
      if (indicatorView == null) {
        break missingId;
      }

      id = R.id.instructionText;
      TextView instructionText = ViewBindings.findChildViewById(rootView, id);
      if (instructionText == null) {
        break missingId;
      }

      id = R.id.powerText;
      TextView powerText = ViewBindings.findChildViewById(rootView, id);
      if (powerText == null) {
        break missingId;
      }

      // The root is passed twice: once as the private root returned by getRoot, and once as the
      // public calibrationLayout field.
      return new ActivityCalibrationBinding((ConstraintLayout) rootView, calibrationLayout,
          currentText, indicatorView, instructionText, powerText);
    }
    // The error names the first view not found in lookup order, e.g.
    // "com.ixreno.chargie:id/currentText".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
