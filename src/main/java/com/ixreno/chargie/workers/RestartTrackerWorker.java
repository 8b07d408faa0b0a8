package com.ixreno.chargie.workers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixreno.chargie.services.ChargeTracker;

public class RestartTrackerWorker extends Worker {

  public RestartTrackerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @NonNull
  @Override
  public Result doWork() {
    Data input = getInputData();
    // getString returns null when "mode" is absent, and that null is still forwarded as the extra.
    String mode = input.getString("mode");

    /*
      switches the ChargeTracker service off then on again
      using the requested mode
     */
    getApplicationContext().stopService(new Intent(getApplicationContext(), ChargeTracker.class));
    // From API 26, a service started from the background must go through startForegroundService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getApplicationContext().startForegroundService(new Intent(getApplicationContext(),
              ChargeTracker.class).putExtra("mode", mode));
    } else {
      getApplicationContext().startService(new Intent(getApplicationContext(),
              ChargeTracker.class).putExtra("mode", mode));
    }

    return Result.success();
  }

}
