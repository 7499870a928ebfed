/*
 * Reads fields of a FastKeyBean supplied by the caller: whether it is enabled, its numeric key
 * code and its name.
 */
package com.cyvolio.config;

import android.text.TextUtils;
import android.util.Log;

public class FastKeyConfig {
    private String tag = "FastKeyConfigUtil";

    public boolean isKeyEnabled(com.cyvolio.config.model.FastKeyConfigs.FastKeyBean fastKeyBean) {
        return TextUtils.equals(fastKeyBean.isBroadcastType,"1");
    }

    public int getKeyCode(com.cyvolio.config.model.FastKeyConfigs.FastKeyBean fastKeyBean) {
        Log.i(tag, "keycode=" + fastKeyBean.valueKeyCode);
        // -1 is returned when valueKeyCode is empty or not an integer, e.g. "abc" gives -1 and
        // "24" gives 24.
        int keycode = -1;
        if (!TextUtils.isEmpty(fastKeyBean.valueKeyCode)) {
            try {
                keycode = Integer.valueOf(fastKeyBean.valueKeyCode);
            } catch (Exception e) {
            }
        }
        return keycode;
    }

    public String getKeyName(com.cyvolio.config.model.FastKeyConfigs.FastKeyBean fastKeyBean) {
        return fastKeyBean.keyCode;
    }
}
