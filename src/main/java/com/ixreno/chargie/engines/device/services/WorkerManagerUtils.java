package com.ixreno.chargie.engines.device.services;

import android.content.Context;

import androidx.work.WorkManager;

public class WorkerManagerUtils {
    /**
     * Cancels all work tagged "WatchdogWorker" or "WatchdogWorkerTag".
     */
    public static void cancelAllWorkers(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelAllWorkByTag("WatchdogWorker");
        workManager.cancelAllWorkByTag("WatchdogWorkerTag");
    }
}
