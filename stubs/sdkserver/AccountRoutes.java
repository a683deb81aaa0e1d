// Stand-in for the account server's login routes besides the oauth itself: the login window's
// oauth answer (top_bar), logout, the web login pages, the identity check, token verification,
// user sync, phone binding and notices. Users are OauthRoutes' users; a test marks one with
// set(state, key, value).
package sdkserver;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AccountRoutes {
    static final String WEB_MAIN = "/openapiv2/web-login.html";
    static final String WEB_BACKUP = "/openapiv2/web-login-backup.html";
    /** Paths of the web login pages that are down (answer 404). */
    public static final Set<String> DOWN = new HashSet<>();

    private AccountRoutes() {
    }

    static void addTo(Map<String, SdkServer.Route> routes) {
        routes.put("/openapiv2/oauth-out.html", p -> logout(p.get("state")));
        routes.put(WEB_MAIN, p -> DOWN.contains(WEB_MAIN) ? null : "<html>4399 登录</html>");
        routes.put(WEB_BACKUP, p -> DOWN.contains(WEB_BACKUP) ? null : "<html>4399 登录（备用）</html>");
        routes.put("/openapiv2/idcard-check.html", AccountRoutes::idCard);
        routes.put("/openapiv2/token-verify.html", AccountRoutes::verify);
        routes.put("/openapiv2/user-sync.html", AccountRoutes::sync);
        routes.put("/openapiv2/phone-bind.html", AccountRoutes::phone);
        routes.put("/openapiv2/notice.html", p -> user(p) == null ? SdkServer.answer(99, "登录状态已失效", null)
                : SdkServer.answer(100, "成功", new JSONArray((List<?>) user(p).getOrDefault("notices", List.of()))));
    }

    /** Sets a field of the user of a state as the server keeps it (e.g. idcard_state, notice, banned). */
    public static void set(String state, String key, Object value) {
        synchronized (SdkServer.class) {
            OauthRoutes.USERS.get(state).put(key, value);
        }
    }

    private static Map<String, Object> user(Map<String, String> params) {
        return OauthRoutes.USERS.get(params.get("state"));
    }

    private static String logout(String state) {
        OauthRoutes.USERS.remove(state);
        return SdkServer.answer(100, "已退出", null);
    }

    /**
     * The login window's answer: the user of the state when the server knows it, whether it is
     * valid and the web login pages.
     */
    static String topBar(Map<String, String> params) {
        Map<String, Object> user = user(params);
        Map<String, Object> result = new HashMap<>(user == null ? Map.of() : user);
        result.put("user_valid", user != null);
        result.put("web_main_url", "https://m.sdkapi.example" + WEB_MAIN);
        result.put("web_backup_url", "https://m.sdkapi.example" + WEB_BACKUP);
        return SdkServer.answer(100, "成功", result);
    }

    /** Passed, or a notice (the answer's message) when the user is marked with one. */
    private static String idCard(Map<String, String> params) {
        Map<String, Object> user = user(params);
        if (user == null) {
            return SdkServer.answer(99, "登录状态已失效", null);
        }
        Object notice = user.get("notice");
        return SdkServer.answer(100, notice == null ? "成功" : (String) notice,
                Map.of("idcard_state", user.getOrDefault("idcard_state", 0), "notice", notice != null));
    }

    /** 100 for a known state, 5 for a banned user, 99 otherwise. */
    private static String verify(Map<String, String> params) {
        Map<String, Object> user = user(params);
        if (user == null) {
            return SdkServer.answer(99, "登录状态已失效", null);
        }
        return Boolean.TRUE.equals(user.get("banned")) ? SdkServer.answer(5, "账号已被封禁", null)
                : SdkServer.answer(100, "成功", null);
    }

    private static String sync(Map<String, String> params) {
        Map<String, Object> user = user(params);
        if (user == null) {
            return SdkServer.answer(99, "登录状态已失效", null);
        }
        user.remove("need_sync");
        return SdkServer.answer(100, "成功", user);
    }

    /** A phone must be bound when the user has none and its validate_state is 1. */
    private static String phone(Map<String, String> params) {
        Map<String, Object> user = user(params);
        if (user == null) {
            return SdkServer.answer(99, "登录状态已失效", null);
        }
        boolean needBind = "".equals(user.getOrDefault("phone", "")) && Integer.valueOf(1).equals(user.get("validate_state"));
        return SdkServer.answer(100, "成功", Map.of("need_bind", needBind,
                "url", "https://m.sdkapi.example/openapiv2/phone-bind-page.html?state=" + params.get("state")));
    }
}
