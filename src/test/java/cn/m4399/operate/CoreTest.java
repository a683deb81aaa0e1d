/*
 * Checks what OperateCenter's init sets up and what later SDK calls rely on: the udid read once
 * from a bound service and then kept, UserWatcher callbacks for each new uid, and HttpClient
 * requests answered on the main thread. Binding goes through ShadowApplication, so a test
 * registers the binder before init, and init idles the main looper so posted setup runs. Requests
 * run off the main thread and post results back, so await keeps idling the looper while it polls.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient;

import gamebox.GameBoxTaskBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import sdkserver.OauthRoutes;
import sdkserver.SdkServer;

/** The SDK's core from its init: the udid, the user's watchers, the requests to the servers. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * The intent action init binds to when asking for the udid; tests register or block binding by
     * it.
     */
    private static final String UDID_ACTION = "com.m4399.gamecenter.aidl.channel.service";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * The idle runs init's posted work so the udid and watchers are in place before a test checks.
     */
    private void init() {
        OperateCenter.getInstance().init(app, new OperateConfig("game-key",
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), fromUserCenter -> { });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs the game box's task service, answering with the udid. */
    private GameBoxTaskBinder gameBoxAnswers(String udid) {
        GameBoxTaskBinder binder = new GameBoxTaskBinder(udid);
        // Any bind to this action and package connects to the returned binder under the given
        // component.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(UDID_ACTION).setPackage("com.m4399.gamecenter"),
                new ComponentName("com.m4399.gamecenter", "TaskService"), binder);
        return binder;
    }

    private static UserModel user(String uid) {
        UserModel user = new UserModel();
        user.uid = uid;
        user.state = "state-" + uid;
        return user;
    }

    @Test
    public void udidComesFromTheGameBoxAndIsKept() {
        GameBoxTaskBinder binder = gameBoxAnswers("865000111222");
        init();
        assertEquals("865000111222", AccountManager.getInstance().getUdid());
        // After answering, the service holds no callbacks and its one connection was unbound.
        assertTrue(binder.callbacks.isEmpty());
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());

        // The next start uses the stored udid: a game box asked again would give its new one.
        gameBoxAnswers("865999999999");
        // Init runs again with a different udid on offer, yet the first one is returned.
        init();
        assertEquals("865000111222", AccountManager.getInstance().getUdid());
    }

    @Test
    public void unusableUdidLeavesItEmptyAndUnbinds() {
        // A udid init does not keep: it stays empty and the service is still unbound.
        gameBoxAnswers("1000123456");
        init();
        assertEquals("", AccountManager.getInstance().getUdid());
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
    }

    @Test
    public void failedBindLeavesUdidEmpty() {
        // Binding to the action fails, so no udid ever arrives.
        shadowApp.declareActionUnbindable(UDID_ACTION);
        init();
        assertEquals("", AccountManager.getInstance().getUdid());
    }

    @Test
    public void userWatcherHearsEachNewUidOnceOnTheMainThread() {
        init();
        // A user is already logged in before the watcher registers.
        AccountManager.getInstance().setUser(user("11"));
        List<String> heard = new ArrayList<>();
        UserWatcher.register(u -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            heard.add(u.uid);
        });
        // Setting uid 11 again is not a new uid, so 11 is heard once and 12 follows; the callback
        // asserts it runs on the main looper.
        AccountManager.getInstance().setUser(user("11"));
        AccountManager.getInstance().setUser(user("12"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("11", "12"), heard);
    }

    @Test
    public void userWatcherWaitsForALogin() {
        init();
        List<String> heard = new ArrayList<>();
        // With no user set, registering delivers nothing, even after the looper is idled.
        UserWatcher.register(u -> heard.add(u.uid));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
    }

    /**
     * Up to 500 polls, 10 ms apart, idling the main looper so a posted result runs; returns null
     * if none came in about 5 s.
     */
    private static <T> AlResult<T> await(AtomicReference<AlResult<T>> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void requestsReachTheServerSetAndAnswerOnTheMainThread() throws Exception {
        init();
        SdkServer.use();
        // The server keeps a signed-in user 21 under the returned state, which the request below
        // sends.
        String state = OauthRoutes.signIn("21", "tester");
        AtomicReference<AlResult<UserModel>> result = new AtomicReference<>();
        HttpClient.create().url("https://m.4399api.com/openapiv2/oauth.html").param("state", state)
                .request(UserModel.class, r -> {
                    assertSame(Looper.getMainLooper(), Looper.myLooper());
                    result.set(r);
                });
        assertEquals("21", await(result).data().uid);
        assertTrue(result.get().data().isValid());

        // Cleared so the next wait sees only the second reply; an unknown state gets code 99, no
        // data and success false.
        result.set(null);
        HttpClient.create().url("https://m.4399api.com/openapiv2/oauth.html").param("state", "gone")
                .request(UserModel.class, result::set);
        assertFalse(await(result).success());
        assertEquals(99, result.get().code());
        assertNull(result.get().data());
    }

    @Test
    public void unreachableServerIsANetworkError() throws Exception {
        init();
        int closedPort;
        // Port 0 takes a free port; closing the socket at once leaves nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Points HttpClient's server at that closed port for this request.
        System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:" + closedPort);
        try {
            AtomicReference<AlResult<UserModel>> result = new AtomicReference<>();
            HttpClient.create().url("https://m.4399api.com/openapiv2/oauth.html")
                    .request(UserModel.class, result::set);
            assertTrue(await(result).isNetworkError());
        } finally {
            // Points HttpClient back at SdkServer so later tests are not left on the closed port.
            SdkServer.use();
        }
    }
}
