/*
 * Exercises a control session on a paired stub limiter. It covers the seekbar limit, which opens
 * the relay at the limit and closes it again four percent below. It also covers the notification's
 * minus button, alarms keyed by the engine's hash, the temperature cut-off, the manual switch,
 * retries of a switch that fails, and the disconnect and exit dialogs. setUp pairs the device,
 * opens the control screen and waits past the engine's start-up gate. The helpers change the
 * device's level and the screen, then give the engine enough simulated time to react.
 */
package com.ixreno.chargie.activities.Control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Scanner.ScanActivity;
import com.ixreno.chargie.activities.Settings.structures.SettingsManager;
import com.ixreno.chargie.activities.Settings.structures.SettingsStruct;
import com.ixreno.chargie.engines.device.Pairing;
import com.ixreno.chargie.engines.device.services.MainEngineService;
import com.ixreno.chargie.receivers.AlarmReceiver;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;
import com.ixreno.chargie.stubs.AndroidHost;
import com.ixreno.chargie.stubs.ChargeLimiterDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Jobs 3, 4 and 18: a confirmed device's session keeps the charge at the limit, steered by the
 * control screen, the notification and the alarm receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeControlTest {
    private AndroidHost host;
    private ChargeLimiterDevice device;
    private ControlActivity screen;
    /**
     * This is the same Variables singleton the engine reads, so settings changed here take effect
     * in the app.
     */
    private final Variables vars = Variables.getInstance();

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        device = new ChargeLimiterDevice("Limiter B", "0C:0A:00:00:00:02", -70).inRange();
        screen = Pairing.controlScreen(host, device);
        host.advance(Duration.ofSeconds(6)); // the engine's start-up gate opens at 5 s
    }

    @Test
    public void limitIsHeldOnTheRelayAndSaved() throws Exception {
        dragLimitTo(60);
        // Records the status queries sent so far, so the polling during the level steps below can
        // be measured.
        int stats = count("AT+STAT");
        level(59);
        assertTrue(device.relayOn());
        // At 60 the relay opens, and at 57 it stays open. Only at 56, four below the limit, does
        // it close again, as the status text announces.
        level(60);
        assertFalse(device.relayOn());
        assertEquals("Charging paused: battery level. Charging resumes at 56%", text(R.id.tvChargingStatus));
        level(57);
        assertFalse(device.relayOn());
        level(56);
        assertTrue(device.relayOn());
        assertTrue(text(R.id.tvChargingStatus).startsWith("Charging to 60%")); // then the time left, if known
        // The four level steps of 4 s each span 16 s, enough for at least 7 queries at one every 2
        // s.
        assertTrue(count("AT+STAT") >= stats + 7); // asked every 2 s while the screen shows

        AtomicReference<SettingsStruct> saved = new AtomicReference<>();
        // Loads the settings saved for this device's address, and any error fails the test.
        // Settling runs the asynchronous load before the value is read.
        new SettingsManager(host.app).loadSettingsAsync(device.address, new SettingsManager.LoadSettingsCallback() {
            public void onSettingsLoaded(SettingsStruct settings) { saved.set(settings); }
            public void onError(Exception e) { throw new AssertionError(e); }
        });
        host.settle();
        assertEquals(60, saved.get().chargeLimit);
    }

    @Test
    public void notificationMinusLowersTheLimitInForce() throws Exception {
        // At 84 the relay is on, so 84 is below the limit in force. One press of minus brings the
        // limit to 84, which the level already reaches, so the relay opens.
        level(84);
        assertTrue(device.relayOn());
        Notification notification = notification();
        assertEquals(NotificationCompat.PRIORITY_LOW, notification.priority);
        notificationView(notification).findViewById(R.id.button_decrement).performClick();
        host.advance(Duration.ofSeconds(4));

        assertEquals(84, vars.settings.chargeLimit);
        // The notification is fetched again, because the updated one replaces the one read before
        // the click.
        assertEquals("84%", ((TextView) notificationView(notification()).findViewById(R.id.charge_limit)).getText().toString());
        assertFalse(device.relayOn());
    }

    @Test
    public void alarmWithTheEngineHashReRunsTheDecision() throws Exception {
        // Reads the service's private controlEngine field by reflection to get the hash code that
        // the alarm intent must carry.
        Field field = MainEngineService.class.getDeclaredField("controlEngine");
        field.setAccessible(true);
        Object engine = field.get(host.running(MainEngineService.class));
        vars.settings.chargeLimit = 40; // changed behind the engine's back: only a new decision acts on it

        // Hash -1 matches no engine, so the limit of 40 is not applied and the relay stays on.
        host.app.sendBroadcast(new Intent(host.app, AlarmReceiver.class).putExtra("controlEngineHashCode", -1));
        host.advance(Duration.ofSeconds(1));
        assertTrue(device.relayOn());
        System.gc(); // the runtime collects at any time; the engine must stay reachable by its hash
        // With the engine's own hash, the decision runs again and the limit of 40 opens the relay.
        host.app.sendBroadcast(new Intent(host.app, AlarmReceiver.class).putExtra("controlEngineHashCode", engine.hashCode()));
        host.advance(Duration.ofSeconds(1));
        assertFalse(device.relayOn());
    }

    @Test
    public void overTemperaturePausesChargingUntilTheBatteryCools() throws Exception {
        // In imperial units, 61 °C shows as 141 °F, and the threshold shows as 140 °F.
        vars.settings.useMetricSystem = false;
        device.setTemperature(61);
        host.advance(Duration.ofSeconds(3));
        assertFalse(device.relayOn());
        assertEquals("141°F", text(R.id.lblTemperature3));
        assertEquals("Charging paused: exceeded the temperature threshold of 140°F", text(R.id.tvErrorStatus));
        assertEquals("Charging paused: temperature too high. Charging resumes at 81%", text(R.id.tvChargingStatus));

        // Once the battery has cooled to 40 °C, the relay is closed again and the error line is
        // hidden.
        device.setTemperature(40);
        host.advance(Duration.ofSeconds(3));
        assertTrue(device.relayOn());
        assertEquals(View.GONE, screen.findViewById(R.id.tvErrorStatus).getVisibility());
    }

    @Test
    public void manualSwitchKeepsPowerOnPastTheLimitUntilEnded() throws Exception {
        level(85);
        assertFalse(device.relayOn());
        // Turning on MANUAL_SWITCH_ACTIVE overrides the limit. The relay closes at 85, stays
        // closed at 86, and the notification title changes.
        Functions.getInstance().shout("MANUAL_SWITCH_ACTIVE", true);
        host.advance(Duration.ofSeconds(4));
        assertTrue(device.relayOn());
        assertEquals("Manual switch active", notification().extras.getString(Notification.EXTRA_TITLE));
        level(86);
        assertTrue(device.relayOn());

        // Clearing the flag hands control back to the limit, so at 86 the relay opens again.
        Functions.getInstance().shout("MANUAL_SWITCH_ACTIVE", false);
        host.advance(Duration.ofSeconds(4));
        assertFalse(device.relayOn());
    }

    @Test
    public void failedSwitchIsRetriedFourTimesThenReportedAndTheSessionEnds() throws Exception {
        device.notPoweringThisPhone(); // its relay no longer changes this phone's power
        // Commands are counted from here, so only those sent for the switch are compared.
        int sent = device.commands().size();
        dragLimitTo(40);
        host.advance(Duration.ofSeconds(13)); // the switch is checked 4 s after each try
        List<String> switching = new ArrayList<>(device.commands().subList(sent, device.commands().size()));
        switching.removeIf("AT+STAT"::equals);
        // The first attempt sends AT+PIO20, AT+AAUT0 and AT+PIO30, then four retries resend
        // AT+PIO20 alone. Status queries are removed because how many arrive depends on timing.
        assertEquals(List.of("AT+PIO20", "AT+AAUT0", "AT+PIO30", "AT+PIO20", "AT+PIO20", "AT+PIO20", "AT+PIO20"), switching);
        assertTrue(device.isConnected());

        // One more check 4 s later gives up: the error is shown, the session ends and the scan
        // screen comes to the top.
        host.advance(Duration.ofSeconds(4));
        assertEquals("Charging paused: the power switch failed.", text(R.id.tvErrorStatus));
        assertFalse(device.isConnected() || vars.isControlEngineActive);
        assertTrue(host.top().get() instanceof ScanActivity);
    }

    @Test
    public void disconnectAsksFirstThenEndsTheSession() throws Exception {
        screen.findViewById(R.id.disconnectLink).performClick();
        // The negative button keeps the connection, and the session ends only after the positive
        // one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.advance(Duration.ofSeconds(2));
        assertTrue(device.isConnected());

        screen.findViewById(R.id.disconnectLink).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.advance(Duration.ofSeconds(2));
        assertFalse(device.isConnected() || vars.isControlEngineActive);
        assertTrue(host.top().get() instanceof ScanActivity);
    }

    @Test
    public void exitAsksFirstThenStopsTheApp() throws Exception {
        screen.findViewById(R.id.exitAppLink).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(); // no time passes: the launcher screen ends the process 2 s later
        assertFalse(device.isConnected() || vars.isControlEngineActive);
        assertNull(host.running(MainEngineService.class));
        // Exiting also finishes the control screen.
        assertTrue(screen.isFinishing());
    }

    /** Drags the control screen's seekbar to a limit and lets go. */
    private void dragLimitTo(int limit) throws Exception {
        SeekBar bar = screen.findViewById(R.id.seekBar);
        // setProgress does not raise the touch-stop callback, so the screen's listener is called
        // directly to apply the new limit.
        bar.setProgress(limit);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        host.advance(Duration.ofSeconds(4)); // level changes count again 3 s after a limit change
    }

    private void level(int percent) throws Exception {
        // Each level step waits 4 s, longer than the 2 s status polling, so the engine has acted
        // on the new level before the next assertion.
        device.setBatteryLevel(percent);
        host.advance(Duration.ofSeconds(4));
    }

    private int count(String command) {
        return (int) device.commands().stream().filter(command::equals).count();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Notification notification() {
        // Reads the notification posted under id 1, the one these tests inspect.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private View notificationView(Notification notification) {
        // Inflates the notification's RemoteViews into a new FrameLayout, so its buttons and texts
        // can be used like ordinary views.
        return notification.contentView.apply(host.app, new FrameLayout(host.app));
    }
}
