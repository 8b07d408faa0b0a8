package com.ixreno.chargie.engines.device.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ixreno.chargie.activities.Scanner.SmartServiceStarter;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

/**
 * Checks app state every 2 minutes on the main looper. The first check runs 2 minutes after
 * start(), not immediately.
 */
public class Watchdog {
    private final Handler handler;
    private final Runnable watchdogRunnable;
    private final Context watchdogContext;
    private int deviceCheckerSeenCounter = 0; //how many consecutive times the watchdog saw the device checker running.
    private int stalledScannerCounter = 0; //how many consecutive times the scanner looked stalled.

    public Watchdog(Context context) {
        this.watchdogContext = context;
        handler = new Handler(Looper.getMainLooper());
        watchdogRunnable = new Runnable() {
            @Override
            public void run() {
                // Executing the watchdog task
                executeWatchdogTask();
                // Schedule the next execution only after the current task completes
                handler.postDelayed(this, 2 * 60 * 1000);
            }
        };
    }

    /**
     * Calling start() twice queues two chains. stop() still ends both, because removeCallbacks
     * removes every posting of the runnable.
     */
    public void start() {
        // First execution after the initial delay
        handler.postDelayed(watchdogRunnable, 2 * 60 * 1000);
    }

    public void stop() {
        handler.removeCallbacks(watchdogRunnable);
    }

    private void executeWatchdogTask() {
        Functions fn = Functions.getInstance();
        Variables vars = Variables.getInstance();
        BatteryEngine batt = BatteryEngine.getInstance();

        boolean restartMainService = false;

        // While this flag is set each tick does nothing, but the runnable keeps rescheduling
        // itself. Only stop() ends the loop.
        if (!vars.intentionallyKillingEverything) { // dont do anything if the power button force stop was pressed.
            fn.appendLog("Watchdog: worker alive, checking app status");
            fn.appendLog("Watchdog: isChargingRaw: " + batt.isChargingRaw());
            fn.appendLog("isControlEngineActive: " + vars.isControlEngineActive + ", isDeviceCheckerActive: " + vars.isDeviceCheckerActive + ", isScanning: "+vars.isScanning + ", noMoreDevicesToTry: " + vars.noMoreDevicesToTry);

            //unexplained "hangups" while charging, increment device checker counter if we first see it running.
            if (vars.isDeviceCheckerActive) { //increase relevant counters
                // With 2-minute ticks, "> 3" means the checker must be seen on four consecutive
                // checks, about 8 minutes, before it can force a restart.
                deviceCheckerSeenCounter += 1;
            } else { //reset relevant counters
                deviceCheckerSeenCounter = 0;
            }

            //unexplained "hangups" while charging and unable to complete the scan, un-plugging a phone won't break out
            if (batt.isChargingRaw() && !vars.isControlEngineActive) {
                stalledScannerCounter += 1;
            } else {
                stalledScannerCounter = 0;
            }

            //restart engine if device checker has been seen consecutively
            //restart engine if scanner has been seen stalled consecutively
            //restart engine if app believes it is charging but mainengine isn't active or child processes not active
            //restart engine if charging at 100% with the control engine active, outside passthrough and manual modes
            if (!vars.isIdlePlugDetectorRunning && !vars.isScanning && !vars.noMoreDevicesToTry) { //only watchdog engines if we're not in a state of plugged-in waiting to start.
                restartMainService = restartMainService || (!vars.isMainEngineActive && batt.isCharging()) || (batt.isCharging() && !vars.isControlEngineActive && !vars.isDeviceCheckerActive);
                restartMainService = restartMainService || (deviceCheckerSeenCounter > 3 && !vars.isControlEngineActive) || (stalledScannerCounter > 3 && !vars.isControlEngineActive);
                restartMainService = restartMainService || (batt.getBatteryLevel() == 100 && vars.isControlEngineActive && batt.isCharging() && !vars.settings.passthroughDataModeActive && !vars.manualSwitchActive);

                //If the app is off or times out, restart the entire service.
                if (restartMainService) {
                    fn.appendLog("Charging state mismatch, restarting MainEngineService...", true);
                    watchdogContext.stopService(new Intent(watchdogContext, MainEngineService.class));
                    vars.isMainEngineActive = false; // onDestroy clears it only later, and the starter checks it
                    SmartServiceStarter smartServiceStarter = new SmartServiceStarter();
                    smartServiceStarter.startService(MainEngineService.class);
                } else {
                    fn.appendLog("WatchdogWorker: MainEngineService and ControlEngine work OK", true);
                    // The pong flags are cleared only on the healthy path. After a restart they
                    // keep their previous values.
                    vars.pongMainEngineServiceReceived = false;
                    vars.pongControlEngineReceived = false;
                }
            }

            // Sent on every tick that is not force-stopped, including ticks where the checks were
            // skipped or a restart has just begun.
            fn.shout("TAKECHARGEACTION", true);
            fn.shout("CHECK_SCHEDULER", true); //starts the scheduler if not running.
        }
    }
}
