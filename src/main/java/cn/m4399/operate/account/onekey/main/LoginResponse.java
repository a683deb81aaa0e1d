/*
 * Parses a token-exchange reply in two calls: isSuccess records the reply's code, and parse then
 * reads fields according to that stored code, so parse relies on isSuccess having run first. The
 * getters expose the token fields, while phone and accounts are read directly by TokenExchanger.
 */
package cn.m4399.operate.account.onekey.main;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * Reply to a token exchange. Code 100 carries tokens; CODE_MULTI_ACCOUNT carries a phone number
 * and candidate accounts.
 */
public class LoginResponse implements ResponseParser {
    protected String uid, accessToken, refreshToken;
    protected boolean register;
    private int code;
    String phone;
    final List<AccountInfo> accounts = new ArrayList<>();

    public String getUid() {
        return uid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isRegister() {
        return register;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // optInt gives 0 when code is missing, which fails the test. Success needs HTTP 200, a
        // code of 100 or CODE_MULTI_ACCOUNT, and a non-null result; e.g. status 200 with code 100
        // but a null result fails.
        code = json.optInt("code");
        return status == 200 && (
                code == 100 || code == LoginCode.CODE_MULTI_ACCOUNT)
                && !json.isNull("result");
    }

    @Override
    public void parse(JSONObject json) {
        // Any code other than 100 takes the account-list branch; after a passing isSuccess that
        // means CODE_MULTI_ACCOUNT.
        if (code == 100) {
            uid = json.optString("uid");
            accessToken = json.optString("accessToken");
            refreshToken = json.optString("refreshToken");
            // Only a register value of 1 counts as a new registration; a missing value defaults to
            // 0, giving false.
            register = json.optInt("register", 0) == 1;
        } else {
            // A masked placeholder stands in when phone is absent. A missing data array leaves
            // accounts empty, and non-object entries are skipped; accounts is only ever appended
            // to.
            phone = json.optString("phone", "1**********");

            JSONArray array = json.optJSONArray("data");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        accounts.add(new AccountInfo(
                                item.optString("uid"),
                                item.optString("username"),
                                item.optString("nick"),
                                item.optString("loginTime"),
                                item.optString("sface")));
                    }
                }
            }
        }
    }

    @Override
    @NonNull
    public String toString() {
        // Covers only the token fields and register, not phone or accounts.
        return "User{" +
                "uid='" + uid + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", register='" + register +
                '\'' +
                '}';
    }
}
