package cn.m4399.operate.provider;

/**
 * The SDK's settings that the servers decide, by section, with the values used until the servers
 * say otherwise.
 */
public class ServerConfig {
    public final Login login = new Login();
    public final AntiConfig antiConfig = new AntiConfig();
    public final ErrorPopup errorPopup = new ErrorPopup();
    /** The game's pages in the game box (GameBoxLauncher). */
    public final Box box = new Box();
    /** The game box links of banners and pages (ActionDispatcher). */
    public final GameBox gameBox = new GameBox();
    public final Game game = new Game();
    public final Link service = new Link();
    public final Link coupon = new Link();
    public final Circle circle = new Circle();
    public final SwitchAccount switchAccount = new SwitchAccount();
    /** The page shown when the game box can't be reached (FallbackPages). */
    public final Fallback fallback = new Fallback();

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
        public boolean switchable = true;
    }

    public static class Fallback {
        /** Tells the player to install the game box; a "page" parameter names what was asked. */
        public String url = "https://m.sdkapi.example/gamebox/fallback.html";
    }
}
