/*
 * Decides where each link a page follows goes. The interceptors are asked in the order given;
 * after that, web links stay in the web view and everything else is started as a view intent.
 */
package cn.m4399.operate.support.component.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.support.Logger;

/**
 * The SDK's pages' client: enables their scripts, hands links to the interceptors first, loads
 * http(s) links in place and sends the others (app schemes) to the app that opens them.
 */
public class BaseWebViewClient extends WebViewClient {
    private final Activity activity;
    private final UrlInterceptor[] interceptors;

    public BaseWebViewClient(Activity activity, WebView webView, UrlInterceptor... interceptors) {
        this.activity = activity;
        this.interceptors = interceptors;
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (interceptors != null) {
            for (UrlInterceptor interceptor : interceptors) {
                if (interceptor.shouldIntercept(url)) {
                    // The first interceptor that claims the link decides alone; later interceptors
                    // are not asked.
                    return interceptor.handle(view, url);
                }
            }
        }
        if (url.startsWith("http:") || url.startsWith("https:")) {
            // Returning false lets the web view load the link itself.
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Logger.warn("No app opens %s: %s", url, e);
        }
        // Returns true even when no app opened the link, so the web view never tries to load a
        // custom scheme itself.
        return true;
    }
}
