// Stand-in for the channel SDK (com.quicksdk): the game's exit callback.
package com.quicksdk.notifier;

public interface ExitNotifier {
    void onSuccess();

    void onFailed(String status, String msg);
}
