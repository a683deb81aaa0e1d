/*
 * Checks the engine's local pushes end to end. Action 1 adds a time and a message, action 2 writes
 * the pending entries to local_push_info.txt sorted by time and schedules an alarm for the
 * earliest, and action 0 removes the file, the alarm and the notifications. When an alarm fires,
 * the receiver shows the due message only while the game is paused, then schedules the next entry
 * from the file. Times are Unix seconds in the file and milliseconds in the alarm.
 */
package com.sydelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.lib.MyGameNatives;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The engine's local pushes (JniMomo.OptLocalPush: 0 clear, 1 add, 2 apply) through to alarms and
 * notifications. Times follow Robolectric's clock, which the game's code reads as System.currentTimeMillis.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
	private chinarailway game;
	private long now;
	private File file;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notes;

	@Before
	public void setUp() {
		game = GameStartTest.launch();
		// Kept in seconds, the unit the engine passes and the file stores. Alarms are in
		// milliseconds, hence the * 1000 in the assertions.
		now = ShadowSystem.currentTimeMillis() / 1000;
		file = new File(game.getFilesDir(), "local_push_info.txt");
		alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		notes = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void push(int action, long time, String msg) throws Exception {
		MyGameNatives.call("OptLocalPush", action, time, msg);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void addTwoAndApply() throws Exception {
		// Entries are added later-first so that the file and the alarm show that apply sorts them.
		push(1, now + 120, "later");
		push(1, now + 60, "sooner");
		push(2, 0L, "");
	}

	/** Moves the clock to the waiting alarm and fires it. */
	private void fireNext() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Idles for the gap between the alarm's trigger time and now, so the clock stands at the
		// trigger time when the alarm fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.triggerAtTime - ShadowSystem.currentTimeMillis()));
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addTwoAndApplyWritesBothInOrderAndSetsOneAlarm() throws Exception {
		addTwoAndApply();
		String ls = System.getProperty("line.separator");
		// Each line is time_:_message, earliest first, joined by the platform line separator with
		// no trailing separator.
		assertEquals((now + 60) + "_:_sooner" + ls + (now + 120) + "_:_later", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals(1, alarms.getScheduledAlarms().size());
		// Only the earliest entry, sooner at now+60 s, has an alarm.
		assertEquals((now + 60) * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void alarmShowsMessageAndSetsNextWhileGameIsAway() throws Exception {
		addTwoAndApply();
		// Pausing puts the game in the background, which is when a fired alarm posts a
		// notification.
		new Instrumentation().callActivityOnPause(game);
		fireNext();
		assertEquals(1, notes.getAllNotifications().size());
		Notification n = notes.getAllNotifications().get(0);
		assertEquals("sooner", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, alarms.getScheduledAlarms().size());
		// After showing sooner, the receiver schedules later at now+120 s.
		assertEquals((now + 120) * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void clearRemovesFileAlarmAndNotifications() throws Exception {
		addTwoAndApply();
		new Instrumentation().callActivityOnPause(game);
		fireNext();
		// Clearing after a fired alarm also removes the notification that was posted.
		push(0, 0L, "");
		assertFalse(file.exists());
		assertNull(alarms.peekNextScheduledAlarm());
		assertTrue(notes.getAllNotifications().isEmpty());
	}

	@Test
	public void gameInFrontGetsNoNotification() throws Exception {
		addTwoAndApply();
		fireNext();
		assertTrue(notes.getAllNotifications().isEmpty());
		// With the game in front nothing is posted, but the next alarm is still set.
		assertEquals((now + 120) * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void malformedAndPastLinesAreSkipped() throws Exception {
		// Of the four lines, junk has no separator, soon is not a number and now-5 is in the past,
		// so only now+30 can be scheduled.
		Files.write(file.toPath(), ("junk\nsoon_:_x\n" + (now - 5) + "_:_past\n" + (now + 30) + "_:_good\n").getBytes("UTF-8"));
		// Sends the receiver's action directly, so the receiver reads the hand-written file
		// without any apply.
		game.sendBroadcast(new Intent(TrainLocalPushAlarmReceiver.ACTION_NOTIFY).setPackage(game.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals((now + 30) * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);
	}
}
