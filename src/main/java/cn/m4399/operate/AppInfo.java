/*
 * Wraps one app key, set once at construction and read back unchanged.
 */
package cn.m4399.operate;

/**
 * The game as the one-key login knows it: its key at the SDK's servers.
 */
public class AppInfo {
    private final String appKey;

    public AppInfo(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
