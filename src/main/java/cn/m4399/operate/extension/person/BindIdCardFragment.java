/*
 * Opens the real-name web page in OperateActivity. show stores the callback and the orientation in
 * static fields. The new fragment reads them in onCreate to request the orientation, and onDestroy
 * reports OK once, when the activity is finishing. A second show before the first page closes
 * replaces both fields.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The real-name (id card) page, in the orientation asked for; the callback hears OK when it
 * closes.
 */
public class BindIdCardFragment extends HtmlFragment {
    /** One page at a time; the callback can't travel in the intent. */
    private static ResultCallback<Void> callback;
    /**
     * Read only in onCreate; any value other than 0 or 1 leaves the activity's orientation as it
     * is.
     */
    private static int orientation;

    /**
     * @param closable    true: under a title bar whose back closes it, false: the page alone
     * @param orientation 0: landscape, 1: portrait, -1: the activity's own
     * @param title       null: the default title
     */
    public static void show(Activity host, boolean closable, int orientation, String title,
                            String url, ResultCallback<Void> callback) {
        BindIdCardFragment.callback = callback;
        BindIdCardFragment.orientation = orientation;
        HtmlFragment.Builder builder = HtmlFragment.builder().fragment(BindIdCardFragment.class)
                .style(closable ? 0 : 1).url(url);
        if (title != null) {
            builder.title(title);
        } else {
            builder.title(ResourceUtils.getStringResId("m4399_ope_bind_id_card_title"));
        }
        builder.start(host, OperateActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (orientation == 0) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A destroy during recreation, such as a rotation, leaves the activity not finishing, so
        // the callback waits for the real close; clearing it makes the report fire only once.
        if (callback != null && getActivity().isFinishing()) {
            callback.onResult(AlResult.OK);
            callback = null;
        }
    }
}
