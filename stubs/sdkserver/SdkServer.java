// Stand-in for the SDK's servers (the https hosts its URLs name): an in-process HTTP server on a
// free loopback port. Each route computes its answer from the request and from the state its
// class keeps in memory. HttpClient reaches it when the system property operate.server holds
// base().
package sdkserver;

import cn.m4399.operate.support.network.HttpClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class SdkServer {
    /** One path's answer, from the query and form params of the request. */
    public interface Route {
        String answer(Map<String, String> params);
    }

    /** Path (e.g. "/openapiv2/oauth.html") to its route. One line per area's route class. */
    static final Map<String, Route> ROUTES = new HashMap<>();

    static {
        OauthRoutes.addTo(ROUTES);
        OnekeyRoutes.addTo(ROUTES);
        RecordRoutes.addTo(ROUTES);
        UserCenterRoutes.addTo(ROUTES);
        RechargeRoutes.addTo(ROUTES);
        AccountRoutes.addTo(ROUTES);
        AntiRoutes.addTo(ROUTES);
        ConfigRoutes.addTo(ROUTES);
    }

    private static String base;

    private SdkServer() {
    }

    /** Starts the server on first use; returns its base URL, e.g. "http://127.0.0.1:54321". */
    public static synchronized String base() {
        if (base == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", SdkServer::handle);
                server.start();
                base = "http://127.0.0.1:" + server.getAddress().getPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return base;
    }

    /** Starts the server and points the SDK at it (the operate.server property). */
    public static void use() {
        System.setProperty(HttpClient.SERVER_PROPERTY, base());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            parse(body.toString("UTF-8"), params);
        }
        Route route = ROUTES.get(exchange.getRequestURI().getPath());
        String answer;
        synchronized (SdkServer.class) {
            answer = route == null ? null : route.answer(params);
        }
        byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parse(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** {"code":code,"message":message,"result":result}; result may be null. */
    public static String answer(int code, String message, Object result) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("message", message);
        map.put("result", result);
        return json(map);
    }

    /** A JSON text of maps, strings, numbers, booleans and null. */
    @SuppressWarnings("unchecked")
    private static String json(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }
}
