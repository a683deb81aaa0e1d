/*
 * Shows a page opened from the personal center in a dialog with a navigation bar titled by the
 * caller's name. A title equal to the information-center string switches the container to software
 * rendering and marks the latest message read, which keeps refreshRedDot in UserCenterFragment
 * from showing the dot again. For other titles, when the router app is installed, game-detail
 * links are handed to GameBoxLauncher as a tab. Dismissing the dialog destroys its WebView.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.MessageInfo;
import cn.m4399.operate.ReadMessageStore;
import cn.m4399.operate.provider.MessageProvider;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.NavBarHelper;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * Description : 个人中心中点击跳转的 dialog
 */
public class UserCenterHtmlDialog extends BaseHtmlCloseDialog {
    /**
     * Selects the dialog's mode by an exact match against the localized information-center string.
     */
    private final String title;

    public UserCenterHtmlDialog(@NonNull Activity activity, String title, String url) {
        super(activity, false, url, View.LAYER_TYPE_NONE);
        this.title = title;
    }

    @Override
    public void dismiss() {
        // The WebView is destroyed after the dialog is dismissed; the null check covers a layout
        // without that view.
        super.dismiss();
        WebView webview = rootView.findViewById(
                ResourceUtils.getIdResId("m4399_native_webview"));

        if (webview != null) {
            webview.destroy();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        // 消息中心页面使用软件渲染
        View view = findViewById(ResourceUtils.getIdResId("m4399_ope_id_ll_container"));
        if (title.equals(ResourceUtils.getStringById(
                ResourceUtils.getStringResId("m4399_ope_uc_information_center")))) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // The centre shows the latest message, so it counts as read and the red dot goes.
            new MessageProvider().fetch(new ResultCallback<MessageInfo>() {
                @Override
                public void onResult(AlResult<MessageInfo> result) {
                    if (result.success()) {
                        new ReadMessageStore().markRead(result.data().getJson().optString("id"));
                    }
                }
            });
        }

        new NavBarHelper(view)
                .setTitle(title)
                .setOnBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                })
                .setTools(ResourceUtils.getLayoutResId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNavToolClick();
                    }
                });
    }

    // 非消息中心页面且可跳转游戏盒时，拦截游戏详情链接交由游戏盒打开
    @Override
    protected UrlInterceptor[] createUrlInterceptors() {
        if (!title.equals(ResourceUtils.getStringById(
                ResourceUtils.getStringResId("m4399_ope_uc_information_center")))
                && GameBoxLauncher.isAppInstalled(GameBoxLauncher.ACTION_ROUTER)) {
            return new UrlInterceptor[]{
                    new UrlInterceptor() {
                        @Override
                        public boolean shouldIntercept(String url) {
                            // A URL is intercepted only when the game box is available, the URL
                            // contains the fixed mobile-site prefix, and its last path segment,
                            // with ".html" removed, is all digits and above zero. For example, a
                            // last segment of "123.html" gives "123", which is 123 and passes the
                            // check.
                            return ActivityChecker.isGameBoxAvailable() && ((TextUtils.indexOf(url, "http://a.4399.cn/mobile") != -1)
                                    && (TextUtils.isDigitsOnly(
                                    Uri.parse(url)
                                            .getLastPathSegment()
                                            .replace(".html", "")) && Integer.parseInt(Uri.parse(
                                    url)
                                    .getLastPathSegment()
                                    .replace(".html", "")) > 0));
                        }

                        @Override
                        public boolean handle(WebView view, String url) {
                            String lastPathSegment = Uri.parse(url).getLastPathSegment();
                            // Reparses the same id that shouldIntercept validated and opens it as
                            // a GameBoxLauncher tab on the owner activity.
                            int gameId = Integer.parseInt(
                                    lastPathSegment.replace(".html", ""));
                            new GameBoxLauncher()
                                    .withTab(gameId)
                                    .dispatchOnUi(getOwnerActivity());

                            return false;
                        }
                    }
            };
        }

        // Null means no interceptors: for the information center, or when the router app is not
        // installed.
        return null;
    }
}
