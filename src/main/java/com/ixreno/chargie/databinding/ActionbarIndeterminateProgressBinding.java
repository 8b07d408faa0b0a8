/*
 * Wraps the action-bar progress layout, whose root is a FrameLayout, in a binding that exposes
 * only that root. Both inflate overloads pass the inflated view to bind, which checks it for null
 * and casts it.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ixreno.chargie.R;

/**
 * The binding class for the {@code actionbar_indeterminate_progress.xml} layout file.
 */
public final class ActionbarIndeterminateProgressBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ActionbarIndeterminateProgressBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates {@link ActionbarIndeterminateProgressBinding} from the given LayoutInflater.
   */
  @NonNull
  public static ActionbarIndeterminateProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the inflated root is not given layout params from any container.
    View rootView = inflater.inflate(R.layout.actionbar_indeterminate_progress, null, false);
    return bind(rootView);
  }

  /**
   * Binds the necessary views to the inflated ViewBinding class using the given root ViewGroup.
   */
  @NonNull
  public static ActionbarIndeterminateProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false still gives the root layout params that
    // match the parent. The root is then added by hand only when attachToParent is true, so parent
    // must be non-null in that case.
    View rootView = inflater.inflate(R.layout.actionbar_indeterminate_progress, parent, false);
    if (attachToParent) {
        parent.addView(rootView);
    }
    return bind(rootView);
  }

  @NonNull
  public static ActionbarIndeterminateProgressBinding bind(@NonNull View rootView) {
    if (rootView == null) {
        throw new NullPointerException("rootView");
    }

    // A root that is not a FrameLayout fails here with a ClassCastException.
    return new ActionbarIndeterminateProgressBinding((FrameLayout) rootView);
  }
}
