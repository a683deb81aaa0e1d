/*
 * Opens the feedback web page in OperateActivity, with the game key and the current user's uid
 * added to its query so the page knows who sent the feedback.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The feedback page, told which game and player the feedback comes from.
 */
public class FeedbackFragment extends HtmlFragment {
    private static final String FEEDBACK_URL = "https://m.sdkapi.example/feedback/index.html";

    /** @param fullscreen true: the page alone, false: under a title bar */
    static void show(Activity host, boolean fullscreen) {
        // getUser never returns null, so with no one logged in the uid of the empty model is sent;
        // the builder percent-encodes both values.
        String url = Uri.parse(FEEDBACK_URL).buildUpon()
                .appendQueryParameter("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .appendQueryParameter("uid", AccountManager.getInstance().getUser().uid)
                .build().toString();
        // Style 1 shows the page alone, 0 shows it under the title bar.
        HtmlFragment.builder().fragment(FeedbackFragment.class)
                .title(ResourceUtils.getStringResId("m4399_ope_feedback_title"))
                .style(fullscreen ? 1 : 0).url(url).start(host, OperateActivity.class);
    }
}
