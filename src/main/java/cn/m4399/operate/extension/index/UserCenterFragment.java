/*
 * Hosts the personal-center web page in a corner fragment and bridges it to native screens.
 * start() opens the fragment through BaseCornerFragment with the page URL. onViewCreated then
 * registers two JavaScript interfaces, subscribes to AccountManager, and installs a client whose
 * page-finished hook checks for an unread message. The page calls the interface methods from the
 * WebView's bridge thread, so methods that touch UI first check that the activity is alive and
 * then post their work to its UI thread. Account changes reach update() and are pushed to the page
 * as a JavaScript call, and onDestroy removes that subscription.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.ScreenRecorder;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.FallbackPages;
import cn.m4399.operate.MessageInfo;
import cn.m4399.operate.ReadMessageStore;
import cn.m4399.operate.account.LoginLauncher;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.MessageProvider;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.webview.BaseWebViewClient;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.UnionInfo;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 个人中心
 */
public class UserCenterFragment extends BaseCornerFragment implements Observer {
    /**
     * Lowest game-center version, in dotted numeric form, at which the VIP and creator-center
     * clicks go through GameBoxLauncher; installs reported as older just start the game box.
     */
    private static final String version = "6.6.0.0";

    /** Compares the version names part by part as numbers, so 10.0 is newer than 6.6. */
    private static boolean isOlderGameCenter(String name) {
        String[] parts = name.split("\\."), least = version.split("\\.");
        for (int i = 0; i < least.length; i++) {
            int part = i < parts.length ? Integer.parseInt("0" + parts[i].replaceAll("\\D.*", "")) : 0;
            // The first differing part decides the result; a name equal in every compared part,
            // such as "6.6", falls through to false and counts as not older.
            if (part != Integer.parseInt(least[i])) {
                return part < Integer.parseInt(least[i]);
            }
        }
        return false;
    }

