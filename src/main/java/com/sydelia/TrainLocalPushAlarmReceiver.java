/*
 * Keeps the schedule of local notifications in a text file in the app's files directory, one
 * "tm_:_msg" line per entry, and arms one alarm at a time, for the earliest entry still in the
 * future. ACTION_SET_MSG overwrites the file and arms that alarm. When ACTION_NOTIFY fires, it
 * shows the notification if allowed and arms the next one, so the alarms walk through the file in
 * time order. ACTION_CLEAR_MSG deletes the file, cancels the alarm and removes the app's shown
 * notifications.
 */
package com.sydelia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class TrainLocalPushAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "TrainLocalPushAlarmReceiver";
	/**
	 * Appended to getFilesDir(), which is why it starts with a slash.
	 */
	private static final String PUSH_INFO_FILE = "/local_push_info.txt";
	/**
	 * A message after this separator may itself contain "_:_", because parsing splits only at the
	 * first occurrence.
	 */
	private static final String SPTR = "_:_";
	/**
	 * Used only for writing. readLine accepts \n, \r or \r\n, so the file reads back however lines
	 * end. A message containing a line break splits across lines, and the part without a leading
	 * number is skipped when read.
	 */
	private static final String LSPTR = System.getProperty ( "line.separator" );
	/**
	 * Extra keys and action names are prefixed with this class's package, which gives
	 * "com.sydelia.NotifyMsg" and "com.sydelia.ActionNotify". Anything that sends or filters these
	 * intents must use the same constants, or they will not match.
	 */
	public final static String EXTRA_NOTIFY_MSG = TrainLocalPushAlarmReceiver.class.getPackage().getName() + ".NotifyMsg";
	public final static String EXTRA_NOTIFY_MSG_ID = TrainLocalPushAlarmReceiver.class.getPackage().getName() + ".NotifyMsgID";
	public final static String EXTRA_SET_MSG = TrainLocalPushAlarmReceiver.class.getPackage().getName() + ".SetMsg";
	public final static String ACTION_NOTIFY = TrainLocalPushAlarmReceiver.class.getPackage().getName() + ".ActionNotify";
	public final static String ACTION_CLEAR_MSG = TrainLocalPushAlarmReceiver.class.getPackage().getName() + ".ActionClearMsg";
	public final static String ACTION_SET_MSG = TrainLocalPushAlarmReceiver.class.getPackage().getName() + ".ActionSetMsg";
	
	/**
	 * The message's time in seconds is its ID, so the alarm goes off at messageID and the
	 * notification it brings takes the same ID. Setting it again replaces the one alarm.
	 */
	private static void alarmLine(Context context, String messageContent, int messageID)
    {
		Intent intent = new Intent(context, TrainLocalPushAlarmReceiver.class).setAction(ACTION_NOTIFY)
				.putExtra(EXTRA_NOTIFY_MSG, messageContent).putExtra(EXTRA_NOTIFY_MSG_ID, messageID);
		// Extras are not part of Intent equality, so the same component, action and request code 0
		// yield the same PendingIntent. FLAG_UPDATE_CURRENT swaps in the new extras. The alarm
		// time is messageID * 1000L, which widens to long before converting seconds to
		// milliseconds.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, messageID * 1000L, pi);
    }
	
	/**
	 * AlarmManager.cancel matches by Intent equality, so an extra-less intent with the same action
	 * and request code cancels the armed alarm. Deleting the file first means nextLocalPush finds
	 * nothing to re-arm afterwards. cancelAll removes every notification of the app, not just ones
	 * from this receiver.
	 */
	public void clearAllLocalNotifications(Context context)
	{
		new File(context.getFilesDir() + PUSH_INFO_FILE).delete();
		Intent intent = new Intent(context, TrainLocalPushAlarmReceiver.class).setAction(ACTION_NOTIFY);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(
				PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
	
	/**
	 * Overwrites the file with values exactly as given, normally formatMsgStr output. If writing
	 * fails, the error is logged and nextLocalPush still runs on whatever file remains.
	 */
	public void setAllLocalNotifications(Context context, String values)
	{
		try {
			FileWriter writer = new FileWriter(context.getFilesDir() + PUSH_INFO_FILE);
			writer.write(values);
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "setAllLocalNotifications", e);
		}
		nextLocalPush(context);
	}

	/**
	 * Below Android N, areNotificationsEnabled is not called and notifying counts as allowed.
	 * While chinarailway.isActive is true, nothing is shown, but onReceive still arms the next
	 * alarm.
	 */
	private boolean canNotify(Context context)
	{
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
				|| ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled())
				&& !chinarailway.isActive;
	}
	
	/**
	 * Joins entries with LSPTR and adds no trailing separator. For example, (100,"a") and
	 * (200,"b") give "100_:_a", LSPTR, "200_:_b". An empty list gives "".
	 */
	public static String formatMsgStr(List<TrainLocalPushAlarmMsgBean> baseMsgs)
	{
		StringBuilder sb = new StringBuilder();
		for (TrainLocalPushAlarmMsgBean bean : baseMsgs) {
			if (sb.length() > 0)
				sb.append(LSPTR);
			sb.append(bean.getTm()).append(SPTR).append(bean.getMsg());
		}
		return sb.toString();
	}
	
	/**
	 * Sets the alarm for the earliest message still to come in PUSH_INFO_FILE, skipping lines
	 * that are not "tm_:_msg".
	 */
	public static void nextLocalPush(Context context)
	{
		// In seconds, to match the tm values in the file.
		long now = System.currentTimeMillis() / 1000;
		long tm = Long.MAX_VALUE;
		String msg = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(context.getFilesDir() + PUSH_INFO_FILE));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// A line without the separator gives -1, so substring throws
				// StringIndexOutOfBoundsException. A non-numeric prefix throws
				// NumberFormatException. The catch below logs and skips both.
				int at = line.indexOf(SPTR);
				try {
					long lineTm = Long.parseLong(line.substring(0, at));
					if (lineTm > now && lineTm < tm) {
						tm = lineTm;
						msg = line.substring(at + SPTR.length());
					}
				} catch (RuntimeException e) {
					Log.w(TAG, "skipped: " + line);
				}
			}
			reader.close();
		} catch (IOException e) {
			// After a clear the file is gone, so a FileNotFoundException lands here, msg stays
			// null, and no alarm is set.
			Log.e(TAG, "nextLocalPush", e);
		}
		// The ID is tm cast to int, so times must fit in an int to round-trip as the alarm time.
		if (msg != null)
			alarmLine(context, msg, (int) tm);
	}
	
	/**
	 * The notification channel is keyed by TAG and named after the app label; it is created once,
	 * on Android O and later. Posting again with the same notifyID replaces the notification shown
	 * under that ID.
	 */
	public static void doNotify(Context context, String content, int notifyID)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(TAG) == null)
			nm.createNotificationChannel(new NotificationChannel(TAG, context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
		Notification n = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, TAG) : new Notification.Builder(context))
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(content)
				.setAutoCancel(true)
				.build();
		nm.notify(notifyID, n);
	}
	
	/**
	 * After a NOTIFY, the fired entry's time is no longer after now, so nextLocalPush moves on to
	 * the following entry. A missing ID extra defaults to 0, and unknown actions are ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_NOTIFY.equals(intent.getAction())) {
			if (canNotify(context))
				doNotify(context, intent.getStringExtra(EXTRA_NOTIFY_MSG), intent.getIntExtra(EXTRA_NOTIFY_MSG_ID, 0));
			nextLocalPush(context);
		} else if (ACTION_CLEAR_MSG.equals(intent.getAction())) {
			clearAllLocalNotifications(context);
		} else if (ACTION_SET_MSG.equals(intent.getAction())) {
			setAllLocalNotifications(context, intent.getStringExtra(EXTRA_SET_MSG));
		}
	}
}
