/*
 * Drives the control screen's popups end to end. Most tests connect through the launcher, tap a
 * button, change a control, let AndroidHost advance the clock, and then check the
 * ChargeLimiterDevice's relay, commands and name along with the settings saved as JSON under the
 * device's MAC. The open helper keeps the ControlActivity from the first connection, so later taps
 * reuse the same session. hold presses a button with a down and up touch and host time between
 * them, and saved reads the stored SettingsStruct back. Unit and language preferences are
 * committed before a screen opens so that the screen reads them.
 */
package com.ixreno.chargie.activities.Control.Popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.gson.Gson;
import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Control.ControlActivity;
import com.ixreno.chargie.activities.Scanner.ScanActivity;
import com.ixreno.chargie.activities.Settings.structures.SettingsStruct;
import com.ixreno.chargie.singletons.Variables;
import com.ixreno.chargie.stubs.AndroidHost;
import com.ixreno.chargie.stubs.ChargeLimiterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** Job 5: the control screen's popups, opened from its buttons with the device stand-in connected. */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest {
    /**
     * Key under which the app stores this device's settings, which saved() reads back; the
     * bluetooth popup's expected text repeats it.
     */
    private static final String MAC = "A4:C1:38:0F:2B:9E";
    private final Variables vars = Variables.getInstance();
    /**
     * Captured when JUnit builds the test instance, before any test changes the language, so
     * restoreLocale can put it back.
     */
    private final Locale locale = Locale.getDefault();
    private AndroidHost host;
    private ChargeLimiterDevice device;
    /**
     * Null until open's first call; JUnit creates a fresh instance per test, so each test connects
     * once.
     */
    private ControlActivity control;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        host.settle();
        device = new ChargeLimiterDevice("Limiter", MAC, -50).inRange();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale); // the app's language setting sets the process's locale
    }

    /** Connects from the launcher on the first call, as SettingsTest does, then taps the button. */
    private Activity open(int button) throws Exception {
        // Only the first call goes through the launcher; later calls tap buttons on the same
        // ControlActivity.
        if (control == null) {
            host.launch(ScanActivity.class, new Intent(Intent.ACTION_MAIN));
            // Twenty seconds of host time lets the scan find the device and the launcher hand over
            // to ControlActivity, which is then the top activity.
            host.advance(Duration.ofSeconds(20));
            control = (ControlActivity) host.top().get();
        }
        control.findViewById(button).performClick();
        // Settling lets the tapped button's popup start, so top() returns the popup rather than
        // the control screen.
        host.settle();
        return host.top().get();
    }

    @Test
    public void manualSwitchPowersThePhoneWhileOpenOrPersistent() throws Exception {
        device.setBatteryLevel(90); // above the limit of 85, so the engine keeps the relay off
        Activity popup = open(R.id.ivManualSwitch);
        // The manual switch starts off, so the engine's limit rule still keeps the relay off at 90
        // %.
        assertFalse(device.relayOn());
        popup.findViewById(R.id.manualSwitch).performClick();
        host.advance(Duration.ofSeconds(1));
        assertTrue(device.relayOn());
        popup.findViewById(R.id.btnClose).performClick();
        // Closing without the persistent switch ends manual mode, and within ten seconds the
        // engine turns the relay off again because 90 is above the limit.
        host.advance(Duration.ofSeconds(10));
        assertFalse(device.relayOn());

        popup = open(R.id.ivManualSwitch);
        popup.findViewById(R.id.manualSwitch).performClick();
        // With persistent also set, closing keeps manual mode: after 30 s the relay is still on
        // and Variables still marks it active.
        popup.findViewById(R.id.persistentSwitch).performClick();
        popup.findViewById(R.id.btnClose).performClick();
        host.advance(Duration.ofSeconds(30));
        assertTrue(device.relayOn() && vars.manualSwitchActive);
    }

    @Test
    public void allowedChargeDropIsSavedAndTheEngineWaitsForIt() throws Exception {
        device.setBatteryLevel(86);
        Activity popup = open(R.id.tvSetAllowedChargeDrop);
        hold(popup, R.id.imgPlus, Duration.ofMillis(1300)); // 3 %, then a step at once and every 200 ms
        popup.findViewById(R.id.btnOk).performClick();
        host.settle();
        // Trace: the drop starts at 3 and the plus button steps at 0, 200, …, 1200 ms, which is
        // seven steps in 1300 ms, so 3 + 7 = 10 is saved.
        assertEquals(10, saved().allowedChargeDrop);
        assertEquals("10%", text(control, R.id.tvAllowedChargeDropValue));

        device.setBatteryLevel(76); // below 85 - 3, not below 85 - 10
        host.advance(Duration.ofSeconds(10));
        assertFalse(device.relayOn());
        // 74 is below 85 − 10 = 75, so within ten seconds the engine resumes charging.
        device.setBatteryLevel(74);
        host.advance(Duration.ofSeconds(10));
        assertTrue(device.relayOn());
    }

    @Test
    public void temperatureThresholdSetInFahrenheitIsSavedInCelsiusAndCutsCharging() throws Exception {
        // Committed before the popup opens so that it shows Fahrenheit.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("IMPERIAL_UNITS", true).commit();
        device.setTemperature(38);
        Activity popup = open(R.id.thermometer_icon);
        ((SeekBar) popup.findViewById(R.id.slider)).setProgress(35);
        // Progress is kept in Celsius: 35 × 9/5 + 32 = 95 °F is shown, while 35 is the value that
        // gets saved.
        assertTrue(text(popup, R.id.temperatureThresholdTextview).endsWith(" 95°F"));
        popup.findViewById(R.id.btnOk).performClick();
        host.advance(Duration.ofSeconds(5));
        assertEquals(35, saved().cutOffTemperature);
        // The device reports 38 °C, above the 35 °C threshold, so the engine cuts the relay within
        // five seconds.
        assertFalse(device.relayOn());
    }

    @Test
    public void temperaturePopupClosesWhenTheNotificationEndsTheSession() throws Exception {
        Activity popup = open(R.id.thermometer_icon);
        // The broadcast is limited to the app's own package; the popup must be destroyed once the
        // session ends.
        host.app.sendBroadcast(new Intent("com.ixreno.chargie.DISCONNECT_NOTIFICATION").setPackage(host.app.getPackageName()));
        host.advance(Duration.ofSeconds(3));
        assertTrue(popup.isDestroyed());
    }

    @Test
    public void bluetoothPopupShowsTheDeviceRenamesAndDisconnectsIt() throws Exception {
        Activity popup = open(R.id.imgBluetooth);
        // Joins the name, the MAC, the two version fields and the connection state in the order
        // the popup's views are listed.
        assertEquals("Limiter " + MAC + " 2 3 Connected", String.join(" ", text(popup, R.id.tvDeviceName),
                text(popup, R.id.tvDeviceMacAddress), text(popup, R.id.tvHwVersion),
                text(popup, R.id.tvFirmwareVersion), text(popup, R.id.tvConnectedDisconnected)));
        popup.findViewById(R.id.tvDeviceRename).performClick();
        // getLatestDialog returns the rename dialog the tap just opened, and its custom view is
        // the EditText typed into below.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Desk");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.advance(Duration.ofSeconds(1));
        // Renaming sends AT+NAME followed by the new name, changes the device's name and persists
        // it in the saved settings.
        assertTrue(device.commands().contains("AT+NAMEDesk"));
        assertEquals("Desk", device.name());
        assertEquals("Desk", saved().deviceName);

        popup.findViewById(R.id.tvConnectDisconnectLink).performClick();
        host.advance(Duration.ofSeconds(3));
        // The disconnect link drops the connection within three seconds.
        assertFalse(device.isConnected());
    }

    @Test
    public void powerStatsShowTheDevicesReadingsAndThePickedSeries() throws Exception {
        // The language is committed before the popup opens, so its titles and chart labels come
        // out in Russian.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("language_preference", "ru").commit();
        Activity popup = open(R.id.imgPower2);
        assertEquals("Статистика питания", text(popup, R.id.tvTitleConnection)); // the chosen language
        LineChart chart = popup.findViewById(R.id.lineChart);
        assertEquals("Мощность (Вт)", chart.getData().getDataSets().get(0).getLabel());
        // Overwrites the voltage of the first 100 profile records with 4.00 to 4.99 V, so the
        // reloaded chart can be checked point by point.
        for (int i = 0; i < 100; i++) vars.settings.deviceProfileStruct.data.get(i).volts = 4 + i / 100.0;
        host.top().pause().stop().restart().resume(); // the user leaves the popup and comes back
        host.advance(Duration.ofSeconds(11)); // the engine's ticker asks for AT+STAT every 10 s here
        // The comma in 3,8V comes from the Russian locale that the language preference installs;
        // restoreLocale undoes it after the test.
        assertEquals("7.65W 1.5A 3,8V", text(popup, R.id.tvWatts) + " " + text(popup, R.id.tvAmps) + " " + text(popup, R.id.tvBatteryVoltage));

        popup.findViewById(R.id.voltageCheckBox).performClick();
        List<LineDataSet> shown = chart.getData().getDataSets();
        // Ticking voltage leaves a single data set, the voltage series, with one point per record;
        // the last one is 4 + 99/100 = 4.99.
        assertEquals(1, shown.size());
        assertEquals("Напряжение (В)", shown.get(0).getLabel());
        assertEquals(100, shown.get(0).getValues().size());
        assertEquals(4.99f, shown.get(0).getValues().get(99).getY(), 1e-4);
    }

    // The rules the popups rest on: slider ranges and units.

    @Test
    public void allowedDropRunsFromZeroToTenBelowTheLimit() throws Exception {
        Activity popup = host.launch(SetAllowedChargeDropPopup.class, new Intent()); // limit 85
        SeekBar slider = popup.findViewById(R.id.slider);
        // With the limit at 85 the slider tops out at 75, and the middle label is 75 / 2 truncated
        // to 37.
        assertEquals("0% 37% 75%", text(popup, R.id.minDrop) + " " + text(popup, R.id.midDrop) + " " + text(popup, R.id.maxDrop));
        // Thirty seconds of holding steps far past either end, so the progress shows where each
        // end clamps.
        hold(popup, R.id.imgPlus, Duration.ofSeconds(30));
        assertEquals(75, slider.getProgress());
        hold(popup, R.id.imgMinus, Duration.ofSeconds(30));
        assertEquals(0, slider.getProgress());
        assertEquals("Charge Drop: 0%", text(popup, R.id.allowedChargeDropTextview));
    }

    @Test
    public void temperatureSliderKeepsCelsiusFrom26To60AndShowsTheChosenUnit() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("IMPERIAL_UNITS", true).commit();
        Activity popup = host.launch(SetTemperatureThresholdPopup.class, new Intent());
        SeekBar slider = popup.findViewById(R.id.slider);
        slider.setProgress(99);
        // setProgress(99) is clamped to the top of the range, 60 °C, which is shown as 60 × 9/5 +
        // 32 = 140 °F.
        assertEquals(60, slider.getProgress());
        assertTrue(text(popup, R.id.temperatureThresholdTextview).endsWith(" 140°F"));
        slider.setProgress(0);
        // The bottom clamp is 26 °C, and 26 × 9/5 + 32 = 78.8 °F.
        assertEquals(26, slider.getProgress());
        assertTrue(text(popup, R.id.temperatureThresholdTextview).endsWith(" 78°F")); // 78.8 °F, cut as the engine does

        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("IMPERIAL_UNITS", false).commit();
        // A newly launched popup reads the metric setting and shows °C.
        popup = host.launch(SetTemperatureThresholdPopup.class, new Intent());
        assertTrue(text(popup, R.id.temperatureThresholdTextview).endsWith("60°C"));
    }

    /**
     * Both touch events are stamped with SystemClock.uptimeMillis, so the up event carries the
     * time after the advance, and the button's repeat steps run during it.
     */
    private void hold(Activity popup, int button, Duration time) throws Exception {
        popup.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.advance(time);
        popup.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private SettingsStruct saved() {
        // If nothing is stored under the MAC, getString returns null and Gson's fromJson returns
        // null for it.
        return new Gson().fromJson(host.app.getSharedPreferences("SettingsManager", 0).getString(MAC, null), SettingsStruct.class);
    }

    private static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }
}
