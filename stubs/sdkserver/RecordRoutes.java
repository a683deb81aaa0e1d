// Stand-in for the stat server's route: keeps every reported feature use (id, value) in memory.
package sdkserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RecordRoutes {
    /** Reports in the order they came, as "id=value". */
    public static final List<String> STATS = new CopyOnWriteArrayList<>();

    private RecordRoutes() {
    }

    static void addTo(Map<String, SdkServer.Route> routes) {
        routes.put("/openapiv2/stat.html", params -> {
            STATS.add(params.get("id") + "=" + params.get("value"));
            return SdkServer.answer(200, "", null);
        });
    }
}
