/*
 * Parses the anti-addiction heartbeat answer into public fields: the flags, the token, the
 * interval and each optional popup or countdown, each built by its model class's own constructor.
 * isSuccess decides whether the answer counts: only status 200 with a "result" object does. Any
 * object the server leaves out keeps its field null, and a "state" object is copied key by key
 * into the map.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A heartbeat's "result": the session token, the interval to follow and what to show the player.
 * Each popup is null when the server sent none.
 */
public class AntiResult implements ResponseParser {
    public boolean adult;
    /**
     * Starts empty rather than null; parse replaces it, again with an empty string when the key is
     * missing.
     */
    public String token = "";
    /** Seconds between heartbeats; 0 keeps the current interval. */
    public int interval;
    public AntiTip tip;
    public AntiDialogModel dialog;
    public AuthDialogModel authPopup;
    public ReviewDialogModel reviewPopup;
    public ProgressModel progressPopup;
    /** Code 202: the dialog at the end of the countdown, the countdown and its seconds. */
    public AntiDialogModel tipDialog;
    public CountdownConfig action;
    public int extra;
    /** Handed back with every popup and tip of this result. */
    public Map<String, Object> state = new HashMap<>();

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return status == 200 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject json) {
        adult = json.optBoolean("adult");
        token = json.optString("token");
        interval = json.optInt("interval");
        extra = json.optInt("extra");
        // optJSONObject gives null for a missing or non-object value, and then that model is not
        // built.
        JSONObject o = json.optJSONObject("tip");
        tip = o == null ? null : new AntiTip(o);
        o = json.optJSONObject("dialog");
        dialog = o == null ? null : new AntiDialogModel(o);
        o = json.optJSONObject("auth_popup");
        authPopup = o == null ? null : new AuthDialogModel(o);
        o = json.optJSONObject("review_popup");
        reviewPopup = o == null ? null : new ReviewDialogModel(o);
        o = json.optJSONObject("progress_popup");
        progressPopup = o == null ? null : new ProgressModel(o);
        o = json.optJSONObject("tip_dialog");
        tipDialog = o == null ? null : new AntiDialogModel(o);
        o = json.optJSONObject("action");
        action = o == null ? null : new CountdownConfig(o);
        o = json.optJSONObject("state");
        if (o != null) {
            // Values go in as org.json returns them (strings, numbers, nested objects), without
            // conversion.
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                state.put(key, o.opt(key));
            }
        }
    }

    /**
     * The countdown's stages, in seconds left, and the bubble shown at each.
     */
    public static class CountdownConfig {
        public final List<Integer> stages = new ArrayList<>();
        /** A stage without a tip shows nothing. */
        public final Map<Integer, BubbleModel> tips = new HashMap<>();

        CountdownConfig(JSONObject json) {
            JSONArray array = json.optJSONArray("stages");
            // A missing stages array leaves the list empty; a non-numeric entry becomes 0 through
            // optInt.
            for (int i = 0; array != null && i < array.length(); i++) {
                stages.add(array.optInt(i));
            }
            JSONObject tipsJson = json.optJSONObject("tips");
            if (tipsJson != null) {
                for (Iterator<String> keys = tipsJson.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Tip keys must be decimal integers such as "60", because Integer.valueOf
                    // throws on any other key.
                    tips.put(Integer.valueOf(key), new BubbleModel(tipsJson.optJSONObject(key)));
                }
            }
        }
    }
}
