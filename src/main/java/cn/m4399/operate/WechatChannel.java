/*
 * The WeChat channel. pay asks the order endpoint for an order id and a WeChat link, stores the id
 * on the order, and opens WeChat. Each onResume then asks the status endpoint until it reports
 * status 1. The order and listener fields carry state from pay to onResume.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * WeChat pay: the servers place the order and give its WeChat link; back from WeChat, the order's
 * status on the servers tells whether it was paid; unpaid, it is asked again at each return.
 */
class WechatChannel extends WechatPayChannel {
    static final String ID = "wechat";
    private static final String ORDER_URL = "https://m.4399api.com/openapiv2/pay-wechat.html";
    private static final String STATUS_URL = "https://m.4399api.com/openapiv2/pay-status.html";

    private RechargeOrder order;
    private ResultCallback<RechargeStatus> listener;

    @Override
    protected void pay(final FragmentActivity activity, final RechargeOrder order,
                       final ResultCallback<RechargeStatus> listener) {
        // Kept so that onResume, which the activity calls later, can query this order and report
        // to this listener.
        this.order = order;
        this.listener = listener;
        HttpClient.create().url(ORDER_URL)
                .param("state", AccountManager.getInstance().getUser().state)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("money", String.valueOf(order.order.money()))
                .param("mark", order.order.mark())
                .param("commodity", order.order.commodity())
                .param("coupon", order.coupon())
                .request(PayResponse.class, result -> {
                    if (result.success()) {
                        // The id is stored before WeChat opens, so onResume can query it and
                        // isUnfinished turns true.
                        order.id = result.data().result.optString("order_id");
                        launchWechat(activity, result.data().result.optString("link"), listener);
                    } else {
                        // A failed order request ends the payment with code 3 and the server's
                        // message, and WeChat is never opened.
                        listener.onResult(wrapResult(new AlResult<Void>(3, false, result.message())));
                    }
                });
    }

    @Override
    public void onResume() {
        // Returns without asking while WeChat has not been launched or the payment is already
        // settled.
        if (!launched) {
            return;
        }
        HttpClient.create().url(STATUS_URL).param("order_id", order.id)
                .request(PayResponse.class, result -> {
                    // launched is checked again because the answer can arrive after an earlier
                    // answer has settled the payment. Any status other than 1, or a failed
                    // request, leaves it waiting for the next return.
                    if (launched && result.success() && result.data().result.optInt("status") == 1) {
                        // Cleared before reporting, so later resumes or answers cannot report the
                        // success twice.
                        launched = false;
                        listener.onResult(wrapResult(new AlResult<Void>(AlResult.CODE_OK, true,
                                ResourceUtils.getStringResId("m4399_pay_status_success_details"))));
                    }
                });
    }
}
