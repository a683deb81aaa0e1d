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
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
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

/** The user center: its panel, the dialogs over it and their layout (800x480 px: left 275, right 184). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class UserCenterTest {
    private static final String GAME_LINK = "http://a.4399.cn/mobile/123.html";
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

    /** Makes the game box installed, with its router. */
    private static void installGameBox() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName router = new ComponentName("com.m4399.gamecenter", "Router");
        IntentFilter filter = new IntentFilter(GameBoxLauncher.ACTION_ROUTER);
        filter.addAction(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(""); // isAppInstalled asks with the router's action as a link
        pm.addActivityIfNotPresent(router);
        pm.addIntentFilterForActivity(router, filter);
    }

    @Test
    public void htmlDialogShowsItsPageAndHandsGameLinksToTheGameBox() {
        installGameBox();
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
        installGameBox();
        String centre = ResourceUtils.getStringById(ResourceUtils.getStringResId("m4399_ope_uc_information_center"));
        UserCenterHtmlDialog dialog = show(new UserCenterHtmlDialog(activity, centre, "https://u.example/msg"));
        assertEquals(View.LAYER_TYPE_SOFTWARE, find(dialog, "m4399_ope_id_ll_container").getLayerType());
        assertFalse(handsGameLink(dialog));
        find(dialog, "m4399_ope_id_nav_back").performClick();
        assertFalse(dialog.isShowing());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.m4399.gamecenter");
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

    /** Opens a bare panel over the activity and returns the panel's activity. */
    private Activity openPanel() {
        BaseCornerFragment.open(activity, BaseCornerFragment.class, View.LAYER_TYPE_HARDWARE,
                ResourceUtils.getStyleResId("m4399.Operate.Theme.Activity.Translucent"), null, "https://u.example/uc");
        return Robolectric.buildActivity(BaseCornerFragment.CornerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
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
