/*
 * Parses which label to open first. The answer counts as a success only with HTTP 200, code 100
 * and a "result" object.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * Which label (tab) of a window opens first, as the server picks it for the user.
 */
class LabelIndexState implements ResponseParser {
    int index;

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return status == 200 && json.optInt("code") == 100 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject json) {
        // optInt gives 0, the first label, when "index" is missing.
        index = json.optInt("index");
    }
}
