// Stand-in for the channel SDK (com.quicksdk): the game's init callback.
package com.quicksdk.notifier;

public interface InitNotifier {
    void onSuccess();

    void onFailed(String status, String msg);
}
