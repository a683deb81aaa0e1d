/*
 * Shows a spinning arc and a message in an SDK dialog. The static show builds and shows one in a
 * single step and returns it so it can be dismissed later. initView starts the spinner, and
 * onCreate sets the message after the base class has set the layout.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.component.progress.ProgressStyle;

/**
 * A spinning progress with a message, shown while a request runs.
 */
public class ProgressDialog extends AbsDialog {
    private final CharSequence message;

    public ProgressDialog(Activity activity, CharSequence message) {
        // Plain options, so no title is set.
        super(activity, new Options(), ResourceUtils.getLayoutResId("m4399_ope_support_dialog_progress"));
        this.message = message;
    }

    /** Shows a progress with the given message and returns it, for the caller to dismiss. */
    public static ProgressDialog show(Activity activity, int messageRes) {
        ProgressDialog dialog = new ProgressDialog(activity, ResourceUtils.getStringById(messageRes));
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here rather than in initView, which subclasses replace.
        ((TextView) findViewById(ResourceUtils.getIdResId("m4399_ope_id_tv_message"))).setText(message);
    }

    @Override
    protected void initView() {
        // A track colour of 0 draws the arc with no ring under it.
        ProgressStyle.apply(findViewById(ResourceUtils.getIdResId("m4399_id_iv_cpb")),
                ResourceUtils.getColor(ResourceUtils.getColorResId("m4399_color_progress")), 0);
    }
}
