package com.ixreno.chargie.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.WorkRequest;

import com.ixreno.chargie.singletons.BleController;

import java.util.concurrent.TimeUnit;

public class DelayedConnectionWorker extends Worker {

  public DelayedConnectionWorker(@NonNull android.content.Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  /**
   * Schedules a delayed connection check
   * @param enable  whether a new check is enqueued after cancelling the pending one
   * @param delay   delay in milliseconds after which the check is triggered
   * @param context app's context
   */
  public static void schedule(boolean enable, int delay, Context context) {

    WorkManager workManager = WorkManager.getInstance(context);
    // Cancelling first makes a new call replace any pending check instead of adding a second one;
    // enable false only cancels.
    workManager.cancelAllWorkByTag("delayedDetector");

    if (enable) {
      /*
        schedules a new delayed connection worker call
       */
      WorkRequest delayedDetectorRequest = new OneTimeWorkRequest.Builder(DelayedConnectionWorker.class)
              .addTag("delayedDetector")
              .setInitialDelay(delay, TimeUnit.MILLISECONDS)
              .build();

      // The request is one-time, so the check runs once per schedule call.
      workManager.enqueue(delayedDetectorRequest);

      BleController.getInstance().log(
              String.format("delayed connection check worker enqueued, %d milliseconds", delay));
    }
  }

  /**
   * Always reports success, so WorkManager does not retry this request; another check needs
   * another schedule call.
   */
  @NonNull
  @Override
  public Result doWork() {
    /*
      Request the start of the delayed connection detector
    */
    BleController.getInstance().sendBooleanCommand("STARTDELAYEDCONNECTIONDETECTOR", "value", true);
    return Result.success();
  }
}
