/*
 * Turns notification button actions into named broadcasts sent through fn.shout. An unknown or
 * null action matches no branch and is ignored.
 */
package com.ixreno.chargie.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

public class NotificationActionReceiver extends BroadcastReceiver {
    Functions fn = Functions.getInstance();
    Variables vars = Variables.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if ("com.ixreno.chargie.ACTION_INCREMENT_CHARGE_LIMIT".equals(action)) {
            // The new limit is the current setting plus one, for example 80 becomes 81. No bound
            // is applied here.
            fn.shout("CHARGE_LIMIT", vars.settings.chargeLimit + 1);
        } else if("com.ixreno.chargie.ACTION_DECREMENT_CHARGE_LIMIT".equals(action)) {
            // The same applies downward: 80 becomes 79, again with no bound applied.
            fn.shout("CHARGE_LIMIT", vars.settings.chargeLimit - 1);
        } else if ("com.ixreno.chargie.DISCONNECT_NOTIFICATION".equals(action)) {
            fn.shout("DISCONNECT", true);
        } else if ("com.ixreno.chargie.ACTION_TOP_UP_NOW".equals(action)) {
            fn.shout("START_TOP_UP_NOW", true);
        } else if ("com.ixreno.chargie.ACTION_FULL_TANK".equals(action)) {
            fn.shout("START_TOP_UP_100W", true);
        }

    }
}
