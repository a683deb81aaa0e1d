/*
 * Posts anti-addiction heartbeats for a user, verifies the signature of each reply, and turns the
 * reply state into listener calls for dialogs, tips, countdowns, pause and stop. start, login and
 * refresh all go through request, which records the user, the force flag and the callback so that
 * a "retry" button in the error dialog can resend the same request. A verified reply goes to
 * onHeartbeatSuccess, which answers the callback, then runs handleResult, then onRequestError; a
 * failed check goes through onSignFailed into the same error path. The token, last uid, pending
 * tip and popup flags are shared state that reset clears, and refreshUid drops the token when the
 * user changes.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import cn.m4399.operate.AntiResult;
import cn.m4399.operate.AntiTip;
import cn.m4399.operate.HashUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.account.AntiErrorHandler;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.RawResponse;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sends anti-addiction heartbeat requests and dispatches the results to the listener.
 */
public class HeartbeatManager {
    private static final String HEARTBEAT_URL = "https://api.sdk.example/online/heartbeat";

    /**
     * Heartbeat period in seconds. It is seeded from the server config and replaced by any
     * positive interval that differs in a reply; onSignFailed restores the config value.
     */
    int intervalSeconds;
    /**
     * Counts failed non-adult replies up to errorPopup.maxRetries. It is reset to 0 whenever a
     * reply carries one of the state codes 100, 200, 201, 202 or 203.
     */
    private int retryCount;
    /**
     * userModel, forceRefresh and callback hold the arguments of the last request so the "retry"
     * action can repeat it. reportDuration also takes its uid and access token from userModel.
     */
    private UserModel userModel;
    private ResultCallback<AntiResult> callback;
    private boolean forceRefresh;
    /**
     * The error dialog last shown. onRequestError dismisses it before it checks each reply.
     */
    private DelayedDismissDialog dialog;
    // Don't show any pending tip when a popup is showing.
    boolean popupShown;
    // Whether the tip popup of state 202 has already been shown.
    private boolean tipShown;

    /**
     * Anti-token from the server; empty means none is held. It is sent only on forced requests and
     * is cleared on a user change, on state 402 and by reset.
     */
    private String token = "";
    /**
     * -1 means no user has been seen yet. getLastUid turns this value into the preferences key for
     * the stored duration.
     */
    private long lastUid = -1;
    // While any popup is running, hold back the tip so they don't mix.
    private AntiTip pendingTip;

    /**
     * Set by the show listener when the error dialog appears, and cleared when onRequestError
     * dismisses it.
     */
    boolean dialogShowing;

    private final AntiCallback listener;

    /**
     * @param listener Receives the results of the anti service.
     */
    HeartbeatManager(AntiCallback listener) {
        // Reads the server config at construction, so that config must already be loaded.
        intervalSeconds = AccountManager.getInstance().getServerConfig().antiConfig.interval;
        this.listener = listener;
    }

    private AccountManager provider() {
        return AccountManager.getInstance();
    }

    /**
     * @param user  User info
     * @param force Send the current token with the request.
     * @param showNotAdult Show the error dialog on the first failure.
     */
    void start(UserModel user, boolean force, boolean showNotAdult, ResultCallback<AntiResult> callback) {
        // Passes all arguments straight to request; force decides whether the held token is sent.
        request(user, force, showNotAdult, callback);
    }

    /**
     * Clear token, uid and tip state.
     */
    void reset() {
        token = "";
        lastUid = -1;
        popupShown = false;
        pendingTip = null;
        tipShown = false;
    }

    String getLastUid() {
        // Gives "-1" until refreshUid has seen a user.
        return String.valueOf(lastUid);
    }

    /**
     * @return whether the current user changed.
     */
    boolean refreshUid() {
        boolean userChanged = false;
        String uid = provider().getUser().uid;
        Logger.debug("olduid=%s,newUID=%s", lastUid, uid);
        if (!TextUtils.isEmpty(uid)) {
            // A uid that is not numeric makes Long.parseLong throw NumberFormatException. An empty
            // uid leaves lastUid and the token untouched.
            final long newUid = Long.parseLong(uid);
            if (lastUid != newUid) {
                lastUid = newUid;
                // User changed, erase token immediately.
                token = "";
                userChanged = true;
            }
        }
        return userChanged;
    }

