/*
 * Binds a scan-result row layout, a ConstraintLayout with three text views, to typed fields.
 * inflate creates the row and hands it to bind, which looks up each text view by id. bind throws a
 * NullPointerException naming the first id it cannot find, and getRoot returns the row itself.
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

public final class ItemScanResultBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView deviceAddressTextView;

    @NonNull
    public final TextView deviceNameTextView;

    @NonNull
    public final TextView rssiTextView;

    private ItemScanResultBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView deviceAddressTextView, @NonNull TextView deviceNameTextView,
            @NonNull TextView rssiTextView) {
        this.rootView = rootView;
        this.deviceAddressTextView = deviceAddressTextView;
        this.deviceNameTextView = deviceNameTextView;
        this.rssiTextView = rssiTextView;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemScanResultBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the row's XML layout parameters are not resolved against a
        // container. Pass the list's parent to the other overload when those parameters matter.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemScanResultBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent must stay false when parent is null, since the attach step below calls
        // parent.addView.
        View root = inflater.inflate(R.layout.item_scan_result, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemScanResultBinding bind(@NonNull View rootView) {
        // A failed lookup breaks out with id set to the missing view.
        int id;
        // Lookups stop at the first absent view. For example, a layout without rssiTextView passes
        // the two earlier lookups and breaks with id set to R.id.rssiTextView.
        missingId: {
            id = R.id.deviceAddressTextView;
            TextView deviceAddressTextView = ViewBindings.findChildViewById(rootView, id);
            if (deviceAddressTextView == null) {
                break missingId;
            }

            id = R.id.deviceNameTextView;
            TextView deviceNameTextView = ViewBindings.findChildViewById(rootView, id);
            if (deviceNameTextView == null) {
                break missingId;
            }

            id = R.id.rssiTextView;
            TextView rssiTextView = ViewBindings.findChildViewById(rootView, id);
            if (rssiTextView == null) {
                break missingId;
            }

            // The root cast happens only after all three views are found, so a root of another
            // type fails with ClassCastException instead of the missing-view message.
            return new ItemScanResultBinding((ConstraintLayout) rootView, deviceAddressTextView,
                    deviceNameTextView, rssiTextView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
