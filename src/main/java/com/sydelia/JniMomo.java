/*
 * Bridges native code and the Android side. The native methods are implemented in native code, and
 * Java calls them to report results, as MyMDKTrade does with BuyProductResult. The other methods
 * take requests, put their arguments into a JniCallParamBean, and post a Message to chinarailway's
 * main-thread handler. Each message carries a CrMainHandler code, so the work runs later on that
 * handler's thread, not the caller's. Byte-array text arguments are decoded to Strings before they
 * are posted.
 */
package com.sydelia;

import android.os.Message;
import android.util.Log;

import com.sydelia.momobiz.JniCallParamBean;
import com.quicksdk.Extend;

import java.io.UnsupportedEncodingException;

public class JniMomo {
	public static native void ReTry();
	public static native void Exit();
	public static native void LoginFail();
	public static native void LoginSuccess(String userId, String sessionId, String userSex, String deviceCode);
	public static native void BuyProductResult(long order_id, boolean isSuccess);
	public static native void PutMomoUserInfo(int roleId, String userName, String channel, int serverId, int level, int viplv, String serverStr, boolean showZhimaMenu);
	public static native void OpenUpdateUrl();
	public static native void SetVersionInfo(String versionName, String versionCode,boolean agreeZCXY, String channelId);
    public static native void SetLocalShiMingState(boolean onOff);
	
	private static void SetHaveLogin(boolean _haveLogin)
	{
		JniCallParamBean cb = new JniCallParamBean();
		cb.setBoolArg(_haveLogin);
		// Message.obtain takes a pooled Message, and sendToTarget only queues it, so every poster
		// here returns before its request is handled. The handler finds the arguments in obj and
		// tells the requests apart by the code in what.
		Message msg = Message.obtain(chinarailway.getThis().getMainThreadHandler(), CrMainHandler.MH_MSG_WHAT_SetHaveLogin, cb);
		msg.sendToTarget();
	}
	private static void OpenMomo(int pageIndex)
	{
		JniCallParamBean cb = new JniCallParamBean();
		cb.setIntArg(pageIndex);
		Message msg = Message.obtain(chinarailway.getThis().getMainThreadHandler(), CrMainHandler.MH_MSG_WHAT_OpenMomo, cb);
		msg.sendToTarget();
	}
	private static void OpenMomoCenter()
	{
		Message msg = Message.obtain(chinarailway.getThis().getMainThreadHandler(), CrMainHandler.MH_MSG_WHAT_OpenMomoCenter);
		msg.sendToTarget();
	}
	private static void Logout()
	{
		Message msg = Message.obtain(chinarailway.getThis().getMainThreadHandler(), CrMainHandler.MH_MSG_WHAT_AskForLogout);
		msg.sendToTarget();
	}
	public static void onLjCreateRole(int roleid)
	{
		JniCallParamBean cb = new JniCallParamBean();
		cb.setIntArg(roleid);
		Message msg = Message.obtain(chinarailway.getThis().getMainThreadHandler(), CrMainHandler.MH_MSG_WHAT_CreatRole, cb);
		msg.sendToTarget();
	}
	/**
	 * Slots used: intArg holds server_id, intArg1 holds roleid, intArg2 holds current_level.
	 */
	public static void onLjEnterServer(int server_id, int roleid, int current_level)
	{
		JniCallParamBean cb = new JniCallParamBean();
		cb.setIntArg(server_id);
		cb.setIntArg1(roleid);
		cb.setIntArg2(current_level);
		Message msg = Message.obtain(chinarailway.getThis().getMainThreadHandler(), CrMainHandler.MH_MSG_WHAT_EnterServer, cb);
		msg.sendToTarget();
	}
	/**
	 * Here intArg holds the role id, while onLjEnterServer puts the server id there. The handler
	 * must read the slots according to the message code.
	 */
	public static void onLjLevelUp(int roleid, int level, int power)
	{
		JniCallParamBean cb = new JniCallParamBean();
		cb.setIntArg(roleid);
		cb.setIntArg1(level);
		cb.setIntArg2(power);
		Message msg = Message.obtain(chinarailway.getThis().getMainThreadHandler(), CrMainHandler.MH_MSG_WHAT_LevelUp, cb);
		msg.sendToTarget();
	}
	
