/*
 * Shows a small banner view as a panel window above the current activity, and keeps at most one
 * banner on screen at a time. A static flag records whether a banner is showing; a banner shown
 * while the flag is set goes into BannerManager's queue, and each dismiss takes out and shows the
 * next queued banner. Callers build a banner with chained setters, then call show, either directly
 * or after a delay, and end it by a negative-button countdown, a timed dismissAfter, or hide. In
 * landscape the window starts off screen to the left and slides in step by step.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.LocalStorage;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.ScreenUtils;

public class BannerWindow {
    /**
     * The stored close count stops rising at this value, so it stays between 0 and 3.
     */
    public static final int MAX_CLOSE_COUNT = 3;
    public static final String CLOSE_COUNTER_KEY = "KEY_CLOSE_COUNTER";

    /**
     * This is both the countdown tick and the unit for converting a delay into whole seconds.
     */
    private static final long DELAY_MILLIS = 1000;
    private final WindowManager.LayoutParams layoutParams;
    private boolean added;
    private View contentView;
    private WindowManager windowManager;
    /**
     * sShowing is shared by all banners and blocks a second banner from being added. sLandscape
     * remembers the orientation of the last show so that queued banners reuse it.
     */
    private static boolean sShowing = false, sLandscape = false;
    /**
     * This is set by setDelayedShow. It stops show from applying the default left margin and makes
     * a banner taken from the queue dismiss itself after 5 seconds.
     */
    private boolean positionSet;

    private BannerWindow() {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.END | Gravity.TOP;
        layoutParams.windowAnimations = ResourceUtils.getStyleResId("m4399AnimBanner");
    }

    public static BannerWindow create() {
        return new BannerWindow();
    }

    public BannerWindow setView(View contentView) {
        this.contentView = contentView;
        return this;
    }

    /**
     * @param width The width of the banner
     */
    public BannerWindow setWidth(int width) {
        this.layoutParams.width = width;
        return this;
    }

    public BannerWindow setX(int x) {
        this.layoutParams.x = x;
        return this;
    }

    public BannerWindow setGravity(int gravity) {
        this.layoutParams.gravity = gravity;
        return this;
    }

    public BannerWindow setWindowAnimations(int windowAnimations) {
        this.layoutParams.windowAnimations = windowAnimations;
        return this;
    }

    public BannerWindow dismiss() {
        // A banner that was queued but never added has nothing to remove, and it must not release
        // the shared flag.
        if (!added) {
            return this;
        }

        if (windowManager != null && contentView != null) {
            try {
                this.windowManager.removeView(contentView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The shared flag is cleared before polling, so that the next banner's show call adds it
        // instead of queueing it again.
        sShowing = false;
        added = false;

        // Show the next queued banner, if any.
        final BannerWindow another = BannerManager.getInstance().poll();
        if (another != null) {
            another.show(BannerWindow.sLandscape);
            if (another.positionSet) {
                // Only delayed-show banners get this 5000 ms auto-dismiss, and the added check
                // skips one that has already been closed.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (another.added) {
                            another.dismiss();
                        }
                    }
                }, DELAY_MILLIS * 5);
            }
        }

        return this;
    }

    public BannerWindow setPositiveListener(View.OnClickListener onClickListener) {
        return setActionListener(ResourceUtils.getIdResId("m4399_ope_id_banner_action_positive"), onClickListener);
    }

    /**
     * The delay runs even if the banner is never used. When it fires, show(false) either displays
     * the banner or queues it.
     */
    public BannerWindow setDelayedShow(long delay) {
        positionSet = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                show(false);
            }
        }, delay);

        return this;
    }

    public void setPositiveAction(Spanned label, View.OnClickListener onClickListener) {
        if (contentView != null) {
            TextView text = contentView.findViewById(ResourceUtils.getIdResId("m4399_ope_id_banner_action_positive"));
            if (text != null) {
                if (!TextUtils.isEmpty(label)) {
                    text.setText(label);
                }
                text.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * strFormat has to take the seconds count as a format argument and may contain HTML. If delay
     * is 0 or less, it is shown as plain text for a simple close button.
     */
    public BannerWindow setNegativeCountdown(final String strFormat, long delay) {
        final TextView negative = contentView.findViewById(ResourceUtils.getIdResId("m4399_ope_id_banner_action_negative"));
        if (negative == null) {
            return this;
        }

        // Start countdown
        if (delay > 0) {
            // The delay is converted with integer division, so 2500 ms shows "2" seconds.
            long seconds = delay / DELAY_MILLIS;
            negative.setText(Html.fromHtml(String.format(strFormat, seconds)));
            final Runnable runnable = new Runnable() {
                long second = seconds;

                @Override
                public void run() {
                    // For a 5000 ms delay, "5" is shown and then 4, 3, 2 and 1 at one-second
                    // ticks. The tick after "1" schedules dismissal one second later, about 6
                    // seconds after the start.
                    if (second > 1) {
                        negative.setText(Html.fromHtml(String.format(strFormat, --second)));
                        negative.postDelayed(this, DELAY_MILLIS);
                    } else if (second == 1) {
                        negative.removeCallbacks(this);
                        dismissAfter(DELAY_MILLIS);
                    }
                }
            };
            negative.postDelayed(runnable, DELAY_MILLIS);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pending tick is removed first so the countdown cannot call dismissAfter
                    // after a manual close.
                    negative.removeCallbacks(runnable);
                    dismiss();
                }
            });
        }
        // Setup a close tag
        else {
            negative.setText(strFormat);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        return this;
    }

    /**
     * Counts down like setNegativeCountdown, but with a fixed text resource. A tap adds to the
     * stored close count only when counted is true.
     */
    public BannerWindow setNegativeCloseCounter(long delay, final boolean counted) {
        final TextView negative = contentView.findViewById(ResourceUtils.getIdResId("m4399_ope_id_banner_action_negative"));
        if (negative == null) {
            return this;
        }

        long seconds = delay / DELAY_MILLIS;
        negative.setText(ResourceUtils.getFormattedStringById(ResourceUtils.getStringResId("m4399_ope_close_count"), seconds));

        // Close Counter
        final Runnable runnable = new Runnable() {
            long second = seconds;

            @Override
            public void run() {
                if (second > 1) {
                    negative.setText(ResourceUtils.getFormattedStringById(ResourceUtils.getStringResId("m4399_ope_close_count"), --second));
                    negative.postDelayed(this, DELAY_MILLIS);
                } else if (second == 1) {
                    negative.removeCallbacks(this);
                    dismissAfter(DELAY_MILLIS);
                }
            }
        };
        negative.postDelayed(runnable, DELAY_MILLIS);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (counted) {
                    int closeCounter = LocalStorage.getInt(CLOSE_COUNTER_KEY, 0);
                    if (closeCounter < MAX_CLOSE_COUNT) {
                        LocalStorage.putInt(CLOSE_COUNTER_KEY, closeCounter + 1);
                    }
                }

                negative.removeCallbacks(runnable);
                dismiss();
            }
        });

        return this;
    }

    public BannerWindow setActionListener(int viewId, View.OnClickListener onClickListener) {
        if (contentView != null) {
            View view = contentView.findViewById(viewId);
            if (view != null) {
                view.setOnClickListener(onClickListener);
            }
        }

        return this;
    }

    public BannerWindow show(boolean isLandscape) {
        try {
            sLandscape = isLandscape;
            // Returns without doing anything when there is no view or the host activity is not
            // alive. Exceptions from window calls are printed, not thrown.
            Activity host = AccountManager.getInstance().getActivity();
            if (contentView == null || !ActivityChecker.isAlive(host)) {
                return this;
            }

            windowManager = (WindowManager) host.getSystemService(Context.WINDOW_SERVICE);
            if (sShowing) {
                // Another banner is showing, queue this one.
                BannerManager.getInstance().enqueue(this);
            } else {
                if (windowManager == null) {
                    return this;
                }

                // A panel window needs the host decor view's window token to attach to the
                // activity. Not-focusable leaves input with the game, and no-limits allows the
                // off-screen starting position.
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                layoutParams.format = PixelFormat.TRANSLUCENT;
                layoutParams.token = host.getWindow().getDecorView().getWindowToken();

                // Setup position and animation.
                int bannerWidth = host.getResources()
                        .getDimensionPixelOffset(ResourceUtils.getDimenResId("m4399_ope_banner_width"));

                // Setup default position while not set.
                if (layoutParams.x == 0 && !positionSet) {
                    layoutParams.x = host.getResources()
                            .getDimensionPixelOffset(ResourceUtils.getDimenResId("m4399_ope_banner_margin_left"));
                }

                int leftMargin = layoutParams.x;
                if (sLandscape) {
                    // In landscape the window starts one banner width to the left, off screen. The
                    // real margin is kept in leftMargin so that slideIn can end there.
                    layoutParams.x = -bannerWidth;
                }
                // The top offset is set from the same dimension that gives the default left
                // margin.
                layoutParams.y = host.getResources()
                        .getDimensionPixelOffset(ResourceUtils.getDimenResId("m4399_ope_banner_margin_left"));

                // Fix status bar height on portrait
                if (OperateCenter.getInstance().getConfig().isPortrait()) {
                    // The status bar height is added to the offset only in portrait, and only on
                    // non-normal screen types or one listed device model.
                    if (ScreenUtils.getScreenType() != ScreenUtils.SCREEN_NORMAL || DeviceInfo.model.equals("ZTE A7000")) {
                        layoutParams.y += ScreenUtils.getStatusBarHeight(host);
                    }
                }

                // The timestamp gives each banner window a different title.
                layoutParams.setTitle("BannerNotification:" + System.currentTimeMillis());
                windowManager.addView(contentView, layoutParams);

                if (sLandscape) {
                    slideIn(bannerWidth, leftMargin);
                }

                sShowing = true;
                added = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public BannerWindow dismissAfter(long delay) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, delay);

        return this;
    }

    public void hide() {
        // The queue is cleared before dismissing, so that dismiss finds nothing to show next.
        BannerManager.getInstance().clear();
        dismiss();
    }

    private void slideIn(final int width, final int leftMargin) {
        // This Handler uses the looper of the calling thread, which is the thread that called
        // show.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // x moves right by one eighth of the width about every 20 ms. As soon as it
                // reaches -1 or more, it is snapped to leftMargin. With a width of 800, x goes
                // -800, -700 … 0 in 8 steps, then snaps to the margin.
                layoutParams.x += (width / 8);
                layoutParams.x = layoutParams.x >= -1 ? leftMargin : layoutParams.x;
                try {
                    windowManager.updateViewLayout(contentView, layoutParams);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                if (layoutParams.x < -1) {
                    handler.postDelayed(this, 20L);
                } else {
                    handler.removeCallbacks(this);
                }
            }
        }, 10);
    }
}
