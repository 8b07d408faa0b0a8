/*
 * Binds the one-line log item layout, whose root is itself a TextView, so the same object serves
 * both as the root and as logLine.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ixreno.chargie.R;

public final class LogItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView logLine;

  private LogItemBinding(@NonNull TextView rootView, @NonNull TextView logLine) {
    this.rootView = rootView;
    this.logLine = logLine;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static LogItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.log_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogItemBinding bind(@NonNull View rootView) {
    // Without this check a null would pass the cast below unchanged and produce a binding holding
    // nulls.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // There are no children to look up; a root that is not a TextView throws ClassCastException
    // here.
    TextView logLine = (TextView) rootView;

    return new LogItemBinding(logLine, logLine);
  }
}
