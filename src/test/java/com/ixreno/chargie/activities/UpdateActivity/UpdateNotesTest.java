/*
 * Checks the "What's new" dialog of the control screen once the stored version code shows that an
 * older version has run. The notes must appear once when the control screen first opens, not again
 * on returning from settings, and once more on tapping the link. whatsNewShown collects, in
 * showing order, the message of each shown platform AlertDialog with that title, so the list's
 * length counts the showings.
 */
package com.ixreno.chargie.activities.UpdateActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Control.ControlActivity;
import com.ixreno.chargie.activities.Scanner.ScanActivity;
import com.ixreno.chargie.stubs.AndroidHost;
import com.ixreno.chargie.stubs.ChargeLimiterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 13: the "what's new" dialog of the control screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNotesTest {

    private static List<String> whatsNewShown() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // contentEquals is used because the shadow returns the title as a CharSequence.
            if (dialog instanceof AlertDialog && "What's new".contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
            }
        }
        return messages;
    }

    @Test
    public void notesShowOnceAfterAVersionChangeAndFromTheLink() throws Exception {
        AndroidHost host = new AndroidHost();
        // An earlier version of the app has run on this phone.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("first_run", false).putInt("version_code", 0).commit();
        new ChargeLimiterDevice("Limiter", "A4:C1:38:0F:2B:9E", -50).inRange();
        host.settle();
        host.launch(ScanActivity.class, new Intent(Intent.ACTION_MAIN));
        // Lets the scan, the device check and the connection finish so that ControlActivity is on
        // top.
        host.advance(Duration.ofSeconds(20));
        ControlActivity control = (ControlActivity) host.top().get();
        String notes = "New\n\u2022 Charging scheduler with top-up and overnight levels.\n"
                + "\u2022 Russian language option in Settings.\n\nFixes\n\u2022 More reliable reconnection to the last device.\n\n";
        assertEquals(List.of(notes), whatsNewShown());

        control.findViewById(R.id.btnSettings).performClick();
        host.settle();
        // Back from settings resumes the same control screen, which must not show the notes a
        // second time.
        host.top().get().onBackPressed();
        host.settle();
        assertEquals(1, whatsNewShown().size());

        control.findViewById(R.id.tvWhatsNewLink).performClick();
        assertEquals(List.of(notes, notes), whatsNewShown());
    }
}
