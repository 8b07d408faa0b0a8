/*
 * Walks the pairing path against simulated limiters. The scan screen shows in-range devices as
 * tiles, and a tap or the automatic check after the scan picks one. As the tests expect, a device
 * is kept only when switching its output with AT+PIO20 and AT+PIO21 changes this phone's power.
 * Scans, retries and timeouts run on simulated time through host.advance. Other tests cover the
 * RSSI filter, the connection-timeout broadcast, factory test mode and direct connection to a
 * saved device.
 */
package com.ixreno.chargie.engines.device;

import static com.ixreno.chargie.engines.device.Pairing.launchScanScreen;
import static com.ixreno.chargie.engines.device.Pairing.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Control.ControlActivity;
import com.ixreno.chargie.activities.Scanner.ScanActivity;
import com.ixreno.chargie.activities.Settings.structures.SettingsManager;
import com.ixreno.chargie.activities.Settings.structures.SettingsStruct;
import com.ixreno.chargie.engines.BLE.BluetoothLe;
import com.ixreno.chargie.engines.device.services.WakeLockManager;
import com.ixreno.chargie.singletons.Variables;
import com.ixreno.chargie.stubs.AndroidHost;
import com.ixreno.chargie.stubs.ChargeLimiterDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 2: scan, RSSI filter, tap a device, device check by power toggling, control screen. */
@RunWith(RobolectricTestRunner.class)
public class DevicePairingTest {
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    @Test
    public void tappedDeviceIsConfirmedAndTheControlScreenOpens() throws Exception {
        // near is stronger but does not power this phone, and the tile order asserted below still
        // puts mine first.
        ChargeLimiterDevice near = new ChargeLimiterDevice("Limiter A", "0C:0A:00:00:00:01", -50).notPoweringThisPhone().inRange();
        ChargeLimiterDevice mine = new ChargeLimiterDevice("Limiter B", "0C:0A:00:00:00:02", -70).inRange();
        ScanActivity screen = launchScanScreen(host);
        assertEquals(Arrays.asList("Limiter B", "Limiter A"), tileNames(screen));

        // Three seconds after the tap, mine must be confirmed and the control screen open. mine
        // must have been sent AT+CAPA?, and near must have received no command at all.
        tile(screen, mine.address).findViewById(R.id.deviceImageView).performClick();
        host.advance(Duration.ofSeconds(3));

        assertTrue(host.top().get() instanceof ControlActivity);
        assertEquals(mine.address, Variables.getInstance().currentDeviceAddress);
        assertTrue(mine.isConnected() && mine.commands().contains("AT+CAPA?"));
        assertTrue(near.commands().isEmpty());
        // the pick ends the scan before its 10 s are up, and with it the wake lock
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertFalse(WakeLockManager.isWakeLockHeld());
    }

    @Test
    public void deviceThatDoesNotSwitchThisPhonesPowerIsRejectedAndTheNextTried() throws Exception {
        ChargeLimiterDevice other = new ChargeLimiterDevice("Limiter A", "0C:0A:00:00:00:01", -50).notPoweringThisPhone().inRange();
        ChargeLimiterDevice mine = new ChargeLimiterDevice("Limiter B", "0C:0A:00:00:00:02", -70).inRange();
        launchScanScreen(host);
        host.advance(Duration.ofSeconds(40)); // the scan ends at 10 s and the stronger one is tried first

        // other was sent AT+PIO20 and then dropped. For mine, AT+PIO20 must come before its last
        // AT+PIO21.
        assertTrue(other.commands().contains("AT+PIO20"));
        assertFalse(other.isConnected());
        List<String> sent = mine.commands();
        assertTrue(sent.indexOf("AT+PIO20") >= 0 && sent.indexOf("AT+PIO20") < sent.lastIndexOf("AT+PIO21"));
        assertEquals(mine.address, Variables.getInstance().currentDeviceAddress);
        assertTrue(host.top().get() instanceof ControlActivity);
    }

