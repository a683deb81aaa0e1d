/*
 * Exposes the platform level and device model as constants read once at class load, and asks the
 * connectivity service whether a network is connected.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Facts about the device.
 */
public final class DeviceInfo {
    public static final int sdkInt = Build.VERSION.SDK_INT;
    public static final String model = Build.MODEL;

    private DeviceInfo() {
    }

    public static boolean isNoNetwork() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Having no active network at all also counts as no network.
        return info == null || !info.isConnected();
    }
}
