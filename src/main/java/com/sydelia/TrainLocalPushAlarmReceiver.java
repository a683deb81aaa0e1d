package com.sydelia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class TrainLocalPushAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "TrainLocalPushAlarmReceiver";
	private static final String PUSH_INFO_FILE = "/local_push_info.txt";
	private static final String SPTR = "_:_";
	/**
	 * Read from the system when the class loads, so it follows the platform instead of a fixed
	 * value.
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
	
	private static void alarmLine(Context context, String messageContent, int messageID)
    {
    }
	
	public void clearAllLocalNotifications(Context context)
	{
	}
	
	public void setAllLocalNotifications(Context context, String values)
	{
	}

	private boolean canNotify(Context context)
	{
		return false;
	}
	
	public static String formatMsgStr(List<TrainLocalPushAlarmMsgBean> baseMsgs)
	{
		return "";
	}
	
	public static void nextLocalPush(Context context)
	{
	}
	
	public static void doNotify(Context context, String content, int notifyID)
	{
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
