/*
 * Builds the recharge page from the manager's current order. It shows the order summary and one
 * radio button per channel the order supports, with the order's channel preselected, and the
 * coupon chosen for it. Picking another channel updates the order's channel and coupon. Pay
 * creates the channel's implementation, saves it as the last channel and starts it. The channel's
 * result tells the manager the recharge finished and closes the page. The channel is kept so it
 * can check the order when the player returns.
 */
package cn.m4399.operate.recharge.channel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.m4399.operate.BasePayChannel;
import cn.m4399.operate.ChannelConfig;
import cn.m4399.operate.ChannelRules;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.recharge.ChannelHistory;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.ResourceUtils;

import java.util.List;

/**
 * The recharge page: the order, the channels that take it, the best coupon for the chosen one and
 * pay. The channel's outcome ends the recharge and the page.
 */
public class ChannelFragment extends Fragment {
    /**
     * Null until pay has created a channel; onResume relies on that.
     */
    private BasePayChannel channel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RechargeManager manager = RechargeManager.getInstance();
        // A page restored after the process died has no recharge behind it.
        if (manager.handleBrokenState(getActivity())) {
            // Returning no view leaves the page empty, and the manager's handleBrokenState is left
            // to deal with the activity.
            return null;
        }
        final RechargeOrder order = manager.getRechargeOrder();
        View root = inflater.inflate(ResourceUtils.getLayoutResId("m4399_pay_fragment_channel"), container, false);
        ((TextView) root.findViewById(ResourceUtils.getIdResId("m4399_pay_id_tv_order"))).setText(
                ResourceUtils.getFormattedStringByName("m4399_pay_order_summary", order.order.commodity(), order.order.money()));
        final TextView coupon = root.findViewById(ResourceUtils.getIdResId("m4399_pay_id_tv_coupon"));
        showCoupon(coupon, order.coupon());

        RadioGroup channels = root.findViewById(ResourceUtils.getIdResId("m4399_pay_id_rg_channels"));
        // Buttons follow the config's order. Each carries its channel id in its tag, which the
        // listener reads back.
        for (ChannelConfig config : manager.getRechargeConfig().channels()) {
            if (order.supportsChannel(config.id)) {
                RadioButton button = new RadioButton(getActivity());
                button.setId(View.generateViewId());
                button.setText(config.name);
                button.setTag(config.id);
                channels.addView(button);
                if (config.id.equals(order.channel())) {
                    // The order's channel is checked here, before the listener is set, so this
                    // first check does not replace the coupon the order already has.
                    channels.check(button.getId());
                }
            }
        }
        channels.setOnCheckedChangeListener((group, checkedId) -> {
            String id = (String) group.findViewById(checkedId).getTag();
            order.setChannel(id);
            // Each change of channel replaces the order's coupon with the manager's best one for
            // that channel.
            order.setCoupon(manager.findBestCoupon(id));
            showCoupon(coupon, order.coupon());
        });
        root.findViewById(ResourceUtils.getIdResId("m4399_pay_id_btn_pay")).setOnClickListener(v -> pay(order));
        return root;
    }

    private void showCoupon(TextView view, final String id) {
        // Looks the coupon up by id among the user's coupons. An id that matches none, null
        // included, shows the none text; otherwise the first match's amount is shown.
        List<Coupon> chosen = RechargeManager.getInstance().getCouponProvider().filter(c -> c.id.equals(id));
        view.setText(chosen.isEmpty() ? ResourceUtils.getFormattedStringByName("m4399_pay_coupon_none")
                : ResourceUtils.getFormattedStringByName("m4399_pay_coupon_amount", chosen.get(0).amount));
    }

    private void pay(RechargeOrder order) {
        final FragmentActivity activity = getActivity();
        channel = ChannelRules.create(order.channel());
        // A channel id with no implementation ends the recharge with an error instead of starting
        // a payment.
        if (channel == null) {
            RechargeManager.getInstance().abortRecharge(activity,
                    ResourceUtils.getStringResId("m4399_pay_error_no_available_channel"));
            return;
        }
        // Saved before the payment starts, so this channel is preselected next time even if the
        // payment fails.
        ChannelHistory.save(order.channel());
        channel.start(activity, order, result -> {
            // Whatever the result, the manager is told the recharge finished, and the page closes
            // only if its activity is still alive.
            RechargeManager.getInstance().notifyRechargeFinished();
            if (ActivityChecker.isAlive(activity)) {
                activity.finish();
            }
        });
    }

    /** Back from the payment app, the channel asks how the order stands. */
    @Override
    public void onResume() {
        super.onResume();
        if (channel != null) {
            channel.onResume();
        }
    }
}