	private static void AgreeZCXY()
	{
		Message msg = Message.obtain(chinarailway.getThis().getMainThreadHandler(), CrMainHandler.MH_MSG_WHAT_AgreeZCXY);
		msg.sendToTarget();
	}
	private static void GetLocalShiMingStatus(byte[] roleName)
	{
		try
		{
			JniCallParamBean cb = new JniCallParamBean();
			// Charset names are matched without regard to case, so "Utf-8" selects UTF-8. If
			// decoding throws, the exception is logged and nothing is posted.
			String param = new String(roleName, "Utf-8");
			cb.setStrArg(param);
			Message msg = Message.obtain(chinarailway.getThis().getMainThreadHandler(), CrMainHandler.MH_MSG_WHAT_GetLocalShiMingStatus, cb);
			msg.sendToTarget();

		}catch(UnsupportedEncodingException e)
		{
			Log.e("JniMomo", "GetUserInfo", e);
		}
	}
	private static void SaveShiMingStatus(byte[] roleName)
	{
		try
		{
			JniCallParamBean cb = new JniCallParamBean();
			String param = new String(roleName, "Utf-8");
			cb.setStrArg(param);
			Message msg = Message.obtain(chinarailway.getThis().getMainThreadHandler(), CrMainHandler.MH_MSG_WHAT_SaveShiMingStatus, cb);
			msg.sendToTarget();

		}catch(UnsupportedEncodingException e)
		{
			Log.e("JniMomo", "GetUserInfo", e);
		}
	}
	
	private static void GetUserInfo(byte[] roleName
			,int currLoginCardId)
	{
		try
		{
			JniCallParamBean cb = new JniCallParamBean();
			String param = new String(roleName, "Utf-8");
			cb.setStrArg(param);
			cb.setIntArg(currLoginCardId);
			Message msg = Message.obtain(chinarailway.getThis().getMainThreadHandler(), CrMainHandler.MH_MSG_WHAT_GetUserInfo, cb);
			msg.sendToTarget();

		}catch(UnsupportedEncodingException e)
		{
			Log.e("JniMomo", "GetUserInfo", e);
		}
	}
	/**
	 * The product id is decoded as UTF-8, but data is decoded with the platform default charset.
	 * Slots: strArg holds the product id, longArg the order id, strArg2 the data.
	 */
	private static void Buy(byte[] productId, long order_id, byte[] data)
	{
		try
		{
			JniCallParamBean cb = new JniCallParamBean();
			String product_id = new String(productId, "Utf-8");
			cb.setStrArg(product_id);
			cb.setLongArg(order_id);
			String momoParam = new String(data);
			cb.setStrArg2(momoParam);
			Message msg = Message.obtain(chinarailway.getThis().getMainThreadHandler(), CrMainHandler.MH_MSG_WHAT_Buy, cb);
			msg.sendToTarget();
		}
		catch(UnsupportedEncodingException e)
		{
			Log.e("JniMomo", "Buy", e);
		}
	}
	private static void OpenUrl(byte[] url, int openType)
	{
		try
		{
			JniCallParamBean cb = new JniCallParamBean();
			String param = new String(url, "Utf-8");
			cb.setStrArg(param);
			cb.setIntArg(openType);
			Message msg = Message.obtain(chinarailway.getThis().getMainThreadHandler(), CrMainHandler.MH_MSG_WHAT_OpenUrl, cb);
			msg.sendToTarget();
		}
		catch(UnsupportedEncodingException e)
		{
			Log.e("JniMomo", "OpenUrl", e);
		}
	}
	private static void OpenMsgBox(byte[] message, int jniOpCode)
	{
		try
		{
			// Decodes the bytes and delegates to the String overload, which does the posting.
			String param = new String(message, "Utf-8");
			OpenMsgBox(param, jniOpCode);

		}catch(UnsupportedEncodingException e)
		{
			Log.e("JniMomo", "OpenMsgBox", e);
		}
	}
	
	/**
	 * jniOpCode becomes the Message's what, so the caller chooses the handler code. obj is the
	 * bare String rather than a JniCallParamBean.
	 */
	public static void OpenMsgBox(String message, int jniOpCode)
	{
		Message msg = Message.obtain(chinarailway.getThis().getMainThreadHandler(), jniOpCode, message);
		msg.sendToTarget();
	}
	
	private static void OptLocalPush(int iAction, long time, byte[] msg)
	{
		try
		{
			JniCallParamBean cb = new JniCallParamBean();
			String param = new String(msg, "Utf-8");
			cb.setStrArg(param);
			cb.setIntArg(iAction);
			cb.setLongArg(time);
			// Every iAction is posted under the same code, so the receiving side must read
			// intArg to tell the actions apart.
			Message lm = Message.obtain(chinarailway.getThis().getMainThreadHandler(), CrMainHandler.MH_MSG_WHAT_OptLocalPush, cb);
			lm.sendToTarget();
		}
		catch(UnsupportedEncodingException e)
		{
			Log.e("JniMomo", "OptLocalPush", e);
		}
	}
	
	private static void GetVersionInfo()
	{
		Message msg = Message.obtain(chinarailway.getThis().getMainThreadHandler(), CrMainHandler.MH_MSG_WHAT_GetVersionInfo);
		msg.sendToTarget();
	}
	
	public static String getChannelId()
	{
		// A null config value is returned as "", so callers can call equals on the result without
		// a null check.
		String r = Extend.getInstance().getExtrasConfig("channel_id");
		Log.d("MyLuaJ", "getChannelId "+r);
		return r==null?"":r;
		
	}
}
