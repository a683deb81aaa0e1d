/*
 * Reads a dialog's title, message and its two flags from one JSON object; missing keys give empty
 * strings and false instead of failing.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The anti-addiction dialog: a notice the player closes, or, when blocking, one that only lets
 * the player quit the game.
 */
public class AntiDialogModel {
    public final String title;
    public final String message;
    public final boolean blocking;
    /** Shown once per uid on this install. */
    public final boolean firstInstallOnly;

    AntiDialogModel(JSONObject json) {
        title = json.optString("title");
        message = json.optString("message");
        blocking = json.optBoolean("blocking");
        firstInstallOnly = json.optBoolean("first_install_only");
    }

    @Override
    public String toString() {
        // The log form leaves out the message and the first-install flag.
        return "AntiDialogModel{title=" + title + ", blocking=" + blocking + '}';
    }
}
