/*
 * Fetches the latest message for whoever is logged in when fetch is called, and hands the parsed
 * MessageInfo to the callback.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.MessageInfo;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Asks the message server for the current user's latest message.
 */
public class MessageProvider {
    private static final String URL = "https://m.4399api.com/openapiv2/message-latest.html";

    public void fetch(ResultCallback<MessageInfo> callback) {
        // The state is read at call time, so a request sent before an account switch carries the
        // earlier user's state.
        HttpClient.create().url(URL).param("state", AccountManager.getInstance().getUser().state)
                .request(MessageInfo.class, callback);
    }
}
