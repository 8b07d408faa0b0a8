/*
 * Binds the views of R.layout.activity_scan to typed final fields under a ScrollView root. inflate
 * builds the tree and hands it to bind, and bind can also be called directly on an existing tree.
 * Required children are looked up in a fixed order, and the first absent one makes bind throw with
 * that view's resource name. Four views, divider7, verticalBar, verticalBar1 and verticalBar3, are
 * looked up without that check and may be null. The root itself doubles as the scrollLayout field,
 * so getRoot() and scrollLayout return the same object.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

public final class ActivityScanBinding implements ViewBinding {
  /**
   * Top of the view tree; bind also stores this same object in scrollLayout.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ConstraintLayout activityScanLayout;

  @NonNull
  public final Button btnPermissionsSettings;

  @NonNull
  public final Button btnScanRefresh;

  @NonNull
  public final Button btnStopScan;

  @NonNull
  public final ImageView chargieLogo;

  /**
   * A ScrollView found by ID beneath the root, so it is never the root ScrollView itself.
   */
  @NonNull
  public final ScrollView devicesScrollView;

  /**
   * Nullable because bind fetches it without a presence check; callers must test for null before
   * using it.
   */
  @Nullable
  public final View divider7;

  @NonNull
  public final GridLayout gridLayout;

  @NonNull
  public final TextView lblGetYourChargie;

  @NonNull
  public final TextView lblScanningStatus;

  @NonNull
  public final SeekBar rssiFilterSeekbar;

  @NonNull
  public final TextView rssiFilterSeekbarLabelDbm;

  @NonNull
  public final ProgressBar scanSpinner;

  /**
   * Not looked up by ID: bind assigns the root to it directly, because findChildViewById searches
   * only below the root and would never return the root itself.
   */
  @NonNull
  public final ScrollView scrollLayout;

  @NonNull
  public final TextView tvChargieAppVersion;

  @NonNull
  public final TextView tvExit;

  @NonNull
  public final TextView tvFilterRSSI;

  @NonNull
  public final TextView tvFindMoreAboutChargie;

  @NonNull
  public final TextView tvHealth;

  @NonNull
  public final TextView tvPrivacy;

  @NonNull
  public final TextView tvSettings;

  @NonNull
  public final TextView tvTestModeActive;

  /**
   * Like divider7, this field and verticalBar1 and verticalBar3 hold null whenever the inflated
   * tree lacks a view with their ID.
   */
  @Nullable
  public final TextView verticalBar;

  @Nullable
  public final TextView verticalBar1;

  @Nullable
  public final TextView verticalBar3;

  /**
   * bind assigns the lookup to this WebView type, so the layout must declare a WebView or subclass
   * at this ID, otherwise that assignment throws ClassCastException.
   */
  @NonNull
  public final WebView youtubePlayer;

  private ActivityScanBinding(@NonNull ScrollView rootView,
      @NonNull ConstraintLayout activityScanLayout, @NonNull Button btnPermissionsSettings,
      @NonNull Button btnScanRefresh, @NonNull Button btnStopScan, @NonNull ImageView chargieLogo,
      @NonNull ScrollView devicesScrollView, @Nullable View divider7,
      @NonNull GridLayout gridLayout, @NonNull TextView lblGetYourChargie,
      @NonNull TextView lblScanningStatus, @NonNull SeekBar rssiFilterSeekbar,
      @NonNull TextView rssiFilterSeekbarLabelDbm, @NonNull ProgressBar scanSpinner,
      @NonNull ScrollView scrollLayout, @NonNull TextView tvChargieAppVersion,
      @NonNull TextView tvExit, @NonNull TextView tvFilterRSSI,
      @NonNull TextView tvFindMoreAboutChargie, @NonNull TextView tvHealth,
      @NonNull TextView tvPrivacy, @NonNull TextView tvSettings,
      @NonNull TextView tvTestModeActive, @Nullable TextView verticalBar,
      @Nullable TextView verticalBar1, @Nullable TextView verticalBar3,
      @NonNull WebView youtubePlayer) {
    this.rootView = rootView;
    this.activityScanLayout = activityScanLayout;
    this.btnPermissionsSettings = btnPermissionsSettings;
    this.btnScanRefresh = btnScanRefresh;
    this.btnStopScan = btnStopScan;
    this.chargieLogo = chargieLogo;
    this.devicesScrollView = devicesScrollView;
    this.divider7 = divider7;
    this.gridLayout = gridLayout;
    this.lblGetYourChargie = lblGetYourChargie;
    this.lblScanningStatus = lblScanningStatus;
    this.rssiFilterSeekbar = rssiFilterSeekbar;
    this.rssiFilterSeekbarLabelDbm = rssiFilterSeekbarLabelDbm;
    this.scanSpinner = scanSpinner;
    this.scrollLayout = scrollLayout;
    this.tvChargieAppVersion = tvChargieAppVersion;
    this.tvExit = tvExit;
    this.tvFilterRSSI = tvFilterRSSI;
    this.tvFindMoreAboutChargie = tvFindMoreAboutChargie;
    this.tvHealth = tvHealth;
    this.tvPrivacy = tvPrivacy;
    this.tvSettings = tvSettings;
    this.tvTestModeActive = tvTestModeActive;
    this.verticalBar = verticalBar;
    this.verticalBar1 = verticalBar1;
    this.verticalBar3 = verticalBar3;
    this.youtubePlayer = youtubePlayer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to resolve the root's own layout parameters against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the root itself for bind; addView attaches
    // it afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanBinding bind(@NonNull View rootView) {
    // Tracks the ID of the required lookup in progress. Optional lookups leave it untouched, so
    // when the throw runs it always names a required view.
    int id;
    // A failed required check breaks past the return to the throw below. The order of checks
    // decides which missing view is reported: with both btnStopScan and tvExit absent, only
    // btnStopScan is named, because tvExit is never searched.
    missingId: {
      id = R.id.activity_scan_layout;
      ConstraintLayout activityScanLayout = ViewBindings.findChildViewById(rootView, id);
      if (activityScanLayout == null) {
        break missingId;
      }

      id = R.id.btnPermissionsSettings;
      Button btnPermissionsSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnPermissionsSettings == null) {
        break missingId;
      }

      id = R.id.btnScanRefresh;
      Button btnScanRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnScanRefresh == null) {
        break missingId;
      }

      id = R.id.btnStopScan;
      Button btnStopScan = ViewBindings.findChildViewById(rootView, id);
      if (btnStopScan == null) {
        break missingId;
      }

      id = R.id.chargieLogo;
      ImageView chargieLogo = ViewBindings.findChildViewById(rootView, id);
      if (chargieLogo == null) {
        break missingId;
      }

      id = R.id.devicesScrollView;
      ScrollView devicesScrollView = ViewBindings.findChildViewById(rootView, id);
      if (devicesScrollView == null) {
        break missingId;
      }

      // Optional view: not present in every layout variant
      View divider7 = ViewBindings.findChildViewById(rootView, R.id.divider7);

      // Resetting id here matters: divider7 did not assign it, so without this line a missing
      // gridLayout would be reported under the previous required ID.
      id = R.id.gridLayout;
      GridLayout gridLayout = ViewBindings.findChildViewById(rootView, id);
      if (gridLayout == null) {
        break missingId;
      }

      id = R.id.lblGetYourChargie;
      TextView lblGetYourChargie = ViewBindings.findChildViewById(rootView, id);
      if (lblGetYourChargie == null) {
        break missingId;
      }

      id = R.id.lblScanningStatus;
      TextView lblScanningStatus = ViewBindings.findChildViewById(rootView, id);
      if (lblScanningStatus == null) {
        break missingId;
      }

      id = R.id.rssi_filter_seekbar;
      SeekBar rssiFilterSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (rssiFilterSeekbar == null) {
        break missingId;
      }

      id = R.id.rssi_filter_seekbar_label_dbm;
      TextView rssiFilterSeekbarLabelDbm = ViewBindings.findChildViewById(rootView, id);
      if (rssiFilterSeekbarLabelDbm == null) {
        break missingId;
      }

      id = R.id.scan_spinner;
      ProgressBar scanSpinner = ViewBindings.findChildViewById(rootView, id);
      if (scanSpinner == null) {
        break missingId;
      }

      // The root is reused rather than searched for. The cast throws ClassCastException if the
      // root is not a ScrollView, and in that case the lookups after it never run.
      ScrollView scrollLayout = (ScrollView) rootView;

      id = R.id.tvChargieAppVersion;
      TextView tvChargieAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvChargieAppVersion == null) {
        break missingId;
      }

      id = R.id.tvExit;
      TextView tvExit = ViewBindings.findChildViewById(rootView, id);
      if (tvExit == null) {
        break missingId;
      }

      id = R.id.tvFilterRSSI;
      TextView tvFilterRSSI = ViewBindings.findChildViewById(rootView, id);
      if (tvFilterRSSI == null) {
        break missingId;
      }

      id = R.id.tvFindMoreAboutChargie;
      TextView tvFindMoreAboutChargie = ViewBindings.findChildViewById(rootView, id);
      if (tvFindMoreAboutChargie == null) {
        break missingId;
      }

      id = R.id.tvHealth;
      TextView tvHealth = ViewBindings.findChildViewById(rootView, id);
      if (tvHealth == null) {
        break missingId;
      }

      id = R.id.tvPrivacy;
      TextView tvPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacy == null) {
        break missingId;
      }

      id = R.id.tvSettings;
      TextView tvSettings = ViewBindings.findChildViewById(rootView, id);
      if (tvSettings == null) {
        break missingId;
      }

      id = R.id.tvTestModeActive;
      TextView tvTestModeActive = ViewBindings.findChildViewById(rootView, id);
      if (tvTestModeActive == null) {
        break missingId;
      }

      // Optional views: not present in every layout variant
      TextView verticalBar = ViewBindings.findChildViewById(rootView, R.id.verticalBar);

      // Each optional result goes straight to the constructor, null included, so the field records
      // whether the inflated tree contains the view.
      TextView verticalBar1 = ViewBindings.findChildViewById(rootView, R.id.verticalBar1);

      TextView verticalBar3 = ViewBindings.findChildViewById(rootView, R.id.verticalBar3);

      id = R.id.youtubePlayer;
      WebView youtubePlayer = ViewBindings.findChildViewById(rootView, id);
      if (youtubePlayer == null) {
        break missingId;
      }

      // rootView is passed twice: once cast as the root, and once more through scrollLayout, which
      // already holds the same cast object.
      return new ActivityScanBinding((ScrollView) rootView, activityScanLayout,
          btnPermissionsSettings, btnScanRefresh, btnStopScan, chargieLogo, devicesScrollView,
          divider7, gridLayout, lblGetYourChargie, lblScanningStatus, rssiFilterSeekbar,
          rssiFilterSeekbarLabelDbm, scanSpinner, scrollLayout, tvChargieAppVersion, tvExit,
          tvFilterRSSI, tvFindMoreAboutChargie, tvHealth, tvPrivacy, tvSettings, tvTestModeActive,
          verticalBar, verticalBar1, verticalBar3, youtubePlayer);
    }
    // id holds the first required view that was absent, because the break fired right after it was
    // assigned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
