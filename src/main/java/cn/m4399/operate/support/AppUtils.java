/*
 * Asks the package manager, through the stored application context, whether packages are installed
 * and which version the game box has, and ends the app. Both lookups treat NameNotFoundException
 * as "not installed" rather than passing it on.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Installed packages and leaving the game.
 */
public final class AppUtils {
    static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";

    private AppUtils() {
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            // Only whether this call throws matters; the returned info is dropped.
            AppContext.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The installed game box's version name, empty when it is not installed. */
    public static String loadGameCenterVersionName() {
        try {
            String name = AppContext.getContext().getPackageManager()
                    .getPackageInfo(GAME_BOX_PACKAGE, 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Closes the task when the context is an activity, then ends the process. */
    public static void exit(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        }
        // finishAffinity has already closed this activity and those below it in the same task by
        // the time the process is killed.
        Process.killProcess(Process.myPid());
    }
}
