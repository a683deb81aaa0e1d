/*
 * Remembers when the player last touched one of the SDK's own windows.
 */
package cn.m4399.operate.provider;

import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * The player's touches on the SDK's own windows (the loading dialog, the user center), which the
 * game's activity never sees.
 */
public class TouchTracker {
    private long lastTouch;

    /** Counts the player as present from now, e.g. when one of those windows opens or closes. */
    public void start() {
        lastTouch = SystemClock.uptimeMillis();
    }

    public void onTouch(MotionEvent event) {
        // A MotionEvent's time uses the same uptimeMillis time base as start, so both kinds of
        // update can be compared.
        lastTouch = event.getEventTime();
    }
}
