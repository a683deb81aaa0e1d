/*
 * Turns the negotiation callback into a pick list. It needs a live activity from AccountManager,
 * labels each account, and reports every exit path to the listener OneKeyLogin holds.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.List;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.Negotiation;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.ResourceUtils;

/**
 * The SDK's own negotiation: lists the accounts sharing the phone number over the current
 * activity, and passes the one picked to OneKeyLogin.negotiateAccount. Backing out ends the
 * login with CODE_LOGIN_CANCEL.
 */
public class AccountNegotiation implements Negotiation {
    @Override
    public void onNegotiated(String phone, List<AccountInfo> accounts) {
        OneKeyLogin oneKeyLogin = OneKeyLogin.getInstance();
        Activity activity = AccountManager.getInstance().getActivity();
        // Without a live activity the login ends at once with CODE_DEAD_OBJECT, since no list can
        // be shown.
        if (!ActivityChecker.isAlive(activity)) {
            OneKeyLogin.notifyLoginFinished(oneKeyLogin.getLoginListener(),
                    LoginCode.CODE_DEAD_OBJECT, ResourceUtils.getFormattedStringByName("m4399_login_error_object_dead"));
            return;
        }
        String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++) {
            // Each label reads nick then username in brackets, e.g. "abc (u123)"; its index
            // matches the account list, which the click handler relies on.
            names[i] = accounts.get(i).nick + " (" + accounts.get(i).username + ")";
        }
        new AlertDialog.Builder(activity)
                .setTitle(ResourceUtils.getFormattedStringByName("m4399_onekey_pick_account", phone))
                .setItems(names, (d, which) -> oneKeyLogin.negotiateAccount(accounts.get(which)))
                .setOnCancelListener(d -> OneKeyLogin.notifyLoginFinished(
                        oneKeyLogin.getLoginListener(), LoginCode.CODE_LOGIN_CANCEL,
                        ResourceUtils.getFormattedStringByName("m4399_onekey_cancel")))
                .show();
    }
}
