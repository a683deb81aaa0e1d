/*
 * Turns an action string from a banner or web page into one app action, picked by the string's
 * prefix: copying to the clipboard, opening feedback or customer-service pages, launching game-box
 * pages, or opening identity verification. Any string that matches no prefix is opened as a
 * full-screen HTML page. Parameters are read straight from the string with substring searches, not
 * with a URI parser. The callback variant only adds the "customonclick:" case and otherwise hands
 * the string to handleAction.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ClipboardUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Toaster;

/**
 * Parse the uri string to jump to corresponding position.
 */
public class ActionDispatcher {
    /**
     * Prefixes are tested in order and the first match wins; every branch removes its prefix
     * before reading any parameters.
     */
    public static void handleAction(Activity host, Object banner, String uri) {
        // Copy text to clipboard
        if (uri.startsWith("copy:")) {
            ClipboardUtils.copy(uri.replace("copy:", ""));
            Toaster.show(ResourceUtils.getStringResId("m4399_ope_auth_copy_success"));
        } else if (uri.startsWith("jump-to-feedback")) {
            // The page opens full screen when "fullscreen" appears anywhere in the string, not
            // only as a parameter.
            FeedbackFragment.show(host, uri.contains("fullscreen"));
        } else if (uri.startsWith("jump-to-server:") || uri.startsWith("jump-to-54-server:")) {
            boolean is53Customer = uri.startsWith("jump-to-server:");
            String title = ResourceUtils.getStringById(ResourceUtils.getStringResId("m4399_ope_index_customer_service_web_title"));
            String page = uri.replace(is53Customer ? "jump-to-server:" : "jump-to-54-server:", "");
            if (uri.contains("&title=")) {
                // The title runs from just after "&title=" up to the next "&", or to the end of
                // the string. For example, "jump-to-server:P&title=Help&k=v" gives the title
                // "Help".
                title = uri.substring(uri.indexOf("&title=")).replace("&title=", "");
                title = title.indexOf("&") > 0 ? title.substring(0, title.indexOf("&")) : title;
                // Only the "jump-to-server:" form removes "&title=Help" from the page, which
                // leaves "P&k=v". The "jump-to-54-server:" form keeps the title parameter in its
                // URL.
                page = is53Customer ? page.replace("&title=" + title, "") : page;
            }
            // CustomerServiceFragment54 is used only for the "jump-to-54-server:" form on SDK M or
            // later; every other case uses CustomerServiceFragment.
            Class<?> fullScreenClz = is53Customer || DeviceInfo.sdkInt < Build.VERSION_CODES.M
                    ? CustomerServiceFragment.class : CustomerServiceFragment54.class;
            HtmlFullScreenFragment54.fullScreenBuilder().fragment(fullScreenClz).title(title).url(page).start(host, OperateActivity.class);
        } else if (uri.startsWith("jump-to-circle")) {
            new GameBoxLauncher().withForum().dispatchOnUi(host);
        } else if (uri.startsWith("jump-to-strategy")) {
            new GameBoxLauncher().withStrategy().dispatchOnUi(host);
        } else if (uri.startsWith("jump-to-dynamic")) {
            new GameBoxLauncher().withZoneTopic().dispatchOnUi(host);
        } else if (uri.startsWith("jump-to-gift")) {
            GameBoxLauncher baseGameBox = new GameBoxLauncher().withGiftPage(AccountManager.getInstance().getServerConfig().gameBox.gameId);
            baseGameBox.dispatchOnUi(host);
        } else if (uri.startsWith("jump-to-website")) {
            new GameBoxLauncher().withHome().dispatchOnUi(host);
        } else if (uri.startsWith("jump-to-post-detail:")) {
            // Jump to post details page.
            String postIdText = uri.replace("jump-to-post-detail:", "");
            // A post id that is not numeric throws NumberFormatException to the caller, because
            // this branch has no try block.
            int postId = Integer.parseInt(postIdText);
            new GameBoxLauncher()
                    .withPostDetail(postId, AccountManager.getInstance().getServerConfig().gameBox.forumId, "extra_a_label_click")
                    .dispatchOnUi(host);
        } else if (uri.startsWith("jump-to-post-coupon:")) {
            // Jump to coupon exchange page.
            String couponUri = uri.replace("jump-to-post-coupon:", "");
            new GameBoxLauncher().withCoupon(couponUri).dispatchOnUi(host);
        } else if (uri.startsWith("jump-to-game-box-activies:")) {
            String activityUri = uri.replace("jump-to-game-box-activies:", "");
            Uri url = Uri.parse(activityUri);
            // The activity id is the last path segment without ".html", so a path ending in
            // "/123.html" gives 123.
            int activityId = Integer.parseInt(url.getLastPathSegment().replace(".html", ""));
            new GameBoxLauncher().withActivityDetail(activityId, activityUri).dispatchOnUi(host);
        } else if (uri.startsWith("jump-to-game-box-tool:")) {
            // Any parse failure in this branch is caught and printed, so a malformed tool string
            // opens nothing.
            try {
                String toolUri = uri.replace("jump-to-game-box-tool:", "");
                String pageUrl = toolUri, toolId = "-1";
                String activityTitle = null;
                if (uri.contains("&game-box-tool-id=")) {
                    pageUrl = toolUri.substring(0, toolUri.indexOf("&game-box-tool-id="));
                    // 18 is the length of "&game-box-tool-id=", so the id starts right after the
                    // marker and ends at the next "&". For example,
                    // "P&game-box-tool-id=7&game-box-tool-title=T" gives the page "P" and the id
                    // "7".
                    toolId = toolUri.substring(toolUri.indexOf("&game-box-tool-id=") + 18);
                    toolId = toolId.contains("&") ? toolId.substring(0, toolId.indexOf("&")) : toolId;
                } else if (uri.contains("&game-box-tool-title=")) {
                    // When only a title marker is present, the page URL is cut at that marker, and
                    // the tool id stays at "-1".
                    pageUrl = toolUri.substring(0, toolUri.indexOf("&game-box-tool-title="));
                }
                if (uri.contains("&game-box-tool-title=")) {
                    // 21 is the length of "&game-box-tool-title=". The title takes everything
                    // after the marker, up to the end of the string.
                    activityTitle = toolUri.substring(toolUri.indexOf("&game-box-tool-title=") + 21);
                }
                new GameBoxLauncher().setTitle(activityTitle).withPageUrl(pageUrl)
                        .withWebview(Integer.parseInt(toolId), activityTitle, pageUrl).dispatchOnUi(host);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (uri.startsWith("jump-to-auth-H5:")) {
            // Jump to real-time authentication
            String authUrl = uri.replace("jump-to-auth-H5:", "");
            boolean hasLandscapeOrientation = authUrl.contains("&bindIdCardFragmentOrientation=landscape");
            boolean hasPortraitOrientation = authUrl.contains("&bindIdCardFragmentOrientation=portrait");
            // Configure render orientation
            int orientation;
            if (hasLandscapeOrientation) {
                // The orientation code is 0 for landscape, 1 for portrait and -1 when no marker is
                // present. The matched marker is removed so it is not sent to the page.
                orientation = 0;
                authUrl = authUrl.replace("&bindIdCardFragmentOrientation=landscape", "");
            } else if (hasPortraitOrientation) {
                orientation = 1;
                authUrl = authUrl.replace("&bindIdCardFragmentOrientation=portrait", "");
            } else {
                orientation = -1;
            }
            // URL parse
            String title = null;
            if (authUrl.contains("&jump-to-auth-H5-title=")) {
                // The title is everything after the title marker. Next the marker is removed, then
                // the title text, which leaves the bare verification URL.
                title = authUrl.substring(authUrl.indexOf("&jump-to-auth-H5-title=")).replace("&jump-to-auth-H5-title=", "");
                authUrl = authUrl.replace("&jump-to-auth-H5-title=", "").replace(title, "");
            }
            // The result of the verification is ignored, because the callback is empty.
            BindIdCardFragment.show(host, true, orientation, title, authUrl, new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                }
            });
        } else {
            // Jump to html full screen page.
            String fromTitle = null;
            if (uri.contains("&android-custom-title=")) {
                fromTitle = uri.substring(uri.indexOf("&android-custom-title=")).replace("&android-custom-title=", "");
            }
            // Style 0 is used when a custom title is given and style 1 when none is given. The
            // title parameter is removed from the URL that is loaded.
            HtmlFragment.builder()
                    .fragment(HtmlFullScreenFragment.class)
                    .style(fromTitle != null ? 0 : 1)
                    .title(fromTitle)
                    .url(fromTitle != null ? uri.replace("&android-custom-title=" + fromTitle, "") : uri)
                    .start(host, OperateActivity.class);
        }
    }

    /**
     * Only "customonclick:" strings reach the callback, and they always report OK without
     * navigating. The callback is never invoked for other strings.
     */
    public static void handleActionWithCallback(Activity host, BannerWindow banner, String uri, final ResultCallback<Void> callback) {
        if (uri.startsWith("customonclick:")) {
            callback.onResult(new AlResult<Void>(AlResult.OK));
        } else {
            handleAction(host, banner, uri);
        }
    }
}
