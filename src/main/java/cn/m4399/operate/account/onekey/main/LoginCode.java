/*
 * Numeric result codes passed to login and result listeners, plus the package-private ARG_ERROR
 * values that argument checks report. CODE_SUCCESS and CODE_SUCCESS_ALT are both 0, so a
 * comparison with either matches the same results.
 */
package cn.m4399.operate.account.onekey.main;

public class LoginCode {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_SUCCESS_ALT = 0;
    public static final int CODE_NEXT_STEP = 3;
    public static final int CODE_MULTI_ACCOUNT = 100001;
    public static final int CODE_EXCHANGE_ERROR = 100002;
    public static final int CODE_OVER_LIMIT = -10008;
    public static final int CODE_NOT_INIT = 80103;
    public static final int CODE_DEAD_OBJECT = 80104;
    public static final int CODE_NETWORK_ERROR = 80101;
    public static final int CODE_LOGIN_OK = 80200;
    public static final int CODE_LOGIN_CANCEL = 80201;

    static final int ARG_ERROR_1 = 1;
    static final int ARG_ERROR_2 = 2;
    static final int ARG_ERROR_4 = 4;
    static final int ARG_ERROR_5 = 5;
}
