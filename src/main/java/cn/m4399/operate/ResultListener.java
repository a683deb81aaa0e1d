/*
 * A callback for the outcome of one one-key login step, as a numeric code and a message.
 */
package cn.m4399.operate;

/**
 * Hears how a step of the one-key login (init, selection, pre-login) ended; 0 is success.
 */
public interface ResultListener {
    void onResult(long code, String msg);
}
