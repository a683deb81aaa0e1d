/*
 * A holder with no instances, for the delivery callback that single-player games implement for
 * paid recharges.
 */
package cn.m4399.operate;

/**
 * What a single-player game (one without servers of its own) hands the SDK for its recharges.
 */
public final class SingleGame {
    private SingleGame() {
    }

    /** Registered by a single game to deliver the goods of its paid orders. */
    public interface OnDeliveringGoodsListener {
        /**
         * The order is paid, on the main thread: the game hands over the goods its own order (mark,
         * commodity, money) names.
         */
        void onDeliveringGoods(Order order);
    }
}
