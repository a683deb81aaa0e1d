/*
 * Asks the platform whether this very process, identified by its own pid and uid, holds the named
 * permission.
 */
package check;

import android.content.Context;
import android.os.Process;

public class PermissionCheck {
	/** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
	public static int check(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
