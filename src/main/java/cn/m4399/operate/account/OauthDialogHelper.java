/*
 * Runs the one-key branch of the login in three steps. prepare checks through OneKeyLogin whether
 * a carrier service can sign in here and tells the owner. requestLinks turns the owner's oauth
 * answer into the two web login links, and show puts up the dialog from which the one-key button
 * or either link goes on. prepare must come first, since it stores the owner that requestLinks
 * reads. Every one-key outcome, success or failure, ends at LoginController.saveOauthUser.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.AgreementProtocol;
import cn.m4399.operate.AppInfo;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.LoginParams;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResultListener;
import cn.m4399.operate.SdkParams;
import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;

import org.json.JSONObject;

/**
 * The one-key branch of the login: whether a one-key login can run here, the two web login links
 * and the dialog offering them beside the one-key button.
 */
class OauthDialogHelper {
    /**
     * The latest caller of prepare; a later prepare replaces it, and requestLinks reads whichever
     * owner came last.
     */
    private OauthResultCallback owner;

    /**
     * Initialises OneKeyLogin once, else asks it for a usable carrier service; the owner hears OK
     * when one-key login can run.
     */
    void prepare(final OauthResultCallback owner) {
        this.owner = owner;
        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(long code, String msg) {
                // Code 0 becomes the shared AlResult.OK; any other long code is narrowed to int
                // and passed on as a failure with its message.
                owner.onResult(code == 0 ? AlResult.OK : new AlResult<Void>((int) code, false, msg));
            }
        };
        OneKeyLogin oneKey = OneKeyLogin.getInstance();
        // The first call initialises OneKeyLogin with the game key from OperateCenter's config;
        // later calls only run queryConfig.
        if (oneKey.isInitialized()) {
            oneKey.queryConfig(listener);
        } else {
            oneKey.init(new SdkParams("operate"),
                    new AppInfo(OperateCenter.getInstance().getConfig().getGameKey()), listener);
        }
    }

    /** The web login page and its backup from the oauth answer; none fails. */
    void requestLinks(ResultCallback<OneKeyLogin.Links> callback) {
        OauthModel model = owner.model;
        // An empty main link fails the request with CODE_BAD and the url-error string, even when a
        // backup link exists.
        if (TextUtils.isEmpty(model.webMainUrl)) {
            callback.onResult(new AlResult<OneKeyLogin.Links>(AlResult.CODE_BAD, false,
                    ResourceUtils.getStringResId("m4399_ope_account_url_error")));
        } else {
            // The backup link goes through unchecked, so it can be the empty string OauthModel
            // starts with.
            callback.onResult(new AlResult<>(AlResult.CODE_OK, true, "",
                    new OneKeyLogin.Links(model.webMainUrl, model.webBackupUrl)));
        }
    }

    /**
     * The one-key dialog: its button starts OneKeyLogin's page, whose user is exchanged for its
     * oauth (by refresh token) and saved; each link closes the dialog and opens its web login.
     */
    void show(final Activity activity, final View.OnClickListener first, final View.OnClickListener second) {
        // A plain Dialog over the activity; each of its three buttons dismisses it before doing
        // its own work.
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(ResourceUtils.getLayoutResId("m4399_ope_account_onekey"));
        link(dialog, "m4399_ope_id_web_first", first);
        link(dialog, "m4399_ope_id_web_second", second);
        dialog.findViewById(ResourceUtils.getIdResId("m4399_ope_id_onekey")).setOnClickListener(
                new View.OnClickListener() {
                    // The one-key page gets OneKeyLogin's negotiation and an agreement built from
                    // string resources: the carrier terms as a plain item and the user terms as a
                    // link to their URL resource.
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // OneKeyLogin's own negotiation lets the player pick among the
                        // number's accounts.
                        OneKeyLogin.getInstance().startLogin(activity, new LoginListener() {
                            @Override
                            public void onLoginFinished(long code, String msg, JSONObject user) {
                                // A non-zero code from OneKeyLogin reaches the controller as a
                                // failed oauth with that code and message, and the server is not
                                // asked.
                                if (code != 0) {
                                    LoginController.getInstance().saveOauthUser(
                                            new AlResult<OauthModel>((int) code, false, msg));
                                    return;
                                }
                                // On success only the refreshToken field of the returned JSON is
                                // used; the session trades it, together with the device's udid,
                                // for an OauthModel.
                                AccountManager.getInstance().session().refreshToken(
                                        user.optString("refreshToken"), AccountManager.getInstance().getUdid(),
                                        new ResultCallback<OauthModel>() {
                                            @Override
                                            public void onResult(AlResult<OauthModel> result) {
                                                LoginController.getInstance().saveOauthUser(result);
                                            }
                                        });
                            }
                        }, OneKeyLogin.getInstance().getNegotiation(), new LoginParams(new AgreementProtocol(null,
                                new AgreementProtocol.Item(ResourceUtils.getStringById(
                                        ResourceUtils.getStringResId("m4399_ope_account_carrier_terms")), 0),
                                new AgreementProtocol.Link(ResourceUtils.getStringById(
                                        ResourceUtils.getStringResId("m4399_ope_account_user_terms")), 0,
                                        ResourceUtils.getStringById(ResourceUtils.getStringResId(
                                                "m4399_ope_account_user_terms_url"))))));
                    }
                });
        dialog.show();
    }

    /**
     * Wires a link button so the dialog closes before the caller's listener runs, with the clicked
     * view passed through.
     */
    private static void link(final Dialog dialog, String id, final View.OnClickListener listener) {
        dialog.findViewById(ResourceUtils.getIdResId(id)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onClick(v);
            }
        });
    }
}
