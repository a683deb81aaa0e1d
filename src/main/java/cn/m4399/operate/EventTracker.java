/*
 * Measures one action on the elapsed-time clock, which keeps counting during sleep and ignores
 * changes to the wall clock, and adds the duration to the event before sending it.
 */
package cn.m4399.operate;

import android.os.SystemClock;

/**
 * Times one action from start() to finishAndReport(), which reports it with its duration.
 */
public class EventTracker {
    private final EventBuilder event = new EventBuilder();
    private long startTime;

    /** The app and token the event belongs to. */
    public EventTracker setFilter(String appId, String token) {
        event.build().put("app_id", appId);
        event.build().put("token", token);
        return this;
    }

    public EventTracker setAction(String action) {
        event.action(action);
        return this;
    }

    public EventTracker start() {
        startTime = SystemClock.elapsedRealtime();
        return this;
    }

    public void finishAndReport() {
        // If start() was never called, startTime is 0 and the duration is the whole time since
        // boot.
        event.build().put("duration", String.valueOf(SystemClock.elapsedRealtime() - startTime));
        EventReporter.report(event.build());
    }
}
