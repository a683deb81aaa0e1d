/*
 * Builds a four-field JSON object from a LoginResponse for the login listener.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.account.onekey.main.LoginResponse;

/**
 * Turns the reply of a token exchange into the user handed to LoginListener.
 */
public final class UserConverter {
    private UserConverter() {
    }

    /** The user's uid, accessToken, refreshToken and register (whether the login created it). */
    public static JSONObject convert(LoginResponse response) {
        try {
            // Each put returns the object itself, which lets the fields chain; the key names are
            // what the receiving side reads.
            return new JSONObject()
                    .put("uid", response.getUid())
                    .put("accessToken", response.getAccessToken())
                    .put("refreshToken", response.getRefreshToken())
                    .put("register", response.isRegister());
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown as IllegalStateException to keep the
            // method signature free of it.
            throw new IllegalStateException(e);
        }
    }
}
