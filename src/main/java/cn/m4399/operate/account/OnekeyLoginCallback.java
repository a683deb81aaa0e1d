/*
 * Handles the one-key login links: with links it shows the dialog with two web login buttons built
 * by the owner, otherwise it reports a failure with code 26 through saveOauthUser. The progress
 * dialog is dismissed either way.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class OnekeyLoginCallback implements ResultCallback<OneKeyLogin.Links> {

    final OauthResultCallback owner;

    OnekeyLoginCallback(OauthResultCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(AlResult<OneKeyLogin.Links> result) {
        if (result.success()) {
            OneKeyLogin.Links links = result.data();
            owner.dialogHelper
                    .show(
                            owner.activity, owner.createWebClickListener(links.firstUrl),
                            owner.createWebClickListener(links.secondUrl));
        } else {
            owner.loginController
                    .saveOauthUser
                            (new AlResult<OauthModel>(
                                    26, false,
                                    result.message()));
        }
        owner.loginController
                .dismissDialog(owner.activity, owner.dialog);
    }
}
