// Stand-in for the SDK's servers' config route: the config of each game key, kept in memory as
// the operators' console would set it; a game key with none gets a config with no sections.
package sdkserver;

import java.util.HashMap;
import java.util.Map;

public final class ConfigRoutes {
    private static final Map<String, Map<String, ?>> CONFIGS = new HashMap<>();

    private ConfigRoutes() {
    }

    /** Sets the game's config: its sections and their values, named as ServerConfig's fields. */
    public static void put(String gameKey, Map<String, ?> config) {
        synchronized (SdkServer.class) {
            CONFIGS.put(gameKey, config);
        }
    }

    static void addTo(Map<String, SdkServer.Route> routes) {
        routes.put("/openapiv2/game-config.html", params ->
                SdkServer.answer(100, "成功", CONFIGS.getOrDefault(params.get("game_key"), Map.of())));
    }
}
