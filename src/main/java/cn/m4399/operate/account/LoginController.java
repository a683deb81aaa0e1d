/*
 * A single shared Observable that runs account login, account switching and login with a given
 * user. startAccountLogin, startSwitchUser and startLoginWithUser store the activity, request type
 * and callback in shared fields, then fetch oauth data through OauthRequest and pick a route: save
 * a user that is already valid, open a relay activity or fallback page, show a quick login dialog
 * through OauthResultCallback, or open a login web page. Oauth results with a valid user reach
 * finishOauthLogin, then handleLoginResult, which saves the user and runs the identity check
 * before bindPhoneIfNeeded, the switch report, the greeting and the notice refresh.
 * notifyLoginResult gives one mapped result to the stored callback, clears it and notifies
 * observers. Because all flows share these fields, starting a new flow overwrites the callback and
 * activity of one still running.
 */
package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.FallbackPages;
import cn.m4399.operate.IdCardStatus;
import cn.m4399.operate.LocalStorage;
import cn.m4399.operate.LoginGuard;
import cn.m4399.operate.LoginTracker;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.UserState;
import cn.m4399.operate.account.notice.NoticeCenter;
import cn.m4399.operate.component.BannerWindow;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Drives the account login, switch and phone binding flows and notifies observers of the
 * logged in user.
 */
class LoginController extends Observable {
    /**
     * Endpoint queried by requestLabelIndex.
     */
    private static final String LABEL_INDEX_URL = "https://m.sdkapi.example/openapiv2/label-index.html";
    /**
     * LocalStorage flag read by isQuickLoginEnabled and set to false by disableQuickLogin; an
     * unset flag counts as true.
     */
    private static final String QUICK_LOGIN_KEY = "Login.KEY_USE_QUICK_LOGIN";

    /**
     * Created eagerly; every flow runs on this one instance and its fields.
     */
    private static final LoginController INSTANCE = new LoginController();

    /**
     * Successful result kept by handleLoginResult so bindPhoneIfNeeded can deliver it once the
     * phone and switch checks finish.
     */
    private AlResult<UserModel> lastResult;

    /** The user current before the last login; a switch logs it out once the login is through. */
    private UserModel previousUser;

    /**
     * Weak so that a pending network callback does not hold a closed activity; each start method
     * replaces it, and the phone, guard and greeting steps read it later.
     */
    private WeakReference<Activity> activityRef;
    /**
     * bindPhoneIfNeeded uses it to decide whether the replaced user is logged out and the game
     * told of a switch.
     */
    private int requestType;
    /**
     * Title of the login web page; only the account login and switch flows set it, so
     * startLoginWithUser keeps the value of the flow before it.
     */
    private int titleRes;

    /**
     * Nulled by notifyLoginResult after one delivery, so any later result only logs a warning.
     */
    private ResultCallback<UserModel> callback;
    // Set once the login callback has been delivered.
    private boolean callbackDelivered;

    /**
     * True when the stored login source is phone or quick, otherwise the flag decides; for example
     * source phone with the flag false still gives true.
     */
    boolean isQuickLoginEnabled() {
        String source = LocalStorage.getString("key_login_type", "4399");
        return "phone".equals(source) || "quick".equals(source)
            || LocalStorage.getBoolean(QUICK_LOGIN_KEY, true);
    }

    static LoginController getInstance() {
        return INSTANCE;
    }

    /**
     * Failures go straight to the callback. On success the user becomes current, token
     * verification is reset and the login tracked before the identity branch chooses when the
     * phone step runs.
     */
    private void handleLoginResult(AlResult<UserModel> result) {
        if (!result.success()) {
            notifyLoginResult(result);
            return;
        }
        final UserModel user = result.data();
        lastResult = result;

        // Read before saveUser so it still holds the account being replaced.
        previousUser = AccountManager.getInstance().getUser();
        saveUser(user);
        TokenVerifier.reset();
        LoginTracker.onLogin();

        // Check if need user to bind a phone.
        if ((user.idCardState == 3
            || user.idCardState == 4)
            && user.validateState == 1) {
            // For these id card and validation states the identity check is skipped: the phone
            // step starts at once and the user is marked verified.
            bindPhoneIfNeeded();
            AccountManager.getInstance().identity().setVerified(true);
        } else {
            // Otherwise the user starts unverified and the phone step waits for the asynchronous
            // identity check; a result with a notice only shows its message, and any other result
            // that has not passed stops the flow here.
            AccountManager.getInstance().identity().setVerified(false);
            AccountManager.getInstance().identity()
                .check(user,
                    new ResultCallback<IdCardStatus>() {
                        @Override
                        public void onResult(AlResult<IdCardStatus> result) {
                            if (IdCardResults.hasNotice(result)) {
                                Toaster.show(result.message());
                            } else if (IdCardResults.isPassed(result)) {
                                bindPhoneIfNeeded();
                            }
                        }
                    });
        }
    }

