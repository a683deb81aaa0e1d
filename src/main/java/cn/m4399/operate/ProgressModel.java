/*
 * Holds what a progress screen shows, read from a server JSON object; it is built only inside this
 * package.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A progress shown while the servers check the player, e.g. a real name just given.
 */
public class ProgressModel {
    public final String message;
    /** How dark the game behind gets, 0.0 to 1.0. */
    public final float dimAmount;
    /** Seconds until the progress reports that it is done; 0: it never does. */
    public final long duration;

    ProgressModel(JSONObject json) {
        message = json.optString("message");
        // A missing "dim_amount" gives 0.5, half dark.
        dimAmount = (float) json.optDouble("dim_amount", 0.5);
        // A missing "duration" gives 0, meaning a progress that never reports done.
        duration = json.optLong("duration");
    }

    @Override
    public String toString() {
        // dimAmount is left out of the string.
        return "ProgressModel{message=" + message + ", duration=" + duration + '}';
    }
}
