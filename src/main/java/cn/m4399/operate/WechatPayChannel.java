/*
 * Base for pay channels that hand payment to the wechat app. launchWechat() opens a pay link
 * inside that app's package and marks the channel as launched, with a timestamp and status 2.
 * checkInstalled() fails the channel up front when the app is missing. A launch failure is
 * answered through the listener with result code 3 and reported.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;

public abstract class WechatPayChannel extends BasePayChannel {
    protected static final String WECHAT_SCHEME = "weixin://";

    /**
     * Set here only after startActivity succeeds, so it stays false when launching throws.
     */
    protected boolean launched;

    protected final void launchWechat(FragmentActivity activity,
            String link, ResultCallback<RechargeStatus> listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // Launch pay intent.
            intent.setPackage("com.tencent.mm");
            intent.setData(Uri.parse(link));
            activity.startActivity(intent);
            AppContext.TransitionAnim anim = AppContext.options();
            activity.overridePendingTransition(anim.enterAnim, anim.exitAnim);

            launched = true;
            launchTime = System.currentTimeMillis();
            setStatus(2);
        } catch (Exception e) {
            // The listener hears only of failures here; a successful launch is not reported
            // through it.
            listener.onResult(wrapResult(
                    new AlResult(3,
                            false,
                            ResourceUtils.getStringResId("m4399_pay_impl_wechat_error_launch_wechat"))));
            reportError(e, intent, "pay.third.wechat.launch_app");
        }
    }

    /**
     * If wechat not installed, then the wechat channel has an error.
     */
    @Override
    protected AlResult<Void> checkInstalled(String channel) {
        return ActivityChecker.isWechatInstalled()
                ? AlResult.OK
                : new AlResult<Void>(3, false,
                    ResourceUtils.getStringResId("m4399_pay_impl_wechat_error_not_installed"));
    }
}
