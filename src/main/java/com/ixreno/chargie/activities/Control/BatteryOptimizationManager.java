/*
 * Asks the user to exempt the app from battery optimization and reports the outcome through the
 * listener. If the app is already exempt, or PowerManager is unavailable, accepted is reported at
 * once. Otherwise a dialog explains the step: Cancel reports denied, and Next opens system
 * settings for a result under REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATIONS. The listener is not
 * called on the Next path, so that outcome reaches the activity through its activity result.
 */
package com.ixreno.chargie.activities.Control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.ixreno.chargie.R;

public class BatteryOptimizationManager {
    private Activity activity;
    public static final int REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATIONS = 32123;
    private BatteryOptimizationListener listener;

    public interface BatteryOptimizationListener {
        void onBatteryOptimizationAccepted();
        void onBatteryOptimizationDenied();
    }

    public BatteryOptimizationManager(Activity activity, BatteryOptimizationListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void requestDisableBatteryOptimization() {
        String packageName = activity.getApplicationContext().getPackageName();
        PowerManager pm = (PowerManager) activity.getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // A null PowerManager takes the else branch and is reported as accepted.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
            // The app is not whitelisted, ask the user to disable battery optimization
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.battery_optimization)
                    .setMessage(
                            String.format(
                                    activity.getString(R.string.stap_on_next_to_open_the_battery_optimization_settings),
                                    activity.getString(R.string.please_disable_battery_optimizations)
                            )
                    )
                    .setPositiveButton(activity.getString(R.string.next), (dialog, which) -> {
                        dialog.dismiss();
                        // No listener call here; the result of the settings screen comes back
                        // through startActivityForResult.
                        openBatteryOptimizationSettings();
                    })
                    .setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> {
                        listener.onBatteryOptimizationDenied();
                        dialog.dismiss();
                    })
                    .create().show();
        }
        else listener.onBatteryOptimizationAccepted();
    }

    private void openBatteryOptimizationSettings() {
        // If the app is whitelisted, allow user to revoke the permission
        Intent intent = new Intent();
        String packageName = activity.getPackageName();
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

        // An already exempt app gets the general optimization list, where the user can revoke the
        // exemption; otherwise the per-package request dialog is opened.
        if (pm.isIgnoringBatteryOptimizations(packageName))
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        else {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
        }

        activity.startActivityForResult(intent, REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATIONS);
    }
}
