/*
 * Parses the coupons array of a pay answer into Coupon objects and lets callers pick the ones they
 * need with a predicate.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.PayResponse;
import cn.m4399.operate.support.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's coupons, as the servers listed them.
 */
public class CouponProvider extends PayResponse {
    private final List<Coupon> coupons = new ArrayList<>();

    /** A new list of the coupons that pass the test. */
    public List<Coupon> filter(Predicate<Coupon> predicate) {
        // A new list each time, so callers cannot change the provider's own list.
        List<Coupon> passed = new ArrayList<>();
        for (Coupon coupon : coupons) {
            if (predicate.test(coupon)) {
                passed.add(coupon);
            }
        }
        return passed;
    }

    @Override
    public void parse(JSONObject json) {
        JSONArray list = json.optJSONArray("coupons");
        // Appends without clearing: a missing coupons array leaves the list empty, and a second
        // parse of the same instance adds the coupons again.
        for (int i = 0; list != null && i < list.length(); i++) {
            coupons.add(new Coupon(list.optJSONObject(i)));
        }
    }
}