    /**
     * Resets the delivery flag and stores the activity, request type, switch title and callback
     * before choosing a route. A forced relay uses the relay activity when it is available, or
     * else a fallback page; without forcing, the relay is used only when it is available and
     * preferred. The remaining route shows a progress dialog, which quick login or the web page
     * dismisses when it finishes.
     */
    void startSwitchUser(
            final Activity activity, int requestType,
            ResultCallback<UserModel> callback) {
        callbackDelivered = false;
        activityRef = new WeakReference<>(activity);

        this.requestType = requestType;
        this.titleRes = ResourceUtils.getStringResId("m4399_ope_account_switch");
        this.callback = callback;

        if (AccountManager.getInstance().getServerConfig().login.forceGameBox) {
            if (ActivityChecker.canUseGameBox()) {
                startOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                new FallbackPages().open(
                        activity, FallbackPages.pages().switchUser,
                        false);
            }
        } else {
            if (ActivityChecker.canUseGameBox()
                    && AccountManager.getInstance().getServerConfig().login.preferGameBox) {
                startOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                final Dialog dialog = ProgressDialog.show(activity,
                                ResourceUtils.getStringResId("m4399_ope_loading"));
                final OauthRequest oauthRequest = new OauthRequest();
                // false leaves the current user's state out of the request, unlike
                // startAccountLogin.
                oauthRequest
                    .requestOauthWithUsers(false, new ResultCallback<OauthModel>() {
                        @Override
                        public void onResult(AlResult<OauthModel> result) {
                            if (result.success()) {
                                OauthModel oauth = result.data();
                                if (isQuickLoginEnabled()) {
                                    startOnekeyLogin(activity, dialog, oauthRequest, oauth);
                                } else {
                                    loginWithUrls(
                                        activity, dialog, oauth.webMainUrl,
                                        oauth.webBackupUrl, oauthRequest);
                                }
                            } else {
                                // On failure the oauth result is wrapped as a user result and the
                                // dialog closed.
                                notifyLoginResult(new AlResult<UserModel>(result));
                                dismissDialog(activity, dialog);
                            }
                        }
                    });
            }
        }
    }

    /**
     * Opens OperateActivity hosting GameBoxFragment in a translucent theme, passing the switch or
     * oauth action as an extra.
     */
    private void startOauthActivity(final Activity activity, final String action) {
        AbsActivity.with(activity, OperateActivity.class)
            .fragment(GameBoxFragment.class)
            .extra("LoginRelayFragment.KEY_ACTION_OAUTH", action)
            .theme(ResourceUtils.getStyleResId("m4399.Operate.Theme.Activity.Translucent"))
            .start();
    }

    /**
     * Asks for the label index for this device and the current user's state under a fixed window
     * key; the parsed LabelIndexState goes straight to the caller, and no field here changes.
     */
    void requestLabelIndex(ResultCallback<LabelIndexState> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", AccountManager.getInstance().getDeviceId());
        params.put("state", AccountManager.getInstance().getUser().state);
        params.put("key", "sdk_login_window");
        HttpClient
            .create().url(LABEL_INDEX_URL).params(params).request(LabelIndexState.class, callback);
    }

