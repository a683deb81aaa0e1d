/*
 * A single step of the login. It posts the device id and the user's state to the bind endpoint,
 * opens the returned page in an HtmlFragment when binding is needed, and reports OK to the
 * callback without waiting for the page. A failed request or an answer without "result" is
 * reported as CODE_BAD with the bind error message.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.RawResponse;

import org.json.JSONObject;

/**
 * Asks the server whether the user must bind a phone; if so, opens its binding page while the
 * login goes on (code 0). A failed request fails.
 */
final class LoginBindPhone {
    private static final String BIND_URL = "https://m.sdkapi.example/openapiv2/phone-bind.html";

    private LoginBindPhone() {
    }

    /**
     * activity is used only to open the binding page; callback gets exactly one result in every
     * case.
     */
    static void show(final Activity activity, final ResultCallback<Void> callback) {
        HttpClient.create().url(BIND_URL)
                .param("device", AccountManager.getInstance().getDeviceId())
                .param("state", AccountManager.getInstance().getUser().state)
                .request(new ResultCallback<RawResponse>() {
                    @Override
                    public void onResult(AlResult<RawResponse> result) {
                        // A failed request and an answer without a "result" object both give null,
                        // and both end in the error below.
                        JSONObject answer = result.success()
                                ? result.data().json().optJSONObject("result") : null;
                        if (answer == null) {
                            callback.onResult(new AlResult<Void>(AlResult.CODE_BAD, false,
                                    ResourceUtils.getStringResId("m4399_ope_account_bind_phone_error")));
                            // Returns here so the error path never also reports OK.
                            return;
                        }
                        // A missing "need_bind" reads as false, so no page opens.
                        if (answer.optBoolean("need_bind")) {
                            HtmlFragment.builder()
                                    .title(ResourceUtils.getStringResId("m4399_ope_account_bind_phone"))
                                    .url(answer.optString("url")).start(activity, OperateActivity.class);
                        }
                        // Reported right after the page is started, or without a page at all, so
                        // the login does not wait for binding to finish.
                        callback.onResult(AlResult.OK);
                    }
                });
    }
}
