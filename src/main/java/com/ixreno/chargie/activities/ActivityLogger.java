/*
 * Shows the app's stored log in a scrolling text view, and lets the user mail it, clear it and
 * switch logging on or off. onCreate reads the log on a one-shot background HandlerThread into the
 * shared AppState.logContent. It then calls BleController.sendBooleanCommand with the UPDATELOG
 * action. logReceiver, registered for that same action, copies logContent into logText and scrolls
 * to the end when autoScroll is set. The reader, the receiver, the buttons and onDestroy all read
 * or reset logContent, and onDestroy empties it and unregisters the receiver.
 */
package com.ixreno.chargie.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixreno.chargie.R;
import com.ixreno.chargie.singletons.AppState;
import com.ixreno.chargie.singletons.BleController;

public class ActivityLogger extends AppCompatActivity {
    private Context context;
    private BleController bleController;
    private AppState appState;
    TextView logText;
    
    /**
     * Upper-cases the first letter at the start and after each whitespace, leaving every other
     * character as is, so "maker m2 pro" becomes "Maker M2 Pro". A non-letter does not use up the
     * pending capital, so "(ab cd" gives "(Ab Cd". Null or empty input is returned unchanged.
     */
    private String capitalizeWords(String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }
        char[] arr = string.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * Whether each UPDATELOG refresh scrolls to the bottom; it starts true and follows the
     * autoScroll checkbox.
     */
    boolean autoScroll = true;

	// get device's friendly name
	private String deviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    // The prefix test is case-sensitive. Manufacturer "maker" with model "maker m2" yields
	    // "Maker M2". Model "m2" yields "Maker m2", because the else branch capitalizes only the
	    // manufacturer.
	    if (model.startsWith(manufacturer)) {
	        return capitalizeWords(model);
	    } else {
	        return capitalizeWords(manufacturer) + " " + model;
	    }
	}

    private BroadcastReceiver logReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            // Only UPDATELOG is handled, matching createLogFilter. The text comes from
            // AppState.logContent, which the background read in onCreate fills before asking for
            // this update.
            switch (action) {
                case "UPDATELOG":
                    logText.setText(appState.logContent);
                    if (autoScroll) {
                        ScrollView scroller = findViewById(R.id.scroller);
                        scroller.fullScroll(View.FOCUS_DOWN);
                    }
                    break;
            }
        }
    };

    /**
     * Builds the filter for logReceiver from the actions array. A new case in the receiver's
     * switch also needs its action listed here, or that broadcast never reaches the receiver.
     */
    private IntentFilter createLogFilter() {
        final IntentFilter filter = new IntentFilter();

        final String[] actions = {
                "UPDATELOG",
        };
        for (int i = 0; i < actions.length; i++) {
            filter.addAction(actions[i]);
        }
        return filter;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    context = this;
	    appState = AppState.getInstance();
        bleController = BleController.getInstance();

	    setContentView(R.layout.log);
        logText = findViewById(R.id.logText);
        logText.setMovementMethod(new ScrollingMovementMethod());

	    
	    // enable ActionBar app icon to behave as action to go back
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // read log in background and populate logText view
        HandlerThread thread = new HandlerThread("logLoadThread");
        thread.start();
        // Create a new Handler instance
        final Handler handler = new Handler(thread.getLooper());

        // Placeholder shown until the UPDATELOG refresh replaces it with the loaded text.
        logText.setText("Loading, please wait...");
        bleController.setServiceActive(false);
        // The stored log is read off the UI thread into AppState.logContent. The refresh is then
        // requested through sendBooleanCommand, and the thread ends with quitSafely, so it serves
        // this single task.
        handler.post(new Runnable() {
            public void run() {
                appState.logContent = bleController.readLog(context);
                bleController.sendBooleanCommand("UPDATELOG", "value", true);
                thread.quitSafely();
            }
        });

        // show message if log is empty
        if (appState.logContent.equals("")) {
            logText.setText("Log empty or disabled\nTap 'Enable' below and come back later");
        }

        // Receive UI activity messages
        try {
            // Any Throwable from registration is caught and only reported through logError, so
            // onCreate carries on.
            registerReceiver(logReceiver, createLogFilter());
        } catch (Throwable t) {
            bleController.logError("error: mGeneralChannelReceiver already registered");
        }

        // send log by email button
        final Button btnSendDev = findViewById(R.id.btnSendDev);
        btnSendDev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the whole in-memory log as the mail body, with deviceName() in the
                // subject. The message/rfc822 type and the chooser let the user pick a mail app,
                // and a toast covers the case where no app can take the intent.
                Intent intent =new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "user log " + deviceName());
                intent.putExtra(android.content.Intent.EXTRA_TEXT, appState.logContent);
                try {
                    startActivity(Intent.createChooser(intent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // enable logging
        final CheckBox box = findViewById(R.id.logEnabled);
        // The checkbox mirrors AppState.loggingEnabled when the screen opens.
        box.setChecked(appState.loggingEnabled);


        // set listener for check box
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking also empties the in-memory log, but unlike the Clear button it does
                // not call bleController.clearLog.
                appState.loggingEnabled = box.isChecked();
                if (!appState.loggingEnabled) {
                    appState.logContent = "";
                }
            }
        });

        // auto scroll log
        final CheckBox autoScrollBox = findViewById(R.id.autoScroll);
        autoScrollBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoScroll = autoScrollBox.isChecked();
            }
        });

        // Clear log
        final Button btnClearLog = findViewById(R.id.btnClearLog);
        btnClearLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored log through bleController, then the shared copy and the view,
                // so the email button and the screen both see an empty log.
                bleController.clearLog(context);
                appState.logContent = "";
                logText.setText(appState.logContent);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Emptying the shared buffer means the next ActivityLogger starts with an empty
        // logContent. The receiver registered in onCreate is released before super.onDestroy.
        appState.logContent = "";
        unregisterReceiver(logReceiver);
        super.onDestroy();
    }


    // close activity when ActionBar app icon is tapped
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    final int itemId = item.getItemId();
	    // Only the Up arrow is acted on, yet true is returned for every item, marking all of them
	    // handled.
	    if (itemId == android.R.id.home) {
	        this.finish();
	    } 
	    return true;
	}


}
