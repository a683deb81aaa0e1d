/*
 * Holds one local push message and its time tm. Instances order by tm ascending, so sorting puts
 * the earliest first and equal times compare as 0.
 */
package com.sydelia;

public class TrainLocalPushAlarmMsgBean implements Comparable<TrainLocalPushAlarmMsgBean>
{
	private long tm = 0;
	private String msg = "";
	@Override
	public int compareTo(TrainLocalPushAlarmMsgBean another) {
		if(this.getTm()<another.getTm())
		{
			return  -1;
		}
		else if(this.getTm()>another.getTm())
		{
			return 1;
		}
		return 0;
	}
	public String getMsg() {
		return msg;
	}
	public long getTm() {
		return tm;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public void setTm(long tm) {
		this.tm = tm;
	}
	
}
