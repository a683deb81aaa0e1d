// Stand-in for the engine's native library libMyGame: a Robolectric shadow that implements
// JniMomo's natives by recording each call with its arguments, and calls JniMomo's private static
// entry points the way the engine's native code does. robolectric.properties installs it.
package org.cocos2dx.lib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(className = "com.sydelia.JniMomo")
public class MyGameNatives {
    private static final List<String> CALLS = new ArrayList<String>();

    /** The natives called so far, oldest first, each as "Name(arg, ...)". */
    public static List<String> calls() {
        return CALLS;
    }

    /**
     * Calls JniMomo's static method of that name and argument count; a String goes to a byte[]
     * parameter as UTF-8, as the engine passes its strings.
     */
    public static void call(String name, Object... args) throws Exception {
        for (Method m : Class.forName("com.sydelia.JniMomo").getDeclaredMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(name) || types.length != args.length) {
                continue;
            }
            Object[] values = args.clone();
            for (int i = 0; i < values.length; i++) {
                if (types[i] == byte[].class && values[i] instanceof String) {
                    values[i] = ((String) values[i]).getBytes(StandardCharsets.UTF_8);
                }
            }
            m.setAccessible(true);
            try {
                m.invoke(null, values);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Error) {
                    throw (Error) e.getCause();
                }
                throw (Exception) e.getCause();
            }
            return;
        }
        throw new NoSuchMethodException(name + "/" + args.length);
    }

    private static void record(String name, Object... args) {
        String text = Arrays.deepToString(args);
        CALLS.add(name + "(" + text.substring(1, text.length() - 1) + ")");
    }

    @Implementation
    protected static void ReTry() {
        record("ReTry");
    }

    @Implementation
    protected static void Exit() {
        record("Exit");
    }

    @Implementation
    protected static void LoginFail() {
        record("LoginFail");
    }

    @Implementation
    protected static void LoginSuccess(String userId, String sessionId, String userSex, String deviceCode) {
        record("LoginSuccess", userId, sessionId, userSex, deviceCode);
    }

    @Implementation
    protected static void BuyProductResult(long orderId, boolean isSuccess) {
        record("BuyProductResult", orderId, isSuccess);
    }

    @Implementation
    protected static void PutMomoUserInfo(int roleId, String userName, String channel, int serverId, int level, int viplv,
            String serverStr, boolean showZhimaMenu) {
        record("PutMomoUserInfo", roleId, userName, channel, serverId, level, viplv, serverStr, showZhimaMenu);
    }

    @Implementation
    protected static void OpenUpdateUrl() {
        record("OpenUpdateUrl");
    }

    @Implementation
    protected static void SetVersionInfo(String versionName, String versionCode, boolean agreeZCXY, String channelId) {
        record("SetVersionInfo", versionName, versionCode, agreeZCXY, channelId);
    }

    @Implementation
    protected static void SetLocalShiMingState(boolean onOff) {
        record("SetLocalShiMingState", onOff);
    }
}
