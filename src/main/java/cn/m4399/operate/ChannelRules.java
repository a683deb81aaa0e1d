/*
 * Answers questions about a channel id by looking it up in the options of the recharge config held
 * by RechargeManager, and maps the one supported id to its payment class.
 */
package cn.m4399.operate;

import cn.m4399.operate.recharge.RechargeManager;

/**
 * What the current recharge config allows of a channel, and the channels this SDK pays with.
 */
public final class ChannelRules {
    private ChannelRules() {
    }

    private static ChannelConfig config(String channel) {
        return RechargeManager.getInstance().getRechargeConfig().options.get(channel);
    }

    /** Whether the config still offers the channel (a remembered one may have been dropped). */
    public static boolean isAvailable(String channel) {
        return config(channel) != null;
    }

    public static boolean excludesCoupon(String channel) {
        ChannelConfig config = config(channel);
        // A channel missing from the config counts as excluding coupons, so an unknown id never
        // allows one.
        return config == null || !config.coupon;
    }

    /** The channel's payment, or null when this SDK has none for it. */
    public static BasePayChannel create(String channel) {
        // Any id other than WechatChannel.ID gets null, so callers must check for null before
        // starting a payment.
        return WechatChannel.ID.equals(channel) ? new WechatChannel() : null;
    }
}
