// Stand-in for the SDK's servers' one-key login routes: the client config (the p3rd list, each
// naming the carrier service for each carrier) and the exchange of a carrier's token for a user.
// Accounts are kept per phone number in memory; signed-in users join OauthRoutes' users.
package sdkserver;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import carrier.CarrierAuth;

public final class OnekeyRoutes {
    /** The p3rd list of the config, tried in this order. */
    static final List<Map<String, String>> P3RD = List.of(
            Map.of("mobile", "cmcc", "unicom", "cmcc", "telecom", "cmcc"),
            Map.of("mobile", "tianyi", "unicom", "wo", "telecom", "tianyi"));
    /** Accounts by phone number; each is the map of fields the exchange lists. */
    static final Map<String, List<Map<String, Object>>> ACCOUNTS = new HashMap<>();
    private static int uids = 3000;

    private OnekeyRoutes() {
    }

    static void addTo(Map<String, SdkServer.Route> routes) {
        routes.put("/openapiv2/onekey-config.html", OnekeyRoutes::config);
        routes.put("/openapiv2/onekey-login.html", OnekeyRoutes::login);
    }

    /** Binds one more account to a phone number, as a registration with it would; returns its uid. */
    public static String bind(String phone, String name) {
        synchronized (SdkServer.class) {
            String uid = String.valueOf(++uids);
            Map<String, Object> account = new LinkedHashMap<>();
            account.put("uid", uid);
            account.put("username", name);
            account.put("nick", name);
            ACCOUNTS.computeIfAbsent(phone, p -> new ArrayList<>()).add(account);
            return uid;
        }
    }

    private static String config(Map<String, String> params) {
        if (params.getOrDefault("app_key", "").isEmpty()) {
            return SdkServer.answer(99, "缺少 app_key", null);
        }
        return SdkServer.answer(100, "成功", Map.of("p3rd", new JSONArray(P3RD)));
    }

    /**
     * The user of a token's number: its one account (a new one when it has none), or the account
     * of the uid given; several accounts and no uid give 100001 with the number and the accounts.
     */
    private static String login(Map<String, String> params) {
        String phone = CarrierAuth.numberOf(params.get("token"));
        if (phone == null) {
            return SdkServer.answer(99, "token 无效", null);
        }
        boolean register = !ACCOUNTS.containsKey(phone);
        if (register) {
            bind(phone, "手机用户" + phone.substring(7));
        }
        List<Map<String, Object>> accounts = ACCOUNTS.get(phone);
        String uid = accounts.size() == 1 ? (String) accounts.get(0).get("uid") : params.get("uid");
        if (uid == null) {
            Map<String, Object> result = new HashMap<>();
            result.put("phone", phone.substring(0, 3) + "****" + phone.substring(7));
            result.put("data", new JSONArray(accounts));
            return SdkServer.answer(100001, "该号码绑定了多个账号，请选择", result);
        }
        for (Map<String, Object> account : accounts) {
            if (account.get("uid").equals(uid)) {
                Map<String, Object> user = OauthRoutes.USERS.get(
                        OauthRoutes.signIn(uid, (String) account.get("username")));
                Map<String, Object> result = new HashMap<>();
                result.put("uid", uid);
                result.put("accessToken", user.get("access_token"));
                result.put("refreshToken", user.get("refresh_token"));
                result.put("register", register ? 1 : 0);
                return SdkServer.answer(100, "登录成功", result);
            }
        }
        return SdkServer.answer(99, "账号与号码不符", null);
    }
}
