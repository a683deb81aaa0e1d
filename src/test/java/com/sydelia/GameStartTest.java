/*
 * Drives the game from its launcher activity to the game activity under Robolectric, then replays
 * engine calls read from system properties and prints the visible view tree and the recorded
 * engine calls. The other test classes use launch() as their setup, so its assertions on the
 * splash run before every test there. The test splits each semicolon-separated entry into a call
 * name and its arguments and sends it through MyGameNatives. After each call it drains the main
 * looper and answers a sign-in dialog if one is showing.
 */
package com.sydelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quicksdk.Sdk;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.MyGameNatives;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The game's start: the launcher's splash hands on to chinarailway with the channel SDK
 * initialised. Run alone it is the README's start command: it prints what shows and the calls
 * that reached the engine, after the engine calls given in -Dgame.calls ("OpenMomo 0;GetVersionInfo").
 * The player allows the storage prompt; with -Dgame.account the channel's sign-in dialog is
 * answered with that name whenever it shows after a call.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

	/** Runs the splash, follows it to the game activity and returns that activity. */
	static chinarailway launch() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// Advances the virtual clock by one second so that work the splash posted with a delay can
		// run. The checks below need the splash to have finished and started the next activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(chinarailway.class.getName(), next.getComponent().getClassName());
		// Builds the game activity from the very intent the splash sent, so any extras it carried
		// reach the game, and takes it through create, start and resume.
		return Robolectric.buildActivity(chinarailway.class, next).setup().get();
	}

	@Test
	public void launcherReachesGameWithChannelSdkInitialised() throws Exception {
		chinarailway game = launch();
		// Checks that the game activity registered itself as the engine's context during setup.
		assertSame(game, Cocos2dxActivity.getContext());
		assertTrue(Sdk.getInstance().isInitialized());
		// Granting storage up front keeps the engine calls that check it from opening the system
		// permission prompt.
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String account = System.getProperty("game.account");
		// With no game.calls property the split yields one empty string, which the isEmpty check
		// skips, and the same goes for an empty entry between two semicolons. For example,
		// "OpenMomo 0;GetVersionInfo" gives OpenMomo with argument 0, then GetVersionInfo with
		// none.
		for (String call : System.getProperty("game.calls", "").split(";")) {
			String[] parts = call.trim().split(" ");
			if (!parts[0].isEmpty()) {
				Object[] args = new Object[parts.length - 1];
				for (int i = 1; i < parts.length; i++)
					args[i - 1] = parts[i].matches("-?\\d+") ? (Object) Integer.valueOf(parts[i]) : parts[i];
				MyGameNatives.call(parts[0], args);
				// Draining the looper lets whatever the call posted to the main thread, such as a
				// dialog, appear before the check below.
				shadowOf(Looper.getMainLooper()).idle();
				AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
				// Only a showing dialog whose custom view is an EditText is treated as the sign-in
				// dialog, so other alert dialogs are left alone.
				if (account != null && signIn != null && signIn.isShowing() && shadowOf(signIn).getView() instanceof EditText) {
					((EditText) shadowOf(signIn).getView()).setText(account);
					signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					shadowOf(Looper.getMainLooper()).idle();
				}
			}
		}
		System.out.println("activity: " + game.getClass().getName());
		print(game.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			print(dialog.getWindow().getDecorView(), "  dialog ");
		System.out.println("engine calls: " + MyGameNatives.calls());
	}

	private static void print(View view, String indent) {
		// Only TextView and its subclasses, such as EditText and Button, get their text printed.
		String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
		// Views that are not VISIBLE are left out, but their children are still visited, each
		// printed according to its own visibility.
		if (view.getVisibility() == View.VISIBLE)
			System.out.println(indent + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
