/*
 * Exchanges a login token with the server and turns the LoginResponse into a LoginListener result.
 * Both exchange methods start an EventTracker, post param to url, and on a code-100 reply finish
 * the tracker and pass a converted user with CODE_SUCCESS. Other outcomes go through reportResult,
 * which notifies through OneKeyLogin.notifyLoginFinished and sends an event tagged login or
 * multi_login. The exception is exchangeToken, which hands a multi-account reply to any
 * negotiation other than NoopNegotiation. The token is read when the tracker is created and when a
 * failure is reported, so setToken belongs before an exchange.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.EventBuilder;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.EventTracker;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.Negotiation;
import cn.m4399.operate.UserConverter;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

import java.util.Map;

public class TokenExchanger {
    private static final String LOGIN_TYPE = "login", MULTI_LOGIN_TYPE = "multi_login";
    private final String appId;
    private final String appKey;
    private final String appSecret;
    private String token;

    public TokenExchanger(String appId, String appKey, String appSecret) {
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void exchangeToken(String url, Map<String, String> param, LoginListener listener,
                              Negotiation negotiation) {
        EventTracker tracker = newTracker();
        HttpClient.create()
                .url(url)
                .params(param)
                .request(LoginResponse.class, new ResultCallback<LoginResponse>() {
                    @Override
                    public void onResult(AlResult<LoginResponse> result) {
                        Logger.error("****** 4.0 Login-Exchange token: %s", result);
                        Logger.verbose("====== 4.0 Login-Exchange token: %s", result.success());
                        if (result.success()) {
                            LoginResponse response = result.data();
                            // Code 100 carries tokens; any other code on a successful result is
                            // handled as a multi-account reply.
                            if (result.code() == 100) {
                                // The tracker is reported only on this path; failures send their
                                // own event through reportResult instead.
                                tracker.finishAndReport();
                                listener.onLoginFinished(LoginCode.CODE_SUCCESS,
                                        result.message(), UserConverter.convert(response));
                            } else {
                                // With NoopNegotiation the multi-account reply ends the login as a
                                // failure carrying its own code. Otherwise the negotiation
                                // receives the phone and accounts, and the listener is not
                                // notified here.
                                if (negotiation instanceof NoopNegotiation) {
                                    reportResult(listener, result, LOGIN_TYPE);
                                } else {
                                    negotiation.onNegotiated(response.phone, response.accounts);
                                }
                            }
                            return;
                        }

                        reportResult(listener, result, LOGIN_TYPE);
                    }
                });
    }

    public void exchangeMultiToken(String url, Map<String, String> param, LoginListener listener) {
        EventTracker tracker = newTracker();
        HttpClient.create()
                .url(url)
                .params(param)
                .request(LoginResponse.class, new ResultCallback<LoginResponse>() {
                    @Override
                    public void onResult(AlResult<LoginResponse> result) {
                        Logger.error("****** 4.1 Login-Exchange token: %s", result);
                        Logger.verbose("====== 4.1 Login-Exchange token: %s", result.success());
                        if (result.success()) {
                            LoginResponse response = result.data();
                            if (result.code() == 100) {
                                tracker.finishAndReport();
                                listener.onLoginFinished(LoginCode.CODE_SUCCESS,
                                        result.message(), UserConverter.convert(response));
                            } else {
                                // exchangeMultiToken takes no negotiation, so a multi-account
                                // reply here is always reported as a failure.
                                reportResult(listener, result, MULTI_LOGIN_TYPE);
                            }
                            return;
                        }

                        reportResult(listener, result, MULTI_LOGIN_TYPE);
                    }
                });
    }

    /**
     * The listener is notified first, which clears OneKeyLogin's stored listener and, for codes
     * other than CODE_LOGIN_OK and CODE_LOGIN_CANCEL, its task queue. The event then carries the
     * app credentials and the current token.
     */
    private void reportResult(LoginListener listener, AlResult<LoginResponse> result, String type) {
        OneKeyLogin.notifyLoginFinished(listener, result.code(), result.message());

        EventReporter.report(new EventBuilder()
                .action(type)
                .result(result)
                .appInfo(appId, appKey, appSecret, token)
                .build());
    }

    /**
     * Every tracker uses the login action, including the one started by exchangeMultiToken.
     */
    private EventTracker newTracker() {
        return new EventTracker()
                .setFilter(appId, token)
                .setAction(LOGIN_TYPE)
                .start();
    }
}
