/*
 * Starts screen recording through RecordManager and, once recording succeeds, shows the
 * SuspensionDialog ball in the game's orientation. isSupported must be checked before start on
 * older devices.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.RequiresApi;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.sus.SuspensionDialog;

/**
 * Screen recording as the user center offers it: a video of the game's screen, with a floating
 * ball to end it.
 */
public final class ScreenRecorder {
    private ScreenRecorder() {
    }

    /** MediaProjection, which captures the screen, came with Android 5.0. */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Asks the user for the screen and, once recording, floats the ball over the game.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void start(Activity activity) {
        // RecordManager asks for screen capture; the callback runs with the outcome.
        RecordManager.getInstance().start(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    // The dialog gets true for a landscape game. getConfig is null before
                    // OperateCenter.init, so this needs init to have run.
                    SuspensionDialog.show(!OperateCenter.getInstance().getConfig().isPortrait());
                } else {
                    // A refusal or failure is only logged, and no ball is shown.
                    Logger.info("Screen recording not started: %s", result.message());
                }
            }
        });
    }
}