    @Test
    public void rssiFilterHidesWeakDevicesFromTheScreenAndTheCheck() throws Exception {
        // With a -70 dBm threshold, weak at -85 falls below it and strong at -60 passes. The label
        // then shows the threshold and the number of hidden devices.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("RSSI_FILTER_VALUE", -70).commit();
        ChargeLimiterDevice weak = new ChargeLimiterDevice("Limiter A", "0C:0A:00:00:00:01", -85).inRange();
        ChargeLimiterDevice strong = new ChargeLimiterDevice("Limiter B", "0C:0A:00:00:00:02", -60).notPoweringThisPhone().inRange();
        ScanActivity screen = launchScanScreen(host);
        assertEquals(Collections.singletonList("Limiter B"), tileNames(screen));
        assertEquals("-70dBm (1 hidden)", ((TextView) screen.findViewById(R.id.rssi_filter_seekbar_label_dbm)).getText().toString());

        host.advance(Duration.ofSeconds(30)); // only the strong one is tried; the weak one powers the phone
        assertTrue(strong.commands().contains("AT+PIO20"));
        assertTrue(weak.commands().isEmpty());
    }

    @Test
    public void connectingToADeviceThatDoesNotAnswerTimesOutAfterItsRetries() throws Exception {
        ChargeLimiterDevice away = new ChargeLimiterDevice("Limiter A", "0C:0A:00:00:00:01", -50); // switched off
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter(BluetoothLe.ACTION_GATT_TIMEOUT));
        // Uses the running BluetoothLe service directly; initialize() comes before connect().
        BluetoothLe ble = host.running(BluetoothLe.class);
        ble.initialize();
        ble.connect(away.address);
        host.advance(Duration.ofSeconds(60)); // 5 s for each of the six attempts, 1 s before each retry
        // Exactly one timeout broadcast is expected after all attempts, not one per attempt.
        assertEquals(Collections.singletonList(BluetoothLe.ACTION_GATT_TIMEOUT), heard);
    }

    @Test
    public void factoryTestModeGoesOnToTheNextDeviceAfterOnePasses() throws Exception {
        // In factory test mode, once passing has been confirmed (AT+PIO21 sent), the check still
        // goes on to next and sends it AT+PIO20.
        Variables.getInstance().factoryTestModeActive = true;
        ChargeLimiterDevice passing = new ChargeLimiterDevice("Limiter A", "0C:0A:00:00:00:01", -50).inRange();
        ChargeLimiterDevice next = new ChargeLimiterDevice("Limiter B", "0C:0A:00:00:00:02", -70).notPoweringThisPhone().inRange();
        launchScanScreen(host);
        host.advance(Duration.ofSeconds(40));
        assertTrue(passing.commands().contains("AT+PIO21") && next.commands().contains("AT+PIO20"));
    }

    @Test
    public void directConnectReachesTheSavedDeviceOnceTheSavedListHasLoaded() throws Exception {
        ChargeLimiterDevice mine = new ChargeLimiterDevice("Limiter B", "0C:0A:00:00:00:02", -70).inRange();
        SettingsStruct saved = new SettingsStruct();
        saved.deviceAddress = mine.address;
        new SettingsManager(host.app).saveSettings(saved);
        // Makes the service connect to the saved address without a tile being tapped.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("CONNECT_DIRECTLY_LAST_DEVICE", true).commit();
        host.settle(); // the service's first try comes before the saved list has loaded
        host.advance(Duration.ofMinutes(6)); // its automatic connection cycle tries again
        assertTrue(mine.isConnected());

        // Command count taken before the refresh. Afterwards mine must still be connected and must
        // have been sent more commands.
        int sent = mine.commands().size();
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("RESTART_SCANNING")); // the scan screen's refresh
        host.advance(Duration.ofSeconds(10));
        assertTrue(mine.isConnected() && mine.commands().size() > sent);
    }

    /**
     * Tile names in grid order, read from each tile's deviceNameTextView.
     */
    private static List<String> tileNames(ScanActivity screen) {
        ViewGroup grid = screen.findViewById(R.id.gridLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.deviceNameTextView)).getText().toString());
        }
        return names;
    }
}
