/*
 * Shows one line of large text built from two string extras of the launching Intent, with a prefix
 * picked by the action type; the TextView is the whole screen.
 */
package com.ixreno.chargie.engines.Firebase;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TargetActivity extends AppCompatActivity {

    /**
     * Extra keys a sender must use when building the Intent for this screen.
     */
    public static final String ACTION_TYPE_KEY = "actionType";
    public static final String MESSAGE_KEY = "message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extract the action type and message from the Intent
        String actionType = getIntent().getStringExtra(ACTION_TYPE_KEY);
        String message = getIntent().getStringExtra(MESSAGE_KEY);

        // Display the action type and message
        TextView textView = new TextView(this);
        textView.setTextSize(24);
        // The literal comes first, so a missing actionType falls through to the generic prefix
        // instead of throwing.
        if ("specialOffer".equals(actionType)) {
            textView.setText("Special Offer: " + message);
        } else if ("newsUpdate".equals(actionType)) {
            textView.setText("News Update: " + message);
        } else {
            textView.setText("Message: " + message);
        }

        setContentView(textView);
    }
}
