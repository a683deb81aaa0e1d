/*
 * Asks the server whether the current user must use virtual recharge, skipping the request when
 * the config does not ask for it or the uid is already cached. checkWhiteList gives the answer
 * through its callback, while isWhiteListed reads only the cache, so it is true only after a
 * positive answer for that uid in this process.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Decides whether the current user needs virtual recharge. Positive answers are cached by uid in a
 * static set shared by every instance, and isWhiteListed answers for the current user from it.
 */
class VirtualRechargeChecker {
    private static final String VIRTUAL_RECHARGE_URL = "https://m.4399api.com/openapiv2/pay-virtualRecharge.html";
    /**
     * Only positive answers are added, so a user answered no is asked again on every check.
     */
    protected static final Set<String> whiteListUids = new HashSet<>();

    private VirtualRechargeResponse response;

    void checkWhiteList(final ResultCallback<Boolean> callback) {
        AccountManager accountManager = AccountManager.getInstance();
        final UserModel user = accountManager.getUser();
        boolean virtualRequired = RechargeManager.getInstance().getRechargeConfig().virtualRecharge;

        Logger.debug("%s, %s, %s", whiteListUids, virtualRequired, user.uid);
        // With virtual recharge off in the config, the answer is false without any request.
        if (!virtualRequired) {
            callback.onResult(new AlResult<>(AlResult.OK, Boolean.FALSE));
        } else if (whiteListUids.contains(user.uid)) {
            callback.onResult(new AlResult<>(AlResult.OK, Boolean.TRUE));
        } else {
            // Check and cache the state.
            HttpClient.create().url(VIRTUAL_RECHARGE_URL)
                    .param("state", user.state)
                    .param("device", accountManager.getDeviceId())
                    .request(VirtualRechargeResponse.class, new ResultCallback<VirtualRechargeResponse>() {
                        @Override
                        public void onResult(AlResult<VirtualRechargeResponse> result) {
                            if (result.success()) {
                                response = result.data();
                                if (response.isWhite) {
                                    whiteListUids.add(user.uid);
                                }
                                // The answer keeps the request's result status and carries isWhite
                                // as data; a failed request answers false and caches nothing.
                                callback.onResult(new AlResult<>(result, response.isWhite));
                            } else {
                                callback.onResult(new AlResult<>(result, Boolean.FALSE));
                            }
                        }
                    });
        }
    }

    boolean isWhiteListed() {
        return whiteListUids.contains(AccountManager.getInstance().getUser().uid);
    }

    private static class VirtualRechargeResponse implements ResponseParser {
        boolean isWhite = false;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // A response counts as successful only if ResponseChecker finds code 200 and a
            // "result" field.
            return new ResponseChecker().expect(200, "code").require(
                    new String[]{"result"}).check(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Only is_white equal to 1 counts; a missing or other value leaves false.
            isWhite = json.optInt("is_white", 0) == 1;
        }
    }
}
