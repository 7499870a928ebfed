// Stand-in for the vendor ROM's key service (system service "gotakeymonitor"): keeps the handler it is given and hands it the key presses.
package standin;

import android.app.IGotaKeyHandler;
import android.app.IGotaKeyMonitor;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

public class GotaKeyMonitor implements IGotaKeyMonitor {

    private static final GotaKeyMonitor INSTANCE = new GotaKeyMonitor();
    private IGotaKeyHandler handler;

    /** Makes getSystemService("gotakeymonitor") answer this service in this process. */
    @SuppressWarnings("unchecked")
    public static GotaKeyMonitor install() throws Exception {
        Class<?> registry = Class.forName("android.app.SystemServiceRegistry");
        Field field = registry.getDeclaredField("SYSTEM_SERVICE_FETCHERS");
        field.setAccessible(true);
        Class<?> fetcher = Class.forName("android.app.SystemServiceRegistry$ServiceFetcher");
        Object service = Proxy.newProxyInstance(fetcher.getClassLoader(), new Class<?>[]{fetcher},
                (proxy, method, args) -> method.getName().equals("getService") ? INSTANCE
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        ((Map<String, Object>) field.get(null)).put("gotakeymonitor", service);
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