    /**
     * Shows the progress dialog, then requests oauth data that includes the current user's state.
     * A valid user is saved at once; otherwise the same forced relay, preferred relay, quick login
     * or web routes as a switch apply. The relay and fallback branches dismiss the dialog here,
     * while quick login and the web page dismiss it when they finish.
     */
    void startAccountLogin(final Activity activity, int requestType,
            ResultCallback<UserModel> callback) {
        callbackDelivered = false;
        activityRef = new WeakReference<>(activity);

        this.requestType = requestType;
        this.titleRes = ResourceUtils.getStringResId("m4399_ope_account_login");
        this.callback = callback;

        // show dialog
        final Dialog dialog = ProgressDialog.show(activity,
                                ResourceUtils.getStringResId("m4399_ope_loading"));
        final OauthRequest oauthRequest = new OauthRequest();
        oauthRequest
            .requestOauthWithUsers(true, new ResultCallback<OauthModel>() {
                @Override
                public void onResult(AlResult<OauthModel> result) {
                    if (!result.success()) {
                        // Report the failure and hide the progress.
                        notifyLoginResult(new AlResult<UserModel>(result));
                        dismissDialog(activity, dialog);
                        return;
                    }
                    // Confirm if the user is valid.
                    OauthModel oauthModel = result.data();
                    if (oauthModel.userValid()) {
                        // The rebuilt result keeps the success flag, message and data but carries
                        // code 20, one of the codes notifyLoginResult passes through unchanged.
                        saveOauthUser(
                            new AlResult<>(
                                20, result.success(),
                                result.message(), result.data()));
                        dismissDialog(activity, dialog);
                    } else if (AccountManager.getInstance().getServerConfig().login.forceGameBox) {
                        if (ActivityChecker.canUseGameBox()) {
                            startOauthActivity(activity, "com.m4399.gamecenter.action.OAUTH");
                        } else {
                            new FallbackPages().open(
                                    activity, FallbackPages.pages().login,
                                    false);
                        }
                        dismissDialog(activity, dialog);
                    } else if (ActivityChecker.canUseGameBox()
                            && AccountManager.getInstance().getServerConfig().login.preferGameBox) {
                        startOauthActivity(activity, "com.m4399.gamecenter.action.OAUTH");
                        dismissDialog(activity, dialog);
                    } else {
                        if (isQuickLoginEnabled()) {
                            startOnekeyLogin(activity, dialog, oauthRequest, oauthModel);
                        } else {
                            loginWithUrls(
                                activity, dialog, oauthModel.webMainUrl,
                                oauthModel.webBackupUrl, oauthRequest);
                        }
                    }
                }
            });
    }

    /**
     * A present oauth model with a valid user goes on to finishOauthLogin; otherwise the current
     * user is logged out without clearing the cache and the failure is reported with an empty
     * UserModel.
     */
    void saveOauthUser(AlResult<OauthModel> result) {
        OauthModel oauth = result.data();
        if (oauth != null && oauth.userModel.isValid()) {
            finishOauthLogin(oauth);
        } else {
            LogoutHelper.logoutUser(AccountManager.getInstance().getUser(), false);
            notifyLoginResult(new AlResult<>(result, new UserModel()));
        }
    }

    /**
     * The OauthResultCallback carries the dialog, oauth data and request, so a failed prepare can
     * fall back to loginWithUrls.
     */
    private void startOnekeyLogin(
            final Activity activity, final Dialog dialog, final OauthRequest oauthRequest,
            final OauthModel oauth) {
        callbackDelivered = false;
        final OauthDialogHelper dialogHelper = new OauthDialogHelper();
        dialogHelper.prepare(
            new OauthResultCallback(this, dialogHelper, activity, dialog, oauth, oauthRequest));
    }

    /**
     * Uses the title set by the last account login or switch; opened both for a validated URL and
     * for links clicked in the quick login dialog.
     */
    final void openLoginWeb(Activity activity, String url) {
        HtmlFragment
            .builder().fragment(LoginWebFragment.class)
            .title(titleRes)
            .url(url)
            .start(activity, OperateActivity.class);
    }

