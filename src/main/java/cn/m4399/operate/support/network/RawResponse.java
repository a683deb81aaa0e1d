/*
 * Holds one HTTP answer as received and lets callers read it raw or as JSON. The constructor is
 * package-private, so only this package creates one. json() parses again on every call and never
 * throws: a body that isn't JSON reads as an empty object.
 */
package cn.m4399.operate.support.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An answer as it came: the HTTP status and the body.
 */
public class RawResponse {
    private final int status;
    private final String body;

    RawResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public int status() {
        return status;
    }

    public String body() {
        return body;
    }

    /** The body as JSON, or an empty object when it is not JSON. */
    public JSONObject json() {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
