package cn.m4399.operate;

import cn.m4399.operate.support.Logger;

/**
 * Announces a login that passed the anti-addiction check at login, and keeps it as the last one.
 */
public final class LoginNotifier {
    static boolean valid;
    static User user;

    private LoginNotifier() {
    }

    public static void notifyLogin(boolean valid, User user) {
        LoginNotifier.valid = valid;
        LoginNotifier.user = user;
        Logger.debug("login notified, valid=%s", valid);
    }
}
