/*
 * Makes an image view show a spinning progress. apply sets a drawable that draws a fixed
 * three-quarter arc, then rotates the whole view forever around its centre at a steady speed. The
 * arc itself never moves; the spin comes from the animation alone.
 */
package cn.m4399.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Turns an image view into a spinning circular progress: an arc in the progress colour over a
 * ring in the track colour (0: no ring).
 */
public final class ProgressStyle {
    private ProgressStyle() {
    }

    public static void apply(ImageView view, int color, int trackColor) {
        view.setImageDrawable(new Arc(color, trackColor));
        RotateAnimation spin = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn per second.
        spin.setDuration(1000);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        view.startAnimation(spin);
    }

    private static class Arc extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int color;
        private final int trackColor;

        Arc(int color, int trackColor) {
            this.color = color;
            this.trackColor = trackColor;
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void draw(Canvas canvas) {
            // The stroke is a tenth of the width, but at least 2 px: a width of 48 px gives 4.8,
            // and 12 px gives 2.
            float stroke = Math.max(2f, getBounds().width() / 10f);
            paint.setStrokeWidth(stroke);
            RectF oval = new RectF(getBounds());
            // A stroke is drawn centred on its path, so insetting by half the stroke keeps the
            // whole stroke inside the bounds.
            oval.inset(stroke / 2, stroke / 2);
            if (trackColor != 0) {
                paint.setColor(trackColor);
                canvas.drawArc(oval, 0, 360, false, paint);
            }
            paint.setColor(color);
            // Starts at -90 degrees, the top, and sweeps 270 degrees clockwise, leaving a
            // quarter-circle gap.
            canvas.drawArc(oval, -90, 270, false, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the arc leaves most of the bounds unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
