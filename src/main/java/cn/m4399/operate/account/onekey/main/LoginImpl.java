/*
 * Contract for one login service. In the shown flows it is used in a fixed order: init with a
 * ClientConfig, then preLogin, then login. selectAccount receives the id picked during account
 * negotiation, and getError reports the implementation's current error.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import cn.m4399.operate.LoginError;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.LoginParams;
import cn.m4399.operate.Negotiation;
import cn.m4399.operate.ResultListener;

public interface LoginImpl {
    String CT_MOBILE = "CtMobile";
    String CT_TELECOM = "CtTelecom";
    String WO_UNICOM = "WoUnicom";
    String CM_MOBILE = "CmMobile";
    String CM_TELECOM = "CmTelecom";
    String CM_UNICOM = "CmUnicom";
    String UNICOM = "unicom";
    String TELECOM = "telecom";
    String MOBILE = "mobile";
    String CMCC = "cmcc";
    String WO = "wo";
    String TIANYI = "tianyi";

    /**
     * ServiceSelector compares names to decide whether to reuse the current implementation or init
     * a new one.
     */
    String getName();

    boolean isAvailable();

    void init(ClientConfig config, ResultListener listener);

    void preLogin(ResultListener listener);

    void selectAccount(String uid);

    void login(Activity activity, ClientConfig config, LoginParams params,
               LoginListener listener, Negotiation negotiation);

    LoginError getError();
}
