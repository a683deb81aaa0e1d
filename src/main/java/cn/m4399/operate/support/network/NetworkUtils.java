/*
 * Gives the User-Agent for the SDK's HTTP requests: the VM's own http.agent property when it is
 * set, otherwise a Dalvik-style string built from the Android release and device model.
 */
package cn.m4399.operate.support.network;

import android.os.Build;

/**
 * What the SDK's requests say about themselves.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        return agent != null ? agent
                : "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
