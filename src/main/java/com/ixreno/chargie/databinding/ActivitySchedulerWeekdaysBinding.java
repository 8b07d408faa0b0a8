/*
 * Binds the views of R.layout.activity_scheduler_weekdays to typed final fields under a ScrollView
 * root. inflate creates the tree and passes it to bind, which looks up all nine children in a
 * fixed order and throws at the first missing one. None of the nine lookups is optional, so every
 * field of a returned binding is non-null.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ActivitySchedulerWeekdaysBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final ImageView downArrow;

  @NonNull
  public final ImageView imageView5;

  @NonNull
  public final TextView infoText;

  /**
   * bind assigns the lookup to this SwitchMaterial type, so the layout must declare that class or
   * a subclass at this ID, otherwise that assignment throws ClassCastException.
   */
  @NonNull
  public final SwitchMaterial switchSchedulerEnabled;

  /**
   * Only the table container is bound; rows or cells inside it get no fields of their own here.
   */
  @NonNull
  public final TableLayout tableDays;

  @NonNull
  public final TextView textView8;

  @NonNull
  public final Button topUp100Button;

  @NonNull
  public final Button topUpNowButton;

  /**
   * Private, so bind, which reaches this call only after all nine lookups succeed, is the only
   * source of instances.
   */
  private ActivitySchedulerWeekdaysBinding(@NonNull ScrollView rootView, @NonNull Button closeButton,
      @NonNull ImageView downArrow, @NonNull ImageView imageView5, @NonNull TextView infoText,
      @NonNull SwitchMaterial switchSchedulerEnabled, @NonNull TableLayout tableDays,
      @NonNull TextView textView8, @NonNull Button topUp100Button,
      @NonNull Button topUpNowButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.downArrow = downArrow;
    this.imageView5 = imageView5;
    this.infoText = infoText;
    this.switchSchedulerEnabled = switchSchedulerEnabled;
    this.tableDays = tableDays;
    this.textView8 = textView8;
    this.topUp100Button = topUp100Button;
    this.topUpNowButton = topUpNowButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySchedulerWeekdaysBinding inflate(@NonNull LayoutInflater inflater) {
    // The result is detached, and the root's layout parameters from the XML have no parent to
    // resolve against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySchedulerWeekdaysBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the root for bind; addView then attaches it,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_scheduler_weekdays, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySchedulerWeekdaysBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, which the throw reports after a break.
    int id;
    // A failed check breaks to the throw below. If tableDays is missing, the five lookups before
    // it succeed, id becomes R.id.table_days, the exception names it, and textView8 and the two
    // top-up buttons are never searched.
    missingId: {
      id = R.id.closeButton;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.down_arrow;
      ImageView downArrow = ViewBindings.findChildViewById(rootView, id);
      if (downArrow == null) {
        break missingId;
      }

      id = R.id.imageView5;
      ImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
      if (imageView5 == null) {
        break missingId;
      }

      id = R.id.info_text;
      TextView infoText = ViewBindings.findChildViewById(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.switch_scheduler_enabled;
      SwitchMaterial switchSchedulerEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchSchedulerEnabled == null) {
        break missingId;
      }

      id = R.id.table_days;
      TableLayout tableDays = ViewBindings.findChildViewById(rootView, id);
      if (tableDays == null) {
        break missingId;
      }

      id = R.id.textView8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      id = R.id.topUp100Button;
      Button topUp100Button = ViewBindings.findChildViewById(rootView, id);
      if (topUp100Button == null) {
        break missingId;
      }

      id = R.id.topUpNowButton;
      Button topUpNowButton = ViewBindings.findChildViewById(rootView, id);
      if (topUpNowButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ScrollView, even after all nine
      // children were found.
      return new ActivitySchedulerWeekdaysBinding((ScrollView) rootView, closeButton, downArrow,
          imageView5, infoText, switchSchedulerEnabled, tableDays, textView8, topUp100Button,
          topUpNowButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name of the first missing view, not its raw integer ID.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
