/*
 * A reusable fluent checker. expect and require configure it, and check applies the code test
 * first, then the required keys.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Checks an answer: an expected code under a key, and keys that must hold a value.
 */
public class ResponseChecker {
    private int expected;
    private String codeKey;
    /**
     * Starts empty, so with no require call only the code is tested.
     */
    private String[] required = new String[0];

    public ResponseChecker expect(int code, String key) {
        expected = code;
        codeKey = key;
        return this;
    }

    public ResponseChecker require(String[] keys) {
        required = keys;
        return this;
    }

    public boolean check(JSONObject json) {
        // The default expected + 1 makes a missing key fail; for expected 200, a missing code
        // reads as 201. Without an expect call, codeKey is null and the code test is skipped.
        if (codeKey != null && json.optInt(codeKey, expected + 1) != expected) {
            return false;
        }
        for (String key : required) {
            // isNull is true both for an absent key and for an explicit JSON null.
            if (json.isNull(key)) {
                return false;
            }
        }
        return true;
    }
}
