/*
 * Mutable state for one recharge. It is created from the game's Order, then given the allowed
 * channels, a chosen channel and a coupon; a channel sets id once the servers have placed it, and
 * pendingOrders with the record getters expose it for order history.
 */
package cn.m4399.operate;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;

import java.util.Collections;
import java.util.Map;

/**
 * The order of the recharge under way: the game's order, the channels it may take, the chosen
 * channel and coupon, and the servers' order id once a channel has placed it.
 */
public class RechargeOrder {
    public final Order order;
    /**
     * Stays empty until setOptions is called, so supportsChannel answers false for every channel
     * before that.
     */
    private Map<String, ChannelConfig> options = Collections.emptyMap();
    private String channel;
    /**
     * An empty string means no coupon, and it is sent to the servers that way.
     */
    private String coupon = "";
    /** Set by the channel once the servers have placed the order. */
    String id;

    private RechargeOrder(Order order) {
        this.order = order;
    }

    public static RechargeOrder from(Order order) {
        return new RechargeOrder(order);
    }

    public void setOptions(Map<String, ChannelConfig> options) {
        this.options = options;
    }

    /** The channel is offered and takes the order's money. */
    public boolean supportsChannel(String channel) {
        ChannelConfig config = options.get(channel);
        // Both bounds are inclusive: money 50 with min 10 and max 50 passes, while money 51 fails.
        // A channel missing from options fails.
        return config != null && order.money() >= config.min && order.money() <= config.max;
    }

    public String channel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /** The chosen coupon's id; empty for none. */
    public String coupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    /** The channel takes coupons, the money reaches the coupon's threshold and it has not expired. */
    public boolean canUseCoupon(String channel, Coupon coupon) {
        // expireTime is in seconds, so the current milliseconds are divided by 1000. A coupon with
        // threshold 30 fits money 30 but not money 29.
        return !ChannelRules.excludesCoupon(channel) && order.money() >= coupon.threshold
                && coupon.expireTime > System.currentTimeMillis() / 1000;
    }

    /** Placed with the servers, so it may still be paid after the recharge ends. */
    public boolean isUnfinished() {
        // True from the moment a channel stores the servers' order id.
        return id != null;
    }

    /** Where orders left unpaid are kept. */
    public OrderHistoryStore pendingOrders() {
        return RechargeManager.getInstance().getOrderHistory();
    }

    /**
     * The record getters return the order id, the channel and the money in yuan that are kept in
     * order history.
     */
    public String recordId() {
        return id;
    }

    public String recordChannel() {
        return channel;
    }

    public int recordAmount() {
        return order.money();
    }
}
