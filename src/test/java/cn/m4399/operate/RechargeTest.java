/*
 * Drives the recharge flow end to end under Robolectric against an in-process SDK server. Each
 * test registers a game's channels on the server, initialises the operate center, signs in a fresh
 * user and starts recharges through the shared RechargeManager singleton. Everything the code
 * reports lands in one list, heard: the listener's "ok code msg" lines and the delivered-goods
 * lines alike, so assertions check both content and order. Asynchronous steps are awaited with
 * waitFor, which also drains the main looper. Every test ends by cancelling any pending recharge,
 * so the singleton starts the next test with nothing open.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.ChannelHistory;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ResourceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import sdkserver.OauthRoutes;
import sdkserver.RechargeRoutes;
import sdkserver.SdkServer;

/** Recharges from the game's call to the end of a WeChat payment. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    /**
     * Read by init as "id:min:max:coupon": WeChat for amounts 1 to 50000, coupon field 1; the
     * validation test's range message quotes the same bounds.
     */
    private static final String WECHAT = "wechat:1:50000:1";
    /**
     * Counts init calls, so each sign-in gets a fresh uid: the first gives "r1", the next "r2".
     */
    private static int users;
    private final Application app = RuntimeEnvironment.getApplication();
    private final RechargeManager manager = RechargeManager.getInstance();
    private final List<String> heard = new ArrayList<>();
    /**
     * For example (true, 0, "充值成功") is recorded as "true 0 充值成功", the exact form the assertions
     * compare.
     */
    private final OperateCenter.OnRechargeFinishedListener listener = (ok, code, msg) -> heard.add(ok + " " + code + " " + msg);
    private Activity activity;
    private String uid;

    /** Opens the game's recharges with the channels ("id:min:max:coupon"); signs a new user in. */
    private void init(String game, boolean virtual, String... channels) {
        SdkServer.use();
        RechargeRoutes.game(game, virtual, channels);
        OperateCenter.getInstance().init(app, new OperateConfig(game, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), f -> { });
        // Clears earlier orders, so the cancelled test's first history entry is its own order.
        manager.resetOrderHistory();
        uid = "r" + (++users);
        UserModel user = new UserModel();
        user.uid = uid;
        // The server's sign-in returns the state stored on the user; a user whose state the server
        // does not know fails with "登录状态已失效".
        user.state = OauthRoutes.signIn(uid, "payer");
        AccountManager.getInstance().setUser(user);
        // A live host activity is needed: a finished one makes startRecharge fail with the
        // "Activity invalid" message.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A single game's goods; a recharge that ends unpaid or cancelled hands over none.
        manager.addDeliveringGoodsListener(o -> heard.add("goods " + o.mark() + " " + o.money() + " "
                + o.commodity() + " " + Looper.getMainLooper().isCurrentThread()));
    }

    @After
    public void endRecharge() {
        // Ends whatever recharge a test left open; the cancelled test shows that a second call
        // reports nothing more.
        manager.cancelPendingRecharge();
    }

    private static void idle() {
        // Runs every task already posted to the main looper, including listener callbacks
        // delivered there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 20 ms, about four seconds, idling the looper each time so
        // callbacks posted from background work can change the condition.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checked once more so a timeout fails the test instead of passing it.
        assertTrue(condition.getAsBoolean());
    }

    /** Starts a recharge; the intent of its page, or null when it ended before one. */
    private Intent start(int money, String mark) throws InterruptedException {
        manager.startRecharge(activity, new Order(money, mark, "元宝"), listener);
        // Either the recharge page was launched or the listener heard an early failure;
        // getNextStartedActivity then consumes the intent and returns null when only a failure was
        // heard.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || !heard.isEmpty());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ActivityController<RechargeActivity> pay(Intent page) {
        // setup runs the page through create, start and resume with the recharge's intent before
        // the pay button, found by resource name, is clicked.
        ActivityController<RechargeActivity> controller = Robolectric.buildActivity(RechargeActivity.class, page).setup();
        controller.get().findViewById(ResourceUtils.getIdResId("m4399_pay_id_btn_pay")).performClick();
        return controller;
    }

    private void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registering the package makes WeChat count as installed; without it paying ends with
        // code 3, as the WeChat test shows.
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    @Test
    public void paidRechargeIsHeardOnceAndSecondCallRefused() throws Exception {
        init("g-pay", false, WECHAT);
        installWechat();
        Intent page = start(6, "pay1");
        // pay1 is still pending, so this second call is refused synchronously with code 5 and only
        // its own listener hears it.
        manager.startRecharge(activity, new Order(6, "pay2", "元宝"), (ok, code, msg) -> heard.add("again " + code));
        assertEquals(List.of("again 5"), heard);
        heard.clear();

        ActivityController<RechargeActivity> controller = pay(page);
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent wechat = shadowOf(controller.get()).getNextStartedActivity();
        assertTrue(wechat.getPackage().equals("com.tencent.mm") && wechat.getDataString().startsWith("weixin://"));

        // Back from WeChat unpaid: nothing is heard; paid, the next return ends it.
        controller.pause().resume();
        // Gives any status check the return triggers time to finish, so an empty heard means the
        // unpaid return reported nothing.
        Thread.sleep(300);
        idle();
        assertEquals(List.of(), heard);
        // Marks pay1 paid on the server; only the next return to the page reports it.
        RechargeRoutes.pay("pay1");
        controller.pause().resume();
        waitFor(() -> !heard.isEmpty());
        // Goods arrive on the main thread ("true" at the end) and before the listener's success
        // line.
        assertEquals(List.of("goods pay1 6 元宝 true", "true 0 充值成功"), heard);
        assertTrue(controller.get().isFinishing());

        AtomicReference<Double> balance = new AtomicReference<>();
        manager.queryBalance(result -> balance.set(result.data()));
        waitFor(() -> balance.get() != null);
        // The server balance and the manager's recharge amount both reflect the single 6 paid.
        assertEquals(6.0, balance.get(), 0);
        assertEquals(6.0, manager.getRechargeAmount(), 0);
    }

    @Test
    public void cancelledRechargeKeepsItsPlacedOrder() throws Exception {
        init("g-cancel", false, WECHAT);
        installWechat();
        ActivityController<RechargeActivity> controller = pay(start(8, "cancel1"));
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        // Cancelled twice, yet the listener hears one cancellation.
        manager.cancelPendingRecharge();
        manager.cancelPendingRecharge();
        assertEquals(List.of("false 1 充值已取消"), heard);
        // The order placed before the cancel stays in history as "wx<digits> wechat 8".
        assertTrue(manager.getOrderHistory().orders.get(0).matches("wx\\d+ wechat 8"));
        assertEquals(9, manager.getRechargeStatus().code);
        assertEquals("暂无充值结果", manager.getRechargeStatus().message);
    }

    /** The failure the listener hears, once. */
    private String failure(int money, String mark, String commodity) throws InterruptedException {
        // Cleared so the size check counts only this call's reports.
        heard.clear();
        manager.startRecharge(activity, new Order(money, mark, commodity), listener);
        waitFor(() -> !heard.isEmpty());
        // One more idle so a duplicate report posted after the first would be caught by the size
        // check.
        idle();
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    @Test
    public void eachValidationFailureIsHeardOnce() throws Exception {
        // A game with no channels fails the configuration check.
        init("g-empty", false);
        assertEquals("false 5 充值配置错误", failure(6, "m", "元宝"));
        init("g-valid", false, WECHAT);
        // A blank user with no uid is reported with code 7 instead of 5.
        AccountManager.getInstance().setUser(new UserModel());
        assertEquals("false 7 用户未登录或登录已失效，请重新登录", failure(6, "m", "元宝"));
        init("g-valid", false, WECHAT);
        // A mark of 33 characters exceeds the length limit.
        assertEquals("false 5 订单号长度超出限制", failure(6, "m".repeat(33), "元宝"));
        assertEquals("false 5 订单号含有非法字符：#", failure(6, "a#b", "元宝"));
        assertEquals("false 5 充值金额须在 1 到 50000 元之间", failure(0, "m", "元宝"));
        assertEquals("false 5 商品名称不能超过 32 个字", failure(6, "m", "宝".repeat(33)));
        // Clearing AccountManager's appContext by reflection makes the SDK look uninitialised; the
        // next init restores it.
        Field context = AccountManager.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(AccountManager.getInstance(), null);
        assertEquals("false 5 SDK 尚未初始化，请先完成初始化", failure(6, "m", "元宝"));
        init("g-valid", false, WECHAT);
        // A finished activity is refused even though the rest of the setup is valid.
        activity.finish();
        assertEquals("false 5 Activity invalid, ignore recharge call this time", failure(6, "m", "元宝"));
    }

    /** The channel and coupon a recharge of the money gets, or what the listener heard. */
    private String choice(int money) throws InterruptedException {
        heard.clear();
        // start returns null when the recharge ended before its page, and then the failure heard
        // is the result; otherwise the chosen channel and coupon are read from the pending order.
        String result = start(money, "c" + money) == null ? heard.get(0)
                : manager.getRechargeOrder().channel() + " " + manager.getRechargeOrder().coupon();
        // Cancelled so the next choice can start a recharge instead of being refused as a second
        // call.
        manager.cancelPendingRecharge();
        return result;
    }

    @Test
    public void channelIsLastUsedElseFirstSupportedAndCouponTheClosest() throws Exception {
        init("g-choice", false, "alipay:100:4000:1", "wechat:1:3000:1");
        // Expiries are in seconds: later is an hour ahead, c expires 60 s before a, b and d, and
        // "expired" an hour in the past.
        long later = System.currentTimeMillis() / 1000 + 3600;
        RechargeRoutes.coupon(uid, "a", 90, 0, later + 60);
        RechargeRoutes.coupon(uid, "b", 110, 0, later + 60);
        RechargeRoutes.coupon(uid, "c", 110, 0, later);
        RechargeRoutes.coupon(uid, "d", 90, 100, later + 60);
        RechargeRoutes.coupon(uid, "expired", 100, 0, later - 7200);
        assertEquals("wechat a", choice(99)); // the first channel taking 99; the closest coupon (d needs 100)
        assertEquals("alipay d", choice(100)); // a and d as close: the higher threshold
        // Records WeChat as the last used channel for the next choices.
        ChannelHistory.save("wechat");
        assertEquals("wechat c", choice(110)); // the last used; b and c exact: the earlier expiry
        assertEquals("alipay c", choice(3500)); // the last used takes at most 3000
        // 5000 is above both maximums, 4000 and 3000, so no channel remains.
        assertEquals("false 5 暂无可用的支付方式", choice(5000));
    }

    @Test
    public void whiteListedUserRechargesWithoutCouponAndFailedCheckEnds() throws Exception {
        init("g-virtual", true, WECHAT);
        RechargeRoutes.whiteList(uid);
        RechargeRoutes.coupon(uid, "v", 6, 0, System.currentTimeMillis() / 1000 + 3600);
        // The white-listed user gets an empty coupon although coupon v would match 6 exactly.
        assertEquals("wechat ", choice(6));
        assertTrue(manager.isVirtualRechargeRequired());
        // Back after a user off the list, the white-listed user is still offered no coupon.
        UserModel white = AccountManager.getInstance().getUser();
        // Signs in a new user who is not on the white list, then the white-listed user is put
        // back.
        init("g-virtual", true, WECHAT);
        assertEquals("wechat ", choice(6));
        AccountManager.getInstance().setUser(white);
        assertEquals("wechat ", choice(6));
        assertTrue(manager.isVirtualRechargeRequired());

        UserModel gone = new UserModel();
        gone.uid = "gone";
        gone.state = "state-unknown";
        AccountManager.getInstance().setUser(gone);
        // A user whose state the server never issued fails its check and the recharge ends with
        // code 5.
        assertEquals("false 5 登录状态已失效", choice(6));
    }

    @Test
    public void wechatMissingOrFailingToLaunchEndsWithCode3() throws Exception {
        init("g-wx", false, WECHAT);
        // Without WeChat installed the click ends the recharge at once with code 3 and closes the
        // page.
        ActivityController<RechargeActivity> controller = pay(start(6, "w1"));
        assertEquals(List.of("false 3 未安装微信，请选择其他支付方式"), heard);
        assertTrue(controller.get().isFinishing());

        heard.clear();
        installWechat();
        // With activity checks on, startActivity throws when nothing resolves the intent, which is
        // how the launch fails here.
        shadowOf(app).checkActivities(true); // WeChat has no page for the link
        pay(start(6, "w2"));
        waitFor(() -> !heard.isEmpty());
        assertEquals(List.of("false 3 微信启动失败，请稍后再试"), heard);
        // The failure is also logged under the m4399_operate tag with its message key.
        assertTrue(ShadowLog.getLogsForTag("m4399_operate").stream()
                .anyMatch(log -> log.msg.contains("pay.third.wechat.launch_app")));
    }

    @Test
    public void cloudRechargeThenAbortAndBrokenState() throws Exception {
        init("g-cloud", false, WECHAT);
        // A cloud recharge takes its order as string fields; the money arrives as "30".
        manager.startCloudRecharge(activity, Map.of("money", "30", "mark", "cloud1", "commodity", "月卡"), listener);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("月卡", manager.getRechargeOrder().order.commodity());
        // Refused with code 5 while cloud1 is pending, even with an empty map.
        manager.startCloudRecharge(activity, Map.of(), (ok, code, msg) -> heard.add("again " + code));
        assertEquals(List.of("again 5"), heard);
        heard.clear();

        Intent page = shadowOf(activity).getNextStartedActivity();
        RechargeActivity open = Robolectric.buildActivity(RechargeActivity.class, page).setup().get();
        // Aborting with a string resource reports that string as a code 3 failure and finishes the
        // given page.
        manager.abortRecharge(open, ResourceUtils.getStringResId("m4399_pay_impl_wechat_error_launch_wechat"));
        assertEquals(List.of("false 3 微信启动失败，请稍后再试"), heard);
        assertTrue(open.isFinishing());

        // A page whose recharge lost its user closes with status 5.
        AccountManager.getInstance().setUser(new UserModel());
        assertTrue(Robolectric.buildActivity(RechargeActivity.class, page).setup().get().isFinishing());
        idle();
        assertEquals("程序状态异常，请重新打开后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(5, manager.getRechargeStatus().code);
    }
}
