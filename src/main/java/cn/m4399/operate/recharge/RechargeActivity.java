/*
 * Cancels the pending recharge when the player leaves the recharge page with back.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * Hosts the recharge page. Leaving it by back cancels the recharge.
 */
public class RechargeActivity extends AbsActivity {
    @Override
    public void onBackPressed() {
        // Cancelled before super, so the manager hears of it before the activity finishes.
        RechargeManager.getInstance().cancelPendingRecharge();
        super.onBackPressed();
    }
}
