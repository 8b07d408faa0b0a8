/*
 * Opens TargetActivity as a push would, with an action type and a message as extras, and reads the
 * text of the first view in its content. "specialOffer" gets its own heading, while a null type
 * falls back to "Message".
 */
package com.ixreno.chargie.engines.Firebase;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixreno.chargie.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TargetActivityTest {

    @Test
    public void showsThePushMessageUnderItsHeading() throws Exception {
        AndroidHost host = new AndroidHost();
        host.settle();
        assertEquals("Special Offer: Two for one", shown(host, "specialOffer", "Two for one"));
        assertEquals("Message: Firmware 2 is out", shown(host, null, "Firmware 2 is out"));
    }

    /**
     * Each call launches a new activity. The expected text is the heading and the message joined
     * by ": ".
     */
    private static String shown(AndroidHost host, String actionType, String message) throws Exception {
        Intent push = new Intent(host.app, TargetActivity.class)
                .putExtra(TargetActivity.ACTION_TYPE_KEY, actionType).putExtra(TargetActivity.MESSAGE_KEY, message);
        TargetActivity screen = host.launch(TargetActivity.class, push);
        ViewGroup content = screen.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
