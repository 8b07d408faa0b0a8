/*
 * Keeps the shared battery health record in Variables up to date from BatteryEngine and announces
 * each refresh as "UPDATE_BATTERY_HEALTH_STATS". initialize must store a context before
 * getInstance will build the single instance. Building it registers a level listener, and each
 * level change recopies every figure. destroy removes the listener and announces
 * "EXIT_BATTERY_HEALTH_ACTIVITY", which closes the health screen.
 */
package com.ixreno.chargie.activities.BatteryHealth;

import android.content.Context;

import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

public class BatteryHealthEngine {

    /**
     * Static, so a single initialize call serves every later getInstance call, including those
     * that rebuild the instance.
     */
    private static Context mContext;
    private Functions fn = Functions.getInstance();
    private Variables vars = Variables.getInstance();
    private BatteryEngine batteryEngine;


    // Private constructor to prevent external instantiation
    private BatteryHealthEngine() {
        batteryEngine = BatteryEngine.getInstance();
        batteryEngine.addListener(batteryStatusListener);
        if (vars.batteryStruct == null) {
            vars.batteryStruct = new BatteryStruct();
        }
        // A declared capacity of 0 means the record was never filled, as with a new record, so it
        // is read at once. A rebuilt instance finds the figures already filled and waits for the
        // next level change.
        if (vars.batteryStruct.dDeclaredBatteryCapacityMAH == 0) {
            updateBatteryStruct();
            fn.shout("UPDATE_BATTERY_HEALTH_STATS", true);
        }
    }

    /**
     * initialize must run first. The holder class creates the instance on the first getInstance
     * call, and class initialization makes this thread-safe. A destroyed instance is replaced by a
     * new one, which listens to the battery engine again.
     */
    public static BatteryHealthEngine getInstance() {
        if (mContext == null) {
            throw new IllegalStateException("Context not initialized. Call initialize(Context) method first.");
        }
        // A null batteryEngine is how a destroyed instance is recognised, because destroy clears
        // that field.
        if (SingletonHolder.INSTANCE.batteryEngine == null) SingletonHolder.INSTANCE = new BatteryHealthEngine();
        return SingletonHolder.INSTANCE;
    }

    public static void initialize(Context context) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
    }

    private static class SingletonHolder {
        /**
         * Not final, so getInstance can swap in a new instance after destroy.
         */
        private static BatteryHealthEngine INSTANCE = new BatteryHealthEngine();
    }

    public void destroy() {
        // Makes destroy run only once. The next getInstance call then builds a new instance.
        if (batteryEngine == null) return;
        batteryEngine.removeListener(batteryStatusListener);
        batteryEngine = null;
        fn.shout("EXIT_BATTERY_HEALTH_ACTIVITY", true);
    }

    private BatteryEngine.BatteryStatusListener batteryStatusListener = new BatteryEngine.BatteryStatusListener() {
        @Override
        public void onBatteryLevelChanged(int level) {
            // Every figure is recopied, not only the level, so the whole record stays consistent
            // with one reading.
            updateBatteryStruct();
            fn.shout("UPDATE_BATTERY_HEALTH_STATS", true);
        }

        @Override
        public void onPowerConnected() {

        }

        @Override
        public void onPowerDisconnected() {

        }

        @Override
        public void onBatteryVoltageChanged(float voltage) {

        }

        @Override
        public void onTemperatureChanged(int temperature) {

        }

        @Override
        public void onColdUnplugEvent() {

        }
    };

    private void updateBatteryStruct() {
        vars.batteryStruct.iCurrentBatteryChargeMAH = batteryEngine.getChargeCounterInmAh();
        vars.batteryStruct.dCurrentChargePercentage = batteryEngine.getCurrentChargePercentage();
        // The system level is an int and is widened to float here.
        vars.batteryStruct.fSystemChargePercentage = batteryEngine.getBatteryLevel();
        vars.batteryStruct.dBatteryDegradationPercentage = batteryEngine.getBatteryDegradation();
        vars.batteryStruct.dDeclaredBatteryCapacityMAH = batteryEngine.getDeclaredBatteryCapacityMAH();
        vars.batteryStruct.dEstimatedCurrentFullChargeCapacityMAH = batteryEngine.getEstimatedCurrentFullChargeCapacity();

    }

    public double getEstimatedFullChargeCapacity() {
        return vars.batteryStruct.dEstimatedCurrentFullChargeCapacityMAH;
    }

    public double getCurrentChargePercentage() {
        return vars.batteryStruct.dCurrentChargePercentage;
    }




}
