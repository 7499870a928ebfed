/*
 * Lazily created singleton that reads keys from the bundled assets/echat.ini file and checks the
 * SIM operator and the active network type. isPakistan ties these together: it reads the
 * isPakistan key, and only when that key is "true" does it require both a SIM from the fixed
 * operator code and an active mobile network. No field changes after construction, and every call
 * re-reads the asset and the system services.
 */
package com.cyvolio.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <p>说明：echat配置信息</p>
 */
public class EchatConfig {

    private static EchatConfig instance;
    private String tag = "EchatConfigInfo";
    // SIM 运营商代码（MCC+MNC）
    private String operatorCode = "41004";
    private String configFileName = "echat.ini";
    private int networkType = -1;

    public static EchatConfig getInstance() {
        if (instance == null) {
            synchronized (EchatConfig.class) {
                if (instance == null) {
                    instance = new EchatConfig();
                }
            }
        }
        return instance;
    }

    /**
     * 说明：读取写在 assets 里的 echat.ini 配置文件
     * @param context 上下文
     * @param key  要获取的键
     * @return 键对应的值
     */
    public String readAssetValue(Context context, String key) {
        Log.d(tag, "getValueFromAssets");
        AssetManager assetManage = context.getAssets();
        InputStream inputStream = null;
        Properties properties = new Properties();
        try {
            // The asset is opened and parsed on every call. If it is missing or unreadable, the
            // Properties stay empty and null is returned.
            inputStream = assetManage.open(configFileName);
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties.getProperty(key);
    }

    /**
     * 根据 echat.ini 中的 isPakistan 配置判断：
     * 为 true 时要求 SIM 属于指定运营商且当前为移动网络；为 false 时直接返回 true。
     * @return
     */
    public boolean isPakistan(Context context) {
        String isPakistanString = readAssetValue(context, "isPakistan");
        Log.d(tag, "isPakistan = " + isPakistanString);

        // "true" requires the operator SIM on mobile data and "false" always passes. Null, empty
        // or any other text such as "TRUE" returns false, because equals is case-sensitive.
        if (!TextUtils.isEmpty(isPakistanString)) {
            if (isPakistanString.equals("true")) {

                return (isOperatorSim(context) && getNetworkType(context) == 0);
            }else if (isPakistanString.equals("false")) {
                return true;
            }
        }
        return false;
    }

    public boolean isOperatorSim(Context context) {
        boolean result = false;
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String IMSI = telManager.getSubscriberId();
            Log.d(tag, "getProvider.IMSI:" + IMSI);
            // With no readable IMSI, the SIM operator is compared only when the SIM is ready. An
            // absent or unready SIM, or any exception, leaves the result false.
            if (IMSI == null) {
                if (TelephonyManager.SIM_STATE_READY == telManager.getSimState()) {
                    String operator = telManager.getSimOperator();
                    Log.d(tag, "getProvider.operator:" + operator);
                    result = operator != null && operator.equals(operatorCode);
                }
            } else {
                if (IMSI.startsWith(operatorCode)) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取当前网络类型
     */
    public int getNetworkType(Context context) {
        // Starts from -1 and keeps it when there is no active network or when its type is neither
        // mobile (0) nor Wi-Fi (1).
        int netType = networkType;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE) {
                netType = 0;
            } else if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = 1;
            }
            Log.d(tag, "netType = " + netType);
        }
        return netType;
    }



}
