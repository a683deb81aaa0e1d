/*
 * Holds the signed-in user for the SDK and tells Observable observers when it is replaced. login
 * restores a cached or stored user and hands it to LoginLauncher; refreshUser, loginWithState and
 * fetchUser get user data from the oauth endpoint with the device id and state that AccountManager
 * holds. updateUser and logout swap in a new user and notify observers. user is shared by every
 * method; new data replaces it, while restoreUserFromStorage fills the cached one in place.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.account.LoginLauncher;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.LocalStorage;
import cn.m4399.operate.UserCache;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class UserSession extends Observable {
    private static final String OAUTH_URL = "https://m.4399api.com/openapiv2/oauth.html";
    private static final String REFRESH_URL = "https://m.4399api.com/openapiv2/oauth-getinfobyrefresh.html";
    UserModel user;
    /**
     * Milliseconds at the last updateUser; no other method shown sets it.
     */
    long lastUpdateTime;

    public void login(Activity activity, final ResultCallback<UserModel> callback) {
        user = UserCache.load(UserModel.class);
        // A cached user with no state is filled from the "device" storage; any exception there,
        // such as a non-numeric idcard_state, is printed and login continues with the fields
        // already set.
        if (TextUtils.isEmpty(user.state)) {
            // 取不到 state 时从本地存储重读登录信息
            try {
                restoreUserFromStorage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LoginLauncher.launch(activity, user, 1, callback);
    }

    public void refreshUser(final ResultCallback<UserModel> callback) {
        // Needs user set; an invalid user is answered BAD at once with no request.
        if (!user.isValid()) {
            callback.onResult(new AlResult<UserModel>(AlResult.BAD));
            return;
        }

        AccountManager controller = AccountManager.getInstance();
        // The request sends AccountManager's current state rather than this.user's; on success the
        // returned user replaces the held one and is cached, and the callback gets the result
        // either way.
        HttpClient.create().url(OAUTH_URL)
                .param("refresh", "1")
                .param("device", controller.getDeviceId())
                .param("state", controller.getUser().state)
                .request(UserModel.class, new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> result) {
                        if (result.success()) {
                            UserSession.this.user = result.data();
                            UserCache.save(user);
                        }
                        callback.onResult(result);
                    }
                });
    }

    /**
     * 读取本地存储的登录信息
     */
    private void restoreUserFromStorage() {
        LocalStorage storage = LocalStorage.open("device");
        user.state = storage.read("state", "");
        user.code = storage.read("code", "");
        user.name = storage.read("USER_NAME", "");
        user.nick = storage.read("NICK", "");
        user.uid = storage.read("UID", "");
        user.phone = storage.read("bindedphone", "");
        user.server = storage.read("SERVER_SERIAL", "");
        user.avatar = "";
        user.accessToken = storage.read("access_token", "");
        user.accountType = storage.read("account_type", "");
        user.greeting = "";

        // Missing keys give false for the flags, 0 for idCardState and -1 for phoneBound; a stored
        // value parseInt cannot read throws NumberFormatException up to login.
        user.idChecked = Boolean.parseBoolean(storage.read("id_checked", "false"));
        user.idCheckedReal = Boolean.parseBoolean(storage.read("id_checked_real", "false"));
        user.idCardState = Integer.parseInt(storage.read("idcard_state", "0"));
        user.phoneBound = Integer.parseInt(storage.read("phone_bound", String.valueOf(-1)));
        user.idCardEditable = Boolean.parseBoolean(storage.read("idcard_editable", "false"));
    }

    public void loginWithState(final String state, String uid, final ResultCallback<UserModel> callback) {
        // A valid held user with the same state and uid is returned at once, with no request.
        if (user != null && user.isValid() && TextUtils.equals(state, user.state)
                && TextUtils.equals(uid, user.uid)) {
            callback.onResult(new AlResult<>(AlResult.OK, user));
            return;
        }

        // Until fetchUser succeeds the held user has only uid and state, and a failure leaves it
        // so; success replaces it without caching or notifying.
        user = new UserModel();
        user.uid = uid;
        user.state = state;

        fetchUser(new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    user = result.data();
                }
                callback.onResult(result);
            }
        });
    }

    public void logout() {
        if (null != user) {
            // The old user is cleared before it is dropped, and observers then receive the new
            // empty one.
            user.clear();
        }
        user = new UserModel();
        notify(user);
    }

    private void fetchUser(final ResultCallback<UserModel> callback) {
        AccountManager controller = AccountManager.getInstance();
        HttpClient.create().url(OAUTH_URL)
                .param("device", controller.getDeviceId())
                .param("state", controller.getUser().state)
                .request(UserModel.class, callback);
    }

    private void notify(UserModel user) {
        // Observable only delivers after setChanged, so both calls are needed.
        setChanged();
        notifyObservers(user);
    }

    void updateUser(UserModel user) {
        this.user = user;
        UserCache.save(user);
        notify(user);
        lastUpdateTime = System.currentTimeMillis();
    }

    public void refreshToken(String token, String device, ResultCallback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("refresh_token", token);
        // The device id is sent encoded by AccountManager, and source falls back to "4399" when no
        // login type is stored; the result goes straight to callback and user is untouched.
        params.put("device", AccountManager.getInstance().encodeDevice(device));
        params.put("source", LocalStorage.getString("key_login_type", "4399"));
        HttpClient.create().url(REFRESH_URL)
                .params(params)
                .request(OauthModel.class, callback);
    }

    /** Refreshes the user from the server; a failure keeps the one held. */
    public void refresh() {
        refreshUser(new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                // Nothing else to do: refreshUser keeps a refreshed user.
            }
        });
    }
}
