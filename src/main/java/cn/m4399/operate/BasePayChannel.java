/*
 * Gives every payment channel one entry point: start checks the channel's app, then either hands
 * off to the subclass's pay or reports the failure at once. Outcomes are written into the shared
 * status held by RechargeManager, so every channel updates the same status object.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * A way to pay. Its outcome goes into the recharge's status, which the listener is given.
 */
public abstract class BasePayChannel {
    /** When the payment app was last launched. */
    protected long launchTime;

    /** Pays the order; a channel whose app is missing ends at once with its error. */
    public final void start(FragmentActivity activity, RechargeOrder order,
                            ResultCallback<RechargeStatus> listener) {
        // The default checkInstalled passes every channel; a subclass whose payment needs an
        // installed app overrides it.
        AlResult<Void> installed = checkInstalled(order.channel());
        if (installed.success()) {
            pay(activity, order, listener);
        } else {
            // The failure goes straight to the listener, wrapped as a status, and pay is never
            // called.
            listener.onResult(wrapResult(installed));
        }
    }

    protected abstract void pay(FragmentActivity activity, RechargeOrder order,
                                ResultCallback<RechargeStatus> listener);

    /** The page came back to the front, for instance from the payment app. */
    public void onResume() {
    }

    protected AlResult<Void> checkInstalled(String channel) {
        return AlResult.OK;
    }

    protected void setStatus(int code) {
        // Sets only the code of the manager's status, leaving its message as it was.
        RechargeManager.getInstance().getRechargeStatus().code = code;
    }

    /** Writes the outcome into the recharge's status and hands that status on. */
    protected AlResult<RechargeStatus> wrapResult(AlResult<?> result) {
        // The status comes from the manager, and its code is then overwritten with the result's
        // code, e.g. a failed install check's code replaces whatever code it held before.
        RechargeStatus status = RechargeManager.getInstance().getRechargeStatus().withMessage(result.message());
        status.code = result.code();
        return new AlResult<>(result, status);
    }

    protected void reportError(Exception e, Intent intent, String event) {
        new ErrorReport().event(event).intent(intent).exception(e).report();
    }
}
