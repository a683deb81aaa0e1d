/*
 * Robolectric tests of the user center on an 800x480 screen: the HTML dialogs,
 * DialogLayoutHelper's dimensions, the UserCenterDialog window, the panel activity and the
 * JavaScript interfaces its WebView registers. setUp inits in landscape; tests that need portrait
 * call init again, and every dimension checked depends on that orientation. js() calls an
 * interface method by reflection, and check() judges each call by a started intent first, then a
 * newly shown dialog, then the returned value. Tests waiting on work from other threads pump the
 * looper in bounded polling loops.
 */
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
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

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
        // Anything that is not a Dialog is cast to Activity and throws otherwise; the generic
        // return lets callers assign the view without a cast.
        return in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((Activity) in).findViewById(id);
    }

    private static <T extends Dialog> T show(T dialog) {
        // Idles after show so work posted while showing has run before the test inspects the
        // dialog.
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
        // shouldOverrideUrlLoading returns false even when the link is handed on, so the check is
        // the started intent, whose game id 123 comes from the link's path.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, GAME_LINK));
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started != null && started.getIntExtra("game_id", 0) == 123;
    }

    /** Makes the game box installed in this version: its router, pages and launcher. */
    private static void installGameBox(String version) {
        ComponentName router = new ComponentName(BOX, "Router");
        IntentFilter filter = new IntentFilter();
        // One component with all the actions and both categories, so a single filter answers the
        // router, page and launcher lookups.
        for (String a : new String[]{Intent.ACTION_VIEW, GameBoxLauncher.ACTION_ROUTER, Intent.ACTION_MAIN, FORUM, TOPIC, GIFT}) filter.addAction(a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addDataScheme(""); // isAppInstalled asks with the router's action as a link
        pm().addActivityIfNotPresent(router);
        pm().addIntentFilterForActivity(router, filter);
        // The version name is what version checks read: "" for the current router path, and later
        // "6.5.1" for an older box.
        pm().getInternalMutablePackageInfo(BOX).versionName = version;
    }

    private static ShadowPackageManager pm() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    @Test
    public void htmlDialogsHandGameLinksToTheGameBoxButTheInformationCentre() {
        SdkServer.use(); // the information centre asks for the latest message
        installGameBox("");
        UserCenterHtmlDialog dialog = show(new UserCenterHtmlDialog(activity, "礼包", "https://u.example/gift"));
        assertEquals("礼包", ((TextView) find(dialog, "m4399_ope_id_nav_title")).getText().toString());
        assertEquals("https://u.example/gift", shadowOf((WebView) find(dialog, "m4399_native_webview")).getLastLoadedUrl());
        assertTrue(handsGameLink(dialog));
        ((ViewGroup) find(dialog, "m4399_ope_id_nav_tools")).getChildAt(0).performClick();
        idle();
        assertFalse(dialog.isShowing());

        String centre = ResourceUtils.getStringById(ResourceUtils.getStringResId("m4399_ope_uc_information_center"));
        // A title equal to the information centre string switches the dialog to a software layer
        // and stops it handing game links on.
        dialog = show(new UserCenterHtmlDialog(activity, centre, "https://u.example/msg"));
        assertEquals(View.LAYER_TYPE_SOFTWARE, find(dialog, "m4399_ope_id_ll_container").getLayerType());
        assertFalse(handsGameLink(dialog));
        find(dialog, "m4399_ope_id_nav_back").performClick();
        assertFalse(dialog.isShowing());

        pm().deletePackage(BOX);
        // With the box removed, even the gift dialog keeps the game link to itself.
        assertFalse(handsGameLink(show(new UserCenterHtmlDialog(activity, "礼包", "https://u.example/gift"))));
    }

    @Test
    public void layoutDimensionsShareTheScreenInLandscapeOnly() {
        String[] keys = {"left", "right", "width", "viceWidth", "mainRight", "height", "other"};
        int[][] figures = {{275, 184, 616, 341, 509, 390, 0}, {0, 0, 800, 800, 0, 390, 0}};
        for (int[] expected : figures) {
            // The first row is checked in landscape; init then switches to portrait, where left
            // and right drop to 0, widths become 800 and height stays 390; the unknown key "other"
            // gives 0.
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
        // Over the panel the window starts at the left width, 275, and its content container is
        // 275 + 16 wide.
        assertEquals(275, params.x);
        assertEquals(341 + 1, params.width); // 0.5dp more from Android 8
        assertEquals(275 + 16, find(onTop, "m4399_ope_id_container").getLayoutParams().width);
        // With showClose false the close icon is transparent, yet a click on it still closes the
        // dialog.
        assertEquals(0f, find(onTop, "m4399_ope_id_iv_close").getAlpha(), 0f);
        find(onTop, "m4399_ope_id_iv_close").performClick();
        idle();
        assertFalse(onTop.isShowing());

        init(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // In portrait the window spans the width, is 390 + 20 high, and hides its separator line.
        params = showDialog(false, true).getWindow().getAttributes();
        assertEquals(MATCH_PARENT, params.width);
        assertEquals(390 + 20, params.height);
        assertEquals(View.GONE, find(ShadowDialog.getLatestDialog(), "m4399_ope_id_line").getVisibility());
    }

    @Test
    public void notchSpacerShowsOnlyInLandscapeTurnedLeft() {
        // At rotation 0 the window uses short-edge cutout mode with the notch spacer hidden; at
        // rotation 90 the spacer shows, and in portrait it is hidden again.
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

    /** Opens the user center; returns the panel's activity. */
    private Activity openPanel() {
        UserCenterFragment.start(activity, "https://u.example/uc");
        // The panel activity is built from the intent start() sent, so its views can be read
        // directly.
        return Robolectric.buildActivity(BaseCornerFragment.CornerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static Object js(Activity panel, String name, String method, Object... args) throws Exception {
        Object target = shadowOf((WebView) find(panel, "m4399_native_webview")).getJavascriptInterface(name);
        // Any public method with the name is taken, so overloads are not told apart; every
        // argument is passed as a String.
        Method m = Arrays.stream(target.getClass().getMethods()).filter(x -> x.getName().equals(method)).findAny().get();
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /** Rows {method, outcome, argument...}: the page started (and its tab or tool), else the dialog, else the answer. */
    private static void check(Activity panel, String[][] rows) throws Exception {
        for (String[] row : rows) {
            Dialog before = ShadowDialog.getLatestDialog(), shown;
            // Arguments are row[2] onward; the outcome starts as the answer's string form, so a
            // void method gives "null".
            String outcome = String.valueOf(js(panel, "personalCenter", row[0], (Object[]) Arrays.copyOfRange(row, 2, row.length)));
            idle();
            Intent started = shadowOf(panel).getNextStartedActivity();
            if (started != null) {
                Bundle x = started.getExtras() == null ? Bundle.EMPTY : started.getExtras();
                // An intent gives its routerUrl, else HtmlFragment.KEY_URL, else its action, then
                // the tab item or tool id after a space, such as "gamedetail/activity 1".
                outcome = x.getString("routerUrl", x.getString("HtmlFragment.KEY_URL", started.getAction()));
                Object detail = x.get(x.containsKey(TAB) ? TAB : "intent.extra.game.tool.id");
                outcome += detail == null ? "" : " " + detail;
            } else if ((shown = ShadowDialog.getLatestDialog()) != before) {
                outcome = shown.getClass().getSimpleName();
            }
            assertEquals(row[0], row[1], outcome);
        }
    }

    @Test
    public void pageCallsOpenGameBoxPagesOrTheirFallbacks() throws Exception {
        installGameBox("");
        var am = AccountManager.getInstance();
        var config = am.getServerConfig();
        // These values are what the rows expect: the service URL, union "u7" and uid "302".
        config.service.url = "https://s.example/54";
        var recharge = RechargeManager.getInstance().getRechargeConfig();
        recharge.union = new UnionInfo("u7");
        am.getUser().uid = "302";
        Activity panel = openPanel();
        // The prefix is the tab route; websiteClick and recommendItemClick open tab 0, strategy
        // tab 1.
        String tab = "gamedetail/activity ", recommend = "{id:5,name:'荐',url:'r'}";
        check(panel, new String[][]{{"gameKey", "game-key"}, {"gameUnion", "u7"}, {"udId", am.getUdid()},
                {"device", am.getDeviceId()}, {"vipClick", "box/vip"}, {"creatorCenterClick", "creator/center"},
                {"qaClick", "gamehub/post_publish"}, {"websiteClick", tab + 0}, {"dynamicClick", TOPIC},
                {"serviceClick", "null"}, {"itemClick", "UserCenterDialog", "{source:'coupon'}"},
                {"itemClick", "s", "{source:'service',serviceUrl:'s'}"}, {"itemClick", FORUM, "{source:'circle'}"},
                {"itemClick", tab + 1, "{source:'strategy'}"}, {"recommendItemClick", tab + 0, recommend},
                {"toolItemClick", "game/tool/webview 3", "{id:3,title:'图',url:'t'}"},
                {"circleItemClick", "game/tool/webview 9", "{tid:9}"}, {"giftClick", GIFT, "{action:'" + GIFT + "'}"},
                {"alHtmlClick", "ReportViolationDialog", "{name:'举报',url:'v',isReportViolationType:true}"},
                {"alHtmlClick", "UserCenterHtmlDialog", "{name:'公告',url:'n'}"}});
        assertTrue(js(panel, "personalCenter", "user").toString().contains("\"uid\":\"302\""));
        recharge.union = null;

        // An older game box opens at its start; without it, fallbacks and dialogs.
        pm().getInternalMutablePackageInfo(BOX).versionName = "6.5.1";
        // With version 6.5.1 the vip and creator centre calls start a plain ACTION_MAIN intent
        // instead of the router.
        check(panel, new String[][]{{"vipClick", Intent.ACTION_MAIN}, {"creatorCenterClick", Intent.ACTION_MAIN}});
        pm().deletePackage(BOX);
        // Without the box: serviceClick opens the service URL once enabled, gameUnion is "" with
        // no union, recommended items open a dialog, and a blocked switchAccount opens a
        // full-screen dialog.
        config.service.enabled = true;
        config.switchAccount.switchable = false;
        check(panel, new String[][]{{"serviceClick", "https://s.example/54"}, {"gameUnion", ""},
                {"recommendItemClick", "UserCenterHtmlDialog", recommend}, {"switchAccount", "HtmlFullScreenDialog"}});
        config.switchAccount.switchable = true;
        config.login.forceGameBox = true;
        // Once switching is allowed and login forces the box, switchAccount loads the switchUser
        // fallback page.
        check(panel, new String[][]{{"switchAccount", FallbackPages.pages().switchUser}});

        assertEquals(true, js(panel, "screenRecord", "support"));
        // act asks for a result; a cancelled answer leaves nothing running, and backPressed then
        // finishes the panel.
        js(panel, "screenRecord", "act");
        idle();
        Intent ask = shadowOf(panel).getNextStartedActivityForResult().intent;
        shadowOf(panel).receiveResult(ask, Activity.RESULT_CANCELED, null); // the recorder stays idle
        js(panel, "personalCenter", "backPressed");
        idle();
        assertTrue(panel.isFinishing());
    }

    @Test
    public void userCenterShowsTheRedDotReloadsForANewUserAndClosesOnBack() throws Exception {
        SdkServer.use();
        UserModel user = AccountManager.getInstance().getUser();
        user.uid = "301";
        // The message m1 sent to user 301 is what makes the panel show its red dot.
        user.state = OauthRoutes.signIn("301", "甲");
        UserCenterRoutes.send("301", "m1", "新消息");
        Activity panel = openPanel();
        // In landscape the panel's container keeps the right width, 184, as right padding.
        assertEquals(184, find(panel, "m4399_ope_id_container").getPaddingRight());
        WebView web = find(panel, "m4399_native_webview");
        assertEquals("https://u.example/uc", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://u.example/uc");
        // Polls up to 600 rounds, about 9 ms apart, until the WebView loads something other than
        // the https page, the red dot script.
        for (int i = 0; i < 600 && shadowOf(web).getLastLoadedUrl().startsWith("https"); i++, LockSupport.parkNanos(9_000_000)) idle();
        assertEquals("javascript:window.msgRedDotVisible();", shadowOf(web).getLastLoadedUrl());
        // Opening the information centre reads the latest message.
        String centre = ResourceUtils.getStringById(ResourceUtils.getStringResId("m4399_ope_uc_information_center"));
        js(panel, "personalCenter", "alHtmlClick", "{name:'" + centre + "',url:'m'}");
        // The information centre marks m1 read from another thread, so the test polls until
        // ReadMessageStore sees it.
        for (int i = 0; i < 600 && !new ReadMessageStore().isRead("m1"); i++, LockSupport.parkNanos(9_000_000)) idle();
        assertTrue(new ReadMessageStore().isRead("m1"));
        // Setting a new user makes the panel run its refresh script.
        AccountManager.getInstance().setUser(new UserModel());
        assertEquals("javascript:window.userRefresh();", shadowOf(web).getLastLoadedUrl());

        // Back sends the close broadcasts; a receiver of an unknown type never fires.
        DialogLayoutHelper.registerCloseReceiver(activity, null, "other");
        UserCenterDialog dialog = show(new UserCenterDialog(panel, "https://u.example/c", "", true, true));
        panel.onBackPressed();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(panel.isFinishing());
        assertFalse(activity.isFinishing());

        init(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        panel = openPanel();
        // In portrait the panel's container is 390 + 20 high, and a tap on the parent outside it
        // finishes the panel.
        assertEquals(390 + 20, find(panel, "m4399_ope_id_container").getLayoutParams().height);
        find(panel, "m4399_ope_id_parent").performClick();
        idle();
        assertTrue(panel.isFinishing());
    }
}
