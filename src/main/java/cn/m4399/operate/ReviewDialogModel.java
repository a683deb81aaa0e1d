/*
 * Holds the title and message of a manual-review notice, read from a server JSON object; it is
 * built only inside this package.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Tells the player that the real name given waits for a manual review.
 */
public class ReviewDialogModel {
    public final String title;
    public final String message;
    /** Shown once per uid on this install. */
    public final boolean firstInstallOnly;

    ReviewDialogModel(JSONObject json) {
        title = json.optString("title");
        message = json.optString("message");
        // A missing flag reads as false, so the notice is not limited to the first install.
        firstInstallOnly = json.optBoolean("first_install_only");
    }

    @Override
    public String toString() {
        return "ReviewDialogModel{title=" + title + '}';
    }
}
