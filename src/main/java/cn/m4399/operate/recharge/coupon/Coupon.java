/*
 * Reads one coupon from its JSON entry. Missing keys give an empty id and an amount, threshold and
 * expiry of zero.
 */
package cn.m4399.operate.recharge.coupon;

import org.json.JSONObject;

/**
 * A coupon of the user: it takes amount yuan off an order of at least threshold yuan, until
 * expireTime (seconds since 1970).
 */
public class Coupon {
    public final String id;
    public final int amount;
    public final int threshold;
    public final long expireTime;

    Coupon(JSONObject json) {
        id = json.optString("id");
        amount = json.optInt("amount");
        threshold = json.optInt("threshold");
        expireTime = json.optLong("expire");
    }
}
