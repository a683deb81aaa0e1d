/*
 * Reads the real-name prompt's title, message, page url and first-install flag from JSON; absent
 * keys become empty strings or false.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Asks the player to give a real name; its button opens the real-name page at url.
 */
public class AuthDialogModel {
    public final String title;
    public final String message;
    public final String url;
    /** Shown once per uid on this install. */
    public final boolean firstInstallOnly;

    AuthDialogModel(JSONObject json) {
        title = json.optString("title");
        message = json.optString("message");
        url = json.optString("url");
        firstInstallOnly = json.optBoolean("first_install_only");
    }

    @Override
    public String toString() {
        // The log form shows only the title and the url.
        return "AuthDialogModel{title=" + title + ", url=" + url + '}';
    }
}