    private void stopHeartbeat() {
        listener.onStop();
    }

    void refresh() {
        // Forced heartbeat for the current user that sends the held token. It has no callback, and
        // it shows the error dialog only once the retry limit is reached.
        request(provider().getUser(), true, false, null);
    }

    void login(UserModel user, ResultCallback<AntiResult> callback) {
        // Unforced request: the token parameter goes out empty, and the error dialog shows on the
        // first failure.
        request(user, false, true, callback);
    }

    private void request(UserModel user, boolean force, final boolean showNotAdult,
                         ResultCallback<AntiResult> callback) {
        final OperateConfig config = OperateCenter.getInstance().getConfig();
        // Without an operator config nothing is sent, and the previously stored user, flag and
        // callback are kept.
        if (config == null) return;

        userModel = user;
        forceRefresh = force;
        this.callback = callback;
        // The "duration" parameter carries listener.getState(), and the token is blank unless
        // force is set.
        HttpClient.create().url(HEARTBEAT_URL)
                .param("token", force ? token : "").param("gid", config.getGameKey())
                .param("uid", user.uid).param("duration", "" + listener.getState())
                .param("version", "2").param("sdk_version", AccountManager.getSdkVersion())
                .param("ptid", provider().getServerConfig().antiConfig.ptid)
                .param("rich_text_tip", "1")
                .param("access_token", user.accessToken)
                .request(new ResultCallback<RawResponse>() {
                    @Override
                    public void onResult(AlResult<RawResponse> result) {
                        // The network is checked before the result is read. When it is missing,
                        // the anti module is destroyed, only a quit dialog is offered, and the
                        // callback is never answered.
                        if (DeviceInfo.isNoNetwork()) {
                            // Without a network only quitting the game is offered.
                            new ConfirmDialog(provider().getActivity(),
                                    new AbsDialog.Builder().title(ResourceUtils.getStringResId("m4399_ope_warning"))
                                            .secondButton(ResourceUtils.getStringResId("m4399_ope_quit_game"),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface di, int which) {
                                                            AppUtils.exit(provider().getActivity());
                                                        }
                                                    }),
                                    ResourceUtils.getStringResId("m4399_ope_anti_error"))
                                    .show();

                            provider().getAntiModule().destroy();
                            return;
                        }

                        RawResponse response = result.data();
                        // A reply with no body is handled exactly like a signature failure.
                        if (response == null) {
                            onSignFailed(showNotAdult);
                            return;
                        }

                        JSONObject dataJson = response.json();

                        // Verify signature.
                        String sign = dataJson.optString("sign");
                        // A missing sign is only accepted when signing is not required.
                        if (TextUtils.isEmpty(sign)) {
                            if (AccountManager.getInstance().getServerConfig().antiConfig.signRequired) {
                                onSignFailed(showNotAdult);
                                return;
                            }
                        } else {
                            // Strip line breaks and tabs before verifying the signature.
                            String data = response.body().replaceAll("\n", "").replaceAll("\t", "");
                            // The sign member is cut from the raw body whether it comes first or
                            // later. For {"code":200,"sign":"abc"}, start is the index of ,"sign
                            // (11) and end lies just past abc" (24), so ,"sign":"abc" is removed
                            // and {"code":200} remains.
                            if (data.startsWith("{\"sign") || data.contains(",\"sign")) {
                                int start = data.startsWith("{\"sign") ? 0 : data.indexOf(",\"sign");
                                int end = data.indexOf(sign + "\"") + (sign + "\"").length();
                                String willDelete = data.substring(start, end);
                                data = data.replace(willDelete, "");

                                // The remaining text is hashed with the configured signKey
                                // appended, and the result must equal the received sign.
                                String mySign = HashUtils.hash(data + provider().getServerConfig().antiConfig.signKey);
                                if (!sign.equals(mySign)) {
                                    onSignFailed(showNotAdult);
                                    return;
                                }
                            } else {
                                onSignFailed(showNotAdult);
                                return;
                            }
                        }

                        onHeartbeatSuccess(result.success(), dataJson, showNotAdult);
                    }
                });
    }

    /**
     * Builds the AntiResult from the "result" object; message defaults to "success" and code
     * defaults to 0 when they are absent. The order matters: the callback is answered first, then
     * handleResult acts on the state, then onRequestError either resets the retry count or starts
     * error handling using the parsed adult flag.
     */
    private void onHeartbeatSuccess(boolean success, JSONObject dataJson, boolean showNotAdult) {
        AntiResult result = new AntiResult();
        JSONObject resultJson = dataJson.optJSONObject("result");
        AlResult<AntiResult> input = null;
        String message = dataJson.optString("message", "success");
        int code = dataJson.optInt("code");
        if (resultJson != null) {
            result.parse(resultJson);
            input = new AlResult<>(new AlResult<>(code, success, message), result);

            if (callback != null) callback.onResult(input);
            handleResult(input);
            onRequestError(result.adult, showNotAdult, code);
        } else {
            // An error reply without a result still answers the caller and goes to error handling.
            if (callback != null) callback.onResult(new AlResult<AntiResult>(code, success, message));
            // With no result the user is treated as not adult, so an unknown code can lead to the
            // error dialog.
            onRequestError(false, showNotAdult, code);
        }
    }

    private void onSignFailed(boolean showNotAdult) {
        // Code 3 is none of the known state codes, so onRequestError always passes it on to
        // handleCode.
        AlResult<AntiResult> err = new AlResult<>(3, false,
                ResourceUtils.getStringResId("m4399_ope_anti_sign_validate_failure"));
        if (callback != null) callback.onResult(err);
        // Falls back to the configured interval, dropping any interval a reply set earlier.
        intervalSeconds = AccountManager.getInstance().getServerConfig().antiConfig.interval;
        onRequestError(false, showNotAdult, err.code());
    }

    /**
     * Shows the tip held back while a popup was open.
     *
     * @param state State passed along with the tip.
     */
    void dismissTips(Map<String, Object> state) {
        // Clears popupShown so later tips are shown directly. Any tip held back is shown with the
        // given state, and then the listener is paused.
        popupShown = false;

        if (pendingTip != null) listener.onBubbleShow(pendingTip, state);
        pendingTip = null;

        listener.onPause();
    }

    /**
     * When a popup and a tip arrive together and no token is held, the tip is held back and only
     * one popup is shown, by priority: dialog, then auth, then review, then progress. A progress
     * popup neither sets popupShown nor stops the heartbeat. Otherwise every popup present is
     * shown, and the tip is shown at once only when no popup flag is set.
     */
    private void handleData(AntiResult result) {
        if ((result.dialog != null || result.authPopup != null || result.reviewPopup != null
                || result.progressPopup != null)
                && result.tip != null && token.isEmpty()) {
            pendingTip = result.tip;
            if (result.dialog != null) {
                popupShown = true;
                listener.onDialogShow(result.dialog, result.state);
            } else if (result.authPopup != null) {
                popupShown = true;
                listener.onAuthDialogShow(result.authPopup, result.state);
            } else if (result.reviewPopup != null) {
                popupShown = true;
                listener.onReviewDialogShow(result.reviewPopup, result.state);
            } else {
                listener.onProgressShow(result.progressPopup, result.state);
            }
            if (result.progressPopup == null) stopHeartbeat();
        } else {
            if (result.dialog != null) {
                popupShown = true;
                listener.onDialogShow(result.dialog, result.state);
            }
            if (result.authPopup != null) {
                popupShown = true;
                listener.onAuthDialogShow(result.authPopup, result.state);
            }
            if (result.reviewPopup != null) {
                popupShown = true;
                listener.onReviewDialogShow(result.reviewPopup, result.state);
            }

            if (result.progressPopup == null) {
                stopHeartbeat();
            } else {
                listener.onProgressShow(result.progressPopup, result.state);
            }

            // popupShown is not cleared here, so a popup still open from an earlier reply also
            // holds the new tip back until dismissTips runs.
            if (popupShown) {
                pendingTip = result.tip;
            } else {
                if (result.tip != null) listener.onBubbleShow(result.tip, result.state);
                listener.onPause();
            }
        }
    }

    /**
     * Sends a stored duration as a separate heartbeat. Whatever the reply, the stored count for
     * the last uid is then set to 0.
     */
    private void reportDuration(int duration) {
        final OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) return;

        HttpClient.create().url(HEARTBEAT_URL)
                .param("token", token).param("gid", config.getGameKey())
                .param("uid", userModel.uid).param("duration", "" + duration)
                .param("version", "2").param("sdk_version", AccountManager.getSdkVersion())
                .param("ptid", provider().getServerConfig().antiConfig.ptid)
                .param("access_token", userModel.accessToken)
                .request(AntiResult.class, new ResultCallback<AntiResult>() {
                    @Override
                    public void onResult(AlResult<AntiResult> result) {
                        // getLastUid is read when the reply arrives, not when the request was
                        // sent.
                        AntiPreferences.putCount(getLastUid(), 0);
                    }
                });
    }

    /**
     * Updates the token and interval from the reply, then dispatches on the reply code to listener
     * actions.
     */
    private void handleResult(AlResult<AntiResult> response) {
        AntiResult result = response.data();
        if (result != null && !TextUtils.isEmpty(result.token)) {
            // Report the stored duration when a new token arrives while none was held.
            int count = AntiPreferences.getCount(getLastUid());
            // The report runs before the token is replaced. Example: with no token held and 120
            // stored for the uid, reportDuration(120) is sent.
            if (TextUtils.isEmpty(token) && count > 0) reportDuration(count);
            token = result.token;
        }

        // Follow the server's heartbeat interval.
        if (result != null && result.interval > 0 && result.interval != intervalSeconds) {
            int old = intervalSeconds;
            intervalSeconds = result.interval;
            Logger.debug("interval update =%s", old);
        }

        // The code is the reply's "code" field, so 0 when absent; unknown codes change nothing
        // here.
        switch (response.code()) {
            // A 201 reply with no result pauses and stops at once and returns before the stored
            // count is zeroed.
            case 201:
                if (result == null) {
                    listener.onPause();
                    stopHeartbeat();
                    return;
                }
                handleData(result);
                break;
            case 200:
                listener.onPause();
                stopHeartbeat();
                break;
            case 402:
                // Reset anti-token.
                token = "";
                break;
            case 202:
                if (result == null) {
                    listener.onPause();
                    stopHeartbeat();
                    break;
                }

                // A blocking dialog resets counting and stops the heartbeat, and it is shown even
                // if the tip popup was shown before.
                if (result.dialog != null && result.dialog.blocking) {
                    listener.onReset();
                    listener.onDialogShow(result.dialog, result.state);
                    popupShown = true;
                    stopHeartbeat();
                } else {
                    // Show the tip popup only the first time.
                    if (!tipShown) {
                        // tipShown is cleared only by reset, so later non-blocking 202 replies
                        // show nothing.
                        if (result.tipDialog != null && result.action != null) {
                            listener.onCountdownStart(result.tipDialog, result.state, result.action, result.extra);
                        }
                        handleData(result);
                        tipShown = true;
                    }
                }
                break;
            case 203:
                // Returning here also skips zeroing the stored count.
                if (result == null) {
                    stopHeartbeat();
                    return;
                }
                handleData(result);
                // The countdown is stopped after the popups and tip from handleData have been
                // dispatched.
                listener.stopCountdown();
                break;
            case 100:
                // Reset counting state.
                listener.onReset();
                listener.onPause();
                stopHeartbeat();
            // Code 100 falls through into this case, which only breaks.
            default:
                // Other states are ignored.
                break;
        }

        // Clear stored duration whatever the state is.
        AntiPreferences.putCount(getLastUid(), 0);
    }

    /**
     * Dismissing first means each reply closes an error dialog that is still open, after the 800
     * ms delay. Known state codes end error handling with a zero retry count.
     */
    private void onRequestError(boolean isAdult, boolean showNotAdult, int code) {
        if (dialog != null) {
            dialog.dismiss();
            dialogShowing = false;
        }

        if (code == 100 || code == 200 || code == 201 || code == 202 || code == 203) {
            retryCount = 0;
            return;
        }

        handleCode(isAdult, showNotAdult);
    }

    private void handleCode(boolean isAdult, boolean showNotAdult) {
        // A disabled popup hands every failure to AntiErrorHandler. An adult user gets neither the
        // handler nor a dialog.
        final ServerConfig.ErrorPopup popup = provider().getServerConfig().errorPopup;
        if (!popup.enabled) {
            AntiErrorHandler.handle();
        } else if (!isAdult) {
            // Example with maxRetries 3 and showNotAdult false: failures 1 and 2 return early, and
            // failure 3 shows the dialog. The count stays capped at 3, so every later failure
            // shows it again until a known code resets it. With maxRetries 0 the count stays 0,
            // and the dialog shows on the first failure.
            if (retryCount < provider().getServerConfig().errorPopup.maxRetries) ++retryCount;
            // Show the dialog at once when showNotAdult is set, else once the retry limit is reached.
            if (!showNotAdult && retryCount != popup.maxRetries) {
                return;
            }

            final ServerConfig.ErrorPopup.Button[] buttons = popup.buttons;
            if (buttons == null) {
                // Show the dialog without configured buttons.
                showDialog(showNotAdult, null, null, null, null);
            } else {
                // Only the first two configured buttons are used; a null entry gives a button with
                // null text and no action.
                if (buttons.length > 1) {
                    // Add more choices to the dialog.
                    final ServerConfig.ErrorPopup.Button first = buttons[0];
                    final ServerConfig.ErrorPopup.Button second = buttons[1];

                    String firstText = null;
                    String firstAction = null;
                    if (first != null) {
                        firstText = first.text;
                        firstAction = first.action;
                    }
                    String secondText = null;
                    String secondAction = null;
                    if (second != null) {
                        secondText = second.text;
                        secondAction = second.action;
                    }

                    showDialog(showNotAdult, firstText, secondText, firstAction, secondAction);
                } else if (buttons.length > 0) {
                    // An empty buttons array leads to no dialog at all.
                    final ServerConfig.ErrorPopup.Button first = buttons[0];
                    String firstText = null;
                    String firstAction = null;
                    if (first != null) {
                        firstText = first.text;
                        firstAction = first.action;
                    }
                    showDialog(showNotAdult, firstText, null, firstAction, null);
                }
            }
        }
    }

    private void showDialog(final boolean showNotAdult, String firstText, String secondText,
                            final String firstAction, final String secondAction) {
        final ServerConfig.ErrorPopup popup = provider().getServerConfig().errorPopup;
        // Replaces the stored dialog, so only the newest one is dismissed by onRequestError.
        dialog = new DelayedDismissDialog(provider().getActivity(),
                new AbsDialog.Builder().caption(popup.title)
                        .firstButton(firstText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogAction(showNotAdult, firstAction, dialog);
                            }
                        }).secondButton(secondText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDialogAction(showNotAdult, secondAction, dialog);
                    }
                }),
                popup.message);
        // dialogShowing is set only once the dialog is really on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogShowing = true;
            }
        });
        dialog.show();
    }

    private void onDialogAction(boolean showNotAdult, String action, final DialogInterface dialog) {
        // A button configured without an action does nothing, like an unknown action.
        if (action == null) {
            return;
        }
        switch (action) {
            case "retry":
                // Resends with the stored user, flag and callback. This dialog stays open until
                // the next reply's onRequestError dismisses it.
                request(userModel, forceRefresh, showNotAdult, callback);
                break;
            case "exit_popup":
                dialog.dismiss();
                break;
            case "kill_process":
                // The anti module is destroyed before the app is exited.
                provider().getAntiModule().destroy();
                AppUtils.exit(provider().getActivity());
        }
    }

    /**
     * Confirm dialog whose dismiss is postponed.
     */
    private static class DelayedDismissDialog extends ConfirmDialog {
        public DelayedDismissDialog(Activity activity, AbsDialog.Builder builder, CharSequence content) {
            super(activity, builder, content);
        }

        @Override
        public void dismiss() {
            // new Handler() binds to the calling thread's Looper, so dismiss must be called on a
            // thread that has one. The real dismiss runs 800 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DelayedDismissDialog.super.dismiss();
                }
            }, 800);
        }
    }
}
