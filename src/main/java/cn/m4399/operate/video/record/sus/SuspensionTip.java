/*
 * Shows a hint bubble for the recording ball once per user account, tracked by a preference flag
 * keyed by uid. showIfFirstTime consumes that flag, fills the text with the current record count,
 * wires the close button to hide, and adds the view to the window manager. The position depends on
 * orientation. The shown flag pairs show with hide, so hide does nothing unless the view was
 * added.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PrefStore;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.video.record.container.RecordCounter;

/**
 * 滑到提示
 *
 */

class SuspensionTip {
    private final View tipView;
    /**
     * True from addView in show until hide runs; hide returns early while it is false.
     */
    private boolean shown;

    SuspensionTip(@NonNull Context context) {
        tipView = View.inflate(context, ResourceUtils.getLayoutResId(
                "m4399_record_sus_bubble_arrow_bg"), null);
    }

    /**
     * Reading also clears the flag: the first call for a uid returns true and stores false, so
     * later calls for that uid return false. The default of true covers users with no stored
     * value.
     */
    private static boolean isFirstEnter() {
        String key = "key_first_enter_pop_" + AccountManager.getInstance().getUser().uid;
        boolean first = PrefStore.getBoolean(key, true);
        if (first) {
            PrefStore.putBoolean(key, false);
        }

        return first;
    }

    /**
     * 计算提示的边界消息
     */
    private Rect computeBounds() {
        // An UNSPECIFIED spec of size 0 lets the bubble take its natural size, and the same spec
        // serves for width and height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tipView.measure(widthSpec, widthSpec);
        int width = tipView.getMeasuredWidth();
        int height = tipView.getMeasuredHeight();

        // Portrait puts the bubble at 16dp left and 70dp top, landscape at 50dp and 50dp; right
        // and bottom only add the measured size.
        int left = OperateCenter.getInstance().getConfig().isPortrait() ?
                ResourceUtils.dpToPx(16) : ResourceUtils.dpToPx(50);

        int top = OperateCenter.getInstance().getConfig().isPortrait() ?
                ResourceUtils.dpToPx(70) : ResourceUtils.dpToPx(50);

        return new Rect(left, top, left + width, top + height);
    }

    void show(@NonNull Rect r) {
        // Only the rect's left and top become the window position; its width and height are not
        // applied here.
        WindowManager.LayoutParams layoutParams = BubbleLayoutParams.create();
        layoutParams.x = r.left;
        layoutParams.y = r.top;

        WindowManager wm = (WindowManager) AccountManager.getInstance().getAppContext().getSystemService(
                Context.WINDOW_SERVICE);
        wm.addView(tipView, layoutParams);

        // The extra right padding in portrait is added after the view is attached, on top of
        // whatever padding it already has.
        if (OperateCenter.getInstance().getConfig().isPortrait()) {
            tipView.setPadding(tipView.getPaddingLeft(), tipView.getPaddingTop(),
                    tipView.getPaddingRight() + ResourceUtils.dpToPx(16), tipView.getPaddingBottom());
        }
        shown = true;
    }

    void showIfFirstTime() {
        // Since isFirstEnter clears the flag, every call after the first for the current user
        // returns here.
        if (!isFirstEnter()) {
            return;
        }

        TextView closeButton = tipView.findViewById(
                ResourceUtils.getIdResId("m4399_record_fab_tip_content_click"));
        Rect r = computeBounds();

        // Close Tip
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        TextView tip = tipView.findViewById(
                ResourceUtils.getIdResId("m4399_record_fab_pop_content"));
        tip.setText(ResourceUtils.getFormattedStringById(
                ResourceUtils.getStringResId("m4399_record_suspension_pop_content"),
                new Object[]{RecordCounter.getCount()}));

        // For safe.
        hide();
        // The hide call above removes a bubble that is still attached, so addView never receives a
        // view that is already in the window.
        show(r);
    }

    void hide() {
        if (!shown) {
            return;
        }

        WindowManager wm = (WindowManager) AccountManager.getInstance().getAppContext().getSystemService(
                Context.WINDOW_SERVICE);
        // Removal errors are ignored and shown is cleared anyway, so a later show can add the view
        // again.
        if (wm != null) {
            try {
                wm.removeView(tipView);
            } catch (Exception ignored) {
            }
        }

        shown = false;
    }
}
