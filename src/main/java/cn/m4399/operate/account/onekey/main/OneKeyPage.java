/*
 * Builds the one-key dialog once in the constructor and puts it up on show. The agreement text
 * comes from the inherited buildText, and link taps reach onLinkClicked with the activity that
 * getActivityOf returns.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.AgreementProtocol;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.LoginParams;
import cn.m4399.operate.support.ResourceUtils;

/**
 * The one-key page: the SIM's masked number, the agreement and the one-key button, in a dialog
 * over the caller's activity. Backing out ends the login with CODE_LOGIN_CANCEL; links of the
 * agreement open in the browser.
 */
class OneKeyPage extends AgreementSpanBuilder {
    private final Dialog dialog;

    OneKeyPage(Activity activity, String number, LoginParams params, LoginListener listener,
               Runnable onLogin) {
        dialog = new Dialog(activity);
        // getActivityOf returns this owner, so agreement links open from the caller's activity.
        dialog.setOwnerActivity(activity);
        dialog.setContentView(ResourceUtils.getLayoutResId("m4399_onekey_page"));
        ((TextView) dialog.findViewById(ResourceUtils.getIdResId("m4399_onekey_number")))
                .setText(number);
        TextView agreement = dialog.findViewById(ResourceUtils.getIdResId("m4399_onekey_agreement"));
        agreement.setText(buildText(params));
        // Without LinkMovementMethod, the spans in the agreement text would not respond to taps.
        agreement.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.findViewById(ResourceUtils.getIdResId("m4399_onekey_login")).setOnClickListener(v -> {
            // dismiss, unlike a back-press cancel, does not fire the cancel listener, so pressing
            // the button never reports CODE_LOGIN_CANCEL.
            dialog.dismiss();
            onLogin.run();
        });
        dialog.setOnCancelListener(d -> OneKeyLogin.notifyLoginFinished(listener,
                LoginCode.CODE_LOGIN_CANCEL, ResourceUtils.getStringById(
                        ResourceUtils.getStringResId("m4399_onekey_cancel"))));
    }

    void show() {
        dialog.show();
    }

    @Override
    public Activity getActivityOf(View view) {
        return dialog.getOwnerActivity();
    }

    @Override
    protected void onLinkClicked(Activity activity, AgreementProtocol.Link link) {
        // Each link opens as an ACTION_VIEW intent for its URL, leaving the choice of app to the
        // system.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl())));
    }
}
