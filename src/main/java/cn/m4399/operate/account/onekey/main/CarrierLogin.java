/*
 * Drives one carrier service through the one-key login. isAvailable needs a recognised SIM
 * carrier, preLogin fetches the masked number, and login shows it on a OneKeyPage. The page's
 * button fetches the carrier token and hands it to a TokenExchanger. The calls must run in that
 * order: login shows the number preLogin stored, and selectAccount reuses the exchanger, token and
 * listener that login set up. Each step's outcome is kept in error for getError.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import carrier.CarrierAuth;
import cn.m4399.operate.LoginError;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.LoginParams;
import cn.m4399.operate.Negotiation;
import cn.m4399.operate.ResultListener;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResourceUtils;

/**
 * The SDK's LoginImpl: one carrier service (cmcc, wo or tianyi) signing in the device's SIM.
 * preLogin gets the masked number; login shows it on the one-key page, whose button takes the
 * carrier's token for TokenExchanger to turn into a user at the SDK's servers.
 */
class CarrierLogin implements LoginImpl {
    private static final String TOKEN_URL = "https://m.4399api.com/openapiv2/onekey-login.html";
    /**
     * name is the implementation name MNC picked; service is the carrier service passed to
     * CarrierAuth and recorded in errors.
     */
    private final String name, service;
    private String maskedNumber, token;
    private TokenExchanger exchanger;
    private LoginListener listener;
    private LoginError error;

    CarrierLogin(String name, String service) {
        this.name = name;
        this.service = service;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isAvailable() {
        // A SIM whose operator code MNC does not list gives Other, so without a SIM one-key login
        // is off.
        return MNC.current() != MNC.Other;
    }

    /** The carrier's library needs nothing before preLogin. */
    @Override
    public void init(ClientConfig config, ResultListener listener) {
        listener.onResult(LoginCode.CODE_SUCCESS, "OK");
    }

    @Override
    public void preLogin(ResultListener listener) {
        // A null masked number counts as the carrier failing; fail records it in error and returns
        // the message.
        maskedNumber = CarrierAuth.maskedNumber(AppContext.getContext(), service);
        if (maskedNumber == null) {
            listener.onResult(LoginCode.CODE_NETWORK_ERROR, fail());
        } else {
            // Success also resets error, so getError after a good preLogin reports success.
            error = new LoginError(LoginCode.CODE_SUCCESS, service, "OK");
            listener.onResult(LoginCode.CODE_SUCCESS, "OK");
        }
    }

    /**
     * OneKeyLogin.negotiateAccount: the account picked among those sharing the number. The last
     * token is exchanged again for that account.
     */
    @Override
    public void selectAccount(String uid) {
        Map<String, String> params = params();
        // The picked uid is added to the same token and app_key, and the answer goes to the
        // listener login stored.
        params.put("uid", uid);
        exchanger.exchangeMultiToken(TOKEN_URL, params, listener);
    }

    @Override
    public void login(Activity activity, ClientConfig config, LoginParams params,
                      LoginListener listener, Negotiation negotiation) {
        this.listener = listener;
        // Also stored on OneKeyLogin, so AccountNegotiation can reach the listener through
        // getLoginListener.
        OneKeyLogin.getInstance().loginListener = listener;
        new OneKeyPage(activity, maskedNumber, params, listener, () -> {
            // The token is fetched only once the player presses the button; a null token ends the
            // login with CODE_NETWORK_ERROR.
            token = CarrierAuth.token(AppContext.getContext(), service);
            if (token == null) {
                OneKeyLogin.notifyLoginFinished(listener, LoginCode.CODE_NETWORK_ERROR, fail());
                return;
            }
            OneKeyLogin oneKeyLogin = OneKeyLogin.getInstance();
            // The service signs the event reports; the session id stands for the secret.
            exchanger = new TokenExchanger(name, oneKeyLogin.getAppKey(), oneKeyLogin.getSessionId());
            exchanger.setToken(token);
            exchanger.exchangeToken(TOKEN_URL, params(), listener, negotiation);
        }).show();
    }

    @Override
    public LoginError getError() {
        return error;
    }

    private Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("app_key", OneKeyLogin.getInstance().getAppKey());
        return params;
    }

    /** The carrier gave no number or token: no SIM, or its service out of reach. */
    private String fail() {
        String msg = ResourceUtils.getStringById(
                ResourceUtils.getStringResId("m4399_onekey_error_carrier"));
        error = new LoginError(LoginCode.CODE_NETWORK_ERROR, service, msg);
        return msg;
    }
}
