/*
 * Exercises each engine request that the game activity answers. Each test calls through
 * MyGameNatives, drains the main looper, then reads the engine calls recorded or the dialog, toast
 * or intent that resulted. The channel SDK is steered through quicksdk.* system properties, which
 * each test sets and which are cleared after it, and through test hooks on Payment and Sdk. Setup
 * grants storage so that login goes straight to the sign-in dialog unless a test denies it. The
 * helpers chain: login sends OpenMomo 0, and signIn answers the dialog that opens.
 */
package com.sydelia;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;

import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.notifier.ExitNotifier;

import org.cocos2dx.lib.MyGameNatives;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Every engine request to the game activity, from the launcher and the engine's call to its result. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Pattern for the engine call a successful login makes, with %s taking the channel id. For
	 * example, assertSignedIn("quick") accepts LoginSuccess(quick:123, abc, , ) and rejects any
	 * other channel.
	 */
	private static final String SIGNED_IN = "LoginSuccess\\(%s:\\d+, \\w+, , \\)";
	private chinarailway game;

	@Before
	public void launch() {
		// Recorded calls and SDK events outlive a test, so they are cleared before launch. Events
		// from the launch itself stay, and channelIdAndLifecycle expects onCreate, onStart and
		// onResume among them.
		MyGameNatives.calls().clear();
		Sdk.getInstance().events().clear();
		game = GameStartTest.launch();
		shadowOf(game.getApplication()).grantPermissions(STORAGE);
	}

	@After
	public void clearChannel() {
		// Every key a test may set is cleared here so that a channel setting cannot leak into the
		// next test. A new key used with set() must be added to this list as well.
		for (String key : new String[] {"channel_id", "function.105", "realName", "resumeGame", "age", "showExitDialog"})
			System.clearProperty("quicksdk." + key);
		Payment.getInstance().setPaysForTest(false);
		MyGameNatives.calls().clear();
	}

	private static void set(String... keyValues) {
		// Arguments come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < keyValues.length; i += 2)
			System.setProperty("quicksdk." + keyValues[i], keyValues[i + 1]);
	}

	private static List<String> call(String name, Object... args) throws Exception {
		MyGameNatives.call(name, args);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns every engine call recorded since the last clear, not just this call's, which is
		// why tests index into the list or compare it whole.
		return MyGameNatives.calls();
	}

	private static AlertDialog dialog() {
		// The most recently shown alert dialog, even after it has been dismissed. Tests that care
		// whether it is still up check isShowing.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private static List<String> click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return MyGameNatives.calls();
	}

	/** Answers the channel's sign-in dialog with the account name; null cancels it. */
	private static List<String> signIn(String account) {
		// Cancelling uses the negative button. An empty name still goes through the positive
		// button, and channelLoginCancelledOrFailedFails expects that to fail.
		if (account == null)
			return click(dialog(), BUTTON_NEGATIVE);
		((EditText) shadowOf(dialog()).getView()).setText(account);
		return click(dialog(), BUTTON_POSITIVE);
	}

	private static List<String> login(String account) throws Exception {
		call("OpenMomo", 0);
		return signIn(account);
	}

	private static void assertSignedIn(String channel) {
		// Requires exactly one recorded call, so a test must not have built up earlier calls
		// before asserting.
		assertEquals(1, MyGameNatives.calls().size());
		assertTrue(MyGameNatives.calls().get(0), MyGameNatives.calls().get(0).matches(String.format(SIGNED_IN, channel)));
	}

	/** The user's answer to the system's storage prompt, delivered as the platform does. */
	private void answer(int result) {
		// The permission request arrives as an activity started for result. The answer is fed back
		// through receiveResult with the name and result extras that the platform's permission
		// result carries.
		Intent prompt = shadowOf(game).getNextStartedActivityForResult().intent;
		shadowOf(game).receiveResult(prompt, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back() {
		// Calls onKeyDown directly rather than dispatching the event, then drains the looper for
		// anything the handler posts.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginOfAnAdultReachesTheEngine() throws Exception {
		set("function.105", "true", "realName", "true", "age", "20");
		// With function.105 on, realName true and age 20, the real-name check passes and
		// LoginSuccess is the only recorded call.
		login("alice");
		assertSignedIn("quick");
	}

	@Test
	public void haveLoginLogoutAndSwitchAccount() throws Exception {
		// Logging out while nobody is signed in reports LoginFail.
		assertEquals(Arrays.asList("LoginFail()"), call("Logout"));
		// An account switch started from the SDK side shows the sign-in dialog again. Its success
		// is recorded second, after the LoginFail above.
		User.getInstance().switchAccount(game);
		signIn("bob");
		assertTrue(MyGameNatives.calls().get(1).matches(String.format(SIGNED_IN, "quick")));
		// Once the engine has reported a login, a later switch is answered with a notice dialog
		// instead of an engine call.
		call("SetHaveLogin", true);
		assertTrue(game.isMbHaveLogin());
		User.getInstance().switchAccount(game);
		signIn("carol");
		assertEquals("账号更换，请重新登录。", message());
		call("Logout");
		assertEquals("用户当前未登录，游戏退出！", message());
		// Neither the switch to carol nor the second Logout recorded a call, so the Exit sent by
		// the notice's negative button is the third entry.
		assertEquals("Exit()", click(dialog(), BUTTON_NEGATIVE).get(2));
	}

	@Test
	public void roleReportsReachTheChannel() throws Exception {
		call("onLjCreateRole", 7);
		assertTrue(User.getInstance().isRoleCreated());
		// A created role keeps the given id and starts at level 1.
		assertEquals("7/1", User.getInstance().getGameRoleInfo().getGameRoleID() + "/" + User.getInstance().getGameRoleInfo().getGameUserLevel());
		call("onLjEnterServer", 3, 8, 12);
		// The second and third arguments replace the created role's id and level, giving 8/12. The
		// first argument, 3, is neither.
		assertEquals("8/12", User.getInstance().getGameRoleInfo().getGameRoleID() + "/" + User.getInstance().getGameRoleInfo().getGameUserLevel());
		assertTrue(User.getInstance().getGameRoleInfo().toString().contains("GameBalance=0"));
		call("onLjLevelUp", 8, 13, 500);
		// Levelling up clears the role-created flag, and the activity keeps the latest id and
		// level, 8/13.
		assertFalse(User.getInstance().isRoleCreated());
		assertEquals("8/13", game.getRid() + "/" + game.getLv());
	}

	@Test
	public void agreementAndVersionInfo() throws Exception {
		call("GetVersionInfo");
		call("AgreeZCXY");
		// SetVersionInfo reports false before AgreeZCXY and true after it. The other fields stay
		// the same.
		assertEquals(Arrays.asList("SetVersionInfo(1.0.79, 226, false, quick)", "SetVersionInfo(1.0.79, 226, true, quick)"), call("GetVersionInfo"));
	}

	@Test
	public void localRealNameStatus() throws Exception {
		call("SaveShiMingStatus", "铁路王");
		call("GetLocalShiMingStatus", "铁路王");
		// The status is kept per name: the saved name reads back true and an unsaved one reads
		// false.
		assertEquals(Arrays.asList("SetLocalShiMingState(true)", "SetLocalShiMingState(false)"), call("GetLocalShiMingStatus", "新人"));
	}

	@Test
	public void userInfoNamesTheRoleOrTheUser() throws Exception {
		call("GetUserInfo", "", 42);
		call("GetUserInfo", "铁路王", 1);
		login("alice");
		// An empty name with 42 gives a fixed prefix followed by the number. The named request
		// recorded nothing, since the only entries before the last call are this reply and the
		// login.
		assertEquals("PutMomoUserInfo(0, 中华铁路42, , 0, 0, 0, 0, true)", MyGameNatives.calls().get(0));
		// After login, an empty name with 0 is answered with the signed-in account.
		assertEquals("PutMomoUserInfo(0, alice, , 0, 0, 0, 0, true)", call("GetUserInfo", "", 0).get(2));
	}

	@Test
	public void buyPaysAndTellsTheEngine() throws Exception {
		call("onLjEnterServer", 1, 8, 12);
		// Makes the payment stub report success. clearChannel resets it after the test.
		Payment.getInstance().setPaysForTest(true);
		// The reply carries the order id that was passed in, 99, together with true for success.
		assertEquals(Arrays.asList("BuyProductResult(99, true)"), call("Buy", "1348baoshi", 99L, "{}"));
		assertEquals("{CpOrderID=99, GoodsName=宝石, Count=1348, Amount=128, GoodsID=1348baoshi, GoodsDesc=1348宝石, Price=128}",
				Payment.getInstance().getLastOrder().toString());
		// The purchase leaves the role entered above as the activity's current role.
		assertEquals("8/12", game.getRid() + "/" + game.getLv());
	}

	@Test
	public void openUrlAndTerminate() throws Exception {
		// Without the named browser, any browser opens the link.
		call("OpenUrl", "https://example.org/news", 0);
		Intent news = shadowOf(game).getNextStartedActivity();
		assertEquals("https://example.org/news", news.getDataString());
		// No component means the view intent was left for the system to resolve.
		assertNull(news.getComponent());
		// Code -1 records Exit and starts nothing yet. The link opens only when the terminate
		// message is handled below.
		assertEquals(Arrays.asList("Exit()"), call("OpenUrl", "https://example.org/update", -1));
		assertNull(shadowOf(game).getNextStartedActivity());
		ComponentName named = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addDataScheme("https");
		// Registers the named component as an activity that handles https views, so that it now
		// resolves.
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(named);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(named, links);
		// Sends the terminate message straight to the activity's handler, which opens the pending
		// update link in the named component.
		game.getMainThreadHandler().sendEmptyMessage(CrMainHandler.MH_MSG_WHAT_Cocos2dXTerminateProcess);
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals("com.android.browser/" + Intent.ACTION_VIEW + " https://example.org/update",
				browser.getComponent().getPackageName() + "/" + browser.getAction() + " " + browser.getDataString());
	}

	@Test
	public void messageBoxes() throws Exception {
		call("OpenMsgBox", "网络断开", -1);
		assertEquals("网络断开", message());
		// For code -1, the positive button records ReTry.
		assertEquals(Arrays.asList("ReTry()"), click(dialog(), BUTTON_POSITIVE));
		call("OpenMsgBox", "网络断开", -1);
		// The negative button of the same box leads to the exit confirmation.
		click(dialog(), BUTTON_NEGATIVE);
		assertEquals("确定退出吗？", message());
		call("OpenMsgBox", "已在别处登录", -2);
		AlertDialog notice = dialog();
		click(notice, BUTTON_NEGATIVE);
		// For code -2 before login, the negative button leaves this box as the latest dialog, so
		// no confirmation opens.
		assertSame(notice, dialog());
		call("SetHaveLogin", true);
		call("OpenMsgBox", "已在别处登录", -2);
		// After SetHaveLogin, the same code's negative button asks for confirmation to exit.
		click(dialog(), BUTTON_NEGATIVE);
		assertEquals("确定退出吗？", message());
		call("OpenMsgBox", "有新版本", -3);
		// For code -3, the negative button records OpenUpdateUrl after the earlier ReTry. The
		// other clicks in between recorded nothing.
		assertEquals(Arrays.asList("ReTry()", "OpenUpdateUrl()"), click(dialog(), BUTTON_NEGATIVE));
		call("OpenMsgBox", "维护中", 0);
		click(dialog(), BUTTON_NEGATIVE);
		// For code 0, the negative button only dismisses the box.
		assertFalse(dialog().isShowing());
	}

	@Test
	public void backKeyTwiceExits() throws Exception {
		// The game's clock (Robolectric's) starts near 0, which the first press must be 2 s past.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		back();
		// The first press only shows a toast.
		assertEquals("再按一次后退键退出程序", ShadowToast.getTextOfLatestToast());
		back();
		assertEquals("确定退出吗？", message());
		click(dialog(), BUTTON_NEUTRAL);
		final boolean[] exited = {false};
		QuickSDK.getInstance().setExitNotifier(new ExitNotifier() {
			public void onSuccess() {
				exited[0] = true;
			}

			public void onFailed(String status, String msg) {
			}
		});
		set("showExitDialog", "true");
		// Three seconds puts the next press back outside the double-press window, so only the
		// second of the next two presses reaches the SDK's exit. With showExitDialog set, that
		// exit ends in onSuccess.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		back();
		assertFalse(exited[0]);
		back();
		assertTrue(exited[0]);
	}

	@Test
	public void channelIdAndLifecycle() throws Exception {
		// Without quicksdk.channel_id, JniMomo reports an empty id while the activity falls back
		// to quick.
		assertEquals("/quick", JniMomo.getChannelId() + "/" + game.getChannelId());
		set("channel_id", "huawei");
		assertEquals("huawei/huawei", JniMomo.getChannelId() + "/" + game.getChannelId());
		game.onNewIntent(new Intent());
		game.onActivityResult(5, 0, null);
		// The forwarded callbacks are recorded after the three from launch, and the request code
		// appears in the last entry.
		assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onNewIntent", "onActivityResult 5"), Sdk.getInstance().events());
	}

	@Test
	public void loginWithoutRealNameGoesOnOnlyWithResumeGame() throws Exception {
		set("function.105", "true", "resumeGame", "true");
		login("alice");
		// With resumeGame set, login succeeds even though the real-name check is on and no real
		// name is given.
		assertSignedIn("quick");
	}

	@Test
	public void loginWithoutRealNameFails() throws Exception {
		set("function.105", "true");
		// With the real-name function on and neither realName nor resumeGame set, the sign-in
		// becomes LoginFail.
		assertEquals(Arrays.asList("LoginFail()"), login("alice"));
	}

	@Test
	public void loginUnder18FailsWithTheNotice() throws Exception {
		set("function.105", "true", "realName", "true", "age", "17");
		assertEquals(Arrays.asList("LoginFail()"), login("alice"));
		// An age of 17 turns the player away with this notice as well as LoginFail.
		assertEquals("未满18周岁的玩家无法进入游戏", message());
		// Turned away, the player logs in again once of age.
		MyGameNatives.calls().clear();
		set("age", "20");
		login("alice");
		assertSignedIn("quick");
	}

	@Test
	public void loginWithoutTheRealNameFunctionSucceeds() throws Exception {
		login("alice");
		assertSignedIn("quick");
	}

	@Test
	public void channelsYybAndLhhSkipTheRealNameCheck() throws Exception {
		set("channel_id", "yyb", "function.105", "true");
		// The yyb channel skips the real-name check, and the success carries that channel id.
		login("alice");
		assertSignedIn("yyb");
	}

	@Test
	public void channelLoginCancelledOrFailedFails() throws Exception {
		login(null);
		// Cancelling records one LoginFail, and signing in with an empty account records the
		// second.
		assertEquals(Arrays.asList("LoginFail()", "LoginFail()"), login(""));
	}

	@Test
	public void storageDeniedOnceAsksTheSystemAgain() throws Exception {
		// With storage denied, OpenMomo asks the system instead of showing the sign-in dialog.
		shadowOf(game.getApplication()).denyPermissions(STORAGE);
		call("OpenMomo", 0);
		Object first = shadowOf(game).getLastRequestedPermission();
		answer(PackageManager.PERMISSION_DENIED);
		assertEquals(Arrays.asList("LoginFail()"), MyGameNatives.calls());
		MyGameNatives.calls().clear();
		// A rationale of true means the user has not refused for good, so the next OpenMomo asks
		// the system again rather than showing the settings dialog.
		shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		call("OpenMomo", 0);
		// A fresh request was made for this second attempt.
		assertNotSame(first, shadowOf(game).getLastRequestedPermission());
		assertNull(dialog());
		shadowOf(game.getApplication()).grantPermissions(STORAGE);
		// Granting and then answering lets login continue to the sign-in dialog.
		answer(PackageManager.PERMISSION_GRANTED);
		signIn("alice");
		assertSignedIn("quick");
	}

	@Test
	public void storageDeniedForGoodLeadsToTheSettings() throws Exception {
		shadowOf(game.getApplication()).denyPermissions(STORAGE);
		call("OpenMomo", 0);
		answer(PackageManager.PERMISSION_DENIED);
		assertEquals(Arrays.asList("LoginFail()"), MyGameNatives.calls());
		// The rationale is left false, so this attempt shows an explanation dialog instead of
		// asking the system.
		call("OpenMomo", 0);
		assertTrue(message().contains("读写存储卡信息"));
		click(dialog(), BUTTON_POSITIVE);
		// The positive button opens this app's details settings and records no engine call.
		Intent settings = shadowOf(game).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.sydelia", settings.getAction() + " " + settings.getDataString());
		assertEquals(1, MyGameNatives.calls().size());
		// Refused again, the login fails.
		call("OpenMomo", 0);
		// The negative button of the explanation records the second LoginFail.
		assertEquals(Arrays.asList("LoginFail()", "LoginFail()"), click(dialog(), BUTTON_NEGATIVE));
	}

	@Test
	public void unpaidOrderReportsFailure() throws Exception {
		// With the payment stub left failing, the reply carries the order id and false.
		assertEquals(Arrays.asList("BuyProductResult(100, false)"), call("Buy", "56baoshi", 100L, ""));
	}

	@Test
	public void unknownProductFailsBeforePayment() throws Exception {
		OrderInfo before = Payment.getInstance().getLastOrder();
		// A product id the game has no product for throws before any order is made, so the last
		// order stays the same.
		assertThrows(NullPointerException.class, () -> call("Buy", "1baoshi", 101L, ""));
		assertSame(before, Payment.getInstance().getLastOrder());
	}
}
