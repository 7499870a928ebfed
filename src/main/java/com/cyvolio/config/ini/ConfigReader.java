/*
 * Turns the parsed INI data held by the IniReader singleton into configuration objects that the
 * rest of the app reads through public static fields. Each read method first checks that the
 * IniReader has loaded a file. It then looks up fixed section and key names, logs each value, and
 * stores the result either as a new bean here or directly in FunctionConfig's static strings.
 * IniReader.loadFile must succeed before any read; otherwise nothing is assigned, and the bean
 * fields keep their previous value, which is null before the first successful read. Values stay
 * raw strings, with no parsing.
 */
package com.cyvolio.config.ini;

import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.config.model.DeviceConfigs;
import com.cyvolio.config.model.FastKeyConfigs;
import com.cyvolio.config.model.FunctionConfig;
import com.cyvolio.config.model.GpsConfigs;
import com.cyvolio.config.model.LedConfigs;
import com.cyvolio.config.model.OtaConfigs;
import com.cyvolio.config.model.PttConfigs;

public class ConfigReader {
    private String TAG = "ReadIniFile";
    /**
     * Set once in the constructor from IniReader.getInstance(), so every call here sees the same
     * sections that loadFile filled.
     */
    private IniReader reader = null;
    /**
     * volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a half-built object.
     */
    private static volatile ConfigReader instance = null;

    /**
     * Shared results: each field is replaced by a new object on every successful read and is null
     * before the first one.
     */
    public static DeviceConfigs.DeviceBean deviceBean = null;
    public static PttConfigs.PttBean pttBean = null;

    public static LedConfigs.LedBean ledBean = null;

    /**
     * One field per fast-key section; readFastKeyConfig picks the field by exact section name,
     * e.g. "FASTKEYSOS" fills fastKeySos.
     */
    public static FastKeyConfigs.FastKeyBean fastKeyGroup = null;
    public static FastKeyConfigs.FastKeyBean fastKeyGroupMember = null;
    public static FastKeyConfigs.FastKeyBean fastKeyHungupPrivate = null;
    public static FastKeyConfigs.FastKeyBean fastKeyMenu = null;
    public static FastKeyConfigs.FastKeyBean fastKeyAudioSilence = null;
    public static FastKeyConfigs.FastKeyBean fastKeyGroupUp = null;
    public static FastKeyConfigs.FastKeyBean fastKeyGroupDown = null;
    public static FastKeyConfigs.FastKeyBean fastKeySos = null;

    public static GpsConfigs.GpsBean gpsBean = null;
    public static OtaConfigs.OtaBean otaBean = null;


    /**
     * Private so instances come only from getInstance; it does not load any file, it only takes
     * the shared IniReader.
     */
    private ConfigReader() {
        reader = IniReader.getInstance();
    }

    /**
     * The unlocked first test skips the lock once the instance exists; the second test inside the
     * lock stops two threads that both saw null from creating two instances.
     */
    public static ConfigReader getInstance() {
        if (instance == null) {
            synchronized (ConfigReader.class){
                if (instance == null) {
                    instance = new ConfigReader();
                }
            }
        }
        return instance;
    }

