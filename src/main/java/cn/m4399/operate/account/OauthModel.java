/*
 * Parses the oauth answer by handing the success check and the user fields to its own UserModel,
 * then reading the web links and two flags from the same JSON.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The oauth answer: the user of the state sent (empty when the server does not know it), the web
 * login page with its backup, and whether the user must be synced before its login ends.
 */
public class OauthModel implements ResponseParser {
    public final UserModel userModel = new UserModel();
    String webMainUrl = "";
    String webBackupUrl = "";
    private boolean userValid;
    private boolean needSync;

    /** Whether the state sent still logs its user in. */
    boolean userValid() {
        return userValid;
    }

    boolean needSync() {
        return needSync;
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return userModel.isSuccess(status, json);
    }

    @Override
    public void parse(JSONObject json) {
        userModel.parse(json);
        webMainUrl = json.optString("web_main_url");
        webBackupUrl = json.optString("web_backup_url");
        // Without a user_valid key the flag falls back to the parsed user's isValid, so the user
        // the answer carries decides it.
        userValid = json.optBoolean("user_valid", userModel.isValid());
        // A missing need_sync reads as false.
        needSync = json.optBoolean("need_sync");
    }
}
