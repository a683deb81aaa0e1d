/*
 * Records whether the logged in user's login already showed a checked id card, and asks the server
 * for the identity state otherwise. setVerified records what a login showed and reset clears it.
 * check sends the user's device id and state, and hands the parsed IdCardStatus to the callback.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.IdCardStatus;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * The identity (real-name) state of the logged in user: known verified from its login, or checked
 * with the server.
 */
public class Identity {
    private static final String CHECK_URL = "https://m.sdkapi.example/openapiv2/idcard-check.html";
    /** Whether the user's login already showed a checked id card; a logout resets it. */
    private boolean verified;

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void reset() {
        verified = false;
    }

    /** Asks the server for the user's identity state; its answer may carry a notice instead. */
    public void check(UserModel user, ResultCallback<IdCardStatus> callback) {
        // The device id is looked up by the uid of the user passed in, so the request always
        // belongs to that user, whoever is current.
        HttpClient.create().url(CHECK_URL)
                .param("device", AccountManager.getInstance().getDeviceId(user.uid))
                .param("state", user.state)
                .request(IdCardStatus.class, callback);
    }
}
