/*
 * Binds a calibration list row, a ConstraintLayout with two text views, to typed fields. Both
 * inflate paths end in bind, which resolves tvADC and tvValue by id and throws a
 * NullPointerException naming the first missing id. linearLayout2 is not a child but the root
 * itself.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

public final class ListitemCalibrationBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Refers to the same object that getRoot returns.
     */
    @NonNull
    public final ConstraintLayout linearLayout2;

    @NonNull
    public final TextView tvADC;

    @NonNull
    public final TextView tvValue;

    private ListitemCalibrationBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout linearLayout2, @NonNull TextView tvADC,
            @NonNull TextView tvValue) {
        this.rootView = rootView;
        this.linearLayout2 = linearLayout2;
        this.tvADC = tvADC;
        this.tvValue = tvValue;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListitemCalibrationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListitemCalibrationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is done by hand below, so parent must be non-null whenever attachToParent is
        // true.
        View root = inflater.inflate(R.layout.listitem_calibration, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListitemCalibrationBinding bind(@NonNull View rootView) {
        // A failed lookup breaks out with id set to the missing view.
        int id;
        missingId: {
            // The root is cast before any lookup, so a root that is not a ConstraintLayout throws
            // ClassCastException even when both text views exist.
            ConstraintLayout linearLayout2 = (ConstraintLayout) rootView;

            id = R.id.tvADC;
            TextView tvADC = ViewBindings.findChildViewById(rootView, id);
            if (tvADC == null) {
                break missingId;
            }

            // Reached only if tvADC was found; when both views are missing, only the tvADC id is
            // reported.
            id = R.id.tvValue;
            TextView tvValue = ViewBindings.findChildViewById(rootView, id);
            if (tvValue == null) {
                break missingId;
            }

            return new ListitemCalibrationBinding((ConstraintLayout) rootView, linearLayout2, tvADC,
                    tvValue);
        }
        // The id is turned into its package:id/entry name so the exception text shows which view
        // the row layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
