/*
 * Starts MainEngineService after this app's package is replaced, with a foreground start on API 26
 * and later. Any exception from the start is logged and swallowed.
 */
package com.ixreno.chargie.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixreno.chargie.engines.device.services.MainEngineService;
import com.ixreno.chargie.singletons.Functions;

import java.util.Objects;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
		Functions fn = Functions.getInstance();

        // Objects.equals lets a null action fall through without throwing.
        if (Objects.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {

			fn.appendLog("UpdateReceiver received MY_PACKAGE_REPLACED", true);

			try {
				Intent serviceIntent = new Intent(context, MainEngineService.class);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(serviceIntent);
				} else {
					context.startService(serviceIntent);
				}

			} catch (Exception e) {
				fn.appendLog("UpdateReceiver start service error: " + e.getMessage(), true);
			}
        }
    }
}
