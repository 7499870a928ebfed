/*
 * Keeps one lazily built Dialog holding the loading layout, together with the Activity it belongs
 * to. show builds the dialog on first use or after the owner changes, centring it and blocking
 * cancel by the back key or an outside touch. dismiss hides the dialog and drops it, so the next
 * show builds a new one.
 */
package com.minotia.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.minotia.R;

/**
 * One loading dialog for the whole app. It stays tied to the Activity that first showed it until
 * dismissed or shown for another Activity.
 */
public class LoadingDialog {

    private Dialog dialog;
    private Activity owner;
    private static LoadingDialog instance;

    private LoadingDialog() {
    }

    public static LoadingDialog getInstance() {
        if (instance == null) {
            synchronized (LoadingDialog.class) {
                if (instance == null) {
                    instance = new LoadingDialog();
                }
            }
        }
        return instance;
    }

    public void show(Context context) {
        // A dialog needs a live Activity window, so other contexts and finishing Activities are
        // ignored without any message.
        if (context == null || !(context instanceof Activity)) {
            return;
        }
        if (((Activity) context).isFinishing()) {
            return;
        }
        // An existing dialog is reused only for the Activity that built it.
        if (dialog != null && owner != context) {
            // The old dialog is dismissed only while its owner is alive; either way the reference
            // is dropped and the dialog is rebuilt below.
            if (dialog.isShowing() && !owner.isFinishing()) {
                dialog.dismiss();
            }
            dialog = null;
            owner = null;
        }
        if (dialog == null) {
            owner = (Activity) context;
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
            dialog = new Dialog(context, R.style.waiting_dialog_style);
            dialog.setContentView(view);

            //设置弹出窗口的具体位置
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.x = 0;
            lp.y = 0;
            dialogWindow.setAttributes(lp);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        dialog.show();
    }

    public void dismiss() {
        // Only a showing dialog is cleared; one that is built but hidden stays and is reused by
        // the next show from the same owner.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
