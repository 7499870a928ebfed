// Stand-in for the vendor ROM's key service (system service "gotakeymonitor"): keeps the handler it is given and hands it the key presses.
package standin;

import android.app.IGotaKeyHandler;
import android.app.Application;
import android.app.IGotaKeyMonitor;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

public class GotaKeyMonitor implements IGotaKeyMonitor {

    private static final GotaKeyMonitor INSTANCE = new GotaKeyMonitor();
    private IGotaKeyHandler handler;

    /** Makes the application's getSystemService("gotakeymonitor") answer this service, as the device's ROM does. */
    public static GotaKeyMonitor install(Application app) {
        ShadowContextImpl base = Shadow.extract(app.getBaseContext());
        base.setSystemService("gotakeymonitor", INSTANCE);
        return INSTANCE;
    }

    @Override
    public synchronized IGotaKeyHandler setHandler(IGotaKeyHandler newHandler) {
        IGotaKeyHandler previous = handler;
        handler = newHandler;
        return previous;
    }

    public synchronized IGotaKeyHandler getHandler() {
        return handler;
    }

    /** The PTT key pressed (true) or released (false). */
    public void pttKey(boolean down) throws RemoteException {
        if (down) {
            getHandler().onPTTKeyDown();
        } else {
            getHandler().onPTTKeyUp();
        }
    }

    /** A key held down long, e.g. 285 for the SOS key. */
    public void keyLong(int keycode) throws RemoteException {
        getHandler().onKeyLong(keycode);
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
