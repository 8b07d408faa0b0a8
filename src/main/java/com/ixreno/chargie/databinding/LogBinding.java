/*
 * Gives typed access to the log screen's views: a root ConstraintLayout and eight children, among
 * them two CheckBoxes, two Buttons and a RecyclerView. Both inflate overloads build the tree from
 * R.layout.log and hand it to bind. bind searches for each child by id in a fixed order and either
 * constructs the binding or throws a NullPointerException naming the first id not found. All
 * fields are final and are set once by the private constructor, which only bind calls.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

public final class LogBinding implements ViewBinding {
  /**
   * The view given to bind, cast to ConstraintLayout; getRoot returns it so a caller can attach it
   * or set it as content.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox autoScroll;

  @NonNull
  public final Button btnClearLog;

  @NonNull
  public final Button btnSendDev;

  @NonNull
  public final View divider3;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final CheckBox logEnabled;

  @NonNull
  public final RecyclerView logRecyclerView;

  @NonNull
  public final TextView textView2;

  private LogBinding(@NonNull ConstraintLayout rootView, @NonNull CheckBox autoScroll,
      @NonNull Button btnClearLog, @NonNull Button btnSendDev, @NonNull View divider3,
      @NonNull ImageView imageView, @NonNull CheckBox logEnabled,
      @NonNull RecyclerView logRecyclerView, @NonNull TextView textView2) {
    this.rootView = rootView;
    this.autoScroll = autoScroll;
    this.btnClearLog = btnClearLog;
    this.btnSendDev = btnSendDev;
    this.divider3 = divider3;
    this.imageView = imageView;
    this.logEnabled = logEnabled;
    this.logRecyclerView = logRecyclerView;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout attributes are not resolved against a
    // container and the view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params for that parent without
    // adding the view. The add happens below only when asked, and attachToParent true with a null
    // parent fails at parent.addView.
    View root = inflater.inflate(R.layout.log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first missing view.
    int id;
    // Because each lookup stores its id before searching, the code after the block can report that
    // exact id. The order here decides which id is named when several views are absent.
    missingId: {
      id = R.id.autoScroll;
      CheckBox autoScroll = ViewBindings.findChildViewById(rootView, id);
      if (autoScroll == null) {
        break missingId;
      }

      id = R.id.btnClearLog;
      Button btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnSendDev;
      Button btnSendDev = ViewBindings.findChildViewById(rootView, id);
      if (btnSendDev == null) {
        break missingId;
      }

      id = R.id.divider3;
      View divider3 = ViewBindings.findChildViewById(rootView, id);
      if (divider3 == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.logEnabled;
      CheckBox logEnabled = ViewBindings.findChildViewById(rootView, id);
      if (logEnabled == null) {
        break missingId;
      }

      id = R.id.logRecyclerView;
      RecyclerView logRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (logRecyclerView == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; the cast throws ClassCastException if
      // rootView is not a ConstraintLayout.
      return new LogBinding((ConstraintLayout) rootView, autoScroll, btnClearLog, btnSendDev,
          divider3, imageView, logEnabled, logRecyclerView, textView2);
    }
    // getResourceName returns the package:type/entry form, so a missing btnSendDev gives a message
    // ending in id/btnSendDev.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
