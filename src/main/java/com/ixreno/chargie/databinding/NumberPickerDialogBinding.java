/*
 * Gives typed access to the number picker dialog: hour and minute NumberPickers and two TextViews
 * inside a root ConstraintLayout. inflate builds the tree from R.layout.number_picker_dialog and
 * passes it to bind. bind takes the root itself as linearLayout4 and looks up the other four views
 * by id. The first view not found stops the lookups and turns into a NullPointerException naming
 * its id.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

public final class NumberPickerDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView; it is the layout's root, not a child found by id.
   */
  @NonNull
  public final ConstraintLayout linearLayout4;

  @NonNull
  public final NumberPicker numberPickerHours;

  @NonNull
  public final NumberPicker numberPickerMinutes;

  @NonNull
  public final TextView textView6;

  @NonNull
  public final TextView tvMinutes;

  private NumberPickerDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout linearLayout4, @NonNull NumberPicker numberPickerHours,
      @NonNull NumberPicker numberPickerMinutes, @NonNull TextView textView6,
      @NonNull TextView tvMinutes) {
    this.rootView = rootView;
    this.linearLayout4 = linearLayout4;
    this.numberPickerHours = numberPickerHours;
    this.numberPickerMinutes = numberPickerMinutes;
    this.textView6 = textView6;
    this.tvMinutes = tvMinutes;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NumberPickerDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NumberPickerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only for layout params; attaching is done separately below and requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.number_picker_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NumberPickerDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first missing view.
    int id;
    missingId: {
      // Taken from the root by cast rather than by lookup, so it can never be the missing view and
      // never sets id. A root that is not a ConstraintLayout throws ClassCastException here,
      // before any search runs.
      ConstraintLayout linearLayout4 = (ConstraintLayout) rootView;

      // Lookups run hours, minutes, textView6, then tvMinutes; if both pickers are absent, the
      // message names numberPickerHours.
      id = R.id.numberPickerHours;
      NumberPicker numberPickerHours = ViewBindings.findChildViewById(rootView, id);
      if (numberPickerHours == null) {
        break missingId;
      }

      id = R.id.numberPickerMinutes;
      NumberPicker numberPickerMinutes = ViewBindings.findChildViewById(rootView, id);
      if (numberPickerMinutes == null) {
        break missingId;
      }

      id = R.id.textView6;
      TextView textView6 = ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      id = R.id.tvMinutes;
      TextView tvMinutes = ViewBindings.findChildViewById(rootView, id);
      if (tvMinutes == null) {
        break missingId;
      }

      // This cast repeats the one above, so rootView and linearLayout4 end up as the same object.
      return new NumberPickerDialogBinding((ConstraintLayout) rootView, linearLayout4,
          numberPickerHours, numberPickerMinutes, textView6, tvMinutes);
    }
    // Turns the numeric id into its package:type/entry name so the exception text names the view
    // rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
