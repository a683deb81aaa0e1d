/*
 * Sends the looked-up nickname to JniMomo.PutMomoUserInfo, with fixed constants for every other
 * argument.
 */
package com.sydelia;

class UserInfoTask extends CrMainHandler.StateRunnable {
    UserInfoTask(CrMainHandler handler, Object obj)
    {
        handler.super(obj);
    }
    public void run() {
        JniMomo.PutMomoUserInfo(0,(String)value,"",0,0,0,"0", true);
    }
}
