/*
 * Runs OneKeyLogin against CarrierAuth and OnekeyRoutes with a shadowed SIM: choosing a carrier
 * implementation, moving through the p3rds when one is down, the login page, the account picker
 * and the agreement text. OneKeyLogin is a singleton, so setUp clears the downed carriers, sets a
 * SIM, inits again and checks that queryConfig starts at the first p3rd. Work runs off the main
 * thread and posts back, so every wait polls while idling the main looper, and page waits for a
 * view to appear in the latest dialog.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.account.onekey.main.AgreementSpanBuilder;
import cn.m4399.operate.account.onekey.main.LoginCode;
import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;

import carrier.CarrierAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sdkserver.OnekeyRoutes;
import sdkserver.SdkServer;

/** One-key (carrier) login: init, the p3rd tries, the login with its page and token exchange. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final OneKeyLogin oneKey = OneKeyLogin.getInstance();
    /**
     * Every code the listener gets, in order; tests compare the whole list.
     */
    private final List<Long> codes = new ArrayList<>();
    private JSONObject user;
    private final LoginListener listener = (code, msg, u) -> {
        codes.add(code);
        user = u;
    };
    /**
     * An Item is only coloured while a Link is coloured and opens its url; the null template takes
     * the default agreement sentence.
     */
    private final LoginParams params = new LoginParams(new AgreementProtocol(null,
            new AgreementProtocol.Item("《认证服务条款》", 0xFF0000FF),
            new AgreementProtocol.Link("《用户协议》", 0xFFFF0000, "https://example.com/terms")));
    private Activity activity;

    @Before
    public void setUp() {
        SdkServer.use();
        OperateCenter.getInstance().init(app, new OperateConfig("game-key",
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), fromUserCenter -> { });
        // Carriers marked down by an earlier test would change which p3rd is tried.
        CarrierAuth.DOWN.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before init, which picks the implementation from the SIM.
        sim("46000", "13800000000");
        init();
        // The config outlives a test; a round of tries starts it again at the first p3rd.
        assertEquals(0, query());
    }

    /**
     * An empty operator with a null number is how the tests present a missing SIM.
     */
    private void sim(String operator, String number) {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setLine1Number(number);
    }

    private static void await(BooleanSupplier done) {
        // Up to 500 polls, 10 ms apart, idling the main looper before each check; fails the test
        // if done never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private long init() {
        // -1 marks no answer yet; any code from the callback, 0 included, ends the wait.
        long[] code = {-1};
        oneKey.init(new SdkParams("operate"), new AppInfo("game-key"), (c, m) -> code[0] = c);
        await(() -> code[0] != -1);
        return code[0];
    }

    private long query() {
        long[] code = {-1};
        oneKey.queryConfig((c, m) -> code[0] = c);
        await(() -> code[0] != -1);
        return code[0];
    }

    private View page(String id) {
        int view = ResourceUtils.getIdResId(id);
        // The page shows after work off the main thread, so this waits until the latest dialog
        // holds the view.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(view) != null);
        return ShadowDialog.getLatestDialog().findViewById(view);
    }

    @Test
    public void initSelectsTheImplOfTheSimsCarrier() {
        // Operator 46011 selects the CmTelecom implementation.
        sim("46011", "13300000000");
        assertEquals(0, init());
        assertEquals("CmTelecom", oneKey.getLoginImpl().getName());

        // Without a SIM, init answers CODE_OVER_LIMIT and leaves no implementation.
        sim("", null);
        assertEquals(LoginCode.CODE_OVER_LIMIT, init());
        assertNull(oneKey.getLoginImpl());
    }

    @Test
    public void queryConfigTriesTheP3rdsInOrder() {
        // With cmcc down, the query moves on and ends on CtMobile.
        CarrierAuth.DOWN.add("cmcc");
        assertEquals(0, query());
        assertEquals("CtMobile", oneKey.getLoginImpl().getName());

        // With tianyi down too, no p3rd is left: the query ends with CODE_NETWORK_ERROR, which is
        // also kept as the login result.
        CarrierAuth.DOWN.add("tianyi");
        assertEquals(LoginCode.CODE_NETWORK_ERROR, query());
        assertEquals(LoginCode.CODE_NETWORK_ERROR, oneKey.getLoginResult().code);
    }

    @Test
    public void loginExchangesTheCarriersTokenForAUser() throws Exception {
        oneKey.login(activity, listener, params);
        // The page masks the number: 13800000000 keeps its first three and last four digits,
        // 138****0000.
        assertEquals("138****0000", ((TextView) page("m4399_onekey_number")).getText().toString());
        page("m4399_onekey_login").performClick();
        await(() -> !codes.isEmpty());
        assertEquals(List.of(0L), codes);
        // The carrier's token was exchanged for an account with a numeric uid and both tokens.
        assertTrue(user.getString("uid").matches("\\d+"));
        assertTrue(user.getString("accessToken").startsWith("access-"));
        assertTrue(user.getString("refreshToken").startsWith("refresh-"));
    }

    @Test
    public void loginArgumentsAreChecked() throws Exception {
        // A null listener leaves no code to record.
        oneKey.startLogin(activity, null, null, params);
        // A listener with no negotiation gets code 4.
        oneKey.startLogin(activity, listener, null, params);
        Activity finished = Robolectric.buildActivity(Activity.class).setup().get();
        // A finished activity gets code 1.
        finished.finish();
        oneKey.login(finished, listener, params);
        // An agreement with no entries gets code 5.
        oneKey.login(activity, listener, new LoginParams(new AgreementProtocol(null)));
        // Clearing appInfo by reflection makes login answer CODE_NOT_INIT.
        Field appInfo = OneKeyLogin.class.getDeclaredField("appInfo");
        appInfo.setAccessible(true);
        appInfo.set(oneKey, null);
        oneKey.login(activity, listener, params);
        // Four codes from five calls, since the first call had no listener.
        assertEquals(List.of(4L, 1L, 5L, (long) LoginCode.CODE_NOT_INIT), codes);
    }

    @Test
    public void failedPreLoginMovesToTheNextP3rd() {
        // cmcc down makes the pre-login fail and move to the next p3rd before the page shows.
        CarrierAuth.DOWN.add("cmcc");
        oneKey.login(activity, listener, params);
        page("m4399_onekey_login");
        assertEquals("CtMobile", oneKey.getLoginImpl().getName());

        // Backing out of the page ends the login.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the cancel code is recorded.
        assertEquals(List.of((long) LoginCode.CODE_LOGIN_CANCEL), codes);

        // Without a SIM, no implementation is selected.
        sim("", null);
        // The second code comes from the login without a SIM.
        oneKey.login(activity, listener, params);
        assertEquals(LoginCode.CODE_OVER_LIMIT, (long) codes.get(1));
    }

    @Test
    public void severalAccountsOnANumberAreNegotiated() throws Exception {
        sim("46001", "13000000000");
        // Two accounts bound to one number; bind returns the new account's uid, kept to check the
        // pick.
        OnekeyRoutes.bind("13000000000", "甲");
        String second = OnekeyRoutes.bind("13000000000", "乙");
        // getNegotiation gives the negotiation that shows the picker below.
        oneKey.startLogin(activity, listener, oneKey.getNegotiation(), params);
        page("m4399_onekey_login").performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("130****0000 绑定了多个账号，请选择", picker.getTitle().toString());
        // Items follow bind order, so item 1 is the second account.
        assertEquals("乙 (乙)", picker.getItems()[1].toString());
        picker.clickOnItem(1);
        await(() -> !codes.isEmpty());
        assertEquals(List.of(0L), codes);
        assertEquals(second, user.getString("uid"));

        // The no-op negotiation ends the login with the multi-account code.
        oneKey.login(activity, listener, params);
        page("m4399_onekey_login").performClick();
        await(() -> codes.size() == 2);
        assertEquals(LoginCode.CODE_MULTI_ACCOUNT, (long) codes.get(1));
    }

    @Test
    public void theSdksOneKeyDialogLetsThePlayerPickAnAccount() {
        sim("46001", "13100000000");
        OnekeyRoutes.bind("13100000000", "丙");
        String second = OnekeyRoutes.bind("13100000000", "丁");
        List<AlResult<UserModel>> results = new ArrayList<>();
        // OperateCenter.login opens the SDK's own dialog; its one-key button leads to the carrier
        // page and the same picker.
        OperateCenter.getInstance().login(activity, results::add);
        page("m4399_ope_id_onekey").performClick();
        page("m4399_onekey_login").performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> !results.isEmpty());
        // The SDK reports this one-key login with code 16 and the picked account.
        assertEquals(16, results.get(0).code());
        assertEquals(second, results.get(0).data().uid);
    }

    @Test
    public void agreementItemsAreColouredAndLinkedOnce() {
        oneKey.login(activity, listener, params);
        Spanned text = (Spanned) ((TextView) page("m4399_onekey_agreement")).getText();
        // The null template gives the default sentence with the Item and the Link put in, in
        // order.
        assertEquals("登录即表示同意《认证服务条款》和《用户协议》，并授权获取本机号码", text.toString());
        // Both entries are coloured, but only the Link is clickable.
        assertEquals(2, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // Clicking the link starts an activity whose data is the Link's url.
        links[0].onClick(page("m4399_onekey_agreement"));
        assertEquals("https://example.com/terms",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void agreementTextKeepsLinksToTheFirstOccurrenceAndSurvivesMissingItems() {
        List<String> clicked = new ArrayList<>();
        // The overrides take the activity from the view and record clicks, so the builder is
        // tested without starting anything.
        AgreementSpanBuilder builder = new AgreementSpanBuilder() {
            @Override
            public Activity getActivityOf(View view) {
                return (Activity) view.getContext();
            }

            @Override
            protected void onLinkClicked(Activity a, AgreementProtocol.Link link) {
                clicked.add(link.getUrl());
            }
        };
        // A template using %1$s twice puts the link text in twice.
        Spanned twice = builder.buildText(new LoginParams(new AgreementProtocol("%1$s，再读%1$s",
                new AgreementProtocol.Link("《协议》", 0, "u"))));
        ClickableSpan[] links = twice.getSpans(0, twice.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // Only the first occurrence, at 0, carries the link span.
        assertEquals(0, twice.getSpanStart(links[0]));
        // With the activity finished, the click passes nothing to onLinkClicked.
        activity.finish();
        links[0].onClick(new View(activity));
        assertTrue(clicked.isEmpty());

        // One placeholder with two entries uses only the first; the unused Link adds no span.
        Spanned missing = builder.buildText(new LoginParams(new AgreementProtocol("只有%1$s",
                new AgreementProtocol.Item("《甲》", 0), new AgreementProtocol.Link("《乙》", 0, "u"))));
        assertEquals("只有《甲》", missing.toString());
        assertEquals(0, missing.getSpans(0, missing.length(), ClickableSpan.class).length);
    }
}
