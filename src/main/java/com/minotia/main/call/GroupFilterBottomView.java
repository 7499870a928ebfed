/*
 * A bottom bar view with cancel and temporary-PTT buttons that reports clicks to a
 * CallTempCallback set by its owner. The layout is inflated into the view in the constructor, and
 * onFinishInflate binds both buttons to onClick. The temp-PTT button calls onTempPtt only when the
 * current LTE call is not already a temporary one; otherwise it shows a toast.
 */
package com.minotia.main.call;

import android.content.Context;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.cyvolio.model.CallRecord2;

public class GroupFilterBottomView extends RelativeLayout implements
        View.OnClickListener {
    private CallTempCallback callback;
    private Context context;
    private View contentView;
    private TextView cancelView;
    private TextView tempPttView;
    private PowerManager.WakeLock wakeLock;

    public GroupFilterBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.call_temp_view, this, true);
        wakeLock = ((PowerManager) this.context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "call");
    }

    public void setTempCallback(CallTempCallback callback) {
        this.callback = callback;
    }

    private void log(String msg) {
        Log.d("GroupFilterBottomView", msg);
    }

    /**
     * Returns false when there is no GotaSystem or no current call info. Only callMode 4 counts as
     * a temporary call.
     */
    private boolean isTempCall() {
        if (MinotiaApp.getGotaSystem() == null) {
            return false;
        }

        CallRecord2 callInfo = (CallRecord2) MinotiaApp.getGotaSystem().getLTECurrentCallInfo();
        if (callInfo == null) {
            return false;
        }

        return callInfo.callMode == 4;
    }

    /**
     * Clicks are dropped without feedback until setTempCallback has supplied a callback. Ids other
     * than the two buttons are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call_temp_image: {
                log("start temp ptt ");
                if (!isTempCall()) { // 用户不在临时组里面
                    if (callback != null) {
                        callback.onTempPtt();
                    }
                } else {
                    Toast.makeText(context, R.string.pttcall_lte_temp, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.cancle_image: {
                log("cancle selected");
                if (callback != null) {
                    callback.onCancel();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Both buttons are looked up in contentView, the layout the constructor merged into this view,
     * and both share this view as their click listener.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        log("onFinishInflate");
        cancelView = (TextView) contentView.findViewById(R.id.cancle_image);
        tempPttView = (TextView) contentView.findViewById(R.id.call_temp_image);
        cancelView.setOnClickListener(this);
        tempPttView.setOnClickListener(this);
    }

    /**
     * Implemented by the owner of the view to react to the cancel and temp-PTT buttons.
     */
    public interface CallTempCallback {
        void onCancel();

        void onTempPtt();
    }
}
