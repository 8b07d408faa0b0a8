/*
 * Gives typed access to the six child views of the activity_manual_switch_popup layout, whose root
 * is a ConstraintLayout. It uses the same flow as the control binding: inflate builds the tree and
 * may add it to a parent, bind looks up each child by id, and the private constructor stores the
 * results. Unlike that binding, all six children are required, so none of the public fields is
 * ever null.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

public final class ActivityManualSwitchPopupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final TextView explanationText;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final Switch manualSwitch;

  @NonNull
  public final Switch persistentSwitch;

  @NonNull
  public final TextView tvTitleConnection;

  private ActivityManualSwitchPopupBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnClose, @NonNull TextView explanationText, @NonNull ImageView imageView3,
      @NonNull Switch manualSwitch, @NonNull Switch persistentSwitch,
      @NonNull TextView tvTitleConnection) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.explanationText = explanationText;
    this.imageView3 = imageView3;
    this.manualSwitch = manualSwitch;
    this.persistentSwitch = persistentSwitch;
    this.tvTitleConnection = tvTitleConnection;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManualSwitchPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManualSwitchPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated against parent without attaching and then added by hand, so bind
    // always receives the popup's own root. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_manual_switch_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityManualSwitchPopupBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // Checks run from btnClose through tvTitleConnection; the first null breaks out with id still
    // holding that view's id, and the message below names it.
    missingId: {
      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      // The resource id uses an underscore while the field is camel case, so a missing view is
      // reported as explanation_text.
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

      id = R.id.manualSwitch;
      Switch manualSwitch = ViewBindings.findChildViewById(rootView, id);
      if (manualSwitch == null) {
        break missingId;
      }

      id = R.id.persistentSwitch;
      Switch persistentSwitch = ViewBindings.findChildViewById(rootView, id);
      if (persistentSwitch == null) {
        break missingId;
      }

      id = R.id.tvTitleConnection;
      TextView tvTitleConnection = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleConnection == null) {
        break missingId;
      }

      // This cast throws ClassCastException if rootView is not a ConstraintLayout, even when all
      // six children were found.
      return new ActivityManualSwitchPopupBinding((ConstraintLayout) rootView, btnClose,
          explanationText, imageView3, manualSwitch, persistentSwitch, tvTitleConnection);
    }
    // A missing close button, for example, is reported as "com.ixreno.chargie:id/btnClose".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
