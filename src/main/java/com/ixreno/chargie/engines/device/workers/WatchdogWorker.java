/*
 * A self-rescheduling WorkManager job that watches shared engine state and restarts
 * MainEngineService while the device reports charging and the engine looks stalled. Each run reads
 * the EngineState, BatteryState and AppLog singletons and updates a static stall counter. It may
 * then stop and start the service, enqueue its next one-time run through schedule, and send a
 * CHECK_SCHEDULER command. When a stop is requested it cancels pending runs instead, which ends
 * the chain.
 */
package com.ixreno.chargie.engines.device.workers;

import battery.BatteryState;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixreno.chargie.engines.device.services.MainEngineService;

import core.AppLog;
import core.EngineState;

import java.util.concurrent.TimeUnit;

public class WatchdogWorker extends Worker {

    // Static: each run gets a new worker instance, and the count spans consecutive runs.
    private static int unresponsiveChecks = 0;

    private Context context;

    public WatchdogWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @Override
    public Result doWork() {
        Context context = this.context;
        AppLog appLog = AppLog.getInstance();
        EngineState engineState = EngineState.getInstance();
        BatteryState batteryState = BatteryState.getInstance();
        if (!engineState.stopRequested) {
            appLog.log("WatchdogWorker: worker alive, checking app status");
            appLog.log("WatchdogWorker: isChargingRaw: " + batteryState.isChargingRaw());
            appLog.log("isControlEngineActive: " + engineState.isControlEngineActive + ", isDeviceCheckerActive: " + engineState.isDeviceCheckerActive + ", isScanning: " + engineState.isScanning + ", noMoreDevicesToTry: " + engineState.noMoreDevicesToTry);
            if (engineState.isDeviceCheckerActive) {
                // Counts consecutive runs with the device checker active; on the sixth such run
                // the count exceeds 5 and the restart condition below fires.
                unresponsiveChecks += 1;
            } else {
                unresponsiveChecks = 0;
            }
            // An active control engine clears the count even when the checker is also active, so
            // only a checker running without the control engine is treated as stuck.
            if (engineState.isControlEngineActive) {
                unresponsiveChecks = 0;
            }
            // Restarts happen only while charging and not blocked; otherwise the run just logs and
            // reschedules.
            if (!engineState.restartBlocked && batteryState.isChargingRaw()) {
                // Restart when the engine is idle, the device checker is stuck, the charge limit
                // was passed without action, or the service is not running.
                if ((!engineState.isControlEngineActive && !engineState.isDeviceCheckerActive && !engineState.isScanning && !engineState.noMoreDevicesToTry) || unresponsiveChecks > 5 || (engineState.config.chargeLimit < batteryState.getLevel() && !engineState.chargingStopped && !engineState.config.limitDisabled) || !engineState.isServiceRunning) {
                    // Resetting here gives the new service a full series of checks before it can
                    // be judged stuck again.
                    unresponsiveChecks = 0;
                    appLog.logImportant("MainEngineService was non-responsive, restarting...", true);
                    if (engineState.isServiceRunning) {
                        context.stopService(new Intent(context, MainEngineService.class));
                    }
                    try {
                        // From Android O a background start must use startForegroundService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(new Intent(context, MainEngineService.class));
                        } else {
                            context.startService(new Intent(context, MainEngineService.class));
                        }
                    } catch (Throwable th) {
                        appLog.log("WatchdogWorker: start service error: " + th.getMessage());
                        // If the start fails, this falls back to asking the engine to restart
                        // scanning through the command channel.
                        appLog.sendCommand("RESTART_SCANNING", true);
                    }
                }
            }
            // Each request is one-time, so this call keeps the watchdog alive; without it
            // monitoring stops after this run.
            schedule(engineState.watchdogInterval, context);
            appLog.sendCommand("CHECK_SCHEDULER", true);
        } else {
            try {
                cancel(context);
            } catch (Exception e) {
                appLog.log("WatchdogWorker: error cancelling jobs: " + e.getMessage());
            }
        }
        // Success is returned on every path, so WorkManager never retries this run.
        return Result.success();
    }

    public static void schedule(int seconds, Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        // Cancelling by tag first makes repeated calls replace the pending run rather than stack
        // up extra runs.
        workManager.cancelAllWorkByTag("watchdog");
        workManager.enqueue(new OneTimeWorkRequest.Builder(WatchdogWorker.class)
                .addTag("watchdog")
                .setInitialDelay(seconds, TimeUnit.SECONDS)
                .build());
        AppLog.getInstance().log("watchdog enqueued for " + seconds + " seconds");
    }

    public static void cancel(Context context) {
        WorkManager.getInstance(context).cancelAllWorkByTag("watchdog");
    }
}
