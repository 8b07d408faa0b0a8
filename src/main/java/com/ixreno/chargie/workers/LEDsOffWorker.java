/*
 * Background task that sets the board's LEDs through the BLE controller, using the boolean "mode"
 * from its input data.
 */
package com.ixreno.chargie.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixreno.chargie.singletons.BleController;

public class LEDsOffWorker extends Worker {
  public LEDsOffWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @NonNull
  @Override
  public Result doWork() {
    Data input = getInputData();

    // A missing "mode" key falls back to false.
    BleController.getInstance().setLeds(input.getBoolean("mode", false));
    return Result.success();
  }

}
