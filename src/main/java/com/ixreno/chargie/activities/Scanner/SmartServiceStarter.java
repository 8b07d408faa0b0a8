/*
 * Starts a service and keeps retrying until the isMainEngineActive flag in Variables reports it
 * running, giving up with an error message through Functions.shout. Each attempt schedules a check
 * six seconds later on the main thread; a failed check or an IllegalStateException raises
 * retryCount and tries again. Running is judged from that flag alone for every service class
 * passed. retryCount is instance state shared by every pending retry of this object.
 */
package com.ixreno.chargie.activities.Scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ixreno.chargie.singletons.App;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

public class SmartServiceStarter {

    /**
     * Reset by each start request, so every start gets its own 3 retries.
     */
    private int retryCount = 0;
    private static final int MAX_RETRIES = 3;  // Maximální počet pokusů o spuštění služby
    private static final int FOREGROUND_TIMEOUT = 6000;  // Timeout 6 sekund

    public void startService(Class<?> serviceClass) {

        // If the flag is already set, nothing is started and no retries are scheduled.
        if (!isServiceRunning(serviceClass)) {
            // Resetting the shared field also restarts the count of a retry chain still waiting
            // from an earlier request.
            retryCount = 0;
            Context context = App.getInstance();
            Intent serviceIntent = new Intent(context, serviceClass);
            tryToStartService(serviceIntent, serviceClass);
        }
    }

    private void tryToStartService(Intent serviceIntent, Class<?> serviceClass) {
        try {
            // Rechecked because retries come back through here after the service may have come up.
            if (!isServiceRunning(serviceClass)) {
                Functions.getInstance().appendLog("Starting service: " + serviceClass.getSimpleName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and later this is a foreground-service start, which the system
                    // expects the service to follow with startForeground.
                    App.getInstance().startForegroundService(serviceIntent);
                } else {
                    App.getInstance().startService(serviceIntent);
                }

                // Po 6 sekundách ověříme, zda služba běží.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (!isServiceRunning(serviceClass)) {
                        // With MAX_RETRIES 3 the counter goes 1, 2, 3 across retries; after the
                        // fourth failed check 3 < 3 is false, so about 24 seconds after the first
                        // attempt it stops and reports.
                        if (retryCount < MAX_RETRIES) {
                            retryCount++;  // Zvýšíme počet pokusů
                            tryToStartService(serviceIntent, serviceClass);  // Zkusíme spustit službu znovu
                        } else {
                            App.getInstance().stopService(serviceIntent);
                            Functions.getInstance().shout("ERROR_MESSAGE", "Failed to start the service after maximum retries.");
                        }
                    }
                }, FOREGROUND_TIMEOUT);
            }
        } catch (IllegalStateException e) {
            // Pokud dojde k chybě IllegalStateException, restartujeme službu
            if (retryCount < MAX_RETRIES) {
                // The start is stopped and retried after the same six seconds, sharing the retry
                // limit with the timeout path above.
                App.getInstance().stopService(serviceIntent);
                retryCount++;
                new Handler(Looper.getMainLooper()).postDelayed(() -> tryToStartService(serviceIntent, serviceClass), FOREGROUND_TIMEOUT);
            } else {
                // On this path no stopService is issued before reporting.
                Functions.getInstance().shout("ERROR_MESSAGE", "Failed to start the service. Please restart the app or the phone.");
            }
        }
    }

    // simpler variant - just return the flag
    private boolean isServiceRunning(Class<?> serviceClass) {
        return Variables.getInstance().isMainEngineActive;
    }
}
