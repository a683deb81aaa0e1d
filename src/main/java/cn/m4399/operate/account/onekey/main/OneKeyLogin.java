/*
 * Singleton entry point for one-key login. init stores the app info and loads a ClientConfig
 * through the ConfigQueue, then lets ServiceSelector pick and init a LoginImpl. startLogin and
 * queryConfig enqueue callbacks that receive a config result and run select, then preLogin, then
 * login; a failed preLogin advances the config to its next p3rd and retries until none is left.
 * notifyLoginFinished reports each outcome, clears the stored listener and, on errors, empties the
 * queue. The selector's current implementation is shared by these flows and by negotiateAccount.
 */
package cn.m4399.operate.account.onekey.main;

import android.annotation.SuppressLint;
import android.app.Activity;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.AppInfo;
import cn.m4399.operate.HashUtils;
import cn.m4399.operate.LoginError;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.LoginParams;
import cn.m4399.operate.Negotiation;
import cn.m4399.operate.ResultListener;
import cn.m4399.operate.SdkParams;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;

public class OneKeyLogin {
    /**
     * Computed once, when the singleton is built, as the upper-cased hash of that moment's time,
     * so it stays fixed for the process.
     */
    private final String sessionId =
            HashUtils.hash(String.valueOf(System.currentTimeMillis())).toUpperCase();
    private final ConfigQueue taskQueue = new ConfigQueue();
    final ServiceSelector loginImplSelector = new ServiceSelector();
    private final AccountNegotiation negotiation = new AccountNegotiation();
    /**
     * Set by init; isInitialized reads it, and getAppKey throws NullPointerException if called
     * before init.
     */
    private AppInfo appInfo;
    LoginListener loginListener;

    public static OneKeyLogin getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Called after every reported result, so a finished login holds no listener.
     */
    public synchronized void clearLoginListener() {
        loginListener = null;
    }

    public AccountNegotiation getNegotiation() {
        return negotiation;
    }

    /**
     * Without a selected implementation this reports CODE_NOT_INIT with fixed filler strings;
     * otherwise it returns the implementation's own error.
     */
    public LoginError getLoginResult() {
        if (loginImplSelector.getCurrentImpl() != null) {
            return loginImplSelector.getCurrentImpl().getError();
        }

        return new LoginError(LoginCode.CODE_NOT_INIT, "UN", "");
    }

    public boolean isInitialized() {
        return appInfo != null && AppContext.getContext() != null;
    }

    public LoginImpl getLoginImpl() {
        return loginImplSelector.getCurrentImpl();
    }

    public LoginListener getLoginListener() {
        return loginListener;
    }

    public String getSessionId() {
        return sessionId;
    }

    private OneKeyLogin() {
    }

    /**
     * A failed argument check reports through the listener (unless the listener itself is null)
     * and enqueues nothing.
     */
    public void startLogin(Activity activity, LoginListener listener,
                           Negotiation negotiation, LoginParams params) {
        if (!checkArgs(activity, listener, negotiation, params)) {
            return;
        }

        // ConfigLoadCallback carries everything the later select, preLogin and login chain needs,
        // because it runs only when the queue delivers a config result.
        taskQueue.enqueue(new ConfigLoadCallback(this, listener, activity, params, negotiation));
    }

    /**
     * Static so TokenExchanger and callbacks can report without holding an instance. The user
     * passed is always null; successful logins with a user are delivered by TokenExchanger
     * directly.
     */
    public static void notifyLoginFinished(LoginListener listener, long code, String msg) {
        if (listener != null) {
            listener.onLoginFinished(code, msg, null);
            OneKeyLogin oneKeyLogin = OneKeyLogin.getInstance();
            oneKeyLogin.clearLoginListener();
            // Only CODE_LOGIN_OK and CODE_LOGIN_CANCEL keep queued tasks; e.g. checkArgs reporting
            // ARG_ERROR_4 for a null negotiation also clears the queue, dropping other logins
            // still waiting there.
            if (code != LoginCode.CODE_LOGIN_OK && code != LoginCode.CODE_LOGIN_CANCEL) {
                // 出错，立即清理掉注册的任务
                oneKeyLogin.taskQueue.clear();
            }
        } else {
            Logger.error("OnLoginFinishedListener invalid, maybe disposed, " +
                    "error code: %s", code);
        }
    }

