/*
 * Binds the battery-info screen. bind looks up thirteen required views under a ScrollView root, in
 * a fixed order, and passes them to a private constructor, so an instance exists only when every
 * view was found. Both inflate overloads inflate the layout and go through bind. Callers then read
 * the public final fields, or call getRoot for the whole tree.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

/**
 * The binding class for the {@code activity_battery_info.xml} layout file.
 */
public final class ActivityBatteryInfoBinding implements ViewBinding {
  /**
   * Root of the layout. It is kept private and reached through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field holds a child found by bind. The fields are final and set once in the
   * constructor, and bind never passes null to any of them.
   */
  @NonNull
  public final TextView actualChargeTitle;

  @NonNull
  public final TextView currentBatteryTitle;

  @NonNull
  public final TextView currentChargeMaHtextView;

  @NonNull
  public final TextView degradationTextView;

  @NonNull
  public final TextView degradationTitle;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final TextView reportedCapacityTextView;

  @NonNull
  public final TextView reportedCapacityTitle;

  @NonNull
  public final TextView textView23;

  @NonNull
  public final TextView tvCurrentChargePercentage;

  @NonNull
  public final TextView tvEstimatedFullCapacity;

  @NonNull
  public final TextView tvEstimatedFullCapacityTitle;

  @NonNull
  public final TextView tvTitleConnection;

  /**
   * Only bind calls this constructor, after every lookup has succeeded. Most parameters share the
   * TextView type, so their order must match bind's call exactly; a swap would still compile.
   */
  private ActivityBatteryInfoBinding(@NonNull ScrollView rootView,
      @NonNull TextView actualChargeTitle, @NonNull TextView currentBatteryTitle,
      @NonNull TextView currentChargeMaHtextView, @NonNull TextView degradationTextView,
      @NonNull TextView degradationTitle, @NonNull ImageView imageView3,
      @NonNull TextView reportedCapacityTextView, @NonNull TextView reportedCapacityTitle,
      @NonNull TextView textView23, @NonNull TextView tvCurrentChargePercentage,
      @NonNull TextView tvEstimatedFullCapacity, @NonNull TextView tvEstimatedFullCapacityTitle,
      @NonNull TextView tvTitleConnection) {
    this.rootView = rootView;
    this.actualChargeTitle = actualChargeTitle;
    this.currentBatteryTitle = currentBatteryTitle;
    this.currentChargeMaHtextView = currentChargeMaHtextView;
    this.degradationTextView = degradationTextView;
    this.degradationTitle = degradationTitle;
    this.imageView3 = imageView3;
    this.reportedCapacityTextView = reportedCapacityTextView;
    this.reportedCapacityTitle = reportedCapacityTitle;
    this.textView23 = textView23;
    this.tvCurrentChargePercentage = tvCurrentChargePercentage;
    this.tvEstimatedFullCapacity = tvEstimatedFullCapacity;
    this.tvEstimatedFullCapacityTitle = tvEstimatedFullCapacityTitle;
    this.tvTitleConnection = tvTitleConnection;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates {@link ActivityBatteryInfoBinding} from the given LayoutInflater.
   */
  @NonNull
  public static ActivityBatteryInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params from the XML are not tied to any container.
    View rootView = inflater.inflate(R.layout.activity_battery_info, null, false);
    return bind(rootView);
  }

  /**
   * Binds the necessary views to the inflated ViewBinding class using the given root ViewGroup.
   */
  @NonNull
  public static ActivityBatteryInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so that the explicit addView below alone controls attachment.
    // Passing the parent still lets the inflater build matching layout params. When attachToParent
    // is true, parent must not be null.
    View rootView = inflater.inflate(R.layout.activity_battery_info, parent, false);
    if (attachToParent) {
        parent.addView(rootView);
    }
    return bind(rootView);
  }

  @NonNull
  public static ActivityBatteryInfoBinding bind(@NonNull View rootView) {
    // id always holds the ID of the lookup in progress, so after a break it names the view that
    // was not found.
    int id;
    // The labeled block gives failed lookups a single exit. A null result breaks out to the
    // exception below, while full success returns from inside the block. Lookups run in
    // declaration order, so only the first missing view is reported.
    missingId: {
      id = R.id.actualChargeTitle;
      // findChildViewById searches the descendants of rootView for this ID and returns null when
      // none matches. The result is cast to the type of the variable it is assigned to.
      TextView actualChargeTitle = ViewBindings.findChildViewById(rootView, id);
      if (actualChargeTitle == null) {
        break missingId;
      }

      id = R.id.currentBatteryTitle;
      TextView currentBatteryTitle = ViewBindings.findChildViewById(rootView, id);
      if (currentBatteryTitle == null) {
        break missingId;
      }

      id = R.id.currentChargeMaHtextView;
      TextView currentChargeMaHtextView = ViewBindings.findChildViewById(rootView, id);
      if (currentChargeMaHtextView == null) {
        break missingId;
      }

      id = R.id.degradationTextView;
      TextView degradationTextView = ViewBindings.findChildViewById(rootView, id);
      if (degradationTextView == null) {
        break missingId;
      }

      id = R.id.degradationTitle;
      TextView degradationTitle = ViewBindings.findChildViewById(rootView, id);
      if (degradationTitle == null) {
        break missingId;
      }

      // This is the only ImageView child. A view of another type under this ID would throw
      // ClassCastException at this assignment instead of taking the missing-view path.
      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.reportedCapacityTextView;
      TextView reportedCapacityTextView = ViewBindings.findChildViewById(rootView, id);
      if (reportedCapacityTextView == null) {
        break missingId;
      }

      id = R.id.reportedCapacityTitle;
      TextView reportedCapacityTitle = ViewBindings.findChildViewById(rootView, id);
      if (reportedCapacityTitle == null) {
        break missingId;
      }

      id = R.id.textView23;
      TextView textView23 = ViewBindings.findChildViewById(rootView, id);
      if (textView23 == null) {
        break missingId;
      }

      id = R.id.tvCurrentChargePercentage;
      TextView tvCurrentChargePercentage = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentChargePercentage == null) {
        break missingId;
      }

      id = R.id.tvEstimatedFullCapacity;
      TextView tvEstimatedFullCapacity = ViewBindings.findChildViewById(rootView, id);
      if (tvEstimatedFullCapacity == null) {
        break missingId;
      }

      id = R.id.tvEstimatedFullCapacityTitle;
      TextView tvEstimatedFullCapacityTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEstimatedFullCapacityTitle == null) {
        break missingId;
      }

      id = R.id.tvTitleConnection;
      TextView tvTitleConnection = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleConnection == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned a view. The root cast throws
      // ClassCastException if the layout's root is not a ScrollView.
      return new ActivityBatteryInfoBinding((ScrollView) rootView, actualChargeTitle,
          currentBatteryTitle, currentChargeMaHtextView, degradationTextView, degradationTitle,
          imageView3, reportedCapacityTextView, reportedCapacityTitle, textView23,
          tvCurrentChargePercentage, tvEstimatedFullCapacity, tvEstimatedFullCapacityTitle,
          tvTitleConnection);
    }
    // The message carries the full resource name, e.g. "Missing required view with ID:
    // com.ixreno.chargie:id/textView23".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
