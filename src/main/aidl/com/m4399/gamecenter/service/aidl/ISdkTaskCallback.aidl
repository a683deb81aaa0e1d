// The SDK's callback that the game box's task service answers through.
package com.m4399.gamecenter.service.aidl;

interface ISdkTaskCallback {
    void onGetUdId(String udid);
}
