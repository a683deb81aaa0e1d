/*
 * Counts as success only for HTTP 200 with code 100 and a result object present; the notice flag
 * is then read, and it is false when absent.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The server's answer to the identity (real-name) check of a user: whether the answer's message is
 * a notice for the player instead of a pass.
 */
public class IdCardStatus implements ResponseParser {
    public boolean notice;

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return status == 200 && json.optInt("code") == 100 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject json) {
        notice = json.optBoolean("notice");
    }
}
