/*
 * Serialises access to the one-key ClientConfig. Callers queue until a single request to the
 * config endpoint returns, and then all of them hear that same result in the order they queued.
 */
package cn.m4399.operate.account.onekey.main;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Holds work until the ClientConfig is loaded. The config is loaded once and kept; a failed load
 * is passed to the waiting work and the next call loads again.
 */
class ConfigQueue {
    private static final String CONFIG_URL = "https://m.4399api.com/openapiv2/onekey-config.html";
    private final List<ResultCallback<ClientConfig>> tasks = new ArrayList<>();
    private ClientConfig config;
    private boolean loading;

    /** Starts the load, unless the config is loaded or loading; callback runs once it is ready. */
    void load(ResultCallback<ClientConfig> callback) {
        enqueue(callback);
    }

    /** Runs callback now when the config is ready, else when the load in flight ends. */
    void enqueue(ResultCallback<ClientConfig> callback) {
        if (config != null) {
            // Later calls get a fresh OK result wrapping the kept config, not the original
            // response.
            callback.onResult(new AlResult<>(AlResult.CODE_OK, true, "OK", config));
            return;
        }
        tasks.add(callback);
        // With two calls before the answer, the first starts the request and the second only waits
        // in tasks.
        if (loading) {
            return;
        }
        loading = true;
        HttpClient.create().url(CONFIG_URL)
                .param("app_key", OneKeyLogin.getInstance().getAppKey())
                .request(ClientConfig.class, result -> {
                    loading = false;
                    config = result.data();
                    // A failed login clears the queue, so the tasks after it do not run.
                    while (!tasks.isEmpty()) {
                        tasks.remove(0).onResult(result);
                    }
                });
    }

    /** Drops the waiting work. */
    void clear() {
        // Only the waiting callbacks go; a kept config stays, so the next enqueue answers at once.
        tasks.clear();
    }
}
