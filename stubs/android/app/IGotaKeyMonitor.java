// Stand-in for the vendor ROM's key service interface (android.app.IGotaKeyMonitor, system service "gotakeymonitor").
package android.app;

import android.os.IInterface;
import android.os.RemoteException;

public interface IGotaKeyMonitor extends IInterface {

    /** Makes the given handler receive the device keys; returns the handler it replaces. */
    IGotaKeyHandler setHandler(IGotaKeyHandler handler) throws RemoteException;
}
