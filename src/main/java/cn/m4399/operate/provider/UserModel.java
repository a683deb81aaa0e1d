/*
 * Holds the logged in user's account fields. parse fills it from a server answer or a cached copy,
 * and toJson writes it back under the same keys, so a cached user reads back with the same values.
 * The HTTP layer checks isSuccess before parse. clear resets this same instance in place, and
 * toUser gives the game a narrower User.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.User;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as the account server gives it: the oauth answer's "result", code 100 on success. The
 * same keys are used to cache it.
 */
public class UserModel implements ResponseParser {
    public String uid = "";
    public String state = "";
    public String code = "";
    public String name = "";
    public String nick = "";
    public String phone = "";
    public String server = "";
    public String avatar = "";
    public String accessToken = "";
    public String accountType = "";
    public String greeting = "";
    public boolean idChecked;
    public boolean idCheckedReal;
    public boolean idCardEditable;
    /** 3 and 4 are states of a checked id card. */
    public int idCardState;
    /** -1 until the server has told whether a phone is bound. */
    public int phoneBound = -1;
    /** 1 when the server asks the phone binding to be checked. */
    public int validateState;

    /** A user is valid when it has a uid and the state the servers know it by. */
    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    /** Empties the model, so holders of this instance see no user any more. */
    public void clear() {
        // Parsing an empty object resets every field to its fallback, so isValid is false
        // afterwards.
        parse(new JSONObject());
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // All three are needed. An answer with code 100 but no result object still counts as a
        // failure.
        return status == 200 && json.optInt("code") == 100 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject json) {
        // Every field is assigned, and missing keys give empty strings, false or 0. Parsing
        // therefore replaces the whole model rather than merging into it.
        uid = json.optString("uid");
        state = json.optString("state");
        code = json.optString("code");
        name = json.optString("name");
        nick = json.optString("nick");
        phone = json.optString("phone");
        server = json.optString("server");
        avatar = json.optString("avatar");
        accessToken = json.optString("access_token");
        accountType = json.optString("account_type");
        greeting = json.optString("greeting");
        idChecked = json.optBoolean("id_checked");
        idCheckedReal = json.optBoolean("id_checked_real");
        idCardEditable = json.optBoolean("idcard_editable");
        idCardState = json.optInt("idcard_state");
        // The one non-zero fallback: a missing phone_bound gives -1, the unknown state.
        phoneBound = json.optInt("phone_bound", -1);
        validateState = json.optInt("validate_state");
    }

    /** The model under the keys parse reads. */
    public JSONObject toJson() {
        try {
            // Only these keys are written, each under the name parse reads, so parse(toJson())
            // gives the same values back.
            return new JSONObject().put("uid", uid).put("state", state).put("code", code)
                    .put("name", name).put("nick", nick).put("phone", phone).put("server", server)
                    .put("avatar", avatar).put("access_token", accessToken)
                    .put("account_type", accountType).put("greeting", greeting)
                    .put("id_checked", idChecked).put("id_checked_real", idCheckedReal)
                    .put("idcard_editable", idCardEditable).put("idcard_state", idCardState)
                    .put("phone_bound", phoneBound).put("validate_state", validateState);
        } catch (JSONException e) {
            // With literal keys and these value types, put is not expected to fail here, so the
            // checked exception is rethrown unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }

    /** The user as the game sees it. */
    public User toUser() {
        // Only six fields reach the game; the id-card, phone-binding and greeting data stay inside
        // the SDK.
        return new User(uid, name, nick, state, accessToken, phone);
    }
}
