/*
 * Starts MainEngineService after device boot or after this app is updated, unless the START_BOOTUP
 * preference is false. On API 26 and later it uses a foreground start, and falls back to a plain
 * start if that throws. Failures are logged, not rethrown.
 */
package com.ixreno.chargie.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.ixreno.chargie.engines.device.services.MainEngineService;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

public class ReceiverBootup extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Functions fn = Functions.getInstance();
		Variables vars = Variables.getInstance();

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
				Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// If the key was never saved it defaults to true, so a fresh install starts the
			// service on boot.
			boolean startOnBoot = prefs.getBoolean("START_BOOTUP", true);
			if (startOnBoot) {
				startMainEngineService(context, fn);
			} else {
				fn.appendLog("Service not started due to user preferences");
			}

		}
	}

	/**
	 * The outer catch also catches an exception thrown by the fallback start in
	 * startForegroundService.
	 */
	private void startMainEngineService(Context context, Functions fn) {
		try {
			Intent serviceIntent = new Intent(context, MainEngineService.class);
			fn.appendLog("ReceiverBootup starting service");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(context, serviceIntent, fn);
			} else {
				context.startService(serviceIntent);
			}
		} catch (Exception e) {
			fn.appendLog("ReceiverBootup start service error: " + e.getMessage());
		}
	}

	/**
	 * If the foreground start throws, a plain startService is tried. If that also throws, the
	 * exception reaches the caller's catch and is logged there.
	 */
	private void startForegroundService(Context context, Intent serviceIntent, Functions fn) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(serviceIntent);
			} else {
				context.startService(serviceIntent);
			}
		} catch (Exception e) {
			fn.appendLog("ReceiverBootup startForegroundService error: " + e.getMessage());
			context.startService(serviceIntent);
		}
	}

}
