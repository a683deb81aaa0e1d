/*
 * Carries the agreement for the login page; the protocol is set once and is not checked here, so
 * it may be null.
 */
package cn.m4399.operate;

/**
 * What the caller gives a one-key login: the agreement its page shows.
 */
public class LoginParams {
    private final AgreementProtocol protocol;

    public LoginParams(AgreementProtocol protocol) {
        this.protocol = protocol;
    }

    public AgreementProtocol getProtocol() {
        return protocol;
    }
}
