/*
 * Binds a device-management list row, a LinearLayout with two text views and four image views, to
 * typed fields. inflate creates the row and passes it to bind, which finds the six children by id
 * in a fixed order and takes linearLayout2 as the root itself. Only then does bind call the
 * private constructor. The first id that cannot be found stops binding with a NullPointerException
 * naming it.
 */
package com.ixreno.chargie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixreno.chargie.R;

public final class ListitemManageDeviceBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Its layout id is device_address, and deviceName's is device_name, so these snake_case names
     * are what the XML and the error messages use.
     */
    @NonNull
    public final TextView deviceAddress;

    @NonNull
    public final TextView deviceName;

    @NonNull
    public final ImageView ivChargeIcon;

    @NonNull
    public final ImageView ivDelete;

    @NonNull
    public final ImageView ivLightBulb;

    @NonNull
    public final ImageView ivProximity;

    /**
     * The same object as the root returned by getRoot, not a separate child.
     */
    @NonNull
    public final LinearLayout linearLayout2;

    private ListitemManageDeviceBinding(@NonNull LinearLayout rootView,
            @NonNull TextView deviceAddress, @NonNull TextView deviceName,
            @NonNull ImageView ivChargeIcon, @NonNull ImageView ivDelete,
            @NonNull ImageView ivLightBulb, @NonNull ImageView ivProximity,
            @NonNull LinearLayout linearLayout2) {
        this.rootView = rootView;
        this.deviceAddress = deviceAddress;
        this.deviceName = deviceName;
        this.ivChargeIcon = ivChargeIcon;
        this.ivDelete = ivDelete;
        this.ivLightBulb = ivLightBulb;
        this.ivProximity = ivProximity;
        this.linearLayout2 = linearLayout2;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListitemManageDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the row's XML layout parameters are not resolved against a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListitemManageDeviceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach. The explicit addView below does that only on request
        // and needs a non-null parent.
        View root = inflater.inflate(R.layout.listitem_manage_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListitemManageDeviceBinding bind(@NonNull View rootView) {
        // A failed lookup breaks out with id set to the missing view.
        int id;
        // For example, if ivDelete is absent, device_address, device_name and ivChargeIcon are
        // found, and id is R.id.ivDelete at the break. The later views are then not checked.
        missingId: {
            id = R.id.device_address;
            TextView deviceAddress = ViewBindings.findChildViewById(rootView, id);
            if (deviceAddress == null) {
                break missingId;
            }

            id = R.id.device_name;
            TextView deviceName = ViewBindings.findChildViewById(rootView, id);
            if (deviceName == null) {
                break missingId;
            }

            id = R.id.ivChargeIcon;
            ImageView ivChargeIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivChargeIcon == null) {
                break missingId;
            }

            id = R.id.ivDelete;
            ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
            if (ivDelete == null) {
                break missingId;
            }

            id = R.id.ivLightBulb;
            ImageView ivLightBulb = ViewBindings.findChildViewById(rootView, id);
            if (ivLightBulb == null) {
                break missingId;
            }

            id = R.id.ivProximity;
            ImageView ivProximity = ViewBindings.findChildViewById(rootView, id);
            if (ivProximity == null) {
                break missingId;
            }

            // The root cast happens after all six lookups, so a root of another type throws
            // ClassCastException instead of the missing-view exception.
            LinearLayout linearLayout2 = (LinearLayout) rootView;

            return new ListitemManageDeviceBinding((LinearLayout) rootView, deviceAddress,
                    deviceName, ivChargeIcon, ivDelete, ivLightBulb, ivProximity, linearLayout2);
        }
        // Converts the id to package:id/entry form, for example ending in id/ivDelete, for the
        // exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
