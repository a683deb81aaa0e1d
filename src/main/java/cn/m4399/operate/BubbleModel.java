/*
 * Holds one tip text read from JSON, empty when the key is absent; a subclass can override content
 * to render it differently.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A short floating tip over the game, e.g. the time left at a stage of the countdown.
 */
public class BubbleModel {
    public final String text;

    BubbleModel(JSONObject json) {
        text = json.optString("text");
    }

    /** What the bubble shows: the text as it came. */
    public CharSequence content() {
        return text;
    }

    @Override
    public String toString() {
        return "BubbleModel{text=" + text + '}';
    }
}