    /**
     * sdkParams and appInfo must be non-null, since both are read for the log line. appInfo is
     * stored before loading, so isInitialized can be true while the config or implementation is
     * still pending.
     */
    public void init(SdkParams sdkParams, AppInfo appInfo, final ResultListener listener) {
        this.appInfo = appInfo;
        Logger.info("====== 1.0 Init SDK: %s, %s, %s", getVersion(), sdkParams.getName(),
                appInfo.getAppKey());

        taskQueue.load(new ResultCallback<ClientConfig>() {
            @Override
            public void onResult(AlResult<ClientConfig> result) {
                if (!result.success()) {
                    listener.onResult(result.code(), result.message());
                    return;
                }

                // The listener gets the selector's init result, not the implementation; the
                // selection becomes the current implementation that later logins reuse when the
                // name matches.
                loginImplSelector.select(result.data(), new ServiceSelector.SelectCallback() {
                    @Override
                    public void onSelected(long code, String msg, LoginImpl impl) {
                        listener.onResult(code, msg);
                    }
                });
            }
        });
    }

    public void queryConfig(final ResultListener listener) {
        // A null listener is only logged; nothing is queued.
        if (listener == null) {
            Logger.debug("OnResultListener invalid, error code: %s", LoginCode.ARG_ERROR_2);
        } else if (!isInitialized()) {
            listener.onResult(LoginCode.CODE_NOT_INIT, ResourceUtils.getStringById(
                    ResourceUtils.getStringResId("m4399_login_error_not_init")));
        } else {
            taskQueue.enqueue(new ResultCallback<ClientConfig>() {
                @Override
                public void onResult(AlResult<ClientConfig> result) {
                    if (!result.success()) {
                        listener.onResult(result.code(), result.message());
                        return;
                    }

                    ClientConfig config = result.data();
                    // The config is recycled once, before the retry loop; the loop itself only
                    // advances it with nextP3rd.
                    config.recycle();
                    tryLoginImpls(config, listener);
                }
            });
        }
    }

    /**
     * Each call selects against the config's current p3rd. SelectRetryCallback advances it and
     * calls back here, so the loop ends when hasNextP3rd is false.
     */
    final void tryLoginImpls(ClientConfig config, ResultListener listener) {
        loginImplSelector.select(config, new SelectRetryCallback(this, config, listener));
    }

    /**
     * A NoopNegotiation makes a multi-account reply end as an error in TokenExchanger instead of
     * offering accounts.
     */
    public void login(Activity activity, LoginListener listener, LoginParams params) {
        startLogin(activity, listener, new NoopNegotiation(), params);
    }

    /**
     * Needs an implementation from an earlier selection; otherwise the stored listener gets
     * CODE_EXCHANGE_ERROR. The chosen account id goes to the implementation's selectAccount.
     */
    public void negotiateAccount(AccountInfo account) {
        Logger.verbose("======= Account Negotiation: %s", account);
        if (loginImplSelector.getCurrentImpl() == null) {
            notifyLoginFinished(loginListener, LoginCode.CODE_EXCHANGE_ERROR,
                    ResourceUtils.getStringById(ResourceUtils.getStringResId(
                            "m4399_login_error_object_dead")));
        } else {
            loginImplSelector.getCurrentImpl().selectAccount(account.getId());
        }
    }

    public String getAppKey() {
        return appInfo.getAppKey();
    }

