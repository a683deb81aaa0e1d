/*
 * Shows a progress dialog configured by a ProgressModel. It dims the background and starts the
 * shared touch tracker, feeding it every touch. When duration is non-zero, a TimeMachine reports
 * OK to the callback once the listener's target is reached. dismiss waits 800 ms before stopping
 * the timer and closing the dialog.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.ProgressModel;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.progress.ProgressStyle;

class LoadingDialog extends ProgressDialog {
    private ImageView progressView;
    private final ProgressModel config;
    private TimeMachine timer;
    private TimeMachine.Listener timerListener;

    LoadingDialog(final Activity activity,
                  final ProgressModel config,
                  final ResultCallback<Void> callback) {
        super(activity, config.message);
        this.config = config;
        startTimer(callback);
    }

    private void stopTimer() {
        // Both fields are cleared afterwards, so repeated calls, from the target being reached and
        // from dismiss, are no-ops.
        if (timer == null || timerListener == null) {
            return;
        }
        timer.stop();
        timer.removeListener(timerListener);
        timer = null;
        timerListener = null;
    }

    @Override
    public void dismiss() {
        // A no-argument Handler binds to the calling thread's looper, so dismiss must be called on
        // a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopTimer();
                // Qualified super call so the base dismiss runs rather than this override again.
                LoadingDialog.super.dismiss();
            }
        }, 800);
    }

    @Override
    protected void initView() {
        progressView = findViewById(ResourceUtils.getIdResId("m4399_id_iv_cpb"));
        setDimAmount(config.dimAmount);
        AccountManager.getInstance().getTouchTracker().start();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        AccountManager.getInstance().getTouchTracker().onTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        int color = ResourceUtils.getColor(ResourceUtils.getColorResId("m4399_color_progress"));
        // Uses progressView found in initView and reapplies the colour each time focus changes.
        ProgressStyle.apply(progressView, color, 0);
    }

    // 背景变暗程度（0.0 - 1.0）
    private void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = dimAmount;
        // The attributes must be set back on the window for the new dim amount to apply.
        window.setAttributes(lp);
    }

    private void startTimer(final ResultCallback<Void> callback) {
        // This runs from the constructor. With duration 0, no timer starts and the callback is
        // never called.
        if (timer != null || config.duration == 0) {
            return;
        }
        timer = new TimeMachine(1L);
        timerListener = new TimeMachine.Listener(config.duration) {
            @Override
            public void onTick(boolean started, long period, long current, long total) {
                if (current >= target) {
                    // The timer is stopped and detached before OK is reported.
                    stopTimer();
                    callback.onResult(AlResult.OK);
                }
            }
        };
        timer.addListener(timerListener);
        timer.start();
    }
}
