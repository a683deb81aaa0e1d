/*
 * Stores the last UserModel as JSON under one LocalStorage key and rebuilds it by reflection on
 * load.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last user, kept in local storage between runs.
 */
public final class UserCache {
    private static final String KEY_USER = "UserCache.KEY_USER";

    private UserCache() {
    }

    /** The stored user, or an empty one when none is stored. */
    public static <T extends UserModel> T load(Class<T> type) {
        try {
            // The type needs an accessible no-argument constructor; without one, load throws
            // IllegalStateException.
            T user = type.newInstance();
            // With nothing stored, "{}" is parsed, which gives the empty user.
            user.parse(new JSONObject(LocalStorage.getString(KEY_USER, "{}")));
            return user;
        } catch (ReflectiveOperationException | JSONException e) {
            // Reflection and JSON failures are rethrown unchecked, so callers get either a user or
            // an exception, never null.
            throw new IllegalStateException(e);
        }
    }

    public static void save(UserModel user) {
        // Overwrites whatever was stored before, so only one user is ever kept.
        LocalStorage.putString(KEY_USER, user.toJson().toString());
    }
}
