/*
 * Runs the SDK end to end under Robolectric the way a game would: init with a game key and a
 * logout listener, a login on a built activity, then simulated taps on the login dialogs until the
 * login callback hands back a user, then a logout. idle() pumps the main looper and sleeps briefly
 * so work on other threads can post back. tap() polls the latest dialog until the wanted view id
 * exists, so the taps must come in the order the dialogs appear.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.m4399.operate.support.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import sdkserver.SdkServer;

/**
 * The SDK's example: a game's part (init, a login, the logged in user, a logout) against the
 * servers' stand-in. Run: mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void initLogInPrintTheUserAndLogOut() {
        SdkServer.use();
        // The device has a SIM, so the login offers the one-key (carrier) login.
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimOperator("46000");
        shadowOf(tm).setLine1Number("13712345678");

        // The game's part.
        OperateCenter.getInstance().init(RuntimeEnvironment.getApplication(), new OperateConfig("example-game-key",
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), fromUserCenter -> System.out.println(
                "Logged out, from the user center: " + fromUserCenter));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The login callback is a lambda, so it writes the user through this holder; the holder
        // stays null until the callback runs, and the loop below polls for that.
        AtomicReference<User> user = new AtomicReference<>();
        OperateCenter.getInstance().login(game, result -> {
            System.out.println("Login: " + result.code() + " " + result.message());
            user.set(result.data().toUser());
        });

        // The player's part: the one-key button, then the carrier page's login button.
        tap("m4399_ope_id_onekey");
        tap("m4399_onekey_login");
        // Up to 500 rounds of idle(), each sleeping 10 ms, give the login about five seconds; if
        // it never arrives, the user is still null and the uid check below throws
        // NullPointerException.
        for (int i = 0; i < 500 && user.get() == null; i++) {
            idle();
        }
        System.out.println("Logged in: " + user.get());
        assertTrue(user.get().getUid().length() > 0);
        OperateCenter.getInstance().logout();
        System.out.println("Logged in after the logout: " + OperateCenter.getInstance().isLogin());
    }

    private static void tap(String id) {
        // Waits until a dialog exists and holds the id; after 500 rounds the loop gives up, and
        // the click below throws if the view is still missing.
        for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog() == null
                || ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getIdResId(id)) == null); i++) {
            idle();
        }
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getIdResId(id)).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The sleep lets threads outside the main looper finish and post their results before
            // the next idle.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
