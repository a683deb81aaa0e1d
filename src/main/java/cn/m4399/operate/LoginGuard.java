/*
 * Compares the logged-in uid with the last uid that passed, which is kept in the default
 * LocalStorage, and either passes at once or asks through a confirm dialog. Passing stores the
 * uid, so the next check of the same account passes without asking. A refusal leaves the stored
 * uid unchanged.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * The account-switch guard: a login of another account than the last one passed on this device
 * asks the player to confirm it first.
 */
public class LoginGuard {
    private static final String KEY_LAST_UID = "LoginGuard.KEY_LAST_UID";
    /**
     * One shared instance; it holds no state of its own, since all of it lives in storage.
     */
    private static final LoginGuard INSTANCE = new LoginGuard();

    public static LoginGuard getInstance() {
        return INSTANCE;
    }

    /** OK at once for the same or a first account; else OK on confirming, BAD on refusing. */
    public void check(Activity activity, final ResultCallback<Void> callback) {
        final String uid = AccountManager.getInstance().getUser().uid;
        // The empty default means that when no uid has been stored yet, the login counts as a
        // first one.
        String last = LocalStorage.getString(KEY_LAST_UID, "");
        // e.g. stored "a" with current "a", or nothing stored, passes; stored "a" with current "b"
        // shows the dialog.
        if (last.isEmpty() || last.equals(uid)) {
            pass(uid, callback);
            return;
        }
        AbsDialog.Builder builder = new AbsDialog.Builder();
        // The first button gets already resolved text while the second gets a resource id;
        // cancelling answers BAD without storing the uid.
        builder.title(ResourceUtils.getStringResId("m4399_ope_account_switch"))
                .firstButton(ResourceUtils.getStringById(
                        ResourceUtils.getStringResId("m4399_ope_account_guard_cancel")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.onResult(AlResult.BAD);
                            }
                        })
                .secondButton(ResourceUtils.getStringResId("m4399_ope_account_guard_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Confirming stores the new uid, so switching back to the old
                                // account later asks again.
                                pass(uid, callback);
                            }
                        });
        new ConfirmDialog(activity, builder, ResourceUtils.getStringResId("m4399_ope_account_guard")).show();
    }

    private void pass(String uid, ResultCallback<Void> callback) {
        // Stored before the callback, so a check started from within the callback already sees the
        // new uid.
        LocalStorage.putString(KEY_LAST_UID, uid);
        callback.onResult(AlResult.OK);
    }
}
