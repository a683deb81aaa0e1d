/*
 * Holds the SDK settings that the servers decide, grouped in one section object per concern, each
 * starting with its built-in defaults. load asks for the game's config by game key. When a usable
 * answer arrives, fill writes each value into the existing section objects in place. Code that
 * keeps a reference to a section therefore sees the server's values without fetching the config
 * again, and anything the answer omits keeps its earlier value.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.support.network.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's settings that the servers decide, by section, with the values used until the servers
 * say otherwise.
 */
public class ServerConfig {
    private static final String CONFIG_URL = "https://m.sdkapi.example/openapiv2/game-config.html";

    public final Login login = new Login();
    public final AntiConfig antiConfig = new AntiConfig();
    public final ErrorPopup errorPopup = new ErrorPopup();
    /** The game's pages in the game box (GameBoxLauncher). */
    public final Box box = new Box();
    /** The game box links of banners and pages (ActionDispatcher). */
    public final GameBox gameBox = new GameBox();
    public final Game game = new Game();
    /**
     * service and coupon share the Link type, but each is filled from its own section of the
     * answer.
     */
    public final Link service = new Link();
    public final Link coupon = new Link();
    public final Circle circle = new Circle();
    public final SwitchAccount switchAccount = new SwitchAccount();
    /** The page shown when the game box can't be reached (FallbackPages). */
    public final Fallback fallback = new Fallback();

    /**
     * Asks the servers for the game's config and, when it comes, fills this one from it (so that a
     * late answer lands in the config of the init that asked). Its keys are the names of the
     * fields; a section or value it lacks, or a failed request, keeps the value there was.
     */
    void load(String gameKey) {
        HttpClient.create().url(CONFIG_URL).param("game_key", gameKey).request(result -> {
            // A failed request, or an answer with no result object, skips fill entirely, so every
            // section stays as it was.
            JSONObject answer = result.success() ? result.data().json().optJSONObject("result") : null;
            if (answer != null) {
                fill(answer);
            }
        });
    }

    /**
     * Each value is read with the current value as its fallback, so only the keys the answer
     * carries change anything. The section objects themselves are never replaced.
     */
    private void fill(JSONObject json) {
        JSONObject s = section(json, "login");
        // Example: an answer of {"login":{"forceGameBox":true}} sets forceGameBox, keeps
        // preferGameBox and leaves every other section as it was.
        login.forceGameBox = s.optBoolean("forceGameBox", login.forceGameBox);
        login.preferGameBox = s.optBoolean("preferGameBox", login.preferGameBox);
        s = section(json, "antiConfig");
        antiConfig.interval = s.optInt("interval", antiConfig.interval);
        antiConfig.ptid = s.optString("ptid", antiConfig.ptid);
        antiConfig.signRequired = s.optBoolean("signRequired", antiConfig.signRequired);
        antiConfig.signKey = s.optString("signKey", antiConfig.signKey);
        s = section(json, "errorPopup");
        errorPopup.enabled = s.optBoolean("enabled", errorPopup.enabled);
        errorPopup.maxRetries = s.optInt("maxRetries", errorPopup.maxRetries);
        errorPopup.title = s.optString("title", errorPopup.title);
        errorPopup.message = s.optString("message", errorPopup.message);
        // Buttons behave unlike the other values. A buttons array replaces the old buttons wholly,
        // so three old buttons and one new entry leave an array of one. No array keeps the old
        // buttons.
        JSONArray buttons = s.optJSONArray("buttons");
        if (buttons != null) {
            errorPopup.buttons = new ErrorPopup.Button[buttons.length()];
            for (int i = 0; i < buttons.length(); i++) {
                ErrorPopup.Button button = errorPopup.buttons[i] = new ErrorPopup.Button();
                // A button entry lacking text or action gets an empty string for it.
                button.text = buttons.optJSONObject(i).optString("text");
                button.action = buttons.optJSONObject(i).optString("action");
            }
        }
        s = section(json, "box");
        box.gameId = s.optInt("gameId", box.gameId);
        box.circleId = s.optInt("circleId", box.circleId);
        box.forumsId = s.optInt("forumsId", box.forumsId);
        s = section(json, "gameBox");
        gameBox.gameId = s.optString("gameId", gameBox.gameId);
        gameBox.forumId = s.optInt("forumId", gameBox.forumId);
        s = section(json, "game");
        game.clientId = s.optString("clientId", game.clientId);
        game.name = s.optString("name", game.name);
        s = section(json, "service");
        service.enabled = s.optBoolean("enabled", service.enabled);
        service.url = s.optString("url", service.url);
        s = section(json, "coupon");
        coupon.enabled = s.optBoolean("enabled", coupon.enabled);
        coupon.url = s.optString("url", coupon.url);
        // The sections with a single value are read in one step each, with the same fallback rule.
        circle.title = section(json, "circle").optString("title", circle.title);
        switchAccount.switchable = section(json, "switchAccount").optBoolean("switchable", switchAccount.switchable);
        fallback.url = section(json, "fallback").optString("url", fallback.url);
    }

    /** The section of that name, empty when the answer has none. */
    private static JSONObject section(JSONObject json, String name) {
        JSONObject section = json.optJSONObject(name);
        // Returning an empty object rather than null lets fill read every section the same way;
        // each opt call then falls back to the current value.
        return section != null ? section : new JSONObject();
    }

    public static class Login {
        /** Logins go through the game box only. */
        public boolean forceGameBox;
        /** Logins go through the game box when it is installed. */
        public boolean preferGameBox;
    }

    public static class AntiConfig {
        /** Seconds between anti-addiction checks. */
        public int interval = 60;
        public String ptid = "";
        public boolean signRequired;
        public String signKey = "";
    }

    /** The dialog shown when anti-addiction checks keep failing. */
    public static class ErrorPopup {
        public boolean enabled;
        public int maxRetries = 3;
        public String title = "";
        public String message = "";
        /**
         * Null until an answer carries a buttons array.
         */
        public Button[] buttons;

        public static class Button {
            public String text;
            /** "retry", "exit_popup" or "kill_process". */
            public String action;
        }
    }

    public static class Box {
        public int gameId;
        public int circleId;
        public int forumsId;
    }

    public static class GameBox {
        /** The game box action of the game's gift page. */
        public String gameId = "";
        public int forumId;
    }

    public static class Game {
        public String clientId = "";
        public String name = "";
    }

    public static class Link {
        public boolean enabled;
        public String url = "";
    }

    public static class Circle {
        public String title = "";
    }

    public static class SwitchAccount {
        /**
         * Switching accounts is allowed until the server says otherwise.
         */
        public boolean switchable = true;
    }

    public static class Fallback {
        /** Tells the player to install the game box; a "page" parameter names what was asked. */
        public String url = "https://m.sdkapi.example/gamebox/fallback.html";
    }
}
