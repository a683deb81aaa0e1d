/*
 * Moves the button by offsetting its view during a drag, and on release EdgeScroller takes over to
 * snap it to an edge. onScrollEnd then copies the position reached into the layout margins, so a
 * later layout keeps it. The area's size is read from the parent view on every call. Dragging can
 * be switched off, and then touches fall through to the views beneath.
 */
package cn.m4399.operate;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The floating button: a square view the player drags within its parent (the area), which
 * {@link EdgeScroller} snaps to the area's edges. While it moves, it is offset in place; the
 * position is written to its layout params when a scroll ends.
 */
public class FloatView extends ImageView {
    private final int buttonSize;
    private final EdgeScroller scroller;
    private boolean dragEnabled = true;
    private float lastX;
    private float lastY;

    public FloatView(Context context, int buttonSize) {
        super(context);
        this.buttonSize = buttonSize;
        // The button has nothing more to do once it hides half.
        scroller = new EdgeScroller(this, () -> { });
        // Top-left gravity makes the margins absolute offsets from the parent's corner, which
        // onScrollEnd relies on.
        setLayoutParams(new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.LEFT | Gravity.TOP));
    }

    int getButtonSize() {
        return buttonSize;
    }

    int getPosX() {
        // Reports the current left edge, which includes the offsets of a drag in progress.
        return getLeft();
    }

    int getPosY() {
        return getTop();
    }

    int getAreaWidth() {
        return ((View) getParent()).getWidth();
    }

    int getAreaHeight() {
        return ((View) getParent()).getHeight();
    }

    void moveBy(int dx, int dy) {
        offsetLeftAndRight(dx);
        offsetTopAndBottom(dy);
    }

    /** Keeps the position the scroll reached, which the next layout would undo otherwise. */
    void onScrollEnd() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.leftMargin = getLeft();
        lp.topMargin = getTop();
        setLayoutParams(lp);
    }

    void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /** @param alpha 0 (invisible) to 255 (opaque) */
    void setOpacity(int alpha) {
        // e.g. an alpha of 128 gives about half opacity.
        setAlpha(alpha / 255f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragEnabled) {
            // Returning false lets the parent or the views beneath handle the touch.
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Keeps what was not moved, so a drag in fractional steps is not lost.
            int dx = (int) (event.getRawX() - lastX);
            int dy = (int) (event.getRawY() - lastY);
            moveBy(dx, dy);
            // Advances only by the whole pixels moved; e.g. raw x going from 100.0 to 102.7 moves
            // 2 and leaves lastX at 102.0, so the remaining 0.7 counts toward the next move.
            lastX += dx;
            lastY += dy;
            // Returns early so the anchor is not reset to the raw coordinate, which would drop the
            // fraction kept above.
            return true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Only a lifted finger snaps; a cancelled gesture does not.
            scroller.snapToEdge();
        }
        // On down and up the anchor resets to the finger's raw position, which becomes the origin
        // of the next drag.
        lastX = event.getRawX();
        lastY = event.getRawY();
        return true;
    }
}
