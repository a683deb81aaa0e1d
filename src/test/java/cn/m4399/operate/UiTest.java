/*
 * Robolectric tests for the SDK's UI pieces, each starting from a fresh init in setUp with
 * hand-set server config values and a logged-in user whose ids and token reappear in the intents
 * checked. GameBoxLauncher and ActionDispatcher are judged by what they start: an intent for the
 * game box once installGameBox has made it resolvable, otherwise a dialog or an OperateActivity
 * page read back through page() as class name, title and loaded URL. Banners, the nav bar helper,
 * downloads and the floating button are driven through the main looper and Robolectric's clock,
 * with idle() and frames() deciding how much queued work runs.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.component.BannerWindow;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.component.NavigationBarUtils;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResourceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The SDK's pages and components: game box links, actions, banners, nav bar, downloads, edges. */
@RunWith(RobolectricTestRunner.class)
public class UiTest {
    private static final String BOX = "com.m4399.gamecenter";
    private static final String GIFT = "com.m4399.gamecenter.action.GIFT";
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private ServerConfig config;

    @Before
    public void setUp() {
        OperateCenter.getInstance().init(app, new OperateConfig("game-key",
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT), fromUserCenter -> { });
        // Runs whatever init posted to the main looper before the activity and config are used.
        idle();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These values are what the intent assertions expect: box.gameId 77 becomes "game_id",
        // box.circleId 5 becomes "circle_id" and the post-publish hub id, and gameBox.forumId 31
        // becomes the forum id of post details.
        config = AccountManager.getInstance().getServerConfig();
        config.box.gameId = 77;
        config.box.circleId = 5;
        config.game.clientId = "client-9";
        config.gameBox.gameId = GIFT;
        config.gameBox.forumId = 31;
        // This user supplies uid "1001" and token "token-1001", which the launcher copies into
        // intents and the feedback page puts into its URL.
        UserModel user = new UserModel();
        user.uid = "1001";
        user.state = "s";
        user.accessToken = "token-1001";
        AccountManager.getInstance().setUser(user);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int id(String name) {
        return ResourceUtils.getIdResId(name);
    }

    /** Makes the game box's pages resolvable: its router, detail pages, deep links and launcher. */
    private void installGameBox() {
        // Until this runs no intent to the box resolves, so launchers take their web fallbacks;
        // tests call it only when they want the box path.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName box = new ComponentName(BOX, BOX + ".Main");
        pm.addActivityIfNotPresent(box);
        for (String action : new String[]{GameBoxLauncher.ACTION_ROUTER, GIFT,
                "com.m4399.gamecenter.action.FORUMS_DETAILS", "com.m4399.gamecenter.action.ZONE_TOPIC"}) {
            IntentFilter filter = new IntentFilter(action);
            // Implicit activity resolution only matches filters that carry CATEGORY_DEFAULT, so
            // each action filter needs it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(box, filter);
        }
        // Deep links with the m4399 scheme, such as activity details and intent URIs, resolve
        // through this VIEW filter.
        IntentFilter link = new IntentFilter(Intent.ACTION_VIEW);
        link.addCategory(Intent.CATEGORY_DEFAULT);
        link.addDataScheme("m4399");
        pm.addIntentFilterForActivity(box, link);
        // The launcher filter is what launchGameBox needs to find the box's entry activity.
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(box, main);
    }

    /**
     * Idles first so work posted by dispatchOnUi has run; each call takes one started intent off
     * the queue and returns null when nothing was started.
     */
    private Intent started() {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent dispatch(GameBoxLauncher launcher) {
        launcher.dispatchOnUi(activity);
        return started();
    }

    /** The latest dialog's web page: its class, title (null: no bar) and URL. */
    private static String[] dialogPage() {
        return page(ShadowDialog.getLatestDialog().getClass(), ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The page that an OperateActivity started with the intent shows. */
    private static String[] activityPage(Intent intent) {
        // Builds and sets up a fresh OperateActivity from the intent so the fragment it put into
        // android.R.id.content can be read; the fragment class shows which page the intent picked.
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        Fragment fragment = host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return page(fragment.getClass(), host.getWindow().getDecorView());
    }

    private static String[] page(Class<?> cls, View root) {
        View bar = root.findViewById(id("m4399_ope_id_nav_bar"));
        TextView title = (TextView) root.findViewById(id("m4399_ope_id_nav_title"));
        WebView web = (WebView) root.findViewById(id("m4399_native_webview"));
        // The title is null when the nav bar is not VISIBLE, so a full-screen page compares as
        // null; the URL is the last one the WebView shadow recorded.
        return new String[]{cls.getSimpleName(),
                bar.getVisibility() == View.VISIBLE ? title.getText().toString() : null,
                shadowOf(web).getLastLoadedUrl()};
    }

    @Test
    public void gameBoxLauncherStartsEachBoxPageWithConfigAndUser() {
        installGameBox();
        // With the box installed, every withX call builds an intent for it; here circleId 5,
        // gameId 77, the token and clientId all travel as extras.
        Intent forum = dispatch(new GameBoxLauncher().withForum());
        assertEquals(5, forum.getIntExtra("circle_id", 0));
        assertEquals(77, forum.getIntExtra("game_id", 0));
        assertEquals("token-1001", forum.getStringExtra("access_token"));
        assertEquals("client-9", forum.getStringExtra("client_id"));
        Intent coupon = dispatch(new GameBoxLauncher().withCoupon("c-3"));
        assertEquals("coupon/center", coupon.getStringExtra("routerUrl"));
        assertEquals("c-3", coupon.getStringExtra("coupon_id"));
        assertEquals("1001", coupon.getStringExtra("uid"));
        assertEquals(77, dispatch(new GameBoxLauncher().withStrategy()).getIntExtra("game_id", 0));
        assertEquals(GIFT, dispatch(new GameBoxLauncher().withGiftPage(GIFT)).getAction());
        assertEquals("box/vip", dispatch(new GameBoxLauncher().withVip()).getStringExtra("routerUrl"));
        assertEquals("creator/center", dispatch(new GameBoxLauncher().withCreatorCenter()).getStringExtra("routerUrl"));
        assertEquals(42, dispatch(new GameBoxLauncher().withTab(42)).getIntExtra("game_id", 0));
        assertEquals(5, dispatch(new GameBoxLauncher().withPostPublish()).getIntExtra("intent.extra.gamehub.id", 0));
        assertEquals(9, dispatch(new GameBoxLauncher().withGift(9)).getIntExtra("intent.extra.gift.id", 0));
        assertEquals(77, dispatch(new GameBoxLauncher().withZoneTopic()).getIntExtra("game_id", 0));
        assertEquals("v.mp4", dispatch(new GameBoxLauncher().withVideoPublish("i", "v.mp4", "c", 1, 2)).getStringExtra("video_path"));
        assertEquals("m4399://activityDetail?id=8&url=u", dispatch(new GameBoxLauncher().withActivityDetail(8, "u")).getDataString());
        // These four are only checked for starting something, not for their extras.
        for (GameBoxLauncher l : new GameBoxLauncher[]{new GameBoxLauncher().withHome(), new GameBoxLauncher().withMenu(),
                new GameBoxLauncher().withGameActivity(), new GameBoxLauncher().withIntentUri("m4399://x")}) {
            assertNotNull(dispatch(l));
        }

        AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        // launch reports through its callback with the shared AlResult.OK instance, and the intent
        // it starts for the strategy page carries tab item 1.
        new GameBoxLauncher().withStrategy().launch(activity, result::set);
        assertSame(AlResult.OK, result.get());
        assertEquals(1, started().getIntExtra("com.m4399.gamecenter.tab.current.item", -1));
    }

    @Test
    public void gameBoxLauncherFallsBackToThePageUrlThenTheFallbackPage() {
        // With no box installed, withPageUrl names the page to open instead, shown in an
        // HtmlFullScreenDialog titled by setTitle.
        new GameBoxLauncher().withCoupon("c").withPageUrl("https://p.example/c").setTitle("券").dispatchOnUi(activity);
        idle();
        assertArrayEquals(new String[]{"HtmlFullScreenDialog", "券", "https://p.example/c"}, dialogPage());
        // A webview tool page, and likewise setHtmlOrientation(true), opens an HtmlOrientation
        // dialog rather than the plain full-screen one.
        new GameBoxLauncher().withWebview(3, "Map", "https://t.example/m?o=portrait").withPageUrl("https://t.example/m?o=portrait")
                .dispatchOnUi(activity);
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof HtmlOrientation);
        new GameBoxLauncher().withHome().withPageUrl("https://h.example").setHtmlOrientation(true).dispatchOnUi(activity);
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof HtmlOrientation);
        // With no page URL either, the forum fallback from FallbackPages is loaded and no activity
        // is started.
        new GameBoxLauncher().withForum().dispatchOnUi(activity);
        idle();
        assertEquals(FallbackPages.pages().forumPage, dialogPage()[2]);
        assertNull(started());

        // launch takes the same fallback path as dispatchOnUi, here the home page.
        new GameBoxLauncher().withHome().launch(activity, r -> { });
        idle();
        assertEquals(FallbackPages.pages().homePage, dialogPage()[2]);
        // Without the box, launchGameBox opens the default fallback URL with "?page=game_box";
        // once the box is installed it starts the box package.
        new GameBoxLauncher().launchGameBox(activity);
        idle();
        assertEquals(FallbackPages.getDefault().url + "?page=game_box", dialogPage()[2]);
        installGameBox();
        new GameBoxLauncher().launchGameBox(activity);
        assertEquals(BOX, started().getComponent().getPackageName());
    }

    @Test
    public void actionDispatcherOpensThePageOfEachPrefix() {
        // Two copy: prefixes are joined with a space into one clip, "a b", and a toast confirms
        // the copy.
        ActionDispatcher.handleAction(activity, null, "copy:a copy:b");
        idle();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a b", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        // The feedback page's URL carries the game key and uid from setUp; the full-screen variant
        // has no nav bar, so its title is null.
        ActionDispatcher.handleAction(activity, null, "jump-to-feedback");
        String[] feedback = activityPage(started());
        assertEquals("意见反馈", feedback[1]);
        assertTrue(feedback[2].contains("game_key=game-key&uid=1001"));
        ActionDispatcher.handleAction(activity, null, "jump-to-feedback-fullscreen");
        assertNull(activityPage(started())[1]);

        // For jump-to-server the title parameter is cut out and used as the nav title, so
        // "page&title=Help&b=2" gives title Help and page "page&b=2"; the 54 variant keeps the
        // whole string, and with no title the default title is shown.
        ActionDispatcher.handleAction(activity, null, "jump-to-server:page&title=Help&b=2");
        assertArrayEquals(new String[]{"CustomerServiceFragment", "Help", "page&b=2"}, activityPage(started()));
        ActionDispatcher.handleAction(activity, null, "jump-to-54-server:page&title=Help&b=2");
        assertArrayEquals(new String[]{"CustomerServiceFragment54", "Help", "page&title=Help&b=2"}, activityPage(started()));
        ActionDispatcher.handleAction(activity, null, "jump-to-server:page");
        assertArrayEquals(new String[]{"CustomerServiceFragment", "客服中心", "page"}, activityPage(started()));

        // Without the box each prefix lands on the default fallback URL plus a page name; circle,
        // dynamic and post detail all share "forum".
        String[][] boxPages = {{"jump-to-circle", "forum"}, {"jump-to-strategy", "strategy"},
                {"jump-to-dynamic", "forum"}, {"jump-to-gift", "activity"}, {"jump-to-website", "home"},
                {"jump-to-post-detail:12", "forum"}, {"jump-to-post-coupon:c1", "coupon"}};
        for (String[] boxPage : boxPages) {
            ActionDispatcher.handleAction(activity, null, boxPage[0]);
            idle();
            assertEquals(FallbackPages.getDefault().url + "?page=" + boxPage[1], dialogPage()[2]);
        }
        // The tool id and title parameters are stripped, the title goes to the bar, and the URL
        // keeps its own "?a=1".
        ActionDispatcher.handleAction(activity, null,
                "jump-to-game-box-tool:https://t.example/m?a=1&game-box-tool-id=7&game-box-tool-title=Map");
        idle();
        assertArrayEquals(new String[]{"HtmlOrientation", "Map", "https://t.example/m?a=1"}, dialogPage());

        // The orientation and title parameters are stripped from the URL; without a title
        // parameter a default title is used.
        ActionDispatcher.handleAction(activity, null,
                "jump-to-auth-H5:https://a.example/id?x=1&bindIdCardFragmentOrientation=portrait&jump-to-auth-H5-title=认证");
        Intent auth = started();
        assertArrayEquals(new String[]{"BindIdCardFragment", "认证", "https://a.example/id?x=1"}, activityPage(auth));
        ActionDispatcher.handleAction(activity, null, "jump-to-auth-H5:https://a.example/id?x=2");
        assertArrayEquals(new String[]{"BindIdCardFragment", "实名认证", "https://a.example/id?x=2"}, activityPage(started()));

        // A bare URL opens HtmlFullScreenFragment; android-custom-title becomes the bar title and
        // is removed from the URL, and without it there is no bar.
        ActionDispatcher.handleAction(activity, null, "https://p.example/a?b=1&android-custom-title=Hi");
        assertArrayEquals(new String[]{"HtmlFullScreenFragment", "Hi", "https://p.example/a?b=1"}, activityPage(started()));
        ActionDispatcher.handleAction(activity, null, "https://p.example/a?b=1");
        assertArrayEquals(new String[]{"HtmlFullScreenFragment", null, "https://p.example/a?b=1"}, activityPage(started()));

        AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        // customonclick: reports success through the callback and starts no activity.
        ActionDispatcher.handleActionWithCallback(activity, null, "customonclick:x", result::set);
        assertTrue(result.get().success());
        assertNull(started());
    }

    @Test
    public void actionDispatcherHandsBoxLinksToTheGameBox() {
        installGameBox();
        // With the box installed, the post id 12 is parsed from the action and the forum id 31
        // comes from config.
        ActionDispatcher.handleAction(activity, null, "jump-to-post-detail:12");
        Intent post = started();
        assertEquals(12, post.getIntExtra("intent.extra.gamehub.post.id", 0));
        assertEquals(31, post.getIntExtra("intent.extra.gamehub.forums.id", 0));
        // The activity id, 123, is taken from the number before ".html" in the page URL.
        ActionDispatcher.handleAction(activity, null, "jump-to-game-box-activies:https://a.example/act/123.html");
        assertTrue(started().getDataString().startsWith("m4399://activityDetail?id=123&"));
        // Here the parameters follow the path with "&" and no "?"; id 7 becomes an int extra, and
        // with no id the extra is left out.
        ActionDispatcher.handleAction(activity, null,
                "jump-to-game-box-tool:https://t.example/m&game-box-tool-id=7&game-box-tool-title=Map");
        Intent tool = started();
        assertEquals(7, tool.getIntExtra("intent.extra.game.tool.id", 0));
        assertEquals("Map", tool.getStringExtra("intent.extra.webview.title"));
        assertEquals("https://t.example/m", tool.getStringExtra("intent.extra.webview.url"));
        ActionDispatcher.handleAction(activity, null, "jump-to-game-box-tool:https://t.example/n&game-box-tool-title=Map");
        assertFalse(started().hasExtra("intent.extra.game.tool.id"));
        ActionDispatcher.handleAction(activity, null, "jump-to-gift");
        assertEquals(GIFT, started().getAction());
    }

    /**
     * Builds a bare view holding the two TextViews, by id, that BannerWindow looks up for its
     * buttons.
     */
    private View banner() {
        LinearLayout view = new LinearLayout(activity);
        for (String name : new String[]{"m4399_ope_id_banner_action_positive", "m4399_ope_id_banner_action_negative"}) {
            TextView text = new TextView(activity);
            text.setId(id(name));
            view.addView(text);
        }
        return view;
    }

    private static String negative(View banner) {
        return ((TextView) banner.findViewById(id("m4399_ope_id_banner_action_negative"))).getText().toString();
    }

    @Test
    public void bannersShowOneAtATimeAndCountDown() {
        View first = banner();
        View second = banner();
        // The second banner is queued while the first shows, so it gets no parent until the first
        // closes.
        BannerWindow one = BannerWindow.create().setView(first).setNegativeCountdown("%d 秒", 3000).show(false);
        BannerWindow.create().setView(second).setNegativeCloseCounter(2000, true).show(false);
        assertNotNull(first.getParent());
        assertNull(second.getParent());
        // With "%d 秒" and 3000 ms the label reads 3 at once and 2 after one second; after four
        // more seconds the first is gone and the queued second is shown.
        assertEquals("3 秒", negative(first));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2 秒", negative(first));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(first.getParent());
        assertNotNull(second.getParent());
        assertEquals("2 秒后关闭", negative(second));

        // A close through the counter banner's negative button removes it and bumps the stored
        // count to 1; once the count is at MAX_CLOSE_COUNT, another close leaves it there.
        second.findViewById(id("m4399_ope_id_banner_action_negative")).performClick();
        assertNull(second.getParent());
        assertEquals(1, LocalStorage.getInt(BannerWindow.CLOSE_COUNTER_KEY, 0));
        LocalStorage.putInt(BannerWindow.CLOSE_COUNTER_KEY, BannerWindow.MAX_CLOSE_COUNT);
        View third = banner();
        BannerWindow.create().setView(third).setNegativeCloseCounter(2000, true).show(false);
        third.findViewById(id("m4399_ope_id_banner_action_negative")).performClick();
        assertEquals(BannerWindow.MAX_CLOSE_COUNT, LocalStorage.getInt(BannerWindow.CLOSE_COUNTER_KEY, 0));

        View fourth = banner();
        View fifth = banner();
        BannerWindow shown = BannerWindow.create().setView(fourth).show(false);
        BannerWindow.create().setView(fifth).show(false);
        // hide() on the shown banner also drops the queued fifth, which never gets a parent.
        shown.hide();
        assertNull(fourth.getParent());
        assertNull(fifth.getParent());
        one.dismiss();
    }

    @Test
    public void navBarHeightFollowsTheHideNavigationFlagAndMinimalSetting() {
        // Before checkNavBar has recorded a nav bar the height is 0 even when asked for; with the
        // hide-navigation flag set it stays 0.
        assertEquals(0, NavigationBarUtils.getNavBarHeight(true, activity));
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        NavigationBarUtils.checkNavBar(activity);
        assertEquals(0, NavigationBarUtils.getNavBarHeight(true, activity));
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        NavigationBarUtils.checkNavBar(activity);
        // With the flag cleared, checkNavBar records a nav bar: the height is the system dimen
        // when asked for and 0 when not, and the global "navigationbar_is_min" setting of 1 forces
        // 0.
        assertTrue(NavigationBarUtils.hasNavBarFlag());
        int height = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        assertTrue(height > 0);
        assertEquals(height, NavigationBarUtils.getNavBarHeight(true, activity));
        assertEquals(0, NavigationBarUtils.getNavBarHeight(false, activity));
        Settings.Global.putInt(app.getContentResolver(), "navigationbar_is_min", 1);
        assertEquals(0, NavigationBarUtils.getNavBarHeight(true, activity));
    }

    @Test
    public void downloadsGoThroughDownloadManagerOrTheBrowser() throws Exception {
        DownloadTask task = DownloadCenter.getTask("https://d.example/files/game.apk");
        // start hands the URL to DownloadManager and stores its request id; getTask returns the
        // same task for the same URL, and status reads 2 while it runs.
        task.start();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://d.example/files/game.apk",
                shadowOf(shadowOf(dm).getRequest(task.requestId)).getUri().toString());
        assertSame(task, DownloadCenter.getTask(task.getUrl()));
        assertEquals(2, task.currentStatus());

        // The download manager ends it well; a finished download whose file is gone counts as new.
        shadowOf(shadowOf(dm).getRequest(task.requestId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, task.requestId));
        idle();
        assertEquals(1, task.currentStatus());
        new File(task.getFilePath()).createNewFile();
        assertEquals(8, task.computeStatus(true));
        task.setPkgName("com.example.game");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(installed);
        assertEquals(0, task.currentStatus());
        assertEquals(8, task.computeStatus(true));

        // A file where the download folder should be leaves only the browser.
        File dir = new File(AppContext.options().downloadDir());
        // A plain file in place of the download folder makes start fall back: requestId stays -1
        // and the URL is opened with ACTION_VIEW.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        dir.createNewFile();
        DownloadTask viewed = DownloadCenter.getTask("https://d.example/other.apk");
        viewed.start();
        assertEquals(-1, viewed.requestId);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://d.example/other.apk", view.getDataString());
    }

    /** Runs the main looper's tasks 20 ms of time at a time, as frames would. */
    private static void frames(long millis) {
        // Each 20 ms step moves the clock, then runs at most four due tasks, so a task that
        // reschedules itself for the same time cannot hold the loop in one step; a next time of 0
        // means nothing is queued.
        for (long t = 0; t < millis; t += 20) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            for (int i = 0; i < 4; i++) {
                long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
                if (next == 0 || next > SystemClock.uptimeMillis()) break;
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    private FloatView floatAt(int x, int y) {
        FrameLayout area = new FrameLayout(activity);
        activity.setContentView(area);
        // The button is 40 px, placed by its layout margins inside a new content FrameLayout;
        // frames(100) lets layout and any first posts settle.
        FloatView view = new FloatView(activity, 40);
        ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin = x;
        ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin = y;
        area.addView(view);
        frames(100);
        return view;
    }

    @Test
    public void floatViewLetGoSnapsToTheNearestSideAndHidesHalfAfterIdling() {
        List<String> hidden = new ArrayList<>();
        FloatView view = floatAt(100, 200);
        int w = view.getAreaWidth();
        int h = view.getAreaHeight();
        // The player drags the button 10 px right in steps of 2.5, then 10 px down in half-pixel steps, and lets go.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2.5f * i, 0, 0));
        }
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 0.5f * i, 0));
        }
        // Four moves of 2.5 px and twenty of 0.5 px add up to exactly 10 each way, so small moves
        // are not lost: 100,200 becomes 110,210.
        assertArrayEquals(new int[]{110, 210}, new int[]{view.getPosX(), view.getPosY()});
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // Let go at x 110, the button slides to the left side (x 0) within 500 ms, keeping y and
        // full alpha; 3200 ms more of idling hides half of it (x -20 of its 40 px) at alpha
        // 178/255.
        frames(500);
        assertEquals(0, view.getPosX());
        assertEquals(210, view.getPosY());
        assertEquals(1f, view.getAlpha(), 0.01);
        frames(3200);
        assertEquals(-20, view.getPosX());
        assertEquals(178 / 255f, view.getAlpha(), 0.01);

        // Rows are {startX, startY, endX, endY}: near the right side it snaps to w - 40, at y 10
        // to the top (0), and near the bottom to h - 40.
        int[][] sides = {{w - 60, 200, w - 40, 200}, {100, 10, 100, 0}, {100, h - 50, 100, h - 40}};
        for (int[] side : sides) {
            view = floatAt(side[0], side[1]);
            new EdgeScroller(view, () -> { }).snapToEdge();
            frames(500);
            assertArrayEquals(new int[]{side[2], side[3]}, new int[]{view.getPosX(), view.getPosY()});
        }

        view = floatAt(100, 200);
        EdgeScroller scroller = new EdgeScroller(view, () -> hidden.add("hidden"));
        scroller.snapToEdge();
        // stopScroll right after snapToEdge cancels the move, so x stays 100; a second snap runs
        // the hide callback once, and after reset, 3200 ms of idling leaves x 0 at full alpha.
        scroller.stopScroll();
        frames(500);
        assertEquals(100, view.getPosX());
        scroller.snapToEdge();
        frames(500);
        assertEquals(1, hidden.size());
        scroller.reset();
        frames(3200);
        assertEquals(0, view.getPosX());
        assertEquals(1f, view.getAlpha(), 0.01);
    }
}
