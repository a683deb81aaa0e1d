/*
 * Takes the Boolean result of a recharge step reached through outer and continues or ends the
 * recharge. It closes val$c if activity val$b is still alive, then on success opens the recharge
 * page through RechargeManager.access$3200, and on failure ends the recharge with code 5 and the
 * result's message. Only result.success() decides; the Boolean value itself is not read.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class RechargeAuthCallback implements ResultCallback<Boolean> {
    final WhiteListCheck outer;

    RechargeAuthCallback(WhiteListCheck outer1) {
        this.outer = outer1;
    }

    @Override
    public void onResult(AlResult<Boolean> result) {
        if (ActivityChecker.isAlive(outer.this$2.this$1.val$b)) {
            outer.
                    this$2.
                    this$1.
                    val$c.dismiss();
        }
        if (result.success()) {
            RechargeManager.access$3200(
                    outer.
                            this$2.
                            this$1.
                            this$0,
                    outer.
                            this$2.
                            this$1.
                            val$b);
        } else {
            outer.
                    this$2.
                    this$1.
                    this$0.onRechargeResult(new AlResult<Void>(5, false, result.message()));
        }
    }
}
