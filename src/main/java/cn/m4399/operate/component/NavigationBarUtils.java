/*
 * Works out how many pixels the system navigation bar takes, so the layout can make room for it.
 * The public height method returns the system "navigation_bar_height" dimension only when the bar
 * is forced on or inferred from display sizes, is not minimised per a brand-specific global
 * setting, and is judged visible. A static flag caches whether the activity's UI flags leave the
 * navigation bar shown. The flag is used as a fallback when no navigation bar view can be found.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.ScreenUtils;

public class NavigationBarUtils {
    /**
     * Once this is true it is never checked again, because checkNavBar and hasNavBarFlag return
     * early.
     */
    private static boolean hasNavBar = false;

    /**
     * 获取栏高度
     */
    public static int getNavBarHeight(boolean isNavAlwaysShow, Context context) {
        // context has to be an Activity, because it is cast for the height lookup.
        return (isNavAlwaysShow || hasNavBarByScreenSize(context)) && !isNavBarMinimal(context) ? getNavBarHeight((Activity) context) : 0;
    }

    public static void checkNavBar(Context context) {
        if (hasNavBar) {
            return;
        }

        Window window = ((Activity) context).getWindow();
        View decorView = window.getDecorView();

        // The flags from the decor view and the window attributes are combined, so a hide flag set
        // in either place counts.
        int systemUiVisibility = decorView.getSystemUiVisibility() |
                window.getAttributes().systemUiVisibility;
        // True unless the hide-navigation flag is set on the decor view or in the window attributes.
        hasNavBar = (systemUiVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
    }

    /**
     * 检测导航栏是否最小化
     */
    private static boolean isNavBarMinimal(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // 无法获取
            return false;
        }

        // The brand chooses the global settings key. A nonzero value is read as a minimised bar or
        // gesture navigation, and an absent key counts as 0.
        String navBarKey = getNavBarSettingKey();
        int brandStatus = Settings.Global.getInt(context.getContentResolver(),
                navBarKey, 0);
        return brandStatus != 0;
    }

    public static boolean hasNavBarFlag() {
        if (hasNavBar) {
            return true;
        }
        checkNavBar(AccountManager.getInstance().getActivity());
        return hasNavBar;
    }

    /**
     * 检测导航栏是否显示
     */
    private static boolean isNavBarVisible(Activity activity) {
        // Non-normal screen types are always treated as having a visible bar.
        if (ScreenUtils.getScreenType() != ScreenUtils.SCREEN_NORMAL) {
            return true;
        }

        boolean isNavVisible = true;
        View navBarView = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            navBarView = activity.findViewById(android.R.id.navigationBarBackground);
        }

        // Before LOLLIPOP, or when the background view is missing, the cached UI-flag result is
        // used.
        if (navBarView == null) {
            isNavVisible = hasNavBar;
        } else {
            if (navBarView.getVisibility() == View.GONE || navBarView.getVisibility() == View.INVISIBLE) {
                isNavVisible = false;
            } else {
                isNavVisible = true;
            }
        }

        return isNavVisible;
    }

    private static String getNavBarSettingKey() {
        String brand = android.os.Build.BRAND;

        // An empty brand, or one not matched below, uses the default key. A few brands map to
        // other keys.
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        }

        if (brand.equalsIgnoreCase("HUAWEI")) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else {
            return "navigationbar_is_min";
        }

    }

    private static int getNavBarHeight(Activity activity) {
        int resourceId;
        int resultHeight = 0;
        if (!isNavBarVisible(activity)) {
            return 0;
        } else {
            resourceId = activity.getResources().getIdentifier("navigation_bar_height",
                    "dimen", "android");
            // getIdentifier returns 0 when the system has no such dimension, and the height then
            // stays 0.
            if (resourceId > 0) {
                resultHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return resultHeight;
    }

    /**
     * Check whether has navigation bar by comparing screen real size with screen size.
     *
     * @param context The context of the caller.
     * @return true if has nav bar, or false.
     */
    private static boolean hasNavBarByScreenSize(Context context) {
        if (DeviceInfo.sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int screenRealWidth, screenRealHeight, screenWidth, screenHeight;
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();

            // If has status bar, remove it's height.
            boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait()
                    || ((Activity) context).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            int statusBarHeight = ScreenUtils.getStatusBarHeight(context);

            Point realSize = new Point();
            windowManager.getDefaultDisplay().getRealSize(realSize);
            screenRealWidth = realSize.x;
            screenRealHeight = realSize.y;

            // In portrait, a real height of 2340 with an app height of 2200 and a 60 px status bar
            // gives 2340 > 2260, which means a bar is present. Landscape makes the same check on
            // widths.
            return isPortrait
                    ? screenRealHeight > screenHeight + statusBarHeight
                    : screenRealWidth > screenWidth + statusBarHeight;
        }
        // Below JELLY_BEAN_MR1 the real display size is not read, so this returns false.
        return false;
    }
}
