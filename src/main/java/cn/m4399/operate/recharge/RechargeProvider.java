/*
 * Keeps what a recharge needs from the servers: the game's pay config, the current user's coupons
 * and balance. It also holds the single-game product being bought, a store of unpaid orders and
 * the listeners that deliver goods. The loads replace their value only on success and always call
 * back. reset forgets the config, coupons, balance, orders and bound product, so the next recharge
 * loads them again. The goods listeners survive reset.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayResponse;
import cn.m4399.operate.RechargeConfig;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.order.history.OrderHistoryItem;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

import java.util.ArrayList;
import java.util.List;

/**
 * What recharges take from the servers (the game's config, the user's coupons and balance) and
 * what they leave (orders unpaid, a single game's product).
 */
class RechargeProvider {
    private static final String CONFIG_URL = "https://m.4399api.com/openapiv2/pay-config.html";
    private static final String COUPONS_URL = "https://m.4399api.com/openapiv2/pay-coupons.html";
    private static final String BALANCE_URL = "https://m.4399api.com/openapiv2/pay-balance.html";

    /** Empty, and so not ready, until loaded. */
    RechargeConfig config = new RechargeConfig();
    final OrderHistoryStore historyStore = new OrderHistoryStore();
    /**
     * Set by bindOrderInfo and cleared by reset; null while no product is bound.
     */
    OrderHistoryItem currentItem;
    private CouponProvider coupons = new CouponProvider();
    private final Wallet wallet = new Wallet();
    /**
     * Not cleared by reset. A listener added twice is told twice.
     */
    private final List<SingleGame.OnDeliveringGoodsListener> deliveringListeners = new ArrayList<>();

    boolean isReady() {
        return !config.isInvalid();
    }

    void loadConfig(final ResultCallback<RechargeConfig> callback) {
        HttpClient.create().url(CONFIG_URL)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .request(RechargeConfig.class, result -> {
                    // A failed load keeps the previous config. Before any success that is the
                    // empty one, so isReady stays false.
                    if (result.success()) {
                        config = result.data();
                    }
                    // The callback always runs, after the config has been stored.
                    callback.onResult(result);
                });
    }

    /** The current user's coupons; none while they load or when the load fails. */
    void loadCoupons(final ResultCallback<CouponProvider> callback) {
        // Emptied before the request, so couponProvider gives no coupons while the request is out
        // and after it fails, never the previous list.
        coupons = new CouponProvider();
        HttpClient.create().url(COUPONS_URL).param("state", AccountManager.getInstance().getUser().state)
                .request(CouponProvider.class, result -> {
                    if (result.success()) {
                        coupons = result.data();
                    }
                    callback.onResult(result);
                });
    }

    CouponProvider couponProvider() {
        return coupons;
    }

    Wallet wallet() {
        return wallet;
    }

    /** Forgets the config (loaded again by the next recharge), the coupons, the balance and the orders. */
    synchronized void reset() {
        // synchronized like bindOrderInfo, so a reset cannot interleave with binding a new item.
        config = new RechargeConfig();
        coupons = new CouponProvider();
        wallet.clear();
        historyStore.clear();
        currentItem = null;
    }

    synchronized void bindOrderInfo(String appKey, String productId) {
        currentItem = new OrderHistoryItem(appKey, productId);
    }

    void addDeliveringGoodsListener(SingleGame.OnDeliveringGoodsListener listener) {
        deliveringListeners.add(listener);
    }

    /** Each single game's listener gets the paid order to deliver its goods. */
    void deliverGoods(Order order) {
        // Listeners are told in the order they were added.
        for (SingleGame.OnDeliveringGoodsListener listener : deliveringListeners) {
            listener.onDeliveringGoods(order);
        }
    }

    /** The user's balance in the game as the servers last gave it. */
    static class Wallet {
        /**
         * 0 until a query succeeds, and again after clear.
         */
        private double amount;

        double amount() {
            return amount;
        }

        void clear() {
            amount = 0;
        }

        /** The callback gets the balance, the last one known when the query fails. */
        void query(final ResultCallback<Double> callback) {
            HttpClient.create().url(BALANCE_URL)
                    .param("state", AccountManager.getInstance().getUser().state)
                    .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                    .request(PayResponse.class, result -> {
                        if (result.success()) {
                            // Only a success updates amount. Example: with 12.5 known and a failed
                            // next query, the callback still gets 12.5.
                            amount = result.data().result.optDouble("balance");
                        }
                        callback.onResult(new AlResult<>(result, amount));
                    });
        }
    }
}
