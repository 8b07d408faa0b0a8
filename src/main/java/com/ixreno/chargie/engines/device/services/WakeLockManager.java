package com.ixreno.chargie.engines.device.services;

import android.content.Context;
import android.os.PowerManager;

/**
 * One process-wide wake lock shared by every caller. A single release ends it for everyone.
 */
public class WakeLockManager {

    private static PowerManager.WakeLock wakeLock;

    /**
     * Checks if the WakeLock is currently held.
     *
     * @return true if the WakeLock is currently held, false otherwise.
     */
    public static boolean isWakeLockHeld() {
        return wakeLock != null && wakeLock.isHeld();
    }

    /**
     * Acquire a WakeLock for the specified context.
     *
     * @param context The context from which the PowerManager is retrieved.
     */
    public static void acquireWakeLock(Context context) {
        // Repeated calls while the lock is held do not extend the 10-minute timeout.
        if (wakeLock != null && wakeLock.isHeld()) {
            return; // WakeLock is already acquired
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Use PARTIAL_WAKE_LOCK to allow the CPU to stay on but allow the screen
        // to turn off automatically if needed.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "App:MyWakeLockTag");
        // Acquire the WakeLock with a timeout of 10 minutes
        wakeLock.acquire(10*60*1000L);
    }

    /**
     * Releases the WakeLock if it is currently held.
     * Call this method when the service is destroyed or no longer needs the CPU to stay on.
     */
    public static void releaseWakeLock() {
        // Once the timeout expires the lock is no longer held, so the field keeps the stale lock
        // until the next acquire replaces it.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
