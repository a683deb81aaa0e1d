// Stand-in for the carriers' one-key sign-in services (China Mobile's cmcc, China Unicom's wo,
// China Telecom's tianyi), which an app reaches through their libraries and the SDK's servers
// through theirs. They are not rebuilt: this one answers for the device's SIM as TelephonyManager
// reports it (operator and line number), and fails when there is none.
package carrier;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CarrierAuth {
    /** Services out of reach, as when their gateway does not answer; a test may add some. */
    public static final Set<String> DOWN = new HashSet<>();
    /** Numbers by the tokens handed out. */
    private static final Map<String, String> TOKENS = new HashMap<>();

    private CarrierAuth() {
    }

    /** The SIM's number masked as the services show it (138****0000); null when it fails. */
    public static String maskedNumber(Context context, String service) {
        String number = number(context, service);
        return number == null ? null : number.substring(0, 3) + "****" + number.substring(7);
    }

    /** A token for the SIM's number, for the app's server to exchange; null when it fails. */
    public static synchronized String token(Context context, String service) {
        String number = number(context, service);
        if (number == null) {
            return null;
        }
        String token = service + "-" + (TOKENS.size() + 1);
        TOKENS.put(token, number);
        return token;
    }

    /** The servers' side: the number a token was given for, or null. */
    public static synchronized String numberOf(String token) {
        return TOKENS.get(token);
    }

    private static String number(Context context, String service) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = tm.getLine1Number();
        if (DOWN.contains(service) || TextUtils.isEmpty(tm.getSimOperator())
                || number == null || number.length() < 11) {
            return null;
        }
        return number.substring(number.length() - 11);
    }
}
