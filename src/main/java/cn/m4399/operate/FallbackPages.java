/*
 * Builds fallback page URLs from the server config's fallback url and shows a page either in a
 * full-screen dialog or in OperateActivity. pages() derives one URL per feature by adding a page
 * query parameter. show drops the title when the page is meant to stand alone; open always passes
 * the title and lets the style choose.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The pages shown when the game box can't be reached: the server config's fallback page, told
 * which feature the player asked for.
 */
public class FallbackPages {

    /** The server config's fallback section; its url is the default page. */
    public static ServerConfig.Fallback getDefault() {
        // Read through AccountManager on every call, so it reflects the config currently loaded.
        return AccountManager.getInstance().getServerConfig().fallback;
    }

    public static Pages pages() {
        // A new Pages is built on every call, from the url current at that moment.
        return new Pages(getDefault().url);
    }

    /**
     * Shows the page in a dialog over the activity.
     *
     * @param fullScreen true: the page alone, false: under a title bar
     */
    public void show(Activity activity, String url, boolean fullScreen) {
        new HtmlFullScreenDialog(activity, url, new AbsDialog.Options().title(fullScreen ? null : title())).show();
    }

    /**
     * Opens the page in an activity of its own.
     *
     * @param fullScreen true: the page alone, false: under a title bar
     */
    public void open(Activity activity, String url, boolean fullScreen) {
        // Style 1 asks for the page alone and style 0 for the page under a title bar.
        HtmlFragment.builder().title(title()).url(url).style(fullScreen ? 1 : 0)
                .start(activity, OperateActivity.class);
    }

    private static String title() {
        // Resolves the title by resource name each time it is needed.
        return ResourceUtils.getStringById(ResourceUtils.getStringResId("m4399_ope_fallback_title"));
    }

    /** The fallback page of each feature the game box provides. */
    public static class Pages {
        public final String defaultPage;
        public final String homePage;
        public final String forumPage;
        public final String strategyPage;
        public final String activityPage;
        public final String couponPage;
        public final String postPublishPage;
        public final String gameBoxPage;
        public final String login;
        public final String switchUser;

        Pages(String url) {
            // The default page keeps the url unchanged, without a page parameter.
            defaultPage = url;
            homePage = page(url, "home");
            forumPage = page(url, "forum");
            strategyPage = page(url, "strategy");
            activityPage = page(url, "activity");
            couponPage = page(url, "coupon");
            postPublishPage = page(url, "post_publish");
            gameBoxPage = page(url, "game_box");
            login = page(url, "login");
            switchUser = page(url, "switch_user");
        }

        private static String page(String url, String name) {
            // appendQueryParameter encodes the value and keeps any existing parameters, e.g. a url
            // ending in "?x=1" gains "&page=home"; a url that already has a page parameter gets a
            // second one.
            return Uri.parse(url).buildUpon().appendQueryParameter("page", name).build().toString();
        }
    }
}
