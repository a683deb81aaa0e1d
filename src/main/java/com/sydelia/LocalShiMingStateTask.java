/*
 * Passes the looked-up Boolean status to JniMomo.SetLocalShiMingState when run on the GL thread.
 */
package com.sydelia;

class LocalShiMingStateTask extends CrMainHandler.StateRunnable {
    LocalShiMingStateTask(CrMainHandler handler, Object obj)
    {
        handler.super(obj);
    }
    public void run() {
        JniMomo.SetLocalShiMingState((Boolean)value);
    }
}
