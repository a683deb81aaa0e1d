/*
 * Delivers the logged-in user to a listener on the main thread whenever the uid changes.
 * register() attaches an Observer to AccountManager that forwards UserModel updates to
 * dispatchUser(), then pushes the current user at once if already logged in.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.UserModel;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Watches on user; works after login.
 */
public class UserWatcher {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private final UserListener listener;
    /**
     * Holds the last uid seen, so the login-time push and a later observer update for the same
     * user are delivered once.
     */
    private final AtomicReference<String> lastUid = new AtomicReference<>("");

    public interface UserListener {
        void onUserChanged(@NonNull UserModel user);
    }

    private UserWatcher(@NonNull UserListener listener) {
        this.listener = listener;
    }

    public static void register(@NonNull UserListener listener) {
        new UserWatcher(listener).register();
    }

    private void dispatchUser(@NonNull final UserModel user) {
        final String uid = user.uid;
        // getAndSet swaps atomically, so two threads reporting the same new uid cannot both pass
        // the check.
        String lastUid = this.lastUid.getAndSet(uid);
        if (TextUtils.equals(uid, lastUid)) return;

        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                listener.onUserChanged(user);
            }
        });
    }

    private void register() {
        AccountManager.getInstance().registerObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                if (o instanceof UserModel) {
                    final UserModel user = (UserModel) o;
                    dispatchUser(user);
                }
            }
        });

        if (OperateCenter.getInstance().isLogin()) dispatchUser(AccountManager.getInstance().getUser());
    }
}
