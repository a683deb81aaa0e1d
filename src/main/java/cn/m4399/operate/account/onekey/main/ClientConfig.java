/*
 * Parses the p3rd list and walks a cursor over it: getServiceType reads the current entry,
 * hasNextP3rd and nextP3rd step forward, and recycle rewinds.
 */
package cn.m4399.operate.account.onekey.main;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * The one-key login's config from the SDK's servers: the p3rd list, tried in order, each naming
 * the carrier service (cmcc, wo, tianyi) that serves each carrier (mobile, unicom, telecom).
 */
public class ClientConfig implements ResponseParser {
    private JSONArray p3rds = new JSONArray();
    private int current;

    /** The service of the current p3rd for the carrier; empty when it serves none. */
    String getServiceType(String carrier) {
        JSONObject p3rd = p3rds.optJSONObject(current);
        // A cursor past the end or an empty list gives "", as does a carrier key the entry lacks.
        return p3rd == null ? "" : p3rd.optString(carrier);
    }

    boolean hasNextP3rd() {
        // With three entries and current at 1, one more remains; at 2, none does.
        return current + 1 < p3rds.length();
    }

    void nextP3rd() {
        current++;
    }

    /** Back to the first p3rd, for a new round of tries. */
    void recycle() {
        current = 0;
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // An answer counts only with HTTP 200, code 100 and a result object.
        return status == 200 && json.optInt("code") == 100 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject json) {
        // An answer without a list leaves no p3rd to try.
        JSONArray list = json.optJSONArray("p3rd");
        p3rds = list == null ? new JSONArray() : list;
    }
}
