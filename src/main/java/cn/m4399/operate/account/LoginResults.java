/*
 * Decides whether a server answer lets the login continue: the answer must report success and also
 * carry one of the three accepted codes.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.AlResult;

/**
 * What the account's servers answer when a login may go on.
 */
public final class LoginResults {
    private LoginResults() {
    }

    /** The success codes that the login flow maps to one (0, 100 and 200), on a good answer. */
    public static boolean isSuccess(AlResult<?> result) {
        int code = result.code();
        // A failed answer with code 0 still gives false.
        return result.success() && (code == 0 || code == 100 || code == 200);
    }
}
