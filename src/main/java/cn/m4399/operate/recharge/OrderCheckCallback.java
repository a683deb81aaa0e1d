/*
 * Continues a recharge after the order check. On success it loads the user's coupons and, when
 * they arrive, goes on to the white list check. On failure it closes the progress dialog and ends
 * the recharge with code 5 and the server's message.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayResponse;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;

/**
 * The order check's answer. Passed, the user's coupons load and then the white list is checked;
 * refused, the recharge ends with code 5. The fields carry the names RechargeAuthCallback reaches
 * them by; the order and the listener are the manager's already.
 */
class OrderCheckCallback implements ResultCallback<PayResponse> {
    /**
     * The manager whose recharge this is.
     */
    final RechargeManager this$0;
    /**
     * The activity that started the recharge.
     */
    final Activity val$b;
    /**
     * The progress dialog shown while the order is checked.
     */
    final ProgressDialog val$c;

    OrderCheckCallback(RechargeManager manager, Order order, Activity activity, ProgressDialog dialog,
                       OperateCenter.OnRechargeFinishedListener callback) {
        this$0 = manager;
        val$b = activity;
        val$c = dialog;
    }

    @Override
    public void onResult(AlResult<PayResponse> result) {
        if (result.success()) {
            this$0.orderHistory.loadCoupons(new CouponsLoaded(this));
        } else {
            // The dialog is dismissed only while its activity is alive; the recharge ends with
            // code 5 either way.
            if (ActivityChecker.isAlive(val$b)) {
                val$c.dismiss();
            }
            // The server's message is passed on so the listener hears why the order was refused.
            this$0.onRechargeResult(new AlResult<Void>(5, false, result.message()));
        }
    }

    /** The coupons' answer: with or without coupons, the white list is checked next. */
    static class CouponsLoaded implements ResultCallback<CouponProvider> {
        final OrderCheckCallback this$1;

        CouponsLoaded(OrderCheckCallback outer) {
            this$1 = outer;
        }

        @Override
        public void onResult(AlResult<CouponProvider> result) {
            // The result is not looked at, so a failed coupon load does not stop the recharge.
            new WhiteListCheck(this).check();
        }
    }
}
