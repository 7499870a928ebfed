/*
 * Keeps one connection to the traffic service, shared across the app, and forwards number requests
 * to it. init builds an intent aimed at a fixed package and action, adds the server address, port
 * and last IMSI from settings, and binds asynchronously. The connection callback stores the
 * interface and, if a Callback was registered beforehand, waits one second and fires it once.
 * pushVideo and pullVideo reach the service only after that callback; before it, or with an empty
 * number, they just log or toast. Disconnection and stopService reset the static flags so that
 * init can bind again.
 */
package com.valtanor.mdsvideotraffic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.GotaSettings;

public class TrafficServiceUtils {

    /**
     * Guards init against binding twice; cleared only by stopService or onServiceDisconnected.
     */
    private static boolean initialized = false;
    /**
     * Holds bindService's result; unbinding is attempted only while it is true.
     */
    private static boolean bound = false;
    private IMdsVideoTraffic service;
    private static TrafficServiceUtils instance;
    private Callback callback = null;
    public interface Callback {
        void startToVideoOpr();
    }

    /**
     * Created lazily on the first call; the same instance is returned afterwards.
     */
    public static TrafficServiceUtils getInstance() {
        if (instance == null) {
            instance = new TrafficServiceUtils();
        }
        return instance;
    }

    private TrafficServiceUtils(){
    }

    /**
     * Resolves the string resource through the app context and shows it as a short toast at the
     * top centre, keeping the default offsets.
     */
    private void showToast(int id) {
        Context cxt = MinotiaApp.getGlobalContext();
        String infoHead = cxt.getResources().getString(id);
        Toast toast = Toast.makeText(cxt, infoHead, Toast.LENGTH_SHORT);
        if (null != toast) {
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, toast.getXOffset(), toast.getYOffset());
            toast.show();
        }
    }

    /**
     * The callback is one-shot: the next onServiceConnected fires and clears it, and disconnect or
     * stopService also drop it, so it must be set before init.
     */
    public void setCallback(Callback callback) {
        Log.d("TrafficServiceUtils", "setcallback");
        this.callback = callback;
    }

    /**
     * Returns the service's answer, or false for an empty number, no connection yet, or a
     * RemoteException. number must be non-null because isEmpty is called on it directly.
     */
    public boolean pushVideo(String number) {
        Log.i("TrafficServiceUtils", "MdsVideoPush number=" + number);
        boolean bRet = false;
        if (number.isEmpty()) {
            Log.i("TrafficServiceUtils", "phone number is null");
            this.showToast(R.string.person_num_is_empty);
        } else {
            if (service != null) {
                Log.i("TrafficServiceUtils", "mMdsVideoTrafficService!= null");
                try {
                    Log.d("TrafficServiceUtils", "MdsVideoPush");
                    bRet = service.pushNumber(number);
                    if (bRet) {
                        Log.d("TrafficServiceUtils", "MdsVideoPush return true");
                    } else {
                        Log.d("TrafficServiceUtils", "MdsVideoPush return false");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.i("TrafficServiceUtils", "mMdsVideoTrafficService== null");
            }
        }
        return bRet;
    }

    /**
     * Only the first call after start or reset binds; later calls just log an error.
     */
    public void init() {
        Log.d("TrafficServiceUtils", "init");
        if (initialized) {
            Log.e("TrafficServiceUtils", "MdsVideoTraffic init, this is not the first time");
        } else {
            // Set before bindService, so even if binding fails and bound stays false, init will
            // not retry until stopService resets it.
            initialized = true;
            final Context context = MinotiaApp.getGlobalContext();
            Intent intent = new Intent();
            intent.setAction("org.mdsvideotraffic.AIDL_SERVICE");
            intent.setPackage("com.valtanor");
            SettingsStore settingsStore = SettingsStore.getInstance(context);
            String mdcsIp = settingsStore.getString("MDCSIP", "");
            String imsi = GotaSettings.getInstance().getLteLastImsi();
            // Falls back to an empty IP and port 5080 when the settings hold no values.
            int mdcsport = settingsStore.getInt("MDCSPort", 5080);
            Log.d("TrafficServiceUtils", " mdcsip = " + mdcsIp + " imsi =" + imsi + " port" + mdcsport);
            intent.putExtra("fromother", true);
            intent.putExtra("mdcsip", mdcsIp);
            intent.putExtra("mdcsport", mdcsport);
            intent.putExtra("imsi", imsi);
            // The interface arrives later in onServiceConnected; until then service stays null and
            // isConnected is false.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Like pushVideo, but the boolean from pullNumber is discarded.
     */
    public void pullVideo(String number) {
        Log.i("TrafficServiceUtils", "MdsVideoPull number=" + number);
        if (number.isEmpty()) {
            Log.i("TrafficServiceUtils", "phone number is null");
            this.showToast(R.string.person_num_is_empty);
        } else {
            if (service != null) {
                Log.i("TrafficServiceUtils", "mMdsVideoTrafficService!= null");
                try {
                    Log.d("TrafficServiceUtils", "MdsVideoPull");
                    service.pullNumber(number);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.i("TrafficServiceUtils", "mMdsVideoTrafficService== null");
            }
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, android.os.IBinder service) {
            Log.d("TrafficServiceUtils", "onServiceConnected");
            // Yields the local Stub if the service runs in this process, otherwise a Proxy over
            // the binder.
            TrafficServiceUtils.this.service = IMdsVideoTraffic.Stub.asInterface(service);
            if (callback != null) {
                Log.d("TrafficServiceUtils", "startToVideoOpr");
                try {
                    // Blocks the thread delivering the connection callback for one second before
                    // starting the callback.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                callback.startToVideoOpr();
                // Cleared after the call so the same callback never fires twice.
                callback = null;
            } else {
                Log.d("TrafficServiceUtils", "mCallback is null");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("TrafficServiceUtils", "onServiceDisconnected");
            TrafficServiceUtils.this.service = null;
            // Unbinds only if a bind succeeded, then resets every flag so that the next init binds
            // afresh.
            if (TrafficServiceUtils.bound) {
                MinotiaApp.getGlobalContext().unbindService(this);
            }
            TrafficServiceUtils.initialized = false;
            TrafficServiceUtils.bound = false;
            TrafficServiceUtils.this.callback = null;
        }
    };

    public boolean isConnected() {
        return service != null;
    }

    /**
     * Unbinds only while bound is true; the flags and callback are reset in every case, which lets
     * init bind again.
     */
    public void stopService() {
        Log.i("gotaCallconn", "stopMDSVideoTrafficService bIsBind=" + bound);
        final Context context = MinotiaApp.getGlobalContext();
        if (connection != null && bound) {
            Log.i("gotaCallconn", "stopMDSVideoTrafficService enter ");
            context.unbindService(connection);
        }
        initialized = false;
        bound = false;
        callback = null;
    }

}
