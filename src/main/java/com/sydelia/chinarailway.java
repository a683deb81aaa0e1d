/*
 * Hosts the Cocos2d-x game and bridges it to the QuickSDK channel SDK. onCreate runs initSDK once,
 * which registers every notifier before init; each lifecycle callback is then forwarded to Sdk
 * while m_bInitSDK is set. Login starts at doLogin, passes a storage-permission check, calls the
 * SDK login, and the LoginNotifier or SwitchAccountNotifier builds a LoginSession. That session
 * goes to native code through JniMomo on the GL thread, directly or after verifyRealName. Pay
 * results go to MyMDKTrade, exit goes through the SDK's dialog or the game's own, and role data,
 * consent flags and real-name flags are reported or kept in SharedPreferences.
 */
package com.sydelia;

import compat.PermissionHelper;
import check.PermissionCheck;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.quicksdk.BaseCallBack;
import com.quicksdk.Extend;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;
import com.sydelia.momobiz.MyMDKTrade;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class chinarailway extends Cocos2dxActivity{
	private static final String TAG = "chinarailway";
	/**
	 * True after onResume and false after onPause, so it reflects whether the activity is in the
	 * foreground.
	 */
	public static boolean isActive;
	/**
	 * Set once by initSDK and gates every Sdk forwarding call, so lifecycle callbacks that run
	 * before initSDK are not forwarded.
	 */
	private boolean m_bInitSDK = false;
	/**
	 * Written only by the InitNotifier callbacks, so it can turn true after initSDK has already
	 * returned.
	 */
	private boolean m_bInitSDKSuccess = false;
	/**
	 * Created in onCreate after super.onCreate, so getMainThreadHandler returns null before that
	 * point.
	 */
	private Handler mainThreadHandler = null;
	static {
		// Loaded in the static initializer so the native library is present before any JniMomo
		// call.
		System.loadLibrary("MyGame");
	}
	/**
	 * Changed only through setMbHaveLogin; the logout and switch-account notifiers read it to
	 * choose between forcing an exit and reporting a login failure.
	 */
	private boolean mbHaveLogin = false;

	private String mFinishedOpenUrl = null;
	
	/**
	 * Last role id and level passed to SetExtCreateRole or SetExtLevelUp, exposed through getRid
	 * and getLv.
	 */
	private int m_rid = 0;
	private int m_lv = 0;
	
	/**
	 * Casts the static context Cocos2dxActivity keeps, so static or inner callers reach the
	 * running instance; getThis below does the same.
	 */
	public static chinarailway getAa() {
		return ((chinarailway)Cocos2dxActivity.getContext());
	}
	@Override
	public Handler getMainThreadHandler() {
		return mainThreadHandler;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(chinarailway.class.getName(),"onCreate");
		super.onCreate(savedInstanceState);
		mainThreadHandler = new CrMainHandler();
		// The handler is created first, then the SDK is set up once for the life of this instance.
		initSDK();
	}

	/**
	 * Request codes pass through requestPermission and come back to permissionSuccess and
	 * permissionFail; only REQUEST_CODE_PERMISSION_LOGIN triggers a follow-up action.
	 */
	private static final int REQUEST_CODE_PERMISSION_INIT = 0;
	private static final int REQUEST_CODE_PERMISSION_LOGIN = 1;
	/**
	 * While true, a failed check always shows the system prompt; it is cleared after the first
	 * failed check, and later failures with a permanently denied permission open the settings
	 * dialog instead.
	 */
	private boolean m_bFirstReqPermission = true;
	/**
	 * Requests only WRITE_EXTERNAL_STORAGE under the given code; when it is granted,
	 * permissionSuccess runs, and for the login code that calls doLogin1.
	 */
	private void checkInitSDK(int i) {
		requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},i);
	}

	/**
	 * Starts SDK init when it has not yet reported success, and returns the flag as it stands.
	 * m_bInitSDKSuccess is set only by the InitNotifier callbacks, so a call that starts init returns
	 * true only if onSuccess has already run.
	 */
	private boolean checkInitSdkSuccess() {
		if(!m_bInitSDKSuccess)
			Sdk.getInstance().init(this, "YOUR_QUICKSDK_PRODUCT_CODE", "YOUR_QUICKSDK_PRODUCT_KEY");
		return m_bInitSDKSuccess;
	}

	public static chinarailway getThis() {
		return ((chinarailway)Cocos2dxActivity.getContext());
	}
	public void trace(String msg) {
		Log.i(TAG,msg);
	}

	/**
	 * m_bInitSDK only means initSDK ran. m_bInitSDKSuccess means the SDK reported a successful init.
	 * Login needs both, and otherwise the engine is told the login failed.
	 */
	public void doLogin1() {
		if (m_bInitSDK && checkInitSdkSuccess())
			User.getInstance().login(this);
		else {
			trace("onLoginFail 0");
			onLoginFail();
		}
	}
	/**
	 * Game-facing login entry: the permission step comes first, and both its success and failure
	 * paths end in doLogin1 or onLoginFail.
	 */
	public void doLogin() {
		checkInitSDK(REQUEST_CODE_PERMISSION_LOGIN);
	}
	/**
	 * Same checks as doLogin1 but without the permission step.
	 */
	public void forceLogin() {
		if (m_bInitSDK && checkInitSdkSuccess()) {
			User.getInstance().login(this);
		} else
			onLoginFail();
	}
	/**
	 * Without a working SDK there is no account to log out of, so the game is ended through the
	 * exit alert.
	 */
	public void doLogout() {
		if (m_bInitSDK && checkInitSdkSuccess()) {
			User.getInstance().logout(this);
		} else
			exitAlert();
	}
	/**
	 * Uses the channel's own exit dialog when the SDK says it has one, otherwise the game's
	 * dialog; exit below does the same but hands the SDK the given activity.
	 */
	public void doExit() {
		if(m_bInitSDK && QuickSDK.getInstance().isShowExitDialog()){
			Sdk.getInstance().exit(this);
		}else {
			exitDialog();
		}
	}
	public void exit(Activity acty) {
		if(m_bInitSDK && QuickSDK.getInstance().isShowExitDialog()){
			Sdk.getInstance().exit(acty);
		}else {
			exitDialog();
		}
	}

	// 游戏自己的退出确认框
	private void exitDialog() {
		// Posted to the UI thread so the dialog is built there whichever thread calls exitDialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(chinarailway.this);
				builder.setTitle("提示");
				builder.setMessage("确定退出吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming calls the SDK exit, whose ExitNotifier success finishes the
						// activity and ends the process; without the SDK, exitAlert tells the
						// engine to exit.
						if (m_bInitSDK)
							Sdk.getInstance().exit(chinarailway.this);
						else
							exitAlert();
					}
				});
				builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		});
	}
	
	public void exitAlert() {
		exitAlert("您已经退出游戏！","退出");
	}
	
    /**
     * Unlike exitDialog, it does not post to the UI thread, and its button is the only way out,
     * ending in onExit on the GL thread.
     */
    public void exitAlert(String msg,String btn) {
        Dialog d = new AlertDialog.Builder(Cocos2dxActivity.getContext())
        .setMessage(msg) // 设置内容
        .setNegativeButton(btn, // 退出按钮
                         new DialogInterface.OnClickListener() { // 点击后关闭对话框并退出游戏
                         public void onClick(DialogInterface dialog, int which) {
                        	dialog.dismiss();
                        	getThis().onExit();
                         }
        }).create(); // 创建
        d.show();
        // Made non-cancelable so neither the back key nor an outside touch can skip the button.
        d.setCancelable(false);
    }
    /**
     * Same modal style as exitAlert, but the button only closes the dialog.
     */
    public void tipAlert(String msg,String btn) {
        Dialog d = new AlertDialog.Builder(Cocos2dxActivity.getContext())
        .setMessage(msg) // 设置内容
        .setNegativeButton(btn, // 确认按钮
                         new DialogInterface.OnClickListener() { // 点击后仅关闭对话框
                         public void onClick(DialogInterface dialog, int which) {
                        	dialog.dismiss();
                         }
        }).create(); // 创建
        d.show();
        d.setCancelable(false);
    }
	
	private void initSDK() {
		if(!m_bInitSDK){
			// The flag is set before any SDK call, so a second initSDK call does nothing even if
			// init later fails.
			m_bInitSDK = true;
			QuickSDK.getInstance()
			.setIsLandScape(isLandscape);
			// Notifiers must be registered before init so that init's result reaches the
			// InitNotifier.
			initQkNotifiers();
			checkInitSdkSuccess();
			Sdk.getInstance().onCreate(this);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
		if(m_bInitSDK)
			Sdk.getInstance().onPause(this);
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(m_bInitSDK)
			Sdk.getInstance().onDestroy(this);
	};
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(m_bInitSDK)
			Sdk.getInstance().onNewIntent(intent);
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		if(m_bInitSDK)
			Sdk.getInstance().onResume(this);
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		if(m_bInitSDK)
			Sdk.getInstance().onStart(this);
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		if(m_bInitSDK)
			Sdk.getInstance().onStop(this);
	};
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(m_bInitSDK)
			Sdk.getInstance().onRestart(this);
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(m_bInitSDK)
			Sdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
	};
	
	// 上次按后退键的时间，两秒内再按一次则退出
	private long lExitTime = 0;
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {  
		        // Example: lExitTime 0 and a press at 10000 ms gives 10000 > 2000, so the toast
		        // shows and 10000 is stored; a press at 11500 gives 1500 and calls doExit; a press
		        // at 12500 instead gives 2500 and shows the toast again.
		        if ((System.currentTimeMillis() - lExitTime) > 2000) {
		            Toast.makeText(getThis().getApplicationContext(), "再按一次后退键退出程序", Toast.LENGTH_SHORT).show();                                
		            lExitTime = System.currentTimeMillis();   
		        } else {
		        	getThis().doExit();
		        }
		        // A handled back press is consumed; a back event whose action is not ACTION_DOWN
		        // returns false without reaching super.
		        return true;
		    }
			return false;
		} else
			return super.onKeyDown(keyCode,event);
	}

	/**
	 * One SDK login: thirdId is "channel:uid", channelId and channelCode both hold the channel,
	 * and accessToken and sessionToken both hold the SDK token; doCheckLogin sends only thirdId
	 * and accessToken.
	 */
	class LoginSession {
		LoginSession(String id,String name,String user,String channel,String code,String access,String session) {
			thirdId = id;
			userName = name;
			userId = user;
			channelId = channel;
			channelCode = code;
			accessToken = access;
			sessionToken = session;
		}
		String thirdId;
		String userName;
		String userId;
		String channelId;
		String channelCode;
		String accessToken;
		String sessionToken;
	}
	
	/**
	 * Last "channel:uid" accepted; both notifiers set it together with mUser, so it is non-null
	 * whenever mUser is.
	 */
	private String m_lastThirdid = null;
	/**
	 * Passed to QuickSDK in initSDK; the field initializer has already run by the time onCreate
	 * calls it.
	 */
	private boolean isLandscape = true;
	/**
	 * Null means no session: logout and failed real-name checks clear it, and the LoginNotifier
	 * builds one only while it is null.
	 */
	private LoginSession mUser = null;
	/**
	 * A single slot, so a newer request overwrites it and results for the older code are ignored.
	 */
	private int REQUEST_CODE_PERMISSION; // 当前请求的权限码
	private boolean checkPermissions(String[] permissions) {

//		非6.0以上系统
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Runtime permissions start at API 23; below that everything is treated as granted, as
			// is an empty array.
			return true;
		}

		for (String permission : permissions) {
			if (PermissionCheck.check(this,permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
	// 获取权限失败，判断是否用户拒绝后不提示(用户勾选了“不再提示”按钮)
	private void getDeniedPermissions(String[] permissions,List<String> deniedP,List<String> deniedAlwaysP) {

		for (String permission : permissions) {
			int result = PermissionCheck.check(this, permission);

			boolean bSelect = PermissionHelper.shouldShowRationale(this, permission);

			// 被拒绝且不再弹出说明的权限计入 deniedAlwaysP
			if (result != PackageManager.PERMISSION_GRANTED || bSelect) {
				if (result == PackageManager.PERMISSION_DENIED && !bSelect)
					deniedAlwaysP.add(permission);
				deniedP.add(permission);
			}
		}
	}
	// 权限请求结果
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

//		调用方法验证是否拥有权限
		if (requestCode == REQUEST_CODE_PERMISSION) {
			// An empty grantResults array passes verifyPermissions, because its loop never runs.
			if (verifyPermissions(grantResults)) {
				permissionSuccess(REQUEST_CODE_PERMISSION); //获取权限成功时执行事件
			} else {
				permissionFail(REQUEST_CODE_PERMISSION); //获取权限失败时执行事件
			}
		}
	}
	
	public void permissionSuccess(int i) {
		switch (i) {
			case REQUEST_CODE_PERMISSION_LOGIN:
				doLogin1();
				break;
			default:
				break;
		}
	}
	public void permissionFail(int i) {
		trace("获取权限失败");
		if (i == REQUEST_CODE_PERMISSION_LOGIN)
			onLoginFail();
	}
	// 验证是否允许了该权限（动态权限）
	private boolean verifyPermissions(int[] grantResult) {

		for (int i : grantResult) {
			if (i != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
	private void requestPermission(String[] permissions,int requestCode) {
		// Stored before anything else so that onRequestPermissionsResult and the dialog buttons
		// report under this code.
		REQUEST_CODE_PERMISSION = requestCode;
		if(checkPermissions(permissions)){ //已获得所需权限
			permissionSuccess(REQUEST_CODE_PERMISSION);
		}else{
			List<String> needgetPermissions = new ArrayList<String>();
			List<String> needgetPermissionsWithDialog = new ArrayList<String>();
			getDeniedPermissions(permissions,needgetPermissions,needgetPermissionsWithDialog);
			// First request, or nothing permanently denied: show the system prompt. Otherwise the
			// system would not prompt, so the user is pointed to the settings page.
			if (m_bFirstReqPermission || needgetPermissionsWithDialog.size()<= 0) {
				PermissionHelper.requestPermissions(this,needgetPermissions.toArray(new String[needgetPermissions.size()]), REQUEST_CODE_PERMISSION);
			} else {
				// Builds a readable list: only phone-state and storage get labels, and other
				// permissions add only a separator; [WRITE_EXTERNAL_STORAGE] gives "读写存储卡信息".
				String denied = "";
				for (int i=0 ; i<needgetPermissions.size();i++) {
					if (needgetPermissions.get(i).equals(Manifest.permission.READ_PHONE_STATE)) {
						denied += "获取手机信息";
					} else if (needgetPermissions.get(i).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						denied += "读写存储卡信息";
					}
					if (i<needgetPermissions.size() - 1)
						denied += ",";
				}
				new AlertDialog.Builder(this).setMessage("\r\n" + "获取" + denied + "失败,将导致部分功能无法正常使用，需要到设置页面手动授权")
						.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Opens this app's detail page in Settings; returning from it does
								// not re-run the check.
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
								intent.setData(uri); //指向本应用的详情页
								startActivity(intent); //进行设置
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the cancel button reports failure; dismissing the dialog
								// any other way reports neither success nor failure.
								permissionFail(REQUEST_CODE_PERMISSION);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						})
						.show();
			}
			m_bFirstReqPermission = false;
		}
	}

	private void initQkNotifiers(){
		QuickSDK.getInstance()
				.setInitNotifier(new InitNotifier() {

					@Override
					public void onFailed(String status, String msg) {
						// Kept false on failure, so every later login, logout or init check calls
						// init again.
						m_bInitSDKSuccess = false;
						trace("初始化失败:" + status);
					}

					@Override
					public void onSuccess() {

						trace("初始化成功");
						m_bInitSDKSuccess = true;
					}
	
				})

				.setLoginNotifier(new LoginNotifier() {

					@Override
					public void onCancel() {
						trace("取消登陆");
						onLoginFail();
					}

					@Override
					public void onFailed(String status, String msg) {
						trace("登陆失败:" + status);
						onLoginFail();
					}

					@Override
					public void onSuccess(UserInfo data) {

						// 用户登录成功后，会返回一个userId。
	
						if (data != null) {
							trace("登陆成功\n\rUserID:  " + data.getUID() + "\n\rUserName:  " + data.getUserName());
							String userId = data.getUID();
							String channelId = Extend.getInstance().getExtrasConfig("channel_id");
							if(channelId == null || channelId.equals(""))
								channelId = "quick";

							// While a session exists, further login successes are ignored, so a
							// session is built only once until logout or a failed check clears it.
							if (mUser == null) {
								// Example: channel "quick" and uid "123" give "quick:123".
								String hpuid = channelId + ":" + userId;
								m_lastThirdid = hpuid;
								mUser = new LoginSession(hpuid, data.getUserName(), data.getUID(),channelId,channelId,data.getToken(),data.getToken());
								// yyb 和 lhh 渠道跳过实名验证，直接登录
								if(channelId.equals("yyb") || channelId.equals("lhh"))
								{
									trace("开始登录 5");
									getThis().doCheckLogin();
								}
								else
								{
									getThis().verifyRealName();
								}
							}
						}
					}

				})

				.setLogoutNotifier(new LogoutNotifier() {

					@Override
					public void onFailed(String status, String msg) {
						trace("注销失败:" + status);
					}

					@Override
					public void onSuccess() {
						trace("注销成功");

						// Clears the session; a player already in the game must leave, while one
						// still at login is told the login failed.
						mUser = null;
						if(isMbHaveLogin())
							exitAlert("用户当前未登录，游戏退出！","确定");
						else {
							trace("onLoginFail 3");
							onLoginFail();
						}
					}

				})

				.setSwitchAccountNotifier(new SwitchAccountNotifier() {

					@Override
					public void onCancel() {
						trace("取消切换账号");
					}

					@Override
					public void onFailed(String status, String msg) {
						trace("切换账号失败:" + status);
					}

					@Override
					public void onSuccess(UserInfo data) {

						// 用户可以在游戏中更换登录账户
	
						if (data != null) {
							trace("切换账号成功\n\rUserID:  " + data.getUID() + "\n\rUserName:  " + data.getUserName());
							String userId = data.getUID();
							String channelId = getChannelId();

							String hpuid = channelId + ":" + userId;
							// 玩家已登录状态下切换帐号
							if (mUser != null && !(m_lastThirdid.equals(hpuid)) && isMbHaveLogin()) {
								// 提示玩家退出重新登录
								getThis().exitAlert("账号更换，请重新登录。","确定");
								trace("other user onLoginSuccess!");
								return ;
							}

							m_lastThirdid = hpuid;
							// 到这里是 仅仅切换账号
							mUser = new LoginSession(hpuid, data.getUserName(), data.getUID(),channelId,channelId,data.getToken(),data.getToken());

							// yyb 和 lhh 渠道跳过实名验证，直接登录
							if(channelId.equals("yyb") || channelId.equals("lhh"))
							{
								trace("开始登录 4");
								getThis().doCheckLogin();
							}
							else
							{
								getThis().verifyRealName();
							}

						}
					}

				})

				.setPayNotifier(new PayNotifier() {

					@Override
					public void onCancel(String msg) {
						trace("支付取消，cpOrderID:" + msg);
						// The cancel callback's single argument is passed on as the order id.
						MyMDKTrade.shared().OnPayResult(msg, false);
					}

					@Override
					public void onFailed(String cpOrderID, String msg, String trace) {
						trace("支付失败:pay failed,cpOrderID:" + cpOrderID + ",message:" + msg);
						MyMDKTrade.shared().OnPayResult(cpOrderID, false);
					}

					@Override
					public void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams) {
						trace("支付成功，sdkOrderID:" + sdkOrderID + ",cpOrderID:" + cpOrderID);
						// Results are keyed by cpOrderID, the game's order id; sdkOrderID is only
						// logged.
						MyMDKTrade.shared().OnPayResult(cpOrderID, true);
					}

				})

				.setExitNotifier(new ExitNotifier() {

					@Override
					public void onFailed(String status, String msg) {
						trace("退出失败：" + status);
					}

					@Override
					public void onSuccess() {
						trace("退出成功");
						// finish alone would leave the process running, so System.exit(0) ends it.
						finish();
						System.exit(0);
					}
				});
	}
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Arguments are red, green, blue, alpha, depth and stencil: a 565 colour buffer with no
		// alpha, 16-bit depth and 1 stencil bit.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 1);
		return glSurfaceView;
	}

	/**
	 * Runs on the GL thread because JniMomo calls into the engine; mUser is read when the runnable
	 * runs, so it must still be set then.
	 */
	private void doCheckLogin()
	{
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				JniMomo.LoginSuccess(mUser.thirdId,mUser.accessToken,"","");
			}
		});
	}


	/**
	 * Every login failure path in this class ends here, so the engine hears of it on the GL
	 * thread.
	 */
	public void onLoginFail()
	{
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				JniMomo.LoginFail();
			}
		});
	}

	public void onExit()
	{
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				JniMomo.Exit();
			}
		});
	}

	/**
	 * Runs on the UI thread; every branch ends in doCheckLogin, or clears mUser and calls
	 * onLoginFail, except an empty success result.
	 */
	private void verifyRealName(){
		trace("验证实名");
		final chinarailway activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("verifyRealName", "verifyRealName run");
				// 105：实名认证功能
				if(Extend.getInstance().isFunctionSupported(105)){
					Log.d("verifyRealName", "Supported REAL_NAME_REGISTER");
					//渠道支持防沉迷则用他们的实名，这里是验证回调JSON数据获取是否成年
					Extend.getInstance().callFunctionWithParamsCallBack(activity, 105, new BaseCallBack() {

						@Override
						public void onFailed(Object... args) {
							// Assumes args[0] is a JSONObject, and on failure drops the session.
							Log.d("verifyRealName", "verifyRealName onFailed json==========" + ((JSONObject) args[0]).toString());
							trace("onLoginFail 7");
							mUser = null;
							getThis().onLoginFail();
						}

						@Override
						public void onSuccess(Object... args) {
							// With no arguments nothing is reported, and mUser stays set.
							if (args != null && 0 < args.length)
							{
								JSONObject json = (JSONObject) args[0];
								Log.d("verifyRealName", "verifyRealName onSuccess json==========" + json.toString());
								try {
									boolean isRealName = json.getBoolean("realName");
									boolean isResumeGame = json.getBoolean("resumeGame");
									// Amounts to isRealName || isResumeGame: an unverified player
									// the channel lets resume logs in without an age check.
									if (isRealName || (!isRealName && isResumeGame))
									{
										// Defaults to 99 so a missing age lets login go ahead;
										// example: 17 fails with a tip, while 18 and -1 both log
										// in.
										int age = 99;
										if (!isRealName)
										{
											trace("开始登录 2");
											getThis().doCheckLogin();
										}
										else
										{
											try {
												age = json.getInt("age");
											} catch (Exception e) {
												Log.d("verifyRealName", "get age fail");
											}
											if(age >= 18 || age < 0)
											{
												trace("开始登录 1");
												getThis().doCheckLogin();
											}
											else
											{
												trace("onLoginFail 4");
												mUser = null;
												getThis().onLoginFail();
												getThis().tipAlert("未满18周岁的玩家无法进入游戏","确定");
											}
										}
									}
									else
									{
										trace("onLoginFail 5");
										mUser = null;
										getThis().onLoginFail();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									trace("onLoginFail 6");
									mUser = null;
									getThis().onLoginFail();
								}
							}

						}
					});
		        }else {
					// The channel lacks the function, so login goes ahead without a check.
					trace("开始登录 3");
					Log.d("verifyRealName", "NOT Supported REAL_NAME_REGISTER");
					getThis().doCheckLogin();
				}
			}
		});
	}


	/**
	 * Marks the key strSN true in the "shiming" store; nothing here writes false, and
	 * getLocalShiMing returns false for unknown keys.
	 */
	public void SaveLocalShiMing(String strSN)
	{
		try {
			SharedPreferences.Editor localSharedPreferences =this.getSharedPreferences("shiming", MODE_PRIVATE ).edit();
			localSharedPreferences.putBoolean(strSN,true);
			localSharedPreferences.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean getLocalShiMing(String roleID)
	{
		boolean bret = false;
		try {
			SharedPreferences localSharedPreferences = this.getSharedPreferences("shiming", MODE_PRIVATE );
			if(localSharedPreferences != null)
			{
				bret =localSharedPreferences.getBoolean(roleID,false );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bret;
	}

	/**
	 * Stores one fixed consent flag; getAgreeZCXY reads it with false as the default.
	 */
	public void AgreeZCXY()
	{
		try {
			SharedPreferences.Editor localSharedPreferences =this.getSharedPreferences("agree_cr_zcxy", MODE_PRIVATE ).edit();
			localSharedPreferences.putBoolean("agree_zcxy",true);
			localSharedPreferences.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean getAgreeZCXY()
	{
		boolean bret = false;
		try {
			SharedPreferences localSharedPreferences = this.getSharedPreferences("agree_cr_zcxy", MODE_PRIVATE );
			if(localSharedPreferences != null)
			{
				bret = localSharedPreferences.getBoolean("agree_zcxy",false );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bret;
	}

	/**
	 * Same fallback as the LoginNotifier: a missing or empty channel_id becomes "quick".
	 */
	public String getChannelId()
	{
		String channelId = Extend.getInstance().getExtrasConfig("channel_id");
		if (channelId == null || channelId.equals(""))
			channelId = "quick";
		return channelId;
	}

	/**
	 * Example: with no session and roleid 42 the name is "中华铁路42", with roleid 0 it is "中华铁路", and
	 * a session with a non-empty user name uses that name.
	 */
	public String getMyNKName(int roleid)
	{
		String defName = "中华铁路";
		if (mUser!=null && !mUser.userName.equals(""))
			defName = mUser.userName;
		else if (roleid>0)
			defName += roleid;
		return defName;
	}

	/**
	 * Entering a server is reported exactly like a level-up.
	 */
	public void SetExtEnterServer(int roleid, int lv,int money)
	{
        SetExtLevelUp(roleid, lv, money);
	}

	public void SetExtCreateRole(int roleid)
	{
		// A new role starts at level 1 with a zero balance, and its creation time is the current
		// time in seconds.
		m_rid = roleid;
		m_lv = 1;
		GameRoleInfo gameRoleInfo = new GameRoleInfo();
		gameRoleInfo.setServerID("1");
		gameRoleInfo.setServerName("中华铁路 1区");
		gameRoleInfo.setGameRoleName(getMyNKName(roleid));
		gameRoleInfo.setGameRoleID(roleid+"");
		gameRoleInfo.setRoleCreateTime(System.currentTimeMillis() / 1000 + "");
		gameRoleInfo.setGameUserLevel("1");
		gameRoleInfo.setVipLevel("0");
		gameRoleInfo.setGameBalance("0");
		gameRoleInfo.setPartyName("无帮派");
		gameRoleInfo.setPartyId("0");
		gameRoleInfo.setGameRoleGender("男");
		gameRoleInfo.setGameRolePower("0");
		gameRoleInfo.setPartyRoleId("0");
		gameRoleInfo.setPartyRoleName("无");
		gameRoleInfo.setProfessionId("0");
		gameRoleInfo.setProfession("无");
		gameRoleInfo.setFriendlist("无");
		// 创建角色时传 true
		User.getInstance().setGameRoleInfo(this, gameRoleInfo, true);
	}

	/**
	 * Updates the cached id and level, then reports the role with the given level and gold as its
	 * balance, with false marking it as not newly created.
	 */
	public void SetExtLevelUp(int roleid, int lv, int goldCoin) {
		m_rid = roleid;
		m_lv = lv;
		GameRoleInfo gameRoleInfo = new GameRoleInfo();
		gameRoleInfo.setServerID("1");
		gameRoleInfo.setServerName("中华铁路 1区");
		gameRoleInfo.setGameRoleName(getMyNKName(roleid));
		gameRoleInfo.setGameRoleID(Integer.toString(roleid));

		// 以秒为单位的当前时间
		gameRoleInfo.setRoleCreateTime(System.currentTimeMillis() / 1000 + "");
		gameRoleInfo.setGameUserLevel(Integer.toString(lv));
		gameRoleInfo.setVipLevel("0");
		gameRoleInfo.setGameBalance(Integer.toString(goldCoin));
		gameRoleInfo.setPartyName("无帮派");
		gameRoleInfo.setPartyId("0");
		gameRoleInfo.setGameRoleGender("男");
		gameRoleInfo.setGameRolePower("0");
		gameRoleInfo.setPartyRoleId("0");
		gameRoleInfo.setPartyRoleName("无");
		gameRoleInfo.setProfessionId("0");
		gameRoleInfo.setProfession("无");
		gameRoleInfo.setFriendlist("无");
		User.getInstance().setGameRoleInfo(this, gameRoleInfo, false);

	}

	public int getRid()
	{
		return m_rid;
	}

	public int getLv()
	{
		return m_lv;
	}

	public boolean isMbHaveLogin() {
		return mbHaveLogin;
	}

	public void setMbHaveLogin(boolean mbHaveLogin) {
		this.mbHaveLogin = mbHaveLogin;
	}


	public String getmFinishedOpenUrl() {
		return mFinishedOpenUrl;
	}

	public void setmFinishedOpenUrl(String mFinishedOpenUrl) {
		Log.d("chinarailway open url=", mFinishedOpenUrl);
		this.mFinishedOpenUrl = mFinishedOpenUrl;
	}
}
