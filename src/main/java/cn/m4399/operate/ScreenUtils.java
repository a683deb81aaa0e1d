/*
 * Reads screen geometry: the cutout of the current activity's window, through its decor view's
 * root insets, and the status bar height from the platform's dimen resource. getCutoutWidth is
 * asynchronous because the insets exist only after attachment.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * The screen's shape: its cutout (notch) and its status bar.
 */
public final class ScreenUtils {
    /** A screen without a cutout. */
    public static final int SCREEN_NORMAL = 0;
    /** A screen with a cutout (notch) in the current activity's window. */
    public static final int SCREEN_CUTOUT = 1;

    private ScreenUtils() {
    }

    /** The shape of the current activity's screen: {@link #SCREEN_NORMAL} or {@link #SCREEN_CUTOUT}. */
    public static int getScreenType() {
        // Without a current activity, the screen counts as normal.
        Activity activity = AccountManager.getInstance().getActivity();
        return activity != null && cutout(activity.getWindow().getDecorView()) != null
                ? SCREEN_CUTOUT : SCREEN_NORMAL;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's own dimen by name. An id of 0 means it was not found, and the
        // height is then 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Answers the width the cutout takes from the window's side (0 without one). The insets are
     * known once the window is attached, so the answer comes after the decor view's next layout.
     */
    public static void getCutoutWidth(Window window, final ResultCallback<Integer> callback) {
        final View decorView = window.getDecorView();
        // Posting to the decor view defers the read until the view is attached and laid out; read
        // earlier, the root insets can be null.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                DisplayCutout cutout = cutout(decorView);
                // The wider of the two sides is returned. With an 80px notch on the left and 0 on
                // the right, the answer is 80.
                int width = cutout == null ? 0 : Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
                callback.onResult(new AlResult<>(AlResult.CODE_OK, true, "", width));
            }
        });
    }

    private static DisplayCutout cutout(View decorView) {
        // DisplayCutout exists from API 28 (P); below that, there is never a cutout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        WindowInsets insets = decorView.getRootWindowInsets();
        // getRootWindowInsets is null while the view is detached, and that also reads as no
        // cutout.
        return insets == null ? null : insets.getDisplayCutout();
    }
}
