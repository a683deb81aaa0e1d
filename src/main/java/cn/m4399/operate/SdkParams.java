/*
 * An immutable holder for the name of the SDK that starts the one-key login.
 */
package cn.m4399.operate;

/**
 * Who starts the one-key login: the name of the host SDK, written to the log at init.
 */
public class SdkParams {
    private final String name;

    public SdkParams(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
