/*
 * Pairs a single game's app key with the product id it is about to sell; neither can change once
 * made.
 */
package cn.m4399.operate.recharge.order.history;

/**
 * The product a single game sells with its next recharge, under its app key.
 */
public class OrderHistoryItem {
    public final String appKey;
    public final String productId;

    public OrderHistoryItem(String appKey, String productId) {
        this.appKey = appKey;
        this.productId = productId;
    }
}
