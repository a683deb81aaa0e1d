/*
 * Turns messages from the game's native side into work on the Android main thread: calls on the
 * main activity, purchases, local push operations, browser launches and alert dialogs. The what
 * code of each message picks one branch. Most branches read their arguments from a
 * JniCallParamBean in msg.obj, while the dialog branches read msg.obj as the message text. Results
 * the native side needs are wrapped in Runnables and queued with runOnGLThread, so JniMomo is
 * called on the GL thread rather than this Handler's thread. The terminate branch may first open a
 * saved URL and then kills the process.
 */
package com.sydelia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.sydelia.momobiz.JniCallParamBean;
import com.sydelia.momobiz.MyMDKTrade;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CrMainHandler extends Handler {

	/**
	 * Values from 0 down to -3 each show a different alert dialog; the positive codes below call
	 * into the activity or helper classes.
	 */
	public static final int MH_MSG_WHAT_DLG0 = 0;
	public static final int MH_MSG_WHAT_DLG_1 = -1;
	public static final int MH_MSG_WHAT_DLG_2 = -2;
	public static final int MH_MSG_WHAT_DLG_3 = -3;

	public static final int MH_MSG_WHAT_SetHaveLogin = 100;
	public static final int MH_MSG_WHAT_OpenMomo = 101;
	public static final int MH_MSG_WHAT_OpenMomoCenter = 102;
	public static final int MH_MSG_WHAT_AskForLogout = 103;
	public static final int MH_MSG_WHAT_CreatRole = 104;
	public static final int MH_MSG_WHAT_EnterServer = 105;
	public static final int MH_MSG_WHAT_LevelUp = 106;
	public static final int MH_MSG_WHAT_AgreeZCXY = 107;
	public static final int MH_MSG_WHAT_GetLocalShiMingStatus=108;
	public static final int MH_MSG_WHAT_SaveShiMingStatus=109;
	public static final int MH_MSG_WHAT_GetUserInfo=110;
	public static final int MH_MSG_WHAT_Buy=120;
	public static final int MH_MSG_WHAT_GetVersionInfo=130;
	public static final int MH_MSG_WHAT_OpenUrl=150;
	public static final int MH_MSG_WHAT_Cocos2dXTerminateProcess=200;
	public static final int MH_MSG_WHAT_OptLocalPush=210;

	/**
	 * Holds one value given at construction for a task that runs later on the GL thread; as an
	 * inner class, subclasses in other files must pass an enclosing handler through
	 * handler.super(obj).
	 */
	abstract class StateRunnable implements Runnable {
		protected Object value;

		public StateRunnable(Object obj) {
			value = obj;
		}
	}

	/**
	 * Carries the version name, version code, agreement flag and channel id read on the Handler
	 * thread, and hands them to JniMomo.SetVersionInfo when the GL thread runs it.
	 */
	private class VersionInfoRunnable implements Runnable {
		protected String versionName;
		protected String versionCode;
		protected boolean agreeZCXY;
		protected String channelId;

		public VersionInfoRunnable(String vaName, String vacode, boolean agreeZCXYY, String cId) {
			versionName = vaName;
			versionCode = vacode;
			agreeZCXY=agreeZCXYY;
			channelId =cId;
		}

		public void run() {
			JniMomo.SetVersionInfo(versionName, versionCode, agreeZCXY, channelId);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// param stays null when msg.obj is not a bean, as for the dialog codes, which read msg.obj
		// as a String instead.
		JniCallParamBean param = null;
		if (msg.obj instanceof JniCallParamBean) {
			param = (JniCallParamBean) msg.obj;
		}

		switch (msg.what) {
			case MH_MSG_WHAT_SetHaveLogin:
				chinarailway.getThis().setMbHaveLogin(param.isBoolArg());
				break;
			case MH_MSG_WHAT_OpenMomo:
				chinarailway.getThis().doLogin();
				break;
			case MH_MSG_WHAT_OpenMomoCenter:
				break;
			case MH_MSG_WHAT_AskForLogout:
				chinarailway.getThis().doLogout();
				break;

			case MH_MSG_WHAT_CreatRole:
				chinarailway.getThis().SetExtCreateRole(param.getIntArg());
				break;

			case MH_MSG_WHAT_EnterServer:
				// The bean holds (server_id, roleid, level); no balance comes with it.
				chinarailway.getThis().SetExtEnterServer(param.getIntArg1(), param.getIntArg2(), 0);
				break;

			case MH_MSG_WHAT_LevelUp:
				chinarailway.getThis().SetExtLevelUp(param.getIntArg(), param.getIntArg1(), param.getIntArg2());
				break;

			case MH_MSG_WHAT_AgreeZCXY:
				chinarailway.getThis().AgreeZCXY();
				break;

			// The status lookup runs on this thread; only the Boolean result goes back to native
			// code through the GL thread.
			case MH_MSG_WHAT_GetLocalShiMingStatus: {
				final Boolean bAdult = chinarailway.getThis().getLocalShiMing(param.getStrArg());
				chinarailway.getThis().runOnGLThread(new LocalShiMingStateTask(this, bAdult));
			}
				break;

			case MH_MSG_WHAT_SaveShiMingStatus:
				chinarailway.getThis().SaveLocalShiMing(param.getStrArg());
				break;

			case MH_MSG_WHAT_GetUserInfo:
				// The nickname is looked up by the int argument only when the string argument is
				// null or empty; otherwise nothing is sent back.
				if (param.getStrArg() == null || param.getStrArg().isEmpty()) {
					final String userName = chinarailway.getThis().getMyNKName(param.getIntArg());
					chinarailway.getThis().runOnGLThread(new UserInfoTask(this, userName));
				}
				break;

			case MH_MSG_WHAT_Buy:
				MyMDKTrade.shared().buy(param.getStrArg(), param.getLongArg(), param.getStrArg2());
				break;

				case MH_MSG_WHAT_OpenUrl:
					// An int argument of -1 stores the URL rather than opening it; the terminate
					// branch opens it just before killing the process.
					if(param.getIntArg()==-1) {
						chinarailway.getThis().setmFinishedOpenUrl(param.getStrArg());
						chinarailway.getThis().onExit();
					}else{
						Intent intent2 = new Intent("android.intent.action.VIEW");
						intent2.setData(Uri.parse(param.getStrArg()));
						// This names one browser activity. Where it is missing, any browser opens the link.
						intent2.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
						if (Cocos2dxActivity.getContext().getPackageManager().resolveActivity(intent2, 0) == null)
							intent2.setComponent(null);
						// A failed launch is caught and ignored, so a missing browser does not
						// stop the game.
						try {
							Cocos2dxActivity.getContext().startActivity(intent2);
						} catch (Exception e) {
						}
					}
					break;
			case MH_MSG_WHAT_Cocos2dXTerminateProcess:
				// The stored URL has to be opened here, before killProcess, because nothing in
				// this process runs after that call.
				if(chinarailway.getThis().getmFinishedOpenUrl()!=null) {
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setData(Uri.parse(chinarailway.getThis().getmFinishedOpenUrl()));
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					if (Cocos2dxActivity.getContext().getPackageManager().resolveActivity(intent, 0) == null)
						intent.setComponent(null);
					try {
						Cocos2dxActivity.getContext().startActivity(intent);
					} catch (Exception e) {
					}
				}
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			case MH_MSG_WHAT_OptLocalPush: {
				TrainLocalPushOpter.shared().operate(param.getIntArg(), param.getLongArg(), param.getStrArg());
			}
			break;
			case MH_MSG_WHAT_GetVersionInfo: {
				PackageManager pkgmng = chinarailway.getThis().getPackageManager();

				try {
					// Flag 0 asks for no extra package data. If the lookup fails, only a stack
					// trace is printed and no version info reaches native code.
					PackageInfo info = pkgmng.getPackageInfo(chinarailway.getThis().getPackageName(), 0);
					boolean agreeZCXY=chinarailway.getThis().getAgreeZCXY();
					// The int version code becomes a String by concatenation; for example 226
					// becomes "226".
					chinarailway.getThis().runOnGLThread(new VersionInfoRunnable(info.versionName,""+info.versionCode,agreeZCXY,chinarailway.getThis().getChannelId()));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
				break;

			case MH_MSG_WHAT_DLG_3:
				// The only button asks native code, on the GL thread, to open the update URL; the
				// handler does not dismiss the dialog.
				AlertDialog dialog = new AlertDialog.Builder(Cocos2dxActivity.getContext()).setMessage((String) msg.obj).setNegativeButton("更新", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						chinarailway.getThis().runOnGLThread(new Runnable() {

							@Override
							public void run() {
								JniMomo.OpenUpdateUrl();
							}
						});
					}
				}).create();
				dialog.show();
				// With cancel disabled, the back key and outside taps cannot close the dialog, so
				// the player must use a button.
				dialog.setCancelable(false);
				break;
			case MH_MSG_WHAT_DLG_2:
				// Exit closes the dialog, but it only ends the game when the activity reports a
				// login.
				dialog = new AlertDialog.Builder(Cocos2dxActivity.getContext()).setMessage((String) msg.obj).setNegativeButton("退出", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (chinarailway.getThis().isMbHaveLogin())
							chinarailway.getThis().doExit();
					}
				}).create();
				dialog.show();
				dialog.setCancelable(false);
				break;
			case MH_MSG_WHAT_DLG0:
				// A plain notice whose single button just closes it.
				dialog = new AlertDialog.Builder(Cocos2dxActivity.getContext()).setMessage((String) msg.obj).setNegativeButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
				dialog.show();
				dialog.setCancelable(false);
				break;
			case MH_MSG_WHAT_DLG_1:
				// Exit always ends the game; Retry queues JniMomo.ReTry on the GL thread and then
				// closes the dialog.
				dialog= new AlertDialog.Builder(Cocos2dxActivity.getContext()).setMessage((String)msg.obj).setNegativeButton("退出", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						chinarailway.getThis().doExit();
					}
				}).setPositiveButton("重试", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						chinarailway.getThis().runOnGLThread(new Runnable() {
							
							@Override
							public void run() {
								JniMomo.ReTry();
							}
						});
						dialog.dismiss();
					}
				}).create();
				dialog.show();
				dialog.setCancelable(false);
		}
	}
}
