/*
 * Listens for the sync broadcast that GBCodeSender also emits, and acts on its integer type extra.
 * A type 0 broadcast without a number gets a type 1 response, and half a second later this side
 * sends its own type 0 request. A type 1 broadcast whose number matches the stored user number and
 * that carries a deviceid is either sent on through GotaSystem or handed to the registered
 * callbacks. Which of these happens depends on login state and on whether any callbacks exist.
 */
package com.cyvolio.minotia.system.gbcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.call.MediaManager;

import java.util.ArrayList;
import java.util.List;

public class GBCodeReceiver extends BroadcastReceiver {
    /**
     * Static and created lazily, so every receiver instance shares it; onReceive treats null and
     * empty alike.
     */
    private static List<GBCodeCallback> callbacks;

    public static void clearCallbacks(){
        if(callbacks != null){
            callbacks.clear();
            callbacks = null ;
        }
    }
    public static void addCallback(GBCodeCallback callback) {
        if(callbacks == null){
            callbacks = new ArrayList<GBCodeCallback>();
        }
        callbacks.add(callback);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GBCodeRequestReceiver", "xyz---onReceive: GBCodeRequestReceiver");
        if(intent.getAction().equals("com.beltetra.echat.info.deviceid.sync")){
            // A missing type becomes -1 and matches neither branch, so the broadcast is ignored.
            int type=intent.getIntExtra("type", -1);
            String userNumber = GotaSettings.getInstance().getUserNumber();
            String extraNumber=intent.getStringExtra("number");
            Log.d("GBCodeRequestReceiver","type="+type+" &number="+userNumber+" &extraNumber="+extraNumber);

            if(type== 0){
                // A type 0 broadcast that carries a number, such as the one sendRequest emits,
                // gets no reply here.
                if(extraNumber==null){
                    GBCodeSender.sendResponse(context,userNumber);
                    // The follow-up request is posted on the looper of the thread running
                    // onReceive, 500 ms after the response.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            GBCodeSender.sendRequest(context,userNumber);
                        }
                    }, 500);
                }
            }else if(type==1){
                String gb_code=intent.getStringExtra("deviceid");
                Log.d("GBCodeRequestReceiver","gb_code="+gb_code);
                // Responses for any other number are dropped; equals is called on extraNumber, so
                // a null userNumber never matches.
                if(extraNumber!=null&&extraNumber.equals(userNumber)) {
                    if (gb_code!=null) {
                        boolean isLoggined = MediaManager.getConfig().loggedIn;
                        if (isLoggined) {
                            String oldGBcode = GotaSettings.getInstance().getGbCode();
                            Log.d("GBCodeRequestReceiver", "xyz---oldGBcode: " + oldGBcode);
                            // While logged in, the code is sent and stored only when it differs
                            // from the stored one, so repeated identical responses cause no
                            // resend.
                            if (oldGBcode == null || !gb_code.equals(oldGBcode)) {
                                Log.d("GBCodeRequestReceiver", "Logined start sendGBCode number=" + userNumber + " &gb_code=" + gb_code);
                                GotaSystem.getInstance().sendGBCode(userNumber, gb_code);
                                GotaSettings.getInstance().setStringSetting(47, gb_code);
                            }
                        }else {
                            GotaSettings.getInstance().setStringSetting(47, gb_code);
                            // While logged out, registered callbacks take the code instead of
                            // GotaSystem; the code is sent directly only when no callbacks exist.
                            if(callbacks != null && callbacks.size() > 0){
                                for (GBCodeCallback callback: callbacks){
                                    Log.e("GBCodeRequestReceiver", "xyz---onResponse: ");
                                    callback.onGBCodeReceived(gb_code);
                                }
                            }else {
                                Log.d("GBCodeRequestReceiver", "unLogined start sendGBCode number=" + userNumber + " &gb_code=" + gb_code);
                                GotaSystem.getInstance().sendGBCode(userNumber, gb_code);
                            }
                        }
                    }
                }
            }
        }
    }
}
