/*
 * Reads one channel entry with defaults: the name falls back to the id, and the limits span 1 to
 * Integer.MAX_VALUE.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * One payment channel of the recharge config: its id and name, the money it takes, and whether a
 * coupon may be used with it.
 */
public class ChannelConfig {
    public final String id;
    public final String name;
    final int min;
    final int max;
    final boolean coupon;

    ChannelConfig(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name", id);
        min = json.optInt("min", 1);
        max = json.optInt("max", Integer.MAX_VALUE);
        // Only the number 1 allows a coupon; an absent key, 0 or any other value forbids it.
        coupon = json.optInt("coupon", 0) == 1;
    }
}
