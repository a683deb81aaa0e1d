/*
 * Polls the app's foreground state on the main thread and reports it to the callback, passing true
 * when AccountManager says the app is not in the background.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.provider.AccountManager;

/**
 * 游戏在线监控，每 5s 执行一次 {@link #checkRunnable}。
 */
class OnlineWatcher {
    private final MainHandler handler = new MainHandler();
    private static final int INTERVAL = 5;
    private final AntiCallback listener;
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            listener.onForeground(!AccountManager.getInstance().isBackground());
        }
    };

    OnlineWatcher(final AntiCallback listener) {
        this.listener = listener;
    }

    void schedule() {
        // Each call starts another chain of ticks, so cancel must run before scheduling again.
        handler.repeatForever(checkRunnable, INTERVAL * 1000);
    }

    void cancel() {
        handler.cancelAll();
    }
}
