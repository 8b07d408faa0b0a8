/*
 * Asks for exact-alarm scheduling access on Android 12 (S) and later, and reports the outcome
 * through AlarmPermissionListener. checkAlarmPermission answers at once when access is already
 * there or not needed. Otherwise a dialog comes first, and Allow opens the system page for this
 * package. The host activity must pass that launch's result into onRequestPermissionsResult, which
 * checks the permission again. The Context must be an Activity, because it is cast to start the
 * settings page.
 */
package com.ixreno.chargie.engines.PermisionsManagers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class AlarmPermissionManager {
    /**
     * Tags the settings launch; onRequestPermissionsResult ignores results that carry any other
     * code.
     */
    public static final int ALARM_PERMISSION_REQUEST_CODE = 2001;

    private Context mContext;
    private AlarmPermissionListener mListener;

    public interface AlarmPermissionListener {
        void onAlarmPermissionGranted();
        void onAlarmPermissionDenied();
    }

    public AlarmPermissionManager(Context context, AlarmPermissionListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void checkAlarmPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // A null AlarmManager is treated as nothing to ask for, so the listener hears granted.
            if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
                requestAlarmPermission();
            } else {
                mListener.onAlarmPermissionGranted();
            }
        } else {
            // On older versions, this permission is not required
            mListener.onAlarmPermissionGranted();
        }
    }

    private void requestAlarmPermission() {
        showAlarmPermissionRationale(new AlarmPermissionCallback() {
            @Override
            public void onPermissionAccepted() {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                // The package: URI points the settings screen at this app's own entry rather than
                // a general list.
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                ((Activity) mContext).startActivityForResult(intent, ALARM_PERMISSION_REQUEST_CODE);
            }

            @Override
            public void onPermissionDeclined() {
                mListener.onAlarmPermissionDenied();
            }
        });
    }

    private void showAlarmPermissionRationale(AlarmPermissionCallback callback) {
        // The dialog is not cancelable, so it can only be closed with Allow or Deny, and each
        // button leads to its own callback.
        new AlertDialog.Builder(mContext)
                .setTitle("Exact Alarm Permission Required")
                .setMessage("This app requires permission to set exact alarms for scheduling. Please allow this in the system settings.")
                .setPositiveButton("Allow", (dialog, which) -> callback.onPermissionAccepted())
                .setNegativeButton("Deny", (dialog, which) -> callback.onPermissionDeclined())
                .setCancelable(false)
                .show();
    }

    /**
     * Called with an activity result code, not permission grant results. The settings screen
     * returns no OK result, so the permission itself is checked again. Any other request code is
     * ignored.
     */
    public void onRequestPermissionsResult(int requestCode, int resultCode) {
        if (requestCode == ALARM_PERMISSION_REQUEST_CODE) {
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // Here a missing AlarmManager also counts as granted, matching checkAlarmPermission.
            if (alarmManager == null || alarmManager.canScheduleExactAlarms()) {
                mListener.onAlarmPermissionGranted();
            } else {
                mListener.onAlarmPermissionDenied();
            }
        }
    }

    /**
     * Private bridge from the two dialog buttons to the actions chosen in requestAlarmPermission.
     */
    private interface AlarmPermissionCallback {
        void onPermissionAccepted();
        void onPermissionDeclined();
    }
}
