// Stand-in for the channel SDK (com.quicksdk): the channel's extras and functions, answered from
// system properties that a run sets: quicksdk.<key> for getExtrasConfig (quicksdk.channel_id),
// quicksdk.function.<id> for isFunctionSupported, and for the real-name call (105)
// quicksdk.realName, quicksdk.resumeGame and quicksdk.age (left out when unset).
package com.quicksdk;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class Extend {
    private static final int FUNC_REAL_NAME = 105;
    private static final Extend INSTANCE = new Extend();

    public static Extend getInstance() {
        return INSTANCE;
    }

    public String getExtrasConfig(String key) {
        return System.getProperty("quicksdk." + key);
    }

    public boolean isFunctionSupported(int funcType) {
        return Boolean.getBoolean("quicksdk.function." + funcType);
    }

    public void callFunctionWithParamsCallBack(Activity activity, int funcType, BaseCallBack callBack) {
        JSONObject json = new JSONObject();
        try {
            if (funcType != FUNC_REAL_NAME || !isFunctionSupported(funcType)) {
                callBack.onFailed(json.put("message", "function " + funcType + " not supported"));
                return;
            }
            json.put("realName", Boolean.getBoolean("quicksdk.realName"));
            json.put("resumeGame", Boolean.getBoolean("quicksdk.resumeGame"));
            String age = System.getProperty("quicksdk.age");
            if (age != null) {
                json.put("age", Integer.parseInt(age));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callBack.onSuccess(json);
    }
}
