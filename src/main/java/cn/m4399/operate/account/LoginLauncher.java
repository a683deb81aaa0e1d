/*
 * Routes outside callers into LoginController's singleton flows. launch chooses between logging in
 * the given user and the account login by whether the user carries a state, and login starts the
 * switch-user flow. relaunch restarts the account login over the activity AccountManager holds and
 * only logs the outcome.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

/**
 * The entries into LoginController's flows from outside the account package.
 */
public final class LoginLauncher {
    /** The request type of a login started again after a logout. */
    static final int REQUEST_RELAUNCH = 21;

    private LoginLauncher() {
    }

    /**
     * Logs in a stored user (one with a state; an invalid one gets BAD), else starts the account
     * login.
     */
    public static void launch(Activity activity, UserModel user, int request,
                              ResultCallback<UserModel> callback) {
        // An empty or null state leaves nothing to reuse, so the player logs in from scratch.
        if (!TextUtils.isEmpty(user.state)) {
            LoginController.getInstance().startLoginWithUser(activity, user, request, callback);
        } else {
            LoginController.getInstance().startAccountLogin(activity, request, callback);
        }
    }

    /** Lets the player pick another account (request 22: from the user center). */
    public static void login(Activity activity, int request, ResultCallback<UserModel> callback) {
        LoginController.getInstance().startSwitchUser(activity, request, callback);
    }

    /**
     * Starts the account login again over the activity in front; the game hears its user through
     * its switch listener.
     */
    public static void relaunch(Context context) {
        Activity activity = AccountManager.getInstance().getActivity();
        // Without a live activity there is nothing to show the login over, so relaunch gives up
        // after a warning and no login starts.
        if (!ActivityChecker.isAlive(activity)) {
            Logger.warn("No activity to log in again from %s", context);
            return;
        }
        LoginController.getInstance().startAccountLogin(activity, REQUEST_RELAUNCH,
                new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> result) {
                        Logger.info("Login again: %s", result);
                    }
                });
    }
}
