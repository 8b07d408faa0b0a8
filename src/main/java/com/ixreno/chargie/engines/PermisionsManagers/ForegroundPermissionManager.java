/*
 * Makes sure the connected-device foreground service permission is held before the caller goes on,
 * and reports the result through ForegroundPermissionListener. checkForegroundPermission answers
 * at once when the permission is held or not needed. Otherwise it asks the system, first showing
 * an explanation dialog when the system says a rationale is due. The host activity must forward
 * the system's answer to onRequestPermissionsResult, which matches it by request code and tells
 * the listener.
 */
package com.ixreno.chargie.engines.PermisionsManagers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixreno.chargie.R;

/**
 * Requests FOREGROUND_SERVICE_CONNECTED_DEVICE, added in Android 14 (UPSIDE_DOWN_CAKE), on that
 * release and later, and reports granted below it. mContext must be an Activity.
 */
public class ForegroundPermissionManager {
    /**
     * Tags this manager's prompt so that onRequestPermissionsResult ignores answers to other
     * requests.
     */
    private static final int FOREGROUND_PERMISSION_REQUEST_CODE = 1000;
    private final Context mContext;
    private final ForegroundPermissionListener mListener;

    public ForegroundPermissionManager(Context context, ForegroundPermissionListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    public void checkForegroundPermission() {
        if (isForegroundServicePermissionGranted()) {
            mListener.onForegroundPermissionGranted();
        } else {
            requestForegroundServicePermission();
        }
    }

    /**
     * Below UPSIDE_DOWN_CAKE this returns true without asking the system.
     */
    private boolean isForegroundServicePermissionGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private void requestForegroundServicePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // This is true after an earlier denial that did not block further prompts. In that
            // case the explanation dialog is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext,
                    Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE)) {
                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.foreground_service_permission_required))
                        .setMessage(mContext.getString(R.string.this_app_needs_foreground_service_permission_to_operate_correctly_please_grant_this_permission))
                        .setPositiveButton(mContext.getString(R.string.ok), (dialog, which) -> {
                            // OK leads to the same system prompt as the direct path, so its answer
                            // also reaches onRequestPermissionsResult.
                            ActivityCompat.requestPermissions((Activity) mContext,
                                    new String[]{Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE},
                                    FOREGROUND_PERMISSION_REQUEST_CODE);
                        })
                        .setNegativeButton(mContext.getString(R.string.cancel), (dialog, which) -> {
                            // Cancel reports a denial without ever asking the system.
                            mListener.onForegroundPermissionDenied();
                        })
                        .create()
                        .show();
            } else {
                // With no rationale due, the system prompt is shown directly, with no dialog of
                // this app in front.
                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE},
                        FOREGROUND_PERMISSION_REQUEST_CODE);
            }
        } else {
            // Not required on older versions
            mListener.onForegroundPermissionGranted();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == FOREGROUND_PERMISSION_REQUEST_CODE) {
            // Only one permission is requested, so the first result decides. An empty array from
            // an interrupted request counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mListener.onForegroundPermissionGranted();
            } else {
                mListener.onForegroundPermissionDenied();
            }
        }
    }

    public interface ForegroundPermissionListener {
        void onForegroundPermissionGranted();
        void onForegroundPermissionDenied();
    }
}
