package com.minotia.map;

import android.util.Log;

import b.aa;
import b.ab;
import b.e;
import b.f;
import b.u;
import b.w;
import b.z;

import com.google.gson.Gson;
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

    private w httpClient;

    private GotaSettings configProvider = GotaSettings.getInstance();

    private static UserLocationManager instance;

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
        aa body = aa.create(u.a("application/json; charset=utf-8"), request.toString());

        String url = buildUrl();
        z httpRequest = new z.a_2().a(url).a(body).b("Content-Type", "application/json").b("Accept", "application/json").b();

        // send request
        e call = httpClient.a(httpRequest);

        call.a(new ResponseCallback(callback));
    }

    private String buildUrl() {
        String host = configProvider.getMdsServerIp();
        SettingsStore store = SettingsStore.getInstance(MinotiaApp.getGlobalContext());
        int port = store.getInt("MDSHttpPort", 8081);
        String url = String.format(Locale.US, "http://%s:%d/mdcs/UeLocationInfo/querylatestloction.do", host, port);
        Log.d(TAG, "get locationURl= " + url);
        return url;
    }

    private void initClient() {
        httpClient = new w.a_2().a(60L, TimeUnit.SECONDS).c(60L, TimeUnit.SECONDS)
                .b(60L, TimeUnit.SECONDS)
                .a();
    }

    private static class ResponseCallback implements f {
        UeLocationCallback callback;

        public ResponseCallback(UeLocationCallback callback) {
            this.callback = callback;
        }
        @Override
        public void onFailure(e call, IOException exception) {
            if (callback != null) {
                callback.onError(-1, exception);
            }

        }

        @Override
        public void onResponse(e call, ab response) throws IOException {
            if (response.c()) {
                String content = response.g().e();
                Log.d(TAG, "content: " + content);

                Gson gson = new Gson();
                UeLocationRsp uelResponse = gson.fromJson(content, new TypeToken<UeLocationRsp>() {
                }.getType());

                if (callback != null)
                    callback.onSuccess(uelResponse);

            } else {
                Log.d(TAG, "response.code(): " + response.b());
                if (callback != null)
                    callback.onError(response.b(), new Exception(response.d()));
            }
        }

    }

    public void requestLocation(String cimsi, UeLocationCallback callback) {
        sendRequest(UeLocationReq.get(cimsi), callback);
    }

    public void requestLocations(List<String> userIds, UeLocationCallback callback) {
        sendRequest(UeLocationReq.get(userIds), callback);
    }

}
