/*
 * Builds an Intent for a page of the GameBox app and starts it, with fallbacks when nothing
 * resolves it. Each with-method replaces the stored intent and may also set the title and
 * fallbackPage, so all configuration must come before launch() or dispatchOnUi(). Account extras
 * such as uid, token and client id are read from AccountManager when a with-method runs, not at
 * launch. launch() reports through a callback and falls back only to fallbackPage. dispatchOnUi()
 * runs on the UI thread and tries the intent, then pageUrl in an HTML dialog, then the fallback
 * page.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ClipboardUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsDialog;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * The GameBox launcher, encapsulates all the activity actions start from the
 * GameBox.
 */
@SuppressWarnings("unused")
public class GameBoxLauncher {
    /**
     * Router intents pick their destination screen by the routerUrl extra rather than by the
     * action.
     */
    public static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";
    public static final String ACTION_OAUTH = "com.m4399.gamecenter.action.OAUTH";
    public static final String ACTION_SWITCH_USER = "com.m4399.gamecenter.action.SWITCH_USER";
    private static final String ACTION_FORUMS_DETAILS = "com.m4399.gamecenter.action.FORUMS_DETAILS";
    private static final String ACTION_ZONE_TOPIC = "com.m4399.gamecenter.action.ZONE_TOPIC";
    private static final String ACTION_ZONE_PUBLISH = "com.m4399.gamecenter.action.ZONE_PUBLISH";
    private static final String ACTION_GAME_DETAILS = "com.m4399.gamecenter.action.GAME_DETAILS";
    public static final String ACTION_SHARE = "com.m4399.gamecenter.action.SHARE";
    /**
     * Values for the tab extra that buildGameTabIntent writes.
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_STRATEGY = 1;
    private static final int TAB_FORUM = 3;
    private static final int TAB_ACTIVITY = 4;

    /**
     * Target of the last with-method, replacing any earlier one; it is null until one runs or when
     * launchGameBox finds no launch intent, and null sends launching to a fallback.
     */
    private Intent intent;
    private CharSequence pageTitle;
    /**
     * Set only by withPageUrl; dispatchOnUi shows it when the intent cannot be resolved.
     */
    private String pageUrl;
    /**
     * Page shown when neither the intent nor pageUrl can be used; with-methods that do not set it
     * keep whatever an earlier call left.
     */
    private String fallbackPage = FallbackPages.pages().defaultPage;
    /**
     * Set by withWebview and never cleared; it takes precedence over htmlOrientation when
     * dispatchOnUi picks the dialog style.
     */
    private boolean toolPage;
    private boolean htmlOrientation;

    private Intent buildForumDetailIntent() {
        Intent intent = new Intent(ACTION_FORUMS_DETAILS);
        // Pinned to the GameBox package, so only that app can resolve this action.
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("circle_id", accountManager().getServerConfig().box.circleId);
        intent.putExtra("forums_id", accountManager().getServerConfig().box.forumsId);
        intent.putExtra("uid", accountManager().getUser().uid);
        intent.putExtra("access_token", accountManager().getUser().accessToken);
        intent.putExtra("game_id", accountManager().getServerConfig().box.gameId);
        intent.putExtra("device_id", AccountManager.getInstance().getDeviceId());
        intent.putExtra("client_id", accountManager().getServerConfig().game.clientId);

        return intent;
    }

    /**
     * Same credential extras as the forum intent, plus the image path passed through as given.
     */
    private Intent buildZonePublishIntent(String shareImgPath) {
        Intent intent = new Intent(ACTION_ZONE_PUBLISH);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("uid", accountManager().getUser().uid);
        intent.putExtra("game_id", accountManager().getServerConfig().box.gameId);
        intent.putExtra("client_id", accountManager().getServerConfig().game.clientId);
        intent.putExtra("access_token", accountManager().getUser().accessToken);
        intent.putExtra("device_id", AccountManager.getInstance().getDeviceId());
        intent.putExtra("share_img_path", shareImgPath);

        return intent;
    }

    /**
     * Static check usable before building a launcher; it passes the URL and the GameBox package to
     * ActivityChecker.canHandle and returns its answer.
     */
    public static boolean isAppInstalled(String url) {
        return ActivityChecker.canHandle(url, "com.m4399.gamecenter");
    }

    /**
     * Jump to vip
     *
     * @return The launcher
     */
    public GameBoxLauncher withVip() {
        // Only replaces the intent; title and fallbackPage stay as before.
        this.intent = buildVipIntent();
        return this;
    }

