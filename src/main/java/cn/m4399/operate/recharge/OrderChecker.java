/*
 * Asks the servers whether an order may be placed, sending the game key, the order's mark and its
 * money.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayResponse;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Asks the servers whether the game's order may be placed (they refuse a mark already paid).
 */
class OrderChecker {
    private static final String CHECK_URL = "https://m.4399api.com/openapiv2/pay-check.html";

    void check(Order order, ResultCallback<PayResponse> callback) {
        // The game key comes from the OperateCenter config at call time. The answer is parsed as a
        // PayResponse and handed to the callback unchanged.
        HttpClient.create().url(CHECK_URL)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("mark", order.mark())
                .param("money", String.valueOf(order.money()))
                .request(PayResponse.class, callback);
    }
}