    /**
     * Keys are matched with exact case, so the INI must use "keyOfKeyCode" but "valueOfKeycode". A
     * missing key or section gives null. A section name outside the eight below still has its keys
     * read and logged, but no field changes; a null section matches no branch for the same reason.
     */
    public void readFastKeyConfig(String section) {
        Log.i(TAG, "readFastKeyConfig");
        if (!reader.isLoaded()) {
            Log.i(TAG, "load ini file failed");
        } else {
            String receiverType = reader.getValue(section, "isBroadcastType", null);
            Log.i(TAG, "receiverType=" + receiverType);
            String broadcastName = reader.getValue(section, "BroadcastName", null);
            Log.i(TAG, "broadcastName=" + broadcastName);
            String keyOfKeyCode = reader.getValue(section, "keyOfKeyCode", null);
            Log.i(TAG, "keyOfKeyCode=" + keyOfKeyCode);
            String valueOfKeyCode = reader.getValue(section, "valueOfKeycode", null);
            Log.i(TAG, "valueOfKeyCode=" + valueOfKeyCode);
            if (TextUtils.equals(section, "FASTKEYGROUP")) {
                fastKeyGroup = new FastKeyConfigs.FastKeyBean(receiverType, broadcastName, keyOfKeyCode, valueOfKeyCode);
            } else if (TextUtils.equals(section, "FASTKEYGROUPMEMBER")) {
                fastKeyGroupMember = new FastKeyConfigs.FastKeyBean(receiverType, broadcastName, keyOfKeyCode, valueOfKeyCode);
            } else if (TextUtils.equals(section, "FASTKEYHUNGUPPRIVATE")) {
                fastKeyHungupPrivate = new FastKeyConfigs.FastKeyBean(receiverType, broadcastName, keyOfKeyCode, valueOfKeyCode);
            } else if (TextUtils.equals(section, "FASTKEYMENU")) {
                fastKeyMenu = new FastKeyConfigs.FastKeyBean(receiverType, broadcastName, keyOfKeyCode, valueOfKeyCode);
            } else if (TextUtils.equals(section, "FASTKEYAUDIOSILENCE")) {
                fastKeyAudioSilence = new FastKeyConfigs.FastKeyBean(receiverType, broadcastName, keyOfKeyCode, valueOfKeyCode);
            } else if (TextUtils.equals(section, "FASTKEYGROUPUP")) {
                fastKeyGroupUp = new FastKeyConfigs.FastKeyBean(receiverType, broadcastName, keyOfKeyCode, valueOfKeyCode);
            } else if (TextUtils.equals(section, "FASTKEYGROUPDOWN")) {
                fastKeyGroupDown = new FastKeyConfigs.FastKeyBean(receiverType, broadcastName, keyOfKeyCode, valueOfKeyCode);
            } else if (TextUtils.equals(section, "FASTKEYSOS")) {
                fastKeySos = new FastKeyConfigs.FastKeyBean(receiverType, broadcastName, keyOfKeyCode, valueOfKeyCode);
            }
        }

    }

    /**
     * Fixed order: device, PTT, function, GPS, LED, OTA, then the eight fast-key sections. The
     * early return leaves every field untouched after a failed load; each sub-reader still checks
     * isLoaded so it can be called alone.
     */
    public void readAllConfigs() {
        if (!reader.isLoaded()) {
            Log.i(TAG, "ini file load failed,readConfig return");
            return;
        }
        readDeviceConfig();
        readPttConfig();
        readFunctionConfig();
        readGpsConfig();
        readLedConfig();
        readOtaConfig();
        readFastKeyConfig("FASTKEYGROUP");
        readFastKeyConfig("FASTKEYGROUPMEMBER");
        readFastKeyConfig("FASTKEYHUNGUPPRIVATE");
        readFastKeyConfig("FASTKEYMENU");
        readFastKeyConfig("FASTKEYAUDIOSILENCE");
        readFastKeyConfig("FASTKEYGROUPUP");
        readFastKeyConfig("FASTKEYGROUPDOWN");
        readFastKeyConfig("FASTKEYSOS");
    }

    /**
     * All three keys default to "1", so even without a DeviceInfo section deviceBean is created
     * with every flag "1".
     */
    public void readDeviceConfig() {
        Log.i(TAG, "readDeviceConfig");
        if (!reader.isLoaded()) {
            Log.i(TAG, "load ini file failed");
        } else {
            String canInput = reader.getValue("DeviceInfo", "supportInputMethod", "1");
            Log.i(TAG, "canInput=" + canInput);
            // The lookup uses the exact key "FoucsCanRemovedLR"; any other spelling falls back to
            // "1".
            String rightLeft = reader.getValue("DeviceInfo","FoucsCanRemovedLR","1");
            Log.i(TAG, "foucsCanRemoveLR=" + rightLeft);
            String isTouch = reader.getValue("DeviceInfo","isTouchDevice","1");
            Log.i(TAG, "foucsCanRemoveLR=" + rightLeft);
            deviceBean = new DeviceConfigs.DeviceBean(canInput, rightLeft,isTouch);

        }
    }

