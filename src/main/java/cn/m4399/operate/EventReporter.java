/*
 * Passes a finished event map straight to StatReporter, unchanged.
 */
package cn.m4399.operate;

import java.util.Map;

/**
 * Sends events built by EventBuilder to the stat server.
 */
public final class EventReporter {
    private EventReporter() {
    }

    public static void report(Map<String, String> event) {
        StatReporter.send(event);
    }
}
