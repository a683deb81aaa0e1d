/*
 * Checks a recharge request before any order goes out, in a fixed order: activity alive, config
 * present and valid, user valid, order fields within limits, login initialised. validate stops at
 * the first failed check, and each failure is reported once to RechargeManager.onRechargeResult,
 * code 7 for an invalid user and 5 for the rest, which ends the running recharge.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.Order;
import cn.m4399.operate.RechargeConfig;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;

class RechargeValidator {
    private static final int MIN_MONEY_FIELD_PLACEHOLDER = 1;
    private static final int MAX_MONEY = 50000; // 50000

    private boolean isUserValid() {
        if (!AccountManager.getInstance().getUser().isValid()) {
            RechargeManager.getInstance().onRechargeResult(
                    new AlResult<Void>(7, false,
                            ResourceUtils.getStringResId("m4399_ope_user_invalid")));
            return false;
        }
        return true;
    }

    boolean validate(Order order, RechargeConfig config, Activity activity) {
        // Short-circuiting keeps later checks, such as reading the order, from running once an
        // earlier one has failed.
        return isActivityValid(activity) && isConfigValid(config) && isUserValid()
                && isOrderValid(order) && isLoginInitialized();
    }

    private boolean isActivityValid(Activity activity) {
        if (!ActivityChecker.isAlive(activity)) {
            reportErrorMessage("Activity invalid, ignore recharge call this time");
            return false;
        }
        return true;
    }

    private boolean isConfigValid(RechargeConfig config) {
        // 充值配置错误
        if (config == null || config.isInvalid()) {
            reportError(ResourceUtils.getStringResId("m4399_ope_init_pay_config_error"));
            return false;
        }
        return true;
    }

    private boolean isOrderValid(Order order) {
        // 充值验证
        final String mark = order.mark();  // txid
        int moneyTxt = order.money();  // money
        String commodityTxt = order.commodity(); // commodity

        // txid的长度检查
        if (mark.length() > Order.MARK_MAX_LENGTH) {
            reportErrorMessage(ResourceUtils.getStringById(ResourceUtils.getStringResId("m4399_pay_error_mark_length_exceed")));
            return false;
        }

        // txid字符验证
        for (int idx = 0; idx < mark.length(); idx++) {
            if (Order.MARK_CHARSETS.indexOf(mark.charAt(idx)) == -1) {
                reportErrorMessage(ResourceUtils.getFormattedStringById(ResourceUtils.getStringResId("m4399_pay_error_mark_contains_illegal_char"),
                        mark.charAt(idx)));
                return false;
            }
        }

        // AND money范围检查-不超过5w
        if (moneyTxt < MIN_MONEY_FIELD_PLACEHOLDER || moneyTxt > MAX_MONEY) {
            reportError(ResourceUtils.getStringResId("m4399_pay_error_money_exceed_limit"));
            return false;
        }

        // AND 商品名长度检查-不超过64字节
        if (!TextUtils.isEmpty(commodityTxt)) {
            int length = commodityTxt.length();
            // Size is counted as two bytes per char, so at most 32 chars pass: 33 chars count as
            // 66 bytes and fail. An empty or null commodity is not checked.
            int commodityBytes = length * 2;
            if (commodityBytes > 64) {
                reportError(ResourceUtils.getStringResId("m4399_pay_error_commodity_length_exceed"));
                return false;
            }
        }
        return true;
    }

    /**
     * 检查登录是否初始化.
     *
     * @return 已登录—true
     */
    private boolean isLoginInitialized() {
        // 登录标识验证
        if (!AccountManager.getInstance().isInitialized()) {
            reportError(ResourceUtils.getStringResId("m4399_login_error_not_init"));
            return false;
        }
        return true;
    }

    /**
     * Takes a string resource id, while reportErrorMessage takes ready text; both report code 5.
     */
    private void reportError(int strRes) {
        RechargeManager.getInstance().onRechargeResult(
                new AlResult<Void>(5, false, strRes));
    }

    private void reportErrorMessage(String msg) {
        RechargeManager.getInstance().onRechargeResult(
                new AlResult<Void>(5, false, msg));
    }
}
