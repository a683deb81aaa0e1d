package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AppContext;

/**
 * Flags of the SDK's screens (first-time tips and the like), in their own preferences file.
 */
public final class PrefStore {
    private PrefStore() {
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("m4399_pref_store", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
