// Stand-in for the vendor ROM's key handler interface (android.app.IGotaKeyHandler), absent from the SDK.
package android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Callbacks the vendor key service makes for the PTT, SOS and other device keys. */
public interface IGotaKeyHandler extends IInterface {

    void onKeyLong(int keycode) throws RemoteException;

    void onPTTKeyDown() throws RemoteException;

    void onPTTKeyUp() throws RemoteException;

    void onSOSKeyDown() throws RemoteException;

    void onSOSKeyLong() throws RemoteException;

    void onSOSKeyUp() throws RemoteException;

    void onKeyDown(int keycode) throws RemoteException;

    void onKeyUp(int keycode) throws RemoteException;

    abstract class Stub extends Binder implements IGotaKeyHandler {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
