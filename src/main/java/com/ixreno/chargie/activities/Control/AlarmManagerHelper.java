/*
 * Schedules one exact wake-up broadcast to AlarmReceiver two minutes ahead, carrying the
 * ControlEngine's hash code, the same key ControlEngineManager uses to map engines. alarmManager
 * doubles as a started flag: startAlarm does nothing while it is set, and stopAlarm cancels the
 * alarm and clears it. On Android 12 and later, when exact alarms are not allowed, the user is
 * sent to the permission screen instead.
 */
package com.ixreno.chargie.activities.Control;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.ixreno.chargie.receivers.AlarmReceiver;

public class AlarmManagerHelper {

    /**
     * 2 * 60 * 1000 = 120000 ms.
     */
    private static final int INTERVAL_TWO_MINUTES = 2 * 60 * 1000;
    private final Context mContext;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private final ControlEngine controlEngine;

    public AlarmManagerHelper(Context context, ControlEngine controlEngine) {
        mContext = context;
        this.controlEngine = controlEngine;
    }

    public void startAlarm() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(mContext, AlarmReceiver.class);
            intent.putExtra("controlEngineHashCode", controlEngine.hashCode());
            // Request code 0 with the same intent means every call resolves to one PendingIntent,
            // and FLAG_UPDATE_CURRENT replaces its extras with this engine's hash code.
            alarmIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    scheduleNextAlarm();
                } else {
                    // No alarm is scheduled on this path, so alarmManager is cleared again and the
                    // next startAlarm, once the permission is granted, schedules it.
                    requestExactAlarmPermission();
                    alarmManager = null;
                }
            } else {
                // For older versions, we can just use the regular scheduling
                scheduleNextAlarm();
            }
        }
    }

    private void requestExactAlarmPermission() {
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
        // Needed because the context passed in may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private void scheduleNextAlarm() {
        if (alarmManager != null) {
            long triggerTime = System.currentTimeMillis() + INTERVAL_TWO_MINUTES;
            // A one-shot alarm that may fire even in Doze; it is scheduled only from startAlarm.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
            Log.d("AlarmManagerHelper", "Alarm scheduled with setExactAndAllowWhileIdle");
        }
    }

    public void stopAlarm() {
        if (alarmManager != null) {
            // Cancels by matching the stored PendingIntent, then clears the flag so startAlarm can
            // schedule again.
            alarmManager.cancel(alarmIntent);
            alarmManager = null;
        }
    }
}
