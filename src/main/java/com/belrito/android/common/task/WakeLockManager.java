package com.belrito.android.common.task;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds a partial wake lock for background work.
 */
public class WakeLockManager {

    private final PowerManager.WakeLock wakeLock;

    public WakeLockManager(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "belrito:background");
        wakeLock.setReferenceCounted(false);
    }

    public void requestPartialWakeLock() {
        wakeLock.acquire();
    }

    public void releaseWakeLocks() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
