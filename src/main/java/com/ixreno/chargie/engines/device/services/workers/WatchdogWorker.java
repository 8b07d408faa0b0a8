package com.ixreno.chargie.engines.device.services.workers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixreno.chargie.activities.Scanner.SmartServiceStarter;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.engines.device.services.MainEngineService;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.util.concurrent.TimeUnit;

/**
 * One-shot worker that re-enqueues itself every 2 minutes. Each run checks the shared flags and
 * restarts MainEngineService when the state looks inconsistent.
 */
public class WatchdogWorker extends Worker {
	private final Context watchdogContext;
	private static int deviceCheckerSeenCounter = 0;
	private static int stalledScannerCounter = 0;

	public WatchdogWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
		super(appContext, workerParams);
		this.watchdogContext = appContext;
		Functions fn = Functions.getInstance();
		fn.appendLog("WatchdogWorker: worker created");
	}

	@Override
	public Result doWork() {
		Functions fn = Functions.getInstance();
		Variables vars = Variables.getInstance();
		BatteryEngine be = BatteryEngine.getInstance();

		// A failure result here skips enqueueSelf, so this run schedules no next run.
		if (isStopped()) {
			fn.appendLog("WatchdogWorker: Stopped before execution");
			return Result.failure();
		}

		fn.appendLog("WatchdogWorker: Running health checks");

		// While everything is being shut down on purpose, nothing is rescheduled. The watchdog
		// chain ends until enqueueSelf is called again.
		if (!vars.intentionallyKillingEverything) {

			fn.appendLog("isChargingRaw: " + be.isChargingRaw());
			fn.appendLog(
					"isControlEngineActive: " + vars.isControlEngineActive +
							", isDeviceCheckerActive: " + vars.isDeviceCheckerActive +
							", isScanning: " + vars.isScanning +
							", noMoreDevicesToTry: " + vars.noMoreDevicesToTry
			);

			if (vars.isDeviceCheckerActive) {
				deviceCheckerSeenCounter ++;
			} else {
				deviceCheckerSeenCounter = 0;
			}

			if (be.isChargingRaw() && !vars.isControlEngineActive) {
				stalledScannerCounter ++;
			} else {
				stalledScannerCounter = 0;
			}

			//          IF NOT (idle plug detector is running OR scanning OR no more devices)
			if (!vars.isIdlePlugDetectorRunning
					&& !vars.isScanning
					&& !vars.noMoreDevicesToTry
					&&
					(
							(
									// battery charging while main engine is inactive
									// or neither control engine nor device checker is active
									be.isCharging() && (
											!vars.isMainEngineActive ||
													(
															!vars.isControlEngineActive && !vars.isDeviceCheckerActive
													) ||
													// device charged, idle, dataMode = OFF, Manual Switch not active
													(vars.isControlEngineActive && be.getBatteryLevel() == 100
															&&
															!vars.settings.passthroughDataModeActive &&
															!vars.manualSwitchActive
													)
									)
							) ||

									// isDeviceCheckerActive more than 3 times in a row while !isControlEngineActive
									(deviceCheckerSeenCounter > 3 && !vars.isControlEngineActive) ||
									// isChargingRaw and !isControlEngineActive more than 3 times in a row
									(stalledScannerCounter > 3  && !vars.isControlEngineActive) ||
									// !isControlEngineActive && !isDeviceCheckerActive when battery full
									(!vars.isControlEngineActive && be.getBatteryLevel() == 100 && !vars.isDeviceCheckerActive)
					)
			) {

				fn.appendLog("WatchdogWorker: Restarting MainEngineService due to charging state mismatch.");
				// The service is stopped first, so the start below is not just another command
				// delivered to the running instance.
				watchdogContext.stopService(new Intent(watchdogContext, MainEngineService.class));
				vars.isMainEngineActive = false; // onDestroy clears it only later, and the starter checks it
				new SmartServiceStarter().startService(MainEngineService.class);
			} else {
				fn.appendLog("WatchdogWorker: All services running normally.");
				// Clearing these means a pong seen later was sent after this check, not left over
				// from an earlier run.
				vars.pongMainEngineServiceReceived = false; // pong from MainEngineService
				vars.pongControlEngineReceived = false;     // pong from ControlEngine
			}

			// Sent on every run, whether or not the service was restarted.
			fn.shout("TAKECHARGEACTION", true);
			fn.shout("CHECK_SCHEDULER", true);

			// This is the only place a run schedules its successor. A run that returns without
			// reaching it ends the chain.
			enqueueSelf(watchdogContext, 2); // Launch watchdog again in 2 minutes
		} else {
			fn.appendLog("WatchdogWorker: Stopping due to intentionally killing all jobs.");
		}

		return Result.success();
	}

	/**
	 * The code block below schedules WatchdogWorker for execution with the given delay.
	 * This is also the job rescheduling algorithm.
	 *
	 * @param context application context
	 * @param minutes number of minutes to delay the worker launch
	 */
	public static void enqueueSelf(Context context, long minutes) {
		Functions fn = Functions.getInstance();

		OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(WatchdogWorker.class)
				.setInitialDelay(minutes, TimeUnit.MINUTES)
				.addTag("WatchdogWorker")
				.build();
		// A plain enqueue, not a unique one. Calling this while a request is still pending starts
		// a second, parallel chain. The tag lets all of them be cancelled together.
		WorkManager.getInstance(context).enqueue(workRequest);

		fn.appendLog("WatchdogWorker scheduled to run in " + minutes + " minutes.");
	}
}
