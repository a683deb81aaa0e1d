/*
 * Runs one recharge at a time for the app through a single shared instance. startRecharge refuses
 * a null callback or a second call, prepareRecharge loads the recharge config when needed, and
 * doRecharge records order and listener, validates, and starts the order check; on a passed check,
 * access$3200 lets RechargeAuthCallback open the page through showRechargeActivity, which picks a
 * channel and coupon. rechargeInProgress, rechargeStatus, rechargeOrder and rechargeListener are
 * the shared state; notifyRechargeFinished or onRechargeResult report the outcome to the listener
 * at most once and clear the in-progress flag. Most getters read through the RechargeProvider.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.ChannelConfig;
import cn.m4399.operate.ChannelRules;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.RechargeConfig;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.UnionInfo;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.order.history.OrderHistoryItem;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RechargeManager {
    private static final RechargeManager INSTANCE = new RechargeManager();
    public static final int STATUS_NONE = -1;
    /**
     * Source of recharge config, wallet, coupons, order history and goods delivery for this class.
     */
    final RechargeProvider orderHistory = new RechargeProvider();
    final VirtualRechargeChecker couponState = new VirtualRechargeChecker();

    /**
     * True from doRecharge until a result is reported; while set, both start methods refuse new
     * calls with code 5.
     */
    private boolean rechargeInProgress;
    private RechargeStatus rechargeStatus;
    private RechargeOrder rechargeOrder;
    private OperateCenter.OnRechargeFinishedListener rechargeListener;

    private RechargeManager() {
    }

    public static RechargeManager getInstance() {
        return INSTANCE;
    }

    public OrderHistoryStore getOrderHistory() {
        return orderHistory.historyStore;
    }

    public void cancelPendingRecharge() {
        // Only acts while a recharge runs: it reports code 1 with the cancelled details, then
        // drops status and order, so getRechargeStatus falls back to its default.
        if (rechargeInProgress) {
            rechargeStatus = new RechargeStatus(1)
                    .withDetails(ResourceUtils.getStringResId("m4399_pay_status_cancelled_details"));
            notifyRechargeFinished();

            rechargeInProgress = false;
            rechargeStatus = null;
            rechargeOrder = null;
        }
    }

    public double getRechargeAmount() {
        return orderHistory.wallet().amount();
    }

    public OrderHistoryItem getCurrentHistoryItem() {
        synchronized (orderHistory) {
            return orderHistory.currentItem;
        }
    }

    public void resetOrderHistory() {
        orderHistory.reset();
    }

    public boolean isVirtualRechargeRequired() {
        // True only when the config asks for virtual recharge and the current uid is in the
        // checker's cache; findBestCoupon then offers no coupon.
        return getRechargeConfig().virtualRecharge && couponState.isWhiteListed();
    }

    /**
     * 确认用户数据一致性.
     */
    public boolean isUserStateInvalid() {
        AccountManager accountManager = AccountManager.getInstance();
        // Any single failure marks the state broken: account manager not initialised, no order,
        // invalid user, or config not loaded.
        return !accountManager.isInitialized() || rechargeOrder == null || rechargeOrder.order == null
                || !accountManager.getUser().isValid() || !orderHistory.isReady();
    }

    /**
     * 回调充值结果.
     */
    public synchronized void notifyRechargeFinished() {
        Logger.debug("*****************>>>>>: %s, %s, %s, %s", rechargeInProgress, rechargeOrder, rechargeStatus, rechargeListener == null);
        if (rechargeInProgress) {
            // Needs rechargeStatus non-null whenever the flag is on; each caller shown sets it
            // just before. A failed status with an unfinished order queues that order's id,
            // channel and amount as pending.
            if (!rechargeStatus.isSuccess() && rechargeOrder.isUnfinished()) {
                getRechargeOrder().pendingOrders().add(
                        rechargeOrder.recordId(), rechargeOrder.recordChannel(), rechargeOrder.recordAmount());
            }
            // A paid recharge hands its goods to the single game's listeners, on the thread that
            // tells the recharge's listener.
            if (rechargeStatus.isSuccess()) {
                orderHistory.deliverGoods(rechargeOrder.order);
            }
            if (rechargeListener != null) {
                rechargeListener.onRechargeFinished(rechargeStatus.isSuccess(), rechargeStatus.code,
                        rechargeStatus.message);
                // Nulling the listener after one call keeps a second report for the same recharge
                // from reaching it.
                rechargeListener = null;
            }
            rechargeInProgress = false;
        }
    }

    public RechargeOrder getRechargeOrder() {
        return rechargeOrder;
    }

    public void clearOrderHistory() {
        orderHistory.wallet().clear();
    }

    public RechargeStatus getRechargeStatus() {
        // With no status, as before any recharge or after a cancel, callers get a new failure
        // status with code 9 instead of null.
        return rechargeStatus == null ? new RechargeStatus(
                9).withDetails(
                ResourceUtils.getStringResId("m4399_pay_status_failed_details_null")) :
                rechargeStatus;
    }

    static void access$3200(RechargeManager manager, Activity activity) {
        manager.showRechargeActivity(activity);
    }

    /**
     * 校验订单，通过后开始充值.
     */
    private void doRecharge(final Activity activity, final ProgressDialog progressDialog,
                            final Order order, final OperateCenter.OnRechargeFinishedListener callback) {
        // State is set before validation because validation failures report through
        // onRechargeResult, which only calls the listener while rechargeInProgress is true; set
        // afterwards, a failed check would never reach the caller.
        this.rechargeOrder = RechargeOrder.from(order);
        this.rechargeListener = callback;
        this.rechargeInProgress = true;
        // ChannelHistory is bound to the current config before findAvailableChannel reads the
        // remembered channel from it.
        ChannelHistory.bind(orderHistory.config);

        if (!new RechargeValidator().validate(order, getRechargeConfig(), activity)) {
            // The validator has already reported the failure; only the loading dialog is left to
            // close.
            progressDialog.dismiss();
            return;
        }

        rechargeOrder.setOptions(getRechargeConfig().options);
        new OrderChecker().check(order, new OrderCheckCallback(this, order, activity, progressDialog, callback));
    }

    private String findAvailableChannel() {
        List<ChannelConfig> configs = getRechargeConfig().channels();
        // Expects at least one configured channel, whose id is the default for the remembered one.
        // The remembered channel wins if the rules allow it and the order supports it; otherwise
        // the first supported config in list order; null when none is supported.
        String candidate = ChannelHistory.lastChannel(configs.get(0).id);
        if (ChannelRules.isAvailable(candidate) && rechargeOrder.supportsChannel(candidate)) {
            return candidate;
        }

        for (ChannelConfig channel : configs) {
            if (rechargeOrder.supportsChannel(channel.id)) {
                return channel.id;
            }
        }
        return null;
    }

    public void addDeliveringGoodsListener(@NonNull SingleGame.OnDeliveringGoodsListener listener) {
        orderHistory.addDeliveringGoodsListener(listener);
    }

    /**
     * 充值入口.
     */
    public void startRecharge(Activity activity, Order order,
                              OperateCenter.OnRechargeFinishedListener callback) {
        Logger.debug("*****************: %s, %s", rechargeInProgress, order);
        // A null callback ends the call with only a log, as no one could be told; a call during a
        // running recharge is refused through its own callback and leaves the running one
        // untouched.
        if (null == callback) {
            Logger.error("4399 Operate SDK: recharge callback CANNOT be null!");
            return;
        } else if (rechargeInProgress) {
            callback.onRechargeFinished(false, 5,
                    ResourceUtils.getStringById(
                            ResourceUtils.getStringResId("m4399_pay_error_repeat_call")));
            return;
        }

        prepareRecharge(activity, ProgressDialog.show(activity, ResourceUtils.getStringResId("m4399_ope_loading")), order, callback);
    }

    /**
     * 云游戏支付入口.
     */
    public void startCloudRecharge(Activity activity,
                                   Map<String, String> args,
                                   OperateCenter.OnRechargeFinishedListener callback) {
        Logger.debug("*******-------####: on going? %s, cloud pay args: %s",
                rechargeInProgress, args);

        if (null == callback) {
            Logger.error("4399 Operate SDK: recharge callback CANNOT be null!");
            return;
        } else if (rechargeInProgress) {
            callback.onRechargeFinished(false, 5,
                    ResourceUtils.getStringById(
                            ResourceUtils.getStringResId("m4399_pay_error_repeat_call")));
            return;
        }

        // Cloud recharges skip prepareRecharge and are run by CloudRecharge from the raw args.
        new CloudRecharge(callback).start(activity, args);
    }

    void prepareRecharge(final Activity activity,
                         final ProgressDialog dialog,
                         final Order order,
                         final OperateCenter.OnRechargeFinishedListener callback) {
        Logger.debug("----------: prepareRecharge: %s", order);
        // 充值配置未就绪时先加载，加载失败则结束本次充值。
        if (!orderHistory.isReady()) {
            orderHistory.loadConfig(new ResultCallback<RechargeConfig>() {
                @Override
                public void onResult(AlResult<RechargeConfig> result) {
                    if (result.success()) {
                        doRecharge(activity, dialog, order, callback);
                    } else {
                        dialog.dismiss();
                        // The callback is called directly because rechargeInProgress is not yet
                        // set, so onRechargeResult would drop this report.
                        callback.onRechargeFinished(false, 5,
                                result.message());
                    }
                }
            });
        } else {
            doRecharge(activity, dialog, order, callback);
        }
    }

    /**
     * 打开充值中心页面.
     */
    private void showRechargeActivity(Activity activity) {
        final String channel = findAvailableChannel();
        // No usable channel ends the recharge with code 5 through notifyRechargeFinished.
        if (null == channel) {
            this.rechargeStatus = new RechargeStatus(5)
                    .withDetails(ResourceUtils.getStringResId("m4399_pay_error_no_available_channel"));
            notifyRechargeFinished();
            return;
        }

        rechargeOrder.setChannel(channel);
        rechargeOrder.setCoupon(findBestCoupon(channel));

        // From here getRechargeStatus returns this processing status, code STATUS_NONE, with its
        // details and tips.
        rechargeStatus = new RechargeStatus(STATUS_NONE)
                .withDetails(ResourceUtils.getStringResId("m4399_pay_status_processing_details"))
                .withTips(ResourceUtils.getStringResId("m4399_pay_status_processing_tips"));

        AbsActivity.with(activity, RechargeActivity.class)
                .fragment(ChannelFragment.class)
                .start();
    }

    public String findBestCoupon(String channel) {
        // The empty string means no coupon. Candidates are the coupons the order allows on the
        // given channel, and the sort puts the best first.
        if (isVirtualRechargeRequired() || ChannelRules.excludesCoupon(channel)) {
            return "";
        }
        List<Coupon> coupons = getCouponProvider().filter(new Predicate<Coupon>() {
            @Override
            public boolean test(Coupon coupon) {
                return rechargeOrder.canUseCoupon(channel, coupon);
            }
        });
        Collections.sort(coupons, new Comparator<Coupon>() {

            double relativeDiff(Coupon coupon, int money) {
                // Relative distance of the coupon amount from the order's money: with money 100, a
                // 90 coupon gives 0.1 and a 120 coupon 0.2.
                return Math.abs(1 - coupon.amount / (double) money);
            }

            @Override
            public int compare(Coupon lhs, Coupon rhs) {
                RechargeManager manager = RechargeManager.getInstance();
                RechargeOrder order = manager.getRechargeOrder();
                // Usability is checked against the order's stored channel, which
                // showRechargeActivity sets before calling this method.
                boolean thisOptimalValid = order.canUseCoupon(order.channel(), lhs);
                boolean thatOptimalValid = order.canUseCoupon(order.channel(), rhs);

                // 首先将比较最优券，按是否最优抵用券，可以使用或不可以使用降序排列.
                int result = -Boolean.compare(thisOptimalValid, thatOptimalValid);
                if (result != 0) {
                    return result;
                }

                final int amount = order.order.money();
                // 两张都不可使用时视为相同.
                if (!thisOptimalValid) {
                    return 0;
                }
                // 当输入的金额完全匹配上优惠播发的金额时，就直接作为最优的优惠券进行优惠.
                result = -Boolean.compare(amount == lhs.amount, amount == rhs.amount);
                if (result != 0) {
                    return result;
                }

                double diffDiff = relativeDiff(lhs, amount) - relativeDiff(rhs, amount);
                if (diffDiff != 0) {
                    return diffDiff > 0 ? 1 : -1;
                }

                // 差值相同时，按满足条件降序排列.
                result = -Integer.compare(lhs.threshold, rhs.threshold);
                if (result != 0) {
                    return result;
                }
                // 满足条件也相同时，让减免大的优先.
                result = -Integer.compare(lhs.amount, rhs.amount);
                if (result != 0) {
                    return result;
                }
                // 优惠和金额也相同，就让过期日期早的优先.
                return Long.compare(lhs.expireTime, rhs.expireTime);
            }
        });

        return coupons.size() > 0 ? coupons.get(0).id : "";
    }

    public CouponProvider getCouponProvider() {
        return orderHistory.couponProvider();
    }

    /**
     * 回调充值结果.
     */
    synchronized void onRechargeResult(AlResult<Void> result) {
        Logger.debug("+++++++++++++++++>>>>>: %s, %s, %s", rechargeInProgress, rechargeOrder, result, rechargeListener == null);
        // Same once-only contract as notifyRechargeFinished, but code and message come from
        // result, and it neither queues pending orders nor delivers goods.
        if (rechargeInProgress) {
            if (rechargeListener != null) {
                rechargeListener.onRechargeFinished(result.success(),
                        result.code(), result.message());
                rechargeListener = null;
            }
            rechargeInProgress = false;
        }
    }

    public boolean handleBrokenState(FragmentActivity activity) {
        // When broken it shows the message, keeps it as a code 5 status and finishes the activity
        // if alive; true tells the caller to stop. The listener is not called here.
        if (isUserStateInvalid()) {
            Context ctx = AppContext.getContext();
            String content = null != ctx ? ctx.getString(
                    ResourceUtils.getStringResId("m4399_error_broken_state")) :
                    "4399 Operate sdk: state broken";
            Toaster.show(content);
            rechargeStatus = new RechargeStatus(5).withMessage(content);

            if (ActivityChecker.isAlive(activity)) {
                activity.finish();
            }

            return true;
        }
        return false;
    }

    public void abortRecharge(FragmentActivity activity, int code) {
        // code is a string resource id, shown as a toast and passed as the message of a code 3
        // failure.
        Toaster.show(code);
        onRechargeResult(new AlResult<Void>(3, false, code));
        if (ActivityChecker.isAlive(activity)) {
            activity.finish();
        }
    }

    public RechargeConfig getRechargeConfig() {
        return orderHistory.config;
    }

    public void bindOrderInfo(String appKey, String productId) {
        orderHistory.bindOrderInfo(appKey, productId);
    }

    /** The union the game belongs to, as its recharge config names it; null when it has none. */
    public UnionInfo getUnion() {
        return getRechargeConfig().union;
    }

    public void queryBalance(ResultCallback<Double> callback) {
        orderHistory.wallet().query(callback);
    }

}
