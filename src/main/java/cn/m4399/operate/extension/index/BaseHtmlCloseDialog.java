/*
 * Shows a web page in a dialog laid over the user center panel or in its place. onCreate inflates
 * the corner layout and calls initViews. initViews sizes the window through DialogLayoutHelper and
 * HtmlDialogHelper, then loads the URL with any link handlers a subclass supplies. While the
 * dialog is started, two receivers sit on the owner activity: one dismisses it with the panel, the
 * other on the html dialogs' close broadcast. onStop removes both.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.component.webview.BaseWebViewClient;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * A web page in a dialog over the user center's panel, laid out by {@link DialogLayoutHelper} and
 * {@link HtmlDialogHelper}. It closes with the panel (the vice close broadcast) and on the html
 * dialogs' close broadcast, which its navigation bar's tool sends.
 */
public abstract class BaseHtmlCloseDialog extends Dialog {
    /**
     * Read in initViews, both for the window and for the corner layout.
     */
    private final boolean onTop;
    private final String url;
    private final int layerType;
    /** Whether the close buttons show; hidden ones still close. */
    protected boolean showClose = true;
    /** The dialog's content, set in onCreate. */
    protected View rootView;
    /**
     * Both receivers are created in onStart and unregistered in onStop, so a dialog hidden and
     * shown again registers a fresh pair.
     */
    private BroadcastReceiver closeReceiver;
    private BroadcastReceiver htmlCloseReceiver;

    /**
     * @param onTop     true: over the panel, which still takes touches outside the dialog;
     *                  false: in the panel's place
     * @param layerType the web view's layer type (View.LAYER_TYPE_...)
     */
    protected BaseHtmlCloseDialog(Activity activity, boolean onTop, String url, int layerType) {
        super(activity, ResourceUtils.getStyleResId("m4399.Operate.Theme.Dialog"));
        // Set here so getOwnerActivity returns this activity for the web client and the receivers.
        setOwnerActivity(activity);
        this.onTop = onTop;
        this.url = url;
        this.layerType = layerType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent; setContentView then places it in the dialog's window.
        rootView = getLayoutInflater().inflate(ResourceUtils.getLayoutResId("m4399_ope_extension_corner"), null);
        setContentView(rootView);
        initViews();
    }

    /** Lays out the dialog and loads the page; subclasses fill the navigation bar. */
    protected void initViews() {
        Activity owner = getOwnerActivity();
        // showClose is read here, so subclasses must set it in their constructors, before show
        // runs onCreate.
        DialogLayoutHelper.setUpDialogWindow(this, onTop, showClose);
        DialogLayoutHelper.layoutDialog(this);
        DialogLayoutHelper.setUpNavigationBar(getWindow());
        DialogLayoutHelper.applyNotchMode(getWindow());
        HtmlDialogHelper.setUpCornerLayout(owner, rootView, onTop);

        WebView webView = findViewById(ResourceUtils.getIdResId("m4399_native_webview"));
        webView.setLayerType(layerType, null);
        // createUrlInterceptors is called once per onCreate; null means the client gets no
        // handlers.
        webView.setWebViewClient(new BaseWebViewClient(owner, webView, createUrlInterceptors()));
        webView.loadUrl(url);
    }

    /** The page's link handlers, asked before the web view loads a link; null for none. */
    protected UrlInterceptor[] createUrlInterceptors() {
        return null;
    }

    /** The navigation bar's tool closes every html dialog and the panel. */
    protected void onNavToolClick() {
        HtmlDialogHelper.sendHtmlDialogCloseBroadcast(getOwnerActivity());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Activity owner = getOwnerActivity();
        // The "vice" receiver is handed this dialog, which it closes along with the panel.
        closeReceiver = DialogLayoutHelper.registerCloseReceiver(owner, this, "vice");
        htmlCloseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dismiss();
            }
        };
        owner.registerReceiver(htmlCloseReceiver, HtmlDialogHelper.buildHtmlDialogCloseFilter());
    }

    @Override
    protected void onStop() {
        DialogLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), closeReceiver);
        // Both receivers were registered on the owner activity, so both are removed from it.
        DialogLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), htmlCloseReceiver);
        super.onStop();
    }
}
