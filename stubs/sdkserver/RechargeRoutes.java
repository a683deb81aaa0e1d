// Stand-in for the SDK's recharge servers: each game's recharge config, the order check, the white
// list of virtual recharge, the users' coupons and balance, and WeChat orders with their status.
// State is in memory. Billing stand-in: an order stays unpaid until a test's own call to pay().
package sdkserver;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RechargeRoutes {
    /** Recharge configs by game key; an unknown game has none. */
    static final Map<String, Map<String, Object>> GAMES = new HashMap<>();
    static final Set<String> WHITE_LIST = new HashSet<>();
    /** Unused coupons by uid. */
    static final Map<String, List<Map<String, Object>>> COUPONS = new HashMap<>();
    /** Orders by id: uid, game, mark, money, coupon, paid. */
    static final Map<String, Map<String, Object>> ORDERS = new LinkedHashMap<>();

    private RechargeRoutes() {
    }

    static void addTo(Map<String, SdkServer.Route> routes) {
        routes.put("/openapiv2/pay-config.html", p -> GAMES.containsKey(p.get("game_key"))
                ? SdkServer.answer(200, "", GAMES.get(p.get("game_key"))) : SdkServer.answer(404, "游戏未开通充值", null));
        routes.put("/openapiv2/pay-check.html", RechargeRoutes::check);
        routes.put("/openapiv2/pay-virtualRecharge.html", p -> withUser(p, uid ->
                Map.of("is_white", WHITE_LIST.contains(uid) ? 1 : 0)));
        routes.put("/openapiv2/pay-coupons.html", p -> withUser(p, uid ->
                Map.of("coupons", new JSONArray(COUPONS.getOrDefault(uid, List.of())))));
        routes.put("/openapiv2/pay-balance.html", p -> withUser(p, uid -> Map.of("balance", ORDERS.values().stream()
                .filter(o -> o.get("uid").equals(uid) && o.get("game").equals(p.get("game_key")) && (Boolean) o.get("paid"))
                .mapToInt(o -> (Integer) o.get("money")).sum())));
        routes.put("/openapiv2/pay-wechat.html", p -> withUser(p, uid -> {
            String id = "wx" + (ORDERS.size() + 1);
            ORDERS.put(id, new HashMap<>(Map.of("uid", uid, "game", p.get("game_key"), "mark", p.get("mark"),
                    "money", Integer.parseInt(p.get("money")), "coupon", p.get("coupon"), "paid", false)));
            return Map.of("order_id", id, "link", "weixin://wap/pay?prepayid=" + id);
        }));
        routes.put("/openapiv2/pay-status.html", p -> ORDERS.containsKey(p.get("order_id"))
                ? SdkServer.answer(200, "", Map.of("status", (Boolean) ORDERS.get(p.get("order_id")).get("paid") ? 1 : 0))
                : SdkServer.answer(404, "订单不存在", null));
    }

    /** The answer for the user of the request's state, or the servers' refusal of an unknown state. */
    private static String withUser(Map<String, String> params, java.util.function.Function<String, Object> answer) {
        Map<String, Object> user = OauthRoutes.USERS.get(params.get("state"));
        return user == null ? SdkServer.answer(99, "登录状态已失效", null)
                : SdkServer.answer(200, "", answer.apply((String) user.get("uid")));
    }

    /** A mark already paid in the game can't be used again. */
    private static String check(Map<String, String> params) {
        for (Map<String, Object> order : ORDERS.values()) {
            if ((Boolean) order.get("paid") && order.get("game").equals(params.get("game_key"))
                    && order.get("mark").equals(params.get("mark"))) {
                return SdkServer.answer(409, "订单号已使用", null);
            }
        }
        return SdkServer.answer(200, "", Map.of("mark", params.get("mark")));
    }

    /** Opens a game for recharges; each channel is "id:min:max:coupon" (coupon 1 takes coupons). */
    public static void game(String gameKey, boolean virtual, String... channels) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String channel : channels) {
            String[] f = channel.split(":");
            list.add(Map.of("id", f[0], "name", f[0], "min", Integer.parseInt(f[1]),
                    "max", Integer.parseInt(f[2]), "coupon", Integer.parseInt(f[3])));
        }
        synchronized (SdkServer.class) {
            GAMES.put(gameKey, Map.of("game", gameKey, "virtual_recharge", virtual ? 1 : 0, "channels", new JSONArray(list)));
        }
    }

    public static void whiteList(String uid) {
        synchronized (SdkServer.class) {
            WHITE_LIST.add(uid);
        }
    }

    /** Gives the user a coupon of amount off orders of at least threshold, until expire (seconds). */
    public static void coupon(String uid, String id, int amount, int threshold, long expire) {
        synchronized (SdkServer.class) {
            COUPONS.computeIfAbsent(uid, k -> new ArrayList<>())
                    .add(Map.of("id", id, "amount", amount, "threshold", threshold, "expire", expire));
        }
    }

    /** The payer's side: pays the game's orders under the mark, using up their coupons. */
    public static void pay(String mark) {
        synchronized (SdkServer.class) {
            for (Map<String, Object> order : ORDERS.values()) {
                if (order.get("mark").equals(mark)) {
                    order.put("paid", true);
                    COUPONS.getOrDefault(order.get("uid"), new ArrayList<>()).removeIf(c -> c.get("id").equals(order.get("coupon")));
                }
            }
        }
    }
}
