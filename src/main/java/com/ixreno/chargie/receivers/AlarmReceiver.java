package com.ixreno.chargie.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixreno.chargie.activities.Control.ControlEngine;
import com.ixreno.chargie.activities.Control.ControlEngineManager;

/**
 * Passes an alarm to the ControlEngine whose hash code was stored in the intent when the alarm was
 * set.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the hash code of the ControlEngine from the Intent
        int controlEngineHashCode = intent.getIntExtra("controlEngineHashCode", -1);
        ControlEngine controlEngine = getControlEngineInstanceByHashCode(controlEngineHashCode);

        // Check the validity of the ControlEngine object
        if (controlEngine != null) {
            controlEngine.takeChargeAction("AlarmManager");
        }
    }

    /**
     * Retrieves a ControlEngine instance by its hash code.
     *
     * @param hashCode The hash code of the ControlEngine instance.
     * @return The ControlEngine instance, or null if not found.
     */
    private ControlEngine getControlEngineInstanceByHashCode(int hashCode) {
        return ControlEngineManager.getInstance().getControlEngineByHashCode(hashCode);
    }

}
