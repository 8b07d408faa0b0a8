/*
 * Runs a one-off delayed background check that sends a watchdog command string to the board over
 * BLE when the shared app state has the watchdog enabled. schedule replaces any pending request
 * under the same tag, and doWork does not reschedule itself, so each schedule call leads to at
 * most one send.
 */
package com.ixreno.chargie.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.WorkRequest;

import com.ixreno.chargie.singletons.AppState;
import com.ixreno.chargie.singletons.BleController;

import java.util.concurrent.TimeUnit;

public class ConnectionWatchdogWorker extends Worker {

  public ConnectionWatchdogWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  public static void schedule(boolean enable, int seconds, Context context) {

    WorkManager workManager = WorkManager.getInstance(context);
    // Cancelling first lets enable=false just stop a pending check, and restarts the countdown on
    // repeated calls.
    workManager.cancelAllWorkByTag("ConnectionWatchdogWorker");

    if (enable) {
      /*
        schedules a new watchdog worker call
       */
      WorkRequest watchdogRequest = new OneTimeWorkRequest.Builder(ConnectionWatchdogWorker.class)
          .addTag("ConnectionWatchdogWorker")
          .setInitialDelay(seconds, TimeUnit.SECONDS)
          .build();

      workManager.enqueue(watchdogRequest);

      BleController.getInstance().log(
          String.format("connection check watchdog enqueued", seconds));
    }
  }

  @NonNull
  @Override
  public Result doWork() {
    // The enabled flag is read when the work runs, not when it was scheduled.
    AppState state = AppState.getInstance();

    /*
      Send AT+WDOG5 to the board when the watchdog is enabled
    */
    if (state.watchdogEnabled) {
      BleController.getInstance().sendCommand("SEND_STRING", "value", "AT+WDOG5");
    }
    return Result.success();
  }
}
