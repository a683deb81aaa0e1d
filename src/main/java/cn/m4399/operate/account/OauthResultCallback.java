/*
 * Receives the result of preparing the quick login dialog: success requests the one-key links
 * through OnekeyLoginCallback, failure falls back to the web login URLs through the controller. It
 * holds the flow's activity, progress dialog, oauth model and request so the follow-up classes can
 * reach them.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class OauthResultCallback implements ResultCallback<Void> {
    final OauthRequest oauthRequest;
    final LoginController loginController;
    final OauthDialogHelper dialogHelper;
    final Activity activity;
    final Dialog dialog;
    final OauthModel model;

    OauthResultCallback(
            LoginController loginController, OauthDialogHelper dialogHelper,
            Activity activity, Dialog dialog, OauthModel model, OauthRequest oauthRequest) {
        this.loginController = loginController;
        this.dialogHelper = dialogHelper;
        this.activity = activity;
        this.dialog = dialog;
        this.model = model;
        this.oauthRequest = oauthRequest;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            dialogHelper.requestLinks(new OnekeyLoginCallback(this));
        } else {
            loginController.loginWithUrls(
                activity, dialog, model.webMainUrl, model.webBackupUrl,
                oauthRequest);
        }
    }

    /**
     * Each listener opens its URL through the controller when clicked.
     */
    View.OnClickListener createWebClickListener(String url) {
        return new WebLoginClickListener(this, url);
    }
}
