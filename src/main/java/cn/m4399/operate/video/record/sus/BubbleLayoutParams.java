/*
 * Builds a new WindowManager.LayoutParams on each call, so every window gets its own object and
 * can change its x and y without affecting the others.
 */
package cn.m4399.operate.video.record.sus;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Window parameters of the recording ball and its tip: floating over every screen of the app,
 * sized to their content and placed from the top-left corner, leaving the keyboard and the
 * touches around them to the game.
 */
final class BubbleLayoutParams {
    private BubbleLayoutParams() {
    }

    @SuppressWarnings("deprecation")
    static WindowManager.LayoutParams create() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // From Android 8.0 on, an app's overlay windows must use TYPE_APPLICATION_OVERLAY;
        // TYPE_PHONE serves older versions.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // NOT_FOCUSABLE keeps key input with the window behind. NOT_TOUCH_MODAL passes touches
        // outside this window's bounds on to the windows below.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.START;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return params;
    }
}