    /**
     * Passes the current user's token and uid, and tags the source as game_sdk through
     * intent.from.
     */
    private Intent buildVipIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "box/vip");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", accountManager().getUser().accessToken);
        intent.putExtra("uid", accountManager().getUser().uid);
        intent.putExtra("client_id", accountManager().getServerConfig().game.clientId);

        return intent;
    }

    /**
     * Jump to game activities
     *
     * @return The launcher
     */
    public GameBoxLauncher withActivityDetail(int id, String url) {
        // Leaves fallbackPage and title unchanged, and the built view intent has no package, so
        // any app registered for that custom scheme may open it.
        this.intent = buildActivityDetailIntent(id, url);
        return this;
    }

    /** Jump to forum */
    public GameBoxLauncher withForum() {
        // Also sets the title, so a pageUrl shown in place of the forum gets the forum's title.
        pageTitle = ResourceUtils.getStringById(
                ResourceUtils.getStringResId("m4399_ope_game_box_game_forum"));
        fallbackPage = FallbackPages.pages().forumPage;
        intent = buildForumDetailIntent();
        return this;
    }

    /** Jump to publish */
    public GameBoxLauncher withZonePublish(String shareImgPath) {
        this.intent = buildZonePublishIntent(shareImgPath);
        return this;
    }

    /**
     * Jump to publish post of GAME HUB.
     *
     * @return The launcher
     */
    public GameBoxLauncher withPostPublish() {
        intent = buildPostPublishIntent();
        fallbackPage = FallbackPages.pages().postPublishPage;
        return this;
    }

    /**
     * Only the circle id is guarded: if reading it throws, the trace is printed and the intent is
     * built without that extra.
     */
    private Intent buildPostPublishIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gamehub/post_publish");
        try {
            intent.putExtra("intent.extra.gamehub.id",
                    accountManager().getServerConfig().box.circleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("intent.extra.game.forums.id",
                accountManager().getServerConfig().box.forumsId);
        intent.putExtra("intent.extra.is.selected.qa", true);
        intent.putExtra("intent.extra.gamehub.publish.from", 3);
        return intent;
    }

    @NonNull
    public GameBoxLauncher withGameDetail() {
        // String.valueOf turns the configured game id into the String extra that
        // buildGameDetailIntent takes.
        intent = buildGameDetailIntent(String.valueOf(accountManager().getServerConfig().box.gameId));
        return this;
    }

    /**
     * Jump to strategy of GAME HUB.
     *
     * @return The launcher
     */
    public GameBoxLauncher withStrategy() {
        pageTitle = ResourceUtils.getStringById(
                ResourceUtils.getStringResId("m4399_ope_game_box_strategy"));
        fallbackPage = FallbackPages.pages().strategyPage;
        intent = buildTabIntent(TAB_STRATEGY);
        return this;
    }

    /** Jump to forum menu */
    public GameBoxLauncher withMenu() {
        // Opens the forum tab but keeps the previous title and fallbackPage.
        intent = buildTabIntent(TAB_FORUM);
        return this;
    }

    /**
     * Jump to home page of GAME HUB
     *
     * @return The launcher
     */
    public GameBoxLauncher withHome() {
        fallbackPage = FallbackPages.pages().homePage;
        intent = buildTabIntent(TAB_HOME);
        return this;
    }

    /** Jump to home page of game activities */
    public GameBoxLauncher withGameActivity() {
        fallbackPage = FallbackPages.pages().activityPage;
        intent = buildTabIntent(TAB_ACTIVITY);
        return this;
    }

    @NonNull
    private Intent buildGameDetailIntent(@NonNull String gameId) {
        // No package is set, so resolution depends on whichever apps declare this action.
        Intent intent = new Intent(ACTION_GAME_DETAILS);
        intent.putExtra("game_id", gameId);
        intent.putExtra("device_id", AccountManager.getInstance().getDeviceId());
        return intent;
    }

    /** Jump to webview */
    public GameBoxLauncher withWebview(int toolId, String title, String url) {
        // toolPage stays true for this launcher, so a later pageUrl fallback uses the tool dialog
        // orientation key.
        toolPage = true;
        this.intent = buildWebviewIntent(toolId, title, url);
        return this;
    }

    /**
     * Jump to the specific video page for publishing.
     *
     * @return The launcher
     */
    public GameBoxLauncher withVideoPublish(String gameIcon, String filePath,
            String videoCoverPath, long videoSize, int duration) {
        // Passes the local video path, cover, size and duration through as extras; fallbackPage is
        // not changed.
        intent = buildVideoPublishIntent(gameIcon, filePath, videoCoverPath, videoSize, duration);
        return this;
    }

    /**
     * Jump to the specific post detail, given the forums/post id.
     *
     * @param postId The post id
     * @param forumId The forum id
     * @return The launcher
     */
    public GameBoxLauncher withPostDetail(int postId, int forumId, String from) {
        fallbackPage = FallbackPages.pages().forumPage;
        intent = buildPostDetailIntent(postId, forumId, from);
        return this;
    }

    /**
     * Jump to the specific gift page.
     *
     * @return The launcher
     */
    @NonNull
    public GameBoxLauncher withGift(int giftId) {
        // Gift detail by id through the router; no package is set and fallbackPage is not changed.
        intent = buildGiftIntent(giftId);
        return this;
    }

    @NonNull
    public GameBoxLauncher withGiftPage(String uri) {
        // The uri becomes the intent action; one containing GAME_DETAILS shows the no-gift toast
        // but still builds and keeps that intent.
        if (uri.contains("GAME_DETAILS")) {
            Toaster.show(ResourceUtils.getStringResId("m4399_ope_game_box_no_gift"));
        }

        pageTitle = ResourceUtils.getStringById(
                ResourceUtils.getStringResId("m4399_ope_game_box_gift"));
        fallbackPage = FallbackPages.pages().activityPage;
        intent = buildCustomActionIntent(uri);
        return this;
    }

    /**
     * Jump to the more specific page by the Intent URI.
     *
     * @return The launcher
     */
    @NonNull
    public GameBoxLauncher withIntentUri(@NonNull String intentUri) {
        // A plain ACTION_VIEW on the parsed URI, with no package and no fallbackPage change, so
        // any app that handles the URI may open it.
        intent = buildViewIntent(intentUri);
        return this;
    }

    /**
     * Jump to the home tab of the given game.
     *
     * @param gameId The game id
     * @return The launcher
     */
    public GameBoxLauncher withTab(int gameId) {
        // Same tab intent as withHome, but for the given game instead of the configured one.
        fallbackPage = FallbackPages.pages().homePage;
        intent = buildGameTabIntent(TAB_HOME, gameId);
        return this;
    }

    /**
     * Jump to the creator center of GAME HUB.
     *
     * @return The launcher
     */
    public GameBoxLauncher withCreatorCenter() {
        // The creator center intent carries the user's token and uid, read at the moment this
        // runs.
        intent = buildCreatorCenterIntent();
        return this;
    }

    /**
     * Open the page url as dialog.
     *
     * @param landscape true: open the page url through {@link HtmlOrientation}
     * @return The launcher
     */
    public GameBoxLauncher setHtmlOrientation(boolean landscape) {
        // Read by dispatchOnUi only when pageUrl is shown and withWebview was not called.
        htmlOrientation = landscape;
        return this;
    }

    /**
     * Jump to the topic page of the game zone.
     */
    public GameBoxLauncher withZoneTopic() {
        fallbackPage = FallbackPages.pages().forumPage;
        intent = buildZoneTopicIntent();
        return this;
    }

    private Intent buildZoneTopicIntent() {
        Intent intent = new Intent(ACTION_ZONE_TOPIC);
        intent.putExtra("game_id", accountManager().getServerConfig().box.gameId);
        return intent;
    }

    private Intent buildCreatorCenterIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "creator/center");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", accountManager().getUser().accessToken);
        intent.putExtra("uid", accountManager().getUser().uid);
        intent.putExtra("client_id", accountManager().getServerConfig().game.clientId);

        return intent;
    }

    /**
     * Set the web page shown when the GameBox intent cannot be resolved.
     *
     * @return The launcher
     */
    @NonNull
    public GameBoxLauncher withPageUrl(String url) {
        // Only dispatchOnUi uses this; launch() never opens it.
        pageUrl = url;
        return this;
    }

    @NonNull
    private Intent buildViewIntent(@NonNull String intentUri) {
        Intent launchIntent = new Intent();
        launchIntent.setAction(Intent.ACTION_VIEW);
        launchIntent.setData(Uri.parse(intentUri));
        return launchIntent;
    }

    @NonNull
    private Intent buildGiftIntent(int giftId) {
        Intent launchIntent = new Intent(ACTION_ROUTER);
        launchIntent.putExtra("routerUrl", "gift/detail");
        launchIntent.putExtra("intent.extra.gift.id", giftId);
        return launchIntent;
    }

    /**
     * Jump to the coupon page.
     *
     * @return The launcher
     */
    public GameBoxLauncher withCoupon(String couponId) {
        intent = buildCouponIntent(couponId);
        fallbackPage = FallbackPages.pages().couponPage;
        return this;
    }

    /**
     * Fetched on each call rather than cached, so every builder reads the account state current at
     * that moment.
     */
    private AccountManager accountManager() {
        return AccountManager.getInstance();
    }

    private Intent buildCustomActionIntent(String action) {
        // Any action string is accepted here; the intent is pinned to the GameBox package and
        // given the usual account extras.
        Intent intent = new Intent(action);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("client_id", accountManager().getServerConfig().game.clientId);
        intent.putExtra("game_id", accountManager().getServerConfig().box.gameId);
        intent.putExtra("uid", accountManager().getUser().uid);
        intent.putExtra("access_token", accountManager().getUser().accessToken);
        intent.putExtra("device_id", AccountManager.getInstance().getDeviceId());
        return intent;
    }

    /**
     * Set the text for title
     *
     * @param title The text for title
     * @return The launcher
     */
    public GameBoxLauncher setTitle(CharSequence title) {
        // Title for the pageUrl dialog; the forum, strategy and gift-page methods overwrite it, so
        // call this after them.
        this.pageTitle = title;
        return this;
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed, which makes
     * dispatchOnUi skip to pageUrl or the fallback page; any intent from an earlier with-method is
     * discarded.
     */
    public void launchGameBox(Activity activity) {
        // Overrides any fallback chosen by an earlier with-method.
        fallbackPage = FallbackPages.pages().gameBoxPage;

        PackageManager pm = activity.getPackageManager();
        intent = pm.getLaunchIntentForPackage("com.m4399.gamecenter");
        dispatchOnUi(activity);
    }

    /**
     * Launch the gamebox, will show the fallback page if page launched error.
     */
    public void launch(final Activity activity, final ResultCallback<Void> callback) {
        // Runs on the caller's thread and ignores pageUrl: a missing or unresolvable intent goes
        // straight to the fallback page and a BAD result.
        if (intent != null && ActivityChecker.isResolvable(intent)) {
            startGameBox(activity, callback);
        } else {
            // Show errors on jumping page error.
            new FallbackPages().show(activity, fallbackPage, false);
            callback.onResult(AlResult.BAD);
        }
    }

    public void dispatchOnUi(final Activity activity) {
        // All three outcomes run inside runOnUiThread, so this can be called from any thread; the
        // fallback branch does not call onFinished.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The start result is dropped, and onFinished(false) is called even when
                // startGameBox reported failure.
                if (intent != null && ActivityChecker.isResolvable(intent)) {
                    startGameBox(activity, new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                        }
                    });
                    onFinished(false);
                } else if (!TextUtils.isEmpty(pageUrl)) {
                    // toolPage is checked before htmlOrientation; each picks a different key for
                    // HtmlOrientation.show.
                    if (toolPage) {
                        HtmlOrientation.show(activity, pageTitle, pageUrl, "toolHtmlDialogOrientation");
                    } else if (htmlOrientation) {
                        HtmlOrientation.show(activity, pageTitle, pageUrl, "htmlDialogOrientation");
                    } else {
                        // Default when neither orientation option is set: a full-screen HTML
                        // dialog titled with pageTitle.
                        new HtmlFullScreenDialog(activity, pageUrl, new AbsDialog.Options().title(pageTitle)).show();
                    }
                    onFinished(true);
                } else {
                    // Show error view on jumping page error.
                    new FallbackPages().show(activity, fallbackPage, false);
                }
            }
        });
    }

    /**
     * Hook for subclasses, called by dispatchOnUi after the intent path (false) or the pageUrl
     * dialog (true); it is not called when the fallback page is shown, nor by launch().
     */
    protected void onFinished(boolean isPageUrl) {
    }

    /**
     * Callers check first that the intent is non-null and resolvable. When ActivityChecker.isAlive
     * rejects the activity, nothing is started and a toast plus a BAD result are given instead.
     */
    private void startGameBox(final Activity activity, final ResultCallback<Void> callback) {
        Logger.info("Use GameBox Intent, action=[%s], extra=[%s]",
                intent.getAction(), intent.getExtras());
        try {
            if (ActivityChecker.isAlive(activity)) {
                activity.startActivity(intent);
                AppContext.TransitionAnim anim = AppContext.options();
                // Applies the SDK-wide enter and exit animations from AppContext.options().
                activity.overridePendingTransition(anim.enterAnim, anim.exitAnim);
                callback.onResult(AlResult.OK);
            } else {
                Toaster.show(ResourceUtils.getStringResId("m4399_ope_game_box_start_error"));
                Logger.warn("page error, retry later");
                callback.onResult(AlResult.BAD);
            }
        } catch (Exception e) {
            // A throw from startActivity is reported under the launch event key with the intent
            // and the calling activity's class name, then answered with BAD.
            Toaster.show(ResourceUtils.getStringResId("m4399_ope_game_box_start_error"));
            e.printStackTrace();
            new ErrorReport()
                    .event("operate.gamebox.launch_app")
                    .intent(intent)
                    .exception(e)
                    .source(activity.getClass().getSimpleName())
                    .report();
            callback.onResult(AlResult.BAD);
        }
    }

    private Intent buildTabIntent(int tabIndex) {
        return buildGameTabIntent(tabIndex, accountManager().getServerConfig().box.gameId);
    }

    /**
     * No package is set; the tab index travels in the tab.current.item extra, for example 1 for
     * the strategy tab.
     */
    private Intent buildGameTabIntent(int tabIndex, int gameId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", gameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", tabIndex);
        return intent;
    }

    private Intent buildPostDetailIntent(int postId, int forumId, String from) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamehub/post_detail");
        intent.putExtra("intent.extra.gamehub.post.id", postId);
        intent.putExtra("intent.extra.gamehub.forums.id", forumId);
        // from is added only when ClipboardUtils.notEmpty accepts it.
        if (ClipboardUtils.notEmpty(new CharSequence[]{from})) {
            intent.putExtra("intent.extra.gamehub.forum.from", from);
        }
        return intent;
    }

    private Intent buildActivityDetailIntent(int activityId, String activityUrl) {
        // The activity URL is URL-encoded so its own ? and & stay inside the url parameter; id 12
        // gives id=12&url=... . The fixed locale keeps %d output independent of the device locale.
        String url = String.format(Locale.CHINA, "m4399://activityDetail?id=%d&url=%s",
                activityId, URLEncoder.encode(activityUrl));

        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private Intent buildCouponIntent(String couponId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "coupon/center");
        intent.putExtra("client_id", accountManager().getServerConfig().game.clientId);
        intent.putExtra("game_id", accountManager().getServerConfig().box.gameId);
        intent.putExtra("uid", accountManager().getUser().uid);
        intent.putExtra("access_token", accountManager().getUser().accessToken);
        intent.putExtra("device_id", AccountManager.getInstance().getDeviceId());
        intent.putExtra("coupon_id", couponId);

        return intent;
    }

    private Intent buildWebviewIntent(int toolId, String title, String url) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "game/tool/webview");
        // A toolId of -1 means no tool, and a null title means none; both are then left out of the
        // extras.
        if (toolId != -1) {
            intent.putExtra("intent.extra.game.tool.id", toolId);
        }
        if (title != null) {
            intent.putExtra("intent.extra.webview.title", title);
        }
        intent.putExtra("intent.extra.webview.url", url);

        return intent;
    }

    private Intent buildVideoPublishIntent(String gameIcon, String filePath,
            String videoCoverPath, long videoSize, int duration) {
        // Game id, name, circle and forums ids come from server config; the icon and video details
        // come from the arguments.
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "playervideo/publish");
        intent.putExtra("intent.extra.game.id",
                accountManager().getServerConfig().box.gameId);
        intent.putExtra("intent.extra.game.name",
                accountManager().getServerConfig().game.name);
        intent.putExtra("intent.extra.game.icon", gameIcon);
        intent.putExtra("intent.extra.gamehub.id",
                accountManager().getServerConfig().box.circleId);
        intent.putExtra("intent.extra.game.forums.id",
                accountManager().getServerConfig().box.forumsId);
        intent.putExtra("intent.extra.show.contribute", true);
        intent.putExtra("video_path", filePath);
        intent.putExtra("video_cover", videoCoverPath);
        intent.putExtra("video_size", videoSize);
        intent.putExtra("video_duration", duration);
        intent.putExtra("intent_open_home", 0);
        return intent;
    }
}
