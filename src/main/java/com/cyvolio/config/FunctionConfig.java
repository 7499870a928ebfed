/*
 * Answers feature switches and one numeric setting by reading static fields of the model
 * FunctionConfig; no instance state affects the answers, so every instance gives the same results.
 */
package com.cyvolio.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;


/**
 * Flags come from static com.cyvolio.config.model.FunctionConfig fields and only the exact string "1" enables one.
 */
public class FunctionConfig {
    private String tag = "FunctionConfigUtil";

    private Context context = null;

    public boolean isSupportMM() {
        // A null field compares as not equal, so an unset plain flag reads false.
        return TextUtils.equals(com.cyvolio.config.model.FunctionConfig.supportMM, "1");
    }

    public boolean isSupportDuplex() {
        return TextUtils.equals(com.cyvolio.config.model.FunctionConfig.supportDuplex, "1");
    }

    public boolean isUseLauncher() {
        return TextUtils.equals(com.cyvolio.config.model.FunctionConfig.useLauncher, "1");
    }

    public boolean isRequireToneVolumeLower() {
        return TextUtils.equals(com.cyvolio.config.model.FunctionConfig.requireToneVolumeLower, "1");
    }

    public boolean isSupportWriteAccount() {
        return TextUtils.equals(com.cyvolio.config.model.FunctionConfig.supportWriteAccount, "1");
    }

    public boolean isVoiceCallUseStreamMusic() {
        return TextUtils.equals(com.cyvolio.config.model.FunctionConfig.voiceCallUseStreamMusic, "1");
    }

    public int getRecordingSource() {
        // 7 is the fallback when recordingSource is null or not an integer, and the exception is
        // only logged; a value such as "1" yields 1.
        int recordSource = 7;
        try {
            recordSource = Integer.valueOf(com.cyvolio.config.model.FunctionConfig.recordingSource);
        } catch (Exception e) {
            Log.i(tag, e.toString());
        }
        return recordSource;
    }

    public boolean isAudioModeNotUseCommunication() {
        return TextUtils.equals(com.cyvolio.config.model.FunctionConfig.audioModeNotUseCommunication, "1");
    }

    public boolean isSupportOTA() {
        // Unlike the plain flags, OTA and MDS default to enabled: an empty or null field gives
        // true, "1" gives true and anything else, e.g. "0", gives false.
        if (TextUtils.isEmpty(com.cyvolio.config.model.FunctionConfig.supportOTA)) {
            return true;
        } else {
            return TextUtils.equals(com.cyvolio.config.model.FunctionConfig.supportOTA, "1");
        }

    }

    public boolean isSupportMDS() {
        if (TextUtils.isEmpty(com.cyvolio.config.model.FunctionConfig.supportMDS)) {
            return true;
        } else {
            return TextUtils.equals(com.cyvolio.config.model.FunctionConfig.supportMDS, "1");
        }

    }

    public boolean isPlayToneDelay() {
        // playToneDelay and showVirtualPTTKey default to off when empty; the empty check gives the
        // same result as the plain comparison, since an empty string never equals "1".
        if (TextUtils.isEmpty(com.cyvolio.config.model.FunctionConfig.playToneDelay)) {
            return false;
        } else {
            return TextUtils.equals(com.cyvolio.config.model.FunctionConfig.playToneDelay, "1");
        }
    }

    public boolean isShowVirtualPTTKey() {
        if (TextUtils.isEmpty(com.cyvolio.config.model.FunctionConfig.showVirtualPTTKey)) {
            return false;
        } else {
            return TextUtils.equals(com.cyvolio.config.model.FunctionConfig.showVirtualPTTKey, "1");
        }
    }
}
