package com.ixreno.chargie.activities.Scanner;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

/**
 * Checks whether the app's notifications are enabled and otherwise sends the user to the system
 * settings page. This class never calls onPermissionsGranted.
 */
public class NotificationPermissionManager {
    private final Context mContext;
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
        // A missing NotificationManager counts as not permitted.
        return notificationManager != null && notificationManager.areNotificationsEnabled();
    }

    public void showNotificationPermissionDialog() {
        // Nothing happens, and no listener is called, when notifications are already enabled.
        if (!hasNotificationPermission()) {
            // AlertDialog needs an Activity context here. An application context fails when the
            // dialog is shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Notification Permission Needed");
            builder.setMessage("This app needs the foreground notification permission (the Chargie icon in the top notification bar) to function properly in the background. Please grant it.");

            // Opens settings but reports nothing back. The caller has to re-check
            // hasNotificationPermission later.
            builder.setPositiveButton("Grant", (dialog, which) -> {
                openNotificationSettings();
                dialog.dismiss();
            });

            builder.setNegativeButton("Cancel", (dialog, which) -> {
                listener.onPermissionsDenied();
                dialog.dismiss();
            });

            builder.show();
        }
    }

    private void openNotificationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
        mContext.startActivity(intent);
    }
}
