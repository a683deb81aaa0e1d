/*
 * Wraps Activity's permission calls so they can be made on any API level. Below 23,
 * requestPermissions does nothing, so no result callback ever arrives, and shouldShowRationale
 * answers false.
 */
package compat;

import android.app.Activity;
import android.os.Build;

/**
 * Runtime permission requests, which the platform has from Android 6.0 (API 23) on.
 */
public class PermissionHelper {
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			activity.requestPermissions(permissions, requestCode);
	}

	/** Whether the system would explain the permission again, false before Android 6.0. */
	public static boolean shouldShowRationale(Activity activity, String permission) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
	}
}
