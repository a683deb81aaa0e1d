/*
 * Parses the recharge config answer into the game name, the virtual recharge flag, the union and a
 * map of channels keyed by id, then exposes those channels as a list or as options for
 * RechargeOrder.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's recharge config from the servers: its channels in the order they are offered, and
 * whether white-listed users recharge virtually. Empty (and so invalid) until loaded.
 */
public class RechargeConfig extends PayResponse {
    public String game = "";
    public boolean virtualRecharge;
    /** Null when the game belongs to no union. */
    public UnionInfo union;
    /** The channels by id, in the servers' order; a recharge order takes them as its options. */
    public final Map<String, ChannelConfig> options = new LinkedHashMap<>();

    public List<ChannelConfig> channels() {
        // Returns a copy, so changing the list leaves options untouched.
        return new ArrayList<>(options.values());
    }

    /** A config without channels can't take a recharge. */
    public boolean isInvalid() {
        return options.isEmpty();
    }

    @Override
    public void parse(JSONObject json) {
        game = json.optString("game");
        // Only exactly 1 turns it on; a missing value or any other value leaves it off.
        virtualRecharge = json.optInt("virtual_recharge", 0) == 1;
        // Both a missing and an empty "union" give null.
        union = json.optString("union").isEmpty() ? null : new UnionInfo(json.optString("union"));
        JSONArray channels = json.optJSONArray("channels");
        // A missing "channels" array skips the loop, so the config stays invalid.
        for (int i = 0; channels != null && i < channels.length(); i++) {
            ChannelConfig channel = new ChannelConfig(channels.optJSONObject(i));
            // If an id repeats, the later channel replaces the earlier one but keeps the earlier
            // position in the LinkedHashMap's order.
            options.put(channel.id, channel);
        }
    }
}
