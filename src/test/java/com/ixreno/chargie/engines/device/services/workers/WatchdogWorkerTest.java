/*
 * Checks WatchdogWorker, which on each run compares the phone's battery state with engine flags in
 * Variables. It then either restarts MainEngineService or leaves it running, and unless the exit
 * flag is set it enqueues its next run under the "WatchdogWorker" tag. restarts() sets the battery
 * through a sticky broadcast, runs the worker once directly, and reports a restart when the shadow
 * saw both a stopped and a started service. A receiver records the "TAKECHARGEACTION" and
 * "CHECK_SCHEDULER" broadcasts so the tests can count them.
 */
package com.ixreno.chargie.engines.device.services.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.ixreno.chargie.engines.device.services.MainEngineService;
import com.ixreno.chargie.singletons.Variables;
import com.ixreno.chargie.stubs.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class WatchdogWorkerTest {
    /**
     * The tests set flags on the singleton directly to stand for the engine states the watchdog
     * reads.
     */
    private final Variables vars = Variables.getInstance();
    private final List<String> shouts = new ArrayList<>();
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        IntentFilter filter = new IntentFilter("TAKECHARGEACTION");
        filter.addAction("CHECK_SCHEDULER");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shouts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void aRunWithAFullBatteryAndNothingActiveRestartsTheMainService() throws Exception {
        host.settle();
        MainEngineService before = host.running(MainEngineService.class);
        // Right after start-up exactly one watchdog run is enqueued.
        assertEquals(1, enqueued());
        battery(100, false);
        host.advance(Duration.ofMinutes(2)); // its first scan found no device: nothing is active
        runWatchdog();
        host.settle();
        MainEngineService after = host.running(MainEngineService.class);
        // A different service instance must be running, with the main-engine flag set again.
        assertTrue(after != null && after != before && vars.isMainEngineActive);
        assertEquals(Arrays.asList("TAKECHARGEACTION", "CHECK_SCHEDULER"), shouts);
        assertEquals(1, enqueued()); // the new service's own chain
    }

    @Test
    public void restartsTheMainServiceInEachInconsistentState() throws Exception {
        // Flags changed between calls stay set for the following cases, so each case is the
        // combination of every assignment above it.
        vars.isMainEngineActive = true;
        assertTrue("charging, neither engine nor checker", restarts(50, true));
        vars.isControlEngineActive = true;
        assertTrue("charging full with a control engine", restarts(100, true));
        vars.isMainEngineActive = false;
        assertTrue("charging, main engine inactive", restarts(50, true));
        vars.isControlEngineActive = false;
        assertTrue("full, nothing active", restarts(100, false));
    }

    @Test
    public void leavesAConsistentStateAloneAndEnqueuesTheNextRun() throws Exception {
        vars.isMainEngineActive = true;
        int queued = enqueued();
        assertFalse("idle, not charging", restarts(50, false));
        vars.isControlEngineActive = true;
        assertFalse("charging with a control engine", restarts(50, true));
        // manualSwitchActive stays true for all later cases in this test.
        vars.manualSwitchActive = true;
        assertFalse("full under the manual switch", restarts(100, true));
        vars.isControlEngineActive = false;
        vars.isScanning = true;
        assertFalse("charging while scanning", restarts(50, true));
        vars.isScanning = false;
        vars.noMoreDevicesToTry = true;
        assertFalse("charging, no devices left to try", restarts(50, true));
        vars.noMoreDevicesToTry = false;
        vars.isIdlePlugDetectorRunning = true;
        assertFalse("waiting for a plug-in", restarts(50, true));
        // Delivers the local broadcasts the runs queued before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Six runs without a restart each sent two broadcasts and enqueued one next run: 6 × 2 =
        // 12 broadcasts and six more requests.
        assertEquals(12, shouts.size());
        assertEquals(queued + 6, enqueued());

        vars.isIdlePlugDetectorRunning = false;
        vars.intentionallyKillingEverything = true; // the user's exit: the chain ends
        runWatchdog();
        shadowOf(Looper.getMainLooper()).idle();
        // After the exit flag, nothing is stopped, broadcast or enqueued.
        assertNull(shadowOf(host.app).getNextStoppedService());
        assertEquals(12, shouts.size());
        assertEquals(queued + 6, enqueued());
    }

    @Test
    public void restartsWhenADeviceCheckIsSeenMoreThanThreeRunsInARow() throws Exception {
        vars.isMainEngineActive = true;
        assertFalse(restarts(50, false)); // ends any streak of an earlier test
        vars.isDeviceCheckerActive = true;
        // Each call returns false, so || does not short-circuit and all three runs happen, giving
        // three checker sightings without a restart.
        assertFalse(restarts(50, false) || restarts(50, false) || restarts(50, false));
        vars.isDeviceCheckerActive = false;
        // One run without the checker breaks the streak. The next three sightings again pass, and
        // only the fourth restarts the service.
        assertFalse(restarts(50, false));
        vars.isDeviceCheckerActive = true;
        assertFalse(restarts(50, false) || restarts(50, false) || restarts(50, false));
        assertTrue(restarts(50, false));
    }

    /** Sets the phone's battery, then runs the watchdog once and tells whether it restarted the service. */
    private boolean restarts(int level, boolean plugged) {
        battery(level, plugged);
        // Cleared so that getNextStartedService sees only a start caused by this run.
        shadowOf(host.app).clearStartedServices();
        runWatchdog();
        return shadowOf(host.app).getNextStoppedService() != null && shadowOf(host.app).getNextStartedService() != null;
    }

    /** Android's sticky battery broadcast, then the battery engine's thread has handled it. */
    private void battery(int level, boolean plugged) {
        // A plugged phone reports BATTERY_PLUGGED_USB; an unplugged one reports 0.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_USB : 0));
        // Idles the looper of the "BatteryEngine" thread so that the broadcast has been handled
        // before the worker runs.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("BatteryEngine")) shadowOf(looper).idle();
        }
    }

    /** One run, as WorkManager starts it when an enqueued request's delay is over. */
    private void runWatchdog() {
        // Builds WorkerParameters from the test WorkManager's executors and worker factory, with a
        // random id, the tag and run attempt 0. doWork() then runs synchronously on this thread.
        WorkManagerImpl wm = WorkManagerImpl.getInstance(host.app);
        new WatchdogWorker(host.app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.singleton("WatchdogWorker"), new WorkerParameters.RuntimeExtras(), 0,
                wm.getConfiguration().getExecutor(), wm.getWorkTaskExecutor(),
                wm.getConfiguration().getWorkerFactory(), null, null)).doWork();
    }

    private int enqueued() throws Exception {
        int count = 0;
        // Counts only requests in the ENQUEUED state; get() blocks until WorkManager's query
        // completes.
        for (WorkInfo info : WorkManager.getInstance(host.app).getWorkInfosByTag("WatchdogWorker").get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) count++;
        }
        return count;
    }
}
