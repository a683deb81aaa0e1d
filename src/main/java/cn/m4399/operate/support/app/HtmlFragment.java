/*
 * Opens a URL in a web view inside a host activity. Builder gathers the title, URL, style and
 * fragment class, and start passes them to AbsActivity.Starter as extras, which the host hands to
 * the fragment as its arguments. onViewCreated reads them back, sets up or hides the navigation
 * bar, gives the web view the SDK's client and loads the URL. Subclasses can be started through
 * the same builder and reach the page through webView and url().
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.component.webview.BaseWebViewClient;

/**
 * A web page in an {@link AbsActivity}. Style 0 shows the navigation bar with the title, style 1
 * the page alone.
 */
public class HtmlFragment extends Fragment {
    private static final String KEY_TITLE = "HtmlFragment.KEY_TITLE";
    private static final String KEY_URL = "HtmlFragment.KEY_URL";
    private static final String KEY_STYLE = "HtmlFragment.KEY_STYLE";

    /** The page's web view, found once the view is created. */
    protected WebView webView;

    public static Builder builder() {
        return new Builder();
    }

    /** The URL the fragment was opened with. */
    protected String url() {
        // Read from the arguments on every call; null if the builder was given no URL.
        return getArguments().getString(KEY_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceUtils.getLayoutResId("m4399_ope_support_fragment_html"), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        View navBar = view.findViewById(ResourceUtils.getIdResId("m4399_ope_id_nav_bar"));
        // A missing style reads as 0, so the bar is shown unless a non-zero style was given.
        if (args.getInt(KEY_STYLE) == 0) {
            new NavBarHelper(navBar).setTitle(args.getString(KEY_TITLE))
                    .setOnBackListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Back closes the whole host activity; it does not step back through
                            // the page history.
                            getActivity().finish();
                        }
                    });
        } else {
            navBar.setVisibility(View.GONE);
        }
        webView = view.findViewById(ResourceUtils.getIdResId("m4399_native_webview"));
        // The client turns on JavaScript and sends links that are not http(s) to other apps.
        webView.setWebViewClient(new BaseWebViewClient(getActivity(), webView));
        webView.loadUrl(url());
    }

    /** The page to open: which fragment, its title, URL and style. */
    public static class Builder {
        private Class<?> fragment = HtmlFragment.class;
        private String title;
        private String url;
        private int style;

        public Builder fragment(Class<?> fragmentClass) {
            fragment = fragmentClass;
            return this;
        }

        public Builder title(CharSequence title) {
            // The title is kept as a plain String because the arguments store only strings, so
            // styled text loses its spans.
            this.title = title == null ? null : title.toString();
            return this;
        }

        public Builder title(int titleRes) {
            return title(ResourceUtils.getStringById(titleRes));
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder style(int style) {
            this.style = style;
            return this;
        }

        public void start(Activity activity, Class<? extends AbsActivity> host) {
            AbsActivity.with(activity, host).fragment(fragment)
                    .extra(KEY_TITLE, title).extra(KEY_URL, url).extra(KEY_STYLE, style).start();
        }
    }
}
