/*
 * Lets code claim a page's links: shouldIntercept picks which links, and handle then deals with
 * each link the client passes on.
 */
package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

/**
 * Takes over the links it recognises before the web view loads them.
 */
public interface UrlInterceptor {
    boolean shouldIntercept(String url);

    /**
     * Handles an intercepted link. The answer is shouldOverrideUrlLoading's: false lets the web
     * view load the link as well.
     */
    boolean handle(WebView view, String url);
}
