/*
 * Provides the process-wide Application object. Android calls attachBaseContext before onCreate,
 * so the saved language is wrapped into the base context first. onCreate then records the static
 * instance, initializes the battery, battery-health and GATT engines, installs a crash handler
 * that logs the throwable, and starts the main engine service.
 */
package com.ixreno.chargie.singletons;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.ixreno.chargie.activities.BatteryHealth.BatteryHealthEngine;
import com.ixreno.chargie.engines.BLE.GattAttributes;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.engines.device.services.MainEngineService;
import com.ixreno.chargie.locale.LocaleHelper;
import com.ixreno.chargie.misc.FatalErrorHandler;

/**
 * Init once to access application wide memory/objects/etc
 */
public class App extends Application {

    /**
     * Null until onCreate runs; volatile so that other threads see the assignment.
     */
    private static volatile App instance;

    /**
     * Returns null if called before onCreate, for example from code reached during
     * attachBaseContext.
     */
    public static synchronized App getInstance() {
        return instance;
    }

    public BatteryEngine batteryEngine; // Global battery engine to hold status and objects

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the engine initializers below, so anything they reach through getInstance
        // gets a non-null value.
        instance = this;
        LocaleHelper.applyLocale(App.this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true); // set vector support early for old versions of Android

        // Initialize this early for wide app usage
        BatteryEngine.initialize(this);
        BatteryHealthEngine.initialize(this);
        GattAttributes.initialize(this);
        new FatalErrorHandler(this, (thread, e) -> Functions.getInstance().appendLog(e, true)).init();

        // Start the main engine service here
        Intent serviceIntent = new Intent(this, MainEngineService.class);
        // From Android O on, the started service must call startForeground within a short time, or
        // the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(serviceIntent);
        else
            startService(serviceIntent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.setLocale(base, getSavedLanguageCode(base)));
    }

    private String getSavedLanguageCode(Context mContext) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Falls back to English when no language has been chosen.
        return mPrefs.getString("language_preference", "en");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w("App", "App singleton low memory.");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.w("App", "App singleton trim memory.");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.w("App", "App singleton terminated.");
    }

}
