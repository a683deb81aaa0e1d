/*
 * Puts plain text on the system clipboard under the label "text", and checks that a group of
 * texts, such as form fields, are all filled in before use.
 */
package cn.m4399.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

/**
 * Copies text and checks texts before they are used.
 */
public final class ClipboardUtils {
    private ClipboardUtils() {
    }

    public static void copy(String text) {
        ClipboardManager cm = (ClipboardManager) AppContext.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** True when every text is non-empty. */
    public static boolean notEmpty(CharSequence[] texts) {
        for (CharSequence text : texts) {
            // Stops at the first null or zero-length text; an empty array gives true.
            if (TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }
}
