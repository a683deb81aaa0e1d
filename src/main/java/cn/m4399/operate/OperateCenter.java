/*
 * The single object the game talks to. init stores the config and listener and starts
 * AccountManager; login, logout and isLogin hand off to the account side; other SDK code reads the
 * stored config and listener through the getters. init must run first, because getConfig stays
 * null until then.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.account.LogoutHelper;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResultCallback;

/**
 * The SDK's entry: the game calls init once, with its config and its listener.
 */
public class OperateCenter {
    /**
     * Created eagerly when the class loads, so getInstance always returns the same object.
     */
    private static final OperateCenter INSTANCE = new OperateCenter();
    private OperateConfig config;
    private OnInitGlobalListener listener;

    public static OperateCenter getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the SDK: keeps the application context, the config and the listener, and sets the
     * account manager going (activity tracking, server config, udid).
     */
    public void init(Context context, OperateConfig config, OnInitGlobalListener listener) {
        // The config and listener are stored before AccountManager.init runs, so anything that
        // init triggers can already read them through the getters.
        this.config = config;
        this.listener = listener;
        AppContext.setContext(context);
        // AccountManager gets the context passed in, while AppContext was given it just above.
        AccountManager.getInstance().init(context);
    }

    /**
     * Logs in the user stored by the last login, else starts the account login; the callback gets
     * the result (code 16 on success).
     */
    public void login(Activity activity, ResultCallback<UserModel> callback) {
        // The session decides between the stored user and a fresh login; the result only reaches
        // the caller through the callback.
        AccountManager.getInstance().session().login(activity, callback);
    }

    /** Logs the current user out; the game's listener hears it as not from the user center. */
    public void logout() {
        LogoutHelper.logout(false);
    }

    /** Null before init. */
    public OperateConfig getConfig() {
        return config;
    }

    public OnInitGlobalListener getOnInitGlobalListener() {
        return listener;
    }

    /**
     * Answers from the user that AccountManager currently holds, so it turns false as soon as that
     * user is no longer valid.
     */
    public boolean isLogin() {
        return AccountManager.getInstance().getUser().isValid();
    }

    /** Opens the game box app, or its fallback page when it can't be reached. */
    public void startGameBox(Activity activity) {
        // A new launcher is made on each call, so no launch state carries over from one call to
        // the next.
        new GameBoxLauncher().launchGameBox(activity);
    }

    /**
     * The game's listener of account events.
     */
    public interface OnInitGlobalListener {
        /** The user logged out; fromUserCenter as the logout was asked. */
        void onUserAccountLogout(boolean fromUserCenter);

        /**
         * A login asked from a switch (request 22: the user center) ended with this user. Games
         * that don't follow switches need not implement it.
         */
        default void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
        }
    }

    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean success, int resultCode, String msg);
    }
}
