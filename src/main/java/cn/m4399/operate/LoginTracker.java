/*
 * Reports a "login" event to the stat server through EventBuilder and EventReporter, adding the
 * current user's uid from AccountManager. It keeps no state of its own.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.AccountManager;

/**
 * Counts logins at the stat server.
 */
public final class LoginTracker {
    private LoginTracker() {
    }

    /** Reports a login of the current user. */
    public static void onLogin() {
        EventBuilder event = new EventBuilder().action("login");
        event.build().put("uid", AccountManager.getInstance().getUser().uid);
        EventReporter.report(event.build());
    }
}
