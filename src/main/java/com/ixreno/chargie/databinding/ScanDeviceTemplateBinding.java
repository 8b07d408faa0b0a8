/*
 * Gives typed access to the scanned-device item layout: a root ConstraintLayout holding four
 * ImageViews and two TextViews. inflate builds the tree from R.layout.scan_device_template and
 * calls bind. bind searches for the six children by id in alphabetical order and either builds the
 * binding or throws a NullPointerException naming the first id not found. The private constructor
 * is reached only through bind, so every instance comes from a completed lookup.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

public final class ScanDeviceTemplateBinding implements ViewBinding {
  /**
   * Same view passed to bind, cast to ConstraintLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView blueCircleImageView;

  @NonNull
  public final TextView deviceAddressTextView;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final TextView deviceNameTextView;

  @NonNull
  public final ImageView ivCheckBox;

  @NonNull
  public final ImageView ivQuickConnect;

  private ScanDeviceTemplateBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView blueCircleImageView, @NonNull TextView deviceAddressTextView,
      @NonNull ImageView deviceImageView, @NonNull TextView deviceNameTextView,
      @NonNull ImageView ivCheckBox, @NonNull ImageView ivQuickConnect) {
    this.rootView = rootView;
    this.blueCircleImageView = blueCircleImageView;
    this.deviceAddressTextView = deviceAddressTextView;
    this.deviceImageView = deviceImageView;
    this.deviceNameTextView = deviceNameTextView;
    this.ivCheckBox = ivCheckBox;
    this.ivQuickConnect = ivQuickConnect;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanDeviceTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not applied through a container and the
    // view stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScanDeviceTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only to build layout params. attachToParent true with a null parent
    // fails at addView, so that combination needs a parent.
    View root = inflater.inflate(R.layout.scan_device_template, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanDeviceTemplateBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first missing view.
    int id;
    // id is reassigned before every search, so after a break it still names the view that returned
    // null. For example, if only ivCheckBox is absent, the four earlier lookups succeed, id ends
    // as R.id.ivCheckBox and ivQuickConnect is never searched.
    missingId: {
      id = R.id.blueCircleImageView;
      ImageView blueCircleImageView = ViewBindings.findChildViewById(rootView, id);
      if (blueCircleImageView == null) {
        break missingId;
      }

      id = R.id.deviceAddressTextView;
      TextView deviceAddressTextView = ViewBindings.findChildViewById(rootView, id);
      if (deviceAddressTextView == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.deviceNameTextView;
      TextView deviceNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameTextView == null) {
        break missingId;
      }

      id = R.id.ivCheckBox;
      ImageView ivCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (ivCheckBox == null) {
        break missingId;
      }

      id = R.id.ivQuickConnect;
      ImageView ivQuickConnect = ViewBindings.findChildViewById(rootView, id);
      if (ivQuickConnect == null) {
        break missingId;
      }

      // Reached only after all six lookups returned non-null; the cast throws ClassCastException
      // for a root of another type.
      return new ScanDeviceTemplateBinding((ConstraintLayout) rootView, blueCircleImageView,
          deviceAddressTextView, deviceImageView, deviceNameTextView, ivCheckBox, ivQuickConnect);
    }
    // getResourceName turns the numeric id into its package:type/entry name, such as one ending in
    // id/ivCheckBox, so the exception text is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
