/*
 * Keeps one udid for the app, reading it from local storage first and otherwise asking the
 * game-center service over a bound AIDL connection. loadUdid either fills udid from storage or
 * calls bindUdidService; the service's reply then arrives in onUdidReceived, which keeps an
 * accepted id, persists it and unbinds. cacheUdid lets other code supply an id, but only while
 * none is held. udid and connection are shared state guarded by the instance lock, and getUdid
 * returns the empty string until an id is accepted.
 */
package cn.m4399.operate.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.m4399.operate.LocalStorage;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;

class UdidProvider {

    private static final String KEY_LOCAL_UDID = "UdidProvider.KEY_LOCAL_UDID";
    private static final String EMPTY_UDID = "";

    /**
     * Ids starting with this prefix are refused by cacheUdid and onUdidReceived and are never
     * stored.
     */
    private static final String INVALID_UDID_PREFIX = "1000";

    private static final String SERVICE_ACTION = "com.m4399.gamecenter.aidl.channel.service";

    private String udid;
    private UdidServiceConnection connection;

    public synchronized String getUdid() {
        if (udid == null) {
            return EMPTY_UDID;
        } else {
            return udid;
        }
    }

    /**
     * When it binds, the id arrives later on a binder thread, so getUdid can still return empty
     * right after this returns.
     */
    public synchronized void loadUdid() {
        // 尝试先读取本地的udid
        String localUdid = LocalStorage.getString(KEY_LOCAL_UDID, EMPTY_UDID);
        if (TextUtils.isEmpty(localUdid)) {
            bindUdidService();
        } else {
            udid = localUdid;
        }
    }

    private void bindUdidService() {
        connection = new UdidServiceConnection();

        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage("com.m4399.gamecenter");
        try {
            boolean bound = AppContext.getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                Logger.warn("Setup udid service failed: %s", "bind service failed");
                // A failed bind leaves udid empty and persists nothing, so a later loadUdid tries
                // the service again.
                udid = EMPTY_UDID;
                // A failed bind still holds the connection until it is unbound.
                AppContext.getContext().unbindService(connection);
                connection = null;
            }
        } catch (Exception e) {
            Logger.warn("Setup udid service failed: %s", e.getMessage());
            udid = EMPTY_UDID;
        }
    }

    /**
     * Takes an id only if it is non-empty, lacks the refused prefix and no id is held; with udid
     * already read from storage, a new value is ignored and not persisted.
     */
    synchronized void cacheUdid(String udid) {
        if (!TextUtils.isEmpty(udid) && !udid.startsWith(INVALID_UDID_PREFIX)
                && TextUtils.isEmpty(this.udid)) {
            this.udid = udid;
            LocalStorage.putString(KEY_LOCAL_UDID, udid);
        }
    }

    /**
     * Runs once per bind, with the service's answer or with the empty string after a remote error.
     */
    private synchronized void onUdidReceived(String udid) {
        if (TextUtils.isEmpty(udid)) {
            this.udid = EMPTY_UDID;
        } else if (udid.startsWith(INVALID_UDID_PREFIX)) {
            this.udid = EMPTY_UDID;
        } else {
            this.udid = udid;
            LocalStorage.putString(KEY_LOCAL_UDID, udid);
        }

        // Nulling connection after unbinding keeps a second call from unbinding it again.
        try {
            if (null != connection) {
                AppContext.getContext().unbindService(connection);
                connection = null;
            }
        } catch (Exception e) {
            Logger.debug("Unbind udid service failed: %s", e.getMessage());
        }
    }

    private class UdidServiceConnection implements ServiceConnection {

        private ITaskBinder binder;
        /**
         * Unregisters itself through the binder saved in onServiceConnected, so binder must be set
         * before getGameBoxUdId is requested.
         */
        private final ISdkTaskCallback callback = new ISdkTaskCallback.Stub() {
            @Override
            public void onGetUdId(String udid) throws RemoteException {
                onUdidReceived(udid);
                binder.unregisterCallback(callback);
            }
        };

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Any remote failure becomes an empty answer, so the connection is still released.
            try {
                binder = ITaskBinder.Stub.asInterface(iBinder);
                binder.registerCallback(callback);
                binder.getGameBoxUdId();
            } catch (Exception e) {
                Logger.warn("Read remote udid failed: %s", e.getMessage());
                onUdidReceived(EMPTY_UDID);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    }
}
