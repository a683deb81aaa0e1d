/*
 * Turns a cloud game's text arguments into an Order and starts it through the recharge manager
 * with the stored listener.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;

import java.util.Map;

/**
 * A recharge asked for by a cloud game, whose order comes as text args (money, mark, commodity);
 * it then runs as any other.
 */
class CloudRecharge {
    private final OperateCenter.OnRechargeFinishedListener callback;

    CloudRecharge(OperateCenter.OnRechargeFinishedListener callback) {
        this.callback = callback;
    }

    void start(Activity activity, Map<String, String> args) {
        // money must be a decimal integer string. A missing or non-numeric value makes parseInt
        // throw NumberFormatException before any recharge starts. mark and commodity are passed as
        // given.
        Order order = new Order(Integer.parseInt(args.get("money")), args.get("mark"), args.get("commodity"));
        RechargeManager.getInstance().startRecharge(activity, order, callback);
    }
}
