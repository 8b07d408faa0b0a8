/*
 * Checks the weekly top-up scheduler in two ways. Through the screens, a ChargeLimiterDevice is
 * connected and its relay is watched as the battery level and the clock change. Directly,
 * SchedulerEngine.checkScheduler is called at set times, as its minute timer would. clock sets the
 * wall clock from a weekday index, schedule writes an active entry into slot 0 of a day in the
 * shared Variables settings, and engine builds a SchedulerEngine whose callback counts triggers.
 */
package com.ixreno.chargie.activities.Scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Scanner.ScanActivity;
import com.ixreno.chargie.activities.Settings.structures.SettingsStruct;
import com.ixreno.chargie.misc.DateUtils;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;
import com.ixreno.chargie.stubs.AndroidHost;
import com.ixreno.chargie.stubs.ChargeLimiterDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;

/** Job 6: the weekly top-up scheduler, with the phone's clock set by the test. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    private final Variables vars = Variables.getInstance();
    private AndroidHost host;
    /**
     * Counted by engine()'s callback; it starts at 0 in each test because JUnit makes a new
     * instance per test.
     */
    private int triggers;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    /** Sets the phone's clock (it only moves forward) to a weekday of March 2026, 0 = Monday. */
    private static void clock(int day, int hour, int minute) {
        // Day indices map to consecutive dates starting on a Monday, converted through the default
        // zone so the local hour and minute the app reads match the arguments.
        SystemClock.setCurrentTimeMillis(LocalDateTime.of(2026, 3, 2 + day, hour, minute)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    @Test
    public void scheduleSetInTheScreenTopsUpBeforeItsTimeAndTopUpNowStartsAndStops() throws Exception {
        clock(0, 6, 0);
        ChargeLimiterDevice device = new ChargeLimiterDevice("Limiter", "A4:C1:38:0F:2B:9E", -50).inRange();
        device.setBatteryLevel(86); // above the 85% charge limit
        host.launch(ScanActivity.class, new Intent(Intent.ACTION_MAIN));
        host.advance(Duration.ofSeconds(20));
        // At 86 % with an 85 % limit, connecting leaves the relay off.
        assertFalse(device.relayOn());

        host.top().get().findViewById(R.id.ivTopUpScheduler).performClick();
        host.settle();
        ActivitySchedulerWeekdays screen = (ActivitySchedulerWeekdays) host.top().get();
        ((TableRow) ((TableLayout) screen.findViewById(R.id.table_days)).getChildAt(0)).getChildAt(0).performClick();
        // Tapping the first cell of the first row opens the schedule dialog, found below by its
        // title-string tag.
        host.settle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(screen.getString(R.string.set_schedule))).getDialog();
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setHour(7);
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setMinute(0);
        ((SeekBar) dialog.findViewById(R.id.sliderMax)).setProgress(90);
        // Saves Monday 07:00 with a top-up level of 90 %.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();

        screen.findViewById(R.id.topUpNowButton).performClick();
        host.advance(Duration.ofSeconds(5));
        assertTrue(device.relayOn());
        // Top up now toggles: the first tap starts charging and the second stops it.
        screen.findViewById(R.id.topUpNowButton).performClick();
        host.advance(Duration.ofSeconds(5));
        assertFalse(device.relayOn());
        host.app.sendBroadcast(new Intent("com.ixreno.chargie.ACTION_FULL_TANK")); // the notification's action
        host.advance(Duration.ofSeconds(5));
        assertTrue(device.relayOn());
        // A tap on the 100 % button during the full fill ends it, so the relay goes off again at
        // 86 %.
        screen.findViewById(R.id.topUp100Button).performClick();
        host.advance(Duration.ofSeconds(5));
        assertFalse(device.relayOn());
        screen.findViewById(R.id.closeButton).performClick();
        host.settle();

        // 86% to 90% takes 4 x 140 s by the default profile: charging starts 9 min 20 s before 07:00.
        clock(0, 6, 50);
        // Trace: 07:00 minus 9:20 is 06:50:40, still ahead at 06:50, so the relay stays off; two
        // minutes later that point has passed and charging starts.
        host.settle();
        assertFalse(device.relayOn());
        host.advance(Duration.ofMinutes(2));
        assertTrue(device.relayOn());
        assertEquals("90% by Mon, 07:00", ((TextView) host.top().get().findViewById(R.id.tvScheduler)).getText().toString());
        device.setBatteryLevel(90);
        host.advance(Duration.ofSeconds(5));
        // Reaching the 90 % top-up level stops charging.
        assertFalse(device.relayOn());
    }

    @Test
    public void fullTankFillsTo100ThenTheLimitAndTheScheduleApplyAgain() throws Exception {
        clock(1, 6, 0);
        ChargeLimiterDevice device = new ChargeLimiterDevice("Limiter", "A4:C1:38:0F:2B:9E", -50).inRange();
        device.setBatteryLevel(86); // above the 85% charge limit, allowed drop 3
        host.launch(ScanActivity.class, new Intent(Intent.ACTION_MAIN));
        host.advance(Duration.ofSeconds(20));
        host.app.sendBroadcast(new Intent("com.ixreno.chargie.ACTION_FULL_TANK")); // no schedule yet
        host.advance(Duration.ofSeconds(5));
        // The full fill charges on up to 100 and stops there. After that the limit rule applies
        // again, so 84 is above the resume point the status shows as 81 %.
        assertTrue(relayAt(device, 99));
        assertFalse(relayAt(device, 100));
        assertFalse(relayAt(device, 84));
        assertEquals("Charging paused: battery level. Charging resumes at 81%", text(R.id.tvChargingStatus));

        schedule(0, 7, 0, 90, 60, false); // Mon 07:00 to 90%
        host.top().get().findViewById(R.id.ivTopUpScheduler).performClick();
        host.settle();
        host.top().get().findViewById(R.id.topUp100Button).performClick();
        host.top().get().findViewById(R.id.closeButton).performClick(); // the control screen checks the scheduler again
        host.advance(Duration.ofSeconds(5));
        // The 100 % button restarts the full fill, which takes over the status line from the
        // Monday schedule.
        assertTrue(relayAt(device, 95));
        assertEquals("Full charge: charging will not stop at a limit", text(R.id.tvScheduler));
        assertFalse(relayAt(device, 100));
        assertFalse(relayAt(device, 84));
        host.advance(Duration.ofMinutes(1));
        // Once the fill has stopped at 100, the next minute's check puts the schedule line back.
        assertEquals("90% by Mon, 07:00", text(R.id.tvScheduler));
        host.app.sendBroadcast(new Intent("com.ixreno.chargie.ACTION_FULL_TANK"));
        host.app.sendBroadcast(new Intent("com.ixreno.chargie.ACTION_TOP_UP_NOW")); // Top up, even during a full fill: to 90%
        host.advance(Duration.ofSeconds(5));
        assertTrue(device.relayOn());
        // Top up now wins over the full fill started just before it: charging starts at 84 and
        // stops at 90.
        assertFalse(relayAt(device, 90));
    }

    private boolean relayAt(ChargeLimiterDevice device, int level) throws Exception {
        device.setBatteryLevel(level);
        // Five seconds gives the engine time to act on the new level before the relay is read.
        host.advance(Duration.ofSeconds(5));
        return device.relayOn();
    }

    private String text(int id) {
        return ((TextView) host.top().get().findViewById(id)).getText().toString();
    }

    // SchedulerEngine's and DateUtils' rules, checked as the engine's minute timer does.

    private void schedule(int day, int hour, int minute, int topUp, int base, boolean overnight) {
        SettingsStruct.ScheduleTimeStruct schedule = new SettingsStruct.ScheduleTimeStruct();
        schedule.hour = hour;
        schedule.minute = minute;
        schedule.topUpLevel = topUp;
        schedule.overnightLevel = base;
        schedule.overnightChargingEnabled = overnight;
        schedule.active = true;
        // Replaces slot 0 of that day's list; no other slot is touched.
        vars.settings.weekScheduleArray[day].set(0, schedule);
    }

    private SchedulerEngine engine() {
        return new SchedulerEngine(host.app, new SchedulerEngine.SchedulerCallback() {
            // Only triggers are counted; stops are ignored.
            public void onSchedulerTriggered() { triggers++; }
            public void onSchedulerStopped() { }
        });
    }

    /** A check of the engine's minute timer at that time. */
    private static void checkAt(SchedulerEngine engine, int day, int hour, int minute) {
        clock(day, hour, minute);
        engine.checkScheduler(false);
    }

    @Test
    public void nextScheduleIsFoundAcrossTheWeekEnd() {
        schedule(0, 6, 0, 80, 60, false);
        schedule(6, 20, 0, 95, 60, false);
        SchedulerEngine engine = engine();
        // Sunday 20:00 is three hours past and outside the start window, so the next schedule is
        // Monday 06:00, 7 h × 3600 = 25200 s away, and nothing triggers.
        checkAt(engine, 6, 23, 0);
        assertEquals(0, engine.dayOfNextSchedule);
        assertEquals(25200, engine.getSecondsToNextSchedule());
        assertEquals("80% by Mon, 06:00", vars.nextScheduleTimeString);
        assertEquals(0, triggers);
    }

    @Test
    public void baseLevelHoldsFromUnderThirteenHoursBeforeTheSchedule() {
        schedule(0, 7, 0, 90, 60, true);
        SchedulerEngine engine = engine();
        // 18:00 on Sunday is exactly 13 h before Monday 07:00 and leaves overnight charging off;
        // 18:01 is 12 h 59 min before, which turns it on and sets the target to the base level of
        // 60.
        checkAt(engine, 6, 18, 0);
        assertFalse(vars.settings.overnightChargingActive);
        checkAt(engine, 6, 18, 1);
        assertTrue(vars.settings.overnightChargingActive);
        assertEquals(60, vars.currentTargetSoC);
    }

    @Test
    public void scheduleJustPassedStillStartsTheTopUpForHalfAnHourUnlessStopped() {
        // Trace: a week is 604800 s, minus the 60 s already past, giving 604740.
        assertEquals(604740, DateUtils.secondsBetween(0, 7, 1, 0, 0, 7, 0, 0)); // a minute past: next week
        schedule(0, 7, 0, 90, 60, false);
        SchedulerEngine engine = engine();
        // 07:01 is inside the start window, so this single check triggers and marks the scheduler
        // active.
        checkAt(engine, 0, 7, 1);
        assertEquals(1, triggers);
        assertTrue(vars.chargingSchedulerActive);

        Functions.getInstance().shout("STOP_TOP_UP", true);
        // Runs what the shout posted to the main looper, so the stop is in place before the next
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        checkAt(engine, 0, 7, 2);
        checkAt(engine, 0, 7, 3);
        assertEquals(1, triggers);
        assertEquals("90% by Mon, 07:00 (stopped)", vars.nextScheduleTimeString);
        checkAt(engine, 0, 7, 31); // out of the window: the stop is released, the schedule is next week's
        checkAt(engine, 0, 7, 32);
        assertEquals(1, triggers);
        assertEquals("90% by Mon, 07:00", vars.nextScheduleTimeString);
    }
}
