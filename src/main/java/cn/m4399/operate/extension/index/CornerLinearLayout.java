/*
 * A LinearLayout that, when on top, clips its children's drawing to a rectangle with 8dp rounded
 * corners; setOnTop redraws so a change shows at once.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.m4399.operate.support.ResourceUtils;

/**
 * The content of a user center dialog. On top of the panel it floats, so its corners are rounded;
 * otherwise it lies flush with the screen's edge and stays square.
 */
public class CornerLinearLayout extends LinearLayout {
    /**
     * Reused on every draw and rebuilt from the current size, so the clip follows a resize.
     */
    private final Path path = new Path();
    private boolean onTop;

    public CornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTop(boolean onTop) {
        this.onTop = onTop;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (onTop) {
            // Clipping the children keeps the web page inside the rounded corners too.
            float radius = ResourceUtils.dpToPx(8f);
            path.reset();
            path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
            // The background is drawn before dispatchDraw, so only the children are clipped, not
            // the layout's own background.
            canvas.clipPath(path);
        }
        super.dispatchDraw(canvas);
    }
}
