/*
 * Drives indicator LEDs by broadcasting actions held in ConfigReader.ledBean. Each turn method
 * picks an action and one ':'-separated field of colorKeyValue as the value, then sendLedBroadcast
 * attaches that value and an on/off flag as extras described by colorKeyValue and switchKeyValue.
 * colorKeyValue therefore holds both the extra's key and type ("key;type:...") and the per-state
 * values after them.
 */
package com.cyvolio.config;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cyvolio.config.ini.ConfigReader;

public class LedConfig {
    private String tag = "LEDConfigUtil";
    private Context context = null;

    public LedConfig(Context context) {
        this.context = context;
    }

    /**
     * Each field getter splits on ':' and indexes directly; a string with too few parts throws
     * ArrayIndexOutOfBoundsException, which nothing here catches.
     */
    private String getFirstField(String str) {
        String[] paramsArray = str.split(":");
        return paramsArray[0];
    }

    private String getSecondField(String str) {
        String[] paramsArray = str.split(":");
        return paramsArray[1];
    }

    private String getThirdField(String str){
        String[] paramsArray = str.split(":");
        return paramsArray[2];
    }

    private String getFourthField(String str){
        String[] paramsArray = str.split(":");
        return paramsArray[3];
    }

    /**
     * Sends the LED action. The value and the on/off flag are attached as extras whose
     * key and data type ("s", "i" or boolean) are taken from the "key;type" extra specs.
     */
    private void sendLedBroadcast(String action, String mValue,boolean flag) {
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            String valueExtraSpec = ConfigReader.ledBean.colorKeyValue;
            if (!TextUtils.isEmpty(valueExtraSpec)) {
                // For colorKeyValue "k;i:5:6:0", key is "k", valueStr is "i:5:6:0" and the type is
                // "i", so the value goes through Integer.valueOf; any type other than "s" takes
                // that integer path, and a spec with no ';' makes indexOf return -1 so substring
                // throws.
                int firstIndex = valueExtraSpec.indexOf(';');
                String key = valueExtraSpec.substring(0, firstIndex);
                String valueStr = valueExtraSpec.substring(firstIndex + 1);
                String datType = getFirstField(valueStr);
                if (TextUtils.equals(datType, "s")) {
                    intent.putExtra(key, mValue);
                } else {
                    intent.putExtra(key, Integer.valueOf(mValue));
                }
            }
            String flagExtraSpec = ConfigReader.ledBean.switchKeyValue;
            if (!TextUtils.isEmpty(flagExtraSpec)) {
                // Unlike the value spec, everything after ';' is the type here, e.g. "sw;i" sends
                // 1 or 0, while "sw;b" or any other type sends a boolean.
                int firstIndex = flagExtraSpec.indexOf(';');
                String key = flagExtraSpec.substring(0, firstIndex);
                String valueStr = flagExtraSpec.substring(firstIndex + 1);
                String datType = valueStr;
                if (TextUtils.equals(datType, "s")) {
                    intent.putExtra(key, flag?"1":"0");
                } else if(TextUtils.equals(datType, "i")){
                    intent.putExtra(key, flag?1:0);
                }else{
                    intent.putExtra(key, flag);
                }
            }
            context.sendBroadcast(intent);
        }
    }

    public void turnOnLed1() {
        // Nothing happens if ledBean is null. With colorKeyValue "k;i:5:6:0", LED1 on sends 5 and
        // LED2 on sends 6.
        if(ConfigReader.ledBean!=null){
            String action = ConfigReader.ledBean.speakAction;
            String mValue = ConfigReader.ledBean.colorKeyValue;
            // If colorKeyValue is empty, mValue stays empty and sendLedBroadcast skips the value
            // extra, so only the flag extra can be attached.
            if (!TextUtils.isEmpty(mValue)) {
                mValue = getSecondField(mValue);
            }
            sendLedBroadcast(action, mValue,true);
        }
    }

    public void turnOnLed2() {
        if(ConfigReader.ledBean!=null){

            String action = ConfigReader.ledBean.listenAction;
            String mValue = ConfigReader.ledBean.colorKeyValue;
            if (!TextUtils.isEmpty(mValue)) {
                mValue = getThirdField(mValue);
            }
            sendLedBroadcast(action, mValue,true);
        }
    }

    public void turnOffLed1() {
        if(ConfigReader.ledBean!=null){
            String action = ConfigReader.ledBean.speakToIdleAction;
            String mValue = ConfigReader.ledBean.colorKeyValue;
            if (!TextUtils.isEmpty(mValue)) {
                mValue = getFourthField(mValue);
            }
            sendLedBroadcast(action, mValue,false);
        }
    }

    public void turnOffLed2() {
        if(ConfigReader.ledBean!=null){
            String action = ConfigReader.ledBean.listenToIdleAction;
            // Both off methods take the fourth field, so with "k;i:5:6:0" switching off either LED
            // sends 0.
            String mValue = ConfigReader.ledBean.colorKeyValue;
            if (!TextUtils.isEmpty(mValue)) {
                mValue = getFourthField(mValue);
            }
            sendLedBroadcast(action, mValue,false);
        }
    }

}
