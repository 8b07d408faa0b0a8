/*
 * Gives typed access to the device management layout: a root ConstraintLayout holding a ListView
 * and a TextView. inflate builds the tree from R.layout.manage_devices and calls bind. bind looks
 * up the list first and the text view second, and either returns a binding or throws a
 * NullPointerException naming the first id not found.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

public final class ManageDevicesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView manageDeviceList;

  @NonNull
  public final TextView textView3;

  private ManageDevicesBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView manageDeviceList, @NonNull TextView textView3) {
    this.rootView = rootView;
    this.manageDeviceList = manageDeviceList;
    this.textView3 = textView3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ManageDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ManageDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Adding happens on the next line when
    // attachToParent is true, and that requires a non-null parent.
    View root = inflater.inflate(R.layout.manage_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ManageDevicesBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first missing view.
    int id;
    // If both views are absent, the message names manageDeviceList, because it is searched first
    // and the block is left at once.
    missingId: {
      id = R.id.manageDeviceList;
      ListView manageDeviceList = ViewBindings.findChildViewById(rootView, id);
      if (manageDeviceList == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new ManageDevicesBinding((ConstraintLayout) rootView, manageDeviceList, textView3);
    }
    // For a missing textView3 the name ends in id/textView3, and the exception text is the fixed
    // prefix followed by that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
