package com.sydelia;

import android.content.Context;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.Collections;
import java.util.Vector;

public class TrainLocalPushOpter {
	private Vector<TrainLocalPushAlarmMsgBean> vecTlpamb = null;
	private static TrainLocalPushOpter tlpoer = null;
	
	public TrainLocalPushOpter() {
		vecTlpamb = new Vector<TrainLocalPushAlarmMsgBean>();
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static TrainLocalPushOpter shared()
	{
		if (tlpoer == null) {
			tlpoer = new TrainLocalPushOpter();
		}
		return tlpoer;
	}

	/**
	 * iAction is the engine's protocol: 0 clears every local push, 1 adds msg to show at time
	 * (seconds since the epoch), 2 hands the added messages, earliest first, to the receiver and
	 * starts a new list.
	 */
	public void operate(int iAction, long time, String msg) {
		Context context = Cocos2dxActivity.getContext();
		if (iAction == 0) {
			context.sendBroadcast(new Intent(TrainLocalPushAlarmReceiver.ACTION_CLEAR_MSG).setPackage(context.getPackageName()));
		} else if (iAction == 1) {
			TrainLocalPushAlarmMsgBean bean = new TrainLocalPushAlarmMsgBean();
			bean.setTm(time);
			bean.setMsg(msg);
			vecTlpamb.add(bean);
		} else if (iAction == 2) {
			Collections.sort(vecTlpamb);
			context.sendBroadcast(new Intent(TrainLocalPushAlarmReceiver.ACTION_SET_MSG).setPackage(context.getPackageName())
					.putExtra(TrainLocalPushAlarmReceiver.EXTRA_SET_MSG, TrainLocalPushAlarmReceiver.formatMsgStr(vecTlpamb)));
			vecTlpamb.clear();
		}
	}
}
