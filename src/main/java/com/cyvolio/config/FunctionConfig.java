package com.cyvolio.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.config.model.FunctionBean;

/**
 * Flags come from static FunctionBean fields and only the exact string "1" enables one.
 */
public class FunctionConfig {
    private String tag = "FunctionConfigUtil";

    private Context context = null;

    public boolean isSupportMM() {
        return TextUtils.equals(FunctionBean.supportMM, "1");
    }

    public boolean isSupportDuplex() {
        return TextUtils.equals(FunctionBean.supportDuplex, "1");
    }

    public boolean isUseLauncher() {
        return TextUtils.equals(FunctionBean.useLauncher, "1");
    }

    public boolean isRequireToneVolumeLower() {
        return TextUtils.equals(FunctionBean.requireToneVolumeLower, "1");
    }

    public boolean isSupportWriteAccount() {
        return TextUtils.equals(FunctionBean.supportWriteAccount, "1");
    }

    public boolean isVoiceCallUseStreamMusic() {
        return TextUtils.equals(FunctionBean.voiceCallUseStreamMusic, "1");
    }

    public int getRecordingSource() {
        // Stays 7 when recordingSource is null, empty or not an integer; the failure is only
        // logged.
        int recordSource = 7;
        try {
            recordSource = Integer.valueOf(FunctionBean.recordingSource);
        } catch (Exception e) {
            Log.i(tag, e.toString());
        }
        return recordSource;
    }

    public boolean isAudioModeNotUseCommunication() {
        return TextUtils.equals(FunctionBean.audioModeNotUseCommunication, "1");
    }

    /**
     * An unset value means enabled here and in isSupportMDS, unlike the plain "1" checks, where
     * unset means disabled.
     */
    public boolean isSupportOTA() {
        if (TextUtils.isEmpty(FunctionBean.supportOTA)) {
            return true;
        } else {
            return TextUtils.equals(FunctionBean.supportOTA, "1");
        }

    }

    public boolean isSupportMDS() {
        if (TextUtils.isEmpty(FunctionBean.supportMDS)) {
            return true;
        } else {
            return TextUtils.equals(FunctionBean.supportMDS, "1");
        }

    }

    /**
     * Gives the same result as a plain "1" check, since empty already reads as disabled.
     */
    public boolean isPlayToneDelay() {
        if (TextUtils.isEmpty(FunctionBean.playToneDelay)) {
            return false;
        } else {
            return TextUtils.equals(FunctionBean.playToneDelay, "1");
        }
    }

    public boolean isShowVirtualPTTKey() {
        if (TextUtils.isEmpty(FunctionBean.showVirtualPTTKey)) {
            return false;
        } else {
            return TextUtils.equals(FunctionBean.showVirtualPTTKey, "1");
        }
    }
}
