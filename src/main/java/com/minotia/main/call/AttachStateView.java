/*
 * Shows a status banner for the attach state, fed by RegistController through the AttachCallback
 * that the XML constructor registers. A failure picks its message from a CallRecordRegistry lookup
 * keyed by the failure flags, or falls back to a generic one, and shows the banner only when
 * showAlways is set. A success hides the banner, may start the call service and prunes old sign-in
 * records on a new thread. mAttached and showAlways together decide visibility: the banner shows
 * only while not attached and showAlways is true.
 */
package com.minotia.main.call;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.RegistController;
import com.minotia.video.MdsAppHelper;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.PubDefine;
import com.cyvolio.minotia.dataprovider.SignInRecordHelper;

public class AttachStateView extends LinearLayout implements RegistController.AttachCallback {
    private TextView statusText = null;
    private Context context = null;
    private boolean showAlways = false;
    private boolean mAttached = false;

    /**
     * Unlike the XML constructor, this one inflates no layout, leaves context null and registers
     * no callback, so a view built this way receives no attach events.
     */
    public AttachStateView(Context context) {
        super(context);
    }

    public AttachStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Variant A devices get their own layout; initAttentionText looks up attention_text in
        // whichever one is inflated here.
        if (DeviceInfo.getInstance().isVariantA()) {
            inflater.inflate(R.layout.attach_state_view_x3, this, true);
        } else {
            inflater.inflate(R.layout.attach_state_view, this, true);
        }
        RegistController.getInstance().addCallback(this);
    }

    /**
     * Sets the starting text once the children exist. On feature-E devices whose user data has not
     * been read, it shows the no-account message instead of attach_failed.
     */
    private void initAttentionText() {
        statusText = (TextView) findViewById(R.id.attention_text);
        if (DeviceInfo.getInstance().isFeatureE() && !MinotiaApp.bReadUser) {
            Log.d("AttachStateView", "isAdaptationDevice: bReadUser is false ");
            statusText.setText(R.string.no_account_info);
            return;
        }
        statusText.setText(R.string.attach_failed);
    }

    /**
     * Visible only when showAlways is true and the view is not attached; an attached view is
     * always GONE.
     */
    public void setShowAlways(boolean visible, int type) {
        showAlways = visible;
        Log.d("AttachStateView", "setShowAlways(): mAttached = " + mAttached);
        if (!mAttached) {
            if (showAlways) {
                setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Returns true on every path. Registry text is used only when flagB is nonzero and the lookup
     * yields a record whose resource gives non-empty text; every other case shows attach_failed. A
     * false showAlways leaves the current visibility as it is rather than hiding the banner.
     */
    @Override
    public boolean onAttachFailed(PubDefine.Flags attachFlags) {
        String causeDescription;
        mAttached = false;
        CallRecordRegistry.CallRecord cause = null;
        if (attachFlags.flagB != 0) {
            cause = CallRecordRegistry.getInstance().findRecord(
                    attachFlags.flagC, attachFlags.flagB);
            causeDescription = null;
            if (cause != null) {
                Log.d("AttachStateView", "onAttachFailed(): causeItem != null");
                // A nonzero flags field wins as the string resource: flags 0 with priority P uses
                // P, while a nonzero flags F uses F whatever the priority.
                int resId = cause.flags == 0 ? cause.priority : cause.flags;
                causeDescription = context.getString(resId);
                Log.d("AttachStateView", "onAttachFailed(): causetext = " + causeDescription);
            }
            if (!TextUtils.isEmpty(causeDescription)) {
                statusText.setText(causeDescription);
            } else {
                statusText.setText(R.string.attach_failed);
            }
        } else {
            statusText.setText(R.string.attach_failed);
        }
        Log.d("AttachStateView", "onAttachFailed(): mIsShowAlways  =  " + showAlways);
        if (showAlways) {
            setVisibility(VISIBLE);
        }
        return true;
    }

    /**
     * Marking attached before hiding means later setShowAlways or setAttach calls keep the banner
     * hidden.
     */
    @Override
    public void onAttachSuccess() {
        Log.d("AttachStateView", "onAttachSuccess()");
        mAttached = true;
        setVisibility(GONE);
        // The MDCS info is saved before the call service starts, and both happen only when the MDS
        // app is installed or the device has feature O.
        if (MdsAppHelper.isMdsInstalled() || DeviceInfo.getInstance().isFeatureO()) {
            MinotiaApp.getInstance().saveMDCSInfoForMDS();
            MdsAppHelper.startGotaCallService();
        }
        // Each success starts a fresh thread, so the deletion of sign-in records older than seven
        // days stays off the calling thread.
        new Thread(new ClearSignTask()).start();
    }

    private class ClearSignTask implements Runnable {
        @Override
        public void run() {
            Log.i("AttachStateView", "start clear sign records....");
            SignInRecordHelper.getInstance().deleteRecordsBeforeDays(7);
        }
    }

    /**
     * initAttentionText must run after super so that the inflated children can be found.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initAttentionText();
    }

    /**
     * Acts only when the value changes, so repeating the current state leaves visibility
     * untouched; on a change it applies the same rule as setShowAlways.
     */
    public void setAttach(boolean attach) {
        Log.d("AttachStateView", "setAttach(): mAttached = " + mAttached);
        if (mAttached != attach) {
            mAttached = attach;
            if (!mAttached) {
                if (showAlways) {
                    setVisibility(VISIBLE);
                } else {
                    setVisibility(GONE);
                }
            } else {
                setVisibility(GONE);
            }
        }
    }
}
