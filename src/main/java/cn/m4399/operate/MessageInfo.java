/*
 * Parses the message server's answer. The answer counts as a success only for HTTP status 200 with
 * code 100, and then the whole object is kept for getJson.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The user's latest message, as the message server gives it (code 100); its "id" is empty when
 * there is none.
 */
public class MessageInfo implements ResponseParser {
    private JSONObject json;

    public JSONObject getJson() {
        return json;
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // optInt gives 0 when "code" is missing, so an answer without a code fails.
        return status == 200 && json.optInt("code") == 100;
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
    }
}