    /**
     * Asks the user to bind a phone, then finishes the login once the follow-up check passes.
     */
    void bindPhoneIfNeeded() {
        // Without a live activity the phone step and everything after it, including the callback,
        // the switch report and the greeting, is skipped.
        if (!ActivityChecker.isAlive(activityRef.get())) {
            Logger.warn("Activity not valid, ignore bind phone operation...");
            return;
        }
        LoginBindPhone.show(activityRef.get(), new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // A failed bind ends the flow; only a success carrying CODE_OK goes on to the
                // account switch guard.
                if (!result.success()) {
                    return;
                }
                if (result.code() == AlResult.CODE_OK) {
                    checkAccountSwitch(new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                            // callbackDelivered keeps this from reporting again once
                            // notifyLoginResult has already run since the flow started.
                            if (result.success() && !callbackDelivered) {
                                UserModel user = AccountManager.getInstance().getUser();
                                UserState.update(user.isValid(), user.toUser());
                                // These request types log out the previous user without clearing
                                // the cache and report the switch to the game. The flag passed is
                                // true only for type 22.
                                if ((requestType == 24
                                    || requestType == 22
                                    || requestType == LoginLauncher.REQUEST_RELAUNCH
                                    || requestType == 23)) {
                                    // previousUser was read in handleLoginResult before the new
                                    // user was saved; logoutUser ends the session only when its
                                    // state equals the current user's, so the new user's session
                                    // stays open.
                                    LogoutHelper.logoutUser(previousUser, false);
                                    OperateCenter
                                        .getInstance().getOnInitGlobalListener()
                                        .onSwitchUserAccountFinished(
                                            requestType == 22,
                                            user.toUser());
                                }
                                // The session refresh and delivery come after the switch report,
                                // and the callback receives lastResult from handleLoginResult, not
                                // this bind result.
                                AccountManager.getInstance().session().refresh();
                                notifyLoginResult(lastResult);

                                // Show welcome to the just logged user.
                                showGreeting(user);
                                NoticeCenter.getInstance().refresh();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs LoginGuard on the live activity; when the activity is gone the callback is never
     * called, so the login result is not delivered.
     */
    private void checkAccountSwitch(@NonNull ResultCallback<Void> callback) {
        Activity activity = activityRef.get();
        if (!ActivityChecker.isAlive(activity)) {
            return;
        }
        LoginGuard.getInstance().check(activity, callback);
    }

    /**
     * An invalid user is answered with BAD directly, bypassing notifyLoginResult, so the callback
     * field and observers stay untouched. A valid oauth user has its token verified: success goes
     * to finishOauthLogin, verify code 5 exits the app, and any other failure clears the user
     * state, logs the user out with the cache and relaunches login.
     */
    void startLoginWithUser(
            final Activity activity, UserModel user, int loginRequest,
            ResultCallback<UserModel> callback) {
        callbackDelivered = false;
        activityRef = new WeakReference<>(activity);

        if (!user.isValid()) {
            // Unable to login.
            callback.onResult(new AlResult<>(AlResult.BAD, user));
            return;
        }

        this.requestType = loginRequest;
        this.callback = callback;

        // Login with the specified user.
        OauthRequest request = new OauthRequest();
        request
            .requestOauth(user, new ResultCallback<OauthModel>() {
                @Override
                public void onResult(AlResult<OauthModel> result) {
                    final OauthModel oauth = result.data();
                    // This failure logs out the current user and clears the cache, unlike the
                    // failure in saveOauthUser, which keeps it.
                    if (oauth == null || !oauth.userModel.isValid()) {
                        LogoutHelper.logoutUser(AccountManager.getInstance().getUser(), true);
                        notifyLoginResult(new AlResult<>(result, new UserModel()));
                    } else {
                        TokenVerifier.verify(
                            activity, new ResultCallback<Void>() {
                                @Override
                                public void onResult(AlResult<Void> verifyResult) {
                                    if (verifyResult.success()) {
                                        finishOauthLogin(oauth);
                                    } else if (verifyResult.code() == 5) {
                                        AppUtils.exit(AccountManager.getInstance().getAppContext());
                                    } else {
                                        // This user is invalid. Remove it and try again.
                                        UserState.update(false, new User());
                                        LogoutHelper.logoutUser(oauth.userModel, true);
                                        LoginLauncher.relaunch(AccountManager.getInstance().getAppContext());
                                    }
                                }
                            });
                    }
                }
            });
    }

    /**
     * Afterwards quick login stays on only when the stored login source is phone or quick.
     */
    void disableQuickLogin() {
        LocalStorage.putBoolean(QUICK_LOGIN_KEY, false);
    }

    // Show an animated banner to welcome user.
    private void showGreeting(UserModel user) {
        // Only a non-empty greeting is shown; any error, including a cleared activity reference in
        // the width lookup, is swallowed so the login is unaffected.
        try {
            final TextView greetingView = (TextView) AppContext.inflate(
                    ResourceUtils.getLayoutResId("m4399_ope_banner_login_greeting"));
            if (!TextUtils.isEmpty(user.greeting)) {
                greetingView.setText(user.greeting);
                greetingView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    @SuppressLint("RtlHardcoded")
                    public boolean onPreDraw() {
                        // Removed on the first pre-draw so it runs once; returning false cancels
                        // that frame, which is drawn again with the new gravity.
                        greetingView.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Left-align the greeting when it wraps.
                        if (greetingView.getLineCount() > 1) {
                            greetingView.setGravity(Gravity.LEFT);
                        }
                        return false;
                    }
                });
                // Placed at the top centre, with its width taken from a dimension resource through
                // the activity.
                final BannerWindow banner = BannerWindow
                        .create().setView(greetingView).setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                        .setWindowAnimations(android.R.style.Animation_Toast).setWidth(
                                activityRef.get().getResources().getDimensionPixelOffset(
                                        ResourceUtils.getDimenResId(
                                                "m4399_ope_login_banner_width")));
                // Posted on the main looper: a view that is not attached yet holds its posts
                // until it is, and this one is attached only when the banner shows.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // setDelayedShow shows it (show(false)) after its delay; dismissAfter
                        // counts from now, so it adds that delay to the 3000 ms shown.
                        banner.setDelayedShow(1000L).dismissAfter(1000L + 3000L);
                    }
                }, 1000L);
            }
        } catch (Throwable e) {
            // Just ignore.
        }
    }

