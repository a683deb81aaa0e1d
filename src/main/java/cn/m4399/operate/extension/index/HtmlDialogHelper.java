/*
 * Pads an HTML dialog view so its content clears the side panel, and adds a third close action.
 * setUpCornerLayout takes the panel width from DialogLayoutHelper.getLayoutDimension once and
 * caches the paddings. sendHtmlDialogCloseBroadcast sends the HTML action plus both
 * DialogLayoutHelper actions, while buildHtmlDialogCloseFilter matches only the HTML one.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.ResourceUtils;

public class HtmlDialogHelper {
    /**
     * Both paddings are computed once, while topPadding is still 0, and reused by later calls even
     * after the orientation changes.
     */
    private static int sidePadding;
    private static int topPadding;

    private static final String htmlDialogCloseAction = "close.user.center.html.dialog"
            + OperateCenter.getInstance().getConfig().getGameKey();

    public static void setUpCornerLayout(Activity owner, View dialogView, boolean onTop) {
        CornerLinearLayout llContainer = dialogView.findViewById(
                ResourceUtils.getIdResId("m4399_ope_id_ll_container"));
        // The empty listener makes the container consume clicks inside it.
        llContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拦截点击，不做处理
            }
        });
        llContainer.setOnTop(onTop);

        // Padding is applied only when not on top and the owner activity is alive.
        if (!onTop && ActivityChecker.isAlive(owner)) {
            boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
            if (topPadding == 0) {
                int sw = ResourceUtils.getScreenWidth(),
                        sh = ResourceUtils.getScreenHeight();
                // Example: with a 1080x2340 screen in landscape, width is 2340 and height 1080, so
                // topPadding is 1080*3/16 = 202.
                int width = isPortrait ? Math.min(sw, sh) : Math.max(sw, sh);
                int height = isPortrait ? Math.max(sw, sh) : Math.min(sw, sh);

                sidePadding = width - DialogLayoutHelper.getLayoutDimension(owner.getWindow(), "viceWidth");
                topPadding = (height * 3) / 16;
            }

            // Portrait pads only the top; landscape pads only the right side.
            dialogView.setPadding(0, isPortrait ? topPadding : 0, isPortrait ? 0 : sidePadding, 0);
        }
    }

    public static void sendHtmlDialogCloseBroadcast(Activity owner) {
        // After its own action, this sends both DialogLayoutHelper close actions so the panels
        // close too.
        owner.sendBroadcast(new Intent(htmlDialogCloseAction));

        DialogLayoutHelper.sendCloseBroadcasts(owner);
    }

    public static IntentFilter buildHtmlDialogCloseFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(htmlDialogCloseAction);
        return intentFilter;
    }
}
