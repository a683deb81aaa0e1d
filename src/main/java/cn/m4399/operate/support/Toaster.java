/*
 * Shows short toasts with the application context from any thread by posting the work to the main
 * looper; the resource overload resolves its text on the calling thread first.
 */
package cn.m4399.operate.support;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts from any thread; they are shown on the main thread.
 */
public final class Toaster {
    private Toaster() {
    }

    public static void show(int resId) {
        show(ResourceUtils.getStringById(resId));
    }

    public static void show(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
