/*
 * Looks up the SDK's resources at run time by name and type in the host package, then reads
 * strings, colours, drawables and screen sizes through the stored application context. Every
 * method needs AppContext to be set. The typed getters all go through getResId, and the formatted
 * getter feeds the name lookup into the id lookup.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Finds the SDK's resources by name in the host app's package, so the SDK needs no R class.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    private static int getResId(String name, String type) {
        Context context = AppContext.getContext();
        // getIdentifier returns 0 when no resource of that name and type exists, and the getters
        // pass that 0 on unchanged.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStringResId(String name) {
        return getResId(name, "string");
    }

    public static int getIdResId(String name) {
        return getResId(name, "id");
    }

    public static int getColorResId(String name) {
        return getResId(name, "color");
    }

    public static int getDrawableResId(String name) {
        return getResId(name, "drawable");
    }

    public static int getDimenResId(String name) {
        return getResId(name, "dimen");
    }

    public static int getStyleResId(String name) {
        return getResId(name, "style");
    }

    public static int getLayoutResId(String name) {
        return getResId(name, "layout");
    }

    public static String getStringById(int resId) {
        return AppContext.getContext().getString(resId);
    }

    public static String getFormattedStringById(int resId, Object... args) {
        return AppContext.getContext().getString(resId, args);
    }

    public static String getFormattedStringByName(String name, Object... args) {
        return getFormattedStringById(getStringResId(name), args);
    }

    public static int getColor(int resId) {
        return AppContext.getContext().getResources().getColor(resId);
    }

    public static Drawable getDrawableById(int resId) {
        return AppContext.getContext().getResources().getDrawable(resId);
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 1.5 gives
        // 15.5, which becomes 15; 3 dp at 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * metrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    private static DisplayMetrics metrics() {
        return AppContext.getContext().getResources().getDisplayMetrics();
    }
}
