/*
 * Opens an HtmlFullScreenDialog whose width depends on the URL. show reads the named query
 * parameter, and only the value "portrait" narrows the window in initView, after the parent has
 * stretched it over the activity.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * A web page in a dialog laid out as the page asks, through a parameter of its URL
 * (name=portrait or name=landscape, like the other pages' "...Orientation" markers): a portrait
 * page is as wide as the screen's short side, a landscape one covers the screen.
 */
public class HtmlOrientation extends HtmlFullScreenDialog {
    private final boolean portrait;

    private HtmlOrientation(Activity activity, CharSequence title, String url, boolean portrait) {
        super(activity, url, new AbsDialog.Options().title(title));
        this.portrait = portrait;
    }

    /** @param key the name of the URL's orientation parameter */
    public static void show(Activity activity, CharSequence title, String url, String key) {
        // A missing parameter gives null and so landscape; for example "page?mode=portrait" with
        // key "mode" gives portrait.
        boolean portrait = "portrait".equals(Uri.parse(url).getQueryParameter(key));
        new HtmlOrientation(activity, title, url, portrait).show();
    }

    @Override
    protected void initView() {
        super.initView();
        if (portrait) {
            // The short side keeps the width the same in either screen orientation: on a 1080×2340
            // screen it is 1080, whether held upright or sideways.
            getWindow().setLayout(Math.min(ResourceUtils.getScreenWidth(), ResourceUtils.getScreenHeight()),
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
