/*
 * Hosts the recording ball in an overlay Dialog. show() builds a SuspensionView and takes its
 * dialog; onCreate then places the window 8 dp from the top and starts either the landscape spin
 * or the portrait timer. Touches go through Dragger, which moves the window or, for a tap, asks
 * the view's tryStop. The answer comes back to onResult, which stops RecordManager and closes or
 * keeps the window according to its code. The tip appears in onCreate and is hidden with the
 * window.
 */
package cn.m4399.operate.video.record.sus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.video.record.container.RecordManager;

/**
 * The floating window of the recording ball, over every screen of the app while recording. A
 * drag moves it; a tap goes to the ball's tryStop, whose answer this carries out.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SuspensionDialog extends Dialog implements ResultCallback<Void> {
    /**
     * The result codes the ball answers with. onResult compares result.code() with them, and any
     * other code only shows the ended text.
     */
    private static final int CLOSE = 1;
    private static final int SAVED = 2;
    private static final int FINISH = 3;

    private final SuspensionView.SuspensionModel model;
    private final boolean landscape;
    private SuspensionView view;
    private SuspensionTip tip;

    /**
     * Package-private: only this package constructs the dialog, here through
     * SuspensionView.createDialog.
     */
    SuspensionDialog(Context context, SuspensionView.SuspensionModel model, boolean landscape) {
        // A panel floats, with no title, frame, background nor dimming.
        super(context, android.R.style.Theme_Panel);
        this.model = model;
        this.landscape = landscape;
    }

    /**
     * Floats the ball of the running recording: a timer in portrait, a spinning icon in landscape,
     * with the first-time tip.
     */
    public static void show(boolean landscape) {
        // Built on the app-wide context from AccountManager rather than on an activity.
        SuspensionView view = new SuspensionView(AccountManager.getInstance().getAppContext(), null, landscape);
        SuspensionDialog dialog = view.createDialog();
        // Must be set before show(), because show runs onCreate, which puts this view in the
        // window.
        dialog.view = view;
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(view);
        WindowManager.LayoutParams params = BubbleLayoutParams.create();
        // With TOP|START gravity, x and y are offsets from the top-left corner: x stays 0 and y
        // becomes 8 dp.
        params.y = ResourceUtils.dpToPx(8);
        getWindow().setAttributes(params);
        // Dragger consumes every touch, so the view's own click handling never runs; taps reach
        // tryStop only through Dragger.
        view.setOnTouchListener(new Dragger());

        // The save animation of landscape is the end of the ball.
        model.state.animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Any end of model.state.animatorSet closes the window, which is why SAVED below
                // doesn't dismiss by itself.
                dismiss();
            }
        });
        // Shows "00:00" before the first tick.
        model.state.text = RecordManager.getInstance().recorder.formatDuration(0);
        if (landscape) {
            view.startRotate();
        } else {
            view.reset();
        }
        // Created here, so dismiss() relies on onCreate having run first.
        tip = new SuspensionTip(getContext());
        tip.showIfFirstTime();
    }

    @Override
    public void dismiss() {
        // Hides the tip before the ball's window goes, so the two leave together.
        tip.hide();
        super.dismiss();
    }

    /** Carries out the ball's answer to a tap. */
    @Override
    public void onResult(AlResult<Void> result) {
        switch (result.code()) {
            case CLOSE:
                // CLOSE stops the recording and removes the window at once.
                RecordManager.getInstance().stop();
                dismiss();
                break;
            case SAVED:
                // The snapshot (the message) already lies beside the video, as its cover.
                RecordManager.getInstance().stop();
                break;
            case FINISH:
                // FINISH keeps the window and puts result.message() into the formatted finished
                // text.
                RecordManager.getInstance().stop();
                Toaster.show(ResourceUtils.getFormattedStringByName("m4399_record_finished", result.message()));
                break;
            default:
                // Other codes leave the recording running and only show the ended text.
                Toaster.show(ResourceUtils.getStringResId("m4399_record_ended"));
        }
    }

    /** Moves the window with the finger; a touch that stays within the slop is a tap. */
    private class Dragger implements View.OnTouchListener {
        /**
         * The distance in pixels, from the system, that a finger may move before a touch counts as
         * a drag.
         */
        private final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        private float downX, downY;
        private int startX, startY;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Computed before the switch, so on ACTION_DOWN they use the previous gesture's
            // anchor; that case ignores them.
            float dx = event.getRawX() - downX;
            float dy = event.getRawY() - downY;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Anchors on raw screen coordinates, because the window moves under the finger
                    // and view-relative coordinates would shift with it.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Sticky: once past the slop, the gesture stays a drag until the next DOWN,
                    // even if the finger comes back.
                    dragging |= Math.abs(dx) > slop || Math.abs(dy) > slop;
                    if (dragging) {
                        // Example: slop 24 px, down at (100, 200) with the window at (0, 24), move
                        // to (150, 260). dx is 50, which exceeds 24, so the window moves to (50,
                        // 84).
                        params.x = startX + (int) dx;
                        params.y = startY + (int) dy;
                        getWindow().setAttributes(params);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A drag ends wherever it was dropped. Only a touch that never left the slop
                    // is a tap, and its x within the view goes to tryStop.
                    if (!dragging) {
                        view.tryStop((int) event.getX(), SuspensionDialog.this);
                    }
                    break;
                default:
            }
            // Always consumed, so the later MOVE and UP events of the gesture keep arriving here.
            return true;
        }
    }
}
