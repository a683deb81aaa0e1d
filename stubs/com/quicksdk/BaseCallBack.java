// Stand-in for the channel SDK (com.quicksdk): the callback of Extend's function calls.
package com.quicksdk;

public abstract class BaseCallBack {
    public abstract void onSuccess(Object... args);

    public abstract void onFailed(Object... args);
}
