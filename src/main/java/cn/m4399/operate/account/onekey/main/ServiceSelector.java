/*
 * Chooses the LoginImpl for MNC.current() and the config's service type, keeps it as currentImpl,
 * and reports through SelectCallback. A newly chosen implementation is passed on only if its init
 * succeeds, while one with the same name as the current one is reused without init. When no
 * implementation can be found, the callback gets CODE_OVER_LIMIT with a null implementation and a
 * select_p3rd event may be reported.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.m4399.operate.EventBuilder;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.ResultListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;

class ServiceSelector {
    private static final String SELECT_P3RD = "select_p3rd";
    private LoginImpl currentImpl;

    LoginImpl getCurrentImpl() {
        return currentImpl;
    }

    void select(ClientConfig config, SelectCallback callback) {
        final MNC mnc = MNC.current();
        Logger.error("****** x.0 Init LoginImpl, %s ----> %s",
                currentImpl == null ? MNC.Other : currentImpl.getName(), mnc.name());

        // MNC.Other clears currentImpl, so the next successful select always runs init. The
        // callback runs before the event report, and that report needs a connected mobile network
        // and a non-empty MNC.value().
        if (mnc == MNC.Other) {
            currentImpl = null;
            String msg = ResourceUtils.getStringById(
                    ResourceUtils.getStringResId("m4399_login_error_over_limit"));
            callback.onSelected(LoginCode.CODE_OVER_LIMIT, msg, null);

            if (isNetworkConnected() && !TextUtils.isEmpty(MNC.value())) {
                reportResult(new AlResult<>(LoginCode.CODE_OVER_LIMIT, false, msg));
            }
            return;
        }

        // The lower-cased MNC name is the config key, and mnc.loginImpl maps the resulting service
        // type to an implementation; null means none fits this pair.
        String service = config.getServiceType(mnc.name().toLowerCase());
        Logger.error("****** use service type: %s, %s", mnc.name(), service);
        final LoginImpl selectImpl = mnc.loginImpl(service);
        // Unlike the MNC.Other case, currentImpl is left unchanged here and the event is reported
        // without any network check.
        if (selectImpl == null) {
            String msg = ResourceUtils.getStringById(
                    ResourceUtils.getStringResId("m4399_login_error_over_limit"));
            callback.onSelected(LoginCode.CODE_OVER_LIMIT, msg, null);
            reportResult(new AlResult<>(LoginCode.CODE_OVER_LIMIT, false, msg));
            return;
        }

        // Names decide reuse, so a freshly returned selectImpl is discarded when its name matches
        // the current one.
        if (currentImpl == null || !currentImpl.getName().equals(selectImpl.getName())) {
            currentImpl = selectImpl;
            // currentImpl is set before init reports. A failed init clears it, so a later select
            // runs init again.
            currentImpl.init(config, new ResultListener() {
                @Override
                public void onResult(long code, String msg) {
                    Logger.error("****** x.1 Init LoginImpl: %s, %s", code, msg);
                    Logger.verbose("====== x.1 Init LoginImpl: %s, %s", code, msg);
                    if (code == LoginCode.CODE_SUCCESS) {
                        callback.onSelected(code, msg, currentImpl);
                    } else {
                        currentImpl = null;
                        callback.onSelected(code, msg, null);
                    }
                }
            });
        } else { // Use current
            Logger.debug("****** x.1 Use current LoginImpl ");
            callback.onSelected(LoginCode.CODE_SUCCESS, "OK", currentImpl);
        }
    }

    /**
     * Only the mobile network type is checked, so a Wi-Fi connection alone counts as not
     * connected. AppContext.getContext() must be non-null.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    private void reportResult(AlResult alResult) {
        EventReporter.report(new EventBuilder()
                .action(SELECT_P3RD)
                .result(alResult)
                .build());
    }

    interface SelectCallback {
        void onSelected(long code, String msg, LoginImpl impl);
    }
}
