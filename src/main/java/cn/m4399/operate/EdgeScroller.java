/*
 * Animates the floating button to the nearest screen edge and, after an idle delay, tucks half of
 * it past that edge at reduced opacity. snapToEdge() picks the edge and records it in direction.
 * startScroll() arms the Scroller and posts run(), which re-posts itself each frame and moves the
 * view by the delta since the previous frame. When a snap ends, run() schedules performHide(),
 * which reuses direction; the scrolling flag tells run() whether the scroll that just ended was a
 * snap or a hide.
 */
package cn.m4399.operate;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

/**
 * Scroller for floating button to compute scroll offset. This will sent all scroll operation to the
 * last message queue of the thread of floating window.
 *
 */
class EdgeScroller implements Runnable {
    private static final int IDLE_DELAY_MS = 3000;
    private static final int MIN_DURATION = 100;

    final private FloatView view;
    final private OnHideListener listener;

    /**
     * Last Scroller position already applied to the view; the Scroller runs in offsets from 0,0,
     * so run() moves by the difference and startScroll() zeroes these.
     */
    private int lastX;
    private int lastY;
    /**
     * True while the current scroll is a snap; performHide() clears it right after starting its
     * own scroll.
     */
    private boolean scrolling;

    // Whether a scroll has been started since the last reset.
    private boolean active;
    // 1: horizontal swipe left. 2: horizontal swipe right. 3: vertical swipe
    // top. 4: vertical swipe bottom.
    private int direction = 1; // left is default

    private final Scroller scroller;
    /**
     * Kept as one instance so removeCallbacks can cancel a pending hide.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            performHide();
        }
    };

    EdgeScroller(FloatView view, OnHideListener listener) {
        this.listener = listener;
        scroller = new Scroller(view.getContext(), new AccelerateDecelerateInterpolator());
        this.view = view;
    }

    private void scheduleAutoHide() {
        stopScroll();
        view.postDelayed(hideRunnable, IDLE_DELAY_MS);
    }

    void snapToEdge() {
        // Compute the destination to scroll to.
        view.setDragEnabled(false);

        // Half the button size, so curY + snapSpace is the button's vertical centre.
        int snapSpace = view.getButtonSize() / 2;
        int curX = view.getPosX();
        int curY = view.getPosY();
        int maxX = view.getAreaWidth();
        int maxY = view.getAreaHeight();

        // To top side
        if (curY + snapSpace < maxY / 6) {
            // Top edge when the centre lies in the top sixth: with maxY 1200 and a 100 px button,
            // curY 120 gives 170 < 200, so it scrolls up by 120 and x is clamped into 0..maxX-100.
            direction = 3;
            int offsetX = 0;

            if (curX < 0) {
                offsetX = -curX;
            } else if (curX > maxX - snapSpace * 2) {
                offsetX = maxX - snapSpace * 2 - curX;
            }
            startScroll(offsetX, -curY, durationFor(curY));
        }
        // To bottom side
        else if (curY + snapSpace > maxY * 5 / 6) {
            // Bottom edge when the centre is below five sixths; the target y of maxY minus the
            // button size keeps the whole button on screen.
            direction = 4;
            int offsetX = 0;

            if (curX < 0) {
                offsetX = -curX;
            } else if (curX > maxX - snapSpace * 2) {
                offsetX = maxX - snapSpace * 2 - curX;
            }
            int destY = maxY - snapSpace * 2;
            startScroll(offsetX, destY - curY, durationFor(maxY - curY));
        }
        // horizontal swipe anyway
        else {
            // Otherwise the half of the width holding curX picks the left edge (x = 0) or the
            // right one (x = maxX minus the button size).
            if (curX < maxX / 2) {
                direction = 1;
                startScroll(-curX, 0, durationFor(curX));
            } else {
                direction = 2;
                startScroll(maxX - snapSpace * 2 - curX, 0, durationFor(maxX - curX));
            }
        }
    }

    /**
     * The scroller will stop creeping, and the floating button will be fixed to the
     * current position
     */
    void stopScroll() {
        view.removeCallbacks(hideRunnable);
        scroller.forceFinished(true);
        view.removeCallbacks(this);
    }

    /**
     * The scroller will stop creeping and reset its state
     */
    void reset() {
        stopScroll();
        view.removeCallbacks(hideRunnable);
        active = false;
    }

    @Override
    public void run() {
        if (this.scroller.computeScrollOffset()) {
            final int x = scroller.getCurrX();
            final int y = scroller.getCurrY();

            view.moveBy(x - lastX, y - lastY);

            // Do next scroll when finished current
            view.post(this);
            lastX = x;
            lastY = y;
        } else {
            view.removeCallbacks(this);
            // Only the end of a snap starts the idle timer and notifies the listener; the end of a
            // hide skips both, so the button is tucked once and dragging is re-enabled instead.
            if (scrolling) {
                scheduleAutoHide();
                listener.onHidden();
            }
            view.onScrollEnd();
            if (!scrolling) view.setDragEnabled(true);
        }
    }

    private int durationFor(int distance) {
        // About 250 ms per 800 px with a 100 ms floor: 1600 px gives 500 ms, while 200 px gives
        // 62.5 and so 100.
        return (int) Math.max((Math.abs(distance) * 1.0F / 800.0F * 250.0F), MIN_DURATION);
    }

    private void startScroll(int destX, int destY, int duration) {
        if (!active) {
            active = true;
        }
        // Cancels any running scroll and pending hide before restarting, so only one animation
        // drives the view at a time.
        stopScroll();
        scroller.startScroll(0, 0, destX, destY, duration);
        view.post(this);
        lastX = 0;
        lastY = 0;
        scrolling = true;
    }

    private void performHide() {
        int alpha = 178;
        view.setOpacity(alpha);
        int halfWidth = view.getButtonSize() / 2;
        // Moves half the button past the edge chosen by the last snap; with a 100 px button at the
        // right edge it slides 50 px right. A direction outside 1..4 moves nothing.
        switch (direction) {
            case 1:
                startScroll(-halfWidth, 0, MIN_DURATION);
                break;
            case 2:
                startScroll(halfWidth, 0, MIN_DURATION);
                break;
            case 3:
                startScroll(0, -halfWidth, MIN_DURATION);
                break;
            case 4:
                startScroll(0, halfWidth, MIN_DURATION);
                break;
        }
        // Must come after startScroll(), which sets scrolling to true.
        scrolling = false;
    }

    /**
     * Notified when a snap scroll of the {@code EdgeScroller} finishes and auto-hide is scheduled
     */
    interface OnHideListener {
        void onHidden();
    }
}
