/*
 * Wipes the stored login in one call: clear overwrites the cached user with an empty UserModel and
 * empties the private "device" preferences.
 */
package cn.m4399.operate.account;

import android.content.Context;

import cn.m4399.operate.UserCache;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppContext;

/**
 * The stored login: the cached user and the "device" store UserSession falls back to.
 */
final class LoginCache {
    private LoginCache() {
    }

    /** Forgets the stored login, so the next start does not log its user in again. */
    static void clear() {
        UserCache.save(new UserModel());
        // apply writes asynchronously, so clear returns before the emptied preferences reach disk.
        AppContext.getContext().getSharedPreferences("device", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
