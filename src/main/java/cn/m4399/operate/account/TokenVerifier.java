/*
 * Checks the current AccountManager user's state and access token against the server. The last
 * state that passed is cached, so repeated checks skip the request until reset clears it. A
 * progress dialog covers the request and is closed through LoginController before the callback
 * hears the result.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;

import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.RawResponse;

/**
 * Asks the server whether the current user's login still holds before a stored user logs in.
 * Code 100 passes; code 5 tells the game to exit.
 */
final class TokenVerifier {
    private static final String VERIFY_URL = "https://m.sdkapi.example/openapiv2/token-verify.html";
    /** The state last passed; it is not asked again until reset, which each login calls. */
    private static String verifiedState;

    private TokenVerifier() {
    }

    static void reset() {
        verifiedState = null;
    }

    /**
     * The user is read once up front, so the state cached on a pass is the one that was sent.
     */
    static void verify(final Activity activity, final ResultCallback<Void> callback) {
        final UserModel user = AccountManager.getInstance().getUser();
        if (user.state.equals(verifiedState)) {
            callback.onResult(AlResult.OK);
            return;
        }
        final Dialog dialog = ProgressDialog.show(activity, ResourceUtils.getStringResId("m4399_ope_loading"));
        HttpClient.create().url(VERIFY_URL)
                .param("device", AccountManager.getInstance().getDeviceId())
                .param("state", user.state).param("access_token", user.accessToken)
                .request(new ResultCallback<RawResponse>() {
                    @Override
                    public void onResult(AlResult<RawResponse> result) {
                        LoginController.getInstance().dismissDialog(activity, dialog);
                        // A transport failure is re-wrapped as a Void result with the same
                        // outcome, and verifiedState is left unchanged.
                        if (!result.success()) {
                            callback.onResult(new AlResult<Void>(result));
                            return;
                        }
                        // A missing code reads as 0 and is handled like any other non-100 code: a
                        // failure carrying the server's message.
                        int code = result.data().json().optInt("code");
                        if (code == 100) {
                            // Only a pass is remembered, so a failed state is asked again on the
                            // next verify.
                            verifiedState = user.state;
                            callback.onResult(AlResult.OK);
                        } else {
                            callback.onResult(new AlResult<Void>(code, false,
                                    result.data().json().optString("message")));
                        }
                    }
                });
    }
}
