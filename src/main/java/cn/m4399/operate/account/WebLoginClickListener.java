/*
 * Click handler for a quick login dialog link: opens the URL in the login web page through the
 * controller, then finishes the activity that hosts the clicked view, if its context is one.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.view.View;

class WebLoginClickListener implements View.OnClickListener {

    final OauthResultCallback owner;
    final String url;

    WebLoginClickListener(OauthResultCallback owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        owner.loginController.openLoginWeb(owner.activity, url);
        // Close the activity hosting the clicked view.
        if (view.getContext() instanceof Activity) {
            ((Activity) view.getContext()).finish();
        }
    }
}
