/*
 * Only logs whether the login was valid; the user argument is not used.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Logger;

/**
 * Announces a login that passed the anti-addiction check at login.
 */
public final class LoginNotifier {
    private LoginNotifier() {
    }

    public static void notifyLogin(boolean valid, User user) {
        Logger.debug("login notified, valid=%s", valid);
    }
}
