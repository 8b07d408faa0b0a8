/*
 * Builds a per-percent charging profile and uses it to decide when scheduled top-ups start. While
 * the device charges, each one-percent rise in battery level stores that step's duration,
 * charge-counter delta, power, voltage, current and temperature in the settings profile, and saves
 * it. A Handler runnable first fires 5 s after construction and then every minute; local broadcast
 * commands can start, force or stop a top-up. checkScheduler finds the nearest active weekly
 * schedule, estimates charge time from the stored step durations, and either calls the trigger
 * callback or applies an overnight base level. State is shared through the Variables and Functions
 * singletons, and destroy must be called to stop the timer and remove both listeners.
 */
package com.ixreno.chargie.activities.Scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.icu.text.DecimalFormat;
import android.icu.util.Calendar;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Settings.structures.SettingsManager;
import com.ixreno.chargie.activities.Settings.structures.SettingsStruct;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.misc.DateUtils;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SchedulerEngine {

    // Instance variables
    private final Functions fn = Functions.getInstance();
    /**
     * Charge counter reading in mAh at the start of the current percent step; the next level
     * change subtracts it to get that step's mAh.
     */
    private double initialmAh=0;
    private Date percentStartTime = new Date();
    /**
     * Stays false until the first level change seen while charging, because the step before that
     * has no known start time and so is not recorded.
     */
    private boolean chargeTimerInit = false;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the engine, and scheduler checks run on that thread.
     */
    private final Handler batteryCheckTimer = new Handler();
    private final Context mContext;
    private final SchedulerCallback listener;
    private final BatteryEngine batteryEngine; // Engine for battery data
    private final Variables vars = Variables.getInstance();
    /**
     * Set by STOP_TOP_UP and cleared by START commands or by checkScheduler once the stopped
     * schedule has left its trigger window.
     */
    private boolean forcedStopped = false;
    /**
     * These three are outputs of checkScheduler and stay -1 until an active schedule has been
     * found.
     */
    public int nextTopUpLevel = -1;
    public int nextBaseLevel = -1;
    public int dayOfNextSchedule = -1;
    private static final int INITIAL_DELAY = 5000; // Delay before starting timer (5 seconds)
    private static final int ONE_MINUTE_IN_MILLISECONDS = 60000; // 1 minute in milliseconds

    /**
     * onSchedulerTriggered can arrive more than once for one top-up. For example, a START command
     * may trigger it inside checkScheduler and then again directly.
     */
    public interface SchedulerCallback {
        void onSchedulerTriggered();
        void onSchedulerStopped();
    }

    /**
     * Registration happens here, so the caller must pair every engine with a destroy call.
     * vars.settings must already hold a profile with at least 100 entries for the final step.
     */
    public SchedulerEngine(Context context, SchedulerCallback listener) {
        this.mContext = context;
        this.listener = listener;
        this.batteryEngine = BatteryEngine.getInstance();  // Use singleton instance

        registerBatteryBroadcastReceiver(true);
        setupBatteryCheckTimer(true);
        registerCommandReceiver(true);

        initializePowerProfileIfNew();
    }


    private boolean isCommandReceiverRegistered = false;
    /**
     * Actions this engine answers on the local broadcast bus; the filter is built from this list
     * by fn.makeVarUpdateIntentFilter.
     */
    private String[] commandReceiverActionsList = { "START_TOP_UP_NOW", "CHECK_SCHEDULER", "STOP_TOP_UP", "START_TOP_UP_100W" };
    /**
     * The boolean flag makes repeated register or unregister calls no-ops, so the constructor and
     * destroy can call this without tracking state themselves.
     */
    private void registerCommandReceiver(boolean register) {
        if(register) {
            if(!isCommandReceiverRegistered) {
                isCommandReceiverRegistered = true;
                try {
                    LocalBroadcastManager.getInstance(mContext).registerReceiver(commandBroadcastReceiver, fn.makeVarUpdateIntentFilter(commandReceiverActionsList));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if(isCommandReceiverRegistered) {
                isCommandReceiverRegistered = false;
                try {
                    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(commandBroadcastReceiver);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private BroadcastReceiver commandBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                // Clears forcedStopped before checking so the window test can trigger, then calls
                // the listener whether or not a schedule is near.
                case "START_TOP_UP_NOW":
                    fn.appendLog("SchedulerEngine: START_TOP_UP_NOW");
                    vars.chargingSchedulerActive = true;
                    vars.toppingUpTo100 = false;
                    forcedStopped = false;
                    checkScheduler(true);
                    listener.onSchedulerTriggered();
                    break;
                // Setting toppingUpTo100 lets checkScheduler run even when the scheduler is
                // disabled, and makes it target level 101.
                case "START_TOP_UP_100W":
                    fn.appendLog("SchedulerEngine: START_TOP_UP_100");
                    vars.chargingSchedulerActive = true;
                    vars.toppingUpTo100 = true;
                    forcedStopped = false;
                    checkScheduler(true);
                    listener.onSchedulerTriggered();
                    break;
                // Re-evaluates the schedule and refreshes the label. It can still trigger a top-up
                // if the window has been reached and nothing is force-stopped.
                case "CHECK_SCHEDULER":
                    fn.appendLog("SchedulerEngine: UPDATE_SCHEDULER_LABEL");
                    checkScheduler(false);
                    break;
                case "STOP_TOP_UP":
                    fn.appendLog("Stopping top up");
                    vars.chargingSchedulerActive = false;
                    vars.toppingUpTo100 = false;
                    // Suppresses the trigger while the schedule is in its trigger window. The
                    // first check outside it clears the flag.
                    forcedStopped = true;
                    listener.onSchedulerStopped();
                    break;
            }
        }
    };

    private boolean isBatteryBroadcastReceiverRegistered = false;
    /**
     * Adds or removes the listener on the BatteryEngine singleton. The flag prevents double
     * registration, and failures are logged rather than thrown.
     */
    private void registerBatteryBroadcastReceiver(boolean register) {
        try {
            if(register && !isBatteryBroadcastReceiverRegistered) {
                batteryEngine.addListener(batteryStatusListener);
                isBatteryBroadcastReceiverRegistered = true;
            } else if(!register && isBatteryBroadcastReceiverRegistered) {
                batteryEngine.removeListener(batteryStatusListener);
                isBatteryBroadcastReceiverRegistered = false;
            }
        } catch(Exception e) {
            e.printStackTrace();
            fn.appendLog("SchedulerEngine: registerBatteryBroadcastReceiver: " + e.getMessage());
        }
    }


    /*
    =================================
    PUBLIC OBJECT METHODS
    =================================
     */

    public void destroy() {
        // The timer is cancelled first so that no queued check runs against receivers that are
        // being removed.
        setupBatteryCheckTimer(false);
        vars.chargingSchedulerActive = false;
        registerCommandReceiver(false);
        registerBatteryBroadcastReceiver(false);
    }


    /**
     * Walks profile indexes 0 to 99 and fills only fields that are exactly zero. Durations become
     * 140 s, mAh becomes 0.12, and the electrical fields take live readings. An untouched profile
     * therefore estimates 20% to 80% as 60 × 140 = 8400 s.
     */
    private void initializePowerProfileIfNew() {
        // initialize power profile if new (values of 0)

        for(int i = 0; i < 100; i++) {
            if (vars.settings.deviceProfileStruct.data.get(i).duration == 0L)
                vars.settings.deviceProfileStruct.data.get(i).duration = 140;
            if(vars.settings.deviceProfileStruct.data.get(i).milliampHours == 0)
                vars.settings.deviceProfileStruct.data.get(i).milliampHours = 0.12;
            if (vars.settings.deviceProfileStruct.data.get(i).watts == 0)
                vars.settings.deviceProfileStruct.data.get(i).watts = vars.instantPower;
            if (vars.settings.deviceProfileStruct.data.get(i).volts == 0)
                vars.settings.deviceProfileStruct.data.get(i).volts = batteryEngine.getBatteryVoltage();
            if (vars.settings.deviceProfileStruct.data.get(i).amps == 0)
                vars.settings.deviceProfileStruct.data.get(i).amps = vars.instantAmps;
            if (vars.settings.deviceProfileStruct.data.get(i).temperature == 0)
                vars.settings.deviceProfileStruct.data.get(i).temperature = batteryEngine.getTemperature(vars.settings.useMetricSystem);
        }
    }

    // Battery-related listener from BatteryEngine
    private BatteryEngine.BatteryStatusListener batteryStatusListener = new BatteryEngine.BatteryStatusListener() {
        @Override
        public void onPowerConnected() {
        }

        @Override
        public void onPowerDisconnected() {
        }

        @Override
        public void onBatteryLevelChanged(int level) {
            // Entry i describes the step from i% to i+1%, so reaching level L writes entry L-1.
            // For example, going 41% to 42% in 95 s writes duration 95 into entry 41. If the level
            // jumps by more than one, the whole interval is stored under the last step.
            if(batteryEngine.isCharging() && level > 0) {
                if (chargeTimerInit) {
                    // only log time since after the second event. first is invalid.
                    Date currentTime = new Date();
                    long timeDifference = (currentTime.getTime() - percentStartTime.getTime()) / 1000;

                    // set values for last charge level
                    fn.appendLog("Took " + timeDifference + " seconds to charge from " + (level - 1) + "% to " + level + "%");
                    // The charge counter difference over that one percent step. initialmAh holds
                    // the counter reading in mAh from the previous step.
                    double finalmAh = batteryEngine.getChargeCounterInmAh() - initialmAh;
                    fn.appendLog("Final mAh[" + (level - 1) + "]: " + finalmAh);
                    vars.settings.deviceProfileStruct.data.get(level - 1).duration = timeDifference;
                    vars.settings.deviceProfileStruct.data.get(level - 1).milliampHours = finalmAh;
                    vars.settings.deviceProfileStruct.data.get(level - 1).watts = vars.instantPower;
                    vars.settings.deviceProfileStruct.data.get(level - 1).volts = batteryEngine.getBatteryVoltage();
                    vars.settings.deviceProfileStruct.data.get(level - 1).amps = vars.instantAmps;
                    vars.averageWhPerPercentage = finalmAh;
                    vars.settings.deviceProfileStruct.data.get(level - 1).temperature = batteryEngine.getTemperature(vars.settings.useMetricSystem);
                    // Outliers are smoothed before saving so that the repaired values are what
                    // persists.
                    levelOutliers();
                    // save data to settings file
                    SettingsManager sm = new SettingsManager(mContext);
                    sm.saveSettings(vars.settings);
                }

                // reset timer for new charge level
                vars.averagePower = 0.0f;
                percentStartTime = new Date();
                chargeTimerInit = true;
                initialmAh = batteryEngine.getChargeCounterInmAh();

            } else {
                // not charging
                vars.chargingSchedulerActive = false;
                chargeTimerInit = false;

            }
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

    // Battery check timer control methods
    private void killBatteryCheckTimer() {
        if (batteryCheckTimer != null) {
            // A null token removes every runnable and message posted to this handler, including
            // the self-reposting scheduler runnable.
            batteryCheckTimer.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Checks only while the scheduler is enabled and no top-up is active. It reposts itself every
     * minute regardless, so the loop runs until killBatteryCheckTimer.
     */
    private final Runnable schedulerRunnable = new Runnable() {
        @Override
        public void run() {
            if(vars.settings.chargingSchedulerEnabled && !vars.chargingSchedulerActive) {
                checkScheduler(false);
            }
            batteryCheckTimer.postDelayed(this, ONE_MINUTE_IN_MILLISECONDS);
        }
    };

    public void checkScheduler(boolean forceTrigger) {
        // toppingUpTo100 bypasses both the empty-profile and disabled-scheduler exits.
        if (!vars.toppingUpTo100 && (vars.settings.deviceProfileStruct.data.isEmpty() || !vars.settings.chargingSchedulerEnabled)) {
            return;
        }
        // Settings that ControlEngine loads after the constructor come with an empty profile.
        initializePowerProfileIfNew();
        int currentDay = fn.getCurrentDayOfWeek();
        int batteryPercentage = batteryEngine.getBatteryLevel();
        Calendar cal = Calendar.getInstance();
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMinute = cal.get(Calendar.MINUTE);
        SettingsStruct.ScheduleTimeStruct nextSchedule = null;

        long timeToNextSchedule = Long.MAX_VALUE;
        // Scans seven days starting today, wrapping with modulo 7, for example from day 5 through
        // 6, 0, 1 and so on.
        for (int i = 0; i < 7; i++) {
            int dayOfWeek = (currentDay + i) % 7;
            List<SettingsStruct.ScheduleTimeStruct> sortedSchedule;
            synchronized (vars.settings.weekScheduleArray) {
                // The day list is copied under its lock, so sorting never reorders the shared
                // settings list.
                sortedSchedule = new ArrayList<>(vars.settings.weekScheduleArray[dayOfWeek]);
            }
            // Sorts by minute of day, for example 07:30 becomes 450. When two times are equal, the
            // first in sorted order wins because the selection below uses a strict less-than.
            Collections.sort(sortedSchedule, (a, b) -> ((a.hour * 60) + a.minute) - ((b.hour * 60) + b.minute));

            for (SettingsStruct.ScheduleTimeStruct scheduleTime : sortedSchedule) {
                if (scheduleTime != null && scheduleTime.active) {
                    long timeToSchedule = DateUtils.secondsBetween(currentDay, currentHour, currentMinute, 0, dayOfWeek, scheduleTime.hour, scheduleTime.minute, 0);
                    // Schedules up to 30 minutes (1800 s) in the past still count as "next". A
                    // top-up that is under way keeps its target while the clock passes the
                    // scheduled minute. secondsBetween counts those as almost a week ahead.
                    if (timeToSchedule >= 604800 - 1800) timeToSchedule -= 604800;
                    // The smallest value wins, so a schedule that passed within the last 30
                    // minutes beats every later one.
                    if (timeToSchedule >= -1800 && timeToSchedule < timeToNextSchedule) {
                        nextTopUpLevel = scheduleTime.topUpLevel;
                        nextBaseLevel = scheduleTime.overnightLevel;
                        dayOfNextSchedule = dayOfWeek;
                        timeToNextSchedule = timeToSchedule;
                        nextSchedule = scheduleTime;
                    }
                }
            }
        }
        fn.appendLog("currentDay=" + currentDay + ", currentHour=" + currentHour + ", currentMinute=" + currentMinute + ", timeToNextSchedule=" + timeToNextSchedule);
        // A target of 101 is above any battery level, so the charge never reaches its stop point.
        // The listener fires on every check while this mode lasts.
        if(vars.toppingUpTo100) {
            nextTopUpLevel = 101;
            vars.nextScheduleTimeString = mContext.getString(R.string.full_charge_will_not_stop);
            vars.chargingSchedulerActive = true;
            listener.onSchedulerTriggered();
        }
        if (nextSchedule != null) {
            // Sums stored step durations from the current level up to the target. For example, 60%
            // to 80% adds entries 60 through 79.
            long timeToCharge = secondsBetweenChargeLevels(batteryPercentage, nextTopUpLevel);

            // The trigger window runs from 30 minutes after the scheduled time to timeToCharge
            // before it. For example, with 10 steps of 140 s (1400 s), a schedule 3000 s away
            // waits, and one 1380 s away triggers.
            if (timeToNextSchedule >= -1800 && timeToNextSchedule <= timeToCharge) {
                if (!forcedStopped) {
                    vars.chargingSchedulerActive = true;
                    fn.appendLog("SchedulerEngine: Top Up Started, timeToNextSchedule=" + timeToNextSchedule + ", timeToCharge=" + timeToCharge);
                    listener.onSchedulerTriggered();
                }
            } else {
                // Integer division means any gap under 46800 s (13 h) passes the 12-hour test.
                // Only future schedules with overnight charging and a positive base level apply
                // it.
                if (timeToNextSchedule > 0 && (timeToNextSchedule / 3600) <= 12 && nextSchedule.overnightChargingEnabled && nextBaseLevel > 0) {
                    // set it as overnight level now
                    vars.currentTargetSoC = nextBaseLevel;
                    vars.settings.overnightChargingActive = true;
                    fn.appendLog("Overnight: using base level " + nextBaseLevel + " because next schedule is " + timeToNextSchedule + "s away" );
                }
            }

            // A forced stop holds while the schedule is in its trigger window, and the first check
            // outside it re-arms the following schedule.
            if (forcedStopped && timeToNextSchedule > timeToCharge) {
                // set it back on for next schedule
                vars.chargingSchedulerActive = false;
                forcedStopped = false;
                fn.appendLog("SchedulerEngine: STOP_TOP_UP");
            }

            if (nextTopUpLevel > -1) {
                // The label takes the first three letters of the weekday name for
                // dayOfNextSchedule and a zero-padded 24-hour time, for example 80 + by-string +
                // "Mon, 07:05".
                vars.nextScheduleTimeString = vars.toppingUpTo100 ? mContext.getString(R.string.full_charge_will_not_stop) : nextTopUpLevel + mContext.getString(R.string.by) + vars.weekdays[dayOfNextSchedule].substring(0, 3) + ", " + String.format(Locale.getDefault(), "%02d:%02d", nextSchedule.hour, nextSchedule.minute);
                if (forcedStopped) vars.nextScheduleTimeString = vars.nextScheduleTimeString + mContext.getString(R.string.stopped);
                // The finished label is passed to fn.shout under SCHEDULER_LABEL.
                fn.shout("SCHEDULER_LABEL", vars.nextScheduleTimeString);
            }
        }
    }



    /**
     * Same seven-day scan as checkScheduler, but without the 30-minute grace, the enabled check or
     * any state changes; it only counts schedules at zero seconds or later.
     */
    public long getSecondsToNextSchedule() {
        int currentDay = fn.getCurrentDayOfWeek();
        Calendar cal = Calendar.getInstance();
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMinute = cal.get(Calendar.MINUTE);

        long timeToNextSchedule = Long.MAX_VALUE;
        for (int i = 0; i < 7; i++) {
            int dayOfWeek = (currentDay + i) % 7;
            List<SettingsStruct.ScheduleTimeStruct> sortedSchedule;
            synchronized (vars.settings.weekScheduleArray) {
                sortedSchedule = new ArrayList<>(vars.settings.weekScheduleArray[dayOfWeek]);
            }
            Collections.sort(sortedSchedule, (a, b) -> ((a.hour * 60) + a.minute) - ((b.hour * 60) + b.minute));

            for (SettingsStruct.ScheduleTimeStruct scheduleTime : sortedSchedule) {
                if (scheduleTime != null && scheduleTime.active) {
                    long timeToSchedule = DateUtils.secondsBetween(currentDay, currentHour, currentMinute, 0, dayOfWeek, scheduleTime.hour, scheduleTime.minute, 0);
                    if (timeToSchedule >= 0 && timeToSchedule < timeToNextSchedule) {
                        timeToNextSchedule = timeToSchedule;
                    }
                }
            }
        }
        // -1 means no active schedule exists in any day of the week.
        return (timeToNextSchedule == Long.MAX_VALUE) ? -1 : timeToNextSchedule;
    }

    // public method to setup or kill the battery monitor timer
    public void setupBatteryCheckTimer(boolean setup) {
        // Cancelling first means repeated setup calls restart a single chain instead of running
        // two minute loops side by side.
        killBatteryCheckTimer();
        if (setup)
            batteryCheckTimer.postDelayed(schedulerRunnable, INITIAL_DELAY);
    }

    // levelOutliers: replace out-of-range wattage values using neighboring levels
    private void levelOutliers() {
        // only check levels 1 - 98 and check against neighbors
        for (int i = 1; i < 99; i++) {
            double below = vars.settings.deviceProfileStruct.data.get(i - 1).watts;
            double above = vars.settings.deviceProfileStruct.data.get(i + 1).watts;
            double current = vars.settings.deviceProfileStruct.data.get(i).watts;
            // An entry is replaced when its watts are above 100 or not positive and both
            // neighbours are positive. For example, below 10, current 150 and above 12 gives 11 W,
            // with voltage set to the lower neighbour's plus 0.1 and other fields copied from it.
            if ((current > 100 || current <= 0) && (below > 0 && above > 0)) {
                vars.settings.deviceProfileStruct.data.get(i).watts = (below + above) / 2;
                vars.settings.deviceProfileStruct.data.get(i).volts = vars.settings.deviceProfileStruct.data.get(i - 1).volts + 0.1;
                vars.settings.deviceProfileStruct.data.get(i).amps = vars.settings.deviceProfileStruct.data.get(i - 1).amps;
                vars.settings.deviceProfileStruct.data.get(i).milliampHours = vars.settings.deviceProfileStruct.data.get(i - 1).milliampHours;
                vars.settings.deviceProfileStruct.data.get(i).duration = vars.settings.deviceProfileStruct.data.get(i - 1).duration;
                vars.settings.deviceProfileStruct.data.get(i).temperature = vars.settings.deviceProfileStruct.data.get(i - 1).temperature;
            }
        }
    }

    // Method to get time until charge stop in the Hh:Mm format
    public String getMinutesToLevelString(int batteryLevel,int levelToCharge) {
        StringBuilder result = new StringBuilder();
        long seconds;
        if(batteryLevel > 0 && !vars.settings.deviceProfileStruct.data.isEmpty()) {
            // A NullPointerException from the profile lookup is treated as zero seconds.
            try {seconds = secondsBetweenChargeLevels(batteryLevel, levelToCharge);} catch (NullPointerException e) {seconds = 0;}
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            DecimalFormat mFormatter;
            mFormatter = minutes < 10 ? new DecimalFormat("0") : new DecimalFormat("00");
            result.append(mFormatter.format(minutes)).append("m");
            if (hours > 0) {
                // if more than 0 hours have elapsed then show h and m
                mFormatter = hours < 10 ? new DecimalFormat("0") : new DecimalFormat("00");
                result.insert(0,mFormatter.format(hours) + "h:");
            }
        } else {
            result.append("00m");
        }
        return result.toString();
    }

    /**
     * Sums durations of entries fromLevel through toLevel-1 and returns 0 when toLevel is not
     * above fromLevel. Any index that throws, such as one past the end of the list, is skipped, so
     * a target of 101 adds nothing beyond the last entry.
     */
    public long secondsBetweenChargeLevels(int fromLevel, int toLevel) {

        long totalDuration = 0;
        if(toLevel <= fromLevel) return totalDuration;
        for (int i = fromLevel; i < toLevel; i++) {
            try {
                totalDuration += vars.settings.deviceProfileStruct.data.get(i).duration;
            } catch (Exception ignore) {}
        }
        return totalDuration;
    }


}
