/*
 * Carries a recharge's code together with the message and tips shown for it. Each with method sets
 * one field and returns the same instance, so calls chain onto the constructor.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;

/**
 * Where a recharge stands: its code (0 paid, 1 cancelled, 2 waiting for the payment app, 3 the
 * channel failed, 5 refused, 9 no result, -1 under way), the message the listener hears and, while
 * under way, its tips.
 */
public class RechargeStatus {
    public int code;
    public String message;
    public String tips;

    public RechargeStatus(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        // Success means the code equals AlResult.CODE_OK; any other code is not a success.
        return code == AlResult.CODE_OK;
    }

    /** The details become the message. */
    public RechargeStatus withDetails(int detailsRes) {
        // withDetails and withMessage both set message, so whichever is called last wins.
        return withMessage(ResourceUtils.getStringById(detailsRes));
    }

    public RechargeStatus withMessage(String message) {
        this.message = message;
        return this;
    }

    public RechargeStatus withTips(int tipsRes) {
        // The text is looked up from the resource when this is called, not when it is shown.
        tips = ResourceUtils.getStringById(tipsRes);
        return this;
    }
}
