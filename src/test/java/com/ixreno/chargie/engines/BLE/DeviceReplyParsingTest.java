/*
 * Feeds raw reply strings to BLEResponseProcessor and checks what it passes on. That includes
 * local broadcasts for the hardware limiter screen and ADC readings, and calibration rows kept in
 * Variables. The receiver registered in setUp records each broadcast as "prefix payload", or as
 * "action value" when the prefix extra is absent. The last test bypasses the processor and sends
 * replies straight to ActivityHardwareLimiter to check how that screen reads them.
 */
package com.ixreno.chargie.engines.BLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.HardwareLimiter.ActivityHardwareLimiter;
import com.ixreno.chargie.activities.HardwareLimiter.ActivityHardwareLimiterConstants;
import com.ixreno.chargie.singletons.Variables;
import com.ixreno.chargie.stubs.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The device replies the limiter screen and the calibration editor rest on. */
@RunWith(RobolectricTestRunner.class)
public class DeviceReplyParsingTest {
    private AndroidHost host;
    private BLEResponseProcessor processor;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // The listener's methods are empty because these tests watch only broadcasts and
        // Variables.
        processor = new BLEResponseProcessor(host.app, new BLEResponseProcessor.ResponseProcessorListener() {
            public void takeChargeActionNeeded(String command) {}
            public void onStealthModeReceived(boolean isEnabled) {}
            public void disconnectRequested() {}
            public void numbRequestCallback(String msg, int seconds) {}
        });
        IntentFilter filter = new IntentFilter(ActivityHardwareLimiterConstants.AT_RESPONSE_RECEIVED);
        filter.addAction("UPDATEADCVOLT");
        filter.addAction("UPDATEADCAMP");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // AT replies carry a command-prefix extra; the ADC updates carry none, so their
                // action name is used instead and their "value" extra is read.
                String prefix = intent.getStringExtra(ActivityHardwareLimiterConstants.EXTRA_COMMAND_PREFIX);
                heard.add((prefix != null ? prefix : intent.getAction()) + " " + intent.getStringExtra(
                        prefix != null ? ActivityHardwareLimiterConstants.EXTRA_RESPONSE_PAYLOAD : "value"));
            }
        }, filter);
    }

    @Test
    public void okRepliesAreHandedOnWholeForHwsmAndAsTheirValueOtherwise() throws Exception {
        // As asserted below, HWSM is passed on whole with its "OK+" part, while the other OK
        // replies pass on only what follows the colon. The single RR+ADCX reply splits into a volt
        // broadcast of 1044 and an amp broadcast of 1229.
        for (String reply : new String[]{"OK+HWSM:20", "OK+AUTO:1", "OK+THLD:7.5,4.0", "OK+RTRY:90", "RR+ADCX:1044,1229"}) {
            processor.processResponse(reply);
        }
        // Local broadcasts are delivered on the main looper, so the host settles before the list
        // is read.
        host.settle();
        assertEquals(Arrays.asList("HWSM OK+HWSM:20", "AUTO 1", "THLD 7.5,4.0", "RTRY 90",
                "UPDATEADCVOLT 1044", "UPDATEADCAMP 1229"), heard);
    }

    @Test
    public void calibrationRowsFillTheTableAndItsEndStartsTheNext() throws Exception {
        // OK+VCAL ends a table, so the RR+VCAL row after it starts a new one. Only the 4000,19800
        // row remains, stored as a map with "adc" and "value" keys.
        for (String reply : new String[]{"RR+VCAL:0,0", "RR+VCAL:4095,20000", "OK+VCAL:x", "RR+VCAL:4000,19800"}) {
            processor.processResponse(reply);
        }
        // Read without settling, since the rows are stored while the replies are processed.
        assertEquals(1, Variables.getInstance().adcVoltValueArray.size());
        assertEquals(4000, (int) Variables.getInstance().adcVoltValueArray.get(0).get("adc"));
        assertEquals(19800, (int) Variables.getInstance().adcVoltValueArray.get(0).get("value"));
    }

    @Test
    public void limiterScreenReadsItsRepliesAndIgnoresMalformedOnes() throws Exception {
        Activity screen = host.launch(ActivityHardwareLimiter.class, new Intent(host.app, ActivityHardwareLimiter.class));
        // HWSM 0 and then 60: the later, nonzero reply leaves the basic switch on.
        reply("HWSM", "OK+HWSM:0");
        reply("HWSM", "OK+HWSM:60");
        // "ON" is not the numeric form AUTO replies take ("1" above), and the smart switch stays
        // off.
        reply("AUTO", "ON");
        reply("THLD", "2.5,0.0");
        // A THLD payload with one value is ignored, so the cutoff still shows the 2.5 W from the
        // reply before it. RTRY 0 is shown as "Disabled".
        reply("THLD", "9.0");
        reply("RTRY", "0");
        assertTrue(((CompoundButton) screen.findViewById(R.id.sw_basic_enable)).isChecked());
        assertFalse(((CompoundButton) screen.findViewById(R.id.sw_smart_enable)).isChecked());
        assertFalse(((CompoundButton) screen.findViewById(R.id.sw_force_active)).isChecked());
        assertEquals("2.5 W", ((TextView) screen.findViewById(R.id.tvCutoffVal)).getText().toString());
        assertEquals("Disabled", ((TextView) screen.findViewById(R.id.tvRetryVal)).getText().toString());
    }

    /**
     * Sends the broadcast the processor would send for an AT reply, then settles so the screen
     * handles it before the next one.
     */
    private void reply(String prefix, String payload) throws Exception {
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(ActivityHardwareLimiterConstants.AT_RESPONSE_RECEIVED)
                .putExtra(ActivityHardwareLimiterConstants.EXTRA_COMMAND_PREFIX, prefix)
                .putExtra(ActivityHardwareLimiterConstants.EXTRA_RESPONSE_PAYLOAD, payload));
        host.settle();
    }
}
