// Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib): it shows the view that
// onCreateView returns and runs the engine's work on its thread, for which the main looper stands.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;
    private final Handler glThread = new Handler(Looper.getMainLooper());

    /** The running engine activity. */
    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        setContentView(onCreateView());
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();

    public abstract Handler getMainThreadHandler();

    public void runOnGLThread(Runnable runnable) {
        // Cocos2d-x queues this on its GL view's render thread; here the main looper runs it
        // later.
        glThread.post(runnable);
    }
}
