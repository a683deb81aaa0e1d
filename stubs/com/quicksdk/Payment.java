// Stand-in for the channel SDK's billing (com.quicksdk): every payment answers unpaid through
// PayNotifier.onFailed, unless a test's own call to setPaysForTest lets it pay.
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.notifier.PayNotifier;

public class Payment {
    private static final Payment INSTANCE = new Payment();
    private boolean pays;
    private OrderInfo lastOrder;

    public static Payment getInstance() {
        return INSTANCE;
    }

    /** For tests only: whether the following payments succeed. */
    public void setPaysForTest(boolean pays) {
        this.pays = pays;
    }

    /** The last order handed to pay. */
    public OrderInfo getLastOrder() {
        return lastOrder;
    }

    public void pay(Activity activity, OrderInfo order, GameRoleInfo role) {
        lastOrder = order;
        PayNotifier notifier = QuickSDK.getInstance().payNotifier;
        if (pays) {
            notifier.onSuccess("sdk-" + order.getCpOrderID(), order.getCpOrderID(), "");
        } else {
            notifier.onFailed(order.getCpOrderID(), "未支付", "");
        }
    }
}
