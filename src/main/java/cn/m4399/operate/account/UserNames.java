/*
 * Keeps a comma-joined list of names in LocalStorage, moving each added name to the front without
 * duplicates.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.LocalStorage;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Names of the users who logged in on this device, the latest first, sent with the oauth request
 * so that the login page can offer them.
 */
final class UserNames {
    private static final String KEY_NAMES = "UserNames.KEY_NAMES";

    private UserNames() {
    }

    static void add(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // The new name goes in first, so the LinkedHashSet keeps it at the front and drops its
        // older copy: with "b,a" stored, add("a") saves "a,b".
        Set<String> names = new LinkedHashSet<>();
        names.add(name);
        names.addAll(Arrays.asList(TextUtils.split(joined(), ",")));
        LocalStorage.putString(KEY_NAMES, TextUtils.join(",", names));
    }

    /** Comma-separated; empty when no one has logged in. */
    static String joined() {
        return LocalStorage.getString(KEY_NAMES, "");
    }
}
