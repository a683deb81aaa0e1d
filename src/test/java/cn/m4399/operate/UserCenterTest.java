package cn.m4399.operate;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.extension.index.BaseCornerFragment;
import cn.m4399.operate.extension.index.DialogLayoutHelper;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterFragment;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ResourceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import sdkserver.OauthRoutes;
import sdkserver.SdkServer;
import sdkserver.UserCenterRoutes;

/** The user center: its panel, the dialogs over it and their layout (800x480 px: left 275, right 184). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class UserCenterTest {
    private static final String GAME_LINK = "http://a.4399.cn/mobile/123.html";
    private static final String BOX = "com.m4399.gamecenter";
    private static final String FORUM = BOX + ".action.FORUMS_DETAILS";
    private static final String TOPIC = BOX + ".action.ZONE_TOPIC";
    private static final String GIFT = BOX + ".action.GIFT";
    private static final String TAB = BOX + ".tab.current.item";
    private Activity activity;

    @Before
    public void setUp() {
        init(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogLayoutHelper.setLayoutDirty(true);
    }

    private static void init(int orientation) {
        OperateCenter.getInstance().init(RuntimeEnvironment.getApplication(), new OperateConfig("game-key", orientation), f -> { });
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(Object in, String name) {
        int id = ResourceUtils.getIdResId(name);
        return in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((Activity) in).findViewById(id);
    }

    private static <T extends Dialog> T show(T dialog) {
        dialog.show();
        idle();
        return dialog;
    }

    private UserCenterDialog showDialog(boolean onTop, boolean showClose) {
        return show(new UserCenterDialog(activity, "https://u.example/c", "", onTop, showClose));
    }

    /** Whether the dialog's page handed the game link to the game box. */
    private boolean handsGameLink(Dialog dialog) {
        WebView web = find(dialog, "m4399_native_webview");
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, GAME_LINK));
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started != null && started.getIntExtra("game_id", 0) == 123;
    }

    /** Makes the game box installed in this version: its router, pages and launcher. */
    private static void installGameBox(String version) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName router = new ComponentName(BOX, "Router");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        for (String action : new String[]{GameBoxLauncher.ACTION_ROUTER, Intent.ACTION_MAIN, FORUM, TOPIC, GIFT}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addDataScheme(""); // isAppInstalled asks with the router's action as a link
        pm.addActivityIfNotPresent(router);
        pm.addIntentFilterForActivity(router, filter);
        pm.getInternalMutablePackageInfo(BOX).versionName = version;
    }

    @Test
    public void htmlDialogShowsItsPageAndHandsGameLinksToTheGameBox() {
        installGameBox("6.6.0.0");
        UserCenterHtmlDialog dialog = show(new UserCenterHtmlDialog(activity, "礼包", "https://u.example/gift"));
        assertEquals("礼包", ((TextView) find(dialog, "m4399_ope_id_nav_title")).getText().toString());
        assertEquals("https://u.example/gift", shadowOf((WebView) find(dialog, "m4399_native_webview")).getLastLoadedUrl());
        assertTrue(handsGameLink(dialog));
        ((ViewGroup) find(dialog, "m4399_ope_id_nav_tools")).getChildAt(0).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void informationCentreDrawsInSoftwareAndKeepsGameLinks() {
        installGameBox("6.6.0.0");
        String centre = ResourceUtils.getStringById(ResourceUtils.getStringResId("m4399_ope_uc_information_center"));
        UserCenterHtmlDialog dialog = show(new UserCenterHtmlDialog(activity, centre, "https://u.example/msg"));
        assertEquals(View.LAYER_TYPE_SOFTWARE, find(dialog, "m4399_ope_id_ll_container").getLayerType());
        assertFalse(handsGameLink(dialog));
        find(dialog, "m4399_ope_id_nav_back").performClick();
        assertFalse(dialog.isShowing());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(BOX);
        assertFalse(handsGameLink(show(new UserCenterHtmlDialog(activity, "礼包", "https://u.example/gift"))));
    }

    @Test
    public void layoutDimensionsShareTheScreenInLandscapeOnly() {
        String[] keys = {"left", "right", "width", "viceWidth", "mainRight", "height", "other"};
        int[][] figures = {{275, 184, 616, 341, 509, 390, 0}, {0, 0, 800, 800, 0, 390, 0}};
        for (int[] expected : figures) {
            for (int i = 0; i < keys.length; i++) {
                assertEquals(keys[i], expected[i], DialogLayoutHelper.getLayoutDimension(activity.getWindow(), keys[i]));
            }
            init(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Test
    public void dialogWindowSitsOverThePanelOrInItsPlace() {
        UserCenterDialog onTop = showDialog(true, false);
        WindowManager.LayoutParams params = onTop.getWindow().getAttributes();
        assertEquals(275, params.x);
        assertEquals(341 + 1, params.width); // 0.5dp more from Android 8
        assertEquals(275 + 16, find(onTop, "m4399_ope_id_container").getLayoutParams().width);
        assertEquals(0f, find(onTop, "m4399_ope_id_iv_close").getAlpha(), 0f);
        find(onTop, "m4399_ope_id_iv_close").performClick();
        idle();
        assertFalse(onTop.isShowing());

        init(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        params = showDialog(false, true).getWindow().getAttributes();
        assertEquals(MATCH_PARENT, params.width);
        assertEquals(390 + 20, params.height);
        assertEquals(View.GONE, find(ShadowDialog.getLatestDialog(), "m4399_ope_id_line").getVisibility());
    }

    @Test
    public void notchSpacerShowsOnlyInLandscapeTurnedLeft() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        UserCenterDialog dialog = showDialog(true, true);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                dialog.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(View.GONE, find(dialog, "m4399_ope_id_notch").getVisibility());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(View.VISIBLE, find(showDialog(true, true), "m4399_ope_id_notch").getVisibility());
        init(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(View.GONE, find(showDialog(true, true), "m4399_ope_id_notch").getVisibility());
    }

    /** Opens the user center over the activity and returns the panel's activity. */
    private Activity openPanel() {
        UserCenterFragment.start(activity, "https://u.example/uc");
        return Robolectric.buildActivity(BaseCornerFragment.CornerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            LockSupport.parkNanos(10_000_000);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Calls the page's JS interface as the page would; returns the answer. */
    private static Object js(Activity panel, String name, String method, Object... args) throws Exception {
        Object target = shadowOf((WebView) find(panel, "m4399_native_webview")).getJavascriptInterface(name);
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Calls personalCenter's method for each row {method, argument or null, outcome}: the started
     * page (router page, page url or action, with its tab or tool), else the dialog shown, else the answer.
     */
    private static void check(Activity panel, String[][] rows) throws Exception {
        for (String[] row : rows) {
            Dialog before = ShadowDialog.getLatestDialog();
            Object answer = row[1] == null ? js(panel, "personalCenter", row[0]) : js(panel, "personalCenter", row[0], row[1]);
            idle();
            Intent started = shadowOf(panel).getNextStartedActivity();
            String outcome = String.valueOf(answer);
            if (started != null) {
                Bundle x = started.getExtras() == null ? Bundle.EMPTY : started.getExtras();
                outcome = x.getString("routerUrl", x.getString("HtmlFragment.KEY_URL", started.getAction()));
                Object detail = x.containsKey(TAB) ? x.get(TAB) : x.get("intent.extra.game.tool.id");
                outcome += detail == null ? "" : " " + detail;
            } else if (ShadowDialog.getLatestDialog() != before) {
                outcome = ShadowDialog.getLatestDialog().getClass().getSimpleName();
            }
            assertEquals(row[0] + " " + row[1], row[2], outcome);
        }
    }

    @Test
    public void userCenterShowsTheRedDotReloadsForANewUserAndClosesOnBack() {
        SdkServer.use();
        UserModel user = new UserModel();
        user.uid = "301";
        user.state = OauthRoutes.signIn("301", "甲");
        AccountManager.getInstance().setUser(user);
        UserCenterRoutes.send("301", "m1", "新消息");
        Activity panel = openPanel();
        WebView web = find(panel, "m4399_native_webview");
        assertEquals(View.LAYER_TYPE_HARDWARE, web.getLayerType());
        assertTrue(shadowOf(web).getJavascriptInterface("screenRecord") instanceof UserCenterFragment.ScreenRecordJsInterface);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://u.example/uc");
        await(() -> "javascript:window.msgRedDotVisible();".equals(shadowOf(web).getLastLoadedUrl()));
        AccountManager.getInstance().setUser(new UserModel());
        assertEquals("javascript:window.userRefresh();", shadowOf(web).getLastLoadedUrl());

        // Back closes the dialogs over the panel and the panel itself.
        Dialog dialog = show(new UserCenterHtmlDialog(panel, "礼包", "https://u.example/gift"));
        panel.onBackPressed();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(panel.isFinishing());
    }

    @Test
    public void pageCallsOpenGameBoxPagesOrTheirFallbacks() throws Exception {
        installGameBox("");
        ServerConfig config = AccountManager.getInstance().getServerConfig();
        config.service.url = "https://s.example/54";
        RechargeManager.getInstance().getRechargeConfig().union = new UnionInfo("u7");
        UserModel user = new UserModel();
        user.uid = "302";
        AccountManager.getInstance().setUser(user);
        Activity panel = openPanel();
        String router = "gamedetail/activity ";
        check(panel, new String[][]{
                {"gameKey", null, "game-key"}, {"gameUnion", null, "u7"},
                {"udId", null, AccountManager.getInstance().getUdid()},
                {"device", null, AccountManager.getInstance().getDeviceId()},
                {"vipClick", null, "box/vip"}, {"creatorCenterClick", null, "creator/center"},
                {"qaClick", null, "gamehub/post_publish"}, {"websiteClick", null, router + 0},
                {"dynamicClick", null, TOPIC}, {"serviceClick", null, "null"},
                {"itemClick", "{source:'coupon'}", "UserCenterDialog"},
                {"itemClick", "{source:'service',serviceUrl:'https://s.example/s'}", "https://s.example/s"},
                {"itemClick", "{source:'circle'}", FORUM}, {"itemClick", "{source:'strategy'}", router + 1},
                {"toolItemClick", "{id:3,title:'地图',url:'https://t.example/m'}", "game/tool/webview 3"},
                {"circleItemClick", "{tid:9}", "game/tool/webview 9"},
                {"recommendItemClick", "{id:5,name:'荐',url:'https://r.example'}", router + 0},
                {"giftClick", "{action:'" + GIFT + "'}", GIFT},
                {"alHtmlClick", "{name:'举报',url:'https://v.example',isReportViolationType:true}", "ReportViolationDialog"},
                {"alHtmlClick", "{name:'公告',url:'https://n.example'}", "UserCenterHtmlDialog"}});
        assertTrue(js(panel, "personalCenter", "user").toString().contains("\"uid\":\"302\""));
        RechargeManager.getInstance().getRechargeConfig().union = null;
        assertEquals("", js(panel, "personalCenter", "gameUnion"));

        // An older game box opens at its start; without it, fallbacks and dialogs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(BOX).versionName = "6.5.1";
        check(panel, new String[][]{{"vipClick", null, Intent.ACTION_MAIN}, {"creatorCenterClick", null, Intent.ACTION_MAIN}});
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(BOX);
        config.service.enabled = true;
        config.switchAccount.switchable = false;
        check(panel, new String[][]{{"serviceClick", null, "https://s.example/54"},
                {"recommendItemClick", "{id:5,name:'荐',url:'https://r.example'}", "UserCenterHtmlDialog"},
                {"switchAccount", null, "HtmlFullScreenDialog"}});
        config.switchAccount.switchable = true;
        config.login.forceGameBox = true;
        check(panel, new String[][]{{"switchAccount", null, FallbackPages.pages().switchUser}});

        assertEquals(true, js(panel, "screenRecord", "support"));
        js(panel, "screenRecord", "act");
        idle();
        Intent ask = shadowOf(panel).getNextStartedActivityForResult().intent;
        shadowOf(panel).receiveResult(ask, Activity.RESULT_CANCELED, null); // the recorder stays idle
        js(panel, "personalCenter", "backPressed");
        idle();
        assertTrue(panel.isFinishing());
    }

    @Test
    public void panelClosesWithTheDialogsOverIt() {
        Activity panel = openPanel();
        assertEquals(184, find(panel, "m4399_ope_id_container").getPaddingRight());
        assertEquals("https://u.example/uc", shadowOf((WebView) find(panel, "m4399_native_webview")).getLastLoadedUrl());
        // A receiver of an unknown type never fires.
        DialogLayoutHelper.registerCloseReceiver(activity, null, "other");
        UserCenterDialog dialog = show(new UserCenterDialog(panel, "https://u.example/c", "", true, true));
        DialogLayoutHelper.sendCloseBroadcasts(panel);
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(panel.isFinishing());
        assertFalse(activity.isFinishing());

        init(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        panel = openPanel();
        assertEquals(390 + 20, find(panel, "m4399_ope_id_container").getLayoutParams().height);
        find(panel, "m4399_ope_id_parent").performClick();
        idle();
        assertTrue(panel.isFinishing());
    }
}
