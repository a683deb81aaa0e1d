package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Hears once how a one-key login ended.
 */
public interface LoginListener {
    /**
     * @param user The user from UserConverter on success; null otherwise.
     */
    void onLoginFinished(long code, String msg, JSONObject user);
}
