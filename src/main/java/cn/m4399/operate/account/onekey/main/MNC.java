/*
 * Maps the SIM operator code from TelephonyManager to a carrier constant, and each constant to the
 * CarrierLogin name, if any, that each carrier service offers it.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.support.AppContext;

/**
 * The carrier of the device's SIM, from its operator code (MCC + MNC), and the implementation
 * each carrier service gives it.
 */
enum MNC {
    Mobile(LoginImpl.CM_MOBILE, null, LoginImpl.CT_MOBILE),
    Unicom(LoginImpl.CM_UNICOM, LoginImpl.WO_UNICOM, null),
    Telecom(LoginImpl.CM_TELECOM, null, LoginImpl.CT_TELECOM),
    Other(null, null, null);

    /** Implementation names under the services cmcc, wo and tianyi; null where none serves. */
    private final String cmcc, wo, tianyi;

    MNC(String cmcc, String wo, String tianyi) {
        this.cmcc = cmcc;
        this.wo = wo;
        this.tianyi = tianyi;
    }

    static MNC current() {
        // Codes are matched whole as strings; an empty value from value() falls to Other.
        switch (value()) {
            case "46000":
            case "46002":
            case "46007":
                return Mobile;
            case "46001":
            case "46006":
                return Unicom;
            case "46003":
            case "46005":
            case "46011":
                return Telecom;
            default:
                return Other;
        }
    }

    /** The SIM's operator code; empty without a SIM. */
    static String value() {
        TelephonyManager tm = (TelephonyManager) AppContext.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service and a null operator both become "", so current never
        // switches on null.
        String operator = tm == null ? null : tm.getSimOperator();
        return operator == null ? "" : operator;
    }

    /** The implementation of the service for this carrier; null when it has none. */
    LoginImpl loginImpl(String service) {
        // Unknown services give a null name, as do the nulls in the table:
        // Unicom.loginImpl(LoginImpl.CMCC) builds a CarrierLogin named LoginImpl.CM_UNICOM, while
        // Mobile under LoginImpl.WO gives null. Each call builds a new CarrierLogin.
        String name = LoginImpl.CMCC.equals(service) ? cmcc
                : LoginImpl.WO.equals(service) ? wo
                : LoginImpl.TIANYI.equals(service) ? tianyi : null;
        return name == null ? null : new CarrierLogin(name, service);
    }
}
