package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.BaseResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.UserState;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.RawResponse;

import java.util.HashMap;
import java.util.Map;

public class LogoutHelper {
    private static final String LOGOUT_URL = "https://m.sdkapi.example/openapiv2/oauth-out.html";

    /**
     * The server is told only for a valid user, and its reply is ignored. The session ends only
     * when the user is the current one: a switch logs out the account it replaced. The game's
     * listener is not notified and login is not relaunched here.
     */
    static void logoutUser(UserModel user, boolean cleanCache) {
        if (user.isValid()) {
            notifyLogoutServer(user);
        }

        if (TextUtils.equals(user.state, AccountManager.getInstance().getUser().state)) {
            AccountManager.getInstance().session().logout();
        }

        if (cleanCache) {
            LoginCache.clear();
        }
    }

    /**
     * @param notify Passed on to the game's logout listener.
     */
    public static void logout(boolean notify) {
        // The server call and session end happen only for a valid user. Local state is always
        // cleared, the game is told and login is relaunched.
        UserModel user = AccountManager.getInstance().getUser();
        if (user.isValid()) {
            Map<String, String> params = new HashMap<>();
            params.put("device", AccountManager.getInstance().getDeviceId());
            params.put("state", user.state);
            HttpClient.create().url(LOGOUT_URL).params(params).request(BaseResponse.class,
                    new ResultCallback<BaseResponse>() {
                        @Override
                        public void onResult(AlResult<BaseResponse> result) {
                            // ignore the result
                        }
                    });
            // Ended once the request has the state: the session's logout empties this user.
            if (AccountManager.getInstance().session() != null) {
                AccountManager.getInstance().session().logout();
            }
        }

        // logout locally
        LoginCache.clear();
        UserState.update(false, new User());
        AccountManager.getInstance().identity().reset();

        // Inform the game that the current account has logged out.
        OperateCenter.getInstance().getOnInitGlobalListener()
                .onUserAccountLogout(notify);
        LoginLauncher.relaunch(AccountManager.getInstance().getAppContext());
    }

    private static void notifyLogoutServer(UserModel user) {
        // Notify the server of the logout.
        Map<String, String> params = new HashMap<>();
        // The device id is taken for this user's uid, unlike logout, which uses the default one.
        params.put("device", AccountManager.getInstance().getDeviceId(user.uid));
        params.put("state", user.state);
        HttpClient.create().url(LOGOUT_URL).params(params).request(new ResultCallback<RawResponse>() {
            @Override
            public void onResult(AlResult<RawResponse> result) {
                // Ignore the result
            }
        });
    }
}
