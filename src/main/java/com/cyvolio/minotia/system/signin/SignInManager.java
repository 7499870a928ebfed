/*
 * Handles sign-in replies. handleMessage decodes the body with ReportCodec and splits its text
 * into user, result and time. It then passes result and time to every registered listener on the
 * main thread. It also saves a SignInInfo that holds them together with the position last given to
 * setPosition. Listeners are kept in a Vector without duplicates, and callers add and remove them.
 */
package com.cyvolio.minotia.system.signin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyvolio.minotia.dataprovider.SignInRecordHelper;
import com.cyvolio.minotia.system.location.ReportCodec;

import java.util.Vector;

/**
 * 签到管理
 */
public class SignInManager {

    private static volatile SignInManager instance;
    /**
     * A Vector, so each single add, remove and contains call is synchronized.
     */
    private Vector<SignInListener> listeners;
    private Handler handler;
    // the position the last sign-in was sent with, stored with the server's answer
    private Double latitude;
    private Double longitude;

    private SignInManager() {
        listeners = new Vector<>();
        // Bound to the main looper, so listener callbacks run on the UI thread whichever thread
        // calls handleMessage.
        handler = new Handler(Looper.getMainLooper());
    }

    public static SignInManager getInstance() {
        if (instance == null) {
            synchronized (SignInManager.class) {
                if (instance == null) {
                    instance = new SignInManager();
                }
            }
        }
        return instance;
    }

    /**
     * 存储
     */
    private void saveSignIn(String msgId, String user, int result, long time) {
        SignInInfo info = new SignInInfo();
        info.setDate(time);
        info.setMsgId(msgId);
        info.setResult(result);
        info.setUser(user);
        info.setLatitude(latitude);
        info.setLongitude(longitude);

        SignInRecordHelper.getInstance().insertRecord(info);
    }

    public void notifyListeners(int result, long punchTime) {
        // Posting returns at once, so the callbacks run later on the main thread, not within
        // handleMessage.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SignInListener listener : listeners) {
                    listener.onSignInResult(result, punchTime);
                }
            }
        });
    }

    public void setPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void addListener(SignInListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 解析的消息类型以及内容
     */
    public void handleMessage(byte[] body) {
        short msgID = ReportCodec.readSequence(body);
        Log.d("SignInManager", "parse msgid=" + msgID);
        Log.d("SignInManager", " GpsXmlOpt.GPS_MSG_ID=" + ReportCodec.sequence);
        short msgLen = ReportCodec.readLength(body);
        Log.d("SignInManager", "parse len=" + msgLen);
        String content = ReportCodec.extractString(body, msgLen - 5);
        Log.d("SignInManager", " parse content = " + content);

        //格式："CALLING_MDN";RESULT;TIME
        String[] bodyText;
        // A body text of "u1;0;42" gives user u1, result 0 and time 42; fewer than three fields,
        // or a result or time that is not numeric, throws here, before any listener is notified or
        // any record saved.
        bodyText = content.split(";");
        int ret = Integer.parseInt(bodyText[1]);
        long punchTime = Long.valueOf(bodyText[2]);

        String number = bodyText[0];
        Log.d("SignInManager", " parse punch ret = "+ret);
        Log.d("SignInManager", "parse punch time=" + punchTime);
        notifyListeners(ret, punchTime);

        // The message sequence number read from the body becomes the record's msgid.
        saveSignIn(String.valueOf(msgID), number, ret, punchTime);
    }

    public void removeListener(SignInListener listener) {
        listeners.remove(listener);
    }

}
