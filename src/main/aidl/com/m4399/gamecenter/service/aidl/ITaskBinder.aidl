// The game box's (com.m4399.gamecenter) task service, as the SDK binds it for the device's udid.
package com.m4399.gamecenter.service.aidl;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;

interface ITaskBinder {
    void registerCallback(ISdkTaskCallback callback);
    void unregisterCallback(ISdkTaskCallback callback);
    /** Answers through the registered callbacks' onGetUdId. */
    void getGameBoxUdId();
}
