/*
 * Holds one account's id, username, nick, login time and avatar as final values set once by the
 * constructor; only the id sits behind a getter.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * One of the accounts bound to a phone number, as the token exchange lists them.
 */
public class AccountInfo {
    private final String id;
    public final String username, nick, loginTime, avatar;

    public AccountInfo(String id, String username, String nick, String loginTime, String avatar) {
        this.id = id;
        this.username = username;
        this.nick = nick;
        this.loginTime = loginTime;
        this.avatar = avatar;
    }

    public String getId() {
        return id;
    }

    @Override
    @NonNull
    public String toString() {
        // The log form joins id and username with a slash, e.g. "12/abc", and leaves out nick,
        // avatar and login time.
        return id + "/" + username;
    }
}
