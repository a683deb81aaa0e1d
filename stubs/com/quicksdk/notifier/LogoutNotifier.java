// Stand-in for the channel SDK (com.quicksdk): the game's logout callback.
package com.quicksdk.notifier;

public interface LogoutNotifier {
    void onSuccess();

    void onFailed(String status, String msg);
}
