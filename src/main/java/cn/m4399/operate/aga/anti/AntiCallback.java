/*
 * Declares the callbacks through which the online watcher and other anti-addiction components
 * drive play-time counting and the bubbles, dialogs, progress views and countdowns that
 * AntiManager shows.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.AntiDialogModel;
import cn.m4399.operate.AntiResult;
import cn.m4399.operate.AuthDialogModel;
import cn.m4399.operate.BubbleModel;
import cn.m4399.operate.ProgressModel;
import cn.m4399.operate.ReviewDialogModel;

import java.util.Map;

interface AntiCallback {
    /**
     * AntiManager adds play time only when this is true and no popup flag is set.
     */
    void onForeground(boolean isForeground);

    void onStop();

    /**
     * 停止倒计时并重置计时状态。
     */
    void onReset();

    /**
     * 显示悬浮气泡，气泡文案为空时不显示。
     */
    void onBubbleShow(BubbleModel popViewModel, Map<String, Object> param);

    /**
     * 立即显示防沉迷弹窗。
     */
    void onDialogShow(AntiDialogModel viewModel, Map<String, Object> param);

    /**
     * 开始倒计时，到达各阶段时显示对应气泡，倒计时结束时显示防沉迷弹窗。
     */
    void onCountdownStart(AntiDialogModel viewModel, Map<String, Object> param, AntiResult.CountdownConfig config, int delaySeconds);

    /**
     * 立即显示实名认证弹窗。
     */
    void onAuthDialogShow(final AuthDialogModel viewModel, Map<String, Object> param);

    /**
     * 立即显示人工审核弹窗。
     */
    void onReviewDialogShow(ReviewDialogModel viewModel, Map<String, Object> param);

    /**
     * 显示防沉迷进度提示。
     */
    void onProgressShow(ProgressModel progress, Map<String, Object> param);

    /**
     * AntiManager forwards the parameters to the heartbeat's dismissTips.
     */
    void onConfigUpdate(Map<String, Object> param);

    /**
     * 取消倒计时
     */
    void stopCountdown();

    void onPause();

    /**
     * AntiManager returns its accumulated seconds counter, which starts at 1 and is -1 after
     * timing stops.
     */
    int getState();
}
