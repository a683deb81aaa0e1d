/*
 * Remembers per game which pay channel was used last, in local storage, so it can be preselected
 * next time.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.LocalStorage;
import cn.m4399.operate.RechargeConfig;

/**
 * The channel the user last paid with, kept per game across starts so that it is offered first.
 */
public final class ChannelHistory {
    private static String key;

    private ChannelHistory() {
    }

    static void bind(RechargeConfig config) {
        // A game of 123 gives a key ending in _123. bind must run before lastChannel or save,
        // which both use the key the latest bind set.
        key = "m4399_pay_last_channel_" + config.game;
    }

    static String lastChannel(String defaultChannel) {
        return LocalStorage.getString(key, defaultChannel);
    }

    public static void save(String channel) {
        LocalStorage.putString(key, channel);
    }
}
