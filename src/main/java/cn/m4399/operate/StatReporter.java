/*
 * Sends fire-and-forget statistics: report builds the id and value fields, and send posts any
 * field map to the stat endpoint and ignores the answer.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.RawResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends statistics to the stat server; its answer is not waited for.
 */
public final class StatReporter {
    private static final String STAT_URL = "https://stat.sdkapi.example/openapiv2/stat.html";

    private StatReporter() {
    }

    /** Counts one use of the numbered feature, with its value. */
    public static void report(int id, String value) {
        // The id is sent as its decimal string; for example, report(7, "on") sends id=7 and
        // value=on.
        Map<String, String> fields = new HashMap<>();
        fields.put("id", String.valueOf(id));
        fields.put("value", value);
        send(fields);
    }

    /**
     * Package-private so other reporters in this package can send their own fields.
     */
    static void send(Map<String, String> fields) {
        // The callback does nothing, so a failed send is neither retried nor reported.
        HttpClient.create().url(STAT_URL).params(fields).request(new ResultCallback<RawResponse>() {
            @Override
            public void onResult(AlResult<RawResponse> result) {
                // The report is done either way.
            }
        });
    }
}
