/*
 * Handles a failed anti-addiction check when no popup is configured, by logging it and letting
 * play go on.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.Logger;

/**
 * Takes a failed anti-addiction check when the servers configured no error popup.
 */
public final class AntiErrorHandler {
    private AntiErrorHandler() {
    }

    /** Without a popup the player is not stopped: the failure is only logged. */
    public static void handle() {
        Logger.warn("anti-addiction check failed, no error popup configured");
    }
}
