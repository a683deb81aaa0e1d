/*
 * Drives the anti-addiction module through a full SDK start against AntiRoutes and ConfigRoutes,
 * then checks its play-time counting, heartbeats, popups, toasts and result codes on Robolectric's
 * paused main looper. Each test calls start first, which sets the server's account and config,
 * waits for the config, logs the user in and inits the module; restart then waits for the one
 * reply it triggers. Server replies come from other threads and only run when the main looper is
 * idled, so answers counts replies against a served baseline before idling. Time moves only
 * through play and idleFor, in 5 s watcher ticks.
 */
package cn.m4399.operate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.widget.TextView;

import cn.m4399.operate.aga.anti.AntiManager;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResourceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import sdkserver.AntiRoutes;
import sdkserver.ConfigRoutes;
import sdkserver.SdkServer;

/** Anti-addiction from AntiManager: play time, heartbeats and their popups, the signature. */
@RunWith(RobolectricTestRunner.class)
public class AntiTest {
    /**
     * The application the SDK is initialised with, so its shared preferences and started
     * activities are the ones the tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can pause and stop the game, after which no play time is counted.
     */
    private ActivityController<Activity> game;
    private AntiManager anti;
    private UserModel user;
    /**
     * How many replies AntiRoutes had served when this test last waited; answers raises it by n
     * and waits for the server's count to catch up.
     */
    private int served;

    /** The SDK started, the game in front, the user and the account in the stand-in. */
    private void start(String uid, int age, String state) {
        SdkServer.use();
        AntiRoutes.sign("");
        AntiRoutes.account(uid, age, state);
        // Taken after the account is set, so replies served in earlier tests or earlier starts do
        // not count toward the next wait.
        served = AntiRoutes.served();
        // A non-empty ptid is what the wait below looks for to know the config reply has been
        // applied.
        ConfigRoutes.put("anti-game", Map.of("antiConfig", Map.of("ptid", "p-1")));
        OperateCenter.getInstance().init(app, new OperateConfig("anti-game",
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), fromUserCenter -> { });
        // The config's answer first: answers() takes the next one to reach the main thread.
        for (int i = 0; i < 500 && AccountManager.getInstance().getServerConfig().antiConfig.ptid.isEmpty(); i++) {
            // Up to 500 passes, 2 ms apart (about 1 s), running the main looper each time, since
            // the config reply is applied there; the loop ends as soon as ptid is set.
            LockSupport.parkNanos(2_000_000);
            shadowOf(getMainLooper()).idle();
        }
        // A resumed activity puts the game in front, which is when the watcher counts time.
        game = Robolectric.buildActivity(Activity.class).setup();
        user = new UserModel();
        user.uid = uid;
        user.state = "state-" + uid;
        AccountManager.getInstance().setUser(user);
        anti = AccountManager.getInstance().getAntiModule();
        anti.init();
    }

    private void restart() {
        // restart(true) posts its work, so the idle sends the request; answers(1) then waits for
        // its single reply and applies it.
        anti.restart(true);
        shadowOf(getMainLooper()).idle();
        answers(1);
    }

