// Stand-in for the device's service host: runs the services of the app's own package that the app starts, as a device does (its context shadow is registered in robolectric.properties).
package standin;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A start creates the service once, then hands it each intent through onStartCommand on the main thread (an
 * IntentService handles it on its own thread); stopService destroys it, and so does stopSelf, or stopSelf with the
 * latest start id, once the main thread is idle.
 * The starts and stops are still recorded as Robolectric records them.
 */
public final class ServiceHost {
    private static final Map<String, Service> running = new HashMap<String, Service>();
    private static final Map<String, Integer> lastStartId = new HashMap<String, Integer>();

    private ServiceHost() {
    }

    /** The app's process ends: an IntentService's thread finishes the intent in hand and takes no more. */
    public static void end() {
        for (Service service : running.values()) {
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                looper.quit();
                try {
                    looper.getThread().join(5000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        running.clear();
        lastStartId.clear();
        Looper.getMainLooper().getQueue().removeIdleHandler(SELF_STOPS);
    }

    /** The instance the app's bind created, which the app's starts then reach. */
    public static void bound(Service service) {
        running.put(service.getClass().getName(), service);
    }

    private static String ownService(Intent intent) {
        ComponentName c = intent.getComponent();
        return c != null && RuntimeEnvironment.getApplication().getPackageName().equals(c.getPackageName())
                ? c.getClassName() : null;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @SuppressWarnings("unchecked")
    private static void start(final String name, final Intent intent) {
        post(() -> {
            Service service = running.get(name);
            if (service == null) {
                try {
                    Class<? extends Service> c = (Class<? extends Service>) Class.forName(name);
                    service = Robolectric.buildService(c, intent).get();
                    service.onCreate();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, service);
            }
            int id = lastStartId.merge(name, 1, Integer::sum);
            service.onStartCommand(intent, 0, id);
            Looper.myQueue().removeIdleHandler(SELF_STOPS);
            Looper.myQueue().addIdleHandler(SELF_STOPS);
        });
    }

    /** Destroys each service that stopped itself: stopSelf(), or stopSelf(id) with its latest start id. */
    private static final MessageQueue.IdleHandler SELF_STOPS = () -> {
        for (Iterator<Map.Entry<String, Service>> i = running.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, Service> e = i.next();
            ShadowService shadow = Shadow.extract(e.getValue());
            if (shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() <= 0 || Integer.valueOf(shadow.getStopSelfId()).equals(lastStartId.get(e.getKey())))) {
                i.remove();
                e.getValue().onDestroy();
            }
        }
        return true;
    };

    private static void stop(final String name) {
        post(() -> {
            Service service = running.remove(name);
            if (service != null) {
                service.onDestroy();
            }
        });
    }

    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowHostContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            String name = ownService(service);
            if (name != null) {
                start(name, new Intent(service));
            }
            return super.startService(service);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent service) {
            String name = ownService(service);
            if (name != null) {
                stop(name);
            }
            return super.stopService(service);
        }
    }
}