    /**
     * No defaults here: each missing key becomes null, and an absent PTT section still creates
     * pttBean with all six values null.
     */
    public void readPttConfig() {
        Log.i(TAG, "readPTTConfig");
        if (!reader.isLoaded()) {
            Log.i(TAG, "load ini file failed");
        } else {

            String pttadownAction = reader.getValue("PTT", "DownBroadcastName", null);
            Log.i(TAG, "pttadownAction=" + pttadownAction);
            String pttupAction = reader.getValue("PTT", "UpBroadcastName", null);
            Log.i(TAG, "pttupAction=" + pttupAction);
            String isKeyEventMethod = reader.getValue("PTT", "isKeyEventMethod", null);
            Log.i(TAG, "isKeyEventMethod=" + isKeyEventMethod);
            String valueOfKeycode = reader.getValue("PTT", "valueOfKeycode", null);
            Log.i(TAG, "valueOfkeycode=" + valueOfKeycode);
            String keyOfKeycode = reader.getValue("PTT", "keyOfKeyCode", null);
            Log.i(TAG, "keyofKeycode=" + keyOfKeycode);
            String keyOfKeyAction = reader.getValue("PTT", "keyOfkeyAction", null);
            Log.i(TAG, "keyofkeyAction=" + keyOfKeyAction);
            // Argument order differs from read order: keyOfKeycode goes before valueOfKeycode, and
            // keyOfKeyAction comes last.
            pttBean = new PttConfigs.PttBean(pttadownAction,pttupAction,isKeyEventMethod,keyOfKeycode,valueOfKeycode,keyOfKeyAction);
        }
    }

    /**
     * Missing entries become null. actions, actionl, acitionstoi and actionltoi hold the speak,
     * listen, speak-to-idle and listen-to-idle names, in the LedBean constructor's order.
     */
    public void readLedConfig(){
        Log.i(TAG, "readLEDConfig");
        if (!reader.isLoaded()) {
            Log.i(TAG, "load ini file failed");
        } else {
            String actions = reader.getValue("LED", "speakLedBroadcastName", null);
            Log.i(TAG, "speakAction=" + actions);
            String actionl = reader.getValue("LED", "listenLedBroadcastName", null);
            Log.i(TAG, "listenAction=" + actionl);
            String acitionstoi = reader.getValue("LED", "speakToIdleLedBroadcastName", null);
            Log.i(TAG, "speakToidleAction=" + acitionstoi);
            String actionltoi = reader.getValue("LED", "listenToIdleLedBroadcastName", null);
            Log.i(TAG, "listenToidleAction=" + actionltoi);
            String keyvalue0 = reader.getValue("LED", "colorKeyValue", null);
            Log.i(TAG, "colorKeyvalue=" + keyvalue0);
            String keyvalue1 = reader.getValue("LED", "switchKeyValue", null);
            Log.i(TAG, "switcheyvalue=" + keyvalue1);
            ledBean = new LedConfigs.LedBean(actions, actionl, acitionstoi, actionltoi, keyvalue0, keyvalue1);
        }
    }

    /**
     * Missing entries become null. keyOfGM holds the ValueOfGpsMode entry and keyofgf holds
     * ValueOfGpsType; by position they land in the bean's value fields.
     */
    public void readGpsConfig(){
        Log.i(TAG, "readGPSConfig");
        if (!reader.isLoaded()) {
            Log.i(TAG, "load ini file failed");
        } else {
            String actionOn = reader.getValue("GPS", "GpsOnBroadcastName", null);
            Log.i(TAG, "onAction=" + actionOn);
            String actionf = reader.getValue("GPS", "GpsOffBroadcastName", null);
            Log.i(TAG, "offAction=" + actionf);
            String gpsMode = reader.getValue("GPS", "KeyOfGpsMode", null);
            Log.i(TAG, "keyOfGPSMode=" + gpsMode);
            String keyOfGM = reader.getValue("GPS", "ValueOfGpsMode", null);
            Log.i(TAG, "valueOfGPSMode=" + keyOfGM);
            String gpsType = reader.getValue("GPS", "KeyOfGpsType", null);
            Log.i(TAG, "keyOfGPSType=" + gpsType);
            String keyofgf = reader.getValue("GPS", "ValueOfGpsType", null);
            Log.i(TAG, "valueOfGPSType=" + keyofgf);
            gpsBean = new GpsConfigs.GpsBean(actionOn, actionf, gpsMode, keyOfGM, gpsType, keyofgf);
        }
    }

