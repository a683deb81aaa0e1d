/*
 * Wraps private SharedPreferences: the static helpers read and write the SDK's default store,
 * while an instance reads a named one. Every static call opens the store anew through AppContext,
 * and writes use apply, so they return before reaching the disk but are visible to later reads at
 * once.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AppContext;

/**
 * Key-value storage of the SDK in the app's shared preferences: the static methods use the SDK's
 * default store, open(name) a named one.
 */
public class LocalStorage {
    private static final String DEFAULT_STORE = "m4399_operate";
    private final SharedPreferences prefs;

    private LocalStorage(String name) {
        prefs = AppContext.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Each call creates a new wrapper; through this class a named store can only be read.
     */
    public static LocalStorage open(String name) {
        return new LocalStorage(name);
    }

    public String read(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    private static SharedPreferences store() {
        // getSharedPreferences returns the same cached object for a name within the process, so
        // reopening the store on every call stays cheap.
        return new LocalStorage(DEFAULT_STORE).prefs;
    }

    public static String getString(String key, String defValue) {
        return store().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        store().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return store().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        store().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return store().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        store().edit().putInt(key, value).apply();
    }
}
