/*
 * Holds the one application context that the SDK's helpers read through a static getter, plus
 * fixed options for starting screens and downloads. setContext must run before anything calls
 * getContext, inflate or downloadDir, since all of them use the stored context.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;

/**
 * The application context, set once by the SDK's init, and the SDK's fixed options.
 */
public final class AppContext {
    private static Context context;
    /**
     * Created once at class load; its values never change.
     */
    private static final TransitionAnim OPTIONS = new TransitionAnim();

    private AppContext() {
    }

    /** Keeps the application context of the given one, so no activity is held. */
    public static void setContext(Context context) {
        AppContext.context = context.getApplicationContext();
    }

    /** Null until the SDK's init has run. */
    public static Context getContext() {
        return context;
    }

    public static TransitionAnim options() {
        return OPTIONS;
    }

    public static View inflate(int layoutRes) {
        // With a null parent, the layout's root layout parameters are not applied to the returned
        // view.
        return LayoutInflater.from(context).inflate(layoutRes, null);
    }

    /**
     * The options the SDK starts other screens and downloads with: the animations of an activity
     * switch and the folder, under the app's external files, that downloads go to.
     */
    public static class TransitionAnim {
        public final int enterAnim = android.R.anim.fade_in;
        public final int exitAnim = android.R.anim.fade_out;
        public final String downloadDirName = "m4399_download";

        public String downloadDir() {
            // The folder is only named here, under the app's external files folder; it is not
            // created.
            return context.getExternalFilesDir(null) + File.separator + downloadDirName;
        }
    }
}