    /**
     * Checks run in this order and stop at the first failure: listener, negotiation, activity,
     * initialization, protocol. Only the null-listener case is silent. params is not null-checked
     * and must be non-null.
     */
    private boolean checkArgs(Activity activity, LoginListener listener,
                              Negotiation negotiation, LoginParams params) {
        if (listener == null) {
            Logger.debug("OnLoginFinishedListener invalid, error code: %s", LoginCode.ARG_ERROR_2);
            return false;
        }

        if (negotiation == null) {
            notifyLoginFinished(listener, LoginCode.ARG_ERROR_4,
                    ResourceUtils.getStringById(ResourceUtils.getStringResId(
                            "m4399_login_error_invalid_negotiation")));
            return false;
        }

        // The activity check comes before the init check because the not-init message is read
        // through activity.getString.
        if (!ActivityChecker.isAlive(activity)) {
            notifyLoginFinished(listener, LoginCode.ARG_ERROR_1,
                    "'activity invalid: null or is finishing");
            return false;
        }

        if (!isInitialized()) {
            notifyLoginFinished(listener, LoginCode.CODE_NOT_INIT,
                    activity.getString(ResourceUtils.getStringResId(
                            "m4399_login_error_not_init")));
            return false;
        }

        // validate returns a string resource id, with 0 meaning valid; the id becomes the message
        // sent with ARG_ERROR_5.
        int errorKey = params.getProtocol().validate();
        if (errorKey != 0) {
            notifyLoginFinished(listener, LoginCode.ARG_ERROR_5, activity.getString(errorKey));
            return false;
        }

        Logger.debug("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    public static String getVersion() {
        return "2.5.0+70";
    }

    /**
     * Drives queryConfig's search across p3rd entries with the same config throughout: a selected
     * implementation goes on to preLogin, a failed selection goes to retryOrFinish, and
     * RetryResultListener sends a failed preLogin there too.
     */
    static class SelectRetryCallback implements ServiceSelector.SelectCallback {
        final OneKeyLogin oneKeyLogin;
        final ClientConfig config;
        final ResultListener listener;

        SelectRetryCallback(OneKeyLogin oneKeyLogin, ClientConfig config,
                            ResultListener listener) {
            this.oneKeyLogin = oneKeyLogin;
            this.config = config;
            this.listener = listener;
        }

        @Override
        public void onSelected(long code, String msg, LoginImpl impl) {
            Logger.verbose("====== 2.0 Login-%s canSupport? %s, %s",
                    impl == null ? "None" : impl.getName(), code, msg);
            // Both CODE_SUCCESS and a non-null implementation are needed to try preLogin;
            // otherwise the failure code is kept for a possible final report.
            if (code == LoginCode.CODE_SUCCESS && impl != null) {
                Logger.error("////// %s cannot supply, has next p3rd? %s",
                        impl.getName(), config.hasNextP3rd());
                impl.preLogin(new RetryResultListener(this));
            } else {
                Logger.error("////// cannot support service, has next p3rd? %s",
                        config.hasNextP3rd());
                retryOrFinish(code, msg);
            }
        }

        /**
         * Each retry advances the config once and starts a new selection, so the listener hears
         * only the last failure; e.g. if hasNextP3rd is true once and then false, the first
         * failure advances the config and only the second reaches the listener.
         */
        final void retryOrFinish(long code, String msg) {
            if (config.hasNextP3rd()) {
                Logger.debug("/=/=/=/======== WARING: retry more p3rd....");
                config.nextP3rd();
                oneKeyLogin.tryLoginImpls(config, listener);
            } else {
                listener.onResult(code, msg);
            }
        }

        static class RetryResultListener implements ResultListener {
            final SelectRetryCallback retryCallback;

            RetryResultListener(SelectRetryCallback retryCallback) {
                this.retryCallback = retryCallback;
            }

            @Override
            public void onResult(long code, String msg) {
                // Success ends the loop with no further retries.
                if (code == LoginCode.CODE_SUCCESS) {
                    retryCallback.listener.onResult(code, msg);
                } else {
                    retryCallback.retryOrFinish(code, msg);
                }
            }
        }
    }

    /**
     * Runs a queued login once the queue returns a config result: a load failure ends the login, a
     * selection without an implementation ends it with the selector's code, and otherwise preLogin
     * and login follow.
     */
    static class ConfigLoadCallback implements ResultCallback<ClientConfig> {
        final OneKeyLogin oneKeyLogin;
        final LoginListener listener;
        final Activity activity;
        final LoginParams params;
        final Negotiation negotiation;

        ConfigLoadCallback(OneKeyLogin oneKeyLogin, LoginListener listener,
                           Activity activity, LoginParams params, Negotiation negotiation) {
            this.oneKeyLogin = oneKeyLogin;
            this.listener = listener;
            this.activity = activity;
            this.params = params;
            this.negotiation = negotiation;
        }

        @Override
        public void onResult(AlResult<ClientConfig> result) {
            if (!result.success()) {
                notifyLoginFinished(listener, result.code(), result.message());
                return;
            }

            oneKeyLogin.loginImplSelector.select(result.data(),
                    (code, msg, loginImpl) -> {
                        if (loginImpl == null) {
                            notifyLoginFinished(listener, code, msg);
                        } else {
                            login(result, activity, loginImpl, oneKeyLogin, params,
                                    listener, negotiation);
                        }
                    });
        }

        private void login(AlResult<ClientConfig> result, Activity
                activity, LoginImpl loginImpl, OneKeyLogin oneKeyLogin, LoginParams
                                   params, LoginListener listener, Negotiation negotiation) {
            // On preLogin failure the same config object is advanced, and then startLogin repeats
            // the argument checks and enqueues a fresh callback, unlike queryConfig's loop, which
            // reselects directly.
            loginImpl.preLogin((code, msg) -> {
                if (code == LoginCode.CODE_SUCCESS) {
                    loginImpl.login(activity, result.data(), params, listener, negotiation);
                } else {
                    if (!result.data().hasNextP3rd()) {
                        notifyLoginFinished(listener, code, msg);
                    } else {
                        Logger.debug("/=/=/=/======== WARING: retry more p3rd....");
                        // Retry if cannot pre login.
                        result.data().nextP3rd();
                        oneKeyLogin.startLogin(activity, listener, negotiation, params);
                    }
                }
            });
        }
    }

    /**
     * The two web login pages the one-key dialog offers besides the one-key button.
     */
    public static class Links {
        public final String firstUrl, secondUrl;

        public Links(String firstUrl, String secondUrl) {
            this.firstUrl = firstUrl;
            this.secondUrl = secondUrl;
        }
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static final class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private final static OneKeyLogin INSTANCE = new OneKeyLogin();
    }
}