    /**
     * The name joins UserNames, which requestOauthWithUsers sends as its usernames list.
     */
    private void saveUser(UserModel user) {
        AccountManager.getInstance().setUser(user);
        UserNames.add(user.name);
    }

    /**
     * A dead activity fails with code 3, which notifyLoginResult maps to 25. When the oauth model
     * needs syncing, UserSync produces the result; otherwise the model's user goes on with OK.
     */
    private void finishOauthLogin(OauthModel oauth) {
        Activity activity = activityRef.get();
        if (!ActivityChecker.isAlive(activity)) {
            notifyLoginResult(new AlResult<>(3, false,
                    ResourceUtils.getStringResId("m4399_error_broken_state"), new UserModel()));
            return;
        }
        if (oauth.needSync()) {
            new UserSync()
                    .sync(activity, oauth, new ResultCallback<UserModel>() {
                        @Override
                        public void onResult(AlResult<UserModel> result) {
                            handleLoginResult(result);
                        }
                    });
        } else {
            handleLoginResult(
                    new AlResult<>(
                            AlResult.OK, oauth.userModel));
        }
    }

    /**
     * Delivers the login result to the pending callback once, mapping the result code, and
     * notifies the observers of the user.
     */
    private void notifyLoginResult(AlResult<UserModel> result) {
        // Worked codes: 200 becomes 16 and keeps the success flag; 607 is kept but reported as
        // failure even if the result succeeded; 3 becomes 25.
        if (callback != null) {
            callbackDelivered = true;
            UserModel user = result.data();
            int code = result.code();
            if (code == 0 || code == 200 || code == 100) {
                // Map all success codes to a single one.
                code = 16;
            } else if (code != 22 && code != 18 && code != 20 && code != 23
                && code != 26 && code != 607 && code != 608) {
                // Any other code is reported as a generic failure.
                code = 25;
            } else {
                code = result.code();
            }

            // Cleared before the call, so a callback that starts another flow keeps the callback
            // it installs.
            ResultCallback<UserModel> cb = callback;
            callback = null;
            cb.onResult(
                new AlResult<>(
                    code,
                    // User or account error, fail anyhow.
                    !(code == 607
                        || code == 608)
                        && result.success(), result.message(),
                    user));

            // Observers get the result's user, which is an empty UserModel on the failure paths
            // that build one.
            setChanged();
            notifyObservers(user);
        } else {
            Logger.warn("WARNING: Login callback is NULL!");
        }
    }

    /**
     * Opens whichever URL validates, main first; if neither does, the code 23 failure is reported.
     * The dialog is dismissed after either outcome.
     */
    final void loginWithUrls(
            final Activity activity, final Dialog dialog, String main, String backup,
            final OauthRequest oauthRequest) {
        oauthRequest.validateWebUrls(main, backup, new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                if (result.success()) {
                    openLoginWeb(activity, result.data());
                } else {
                    notifyLoginResult(new AlResult<UserModel>(result));
                }
                dismissDialog(activity, dialog);
            }
        });
    }

    /**
     * Skips dismissal once the activity is no longer alive and catches any exception from
     * dismissing.
     */
    void dismissDialog(Activity activity, Dialog dialog) {
        if (!ActivityChecker.isAlive(activity)) {
            return;
        }
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
