/*
 * Checks the battery-health figures that BatteryEngine derives from the charge counter and the
 * battery level. They are read both on the health screen opened from the control screen and by
 * calling the engine directly. The shadow BatteryManager holds the counter and level properties,
 * and a sticky ACTION_BATTERY_CHANGED broadcast carries each new level to the engine. setUp
 * replaces the BatteryEngine singleton so it reads this test's App. The tests reset the Variables
 * flags that the singleton keeps from one test to the next.
 */
package com.ixreno.chargie.activities.BatteryHealth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Control.ControlActivity;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.engines.device.services.MainEngineService;
import com.ixreno.chargie.singletons.Variables;
import com.ixreno.chargie.stubs.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBatteryManager;

@RunWith(RobolectricTestRunner.class)
public class BatteryHealthTest {
    private AndroidHost host;
    private ShadowBatteryManager batteryManager;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // Properties set on this shadow are what the engine reads for the counter, the level and
        // the current.
        batteryManager = shadowOf((BatteryManager) host.app.getSystemService(Context.BATTERY_SERVICE));
        // An engine left by an earlier test in this JVM listens to that test's App.
        BatteryEngine.getInstance().destroy();
        BatteryEngine.initialize(host.app);
    }

    @Test
    public void healthScreenShowsFiguresOfTheBatteryAlsoAfterTheServiceRestarts() throws Exception {
        Variables vars = Variables.getInstance();
        vars.isMainEngineActive = false; // left set by an earlier test; this App's service starts afresh
        vars.isControlEngineActive = true; // a device is connected and controlled
        // A counter of 600000 µAh at level 60 is 600 mAh, which is 60 percent of a 1000 mAh
        // battery, so this starts at full health.
        battery(600_000, 60);
        host.settle();
        Intent service = new Intent(host.app, MainEngineService.class);
        // Stopping and starting the service again checks that the health screen still gets figures
        // after the service restarts.
        host.app.stopService(service);
        host.settle();
        host.app.startForegroundService(service);
        host.settle();
        ControlActivity control = host.launch(ControlActivity.class, new Intent(host.app, ControlActivity.class));
        control.findViewById(R.id.ivBatteryHealth).performClick();
        host.settle();
        // The click on the health icon has opened the health screen, which is now on top.
        Activity health = host.top().get();

        battery(520_000, 55);
        // Polls up to 300 times, 10 ms apart, until the charge field shows 520. Each pass settles
        // the host so results posted to the main thread reach the screen.
        for (int i = 0; i < 300 && !text(health, R.id.currentChargeMaHtextView).equals("520"); i++) {
            Thread.sleep(10); // the battery engine takes broadcasts on its own thread
            host.settle();
        }
        assertEquals("1000.0", text(health, R.id.reportedCapacityTextView)); // the phone's power profile
        assertEquals("520", text(health, R.id.currentChargeMaHtextView));
        // 520 mAh against the 1000 mAh capacity is 52.0 percent.
        assertEquals("52.0", text(health, R.id.tvCurrentChargePercentage));
        // At 55 percent, 520 mAh means a full capacity of 520 / 0.55 = 945.45, shown as 945.5.
        // That is 5.45 percent below 1000, shown as 5.5.
        assertEquals("5.5", text(health, R.id.degradationTextView));
        assertEquals("945.5", text(health, R.id.tvEstimatedFullCapacity));
        // Resets the flag so later tests in the same JVM do not start with a controlled device.
        vars.isControlEngineActive = false;
    }

    @Test
    public void chargeCounterAgainstLevelGivesDegradationAndFullCapacity() {
        BatteryEngine engine = BatteryEngine.getInstance();
        batteryManager.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50);
        batteryManager.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 450_000);
        // 450000 µAh is 450 mAh, which is 45 percent of 1000. At level 50 that gives 450 / 0.5 =
        // 900 mAh full, which is 10 percent below 1000.
        assertEquals(45.0, engine.getCurrentChargePercentage(), 1e-9);
        assertEquals(10.0, engine.getBatteryDegradation(), 1e-9);
        assertEquals(900.0, engine.getEstimatedCurrentFullChargeCapacity(), 1e-9);

        // Without a charge counter the charge follows the declared capacity and the level.
        batteryManager.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 0);
        // With a counter of 0, the charge is taken as 50 percent of 1000, which is 500 mAh, so
        // there is no degradation.
        assertEquals(500, engine.getChargeCounterInmAh());
        assertEquals(0.0, engine.getBatteryDegradation(), 1e-9);
        assertEquals(1000.0, engine.getEstimatedCurrentFullChargeCapacity(), 1e-9);

        // Without a level neither can be told.
        batteryManager.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, -1);
        // A level of -1 makes both figures return -1 exactly, checked with zero tolerance.
        assertEquals(-1.0, engine.getBatteryDegradation(), 0);
        assertEquals(-1.0, engine.getEstimatedCurrentFullChargeCapacity(), 0);
    }

    /**
     * Sets the counter in µAh and sends the level, out of a scale of 100, as a sticky broadcast.
     */
    private void battery(int chargeMicroAmpHours, int level) {
        batteryManager.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, chargeMicroAmpHours);
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
