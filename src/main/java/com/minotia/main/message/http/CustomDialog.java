/*
 * Shows a two-choice dialog whose subclasses decide what each choice does. The constructor stores
 * both labels and the host Activity. onCreate inflates the layout, puts the labels on the two text
 * views, listens for taps on both frames and then sizes and places the window. A tap runs the
 * matching abstract callback and then cancels the dialog.
 */
package com.minotia.main.message.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.minotia.R;

public abstract class CustomDialog extends Dialog implements View.OnClickListener {
    private final String TAG = "CustomDialog";
    private Activity activity;
    private String firstText;
    private String secondText;
    private FrameLayout frameLayoutFirst;
    private FrameLayout frameLayoutSecond;
    private TextView textViewFirst;
    private TextView textViewSecond;

    public abstract void firstOnClick();

    public abstract void secondOnClick();

    public CustomDialog(Context context, String first, String second) {
        super(context, R.style.MyDialogTheme);
        // The context must be an Activity or this cast throws at construction. setViewLocation
        // later reads the screen size through the Activity's window manager.
        activity = (Activity) context;
        firstText = first;
        secondText = second;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);
        frameLayoutFirst = (FrameLayout) findViewById(R.id.fl_first);
        frameLayoutSecond = (FrameLayout) findViewById(R.id.fl_second);
        textViewFirst = (TextView) findViewById(R.id.tv_first);
        textViewSecond = (TextView) findViewById(R.id.tv_second);
        textViewFirst.setText(firstText);
        textViewSecond.setText(secondText);
        frameLayoutFirst.setOnClickListener(this);
        frameLayoutSecond.setOnClickListener(this);
        setViewLocation();
        // A tap outside the dialog cancels it without running either callback.
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_first:
                // The callback runs before cancel(), so the dialog is still showing while it
                // executes. It closes even when the callback returns early.
                Log.e(TAG, "--you click the first framelayout");
                firstOnClick();
                cancel();
                break;
            case R.id.fl_second:
                Log.e(TAG, "--you click the second framelayout");
                secondOnClick();
                cancel();
                break;
            default:
                break;
        }
    }

    /**
     * Makes the window full width with a height that wraps its content. It sets the y offset to
     * the full screen height in pixels, for example 1920 on a 1920-pixel-tall display.
     * getAttributes() returns the window's own parameter object, so these fields are edited in
     * place and then passed to onWindowAttributesChanged.
     */
    private void setViewLocation() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = 0;
        params.y = screenHeight;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(params);
    }
}
