/*
 * Hooks the web login page's WebView so that the first URL whose query carries a non-empty state
 * is taken over instead of loaded. loginWithState wraps that state in a new user and sends it
 * through OauthRequest. The answer, good or bad, then goes to LoginController.saveOauthUser.
 */
package cn.m4399.operate.account;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.BaseWebViewClient;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * The web login page. Its login ends in a redirect carrying the state, which ends the page and
 * logs that state's user in like the other branches.
 */
public class LoginWebFragment extends HtmlFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new BaseWebViewClient(getActivity(), webView, new UrlInterceptor() {
            @Override
            public boolean shouldIntercept(String url) {
                // Reading the state query is the whole test; URLs without one load as usual.
                return !TextUtils.isEmpty(Uri.parse(url).getQueryParameter("state"));
            }

            @Override
            public boolean handle(WebView view, String url) {
                loginWithState(Uri.parse(url).getQueryParameter("state"));
                // The activity is finished right away while the oauth request still runs, so its
                // answer is handled by the controller, not by this page.
                getActivity().finish();
                return true;
            }
        }));
    }

    /** Fetches the state's user and ends the pending login with it (saveOauthUser). */
    static void loginWithState(String state) {
        UserModel user = new UserModel();
        user.state = state;
        new OauthRequest().requestOauth(user, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                LoginController.getInstance().saveOauthUser(result);
            }
        });
    }
}
