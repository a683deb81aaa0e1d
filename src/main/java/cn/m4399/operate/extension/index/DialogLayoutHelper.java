/*
 * Lays out the SDK's side-panel activities and dialogs according to the configured orientation,
 * and turns close taps into broadcasts that shut them. getLayoutDimension is the shared source of
 * geometry: it caches screenWidth and screenHeight in static fields and re-measures only on first
 * use, after isOrientationChanged reports a change, or after setLayoutDirty(true).
 * adjustActivityLayout, layoutDialog and setUpDialogWindow apply the values it derives to views
 * and window attributes. Close icons and short taps call sendCloseBroadcasts, which sends both the
 * user-center and vice actions. A receiver from registerCloseReceiver then finishes the activity
 * or dismisses the dialog, and callers pair it with unregisterCloseReceiver.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.ScreenUtils;

public class DialogLayoutHelper {

    /**
     * 屏幕宽高
     */
    private static int screenWidth;
    /**
     * Both sizes stay 0 until the first getLayoutDimension call. Later measurements replace them
     * only when they differ by more than dpToPx(50f).
     */
    private static int screenHeight;
    /**
     * Written only by isOrientationChanged and read by getLayoutDimension to force a re-measure.
     * getLayoutDimension never resets it.
     */
    private static boolean orientationChanged;
    /**
     * Set through setLayoutDirty and cleared by getLayoutDimension once it has re-measured.
     */
    private static boolean layoutDirty;

    /**
     * 最后触摸时间
     */
    private static long touchDownTime;

    /**
     * The game key is appended to both actions, so each game's receivers match only its own close
     * broadcasts. The config is read when the class is initialized.
     */
    private static final String userCenterCloseAction = "new.handler.close.user.center"
            + OperateCenter.getInstance().getConfig().getGameKey();
    /**
     * Sent by sendViceCloseBroadcast and matched by buildCloseFilter("vice").
     */
    private static final String viceCloseAction = "new.handler.close.vice"
            + OperateCenter.getInstance().getConfig().getGameKey();

    /**
     * 上一次的屏幕方向
     */
    private static int lastOrientation = -1;

    /**
     * Sends only the vice action; sendCloseBroadcasts sends it together with the user-center
     * action.
     */
    public static void sendViceCloseBroadcast(Activity owner) {
        owner.sendBroadcast(new Intent(viceCloseAction));
    }

    /**
     * Activity-hosted variant. In portrait the window is full size and bottom-anchored, and the
     * container is full width and screenHeight*13/16 plus 20dp high. In landscape the container
     * and placeholder container get left and right padding instead. Returns silently for a null
     * activity.
     */
    public static void adjustActivityLayout(final Activity activity) {
        if (activity == null) {
            return;
        }

        /* 找到一系列需要设置的 UI 元素 */
        View llContainer = activity.findViewById(
                ResourceUtils.getIdResId("m4399_ope_id_container"));
        View ivClose = activity.findViewById(ResourceUtils.getIdResId("m4399_ope_id_iv_close"));
        View llExchangeAlert = activity.findViewById(ResourceUtils.getIdResId("m4399_ope_id_placeholder_container"));
        View ivExchangeAlertClose = activity.findViewById(ResourceUtils.getIdResId("m4399_ope_id_iv_placeholder_close"));

        // Computed before the branch even though only landscape uses them; the first call also
        // refreshes the cached screen size when it is stale.
        int viceLeft = getLayoutDimension(activity.getWindow(), "left");
        int viceRight = getLayoutDimension(activity.getWindow(), "right");
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();

        if (isPortrait) {
            Window window = activity.getWindow();
            // In portrait, tapping the outer parent outside the container closes the panel.
            activity.findViewById(ResourceUtils.getIdResId("m4399_ope_id_parent")).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendCloseBroadcasts(activity);
                        }
                    });

            // Width and height are written onto the attribute object returned by getAttributes,
            // while the gravity goes through window.setGravity.
            WindowManager.LayoutParams windowParams = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            ViewGroup.LayoutParams containerLayoutParams = llContainer.getLayoutParams();
            containerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Example: with screenHeight 1600 the "height" value is 1600*13/16 = 1300, and 20dp is
            // added on top.
            containerLayoutParams.height = getLayoutDimension(window, "height") + ResourceUtils.dpToPx(20f);
            llContainer.setLayoutParams(containerLayoutParams);

        } else {
            // Example: with screenWidth 2000, "left" is 2000*11/32 = 687 (integer division) and
            // "right" is 500 minus dpToPx(16f).
            llContainer.setPadding(viceLeft, 0, viceRight, 0);
            llExchangeAlert.setPadding(viceLeft, 0, viceRight, 0);
        }

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCloseBroadcasts(activity);
            }
        });

        activity.findViewById(ResourceUtils.getIdResId("m4399_ope_id_iv_placeholder_close")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendCloseBroadcasts(activity);
                    }
                });

        // A single LayoutParams instance, taken from the placeholder close icon, is resized and
        // set on both close icons. Portrait gives 64x20 dp and landscape 16x48 dp.
        ViewGroup.LayoutParams currentParams = ivExchangeAlertClose.getLayoutParams();

        currentParams.width = ResourceUtils.dpToPx(isPortrait ? 64f : 16f);
        currentParams.height = ResourceUtils.dpToPx(isPortrait ? 20f : 48f);

        ivClose.setLayoutParams(currentParams);
        ivExchangeAlertClose.setLayoutParams(currentParams);

    }

    /**
     * Missing placeholder parents are ignored, so this is a no-op for layouts without one.
     */
    public static void setPlaceholderParentVisibility(Dialog ownerDialog, int visibility) {
        View placeholderParent = ownerDialog.findViewById(ResourceUtils.getIdResId("m4399_ope_id_placeholder_parent"));
        if (placeholderParent != null) {
            placeholderParent.setVisibility(visibility);
        }
    }

    /**
     * Dialog variant. Landscape containers are "left" plus 16dp wide and full height; portrait
     * containers are full width and "height" plus 20dp high. Returns before wiring any listener if
     * either container or its params are missing.
     */
    public static void layoutDialog(final Dialog ownerDialog) {
        View llContainer = ownerDialog.findViewById(ResourceUtils.getIdResId("m4399_ope_id_container"));
        View ivClose = ownerDialog.findViewById(ResourceUtils.getIdResId("m4399_ope_id_iv_close"));
        View llExchangeAlert = ownerDialog.findViewById(ResourceUtils.getIdResId("m4399_ope_id_placeholder_container"));
        View ivExchangeAlertClose = ownerDialog.findViewById(ResourceUtils.getIdResId("m4399_ope_id_iv_placeholder_close"));

        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        final Window window = ownerDialog.getWindow();
        if (llContainer == null || llExchangeAlert == null) {
            return;
        }

        // The cast requires the container's parent to be a RelativeLayout; any other parent throws
        // ClassCastException.
        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) llContainer.getLayoutParams();

        if (containerLayoutParams == null) {
            return;
        }

        // Example: with screenWidth 2000 in landscape, both containers become 687 + dpToPx(16f)
        // wide.
        containerLayoutParams.width = isPortrait ? ViewGroup.LayoutParams.MATCH_PARENT :
                (getLayoutDimension(window, "left") + ResourceUtils.dpToPx(16f));

        containerLayoutParams.height = isPortrait ?
                (getLayoutDimension(window, "height") + ResourceUtils.dpToPx(20f)) :
                ViewGroup.LayoutParams.MATCH_PARENT;

        llContainer.setLayoutParams(containerLayoutParams);

        RelativeLayout.LayoutParams exchangeAlertLayoutParams = (RelativeLayout.LayoutParams) llExchangeAlert.getLayoutParams();
        if (exchangeAlertLayoutParams == null) {
            return;
        }
        exchangeAlertLayoutParams.width = isPortrait ? ViewGroup.LayoutParams.MATCH_PARENT :
                (getLayoutDimension(window, "left") + ResourceUtils.dpToPx(16f));

        exchangeAlertLayoutParams.height = isPortrait ? getLayoutDimension(window, "height") + ResourceUtils.dpToPx(20f) : ViewGroup.LayoutParams.MATCH_PARENT;

        llExchangeAlert.setLayoutParams(exchangeAlertLayoutParams);

        // Counts as a close tap only when ACTION_UP arrives less than 200 ms after ACTION_DOWN, so
        // presses and drags do not close. Returning false leaves the event to the other handlers.
        ownerDialog.findViewById(ResourceUtils.getIdResId("m4399_ope_id_parent")).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                touchDownTime = System.currentTimeMillis();
                                break;
                            case MotionEvent.ACTION_UP:
                                if (System.currentTimeMillis() - touchDownTime < 200) {
                                    // Broadcasts through the dialog's owner activity.
                                    sendCloseBroadcasts(ownerDialog.getOwnerActivity());
                                }
                                break;
                            default:
                                // do nothing
                        }
                        return false;
                    }
                });

        // Same short-tap rule as the parent listener; both listeners share the single static
        // touchDownTime.
        ownerDialog.findViewById(ResourceUtils.getIdResId("m4399_ope_id_placeholder_parent")).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                touchDownTime = System.currentTimeMillis();
                                break;
                            case MotionEvent.ACTION_UP:
                                if (System.currentTimeMillis() - touchDownTime < 200) {
                                    sendCloseBroadcasts(ownerDialog.getOwnerActivity());
                                }
                                break;
                            default:
                                // do nothing
                        }
                        return false;
                    }
                });

        // The close icons are sized the same way as in adjustActivityLayout and share one params
        // instance.
        ViewGroup.LayoutParams currentParams = ivExchangeAlertClose.getLayoutParams();
        currentParams.width = ResourceUtils.dpToPx(isPortrait ? 64f : 16f);
        currentParams.height = ResourceUtils.dpToPx(isPortrait ? 20f : 48f);
        ivClose.setLayoutParams(currentParams);
        ivExchangeAlertClose.setLayoutParams(currentParams);
    }

    /**
     * Reads the default display's rotation through the application context. applyNotchMode and
     * setUpDialogWindow compare it against ROTATION_90.
     */
    private static int getDisplayRotation() {
        return ((WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /**
     * Sends only the user-center action; callers use sendCloseBroadcasts.
     */
    private static void sendUserCenterCloseBroadcast(Activity owner) {
        owner.sendBroadcast(new Intent(userCenterCloseAction));
    }

    /**
     * Only on API 28+ in landscape, and only if the window has a notch spacer view. The window
     * then extends into the cutout on short edges. At ROTATION_90 the layout flags are set and the
     * spacer is shown; other rotations clear the flags and hide the spacer.
     */
    public static void applyNotchMode(final Window window) {
        if (window == null) {
            return;
        }

        final View notch = window.findViewById(ResourceUtils.getIdResId("m4399_ope_id_notch"));

        if (notch == null) {
            return;
        }

        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || isPortrait) {
            return;
        }

        // A failure applying the cutout mode is ignored so that the visibility flags and spacer
        // are still set.
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        } catch (Exception ignored) {
        }
        View decorView = window.getDecorView();

        // This branch replaces every system UI flag with just these two. The else branch keeps
        // other flags and clears only these two.
        if (getDisplayRotation() == Surface.ROTATION_90) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            decorView.setSystemUiVisibility(
                    decorView.getSystemUiVisibility()
                            & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        notch.setVisibility(getDisplayRotation() == Surface.ROTATION_90 ? View.VISIBLE : View.GONE);

        // The spacer width is set to the cutout width in the callback whether or not the spacer is
        // visible.
        ScreenUtils.getCutoutWidth(window, new ResultCallback<Integer>() {
            @Override
            public void onResult(AlResult<Integer> result) {
                ViewGroup.LayoutParams lp = notch.getLayoutParams();
                lp.width = result.data();
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                notch.setLayoutParams(lp);
            }
        });

    }

    /**
     * Every callback is empty, so registering this listener changes no layout here.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static class DisplayChangeListener implements DisplayManager.DisplayListener {

        @Override
        public void onDisplayAdded(int displayId) {

        }

        @Override
        public void onDisplayRemoved(int displayId) {

        }

        @Override
        public void onDisplayChanged(int displayId) {
        }
    }

    /**
     * A no-op below API 17 or when either argument is null.
     */
    public static void unregisterDisplayListener(Activity owner, DisplayChangeListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || owner == null || listener == null) {
            return;
        }

        DisplayManager displayManager = (DisplayManager) owner.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.unregisterDisplayListener(listener);
    }

    /**
     * Reports true when the config orientation differs from the last one seen and records it. A
     * second call with the same orientation returns false. The first call reports a change unless
     * getOrientation returns -1, because lastOrientation starts there.
     */
    public static boolean isOrientationChanged() {
        OperateCenter instance = OperateCenter.getInstance();
        if (instance == null) {
            return false;
        }
        OperateConfig config = instance.getConfig();
        if (config == null) {
            return false;
        }

        int currentOrientation = config.getOrientation();
        if (lastOrientation == currentOrientation) {
            orientationChanged = false;
        } else {
            lastOrientation = currentOrientation;
            orientationChanged = true;
        }

        return orientationChanged;
    }

    /**
     * Does nothing if the dialog is null, its owner is not alive or it has no window. Gravity is
     * BOTTOM in portrait and LEFT in landscape. Size and position are applied in the cutout
     * callback, while close icon sizing, alpha and listeners are set directly.
     */
    @SuppressLint("RtlHardcoded")
    public static void setUpDialogWindow(final Dialog dialog, boolean onTop, boolean showClose) {
        if (dialog == null || !ActivityChecker.isAlive(dialog.getOwnerActivity())) {
            return;
        }
        final Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        final WindowManager.LayoutParams params = window.getAttributes();
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();

        params.gravity = isPortrait ? Gravity.BOTTOM : Gravity.LEFT;

        View ivClose = dialog.findViewById(ResourceUtils.getIdResId("m4399_ope_id_iv_close"));
        View ivExchangeAlertClose = dialog.findViewById(ResourceUtils.getIdResId("m4399_ope_id_iv_placeholder_close"));
        // params.x, width and height are written and applied to the window only inside this
        // callback.
        ScreenUtils.getCutoutWidth(window, new ResultCallback<Integer>() {
            @Override
            public void onResult(AlResult<Integer> result) {
                // The cutout offset is used only in landscape at ROTATION_90, the same case where
                // applyNotchMode shows the spacer.
                int cutoutOffset = 0;
                if (getDisplayRotation() == Surface.ROTATION_90 && !isPortrait) {
                    cutoutOffset = result.data();
                }

                // With onTop, the window lets touches outside pass through and is shifted right.
                // Example: with screenWidth 2000 and cutout width 80, x = 80 + 687 = 767.
                if (onTop) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
                    params.x = cutoutOffset + getLayoutDimension(window, "left");
                } else {
                    // Without onTop, the divider lines are hidden and the close icons' content is
                    // scrolled by 0.5dp.
                    View line = dialog.findViewById(ResourceUtils.getIdResId("m4399_ope_id_line"));
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    View placeholderLine = dialog.findViewById(ResourceUtils.getIdResId("m4399_ope_id_placeholder_line"));
                    if (placeholderLine != null) {
                        placeholderLine.setVisibility(View.GONE);
                    }

                    ivClose.scrollTo(ResourceUtils.dpToPx(0.5f), 0);
                    ivExchangeAlertClose.scrollTo(ResourceUtils.dpToPx(0.5f), 0);
                }

                // Android 8.0 及以上额外加宽 0.5dp
                params.width = isPortrait ? ViewGroup.LayoutParams.MATCH_PARENT :
                        getLayoutDimension(window, "viceWidth") +
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ResourceUtils.dpToPx(0.5f) : 0);

                // Example: in landscape with screenWidth 2000, "viceWidth" is 2000 - 687 - (500 -
                // dpToPx(16f)), plus 0.5dp on API 26+.
                params.height = isPortrait ?
                        getLayoutDimension(window, "height") + ResourceUtils.dpToPx(20f)
                        : ViewGroup.LayoutParams.MATCH_PARENT;

                // Failures applying the attributes are ignored.
                try {
                    window.setAttributes(params);
                } catch (Exception ignored) {
                }
            }
        });
        // Both icons end up with the same params instance, sized 64x20 dp in portrait or 16x48 dp
        // in landscape.
        ViewGroup.LayoutParams currentParams = ivExchangeAlertClose.getLayoutParams();

        currentParams.width = ResourceUtils.dpToPx(isPortrait ? 64f : 16f);
        currentParams.height = ResourceUtils.dpToPx(isPortrait ? 20f : 48f);

        ivClose.setLayoutParams(currentParams);
        ivExchangeAlertClose.setLayoutParams(currentParams);

        // Hiding uses alpha only, so an invisible close icon still receives clicks.
        ivClose.setAlpha(!showClose ? 0 : 1);
        ivExchangeAlertClose.setAlpha(!showClose ? 0 : 1);

        // 监听关闭按钮
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });

        // Tapping the container itself also closes.
        dialog.findViewById(ResourceUtils.getIdResId("m4399_ope_id_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });

        ivExchangeAlertClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
    }

    /**
     * Values above 99 hide the placeholder container; anything else shows it.
     */
    public static void setPlaceholderContainerVisibility(Dialog dialog, int isSystemDialog) {
        View llExchangeAlert = dialog.findViewById(ResourceUtils.getIdResId("m4399_ope_id_placeholder_container"));
        llExchangeAlert.setVisibility(isSystemDialog > 99 ? View.GONE : View.VISIBLE);
    }

    /**
     * Measures the visible frame of AccountManager's activity for left and right, and the given
     * window's frame for its right edge. The cached screen size is updated only when it is stale.
     * The type then picks one derived value, and an unknown type returns 0.
     */
    public static int getLayoutDimension(Window window, String type) {

        // 计算屏幕分辨率
        View decorView = AccountManager.getInstance().getActivity().getWindow().getDecorView();
        Rect outRect = new Rect();
        decorView.getWindowVisibleDisplayFrame(outRect);
        int left = outRect.left;
        int right = outRect.right;

        decorView = window.getDecorView();
        outRect = new Rect();
        decorView.getWindowVisibleDisplayFrame(outRect);
        int usableRight = outRect.right;


        // screenWidth 为 0 表示尚未计算过屏幕尺寸
        if (screenWidth == 0 || orientationChanged || layoutDirty) {
            // From API 28 the activity frame's right edge is used as the width. Below 28 the width
            // is right minus left, where right is the given window's edge on API 26 exactly and
            // the activity's otherwise.
            int pixelRight = right;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                pixelRight = Build.VERSION.SDK_INT == Build.VERSION_CODES.O ? usableRight : right;
                pixelRight = Math.abs(pixelRight) - left;
            }

            // Changes up to 50dp are ignored. Example: if dpToPx(50f) is 150, a cached 2000 stays
            // 2000 when 2040 is measured, but 2200 replaces it.
            if (Math.abs(pixelRight - screenWidth) > ResourceUtils.dpToPx(50f)) {
                screenWidth = pixelRight;
            }

            int height = ResourceUtils.getScreenHeight();

            if (Math.abs(height - screenHeight) > ResourceUtils.dpToPx(50f)) {
                screenHeight = height;
            }
            // Only layoutDirty is cleared here; orientationChanged keeps forcing re-measurement
            // until isOrientationChanged resets it.
            layoutDirty = false;
        }

        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();

        // In portrait both insets are 0. Example: with screenWidth 2000, mainLeft is 687 and
        // mainRight is 500 minus dpToPx(16f).
        int mainLeft = isPortrait ? 0 : (screenWidth * 11 / 32);
        int mainRight = isPortrait ? 0 : (screenWidth / 4) - ResourceUtils.dpToPx(16f);

        switch (type) {
            case "left":
                return mainLeft;
            case "right":
                return mainRight;
            case "width":
                // Width to the right of the main area's right inset, with the left inset not
                // subtracted.
                return screenWidth - mainRight;
            case "viceWidth":
                return screenWidth - mainLeft - mainRight;
            case "mainRight":
                // Example: with 2000 in landscape this gives 2000 - 687 - dpToPx(16f).
                return isPortrait ? 0 : screenWidth - mainLeft - ResourceUtils.dpToPx(16f);
            case "height":
                int configH = 13;
                int baseHeight = 16;
                // Thirteen sixteenths of screenHeight, multiplied before dividing: 1600 gives
                // 1300.
                return screenHeight * configH / baseHeight;
            default:
                return 0;
        }
    }

    /**
     * Passing true forces the next getLayoutDimension call to re-measure the screen.
     */
    public static void setLayoutDirty(boolean layoutDirty) {
        DialogLayoutHelper.layoutDirty = layoutDirty;
    }

    /**
     * Sends both actions, so a receiver registered for either close type reacts.
     */
    public static void sendCloseBroadcasts(Activity owner) {
        sendUserCenterCloseBroadcast(owner);
        sendViceCloseBroadcast(owner);
    }

    /**
     * Finishes the owner when no dialog is given, otherwise dismisses the dialog, and prints any
     * Throwable. A closeType other than "userCenter" or "vice" yields a filter without actions, so
     * the receiver never fires. Keep the returned receiver for unregisterCloseReceiver.
     */
    public static BroadcastReceiver registerCloseReceiver(
            final Activity owner, final Dialog dialog, String closeType) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (null == dialog) {
                        owner.finish();
                    } else {
                        dialog.dismiss();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        owner.registerReceiver(receiver, buildCloseFilter(closeType));
        return receiver;
    }

    /**
     * Null arguments are ignored, and errors such as unregistering twice are printed rather than
     * thrown.
     */
    public static void unregisterCloseReceiver(Activity owner, BroadcastReceiver receiver) {
        if (owner == null || receiver == null) {
            return;
        }
        try {
            owner.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null type throws NullPointerException in the string switch; unknown types give an empty
     * filter.
     */
    public static IntentFilter buildCloseFilter(String type) {
        IntentFilter intentFilter = new IntentFilter();
        switch (type) {
            case "userCenter":
                intentFilter.addAction(userCenterCloseAction);
                break;
            case "vice":
                intentFilter.addAction(viceCloseAction);
                break;
            default:
                // do nothing
        }
        return intentFilter;
    }


    /**
     * Only in landscape with a non-null window. From API 21 the window draws a transparent
     * navigation bar; on API 19–20 it sets the translucent navigation flag.
     */
    public static void setUpNavigationBar(final Window window) {
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !isPortrait
                && window != null) {
            //5.0 以上
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && !isPortrait
                && window != null) {
            //4.4 以上
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Does nothing below API 17. The callbacks run on a Handler created on the calling thread, so
     * that thread needs a Looper.
     */
    public static void registerDisplayListener(Activity owner, DisplayChangeListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        DisplayManager displayManager = (DisplayManager) owner.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.registerDisplayListener(listener, new Handler());
    }
}
