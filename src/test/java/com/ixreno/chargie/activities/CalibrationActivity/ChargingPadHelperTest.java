/*
 * Checks the charging-pad helper opened from the control screen's link. It should show current and
 * power computed from the phone's battery current and the voltage the limiter reports. It should
 * keep updating across pauses and resumes, and tell the user to move the phone once a calibration
 * has finished with power going off and back on. Pairing.controlScreen supplies a control screen
 * already connected to the stub device.
 */
package com.ixreno.chargie.activities.CalibrationActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.BatteryManager;
import android.widget.TextView;

import com.ixreno.chargie.R;
import com.ixreno.chargie.engines.device.Pairing;
import com.ixreno.chargie.stubs.AndroidHost;
import com.ixreno.chargie.stubs.ChargeLimiterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 12: the charging-pad helper, opened from the control screen's link. */
@RunWith(RobolectricTestRunner.class)
public class ChargingPadHelperTest {
    @Test
    public void padHelperShowsCurrentAndPowerFromTheBattery() throws Exception {
        AndroidHost host = new AndroidHost();
        ChargeLimiterDevice device = new ChargeLimiterDevice("Limiter B", "0C:0A:00:00:00:02", -70).inRange();
        Activity control = Pairing.controlScreen(host, device);
        device.setBatteryLevel(60); // 3920 mV
        // A current of -1250000 µA is shown as 1250 mA. Multiplied by 3.92 V, it gives the 4.90 W
        // asserted below.
        shadowOf(host.app.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -1_250_000);

        control.findViewById(R.id.tvCalibrateChargingPadLink).performClick();
        host.advance(Duration.ofSeconds(2));
        Activity helper = host.top().get();
        assertEquals(CalibrationActivity.class, helper.getClass());
        assertEquals("Current: 1250 mA", ((TextView) helper.findViewById(R.id.currentText)).getText().toString());
        assertEquals("Power: 4.90 W", ((TextView) helper.findViewById(R.id.powerText)).getText().toString());

        host.top().pause().resume(); // a dialog over the helper while it calibrates
        shadowOf(host.app.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -1_000_000);
        // Six seconds after the pause and resume, the reading follows the new current, so the
        // updates keep running through them.
        host.advance(Duration.ofSeconds(6));
        assertEquals("Current: 1000 mA", ((TextView) helper.findViewById(R.id.currentText)).getText().toString());
        device.set("PIO2", "0"); // off the pad: calibration completes
        host.settle();
        host.top().pause().resume();
        device.set("PIO2", "1"); // back on the pad: the completed calibration guides the user
        host.settle();
        // The instruction is compared with the charging_detected_move_phone string.
        assertEquals(helper.getString(R.string.charging_detected_move_phone),
                ((TextView) helper.findViewById(R.id.instructionText)).getText().toString());
    }
}
