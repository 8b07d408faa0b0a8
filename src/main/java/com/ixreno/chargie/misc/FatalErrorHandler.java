package com.ixreno.chargie.misc;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixreno.chargie.engines.device.services.MainEngineService;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Process-wide handler for uncaught exceptions. It reports the stack trace to a callback, schedules
 * a service start, and then forwards to the previous handler.
 */
public class FatalErrorHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;
	private OnFatalErrorCallback errorCallback;
	private Context context;
	public Thread restartThread;

	public FatalErrorHandler(Context context, OnFatalErrorCallback callback) {
		// Captured at construction, so this object must be built before init(). Built afterwards,
		// it would capture itself and call itself forever.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler(); // Get the default uncaught exception handler.
		this.errorCallback = callback;
		this.context = context;
		this.restartThread = new Thread();
	}

	public void startMainEngineService(Context context) {
		Intent serviceIntent = new Intent(context, MainEngineService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0 (Oreo) and above
			// From Android 8.0, a background start must go through startForegroundService, and the
			// service must then call startForeground promptly.
			context.startForegroundService(serviceIntent);
		} else {
			context.startService(serviceIntent);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// This method is called when an uncaught exception occurs in the application.
		String errorDetails = getStackTraceString(throwable);

		// Call the callback to report the error.
		if (errorCallback != null) {
			// The callback runs before the default handler, which on Android normally ends the
			// process.
			errorCallback.onFatalError(thread, errorDetails);
		}

		// Need restart background MainEngineService. Scheduled on the main thread's looper, since
		// the crashed thread may have none, and before the default handler, which may end the
		// process.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				startMainEngineService(context);
			}
		}, 5000);

		// If there is a default handler, let it handle the exception.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, throwable);
		} else {
			// If no default handler, just log it.
			Log.e("FatalErrorHandler", "No default uncaught exception handler set.", throwable);
		}

	}

	private String getStackTraceString(Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		return sw.toString();
	}

	public void init() {
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	public void stop() {
		// Clears the process-wide handler entirely. The handler saved in the constructor is not
		// put back.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	public interface OnFatalErrorCallback {
		void onFatalError(Thread thread, String errorDetails);
	}

}
