/*
 * Posts the oauth user's device id and state to the sync endpoint behind a progress dialog, parses
 * the answer as a UserModel and passes it on unchanged, success or failure.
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

/**
 * Syncs a user the oauth answer marks for it (one known to the servers but not yet to this game)
 * and gives the synced user.
 */
class UserSync {
    private static final String SYNC_URL = "https://m.sdkapi.example/openapiv2/user-sync.html";

    void sync(final Activity activity, OauthModel oauth, final ResultCallback<UserModel> callback) {
        final Dialog dialog = ProgressDialog.show(activity, ResourceUtils.getStringResId("m4399_ope_loading"));
        HttpClient.create().url(SYNC_URL)
                .param("device", AccountManager.getInstance().getDeviceId(oauth.userModel.uid))
                .param("state", oauth.userModel.state)
                .request(UserModel.class, new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> result) {
                        // The dialog is closed before the callback runs, so the next step starts
                        // without the spinner.
                        LoginController.getInstance().dismissDialog(activity, dialog);
                        callback.onResult(result);
                    }
                });
    }
}
