/*
 * Robolectric tests that drive the SDK's login flows end to end against SdkServer, whose routes
 * the tests configure. Each test inits OperateCenter, launches a flow and plays the user's part on
 * the dialogs, pages and activities it opens. It then asserts on the AlResult codes delivered to
 * results, the callbacks recorded in game, the user held by AccountManager and UserCache, and
 * whether the server still knows a state. Asynchronous work is awaited by polling while the main
 * looper is idled.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.account.LoginLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import sdkserver.AccountRoutes;
import sdkserver.ConfigRoutes;
import sdkserver.OauthRoutes;
import sdkserver.SdkServer;

/** Account login, switch, stored-user login, logout, the result codes and the user session. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every AlResult the flows deliver, in order; result(n) waits for the nth.
     */
    private final List<AlResult<UserModel>> results = new ArrayList<>();
    /**
     * Game callbacks are recorded as "logout <fromUserCenter>" and "switch <fromUserCenter>
     * <uid>", and the tests compare the whole list.
     */
    private final List<String> game = new ArrayList<>();
    private final AccountManager am = AccountManager.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        SdkServer.use();
        // DOWN is shared by all tests, so pages one test marks down must not stay down for the
        // next.
        AccountRoutes.DOWN.clear();
        OperateCenter.getInstance().init(app, new OperateConfig("game-key",
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT), new OperateCenter.OnInitGlobalListener() {
            public void onUserAccountLogout(boolean fromUserCenter) {
                game.add("logout " + fromUserCenter);
            }

            public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
                game.add("switch " + fromUserCenter + " " + user.getUid());
            }
        });
        // A plain activity that launches the flows; the activities they start are read back from
        // its shadow.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void await(BooleanSupplier done) {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s in all, so work
        // on other threads can post back. The final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        assertTrue(done.getAsBoolean());
    }

    private static android.app.Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private AlResult<UserModel> result(int n) {
        // Counts from 1: result(2) waits until two results exist and returns the second.
        await(() -> results.size() >= n);
        return results.get(n - 1);
    }

    private static UserModel user(String uid, String state) {
        UserModel user = new UserModel();
        user.uid = uid;
        user.state = state;
        return user;
    }

    private void launch(UserModel stored) {
        LoginLauncher.launch(activity, stored, 1, results::add);
    }

    private void webOnly() {
        LocalStorage.putBoolean("Login.KEY_USE_QUICK_LOGIN", false);
    }

    /** The activity started last, created, and the fragment it hosts. */
    private Fragment opened(String urlPart) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Intents without a component are consumed and skipped, so the first explicit activity is
        // the one checked.
        if (intent.getComponent() == null) {
            return opened(urlPart);
        }
        // The URL part or action sought must appear somewhere in the extras' string form.
        assertTrue(intent.getExtras().toString().contains(urlPart));
        // The intent runs in a real OperateActivity, so the page's fragment is created and can be
        // driven.
        FragmentActivity host = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        return host.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Ends the web login page with the state of a signed-in user. */
    private void webLogin(Fragment page, String state) {
        WebView web = page.getView().findViewById(ResourceUtils.getIdResId("m4399_native_webview"));
        // Feeds the page's finishing URL to the WebView's client. A return of true means the
        // client took it over, and the activity must then close with the login.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://m.sdkapi.example/done?state=" + state));
        assertTrue(page.getActivity().isFinishing());
    }

    @Test
    public void storedValidStateLogsStraightInWithAGreeting() {
        // A current user with a valid state makes the launch skip every page and deliver 16 at
        // once.
        am.setUser(user("101", OauthRoutes.signIn("101", "甲")));
        List<String> heard = new ArrayList<>();
        am.registerObserver((o, u) -> heard.add(((UserModel) u).uid));
        launch(new UserModel());
        assertEquals(16, result(1).code());
        assertEquals("101", results.get(0).data().uid);
        assertTrue(heard.contains("101"));
        // Advances fake time by 2.1 s so delayed posts run; the greeting is then the last view
        // added to the activity's window manager.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        View greeting = wm.getViews().get(wm.getViews().size() - 1);
        assertEquals("欢迎回来，甲", ((TextView) greeting).getText().toString());
    }

    @Test
    public void initLoadsTheServersConfigThatSendsTheLoginToTheGameBox() {
        ConfigRoutes.put("boxed-game", Map.of("login", Map.of("forceGameBox", true)));
        OperateCenter.getInstance().init(app, new OperateConfig("boxed-game", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT), f -> { });
        // Waits for the config fetched by the second init, since the launch decides from it.
        await(() -> am.getServerConfig().login.forceGameBox);
        launch(new UserModel());
        opened("page=login");
    }

    @Test
    public void gameBoxWhenForcedOrPreferredElseItsFallbackPage() {
        am.getServerConfig().login.forceGameBox = true;
        launch(new UserModel());
        // Forced while no box app is installed, the launch falls back to the page=login page.
        opened("page=login");
        ComponentName box = new ComponentName("com.m4399.gamecenter", "Box");
        // Registers an activity that answers ACTION_OAUTH with the default category, so the box
        // now resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(box);
        IntentFilter filter = new IntentFilter(GameBoxLauncher.ACTION_OAUTH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(box, filter);
        am.getServerConfig().login.forceGameBox = false;
        am.getServerConfig().login.preferGameBox = true;
        for (String answer : new String[]{OauthRoutes.signIn("102", "乙"), null}) {
            // Cleared each round so the launch doesn't log the previous round's user straight in.
            am.setUser(new UserModel());
            launch(new UserModel());
            Activity host = opened(GameBoxLauncher.ACTION_OAUTH).getActivity();
            Intent asked = shadowOf(host).getNextStartedActivityForResult().intent;
            assertEquals("game-key", asked.getStringExtra("game_key"));
            // A state returned with RESULT_OK logs in with 16; a cancel gives 18, marked
            // unsuccessful.
            shadowOf(host).receiveResult(asked, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    new Intent().putExtra("state", answer));
            // Waits for this round's result: the login round yields result 1, the cancel round
            // result 2.
            result(answer == null ? 2 : 1);
        }
        assertEquals(16, results.get(0).code());
        assertEquals(18, results.get(1).code());
        assertFalse(results.get(1).success());
    }

    @Test
    public void oneKeyDialogLogsInTheSimsAccountOrOpensAWebLink() {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // A SIM operator and phone number on the device let the flow offer its one-key dialog.
        shadowOf(tm).setSimOperator("46000");
        shadowOf(tm).setLine1Number("13900000001");
        for (String button : new String[]{"m4399_ope_id_web_first", "m4399_ope_id_onekey"}) {
            // Reset so the wait sees only this round's dialog, not the previous one.
            ShadowDialog.reset();
            launch(new UserModel());
            // A progress dialog may show first; the wait skips it and stops at the choice dialog.
            await(() -> dialog() != null && !(dialog() instanceof ProgressDialog));
            dialog().findViewById(ResourceUtils.getIdResId(button)).performClick();
        }
        // The web-first choice started the web login page. The dialog that follows has the one-key
        // login button, which completes the flow with 16 and a valid user.
        opened("web-login.html");
        await(() -> dialog() != null);
        dialog().findViewById(ResourceUtils.getIdResId("m4399_onekey_login")).performClick();
        assertEquals(16, result(1).code());
        assertTrue(results.get(0).data().isValid());
    }

    @Test
    public void webLoginUsesTheFirstPageUpElseFailsWith23() {
        webOnly();
        // The main web page is down, so the flow opens the backup page.
        AccountRoutes.DOWN.add("/openapiv2/web-login.html");
        launch(new UserModel());
        webLogin(opened("web-login-backup.html"), OauthRoutes.signIn("103", "丙"));
        assertEquals(16, result(1).code());
        AccountRoutes.DOWN.add("/openapiv2/web-login-backup.html");
        // Clears the user just logged in; otherwise the second launch would log it straight in.
        am.setUser(new UserModel());
        launch(new UserModel());
        // With both pages down there is nothing to open, and the flow ends with 23.
        assertEquals(23, result(2).code());
    }

    @Test
    public void switchUserKeepsTheNewAccountAndLogsTheOldOneOut() {
        webOnly();
        String old = OauthRoutes.signIn("114", "卯");
        am.setUser(user("114", old));
        LoginLauncher.login(activity, 22, results::add);
        String state = OauthRoutes.signIn("104", "丁");
        webLogin(opened("web-login.html"), state);
        assertEquals(16, result(1).code());
        // The game hears exactly one switch, with true and the new uid.
        assertEquals(List.of("switch true 104"), game);
        assertEquals("104", am.getUser().uid);
        // The old state's removal on the server happens asynchronously, so it is awaited; the new
        // state stays known.
        await(() -> !known(old));
        assertTrue(known(state));
    }

    @Test
    public void storedUserLogsInOrIsRejected() {
        // Token verification of the current user: code 5 exits; another failure logs in again.
        String banned = OauthRoutes.signIn("106", "己");
        AccountRoutes.set(banned, "banned", true);
        am.setUser(user("106", banned));
        launch(user("106", banned));
        // The banned state makes the flow end the process; ShadowProcess records the kill instead
        // of dying.
        await(() -> ShadowProcess.wasKilled(Process.myPid()));
        webOnly();
        am.setUser(new UserModel());
        // With no current user, the stored user 112 leads to the web login page, and no result
        // arrives yet.
        launch(user("112", OauthRoutes.signIn("112", "丑")));
        opened("web-login.html");
        assertTrue(results.isEmpty());

        String state = OauthRoutes.signIn("105", "戊");
        am.setUser(user("105", state));
        launch(user("105", state));
        assertEquals(16, result(1).code());
        // The login's refresh saves the user again when it lands: it must land before the logout.
        await(() -> am.getUser() != result(1).data());
        // An empty uid is refused with CODE_BAD.
        launch(user("", "s"));
        assertEquals(AlResult.CODE_BAD, result(2).code());
        // A state the server doesn't know ends with 25 and clears the cached state.
        launch(user("105", "gone"));
        assertEquals(25, result(3).code());
        assertEquals("", UserCache.load(UserModel.class).state);
    }

    @Test
    public void identityAndPhoneBindingAndTheSwitchGuardComeBeforeTheResult() {
        webOnly();
        String bind = OauthRoutes.signIn("107", "庚");
        // These two values make the flow open the phone-binding page before it delivers 16.
        AccountRoutes.set(bind, "idcard_state", 3);
        AccountRoutes.set(bind, "validate_state", 1);
        am.setUser(user("107", bind));
        launch(new UserModel());
        opened("phone-bind-page.html");
        assertEquals(16, result(1).code());

        String noticed = OauthRoutes.signIn("108", "辛");
        // A notice from the server is shown as a toast.
        AccountRoutes.set(noticed, "notice", "请尽快完成实名认证");
        am.setUser(user("108", noticed));
        launch(new UserModel());
        await(() -> "请尽快完成实名认证".equals(ShadowToast.getTextOfLatestToast()));

        // Another account than the last one asks first.
        am.setUser(user("109", OauthRoutes.signIn("109", "壬")));
        launch(new UserModel());
        await(() -> dialog() instanceof ConfirmDialog);
        // The second button accepts the other account, and the login of 109 completes.
        dialog().findViewById(ResourceUtils.getIdResId("m4399_ope_id_btn_second")).performClick();
        assertEquals("109", result(2).data().uid);
    }

    private static Object call(Object target, Class<?> type, String name, Object... args) throws Exception {
        // Takes the first declared method with the name, in the unspecified order
        // getDeclaredMethods returns, so the name must not be overloaded. A static method takes
        // null as its target.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void operateCenterLogsTheStoredUserInAndOutAndTheServerAndGameHearIt() {
        String state = OauthRoutes.signIn("110", "癸");
        // Only cached here, so OperateCenter.login has to start from the stored user.
        UserCache.save(user("110", state));
        OperateCenter.getInstance().login(activity, results::add);
        assertEquals("110", result(1).data().uid);
        assertTrue(OperateCenter.getInstance().isLogin());
        // Logout answers the game and clears the cache at once, and shows a progress dialog while
        // the server forgets the state.
        OperateCenter.getInstance().logout();
        assertEquals(List.of("logout false"), game);
        assertEquals("", UserCache.load(UserModel.class).state);
        assertTrue(dialog() instanceof ProgressDialog);
        await(() -> !known(state));
    }

    @Test
    public void logoutReachesTheObserversAndTheLoginAgainKeepsItsAccount() {
        webOnly();
        am.setUser(user("110", OauthRoutes.signIn("110", "癸")));
        List<String> heard = new ArrayList<>();
        // The watcher hears the current user on registering, once the looper runs, then "" at the
        // logout and 110 again after the new login.
        UserWatcher.register(u -> heard.add(u.uid));
        shadowOf(Looper.getMainLooper()).idle();
        OperateCenter.getInstance().logout();
        String state = OauthRoutes.signIn("110", "癸");
        webLogin(opened("web-login.html"), state);
        await(() -> game.size() == 2);
        // The logout and the login after it reach the game as a logout and a switch, both with
        // false.
        assertEquals(List.of("logout false", "switch false 110"), game);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("110", "", "110"), heard);
        assertTrue(OperateCenter.getInstance().isLogin() && known(state));
    }

    /** Whether the server still knows the state (asked directly). */
    private static boolean known(String state) {
        // Asks the server's oauth page directly; "code":100 in the answer means the state is still
        // valid.
        try (InputStream in = new URL(SdkServer.base() + "/openapiv2/oauth.html?state=" + state).openStream()) {
            return new String(in.readAllBytes()).contains("\"code\":100");
        } catch (IOException e) {
            // An unreachable server fails the test instead of counting as an unknown state.
            throw new AssertionError(e);
        }
    }

    @Test
    public void resultCodesAreMappedAndDeliveredOncePerFlow() throws Exception {
        // LoginController is reached by reflection; getInstance is static, so the target is null.
        Class<?> type = Class.forName("cn.m4399.operate.account.LoginController");
        Object controller = call(null, type, "getInstance");
        Field callback = type.getDeclaredField("callback");
        callback.setAccessible(true);
        // Each round sets a new callback, then notifies twice. Only the first notify of a round is
        // delivered, as the twelve expected entries show.
        for (int code : new int[]{0, 100, 200, 18, 20, 22, 23, 26, 607, 608, 3, 99}) {
            callback.set(controller, (ResultCallback<UserModel>) results::add);
            call(controller, type, "notifyLoginResult", new AlResult<>(code, true, "", new UserModel()));
            call(controller, type, "notifyLoginResult", new AlResult<>(1, true, "", new UserModel()));
        }
        String seen = results.stream().map(r -> r.code() + (r.success() ? "+" : "-")).collect(Collectors.joining(" "));
        // The mapping: 0, 100 and 200 become 16; 18, 20, 22, 23 and 26 pass unchanged; 607 and 608
        // become failures; 3 and 99 become 25. "+" marks success.
        assertEquals("16+ 16+ 16+ 18+ 20+ 22+ 23+ 26+ 607- 608- 25+ 25+", seen);
    }

    @Test
    public void sessionRefreshesLogsInByStateAndTellsObservers() throws Exception {
        String state = OauthRoutes.signIn("111", "子");
        am.session().refreshUser(results::add);
        // Without a user there is nothing to refresh, so the result is CODE_BAD.
        assertEquals(AlResult.CODE_BAD, result(1).code());
        UserModel user = user("111", state);
        List<Object> heard = new ArrayList<>();
        am.registerObserver((o, u) -> heard.add(u));
        am.setUser(user);
        am.session().refreshUser(results::add);
        // The refresh issues a new access token and writes it to the cache.
        assertTrue(result(2).data().accessToken.startsWith("access-"));
        assertEquals(results.get(1).data().accessToken, UserCache.load(UserModel.class).accessToken);
        am.session().loginWithState(state, "111", results::add);
        // Logging in with the same state yields the user the refresh produced.
        assertEquals(results.get(1).data(), result(3).data());
        am.session().loginWithState("gone", "111", results::add);
        // An unknown state ends with 99.
        assertEquals(99, result(4).code());
        am.session().logout();
        // Only setUser and logout reached the observer, and the second delivered an invalid user.
        assertEquals(2, heard.size());
        assertFalse(((UserModel) heard.get(1)).isValid());
    }
}
