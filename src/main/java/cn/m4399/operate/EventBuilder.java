/*
 * Accumulates one event's fields in insertion order; each method adds a fixed set of keys and
 * returns the builder for chaining.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the fields of one event for EventReporter.
 */
public class EventBuilder {
    private final Map<String, String> fields = new LinkedHashMap<>();

    public EventBuilder action(String action) {
        fields.put("action", action);
        return this;
    }

    public EventBuilder result(AlResult<?> result) {
        fields.put("code", String.valueOf(result.code()));
        // String.valueOf keeps a null message as the text "null" instead of dropping the key.
        fields.put("message", String.valueOf(result.message()));
        return this;
    }

    /** The app the event is about; the secret itself is not sent, only its hash with the token. */
    public EventBuilder appInfo(String appId, String appKey, String appSecret, String token) {
        fields.put("app_id", appId);
        fields.put("app_key", appKey);
        fields.put("token", token);
        // The sign is the MD5 of app id, secret and token joined with no separator between them.
        fields.put("sign", HashUtils.hash(appId + appSecret + token));
        return this;
    }

    public Map<String, String> build() {
        // Returns the live map, not a copy, so puts made later by the caller change the event.
        return fields;
    }
}
