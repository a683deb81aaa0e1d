/*
 * An immutable user passed to the game. Its fields are package-private so UserState can write them
 * to storage; the no-argument form stands for no user.
 */
package cn.m4399.operate;

/**
 * The logged in user as the game sees it (OnInitGlobalListener): made by UserModel.toUser(), empty
 * when no one is logged in.
 */
public class User {
    final String uid, name, nick, state, accessToken, phone;

    public User() {
        // Empty strings rather than nulls, so UserState can write every field of an empty user.
        this("", "", "", "", "", "");
    }

    public User(String uid, String name, String nick, String state, String accessToken, String phone) {
        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
        this.accessToken = accessToken;
        this.phone = phone;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        // accessToken and phone are left out of the string.
        return "User{uid=" + uid + ", name=" + name + ", nick=" + nick + ", state=" + state + '}';
    }
}
