/*
 * Extends the platform web view with two named entry points: exposing a Java object's annotated
 * methods to page scripts, and running a script in the loaded page through a javascript: URL.
 */
package cn.m4399.operate.support.component.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the SDK's panels, with the two calls between the SDK and a page's scripts.
 */
public class AlWebView extends WebView {
    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Makes the object's @JavascriptInterface methods callable from the page as window.name. */
    public void addJsInterface(Object object, String name) {
        addJavascriptInterface(object, name);
    }

    /** Runs a script ("javascript:...") in the page that is loaded. */
    public void loadJavascript(String script) {
        loadUrl(script);
    }
}