    /** Waits for n more answers of the server to reach the main thread, and runs them. */
    private void answers(int n) {
        // Example: with served at 7, answers(1) waits until AntiRoutes.served() reaches 8 or 5 s
        // pass; a reply that never comes costs the full 5 s.
        served += n;
        long end = System.currentTimeMillis() + 5000;
        while (AntiRoutes.served() < served && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(2_000_000);
        }
        // The answer reaches the main thread a moment after the server gives it, unless an idle
        // has run it already.
        for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle(); i++) {
            // isIdle stays true until the reply is posted; this waits up to about 1 s for it, then
            // the idle below runs whatever arrived.
            LockSupport.parkNanos(2_000_000);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Lets time pass in the watcher's 5 s ticks, with each heartbeat a tick sends. */
    private void play(int seconds) {
        // Rounds up to whole ticks: play(5) is one tick, play(55) is eleven, play(165) is
        // thirty-three.
        for (int t = 0; t < seconds; t += 5) {
            int before = anti.getState();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            // A heartbeat goes out when the count reaches a minute; a tick that moved the count
            // into the first 5 s of one, such as 55 to 60 (60 % 60 = 0), waits for that
            // heartbeat's reply. A count that did not move, as after the game stops, waits for
            // nothing.
            if (anti.getState() != before && anti.getState() % 60 < 5) {
                answers(1);
            }
        }
    }

    /**
     * The count kept for uid in the module's preferences, 0 when none is stored.
     */
    private int stored(String uid) {
        return app.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE).getInt(uid, 0);
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(ResourceUtils.getIdResId("m4399_ope_id_tv_title"))).getText().toString();
    }

    /**
     * The second of looper time lets delayed work posted by the click run before the test looks.
     */
    private static void click(Dialog dialog, String button) {
        dialog.findViewById(ResourceUtils.getIdResId(button)).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The list stays empty when no reply was applied within the waits of answers.
     */
    private List<Integer> check(boolean login) {
        List<Integer> codes = new ArrayList<>();
        if (login) {
            anti.checkLogin(user, true, false, r -> codes.add(r.code()));
        } else {
            anti.checkAccount(user, r -> codes.add(r.code()));
        }
        answers(1);
        return codes;
    }

    @Test
    public void watchCountsPlayTimeWhileInFrontAndBeatsOnceAnInterval() {
        start("1001", 30, "");
        restart();
        play(5);
        // One 5 s tick is stored at once, before any heartbeat.
        assertEquals(5, stored("1001"));
        play(55);
        // The heartbeat at 60 s reported the minute and cleared the stored count.
        assertEquals(60, AntiRoutes.played("1001"));
        assertEquals(0, stored("1001"));

        // With the game paused and stopped, a further minute adds nothing stored and sends no
        // heartbeat, so the server's total stays at 60.
        game.pause().stop();
        play(60);
        assertEquals(0, stored("1001"));
        assertEquals(60, AntiRoutes.played("1001"));
    }

    @Test
    public void realNamePopupHoldsTheTipBackUntilItCloses() {
        // Age 0 with an empty state makes the restart's reply ask for real-name verification.
        start("2001", 0, "");
        restart();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("实名认证", title(dialog));
        // No tip toast while the popup is open.
        assertNull(ShadowToast.getTextOfLatestToast());

        // The second button closes the popup; only then does the tip show and OperateActivity
        // start.
        click(dialog, "m4399_ope_id_btn_second");
        assertFalse(dialog.isShowing());
        assertEquals("完成实名认证后才能继续游戏", ShadowToast.getTextOfLatestToast());
        assertEquals(OperateActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reviewAndCurfewShowTheirDialogs() {
        // The state set on the server account picks the popup: review here, curfew below for a
        // second start with another uid.
        start("2002", 0, "review");
        restart();
        assertEquals("实名审核中", title(ShadowDialog.getLatestDialog()));

        start("2003", 15, "curfew");
        restart();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("防沉迷提示", title(dialog));
        click(dialog, "m4399_ope_id_btn_second");
        // The curfew dialog's second button kills the game's process, which ShadowProcess records.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void progressHoldsTheTipForItsDurationAndEndsOnce() throws Exception {
        // The checking state opens a progress dialog that holds the tip back while it shows.
        start("2004", 0, "checking");
        restart();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Two seconds in, the dialog is still up and no toast has shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowToast.getTextOfLatestToast());

        // By four seconds it has closed itself and the tip shows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(progress.isShowing());
        assertEquals("完成实名认证后才能继续游戏", ShadowToast.getTextOfLatestToast());
        // Thirty seconds more bring no second toast.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, ShadowToast.shownToastCount());

        // A duration of 0 never ends.
        anti.destroy();
        // Called directly after destroy, with no server reply, to show a progress whose duration
        // is 0.
        anti.onProgressShow(new ProgressModel(new JSONObject("{\"message\":\"m\",\"duration\":0}")), new HashMap<>());
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void countdownShowsItsStageBubbleThenTheDialogThenTimeRunsOut() {
        // Age 12 gives the limited daily time that the countdown runs against.
        start("3001", 12, "");
        // A stored duration from an earlier run is reported when the first token arrives.
        app.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE).edit().putInt("3001", 3380).commit();
        // restart waits for the first reply; the extra answers(1) waits for the report of the
        // stored 3380 s that follows it.
        restart();
        answers(1);
        assertEquals(3380, AntiRoutes.played("3001"));
        assertEquals("今日剩余游戏时间 60 分钟", ShadowToast.getTextOfLatestToast());

        // At 60 s, 160 s are left: the countdown runs, with a bubble at its 60 s stage.
        play(165);
        // 3380 s stored plus the first 60 s played make 3440, leaving 160 s to 3600; play(165)
        // ends 105 s into that countdown with 55 s left, past its 60 s stage, so its bubble is the
        // latest toast.
        assertEquals("1 分钟后将无法游戏", ShadowToast.getTextOfLatestToast());
        play(60);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("防沉迷提示", title(dialog));
        // Saved to show the count stays frozen while the dialog is up.
        int state = anti.getState();
        play(30);
        assertEquals(state, anti.getState());

        // Closing the dialog and playing on lets the next heartbeat bring the blocking reply.
        click(dialog, "m4399_ope_id_btn_second");
        play(30);
        // The heartbeat after the time ran out blocks the game and stops counting.
        Dialog blocked = ShadowDialog.getLatestDialog();
        // A new dialog, not the one just closed, is showing, and the server holds at least the
        // full 3600 s.
        assertTrue(blocked.isShowing() && blocked != dialog);
        assertTrue(AntiRoutes.played("3001") >= 3600);
    }

    @Test
    public void code100ResetsAnd402DropsTheToken() {
        start("3002", 30, "");
        // The first check gets a token and 200.
        assertEquals(200, (int) check(true).get(0));
        // Setting the account again makes the server reject the held token: the next check answers
        // 402 and the module drops it, so the check after gets a new one and 200.
        AntiRoutes.account("3002", 30, "");
        assertEquals(402, (int) check(true).get(0));
        assertEquals(200, (int) check(true).get(0));

        // With the account's state off, the restart stops the module, which getState shows as -1.
        AntiRoutes.account("3002", 30, "off");
        restart();
        assertEquals(-1, anti.getState());
    }

    @Test
    public void aBadSignFailsWith3AndTheConfiguredDialogComesAtTheRetryLimit() {
        start("4001", 12, "");
        ServerConfig config = AccountManager.getInstance().getServerConfig();
        // A sign key other than the server's makes each reply fail verification, reported as code
        // 3.
        config.antiConfig.signKey = "other";
        config.errorPopup.enabled = true;
        // With maxRetries 2 the first failure shows no dialog and the second one does.
        config.errorPopup.maxRetries = 2;
        config.errorPopup.title = "验证失败";
        config.errorPopup.buttons = new ServerConfig.ErrorPopup.Button[]{button("重试", "retry"), button("关闭", "exit_popup")};

        assertEquals(3, (int) check(true).get(0));
        assertNull(ShadowDialog.getLatestDialog());
        check(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("验证失败", title(dialog));

        // The first button, retry, sends the check again; its reply fails too and opens a new
        // dialog.
        click(dialog, "m4399_ope_id_btn_first");
        answers(1);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        // The second button, exit_popup, closes the new dialog and the first one with it.
        click(again, "m4399_ope_id_btn_second");
        assertFalse(again.isShowing() || dialog.isShowing());

        // A button configured without an action leaves the dialog as it is.
        config.errorPopup.buttons = new ServerConfig.ErrorPopup.Button[]{button("知道了", null)};
        check(true);
        Dialog plain = ShadowDialog.getLatestDialog();
        click(plain, "m4399_ope_id_btn_first");
        assertTrue(plain.isShowing());
    }

    private static ServerConfig.ErrorPopup.Button button(String text, String action) {
        ServerConfig.ErrorPopup.Button button = new ServerConfig.ErrorPopup.Button();
        button.text = text;
        button.action = action;
        return button;
    }

    @Test
    public void anUnsignedBodyPassesOnlyWhereSigningIsNotRequired() {
        start("4002", 30, "");
        // sign(null) makes the server send its bodies without a signature.
        AntiRoutes.sign(null);
        assertEquals(200, (int) check(true).get(0));
        // Once the config requires a signature, the same unsigned body fails with code 3.
        AccountManager.getInstance().getServerConfig().antiConfig.signRequired = true;
        assertEquals(3, (int) check(true).get(0));
    }

    @Test
    public void anErrorReplyWithoutAResultStillAnswers() {
        start("4004", 30, "");
        // An empty uid makes the server reply with an error and no result; the callback still gets
        // 400.
        user.uid = "";
        assertEquals(400, (int) check(true).get(0));
    }

    @Test
    public void withoutNetworkOnlyQuittingIsOffered() {
        start("4003", 30, "");
        restart();
        // With no active network, no code reaches the callback, so answers waits out its 5 s; a
        // warning dialog shows and the module stops at -1.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(check(true).isEmpty());
        assertEquals("警告", title(ShadowDialog.getLatestDialog()));
        assertEquals(-1, anti.getState());
    }

    @Test
    public void checkLoginNotifiesTheLoginAndCheckAccountOnlyAnswers() {
        start("5001", 30, "");
        // Cleared so only the two checks below are searched.
        ShadowLog.clear();
        // checkAccount answers 200 without writing the login notice.
        assertEquals(200, (int) check(false).get(0));
        assertFalse(notified());
        assertEquals(200, (int) check(true).get(0));
        assertTrue(notified());
    }

    /**
     * True when any log under the SDK's tag holds exactly the notice checkLogin writes for a valid
     * login.
     */
    private static boolean notified() {
        return ShadowLog.getLogsForTag("m4399_operate").stream().anyMatch(log -> log.msg.equals("login notified, valid=true"));
    }
}
