/*
 * The one method through which an asynchronous call hands back its AlResult.
 */
package cn.m4399.operate.support;

/**
 * Receives the outcome of an asynchronous call, on the main thread unless a caller says otherwise.
 */
public interface ResultCallback<T> {
    void onResult(AlResult<T> result);
}
