/*
 * Builds the form parameters for the oauth endpoint and passes each response back through a
 * ResultCallback. requestOauth logs in a given user by its state; requestOauthWithUsers sends the
 * known user names and, for automatic login, the current state, reporting non-network failures
 * before passing the result on. validateWebUrls chains two validateUrl calls so the main web URL
 * is tried before the backup one.
 */
package cn.m4399.operate.account;

import android.os.Build;

import cn.m4399.operate.BaseResponse;
import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.LocalStorage;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests the account server for oauth data and validates the web login URLs.
 */
class OauthRequest {
    /**
     * Endpoint shared by both oauth requests.
     */
    private static final String OAUTH_URL = "https://m.sdkapi.example/openapiv2/oauth.html";

    void requestOauth(
        UserModel user, ResultCallback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", AccountManager.getInstance().getDeviceId());
        params.put("state", user.state);
        // The source is the stored login type, with the same default that isQuickLoginEnabled
        // uses.
        params.put("source", LocalStorage.getString("key_login_type", "4399"));
        HttpClient
            .create().url(OAUTH_URL).params(params).request(OauthModel.class, callback);
    }

    /**
     * Validates the main URL first and falls back to the backup one.
     */
    void validateWebUrls(final String preferred, final String standby,
            final ResultCallback<String> callback) {
        // The backup is checked only after the main check fails, and each failed check is reported
        // under its own tag. Both failing yields code 23 with no URL, a code LoginController keeps
        // unchanged.
        validateUrl(
            "login.web.validate_main", preferred, new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    if (result.success()) {
                        callback.onResult(new AlResult<>(AlResult.OK, preferred));
                    } else {
                        validateUrl(
                            "login.web.validate_backup", standby,
                            new ResultCallback<Void>() {
                                @Override
                                public void onResult(AlResult<Void> result) {
                                    if (result.success()) {
                                        callback.onResult(new AlResult<>(AlResult.OK, standby));
                                    } else {
                                        // Both are unavailable.
                                        callback.onResult(
                                            new AlResult<>(
                                                23, false,
                                                ResourceUtils
                                                    .getStringResId("m4399_ope_account_url_error")));
                                    }
                                }
                            });
                    }
                }
            });
    }

    // Request the user list and URLs to be configured for login flow.
    void requestOauthWithUsers(
            final boolean isAuto, final ResultCallback<OauthModel> callback) {
        final Map<String, String> params = new HashMap<>();
        AccountManager passport = AccountManager.getInstance();
        params.put("device", passport.getDeviceId());
        params.put("usernames", UserNames.joined());
        // Only automatic login sends the current state; a switch omits it.
        if (isAuto) {
            params.put("state", passport.getUser().state);
        }
        params.put("top_bar", "1");
        HttpClient
            .create().url(OAUTH_URL).params(params).request(OauthModel.class,
                        new ResultCallback<OauthModel>() {
                            @Override
                            public void onResult(AlResult<OauthModel> result) {
                                // Network errors are not reported; the params map is final so the
                                // anonymous callback can attach it to the report.
                                if (!result.success() && !result.isNetworkError()) {
                                    new ErrorReport()
                                        .event("login.web.request_url")
                                        .code(result.code())
                                        .message(result.message())
                                        .extras(params)
                                        .report();
                                }
                                // A null callback is allowed: the request then only reports
                                // failures.
                                if (callback != null) {
                                    callback.onResult(result);
                                }
                            }
                        });
    }

    void validateUrl(final String tag, final String url, final ResultCallback<Void> callback) {
        // On SDK level 19 and below no request is made and every URL counts as valid, so
        // validateWebUrls always returns the main URL there.
        if (Build.VERSION.SDK_INT > 19) {
            HttpClient
                .create().url(url).request(BaseResponse.class,
                            new ResultCallback<BaseResponse>() {
                                @Override
                                public void onResult(AlResult<BaseResponse> result) {
                                    if (result.success()) {
                                        callback.onResult(AlResult.OK);
                                    } else {
                                        // The failing URL and its tag are reported before the
                                        // caller hears BAD.
                                        new ErrorReport()
                                            .event(tag).url(url).code(result.code())
                                            .message(result.message()).report();
                                        callback.onResult(AlResult.BAD);
                                    }
                                }
                            });
        } else {
            callback.onResult(AlResult.OK);
        }
    }
}
