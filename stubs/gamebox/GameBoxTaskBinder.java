// Stand-in for the game box app's (com.m4399.gamecenter) task service, which tests bind through
// Robolectric: it answers getGameBoxUdId with the udid it was made with, to every registered callback.
package gamebox;

import android.os.RemoteException;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import java.util.ArrayList;
import java.util.List;

public class GameBoxTaskBinder extends ITaskBinder.Stub {
    private final String udid;
    public final List<ISdkTaskCallback> callbacks = new ArrayList<>();

    public GameBoxTaskBinder(String udid) {
        this.udid = udid;
    }

    @Override
    public void registerCallback(ISdkTaskCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(ISdkTaskCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void getGameBoxUdId() throws RemoteException {
        for (ISdkTaskCallback callback : new ArrayList<>(callbacks)) {
            callback.onGetUdId(udid);
        }
    }
}
