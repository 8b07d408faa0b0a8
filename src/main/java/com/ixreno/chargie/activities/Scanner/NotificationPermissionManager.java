/*
 * Checks whether the app may post notifications and, if not, shows a dialog that either opens the
 * app's notification settings or reports denial to the listener. The grant button only launches
 * the settings screen and onPermissionsGranted is not called in this code, so a caller learns of a
 * grant only by calling hasNotificationPermission again.
 */
package com.ixreno.chargie.activities.Scanner;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.ixreno.chargie.R;

public class NotificationPermissionManager {
    private final Context mContext;
    /**
     * Public and replaceable; the negative button calls whatever listener is set when it is
     * pressed.
     */
    public NotificationPermissionListener listener;

    public interface NotificationPermissionListener {
        void onPermissionsGranted();
        void onPermissionsDenied();
    }

    public NotificationPermissionManager(Context context, NotificationPermissionListener listener) {
        this.mContext = context;
        this.listener = listener;
    }

    public boolean hasNotificationPermission() {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as no permission.
        return notificationManager != null && notificationManager.areNotificationsEnabled();
    }

    public void showNotificationPermissionDialog() {
        // When notifications are already enabled nothing is shown and no listener method is
        // called.
        if (!hasNotificationPermission()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.notification_permission_needed));
            builder.setMessage(mContext.getString(R.string.notification_permission_needed_message));

            builder.setPositiveButton(mContext.getString(R.string.grant), (dialog, which) -> {
                openNotificationSettings();
                dialog.dismiss();
            });

            builder.setNegativeButton(mContext.getString(R.string.cancel), (dialog, which) -> {
                // Denial is reported only through this button; dismissing the dialog in other ways
                // reports nothing.
                listener.onPermissionsDenied();
                dialog.dismiss();
            });

            builder.show();
        }
    }

    private void openNotificationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // Targets this app's own page in the system notification settings.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
        mContext.startActivity(intent);
    }
}
