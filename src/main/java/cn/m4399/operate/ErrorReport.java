/*
 * Collects error details into an ordered map, each value turned to text, then logs them and sends
 * them through StatReporter. The setters chain; a later call with the same key replaces the
 * earlier value but keeps the key's first position in the map.
 */
package cn.m4399.operate;

import android.content.Intent;

import cn.m4399.operate.support.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One error report, filled field by field and sent to the stat server with report().
 */
public class ErrorReport {
    private final Map<String, String> fields = new LinkedHashMap<>();

    private ErrorReport put(String key, Object value) {
        // String.valueOf turns null into the text "null", so an absent value is still sent under
        // its key.
        fields.put(key, String.valueOf(value));
        return this;
    }

    public ErrorReport event(String event) {
        return put("event", event);
    }

    public ErrorReport code(int code) {
        return put("code", code);
    }

    public ErrorReport message(String message) {
        return put("message", message);
    }

    public ErrorReport url(String url) {
        return put("url", url);
    }

    public ErrorReport source(String source) {
        return put("source", source);
    }

    public ErrorReport intent(Intent intent) {
        return put("intent", intent);
    }

    public ErrorReport exception(Exception e) {
        return put("exception", e);
    }

    public ErrorReport extras(Map<String, String> extras) {
        for (Map.Entry<String, String> e : extras.entrySet()) {
            // The prefix keeps extras from overwriting the fixed keys, since none of those begin
            // with "extra_".
            put("extra_" + e.getKey(), e.getValue());
        }
        return this;
    }

    public void report() {
        Logger.warn("Error report: %s", fields);
        StatReporter.send(fields);
    }
}
