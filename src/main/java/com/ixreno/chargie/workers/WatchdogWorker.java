package com.ixreno.chargie.workers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.WorkRequest;

import com.ixreno.chargie.services.ChargeTracker;
import com.ixreno.chargie.services.PluggedReceiverService;
import com.ixreno.chargie.singletons.AppState;
import com.ixreno.chargie.singletons.BleController;

import java.util.concurrent.TimeUnit;

/**
 * Self-rescheduling check: every run enqueues the next one 60 seconds later, so the chain
 * continues until a schedule(false, ...) call cancels the pending request.
 */
public class WatchdogWorker extends Worker {

  public WatchdogWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  /**
   * Schedules the watchdog that checks the state of the app
   * @param enable  whether a new watchdog is enqueued after cancelling the pending one
   * @param seconds delay in seconds at which the worker will check the state of the app
   * @param context app's context
   */
  public static void schedule(boolean enable, int seconds, Context context) {

    WorkManager workManager = WorkManager.getInstance(context);
    // Cancelling by tag keeps at most one watchdog request pending.
    workManager.cancelAllWorkByTag("watchdog");

    if (enable) {
      /*
        schedules a new watchdog worker call
       */
      WorkRequest watchdogRequest = new OneTimeWorkRequest.Builder(WatchdogWorker.class)
              .addTag("watchdog")
              .setInitialDelay(seconds, TimeUnit.SECONDS)
              .build();

      workManager.enqueue(watchdogRequest);
      BleController.getInstance().log("watchdog enqueued");
    }
  }

  @NonNull
  @Override
  public Result doWork() {
    final Context context = getApplicationContext();
    final BleController bleController = BleController.getInstance();
    final AppState state = AppState.getInstance();

    bleController.log("WatchdogWorker: worker alive, checking app status");

    /*
      if app is running and ChargeTracker and PluggedReceiverService are both offline,
      start ChargeTracker in pluggedReceiver mode
     */
    if (bleController.isAppRunning(context)
            && !bleController.isServiceRunning(ChargeTracker.class)
            && !bleController.isServiceRunning(PluggedReceiverService.class)) {
      bleController.reset();
      bleController.log("Chargie was dead, resurrecting...");
      // From API 26, a service started from the background must go through startForegroundService
      // and then call startForeground promptly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(new Intent(context,
                ChargeTracker.class).putExtra("mode", "pluggedReceiver"));
      } else {
        context.startService(new Intent(context,
                ChargeTracker.class).putExtra("mode", "pluggedReceiver"));
      }

      BleController.getInstance().sendBooleanCommand("STARTDELAYEDCONNECTIONDETECTOR", "value", true);
    }

    /*
      ChargeTracker is active: resend pending command if retries not expired
     */

    if (bleController.isServiceRunning(ChargeTracker.class) && state.retryCount < state.maxRetries) {
      // The requested action is copied into the pending slot before the command is sent. Resends
      // stop once retryCount reaches maxRetries.
      state.pendingChargeAction = state.chargeActionRequest;
      bleController.sendBooleanCommand("TAKECHARGEACTION", "value", true);
    }

    // This runs on every pass, whichever branches ran, so the 60-second interval is never stopped
    // from here.
    schedule(true, 60, context);
    return Result.success();
  }
}
