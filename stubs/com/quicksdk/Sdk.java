// Stand-in for the channel SDK (com.quicksdk): init and exit report through the game's notifiers;
// the lifecycle calls are kept in order for a run to read.
package com.quicksdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Sdk {
    private static final Sdk INSTANCE = new Sdk();
    private final List<String> events = new ArrayList<String>();
    private boolean initialized;

    public static Sdk getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** The lifecycle calls received so far, oldest first. */
    public List<String> events() {
        return events;
    }

    /** Succeeds when the product code and key are given; the notifier hears it before this returns. */
    public void init(Activity activity, String productCode, String productKey) {
        initialized = !TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(productKey);
        if (QuickSDK.getInstance().initNotifier == null) {
            return;
        }
        if (initialized) {
            QuickSDK.getInstance().initNotifier.onSuccess();
        } else {
            QuickSDK.getInstance().initNotifier.onFailed("-1", "missing product code or key");
        }
    }

    public void exit(Activity activity) {
        if (QuickSDK.getInstance().exitNotifier != null) {
            QuickSDK.getInstance().exitNotifier.onSuccess();
        }
    }

    public void onCreate(Activity activity) {
        lifecycle("onCreate", activity);
    }

    public void onStart(Activity activity) {
        lifecycle("onStart", activity);
    }

    public void onRestart(Activity activity) {
        lifecycle("onRestart", activity);
    }

    public void onResume(Activity activity) {
        lifecycle("onResume", activity);
    }

    public void onPause(Activity activity) {
        lifecycle("onPause", activity);
    }

    public void onStop(Activity activity) {
        lifecycle("onStop", activity);
    }

    public void onDestroy(Activity activity) {
        lifecycle("onDestroy", activity);
    }

    public void onNewIntent(Intent intent) {
        lifecycle("onNewIntent", intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        lifecycle("onActivityResult " + requestCode, activity);
    }

    private void lifecycle(String event, Object target) {
        events.add(event);
        Log.d("QuickSDK", event + " " + target);
    }
}
