/*
 * Shows a web page in a panel fragment hosted by CornerActivity. open packs the layer type, title
 * and URL into the activity's extras, which the fragment reads back as its arguments.
 * onViewCreated sets up the title bar, the web view and the window through DialogLayoutHelper, and
 * registers the close receiver. onActivityCreated then loads the URL, and onDestroy unregisters
 * the receiver. Closing always goes through the close broadcasts, and CornerActivity hands the
 * back key to the panel.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavBarHelper;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * A web page in a panel at the screen's edge (the bottom in portrait, the side in landscape), in
 * an activity of its own over the game, laid out by {@link DialogLayoutHelper}. The panel closes
 * on the close broadcasts, which also close the dialogs opened over it.
 */
public class BaseCornerFragment extends Fragment {
    /**
     * Argument keys, prefixed with the class name so they are unlikely to clash with the
     * activity's other extras.
     */
    private static final String KEY_LAYER = "BaseCornerFragment.KEY_LAYER";
    private static final String KEY_TITLE = "BaseCornerFragment.KEY_TITLE";
    private static final String KEY_URL = "BaseCornerFragment.KEY_URL";

    /** Whether the back key closes the panel; callers set it before {@link #open}. */
    public static boolean cancelable = true;

    /**
     * Set in onViewCreated, so subclasses may configure it there, before onActivityCreated loads
     * the page.
     */
    protected AlWebView webView;
    private BroadcastReceiver closeReceiver;

    /**
     * Opens the panel in a {@link CornerActivity}.
     *
     * @param layerType the web view's layer type (View.LAYER_TYPE_...)
     * @param theme     the activity's theme
     * @param title     shown in a title bar; null: the page alone
     */
    public static void open(Activity activity, Class<? extends BaseCornerFragment> fragment, int layerType,
                            int theme, String title, String url) {
        // The extras reach the fragment as its arguments; a null title is stored as null and so
        // hides the title bar.
        AbsActivity.with(activity, CornerActivity.class).fragment(fragment).theme(theme)
                .extra(KEY_LAYER, layerType).extra(KEY_TITLE, title).extra(KEY_URL, url).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceUtils.getLayoutResId("m4399_ope_extension_corner"), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        View navBar = findView(ResourceUtils.getIdResId("m4399_ope_id_nav_bar"));
        // A missing title hides the bar; otherwise the bar's back button closes the panel through
        // the broadcasts instead of finishing the activity.
        String title = getArguments().getString(KEY_TITLE);
        if (title == null) {
            navBar.setVisibility(View.GONE);
        } else {
            new NavBarHelper(navBar).setTitle(title).setOnBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
        webView = (AlWebView) findView(ResourceUtils.getIdResId("m4399_native_webview"));
        // getInt falls back to 0, LAYER_TYPE_NONE, when the key is missing.
        webView.setLayerType(getArguments().getInt(KEY_LAYER), null);

        DialogLayoutHelper.adjustActivityLayout(activity);
        DialogLayoutHelper.setUpNavigationBar(activity.getWindow());
        DialogLayoutHelper.applyNotchMode(activity.getWindow());
        // Kept so onDestroy can unregister the receiver from the same activity.
        closeReceiver = DialogLayoutHelper.registerCloseReceiver(activity, null, "userCenter");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loaded once subclasses have set up the web view in their onViewCreated.
        webView.loadUrl(getArguments().getString(KEY_URL));
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, while getActivity still returns the host.
        DialogLayoutHelper.unregisterCloseReceiver(getActivity(), closeReceiver);
        super.onDestroy();
    }

    protected View findView(int id) {
        // Valid only once onCreateView has returned a view; before that getView returns null.
        return getView().findViewById(id);
    }

    /** Closes the panel and the dialogs over it, through the close broadcasts. */
    protected void close() {
        // Nothing is dismissed here directly: the panel and the dialogs over it close when their
        // receivers get the broadcasts.
        DialogLayoutHelper.sendCloseBroadcasts(getActivity());
    }

    /** The activity that hosts the panel. */
    protected FragmentActivity getHostActivity() {
        return getActivity();
    }

    /**
     * Called by the host on the back key: a {@link #cancelable} panel closes. The key goes no
     * further either way.
     *
     * @return true, the key is handled
     */
    public boolean onBackPressed() {
        // cancelable is static, so one setting applies to every panel opened after it.
        if (cancelable) {
            close();
        }
        return true;
    }

    /** Hosts a panel and hands it the back key. */
    public static class CornerActivity extends AbsActivity {
        @Override
        public void onBackPressed() {
            // The panel is the fragment in the content container; the cast assumes CornerActivity
            // hosts a BaseCornerFragment there.
            Fragment panel = getSupportFragmentManager().findFragmentById(android.R.id.content);
            // The base onBackPressed always returns true, so the activity's default back runs only
            // if a subclass returns false.
            if (!((BaseCornerFragment) panel).onBackPressed()) {
                super.onBackPressed();
            }
        }
    }
}
