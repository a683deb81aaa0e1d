package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * A class that HttpClient fills from an answer. It needs a no-argument constructor.
 */
public interface ResponseParser {
    /**
     * @param status The HTTP status.
     * @param json   The whole answer; an empty object when the body is not JSON.
     */
    boolean isSuccess(int status, JSONObject json);

    /**
     * Called only after isSuccess said yes, with the answer's "result" object, or with the whole
     * answer when it has none.
     */
    void parse(JSONObject json);
}
