/*
 * Draws the floating recording control as a rounded pill and handles taps that stop or save a
 * recording. In portrait it shows the elapsed time, which a background ticker updates each second,
 * beside a run or stop icon. In landscape it shows a menu icon and a rotating bitmap, and a save
 * plays a three-step progress, expand and hint animation. Sizes, icons, text and reusable draw
 * objects live in a SuspensionModel that createDialog builds and shares with SuspensionDialog.
 * ObjectAnimators drive the view through the reflective setters, and tryStop sets the finished and
 * locked flags that decide what onDraw paints.
 */
package cn.m4399.operate.video.record.sus;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.m4399.operate.StatReporter;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.video.record.container.RecordManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 悬浮窗图标
 *
 */

@SuppressLint("ViewConstructor")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class SuspensionView extends View {
    private final Paint textPaint;
    private final boolean landscape;
    private SuspensionModel model;
    private ScheduledExecutorService ticker;
    /**
     * Set once a stop is accepted: in portrait it replaces the time with icons and narrows the
     * width, and in landscape it switches drawContent to the finish frames.
     */
    private boolean finished;

    // 旋转
    private ObjectAnimator rotateAnimator;
    /**
     * Set while the landscape finish animation runs so tryStop ignores taps; only startRotate
     * clears it.
     */
    private boolean locked;

    // 时间
    private int elapsedSeconds = 0;
    /**
     * Lets the widening relayout for time text longer than five characters happen only once per
     * reset.
     */
    private boolean sizeFixed;

    // 绘制
    private float lastRotation;
    /**
     * rotation is the angle the animator last set; lastRotation is the angle at the last redraw,
     * used by setRotate to throttle invalidation.
     */
    private float rotation;
    private float scale;
    /**
     * expand is the hint growth in px, with -1 as the end marker; progress runs from 0 to 101, and
     * both 0 and 101 hide the ring.
     */
    private float expand;
    private int progress;

    SuspensionView(Context context, SuspensionModel model, boolean landscape) {
        super(context);
        this.landscape = landscape;
        this.model = model;
        // One paint serves every fill, stroke and text, so each draw routine sets its style,
        // colour and size before drawing.
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFFFFFFFF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int currentIconId = 0;
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(getResources()
                .getColor(ResourceUtils.getColorResId("m4399_ope_record_rect_bg")));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SuspensionModel.Layout layout = model.layout;
            // The background spans padding..width by padding..height while the view measures
            // width+padding by height+padding, leaving a padding margin on every side.
            canvas.drawRoundRect(layout.padding, layout.padding,
                    layout.width, layout.height, layout.cornerRadius, layout.cornerRadius, textPaint);
        }

        if (landscape) {
            model.state.icons[2].draw(canvas);
            drawContent(canvas);
        } else {
            if (finished) {
                currentIconId = 1;
                model.state.icons[2].draw(canvas);
            } else {
                textPaint.getFontMetrics(model.state.fontMetrics);
                textPaint.setColor(0xffffffff);
                textPaint.setTextSize(model.layout.textSize);
                // tBaseline is the midpoint of ascent and descent; with ascent -11 and descent 3
                // it is 3 + (-14)/2 = -4, so drawing at yText + 4 centres the glyphs on yText.
                float tBaseline = model.state.fontMetrics.descent
                        + (model.state.fontMetrics.ascent - model.state.fontMetrics.descent) / 2;
                if (elapsedSeconds == 1) {
                    invalidate();
                }
                String time = model.state.text;
                // Text longer than five characters moves right to 31dp to fit the wider 84dp width
                // that onMeasure gives it.
                int xText = time.length() > 5 ? ResourceUtils.dpToPx(31) : ResourceUtils.dpToPx(26);
                // Half the measured height is the pill's vertical centre; with height 36dp and
                // padding 4dp that is 20dp.
                int yText = (model.layout.height + model.layout.padding) >> 1;
                canvas.drawText(time, xText, yText - tBaseline, textPaint);
                // In dp, with width 74, iconSize 28, padding 4 and height 36, this gives left 46,
                // top 8, right 70, bottom 32: a 24dp square at the right end.
                model.state.icons[0].setBounds(model.layout.width - model.layout.iconSize,
                        (model.layout.height - model.layout.iconSize) / 2 + model.layout.padding,
                        model.layout.width - model.layout.padding,
                        (model.layout.height + model.layout.iconSize) / 2);
            }
            // Draws icons[1] once finished, otherwise icons[0].
            model.state.icons[currentIconId].draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming specs are ignored. Landscape and finished use 68dp; portrait uses maxWidth
        // (84dp) for text longer than five characters, else 74dp. Padding is then added, so short
        // portrait text measures 78 by 40 dp.
        if (finished || landscape) {
            model.layout.width = ResourceUtils.dpToPx(68);
        } else {
            model.layout.width = model.state.text.length() > 5 ? model.layout.maxWidth : ResourceUtils.dpToPx(74);
        }

        setMeasuredDimension(model.layout.width + model.layout.padding, model.layout.height + model.layout.padding);
    }

    @Keep
    public void setExpand(float expand) {
        this.expand = expand;

        if (expand == -1) {
            finished = false;
            rotateAnimator.cancel();
        }

        invalidate();
    }

    @Keep
    public void setProgress(int progress) {
        this.progress = progress;

        invalidate();
    }

    @Keep
    public void setRotate(float rotation) {
        this.rotation = rotation;
        // Redraws only after the angle moves more than 20 degrees past the last drawn one, at 0,
        // and while the last drawn angle is at or above 335, so the wrap to 0 is caught. From 100,
        // a value of 115 draws nothing, while 121 redraws and becomes the new mark.
        if (rotation == 0 || lastRotation <= 0 || lastRotation >= 335 || (lastRotation + 20) < rotation) {
            lastRotation = rotation;
            invalidate();
        }
    }

    @Keep
    public void setScale(float scale) {
        this.scale = scale;

        invalidate();
    }

    // ---------------------------
    //         Animations
    // ---------------------------

    private void playFinishAnimation() {
        // Each step lasts one second, in order: progress 0 to 101 for the ring, scale 0 to
        // iconBounds.bottom for the expanding fill, then expand 0 to padding and on to -1, which
        // setExpand treats as the end.
        model.state.animatorSet.playSequentially(
                ObjectAnimator.ofInt(this, "progress", 0, 101).setDuration(1000),
                ObjectAnimator.ofFloat(this, "scale", 0, model.layout.iconBounds.bottom).setDuration(1000),
                ObjectAnimator.ofFloat(this, "expand", 0, model.layout.padding, -1).setDuration(1000)
        );
        model.state.animatorSet.start();
    }

    // ---------------------------
    //         Utils and init
    // ---------------------------

    public void reset() {
        // Restarts the clock at zero and allows the wide relayout again; startTicker replaces any
        // running ticker.
        finished = false;
        elapsedSeconds = 0;
        sizeFixed = false;

        requestLayout();
        startTicker();
    }

    public void startRotate() {
        locked = false;
        // Property "rotate" maps to setRotate; one linear turn takes 2 seconds and repeats until
        // setExpand(-1) or a left-half landscape tap cancels it.
        rotateAnimator = ObjectAnimator.ofFloat(this, "rotate", 0, 360).setDuration(2000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.start();
    }

    public void startTicker() {
        // Only one ticker runs at a time; the previous executor is stopped before a new one is
        // made.
        if (ticker != null) {
            ticker.shutdownNow();
        }
        ticker = Executors.newSingleThreadScheduledExecutor();
        // The first tick runs at once, then every second. It runs on the executor thread, which is
        // why it calls postInvalidate and passes requestLayout through RecordManager.postDelayed.
        ticker.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Formatted before the increment, so the tick at second n shows n seconds.
                model.state.text = RecordManager.getInstance().recorder.formatDuration(elapsedSeconds * 1000L);
                if (model.state.text.length() > 5 && !sizeFixed) {
                    // Need relayout
                    RecordManager.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestLayout();
                            sizeFixed = true;
                        }
                    }, 0);
                }
                elapsedSeconds += 1;

                // Once finished, time changes no longer trigger redraws.
                if (!finished) {
                    postInvalidate();
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The ball leaves with its window, so its ticker stops too.
        if (ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
    }

    // ---------------------------
    //         Draw methods
    // ---------------------------

    private void drawContent(Canvas canvas) {
        if (finished) {
            drawProgress(canvas);
            drawExpandRing(canvas);
            drawSaveHint(canvas);
        } else {
            drawRotatingIcon(canvas);
        }
    }

    private void drawSaveHint(Canvas canvas) {
        // Nothing is drawn before the last animation step starts (0) or after it ends (-1).
        if (expand == 0 || expand == -1) {
            return;
        }

        // When the expand step starts, scale still holds the previous step's end value; zeroing it
        // here makes drawExpandRing skip from the next frame on.
        if (scale == model.layout.iconBounds.bottom) {
            scale = 0;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(getResources().getColor(
                    ResourceUtils.getColorResId("m4399_color_primary")));
            SuspensionModel.Layout layout = model.layout;
            // The fill grows by expand px on every side, and the text size grows by the same
            // amount, up to padding.
            canvas.drawRoundRect(layout.padding - expand, layout.padding - expand,
                    layout.width + expand, layout.height + expand, layout.cornerRadius, layout.cornerRadius,
                    textPaint);
        }
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(model.layout.textSize + expand);
        textPaint.getFontMetrics(model.state.fontMetrics);
        float tBaseline =
                model.state.fontMetrics.descent
                        + (model.state.fontMetrics.ascent - model.state.fontMetrics.descent) / 2;

        String text = ResourceUtils.getStringById(
                ResourceUtils.getStringResId("m4399_record_suspension_dialog_anim_save"));
        canvas.drawText(text,
                (model.layout.width + model.layout.padding) >> 1,
                ((model.layout.height + model.layout.padding) >> 1) - tBaseline, textPaint);
    }

    /**
     * 画进度圈圈
     */
    private void drawProgress(Canvas canvas) {
        // 0 is before and 101 after the progress step, so the ring shows only for values 1 to 100.
        if (progress == 0 || progress == 101) {
            return;
        }

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(ResourceUtils.dpToPx(2));
        textPaint.setColor(
                getResources().getColor(ResourceUtils.getColorResId("m4399_color_primary")));

        // ringBounds is 32dp wide, so the radius is 16dp; the disc centres on ringBounds.left +
        // radius and the pill's vertical centre.
        int radius = (int) ((model.layout.ringBounds.right - model.layout.ringBounds.left) / 2);
        canvas.drawCircle(model.layout.ringBounds.left + radius,
                (model.layout.height + model.layout.padding) >> 1,
                radius, textPaint);

        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(
                getResources().getColor(ResourceUtils.getColorResId("m4399_ope_color_ffffff")));
        // Android angles run clockwise from 3 o'clock, so 90 starts the arc at the bottom;
        // progress 50 sweeps 180 degrees.
        canvas.drawArc(model.layout.ringBounds, 90, progress * 360F / 100, false, textPaint);
        /*
         * 绘制进度文字
         */
        String progressStr = progress * 100 / 100 + "%";
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(0);
        // iconScale is px per sp, so this is a 9sp label.
        textPaint.setTextSize(9 * model.layout.iconScale);

        textPaint.getFontMetrics(model.state.fontMetrics);
        float tBaseline =
                model.state.fontMetrics.descent
                        + (model.state.fontMetrics.ascent - model.state.fontMetrics.descent) / 2;
        canvas.drawText(progressStr,
                model.layout.ringBounds.left + radius,
                model.layout.ringBounds.top + radius - tBaseline, textPaint);
    }

    private void drawRotatingIcon(Canvas canvas) {
        // setRotate replaces the previous matrix, so translations never pile up across frames; the
        // pivot uses half the bitmap width for both axes.
        model.state.matrix.setRotate(rotation, model.layout.center, model.layout.center);
        model.state.matrix.postTranslate(model.layout.rotateBounds.left, model.layout.rotateBounds.top);
        canvas.drawBitmap(model.state.bitmap, model.state.matrix, null);
    }

    private void drawExpandRing(Canvas canvas) {
        if (scale == 0) {
            return;
        }
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(getResources().getColor(
                ResourceUtils.getColorResId("m4399_color_primary")));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Extends the fill leftward from the ring by scale px while its right edge stays
            // fixed.
            canvas.drawRoundRect(model.layout.ringBounds.left - scale,
                    model.layout.ringBounds.top,
                    model.layout.ringBounds.right,
                    model.layout.ringBounds.bottom,
                    model.layout.cornerRadius,
                    model.layout.cornerRadius,
                    textPaint);
        }
    }

    public SuspensionDialog createDialog() {
        Context context = AccountManager.getInstance().getAppContext();
        // One sp in px, so text sizes follow the user's font scale.
        float scaledDensity = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 1f, context.getResources().getDisplayMetrics());
        // Replaces the constructor's model; the returned dialog gets this same object, so size
        // changes made here and in onMeasure reach both.
        model = new SuspensionModel();
        model.layout.iconScale = scaledDensity;

        model.layout.textSize = model.layout.iconScale * 12;
        textPaint.setTextSize(model.layout.textSize);

        model.layout.width = ResourceUtils.dpToPx(74);
        model.layout.height = ResourceUtils.dpToPx(36);
        model.layout.cornerRadius = ResourceUtils.dpToPx(24);
        model.layout.iconSize = ResourceUtils.dpToPx(28);
        model.layout.padding = ResourceUtils.dpToPx(4);

        model.layout.iconBounds = new Rect(
                ResourceUtils.dpToPx(10),
                ResourceUtils.dpToPx(8),
                ResourceUtils.dpToPx(34),
                ResourceUtils.dpToPx(32));
        model.layout.rotateBounds = new Rect(
                ResourceUtils.dpToPx(40),
                ResourceUtils.dpToPx(8),
                ResourceUtils.dpToPx(64),
                ResourceUtils.dpToPx(32));
        model.layout.ringBounds = new RectF(new Rect(
                ResourceUtils.dpToPx(36),
                ResourceUtils.dpToPx(4),
                ResourceUtils.dpToPx(68),
                ResourceUtils.dpToPx(36)));

        // icons[0] and icons[1] are the portrait icons before and after stopping; icons[2] is
        // drawn in landscape and in finished portrait. icons[0] gets its bounds in onDraw because
        // its x depends on the current width.
        model.state.icons = new Drawable[]{
                ResourceUtils.getDrawableById(
                        ResourceUtils.getDrawableResId("m4399_record_sus_edit_run")),
                ResourceUtils.getDrawableById(
                        ResourceUtils.getDrawableResId("m4399_record_sus_edit_stop")),
                ResourceUtils.getDrawableById(
                        ResourceUtils.getDrawableResId("m4399_record_sus_menu_more"))};

        model.state.icons[1].setBounds(model.layout.rotateBounds);
        model.state.icons[2].setBounds(model.layout.iconBounds);

        model.state.bitmap = BitmapFactory.decodeResource(getResources(),
                ResourceUtils.getDrawableResId("m4399_record_sus_edit"));

        // Pivot coordinate for drawRotatingIcon.
        model.layout.center = model.state.bitmap.getWidth() / 2;

        return new SuspensionDialog(context, model, landscape);
    }

    /**
     * 尝试结束录制
     */
    public void tryStop(int x, ResultCallback<Void> callback) {
        if (locked) {
            return;
        }

        RecordManager manager = RecordManager.getInstance();
        // A tap left of half the width (below 34dp of 68dp) after finishing, or at any time in
        // landscape, reports code 1 with the landscape flag as text.
        if ((finished || landscape) && x < model.layout.width / 2) {
            callback.onResult(new AlResult<Void>(1, true, String.valueOf(landscape)));

            if (landscape) {
                rotateAnimator.cancel();
            }
            return;
        }

        if (landscape) {
            // Saving needs an active recording and happens at most once, until setExpand(-1)
            // clears finished.
            if (finished || manager.getState() != RecordManager.STATE_RECORDING) {
                return;
            }

            // The snapshot goes to the callback before the animation starts; locked then blocks
            // taps until startRotate.
            callback.onResult(new AlResult<Void>(SAVE_AS_MP4_STATE, true, manager.recorder.snapshot(false)));

            finished = true;
            locked = true;

            playFinishAnimation();
        } else {
            if (manager.getState() == RecordManager.STATE_RECORDING) {
                finished = true;
                requestLayout();
                callback.onResult(new AlResult<Void>(FINISH, true, model.state.text));

                // ticker is dereferenced without a check, so startTicker or reset must have run
                // before a portrait stop.
                ticker.shutdownNow();
                ticker = null;

                JSONObject data = new JSONObject();
                try {
                    // Duration in ms, taken from the elapsed-seconds counter.
                    data.put("duration", elapsedSeconds * 1000L);
                    StatReporter.report(76, String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                callback.onResult(new AlResult<Void>(BUSY, true, ""));
            }
        }

    }

    // ---------------------------
    //         Constants
    // ---------------------------

    private static final int SAVE_AS_MP4_STATE = 2;
    /**
     * Result codes sent as the first AlResult argument, next to SAVE_AS_MP4_STATE (2); the
     * left-half tap sends the literal 1.
     */
    private static final int FINISH = 3;
    private static final int BUSY = 4;

    /**
     * Shared by this view and its dialog: layout holds pixel sizes set by createDialog and
     * onMeasure, and state holds drawing objects that every draw reuses.
     */
    static class SuspensionModel {
        final Layout layout = new Layout();
        final DrawState state = new DrawState();

        static class Layout {
            int width;
            int height;

            int padding;
            int cornerRadius;

            int center;
            int iconSize;
            float iconScale;

            /**
             * The portrait width once the time text is longer than five characters.
             */
            int maxWidth = ResourceUtils.dpToPx(84);

            RectF ringBounds;
            Rect iconBounds;
            Rect rotateBounds;

            float textSize;
        }

        static class DrawState {
            Drawable[] icons;
            Bitmap bitmap;

            /**
             * Set only by the ticker, yet portrait measuring and drawing read it, so a tick must
             * have run before the first portrait layout.
             */
            String text;

            Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
            Matrix matrix = new Matrix();
            AnimatorSet animatorSet = new AnimatorSet();
        }
    }
}
