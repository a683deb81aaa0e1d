// Stand-in for the anti-addiction server's heartbeat (online/heartbeat): keeps each uid's play
// time from the durations it receives, and answers by that time and the account's age and state,
// signing each body as the SDK checks it (MD5 of the body without its sign, plus the key). A
// heartbeat without a uid gets an error with no result.
package sdkserver;

import cn.m4399.operate.HashUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AntiRoutes {
    /** Seconds a minor may play. */
    static final int LIMIT = 3600;
    /** Seconds left from which the countdown runs. */
    static final int WINDOW = 300;

    private static final Map<String, Integer> AGES = new HashMap<>();
    private static final Map<String, String> STATES = new HashMap<>();
    private static final Map<String, Integer> PLAYED = new HashMap<>();
    /** Session tokens to their uid, and the last duration each session counted. */
    private static final Map<String, String> TOKENS = new HashMap<>();
    private static final Map<String, Integer> SEEN = new HashMap<>();
    private static String signKey = "";
    private static int sessions;
    private static int served;

    private AntiRoutes() {
    }

    static void addTo(Map<String, SdkServer.Route> routes) {
        routes.put("/online/heartbeat", AntiRoutes::heartbeat);
    }

    /**
     * Sets an account: age 0 has given no real name; state "review" (real name under review),
     * "checking" (being checked), "curfew" (a minor out of hours) or "off" (not watched). Its
     * sessions end, so their tokens get 402.
     */
    public static void account(String uid, int age, String state) {
        synchronized (SdkServer.class) {
            AGES.put(uid, age);
            STATES.put(uid, state);
            TOKENS.values().removeIf(uid::equals);
        }
    }

    public static int played(String uid) {
        synchronized (SdkServer.class) {
            return PLAYED.getOrDefault(uid, 0);
        }
    }

    /** Heartbeats and reports answered so far. */
    public static int served() {
        synchronized (SdkServer.class) {
            return served;
        }
    }

    /** The key bodies are signed with; null sends them unsigned. */
    public static void sign(String key) {
        synchronized (SdkServer.class) {
            signKey = key;
        }
    }

    private static String heartbeat(Map<String, String> params) {
        try {
            served++;
            return signed(answer(params));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject answer(Map<String, String> params) throws JSONException {
        String uid = params.get("uid");
        if (uid == null || uid.isEmpty()) {
            return new JSONObject().put("code", 400).put("message", "缺少 uid");
        }
        String token = params.get("token");
        int duration = Math.max(0, Integer.parseInt(params.get("duration")));
        int age = AGES.getOrDefault(uid, 0);
        String state = STATES.getOrDefault(uid, "");
        JSONObject result = new JSONObject().put("state", new JSONObject().put("uid", uid));
        // Heartbeats ask for rich text; the SDK's report of a duration stored by an earlier run
        // doesn't, and counts whole.
        if (!params.containsKey("rich_text_tip")) {
            PLAYED.merge(uid, duration, Integer::sum);
            return body(200, result);
        }
        if (!token.isEmpty()) {
            if (!uid.equals(TOKENS.get(token))) {
                return body(402, result);
            }
            // A heartbeat's duration counts up through its session.
            if (duration > SEEN.get(token)) {
                PLAYED.merge(uid, duration - SEEN.get(token), Integer::sum);
                SEEN.put(token, duration);
            }
        }
        if ("off".equals(state)) {
            return body(100, result);
        }
        if (age == 0) {
            result.put("tip", tip("完成实名认证后才能继续游戏"));
            if ("review".equals(state)) {
                result.put("review_popup", popup("实名审核中", "你提交的实名信息正在人工审核"));
            } else if ("checking".equals(state)) {
                result.put("progress_popup", new JSONObject().put("message", "正在查询实名结果").put("duration", 3));
            } else {
                result.put("auth_popup", popup("实名认证", "根据国家规定，游戏需要实名认证").put("url", SdkServer.base() + "/auth"));
            }
            return body(201, result);
        }
        if (age < 18 && "curfew".equals(state)) {
            result.put("tip", tip("未成年人仅可在规定时段游戏"));
            result.put("dialog", popup("防沉迷提示", "当前时段未成年人不可游戏").put("blocking", true));
            return body(201, result);
        }
        if (token.isEmpty()) {
            token = "anti-" + (++sessions);
            TOKENS.put(token, uid);
            SEEN.put(token, duration);
        }
        result.put("token", token).put("adult", age >= 18);
        if (age >= 18) {
            return body(200, result);
        }
        int left = LIMIT - PLAYED.getOrDefault(uid, 0);
        if (left <= 0) {
            return body(202, result.put("dialog", popup("防沉迷提示", "今日游戏时间已用完").put("blocking", true)));
        }
        result.put("tip", tip("今日剩余游戏时间 <b>" + (left / 60) + "</b> 分钟"));
        if (left > WINDOW) {
            return body(203, result);
        }
        JSONObject tips = new JSONObject().put("60", new JSONObject().put("text", "1 分钟后将无法游戏"));
        result.put("tip_dialog", popup("防沉迷提示", "今日游戏时间已到"))
                .put("action", new JSONObject().put("stages", new JSONArray().put(120).put(60)).put("tips", tips))
                .put("extra", left);
        return body(202, result);
    }

    private static JSONObject tip(String html) throws JSONException {
        return new JSONObject().put("text", html);
    }

    private static JSONObject popup(String title, String message) throws JSONException {
        return new JSONObject().put("title", title).put("message", message);
    }

    private static JSONObject body(int code, JSONObject result) throws JSONException {
        return new JSONObject().put("code", code).put("message", code == 402 ? "token 已失效" : "ok").put("result", result);
    }

    /** The sign is put last, so that taking out ,"sign":"…" leaves the text it was made from. */
    private static String signed(JSONObject body) {
        String text = body.toString();
        if (signKey == null) {
            return text;
        }
        String sign = HashUtils.hash(text + signKey);
        return text.substring(0, text.length() - 1) + ",\"sign\":\"" + sign + "\"}";
    }
}
