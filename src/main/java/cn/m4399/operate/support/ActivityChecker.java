/*
 * Answers yes-or-no questions before the SDK starts or shows something: whether an activity can
 * still host a dialog or screen, and whether an installed app can take a given intent.
 * isResolvable is the shared step. canHandle and canUseGameBox each build an intent limited to one
 * package and pass it to isResolvable, so both need AppContext to be set first.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.GameBoxLauncher;

/**
 * Whether an activity can still be used, and whether an intent has an app to handle it.
 */
public final class ActivityChecker {
    private ActivityChecker() {
    }

    /** Not null, not finishing and not destroyed. */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isResolvable(Intent intent) {
        return intent.resolveActivity(AppContext.getContext().getPackageManager()) != null;
    }

    /** Whether the package has an activity that views the url. */
    public static boolean canHandle(String url, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Limiting the intent to one package means another app that views the same url does not
        // count.
        intent.setPackage(packageName);
        return isResolvable(intent);
    }

    public static boolean isGameBoxAvailable() {
        return AppUtils.isPackageInstalled(AppUtils.GAME_BOX_PACKAGE);
    }

    /** The game box is installed and can sign a user in for the game. */
    public static boolean canUseGameBox() {
        Intent intent = new Intent(GameBoxLauncher.ACTION_OAUTH);
        intent.setPackage(AppUtils.GAME_BOX_PACKAGE);
        return isResolvable(intent);
    }

    public static boolean isWechatInstalled() {
        return AppUtils.isPackageInstalled("com.tencent.mm");
    }
}
