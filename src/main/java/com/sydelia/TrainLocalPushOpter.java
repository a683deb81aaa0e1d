package com.sydelia;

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

	public void operate(int iAction, long time, String msg) {
	}
}