    /**
     * Fetches the latest message and asks the page to show its red dot only when that id is not in
     * ReadMessageStore. UserCenterHtmlDialog marks the id read when the information center opens,
     * so later page loads leave the dot hidden. A failed fetch shows nothing.
     */
    private void refreshRedDot() {
        MessageProvider provider = new MessageProvider();
        provider.fetch(new ResultCallback<MessageInfo>() {
            @Override
            public void onResult(AlResult<MessageInfo> result) {
                if (result.success()) {
                    String currentMessageId = result.data().getJson().optString("id");
                    if (!new ReadMessageStore().isRead(currentMessageId)) {
                        webView.loadJavascript("javascript:window.msgRedDotVisible();");
                    }
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Broadcasts a close to the HTML dialogs only while the activity is alive; the back-press
        // result still comes from the base class.
        if (ActivityChecker.isAlive(getActivity())) {
            HtmlDialogHelper.sendHtmlDialogCloseBroadcast(getActivity());
        }
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Stops observing accounts so update() no longer targets this WebView, then calls start()
        // on the touch tracker that the touch listener below feeds while the fragment is open.
        AccountManager.getInstance().unregister(this);
        AccountManager.getInstance().getTouchTracker().start();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The second arguments are the names by which the page's scripts reach these objects.
        webView.addJsInterface(new UserCenterJsInterface(), "personalCenter");
        webView.addJsInterface(new ScreenRecordJsInterface(), "screenRecord");

        // Registers this fragment so update() runs when AccountManager notifies its observers.
        AccountManager.getInstance().registerObserver(this);

        // Every finished load, including a reload, re-runs refreshRedDot, which calls a function
        // on the freshly loaded page.
        webView.setWebViewClient(new BaseWebViewClient(getActivity(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                refreshRedDot();
            }
        });

        // Touches are forwarded to AccountManager's tracker. Returning false leaves the event
        // unconsumed, so the WebView still scrolls and receives clicks.
        findView(ResourceUtils.getIdResId("m4399_native_webview")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountManager.getInstance().getTouchTracker().onTouch(event);
                return false;
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only notifications carrying a UserModel make the page re-read the user; any other
        // payload is ignored.
        if (arg instanceof UserModel) {
            webView.loadJavascript("javascript:window.userRefresh();");
        }
    }

    public static void start(Activity activity, String url) {
        // cancelable is a static field on BaseCornerFragment. It is cleared right before opening
        // and stays false for later openings until other code sets it again.
        BaseCornerFragment.cancelable = false;
        BaseCornerFragment.open(
                activity,
                UserCenterFragment.class,
                View.LAYER_TYPE_HARDWARE,
                ResourceUtils.getStyleResId("m4399.Operate.Theme.Activity.Translucent"),
                null,
                url
        );
    }

    @Keep
    private class UserCenterJsInterface {
        @JavascriptInterface
        public String user() {
            // Builds the user JSON the page reads through personalCenter.user(). Fields that are
            // null are left out of the object, because JSONObject.put drops the key for a null
            // value. If put throws, the trace is logged and the fields added so far are still
            // returned.
            UserModel user = AccountManager.getInstance().getUser();
            JSONObject object = new JSONObject();
            try {
                object.put("uid", user.uid);
                object.put("accessToken", user.accessToken);
                object.put("state", user.state);
                object.put("avatar", user.avatar);
                object.put("nick", user.nick);
                object.put("name", user.name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();
        }

        @JavascriptInterface
        public String gameKey() {
            return OperateCenter.getInstance().getConfig().getGameKey();
        }

        @JavascriptInterface
        public String gameUnion() {
            UnionInfo union = RechargeManager.getInstance().getUnion();
            // The page receives an empty string rather than null when RechargeManager has no
            // union.
            return (union == null) ? "" : union.id;
        }

        @JavascriptInterface
        public String udId() {
            return AccountManager.getInstance().getUdid();
        }

        @JavascriptInterface
        public String device() {
            return AccountManager.getInstance().getDeviceId();
        }

        @JavascriptInterface
        public boolean isNewCouponState() {
            return false;
        }

        @JavascriptInterface
        public void backPressed() {
            // close() must run on the UI thread, because bridge calls arrive on a background
            // thread.
            if (ActivityChecker.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                });
            }
        }

        @JavascriptInterface
        public void vipClick() {
            if (ActivityChecker.isAlive(getActivity())) {
                if (!TextUtils.isEmpty(AppUtils.loadGameCenterVersionName())
                        && isOlderGameCenter(AppUtils.loadGameCenterVersionName())) {
                    OperateCenter.getInstance().startGameBox(getActivity());
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxLauncher()
                                    .withVip()
                                    .dispatchOnUi(getActivity());
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void creatorCenterClick() {
            if (ActivityChecker.isAlive(getActivity())) {
                // Uses the same version split as vipClick, but the newer path opens the
                // creator-center page.
                if (!TextUtils.isEmpty(AppUtils.loadGameCenterVersionName())
                        && isOlderGameCenter(AppUtils.loadGameCenterVersionName())) {
                    OperateCenter.getInstance().startGameBox(getActivity());
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxLauncher()
                                    .withCreatorCenter()
                                    .dispatchOnUi(getActivity());
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void qaClick() {
            if (ActivityChecker.isAlive(getActivity())) {
                // Like the website and dynamic clicks below, this always dispatches a fixed
                // GameBoxLauncher target on the UI thread, here the post-publish page, with no
                // version check.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxLauncher()
                                .withPostPublish()
                                .dispatchOnUi(getActivity());
                    }
                });
            }
        }

        @JavascriptInterface
        public void websiteClick() {
            if (ActivityChecker.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxLauncher()
                                .withHome()
                                .dispatchOnUi(getActivity());
                    }
                });
            }
        }

        @JavascriptInterface
        public void dynamicClick() {
            if (ActivityChecker.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxLauncher()
                                .withZoneTopic()
                                .dispatchOnUi(getActivity());
                    }
                });
            }
        }

        @JavascriptInterface
        public void serviceClick() {
            ServerConfig config = AccountManager.getInstance().getServerConfig();
            // The service page opens only when the server config enables it, and then at the URL
            // from that config; otherwise the click does nothing.
            if (config.service.enabled) {
                new HtmlFullScreenFragment54()
                        .open(getActivity(), config.service.url, null);
            }
        }

        @JavascriptInterface
        public void itemClick(String data) {
            try {
                // The payload is parsed on the bridge thread. Malformed JSON is only logged, and a
                // missing or unknown "source" reaches the default branch and opens nothing. For
                // example, {"source":"service","serviceUrl":"...","config":{...}} opens a
                // full-screen page with that URL and config.
                final JSONObject object = new JSONObject(data);
                final String source = object.optString("source");
                if (ActivityChecker.isAlive(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (source) {
                                case "coupon":
                                    // The coupon dialog takes its URL from the server config, not
                                    // from the page payload.
                                    new UserCenterDialog(getActivity(), AccountManager.getInstance().getServerConfig().coupon.url, "", false, true)
                                            .show();
                                    break;
                                case "service":
                                    new HtmlFullScreenFragment54()
                                            .open(getActivity(), object.optString("serviceUrl"), object.optJSONObject("config"));
                                    break;
                                case "circle":
                                    new GameBoxLauncher()
                                            .withForum()
                                            .dispatchOnUi(getActivity());
                                    break;
                                case "strategy":
                                    new GameBoxLauncher()
                                            .withStrategy()
                                            .dispatchOnUi(getActivity());
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void switchAccount() {
            if (ActivityChecker.isAlive(getActivity())) {
                // When the game box is available or the server allows switching, the login flow is
                // started and its callback ignores the result. Otherwise the default fallback page
                // is shown on the UI thread.
                if (ActivityChecker.isGameBoxAvailable() || AccountManager.getInstance().getServerConfig().switchAccount.switchable) {
                    LoginLauncher.login(getActivity(), 22, new ResultCallback<UserModel>() {
                        @Override
                        public void onResult(AlResult<UserModel> result) {
                            // Do nothing...
                        }
                    });
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new FallbackPages()
                                .show(getActivity(), FallbackPages.getDefault().url, false);
                    }
                });
            }
        }

        @JavascriptInterface
        public void toolItemClick(final String data) {
            if (ActivityChecker.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Parsing happens inside the UI runnable. A missing "id" gives 0, and
                            // a missing title or url gives an empty string. The same url is passed
                            // both as the page URL and as the webview target.
                            final JSONObject object = new JSONObject(data);
                            int id = object.optInt("id");
                            String title = object.optString("title");
                            String url = object.optString("url");
                            new GameBoxLauncher()
                                    .withPageUrl(url)
                                    .withWebview(id, title, url)
                                    .setTitle(title)
                                    .dispatchOnUi(getActivity());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void circleItemClick(final String data) {
            try {
                JSONObject object = new JSONObject(data);
                // getInt throws when "tid" is absent or not numeric, so nothing opens. The webview
                // title comes from the server config's circle entry, not from the payload.
                final int tid = object.getInt("tid");
                if (ActivityChecker.isAlive(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxLauncher()
                                    .withWebview(tid, AccountManager.getInstance().getServerConfig().circle.title, "extra_user_center_dialog")
                                    .dispatchOnUi(getActivity());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void recommendItemClick(final String data) {
            try {
                final JSONObject object = new JSONObject(data);
                final String title = object.optString("name");
                final String url = object.optString("url");
                final int id = object.optInt("id");
                if (ActivityChecker.isAlive(getActivity())) {
                    // With the router app installed, the item's id opens a GameBoxLauncher tab.
                    // Without it, the item's url is shown in an in-SDK dialog titled with its
                    // "name".
                    if (GameBoxLauncher.isAppInstalled(GameBoxLauncher.ACTION_ROUTER)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new GameBoxLauncher()
                                        .withTab(id)
                                        .dispatchOnUi(getActivity());
                            }
                        });
                    } else {
                        UserCenterHtmlDialog dialog =
                                new UserCenterHtmlDialog(getActivity(), title, url);
                        dialog.show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void personalSettingClick() {
        }

        @JavascriptInterface
        public void giftClick(String data) {
            try {
                JSONObject object = new JSONObject(data);
                // A missing "action" becomes an empty string and is still passed to the gift page.
                final String action = object.optString("action");
                if (ActivityChecker.isAlive(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxLauncher()
                                    .withGiftPage(action)
                                    .dispatchOnUi(getActivity());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void alHtmlClick(final String data) {
            try {
                JSONObject object = new JSONObject(data);
                final String name = object.optString("name");
                final String url = object.optString("url");
                // "isReportViolationType" defaults to false. The activity is captured once, so the
                // liveness check and the runnable use the same instance.
                final boolean isReportViolation = object.optBoolean("isReportViolationType", false);
                final FragmentActivity activity = getActivity();
                if (ActivityChecker.isAlive(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isReportViolation) {
                                // A report dialog gets the page URL with the SDK version appended
                                // as an "sdk_version" query parameter. Any other item opens the
                                // URL unchanged in a UserCenterHtmlDialog.
                                new ReportViolationDialog(
                                        activity,
                                        null,
                                        name,
                                        UrlUtils.appendQuery(url, String.format("sdk_version=%s", AccountManager.getSdkVersion())))
                                        .show();
                            } else {
                                UserCenterHtmlDialog dialog =
                                        new UserCenterHtmlDialog(activity, name, url);
                                dialog.show();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Keep
    public class ScreenRecordJsInterface {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @JavascriptInterface
        public boolean support() {
            // Tells the page whether ScreenRecorder can record on this device, so it can decide
            // whether to offer recording.
            return ScreenRecorder.isSupported();
        }

        @JavascriptInterface
        public void act() {
            // Recording is started on the host activity's UI thread, because bridge calls arrive
            // on a background thread.
            final Activity activity = getHostActivity();
            activity.runOnUiThread(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    ScreenRecorder.start(activity);
                }
            });
        }
    }
}
