/*
 * Binds the Bluetooth popup layout. bind resolves twenty-one required views below a ScrollView
 * root, in a fixed order, and passes them to a private constructor, so a binding exists only when
 * all of them were found. If a lookup fails, bind throws with the resource name of the first
 * missing view. Both inflate overloads go through bind. Callers then use the public final fields
 * and getRoot.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

/**
 * The binding class for the {@code activity_bluetooth_popup.xml} layout file.
 */
public final class ActivityBluetoothPopupBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot with its ScrollView type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * A container inside the root, found by ID like the other children, not taken from the root
   * itself.
   */
  @NonNull
  public final ConstraintLayout bigConstraintLayout;

  @NonNull
  public final Button btnClose;

  /**
   * Declared as a plain View, so any widget carrying this ID satisfies the lookup.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final ImageView ivProductImage;

  @NonNull
  public final ConstraintLayout productDetailsConstraintLayout;

  @NonNull
  public final TextView textView25;

  @NonNull
  public final TextView textView27;

  @NonNull
  public final TextView textView29;

  @NonNull
  public final TextView textView30;

  @NonNull
  public final TextView tvConnectDisconnectLink;

  @NonNull
  public final TextView tvConnectedDisconnected;

  @NonNull
  public final TextView tvDeviceMacAddress;

  @NonNull
  public final TextView tvDeviceName;

  @NonNull
  public final TextView tvDeviceRename;

  @NonNull
  public final TextView tvDeviceType;

  @NonNull
  public final TextView tvFirmwareVersion;

  @NonNull
  public final TextView tvFirmwareVersionLabel;

  @NonNull
  public final TextView tvHwVersion;

  @NonNull
  public final TextView tvHwVersionLabel;

  @NonNull
  public final TextView tvTitleConnection;

  /**
   * Called only from bind, after all lookups have succeeded. Most arguments are TextViews, so the
   * parameter order must match bind's call one for one; a swapped pair would compile and silently
   * bind the wrong views.
   */
  private ActivityBluetoothPopupBinding(@NonNull ScrollView rootView,
      @NonNull ConstraintLayout bigConstraintLayout, @NonNull Button btnClose,
      @NonNull View divider, @NonNull ImageView imageView3, @NonNull ImageView ivProductImage,
      @NonNull ConstraintLayout productDetailsConstraintLayout, @NonNull TextView textView25,
      @NonNull TextView textView27, @NonNull TextView textView29, @NonNull TextView textView30,
      @NonNull TextView tvConnectDisconnectLink, @NonNull TextView tvConnectedDisconnected,
      @NonNull TextView tvDeviceMacAddress, @NonNull TextView tvDeviceName,
      @NonNull TextView tvDeviceRename, @NonNull TextView tvDeviceType,
      @NonNull TextView tvFirmwareVersion, @NonNull TextView tvFirmwareVersionLabel,
      @NonNull TextView tvHwVersion, @NonNull TextView tvHwVersionLabel,
      @NonNull TextView tvTitleConnection) {
    this.rootView = rootView;
    this.bigConstraintLayout = bigConstraintLayout;
    this.btnClose = btnClose;
    this.divider = divider;
    this.imageView3 = imageView3;
    this.ivProductImage = ivProductImage;
    this.productDetailsConstraintLayout = productDetailsConstraintLayout;
    this.textView25 = textView25;
    this.textView27 = textView27;
    this.textView29 = textView29;
    this.textView30 = textView30;
    this.tvConnectDisconnectLink = tvConnectDisconnectLink;
    this.tvConnectedDisconnected = tvConnectedDisconnected;
    this.tvDeviceMacAddress = tvDeviceMacAddress;
    this.tvDeviceName = tvDeviceName;
    this.tvDeviceRename = tvDeviceRename;
    this.tvDeviceType = tvDeviceType;
    this.tvFirmwareVersion = tvFirmwareVersion;
    this.tvFirmwareVersionLabel = tvFirmwareVersionLabel;
    this.tvHwVersion = tvHwVersion;
    this.tvHwVersionLabel = tvHwVersionLabel;
    this.tvTitleConnection = tvTitleConnection;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView that was cast in bind.
    return rootView;
  }

  /**
   * Inflates {@link ActivityBluetoothPopupBinding} from the given LayoutInflater.
   */
  @NonNull
  public static ActivityBluetoothPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root is inflated without layout params from a container.
    View rootView = inflater.inflate(R.layout.activity_bluetooth_popup, null, false);
    return bind(rootView);
  }

  /**
   * Binds the necessary views to the inflated ViewBinding class using the given root ViewGroup.
   */
  @NonNull
  public static ActivityBluetoothPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach. The root is added to parent below only when
    // attachToParent is true, and parent must then be non-null.
    View rootView = inflater.inflate(R.layout.activity_bluetooth_popup, parent, false);
    if (attachToParent) {
        parent.addView(rootView);
    }
    return bind(rootView);
  }

  @NonNull
  public static ActivityBluetoothPopupBinding bind(@NonNull View rootView) {
    // id records the ID being looked up, so that after a break it identifies the failing view for
    // the error message.
    int id;
    // Every failed lookup breaks out of this block to the throw below. Success returns from inside
    // the block, so code after it runs only on failure.
    missingId: {
      id = R.id.bigConstraintLayout;
      // findChildViewById walks the descendants of rootView and returns null when no view has this
      // ID. The result is cast to the declared variable type.
      ConstraintLayout bigConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (bigConstraintLayout == null) {
        break missingId;
      }

      id = R.id.btnClose;
      // Assigning to Button checks the found view's type. A different widget under this ID throws
      // ClassCastException rather than reaching the missing-view error.
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.divider;
      // Only the existence of a view with this ID is checked, since the variable is a plain View.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.ivProductImage;
      ImageView ivProductImage = ViewBindings.findChildViewById(rootView, id);
      if (ivProductImage == null) {
        break missingId;
      }

      id = R.id.productDetailsConstraintLayout;
      // Like bigConstraintLayout, this nested container must be found, or binding fails before any
      // later view is checked.
      ConstraintLayout productDetailsConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (productDetailsConstraintLayout == null) {
        break missingId;
      }

      id = R.id.textView25;
      TextView textView25 = ViewBindings.findChildViewById(rootView, id);
      if (textView25 == null) {
        break missingId;
      }

      id = R.id.textView27;
      TextView textView27 = ViewBindings.findChildViewById(rootView, id);
      if (textView27 == null) {
        break missingId;
      }

      id = R.id.textView29;
      TextView textView29 = ViewBindings.findChildViewById(rootView, id);
      if (textView29 == null) {
        break missingId;
      }

      id = R.id.textView30;
      TextView textView30 = ViewBindings.findChildViewById(rootView, id);
      if (textView30 == null) {
        break missingId;
      }

      id = R.id.tvConnectDisconnectLink;
      TextView tvConnectDisconnectLink = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectDisconnectLink == null) {
        break missingId;
      }

      id = R.id.tvConnectedDisconnected;
      TextView tvConnectedDisconnected = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectedDisconnected == null) {
        break missingId;
      }

      id = R.id.tvDeviceMacAddress;
      TextView tvDeviceMacAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceMacAddress == null) {
        break missingId;
      }

      id = R.id.tvDeviceName;
      TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceName == null) {
        break missingId;
      }

      id = R.id.tvDeviceRename;
      TextView tvDeviceRename = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceRename == null) {
        break missingId;
      }

      id = R.id.tvDeviceType;
      TextView tvDeviceType = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceType == null) {
        break missingId;
      }

      id = R.id.tvFirmwareVersion;
      TextView tvFirmwareVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvFirmwareVersion == null) {
        break missingId;
      }

      id = R.id.tvFirmwareVersionLabel;
      TextView tvFirmwareVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvFirmwareVersionLabel == null) {
        break missingId;
      }

      id = R.id.tvHwVersion;
      TextView tvHwVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvHwVersion == null) {
        break missingId;
      }

      id = R.id.tvHwVersionLabel;
      TextView tvHwVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvHwVersionLabel == null) {
        break missingId;
      }

      id = R.id.tvTitleConnection;
      TextView tvTitleConnection = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleConnection == null) {
        break missingId;
      }

      // Reached only after all twenty-one lookups succeeded. The root cast throws
      // ClassCastException when the layout's root is not a ScrollView.
      return new ActivityBluetoothPopupBinding((ScrollView) rootView, bigConstraintLayout, btnClose,
          divider, imageView3, ivProductImage, productDetailsConstraintLayout, textView25,
          textView27, textView29, textView30, tvConnectDisconnectLink, tvConnectedDisconnected,
          tvDeviceMacAddress, tvDeviceName, tvDeviceRename, tvDeviceType, tvFirmwareVersion,
          tvFirmwareVersionLabel, tvHwVersion, tvHwVersionLabel, tvTitleConnection);
    }
    // getResourceName turns the ID left in id by the break into its package:type/name form. This
    // runs only on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    // The message names the resource, e.g. "Missing required view with ID:
    // com.ixreno.chargie:id/btnClose".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
