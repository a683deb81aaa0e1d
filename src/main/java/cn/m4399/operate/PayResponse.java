/*
 * Parses a recharge server answer. The answer passes only with code 200 and a non-null "result",
 * and then it is kept whole.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * An answer of the recharge servers: code 200 with a "result" object, which it keeps.
 */
public class PayResponse implements ResponseParser {
    public JSONObject result;

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // For example, {"code":200,"result":{}} passes, while code 100, or a missing or null
        // "result", fails.
        return new ResponseChecker().expect(200, "code").require(new String[]{"result"}).check(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Stores the whole answer, not just its "result" object, so callers read fields at the top
        // level of result.
        result = json;
    }
}
