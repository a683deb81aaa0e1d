/*
 * Runs the white list check once coupons have loaded, handing couponState a RechargeAuthCallback
 * that reaches back through this object's chain of outer fields.
 */
package cn.m4399.operate.recharge;

/**
 * The last step before the recharge page: whether the user recharges virtually. Its field carries
 * the name RechargeAuthCallback reaches the recharge by (this$2.this$1).
 */
class WhiteListCheck {
    final OrderCheckCallback.CouponsLoaded this$2;

    WhiteListCheck(OrderCheckCallback.CouponsLoaded outer) {
        this$2 = outer;
    }

    void check() {
        // this$2.this$1.this$0 is the manager that started the order check.
        this$2.this$1.this$0.couponState.checkWhiteList(new RechargeAuthCallback(this));
    }
}
