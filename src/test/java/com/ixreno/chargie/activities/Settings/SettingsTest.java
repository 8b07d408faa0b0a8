/*
 * Drives the settings screen through Robolectric the way a user reaches it, from the scan
 * launcher's settings link or from the control screen. It then checks where each change lands: the
 * shared Variables settings, the JSON that Gson writes into the "SettingsManager" shared
 * preferences under the device address, toasts, the text of later screens, and values held by a
 * simulated device. AndroidHost launches activities and moves simulated time forward. Each test
 * calls host.settle() after a click so that posted work has finished before anything is asserted.
 */
package com.ixreno.chargie.activities.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.gson.Gson;
import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Control.ControlActivity;
import com.ixreno.chargie.activities.Scanner.ScanActivity;
import com.ixreno.chargie.activities.Scheduler.ActivitySchedulerWeekdays;
import com.ixreno.chargie.activities.Settings.structures.SettingsStruct;
import com.ixreno.chargie.singletons.Variables;
import com.ixreno.chargie.stubs.AndroidHost;
import com.ixreno.chargie.stubs.ChargeLimiterDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 7: the settings screen, opened from the launcher as the user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Address set as the settings' deviceAddress and also used as the key under which the saved
     * JSON is read back.
     */
    private static final String MAC = "A4:C1:38:0F:2B:9E";
    /**
     * Same singleton the app reads; the tests write its fields directly to set the state a screen
     * opens with.
     */
    private final Variables vars = Variables.getInstance();
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // Lets the start-up work the application queued run before any test writes to the
        // singleton or launches a screen.
        host.settle();
    }

    /** With no device connected yet: the last device's settings, imperial units, on a Founder unit. */
    private void openSettingsFromTheLauncher() throws Exception {
        // A fresh struct, so the screen starts from SettingsStruct defaults plus only the three
        // fields set below.
        vars.settings = new SettingsStruct();
        vars.settings.deviceAddress = MAC;
        vars.settings.useMetricSystem = false;
        // The stealth assertion in the first test expects the "not supported" toast with this
        // version type set.
        vars.chargieVersionType = "ChargieFounder";
        ScanActivity launcher = host.launch(ScanActivity.class, new Intent(Intent.ACTION_MAIN));
        launcher.findViewById(R.id.tvSettings).performClick();
        host.settle();
    }

    private SettingsActivity.SettingsFragment screen() {
        return (SettingsActivity.SettingsFragment) ((SettingsActivity) host.top().get())
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void changedPreferencesReachTheSettingsAndTheDeviceStore() throws Exception {
        openSettingsFromTheLauncher();
        // Because useMetricSystem was set to false, IMPERIAL_UNITS starts checked; one click turns
        // it off, so both the live settings and the saved copy must then show metric.
        SwitchPreferenceCompat imperial = screen().findPreference("IMPERIAL_UNITS");
        assertTrue(imperial.isChecked());
        imperial.performClick();
        ((SwitchPreferenceCompat) screen().findPreference("COMPLETE_STEALTH_MODE")).performClick();
        ((SeekBarPreference) screen().findPreference("CHARGER_UNPLUG_DELAY")).setValue(3000);
        // Lets the save triggered by the three changes finish before the store is read.
        host.settle();

        // Parses the JSON stored under the address, which shows each change was written to the
        // store and not only held in memory.
        SettingsStruct saved = new Gson().fromJson(host.app.getSharedPreferences("SettingsManager", 0)
                .getString(MAC, null), SettingsStruct.class);
        assertTrue(vars.settings.useMetricSystem && saved.useMetricSystem);
        // The COMPLETE_STEALTH_MODE switch maps to completeDarkMode, and the flag is still saved
        // even though this version type answers with the toast checked below.
        assertTrue(vars.settings.completeDarkMode && saved.completeDarkMode);
        // The 3000 set on the seek bar arrives unchanged as unplugWaitDelay.
        assertEquals(3000, saved.unplugWaitDelay);
        assertEquals("Stealth mode is not supported on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenLanguageShowsOnTheNextScreen() throws Exception {
        openSettingsFromTheLauncher();
        ListPreference language = screen().findPreference("language_preference");
        language.performClick();
        host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        host.settle();
        assertEquals("ru", ((ListPreference) screen().findPreference("language_preference")).getValue());

        // Going back resumes the launcher, whose labels must now be in Russian. A scheduler opened
        // afterwards must also show Russian day names, so the choice reaches screens created after
        // it.
        host.top().get().onBackPressed();
        host.settle();
        ScanActivity launcher = (ScanActivity) host.top().get();
        assertEquals("Все устройства видны",
                ((TextView) launcher.findViewById(R.id.rssi_filter_seekbar_label_dbm)).getText().toString());
        assertEquals("Фильтр сигнала", ((TextView) launcher.findViewById(R.id.tvFilterRSSI)).getText().toString());
        ActivitySchedulerWeekdays scheduler = host.launch(ActivitySchedulerWeekdays.class, new Intent());
        // The first cell of the first row of table_days holds the first weekday name.
        assertEquals("Понедельник", ((TextView) ((TableRow) ((TableLayout) scheduler.findViewById(R.id.table_days))
                .getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void stealthModeReachesTheConnectedDevice() throws Exception {
        // No settings are preset in this test, so the settings screen works on the device the app
        // connects to here.
        ChargeLimiterDevice device = new ChargeLimiterDevice("Limiter", MAC, -50).inRange();
        host.launch(ScanActivity.class, new Intent(Intent.ACTION_MAIN));
        // Twenty simulated seconds let the scan, the device check and the connection finish,
        // leaving the control screen on top.
        host.advance(Duration.ofSeconds(20));
        ((ControlActivity) host.top().get()).findViewById(R.id.btnSettings).performClick();
        host.settle();

        ((SwitchPreferenceCompat) screen().findPreference("COMPLETE_STEALTH_MODE")).performClick();
        // One second lets the command reach the device. Its "STLH" value of "1" shows the switch
        // was sent, and the check below shows it was also saved.
        host.advance(Duration.ofSeconds(1));
        assertEquals("1", device.value("STLH"));
        assertTrue(new Gson().fromJson(host.app.getSharedPreferences("SettingsManager", 0)
                .getString(MAC, null), SettingsStruct.class).completeDarkMode);
    }
}
