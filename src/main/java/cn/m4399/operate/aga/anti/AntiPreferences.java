/*
 * Keeps one integer count per uid in the private "sdk_anti_module" preferences file. Every helper
 * does nothing, and getCount returns 0, while AppContext has no Context. addCount adds to the
 * stored value, putCount overwrites it, and clearAll wipes the entries of every user.
 */
package cn.m4399.operate.aga.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AppContext;

final class AntiPreferences {

    static int getCount(String uid) {
        final SharedPreferences prefs = prefs();
        return prefs != null ? prefs.getInt(uid, 0) : 0;
    }

    private static SharedPreferences prefs() {
        final Context context = AppContext.getContext();
        return context == null ? null :
                context.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
    }

    /**
     * This is a read-modify-write: with 30 stored and duration 15, 45 is written. apply() saves
     * the change asynchronously.
     */
    static void addCount(String uid, int duration) {
        final SharedPreferences prefs = prefs();
        if (prefs == null) return;

        final int count = prefs.getInt(uid, 0);
        prefs.edit().putInt(uid, count + duration).apply();
    }

    static void putCount(String uid, int duration) {
        final SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().putInt(uid, duration).apply();
    }

    static void clearAll() {
        final SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().clear().apply();
    }
}