    /**
     * Only isStandardInterface has a default ("1"); the other three become null when absent.
     */
    public void readOtaConfig() {
        Log.i(TAG, "readOTAConfig");
        if (!reader.isLoaded()) {
            Log.i(TAG, "load ini file failed");
        } else {
            String isNormalInterface = reader.getValue("OTA", "isStandardInterface", "1");
            Log.i(TAG, "isNoramalInterface=" + isNormalInterface);
            String installAction = reader.getValue("OTA", "inStallAPKBroadCastName", null);
            Log.i(TAG, "installAction=" + installAction);
            String keyOfPkgName = reader.getValue("OTA", "KeyOfPkgName", null);
            Log.i(TAG, "keyOfPkgName=" + keyOfPkgName);
            String keyOfPkgPath = reader.getValue("OTA", "KeyOfPkgPath", null);
            Log.i(TAG, "keyOfPkgPath=" + keyOfPkgPath);
            // The constructor takes the path before the name, so keyOfPkgPath is passed third and
            // keyOfPkgName fourth, the reverse of the read order.
            otaBean = new OtaConfigs.OtaBean(isNormalInterface, installAction, keyOfPkgPath, keyOfPkgName);
        }
    }

    /**
     * 将定义的函数封装为静态量.
     */
    public void readFunctionConfig() {
        // This writes straight into FunctionConfig's static strings rather than building a bean.
        // Every default equals that field's initial value, so a missing key or FUNCTION section
        // resets the field to its initial value, even after an earlier read set it otherwise.
        Log.i(TAG, "readFunctionConfig");
        if (!reader.isLoaded()) {
            Log.i(TAG, "load ini file failed");
        } else {
            String mm = reader.getValue("FUNCTION", "isSupportMM", "1");
            Log.i(TAG, "isSupportMM=" + mm);
            FunctionConfig.supportMM = mm;
            String duplex = reader.getValue("FUNCTION", "isSupportDuplex", "1");
            Log.i(TAG, "isSupportDuplex=" + duplex);
            FunctionConfig.supportDuplex = duplex;
            String launcher = reader.getValue("FUNCTION", "isUseLauncher", "0");
            Log.i(TAG, "isUseLauncher=" + launcher);
            FunctionConfig.useLauncher = launcher;
            String ToneVolume = reader.getValue("FUNCTION", "isRequireToneVolumeLower", "0");
            Log.i(TAG, "isRequireToneVolumeLower=" + ToneVolume);
            FunctionConfig.requireToneVolumeLower = ToneVolume;
            String writeAccount = reader.getValue("FUNCTION", "isSupportWriteAccount", "0");
            Log.i(TAG, "isSupportWriteAccount=" + writeAccount);
            FunctionConfig.supportWriteAccount = writeAccount;
            String voiceCallUseStreamMusic = reader.getValue("FUNCTION", "voiceCallUseStreamMusic", "0");
            Log.i(TAG, "voiceCallUseStreamMusic=" + voiceCallUseStreamMusic);
            FunctionConfig.voiceCallUseStreamMusic = voiceCallUseStreamMusic;
            // Stored as read; the string is not turned into a number here.
            String recordingSource = reader.getValue("FUNCTION", "RecordingSource", "7");
            Log.i(TAG, "recordingSource=" + recordingSource);
            FunctionConfig.recordingSource = recordingSource;
            // The key is looked up as "audioModeNotUseComunication" exactly; other spellings give
            // "0".
            String audioModeNotUseCommunication = reader.getValue("FUNCTION", "audioModeNotUseComunication", "0");
            Log.i(TAG, "audioModeNotUseComunication=" + audioModeNotUseCommunication);
            FunctionConfig.audioModeNotUseCommunication = audioModeNotUseCommunication;
            String ota = reader.getValue("FUNCTION", "isSupportOTA", "1");
            Log.i(TAG, "isSupportOTA=" + ota);
            FunctionConfig.supportOTA = ota;
            String mds = reader.getValue("FUNCTION", "isSupportMDS", "1");
            Log.i(TAG, "isSupportMDS=" + mds);
            FunctionConfig.supportMDS = mds;
            String playToneDelay = reader.getValue("FUNCTION", "isPlayToneDelay", "0");
            Log.i(TAG, "isPlayToneDelay=" + playToneDelay);
            FunctionConfig.playToneDelay = playToneDelay;
            String showVirtualPttKey = reader.getValue("FUNCTION", "isShowVirtualPTTKey", "1");
            Log.i(TAG, "isShowVPTTKey=" + showVirtualPttKey);
            FunctionConfig.showVirtualPTTKey = showVirtualPttKey;
        }
    }
}
