/*
 * Makes the bubble's content the text parsed as HTML into styled spans, instead of the raw text.
 */
package cn.m4399.operate;

import android.text.Html;

import org.json.JSONObject;

/**
 * The heartbeat's own tip. The heartbeat asks for rich text (rich_text_tip=1), so its text is
 * HTML.
 */
public class AntiTip extends BubbleModel {
    AntiTip(JSONObject json) {
        super(json);
    }

    @Override
    @SuppressWarnings("deprecation")
    public CharSequence content() {
        // The one-argument form is the one that API 19 has.
        return Html.fromHtml(text);
    }
}
