/*
 * A single shared client that posts location queries as JSON to an HTTP endpoint built from the
 * configured server address and port. requestLocation and requestLocations build a UeLocationReq
 * and pass it to sendRequest. OkHttp enqueues the call, so the UeLocationCallback runs on an
 * OkHttp worker thread, not the caller's thread. Network failures and unparseable bodies report
 * -1, and other unsuccessful replies report the HTTP status code.
 */
package com.minotia.map;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.minotia.MinotiaApp;
import com.minotia.map.vo.UeLocationReq;
import com.minotia.map.vo.UeLocationRsp;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.GotaSettings;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class UserLocationManager {
    private static final String TAG = "UserLocationManager";

    private OkHttpClient httpClient;

    private GotaSettings configProvider = GotaSettings.getInstance();

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile UserLocationManager instance;

    private UserLocationManager() {
        initClient();
    }

    public static UserLocationManager getInstance() {
        if (instance == null) {
            synchronized (UserLocationManager.class) {
                if (instance == null) {
                    instance = new UserLocationManager();
                }
            }
        }

        return instance;
    }

    private void sendRequest(UeLocationReq request, UeLocationCallback callback) {
        Log.d(TAG, request.toString());
        // The body is request.toString(), so UeLocationReq's toString must produce the JSON the
        // server expects.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), request.toString());

        String url = buildUrl();
        Request httpRequest = new Request.Builder().url(url).post(body).header("Content-Type", "application/json").header("Accept", "application/json").build();

        // send request
        Call call = httpClient.newCall(httpRequest);

        call.enqueue(new ResponseCallback(callback));
    }

    private String buildUrl() {
        // Both values are read on every request, so settings changes apply without recreating the
        // client. The port defaults to 8081 when MDSHttpPort is unset. Locale.US keeps the port
        // digits ASCII.
        String host = configProvider.getMdsServerIp();
        SettingsStore store = SettingsStore.getInstance(MinotiaApp.getGlobalContext());
        int port = store.getInt("MDSHttpPort", 8081);
        String url = String.format(Locale.US, "http://%s:%d/mdcs/UeLocationInfo/querylatestloction.do", host, port);
        Log.d(TAG, "get locationURl= " + url);
        return url;
    }

    private void initClient() {
        // Connect, write and read each allow up to 60 seconds before OkHttp fails the call through
        // onFailure.
        httpClient = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Static, so it keeps only the caller's callback and no reference to the manager.
     */
    private static class ResponseCallback implements Callback {
        UeLocationCallback callback;

        public ResponseCallback(UeLocationCallback callback) {
            this.callback = callback;
        }
        @Override
        public void onFailure(Call call, IOException exception) {
            if (callback != null) {
                // -1 separates transport failures from HTTP status codes.
                callback.onError(-1, exception);
            }

        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                // string() reads the whole body and closes it, so the response needs no separate
                // close on this path.
                String content = response.body().string();
                Log.d(TAG, "content: " + content);

                Gson gson = new Gson();
                UeLocationRsp uelResponse;
                try {
                    uelResponse = gson.fromJson(content, new TypeToken<UeLocationRsp>() {
                    }.getType());
                } catch (JsonParseException e) {
                    // A body that is not valid JSON for UeLocationRsp is reported like a network
                    // failure, with code -1.
                    if (callback != null)
                        callback.onError(-1, e);
                    return;
                }

                if (callback != null)
                    callback.onSuccess(uelResponse);

            } else {
                Log.d(TAG, "response.code(): " + response.code());
                // Closed before reporting, since this path never reads the body.
                response.close();
                if (callback != null)
                    callback.onError(response.code(), new Exception(response.message()));
            }
        }

    }

    /**
     * Queries a single user by cimsi.
     */
    public void requestLocation(String cimsi, UeLocationCallback callback) {
        sendRequest(UeLocationReq.get(cimsi), callback);
    }

    /**
     * Queries many users in one request.
     */
    public void requestLocations(List<String> userIds, UeLocationCallback callback) {
        sendRequest(UeLocationReq.get(userIds), callback);
    }

}
