/*
 * Holds one process-wide list of notices. Each refresh that gets a list back from the notice
 * endpoint, for the current device and user state, replaces it.
 */
package cn.m4399.operate.account.notice;

import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.RawResponse;

import org.json.JSONArray;

/**
 * The notices the servers hold for the logged in user, fetched again after each login.
 */
public class NoticeCenter {
    private static final String NOTICE_URL = "https://m.sdkapi.example/openapiv2/notice.html";
    private static final NoticeCenter INSTANCE = new NoticeCenter();
    /**
     * Starts empty, so before any refresh succeeds it holds no notices.
     */
    private JSONArray notices = new JSONArray();

    public static NoticeCenter getInstance() {
        return INSTANCE;
    }

    /** Keeps the last list fetched; a failed request keeps the one before. */
    public void refresh() {
        HttpClient.create().url(NOTICE_URL)
                .param("device", AccountManager.getInstance().getDeviceId())
                .param("state", AccountManager.getInstance().getUser().state)
                .request(new ResultCallback<RawResponse>() {
                    @Override
                    public void onResult(AlResult<RawResponse> result) {
                        // A failed request, or a success whose JSON has no result array, yields
                        // null and leaves the old list in place.
                        JSONArray list = result.success() ? result.data().json().optJSONArray("result") : null;
                        if (list != null) {
                            notices = list;
                        }
                        // Logged on every answer, so a failure logs the list it kept.
                        Logger.debug("Notices: %s", notices);
                    }
                });
    }
}
