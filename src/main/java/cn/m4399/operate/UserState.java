/*
 * Mirrors the login state into the private "device" SharedPreferences store, so that UserSession
 * can restore a user later when its cache has no state.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AppContext;

/**
 * The login state kept in the "device" store, under the keys UserSession restores a user from
 * when its cache holds no state.
 */
public final class UserState {
    private UserState() {
    }

    /** Writes the user when valid; otherwise empties the store's login keys. */
    public static void update(boolean valid, User user) {
        // An invalid user is replaced by an empty User, so every login key is overwritten with ""
        // rather than removed.
        User kept = valid ? user : new User();
        SharedPreferences.Editor store = AppContext.getContext()
                .getSharedPreferences("device", Context.MODE_PRIVATE).edit();
        // apply writes asynchronously, so a read right after this may still see the old values.
        store.putString("state", kept.state).putString("UID", kept.uid)
                .putString("USER_NAME", kept.name).putString("NICK", kept.nick)
                .putString("access_token", kept.accessToken).putString("bindedphone", kept.phone)
                .apply();
    }
}
