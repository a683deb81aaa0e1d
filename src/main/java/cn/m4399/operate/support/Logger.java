/*
 * Sends all of the SDK's log lines to android.util.Log under one tag, with one method per level,
 * each building its text through the shared format helper.
 */
package cn.m4399.operate.support;

import android.util.Log;

/**
 * The SDK's log, under one tag. The formatting methods take String.format patterns.
 */
public final class Logger {
    private static final String TAG = "m4399_operate";

    private Logger() {
    }

    public static void verbose(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is logged as it is, so a literal '%' in a plain message does
        // not make String.format throw.
        return args.length == 0 ? format : String.format(format, args);
    }
}
