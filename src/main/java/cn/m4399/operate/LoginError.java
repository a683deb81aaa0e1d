/*
 * Records a login failure's numeric code, the carrier service involved and a message as final
 * fields.
 */
package cn.m4399.operate;

/**
 * The last failure of a one-key login implementation.
 */
public class LoginError {
    public final long code;
    /** The carrier service that failed; "UN" when none was chosen. */
    public final String service;
    public final String message;

    public LoginError(long code, String service, String message) {
        this.code = code;
        this.service = service;
        this.message = message;
    }
}
