/*
 * Opens a web page full screen in OperateActivity, with a title bar only when the config names a
 * title; fullScreenBuilder starts each such builder from this fragment class.
 */
package cn.m4399.operate.component;

import android.app.Activity;

import org.json.JSONObject;

import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The full-screen page of the "54" customer service and the user center's service links.
 */
public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {

    /** A builder of this page, whose fragment callers may replace by a subclass. */
    public static HtmlFragment.Builder fullScreenBuilder() {
        return HtmlFragment.builder().fragment(HtmlFullScreenFragment54.class);
    }

    /**
     * Opens the page.
     *
     * @param config the page's settings; its "title" is shown in the title bar (none: the page
     *               alone). May be null.
     */
    public void open(Activity activity, String url, JSONObject config) {
        // optString with a null fallback gives null for a missing config or key, which leads to
        // style 1 (the page alone); any title gives style 0.
        String title = config == null ? null : config.optString("title", null);
        fullScreenBuilder().title(title).style(title != null ? 0 : 1).url(url)
                .start(activity, OperateActivity.class);
    }
}
