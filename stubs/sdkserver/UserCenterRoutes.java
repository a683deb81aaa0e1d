// Stand-in for the message server's route: each user's messages, newest last, kept in memory;
// the user is the one the state was signed in for (OauthRoutes).
package sdkserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UserCenterRoutes {
    private static final Map<String, List<Map<String, Object>>> MESSAGES = new HashMap<>();

    private UserCenterRoutes() {
    }

    /** Sends the user a message, as the operators' console would. */
    public static void send(String uid, String id, String title) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", id);
        message.put("title", title);
        synchronized (SdkServer.class) {
            MESSAGES.computeIfAbsent(uid, k -> new ArrayList<>()).add(message);
        }
    }

    static void addTo(Map<String, SdkServer.Route> routes) {
        routes.put("/openapiv2/message-latest.html", params -> {
            Map<String, Object> user = OauthRoutes.USERS.get(params.get("state"));
            if (user == null) {
                return SdkServer.answer(99, "登录状态已失效", null);
            }
            List<Map<String, Object>> list = MESSAGES.getOrDefault(user.get("uid"), new ArrayList<>());
            return SdkServer.answer(100, "成功", list.isEmpty() ? new HashMap<>() : list.get(list.size() - 1));
        });
    }
}
