package com.ixreno.chargie.engines.device;

import android.os.Handler;

import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

public class ConnectedPhonePollEngine {
    private Handler handler;
    private ConnectedPhonePollListener listener;

    private Functions fn = Functions.getInstance();

    private Variables vars = Variables.getInstance();

    interface ConnectedPhonePollListener {
        void onConnectedPhonePollResult(boolean isConnected);
    }

    ConnectedPhonePollEngine(ConnectedPhonePollListener listener) {
        this.listener = listener;

        fn.shout("SEND_STRING","AT+PIO31");  //VOLTAGE POLLING TIME

        fn.shout("SEND_STRING","AT+STAT");   //REQUEST DEVICE STATUS.

        // Handler() binds to the calling thread's looper, so this constructor must run on a thread
        // that has one.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fn.appendLog("ConnectedPhonePollEngine: instantVolts: " + vars.instantVolts);
                // This is read 3 s after polling starts. Only values strictly between 3.0 and 4.9
                // count as connected, so a reading of exactly 3.0 or 4.9 reports disconnected.
                // Polling is switched off afterwards whatever the result.
                if (vars.instantVolts > 3.0f && vars.instantVolts < 4.9) {
                    listener.onConnectedPhonePollResult(true); // User is still connected
                } else {
                    listener.onConnectedPhonePollResult(false); // User has disconnected the phone
                }
                fn.shout("SEND_STRING","AT+PIO30");  //END VOLTAGE POLLING TIME
            }
        }, 3000);
    }
}
