// Stand-in for the channel SDK (com.quicksdk): the game's Login callback.
package com.quicksdk.notifier;

import com.quicksdk.entity.UserInfo;

public interface LoginNotifier {
    void onSuccess(UserInfo data);

    void onCancel();

    void onFailed(String status, String msg);
}
