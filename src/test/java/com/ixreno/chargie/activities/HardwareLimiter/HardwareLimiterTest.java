/*
 * Exercises the hardware limiter screen and the calibration editor against a ChargeLimiterDevice
 * whose named values are set before it connects. The first test opens the limiter from the control
 * screen and checks that the device's values fill the switches, labels and seek bar. It then flips
 * switches and checks the values written back to the device and the chart's readout. The second
 * test edits one row of the voltage calibration table, checks the toasts for a missing row and for
 * empty input, and reopens the editor to see the new value read back.
 */
package com.ixreno.chargie.activities.HardwareLimiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.ixreno.chargie.R;
import com.ixreno.chargie.engines.device.Pairing;
import com.ixreno.chargie.singletons.Variables;
import com.ixreno.chargie.stubs.AndroidHost;
import com.ixreno.chargie.stubs.ChargeLimiterDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 10 and 11: the hardware limiter screen and the device calibration editor. */
@RunWith(RobolectricTestRunner.class)
public class HardwareLimiterTest {
    private AndroidHost host;
    private ChargeLimiterDevice device;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        device = new ChargeLimiterDevice("Limiter B", "0C:0A:00:00:00:02", -70).inRange();
    }

    @Test
    public void limiterShowsTheDevicesSettingsAndItsSwitchesSetThem() throws Exception {
        // These values are set before pairing, so they are what the limiter screen reads when it
        // opens.
        device.set("HWSM", "20");
        device.set("LPWR", "7.5");
        device.set("RTRY", "90");
        Pairing.controlScreen(host, device).findViewById(R.id.ivHardwareLimiter).performClick();
        // Every profile record gets 12 W before the screen's first second runs, so any chart point
        // picked later reads 12.
        Variables.getInstance().settings.deviceProfileStruct.data.forEach(record -> record.watts = 12);
        host.advance(Duration.ofSeconds(1));
        Activity screen = host.top().get();
        assertTrue(screen instanceof ActivityHardwareLimiter);
        assertTrue(((CompoundButton) screen.findViewById(R.id.sw_smart_enable)).isChecked());
        assertEquals("20%", text(screen, R.id.tvSmartTripPercentageValue));
        SeekBar trip = screen.findViewById(R.id.sbSmartTripPercentage);
        // 80 is beyond the Smart range, so the seek bar clamps it to 50.
        trip.setProgress(80);
        assertEquals(50, trip.getProgress()); // HWSM takes 5-50 for Smart
        assertEquals("7.5 W", text(screen, R.id.tvCutoffVal));
        assertEquals("90 s", text(screen, R.id.tvRetryVal));

        screen.findViewById(R.id.sw_basic_enable).performClick();
        screen.findViewById(R.id.sw_force_active).performClick();
        host.advance(Duration.ofSeconds(1));
        // Enabling basic mode and force active writes HWSM 0 and AUTO 1 to the device within a
        // second and unchecks the smart switch.
        assertEquals("0", device.value("HWSM"));
        assertEquals("1", device.value("AUTO"));
        assertFalse(((CompoundButton) screen.findViewById(R.id.sw_smart_enable)).isChecked());

        LineChart chart = screen.findViewById(R.id.chart);
        long now = SystemClock.uptimeMillis();
        // An up touch at half the chart's width picks a point; since every record holds 12 W, the
        // status shows 12.0 W whichever point it is.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, chart.getWidth() / 2f, 10, 0));
        assertEquals("12.0 W", text(screen, R.id.tvCurrentStatus));
    }

    @Test
    public void calibrationRowSavedReachesTheDevicesTable() throws Exception {
        Pairing.controlScreen(host, device);
        ActivityCalibration screen = openCalibration();
        // Trace: 5100 × 4095 / 20000 = 1044.2, shown as 1044.
        assertEquals("1044", text(screen, R.id.tvADC1)); // 5.1 V against the table's 4095 -> 20000 mV
        screen.findViewById(R.id.btnSave).performClick(); // no row picked yet
        assertEquals("Click on a table to change the ADC/Value pair", ShadowToast.getTextOfLatestToast());

        ListView volts = screen.findViewById(R.id.voltList);
        // Picks the second row of the voltage list, which loads its value of 20000 into the
        // editor.
        volts.performItemClick(null, 1, 1);
        assertEquals("20000", text(screen, R.id.tndValueEdit));
        ((TextView) screen.findViewById(R.id.tndValueEdit)).setText("");
        screen.findViewById(R.id.btnSave).performClick();
        // An empty value is rejected with a toast and nothing is saved.
        assertEquals("Invalid input", ShadowToast.getTextOfLatestToast());
        ((TextView) screen.findViewById(R.id.tndValueEdit)).setText("19800");
        screen.findViewById(R.id.btnSave).performClick();
        // Two seconds lets the saved row reach the device before the editor is finished; the
        // reopened editor then reads the table again.
        host.advance(Duration.ofSeconds(2));
        screen.finish();
        host.settle();

        screen = openCalibration();
        // Renders row 1 straight from the adapter to read the value the device now holds.
        assertEquals("19800", ((TextView) ((ListView) screen.findViewById(R.id.voltList)).getAdapter()
                .getView(1, null, null).findViewById(R.id.tvValue)).getText().toString());
    }

    private ActivityCalibration openCalibration() throws Exception {
        ActivityCalibration screen = host.launch(ActivityCalibration.class, new Intent(host.app, ActivityCalibration.class));
        // Two seconds lets the editor load the device's table before the caller reads it.
        host.advance(Duration.ofSeconds(2));
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
