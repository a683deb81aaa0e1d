/*
 * Tracks anti-addiction play time and turns heartbeat results into UI. init must run first,
 * because it builds the dialog handler, heartbeat and online watcher that the other methods use.
 * The watcher calls onForeground every 5 seconds, and each foreground tick without a popup adds
 * step seconds to state and to the stored per-user count. When state crosses a multiple of the
 * heartbeat interval, a heartbeat refresh is posted on the main thread. onCountdownStart runs a
 * CountdownTask that shows stage bubbles and then the anti-addiction dialog. destroy and onReset
 * stop counting by setting state to -1.
 */
package cn.m4399.operate.aga.anti;

import android.text.TextUtils;

import cn.m4399.operate.AntiDialogModel;
import cn.m4399.operate.AntiResult;
import cn.m4399.operate.AuthDialogModel;
import cn.m4399.operate.BubbleModel;
import cn.m4399.operate.LocalStorage;
import cn.m4399.operate.LoginNotifier;
import cn.m4399.operate.ProgressModel;
import cn.m4399.operate.ReviewDialogModel;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AntiManager implements AntiCallback {
    private static final int DEFAULT_LIMIT = 1000;
    /**
     * Equals OnlineWatcher's tick length in seconds, so by default each tick adds the seconds it
     * covers.
     */
    private static final int DEFAULT_STEP = 5;

    /**
     * This instance owns its own main-looper Handler, so cancelAll here clears only this manager's
     * pending check and countdown posts.
     */
    private final MainHandler handler = new MainHandler();
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            playTimer.refresh();
        }
    };

    private HeartbeatManager playTimer;
    private DialogHandler dialogHandler;
    private OnlineWatcher watcher;
    private CountdownTask countdown;

    // 从 1 开始累计，-1 表示已停止计时
    private int state = 1;
    private int step = DEFAULT_STEP;
    /**
     * Written by onForeground; CountdownTask skips its ticks while this is set, so the countdown
     * freezes in the background.
     */
    private boolean paused;

    @Override
    public int getState() {
        return state;
    }

    /**
     * 释放防沉迷相关启动的任务
     */
    public void destroy() {
        Logger.debug("anti destroy");
        // Does nothing before init, because watcher is only assigned there.
        if (watcher != null) {
            watcher.cancel();
            reset();
            stopCountdown();
            state = -1;
            playTimer.reset();
        }
    }

    public void reset() {
        if (dialogHandler != null) {
            dialogHandler.dismissAll();
        }
        setPopupShown(false);
    }

    public void init() {
        // If nothing is stored under today's key, every stored preference is cleared and today is
        // seeded with 1. The first init of a day therefore wipes earlier counts, and later inits
        // on the same day keep them.
        String date = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date());
        if (0 == AntiPreferences.getCount(date)) {
            AntiPreferences.clearAll();
            AntiPreferences.putCount(date, 1);
        }

        dialogHandler = new DialogHandler(this);
        playTimer = new HeartbeatManager(this);
        watcher = new OnlineWatcher(this);
    }

    private void startWatch(boolean checkNow) {
        // Watching starts only when refreshUid returns true.
        if (playTimer.refreshUid()) {
            Logger.debug("start watch");
            watcher.schedule();

            // Clears any pending check or countdown posts before resetting state to 1, so a
            // restart counts from scratch.
            handler.cancelAll();
            state = 1;
            if (checkNow) {
                handler.post(checkRunnable);
            }
        }
    }

    /**
     * 计时间隔，单位秒
     */
    public void setStep(int seconds) {
        // Also sets the window used to detect interval crossings in onForeground.
        step = seconds;
    }

    /**
     * 设置弹窗显示标记，为 true 时不再累计计时
     */
    public void setPopupShown(boolean shown) {
        playTimer.popupShown = shown;
    }

    /**
     * 重新开始防沉迷监控
     */
    public void restart(boolean checkNow) {
        // Requires init first, since startWatch uses playTimer and watcher.
        destroy();
        startWatch(checkNow);
    }

    public void checkLogin(final UserModel model,
                           final boolean checkAnti,
                           final boolean showNotAdult,
                           final ResultCallback<AntiResult> callback) {
        // On success the login notification is sent before the caller's callback runs. The
        // caller's callback must be non-null.
        playTimer.start(model, checkAnti, showNotAdult, new ResultCallback<AntiResult>() {
            @Override
            public void onResult(AlResult<AntiResult> r) {
                if (LoginResults.isSuccess(r)) {
                    LoginNotifier.notifyLogin(model.isValid(), model.toUser());
                }
                callback.onResult(r);
            }
        });
    }

    @Override
    public void stopCountdown() {
        if (countdown != null) {
            countdown.cancel();
        }
    }

    public void checkAccount(final UserModel model, final ResultCallback<AntiResult> callback) {
        playTimer.login(model, callback);
    }

    @Override
    public void onForeground(boolean isForeground) {
        paused = !isForeground;
        // Time is added only for ticks where isForeground is true and neither popup flag is set.
        if (!isForeground) {
            return;
        }

        if (playTimer.popupShown || playTimer.dialogShowing) {
            return;
        }

        // Example with intervalSeconds 60 and step 5: state runs 1, 6, …, 56, 61, and 61 % 60 = 1
        // < 5 triggers one refresh. Only one tick per interval lands in that window.
        // intervalSeconds must be non-zero, or the modulo throws.
        state += step;
        AntiPreferences.addCount(playTimer.getLastUid(), step);

        if (state % playTimer.intervalSeconds < step) {
            handler.post(checkRunnable);
        }
    }

    @Override
    public void onStop() {
        dialogHandler.stop();
    }

    @Override
    public void onBubbleShow(BubbleModel popViewModel, Map<String, Object> param) {
        Logger.debug("onBubbleShow->=%s", popViewModel);
        if (TextUtils.isEmpty(popViewModel.text)) {
            return;
        }

        dialogHandler.showBubble(popViewModel, param);
    }

    @Override
    public void onDialogShow(AntiDialogModel viewModel, Map<String, Object> param) {
        boolean show = true;
        if (viewModel.firstInstallOnly) {
            // The flag is read and then set, so only the first call per uid shows the dialog. The
            // flag is set even when the dialog is not shown.
            String key = AccountManager.getInstance().getUser().uid + "_" + "ON_DIALOG_SHOW_FIRST_INSTALL";
            show = !LocalStorage.getBoolean(key, false);
            LocalStorage.putBoolean(key, true);
        }
        Logger.debug("onDialogShow->show=%s,dialog=%s", show, viewModel);

        if (show) {
            dialogHandler.showDialog(viewModel, param);
        }
    }

    @Override
    public void onAuthDialogShow(final AuthDialogModel viewModel, Map<String, Object> param) {
        boolean show = true;
        if (viewModel.firstInstallOnly) {
            // Same once-per-uid rule as onDialogShow, using its own key.
            String key = AccountManager.getInstance().getUser().uid + "_" + "ON_AUTH_DIALOG_FIRST_INSTALL";
            show = !LocalStorage.getBoolean(key, false);
            LocalStorage.putBoolean(key, true);
        }
        Logger.debug("onAntiAuthDialogShow->show=%s,dialog=%s", show, viewModel);

        if (show) {
            dialogHandler.showAuthDialog(viewModel, param, null);
        }
    }

    @Override
    public void onReviewDialogShow(ReviewDialogModel viewModel, Map<String, Object> param) {
        boolean show = true;
        if (viewModel.firstInstallOnly) {
            // Same once-per-uid rule as onDialogShow, using its own key.
            String key = AccountManager.getInstance().getUser().uid + "_" + "ON_REVIEW_DIALOG_FIRST_INSTALL";
            show = !LocalStorage.getBoolean(key, false);
            LocalStorage.putBoolean(key, true);
        }
        Logger.debug("onManualCheckDialogShow->show=%s,dialog=%s", show, viewModel);

        if (show) {
            dialogHandler.showReviewDialog(viewModel, param, null);
        }
    }

    @Override
    public void onProgressShow(ProgressModel progress, Map<String, Object> param) {
        dialogHandler.showProgress(progress, param);
    }

    @Override
    public void onCountdownStart(final AntiDialogModel viewModel,
                                         final Map<String, Object> param,
                                         final AntiResult.CountdownConfig config,
                                         final int delaySeconds) {
        if (countdown != null) {
            countdown.cancel();
        }
        countdown = new CountdownTask(viewModel, param, config, delaySeconds);
        // The 5000 ms period matches the 5 seconds CountdownTask subtracts on each run.
        handler.repeatForever(countdown, 5000);
    }

    @Override
    public void onConfigUpdate(Map<String, Object> param) {
        playTimer.dismissTips(param);
    }

    @Override
    public void onReset() {
        // Unlike destroy, this leaves the watcher scheduled and any open dialogs in place.
        stopCountdown();
        state = -1;
        playTimer.reset();
    }

    @Override
    public void onPause() {

    }

    private class CountdownTask implements Runnable {
        private final AntiDialogModel dialogViewModel;
        private final Map<String, Object> params;
        private final AntiResult.CountdownConfig config;
        private boolean cancelled;

        // 剩余秒数，每次执行减 5
        private int remain;

        private CountdownTask(final AntiDialogModel viewModel,
                              final Map<String, Object> params,
                              final AntiResult.CountdownConfig config,
                              final int remain) {
            this.config = config;
            this.dialogViewModel = viewModel;
            this.remain = remain;
            this.params = params;
        }

        @Override
        public void run() {
            // A paused tick is consumed without decrementing, so background time does not shorten
            // the countdown.
            if (cancelled || paused) {
                return;
            }

            remain -= 5;
            Logger.debug("count down remain =%s", remain);

            // Example with stages [60, 30] and remain 63: the first run gives 58, which falls in
            // (55, 60] and shows the bubble for stage 60. Later runs give 53 to 33, which match no
            // stage. 28 shows stage 30, and the run that reaches 0 or below shows the dialog.
            int stage = findStage(remain, config.stages);
            if (stage > 0) {
                BubbleModel viewModel = config.tips.get(stage);
                if (viewModel != null) {
                    dialogHandler.showBubble(viewModel, params);
                }
            } else if (0 == stage) {
                // Marks the popup as shown so onForeground stops adding time while the dialog is
                // up.
                setPopupShown(true);
                dialogHandler.showDialog(dialogViewModel, params);
                cancelled = true;
            }
        }

        // 返回剩余时间所处的阶段；倒计时结束返回 0，不在任何阶段返回 -1
        private int findStage(int remain, List<Integer> keys) {
            if (remain <= 0) {
                return 0;
            }
            for (Integer key : keys) {
                // Each window is 5 seconds wide, matching the decrement, so each stage matches
                // exactly one run.
                if (remain > key - 5 && remain <= key) {
                    return key;
                }
            }
            return -1;
        }

        private void cancel() {
            cancelled = true;
            remain = 0;
            handler.cancel(this);
        }
    }
}
