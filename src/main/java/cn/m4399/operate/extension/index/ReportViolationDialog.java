/*
 * A user center html dialog for violation reports; the given listener is set once the parent is
 * built and runs when the dialog closes, with null meaning none.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The page where a player reports a violation, from a link of the user center.
 */
public class ReportViolationDialog extends UserCenterHtmlDialog {

    /** @param onDismiss told when the page closes; may be null */
    public ReportViolationDialog(Activity activity, DialogInterface.OnDismissListener onDismiss, String title, String url) {
        super(activity, title, url);
        setOnDismissListener(onDismiss);
    }
}
