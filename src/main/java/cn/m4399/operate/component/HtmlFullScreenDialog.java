/*
 * Shows a web page in an AbsDialog stretched over the whole activity. initView hides the
 * navigation bar when the options carry no title, and otherwise shows the title with a back button
 * that dismisses. It then gives the web view a BaseWebViewClient tied to the owner activity and
 * loads the URL.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavBarHelper;
import cn.m4399.operate.support.component.webview.BaseWebViewClient;

/**
 * A web page in a dialog that covers the activity: under a title bar when the options give a
 * title, else alone.
 */
public class HtmlFullScreenDialog extends AbsDialog {
    private final String url;

    public HtmlFullScreenDialog(Activity activity, String url, Options options) {
        super(activity, options, ResourceUtils.getLayoutResId("m4399_ope_support_fragment_html"));
        this.url = url;
    }

    @Override
    protected void initView() {
        // Both sides match the parent, so the dialog covers the activity's window.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View navBar = findViewById(ResourceUtils.getIdResId("m4399_ope_id_nav_bar"));
        if (title() == null) {
            navBar.setVisibility(View.GONE);
        } else {
            new NavBarHelper(navBar).setTitle(title()).setOnBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        WebView webView = findViewById(ResourceUtils.getIdResId("m4399_native_webview"));
        webView.setWebViewClient(new BaseWebViewClient(getOwnerActivity(), webView));
        // Loaded last, after the client is set, so the first load also passes through the client.
        webView.loadUrl(url);
    }
}
