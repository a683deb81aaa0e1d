/*
 * Builds and runs one HTTP call and delivers the outcome as an AlResult on the main thread. The
 * builder methods collect a URL and ordered form parameters. Either request method runs send on a
 * shared thread pool, wraps the answer or a network failure, and posts the result through the
 * main-looper handler. The typed request creates an instance of a ResponseParser type and lets it
 * check and parse the JSON answer. An instance keeps its builder state, and nothing resets it
 * between calls.
 */
package cn.m4399.operate.support.network;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One request: HttpClient.create().url(..).param(..).request(..). A request with params is a POST
 * of a form, one without a GET. It runs off the main thread and answers on it.
 * <p>
 * When the system property {@value #SERVER_PROPERTY} is set (e.g. "http://127.0.0.1:54321"), it
 * replaces the scheme and host of every URL, so that runs reach a stand-in of the servers.
 */
public class HttpClient {
    public static final String SERVER_PROPERTY = "operate.server";
    /**
     * A cached pool creates threads as requests need them and reuses idle ones, so a request never
     * waits for a free thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String url;
    /**
     * LinkedHashMap keeps the order in which params were added, which is their order in the form;
     * a repeated name keeps its first position and takes the last value.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public static HttpClient create() {
        return new HttpClient();
    }

    public HttpClient url(String url) {
        this.url = url;
        return this;
    }

    public HttpClient param(String name, String value) {
        params.put(name, value);
        return this;
    }

    public HttpClient params(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    /** Hands over the answer as it came; it succeeds on HTTP 200. */
    public void request(final ResultCallback<RawResponse> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                AlResult<RawResponse> result;
                try {
                    RawResponse raw = send();
                    // Any status counts as an answer: the status becomes the code, success is true
                    // only for 200, and the body becomes the message.
                    result = new AlResult<>(raw.status(), raw.status() == HttpURLConnection.HTTP_OK, raw.body(), raw);
                } catch (IOException e) {
                    result = networkError(e);
                }
                post(callback, result);
            }
        });
    }

    /**
     * Fills a new instance of the type from the answer. The result's code and message are the
     * answer's "code" and "message" (the HTTP status when it has no code); its data is the filled
     * instance, or null when the type's isSuccess said no.
     */
    public <T extends ResponseParser> void request(final Class<T> type, final ResultCallback<T> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                AlResult<T> result;
                try {
                    RawResponse raw = send();
                    JSONObject json = raw.json();
                    // Reflection lets the parser type have a private no-argument constructor.
                    java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    T data = constructor.newInstance();
                    // The type decides success from the status and the JSON before anything is
                    // parsed.
                    boolean success = data.isSuccess(raw.status(), json);
                    if (success) {
                        JSONObject body = json.optJSONObject("result");
                        // A "result" object, when present, is what gets parsed; otherwise the
                        // whole answer is parsed.
                        data.parse(body != null ? body : json);
                    }
                    // Example: status 200 with {"code":5} and no message gives code 5 and an empty
                    // message; status 500 with no code gives code 500 and the raw body as the
                    // message.
                    result = new AlResult<>(json.optInt("code", raw.status()), success,
                            json.optString("message", raw.status() == HttpURLConnection.HTTP_OK ? "" : raw.body()),
                            success ? data : null);
                } catch (IOException e) {
                    result = networkError(e);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(type + " needs a no-argument constructor", e);
                }
                post(callback, result);
            }
        });
    }

    private static <T> AlResult<T> networkError(IOException e) {
        Logger.warn("Request failed: %s", e);
        // String.valueOf turns a null exception message into the text "null", so the result always
        // has a message.
        return new AlResult<>(AlResult.CODE_NETWORK_ERROR, false, String.valueOf(e.getMessage()));
    }

    private static <T> void post(final ResultCallback<T> callback, final AlResult<T> result) {
        // Posting keeps callbacks on the main thread, so they may touch views.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    private RawResponse send() throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Names and values are URL-encoded as UTF-8 and the pairs are joined by '&'; a null
            // value is sent as empty, so a="x y" and b=null become a=x+y&b=.
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target(url)).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", NetworkUtils.getUserAgent());
            // A non-empty form makes the call a POST by enabling output; with no params no body is
            // written and HttpURLConnection sends a GET.
            if (form.length() > 0) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For statuses of 400 and above the body is on the error stream; getInputStream throws
            // for them.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The error stream can be null when there is no body, which then gives an empty text.
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) body.write(buffer, 0, n);
                }
            }
            return new RawResponse(status, body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /** The url with the scheme and host of the {@value #SERVER_PROPERTY} setting, if set. */
    static String target(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        // An unset or empty property leaves the URL untouched.
        if (server == null || server.isEmpty()) {
            return url;
        }
        URI uri = URI.create(url);
        // Only the raw path and query are kept, so the URL's scheme, host, port and fragment are
        // dropped. Trailing slashes are stripped from the setting before the path, which starts
        // with '/', is appended, so a setting ending in '/' still gives a single slash.
        String rest = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        return server.replaceAll("/+$", "") + rest;
    }
}
