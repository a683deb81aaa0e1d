/*
 * An immutable value that holds the game key and the requested orientation. isPortrait reduces the
 * orientation to portrait versus landscape for screens that lay out differently.
 */
package cn.m4399.operate;

import android.content.pm.ActivityInfo;

/**
 * What the game tells the SDK at init: its game key and its screen orientation, one of
 * ActivityInfo's SCREEN_ORIENTATION_ values.
 */
public class OperateConfig {
    private final String gameKey;
    private final int orientation;

    public OperateConfig(String gameKey, int orientation) {
        this.gameKey = gameKey;
        this.orientation = orientation;
    }

    public String getGameKey() {
        return gameKey;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Only the four portrait variants count; any other value, such as
     * SCREEN_ORIENTATION_UNSPECIFIED or SENSOR, is treated as landscape.
     */
    public boolean isPortrait() {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
    }
}
