/*
 * Accepts any answer with HTTP status 200 and reads nothing from its body, for calls where only
 * success matters.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * An answer whose content does not matter: any HTTP 200 counts, so a page that is not JSON does
 * too.
 */
public class BaseResponse implements ResponseParser {
    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return status == 200;
    }

    @Override
    public void parse(JSONObject json) {
    }
}
