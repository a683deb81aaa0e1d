// Stand-in for the channel SDK (com.quicksdk): the channel's sign-in. login and switchAccount ask
// for an account name in a plain dialog and answer with a uid, name and token made from it.
package com.quicksdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

public class User {
    private static final User INSTANCE = new User();
    private GameRoleInfo gameRoleInfo;
    private boolean roleCreated;

    public static User getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity) {
        ask(activity, "登录", QuickSDK.getInstance().loginNotifier);
    }

    /** The channel's own account switch, which its menu offers while the game runs. */
    public void switchAccount(Activity activity) {
        final SwitchAccountNotifier notifier = QuickSDK.getInstance().switchAccountNotifier;
        ask(activity, "切换账号", new LoginNotifier() {
            public void onSuccess(UserInfo user) {
                notifier.onSuccess(user);
            }

            public void onCancel() {
                notifier.onCancel();
            }

            public void onFailed(String status, String msg) {
                notifier.onFailed(status, msg);
            }
        });
    }

    public void logout(Activity activity) {
        QuickSDK.getInstance().logoutNotifier.onSuccess();
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo info, boolean createRole) {
        gameRoleInfo = info;
        roleCreated = createRole;
    }

    /** The last role info the game reported. */
    public GameRoleInfo getGameRoleInfo() {
        return gameRoleInfo;
    }

    /** Whether the last report was a role creation. */
    public boolean isRoleCreated() {
        return roleCreated;
    }

    private static void ask(Activity activity, String title, final LoginNotifier answer) {
        final EditText name = new EditText(activity);
        name.setHint("账号");
        new AlertDialog.Builder(activity).setTitle(title).setView(name)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String account = name.getText().toString().trim();
                        if (account.isEmpty()) {
                            answer.onFailed("-1", "账号为空");
                        } else {
                            // The uid and token follow from the name, so one name is one account.
                            String uid = Integer.toString(account.hashCode() & 0x7fffffff);
                            answer.onSuccess(new UserInfo(uid, account, Integer.toHexString((uid + account).hashCode())));
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answer.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        answer.onCancel();
                    }
                })
                .show();
    }
}
