/*
 * Holds the SDK's shared state in one instance. init resets it for a new application context: it
 * replaces the server config, user session, identity, udid provider and anti-addiction manager. It
 * also registers a lifecycle tracker that counts started activities and remembers the last resumed
 * one. Other code reads the user through the session, whose observers hear each setUser. The
 * device string sent to the servers is built from the udid, model, SDK version and uid.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.aga.anti.AntiManager;
import cn.m4399.operate.support.DeviceInfo;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's process-wide state: the application context, the activity in front, the server
 * config, the user and its observers, and the device's udid.
 */
public class AccountManager {
    private static final String SDK_VERSION = "3.0.0";
    /**
     * Created eagerly, so getInstance never returns null; the fields hold placeholders until init
     * replaces them.
     */
    private static final AccountManager INSTANCE = new AccountManager();

    private AntiManager antiModule = new AntiManager();
    private final TouchTracker touchTracker = new TouchTracker();
    /**
     * One tracker for the whole life of the instance, so init can unregister exactly the one it
     * registered before.
     */
    private final ActivityTracker activityTracker = new ActivityTracker();

    private Context appContext;
    /**
     * Weak, so a destroyed activity is not kept alive; it starts empty, so getActivity returns
     * null before any resume.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    /** Activities started and not yet stopped; none means the game is in the background. */
    private int startedActivities;
    private ServerConfig serverConfig = new ServerConfig();
    private UdidProvider udidProvider = new UdidProvider();
    /** Holds the user and its observers. */
    private UserSession session = newSession();
    private Identity identity = new Identity();

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Called by the SDK's init: starts from a fresh state, follows the activities of the app and
     * loads the game's server config and the udid.
     */
    public void init(Context context) {
        // One tracker counts the activities, so an init again does not count them twice.
        if (appContext != null) {
            ((Application) appContext).unregisterActivityLifecycleCallbacks(activityTracker);
        }
        // The application context outlives any activity, unlike the context passed in.
        appContext = context.getApplicationContext();
        // The activities of an application given before are not this one's.
        startedActivities = 0;
        serverConfig = new ServerConfig();
        // Reads the game key from OperateCenter's config, so that config must be set before init.
        serverConfig.load(OperateCenter.getInstance().getConfig().getGameKey());
        // A new session drops the old session's observers, so observers must register after init.
        session = newSession();
        identity = new Identity();
        ((Application) appContext).registerActivityLifecycleCallbacks(activityTracker);
        udidProvider = new UdidProvider();
        udidProvider.loadUdid();
        // The old manager is destroyed before it is replaced.
        antiModule.destroy();
        antiModule = new AntiManager();
    }

    public boolean isInitialized() {
        // True after the first init, since appContext is never cleared.
        return appContext != null;
    }

    public Context getAppContext() {
        return appContext;
    }

    /** The activity last resumed, while it lives; else null. */
    public Activity getActivity() {
        return activity.get();
    }

    public boolean isBackground() {
        // Starts add one and stops take one away, so zero means no activity is visible.
        return startedActivities == 0;
    }

    /** The anti-addiction watch; its init() runs before anything else of it. */
    public AntiManager getAntiModule() {
        return antiModule;
    }

    public TouchTracker getTouchTracker() {
        return touchTracker;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    private static UserSession newSession() {
        UserSession session = new UserSession();
        session.user = new UserModel();
        return session;
    }

    /** Never null: an empty, invalid model when no one is logged in. */
    public UserModel getUser() {
        return session.user;
    }

    /** Makes the user the current one, caches it and tells the observers. */
    public void setUser(UserModel user) {
        session.updateUser(user);
    }

    /** The observer is given each new UserModel, on the thread that sets it. */
    public void registerObserver(Observer observer) {
        session.addObserver(observer);
    }

    public void unregister(Observer observer) {
        session.deleteObserver(observer);
    }

    public UserSession session() {
        return session;
    }

    public Identity identity() {
        return identity;
    }

    /** Empty until a udid is stored or the game box has given one. */
    public String getUdid() {
        return udidProvider.getUdid();
    }

    /** The device string the servers take, for the current user. */
    public String getDeviceId() {
        // Uses the uid of the empty model when no one is logged in.
        return getDeviceId(session.user.uid);
    }

    /** The device string the servers take, for the given user. */
    public String getDeviceId(String uid) {
        try {
            return new JSONObject().put("udid", getUdid()).put("model", DeviceInfo.model)
                    .put("sdk_version", SDK_VERSION).put("uid", uid).toString();
        } catch (JSONException e) {
            // put throws only for a null key or a non-finite number, and neither is possible here,
            // so the exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The device in the form the refresh-token request takes it: Base64 of its UTF-8 text. */
    public String encodeDevice(String device) {
        // NO_WRAP keeps the result on one line, without the line breaks otherwise added every 76
        // characters.
        return Base64.encodeToString(device.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
            startedActivities++;
        }

        @Override
        public void onActivityResumed(Activity a) {
            // Kept after a pause; only a later resume replaces it.
            activity = new WeakReference<>(a);
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
            // Paired with onActivityStarted: each stop undoes one start.
            startedActivities--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
        }
    }
}
