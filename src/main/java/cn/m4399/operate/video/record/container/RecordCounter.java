package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AppContext;

/**
 * How many videos have been recorded in this app, kept across starts.
 */
public final class RecordCounter {
    private RecordCounter() {
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("m4399_record", Context.MODE_PRIVATE);
    }

    public static int getCount() {
        return prefs().getInt("count", 0);
    }

    static void increase() {
        prefs().edit().putInt("count", getCount() + 1).apply();
    }
}
