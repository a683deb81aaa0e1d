// Stand-in for the account server's oauth routes: users signed in by state, their access tokens
// and refresh tokens, kept in memory.
package sdkserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OauthRoutes {
    /** Users by state; each is the map of fields the server answers with. */
    static final Map<String, Map<String, Object>> USERS = new HashMap<>();
    private static int tokens;

    private OauthRoutes() {
    }

    static void addTo(Map<String, SdkServer.Route> routes) {
        routes.put("/openapiv2/oauth.html", OauthRoutes::oauth);
        routes.put("/openapiv2/oauth-getinfobyrefresh.html", OauthRoutes::byRefresh);
    }

    /** Signs a user in, as a login page would: returns the state it is now known by. */
    public static String signIn(String uid, String name) {
        synchronized (SdkServer.class) {
            return add(uid, name);
        }
    }

    private static String add(String uid, String name) {
        String state = "state-" + uid + "-" + (++tokens);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("uid", uid);
        user.put("name", name);
        user.put("nick", name);
        user.put("greeting", "欢迎回来，" + name);
        user.put("state", state);
        user.put("access_token", "access-" + (++tokens));
        user.put("refresh_token", "refresh-" + (++tokens));
        USERS.put(state, user);
        return state;
    }

    /** The user of a state; with refresh=1 the user gets a new access token first. */
    private static String oauth(Map<String, String> params) {
        if ("1".equals(params.get("top_bar"))) {
            return AccountRoutes.topBar(params);
        }
        Map<String, Object> user = USERS.get(params.get("state"));
        if (user == null) {
            return SdkServer.answer(99, "登录状态已失效", null);
        }
        if ("1".equals(params.get("refresh"))) {
            user.put("access_token", "access-" + (++tokens));
        }
        return SdkServer.answer(100, "成功", user);
    }

    /** A new access token for the user holding the refresh token. */
    private static String byRefresh(Map<String, String> params) {
        for (Map<String, Object> user : USERS.values()) {
            if (user.get("refresh_token").equals(params.get("refresh_token"))) {
                user.put("access_token", "access-" + (++tokens));
                return SdkServer.answer(100, "成功", user);
            }
        }
        return SdkServer.answer(99, "refresh_token 无效", null);
    }
}
