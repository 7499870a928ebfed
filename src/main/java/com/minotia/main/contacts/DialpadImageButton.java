/*
 * Passes every pressed-state change of a Button to one optional listener, after the superclass has
 * applied it.
 */
package com.minotia.main.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * A Button that reports changes of its pressed state to a listener.
 */
public class DialpadImageButton extends Button {

    private OnPressedListener pressListener;

    public DialpadImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialpadImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnPressedListener {
        void onPressedChanged(View button, boolean pressed);
    }

    public void setOnPressedListener(OnPressedListener listener) {
        this.pressListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // The listener is notified on every setPressed call, including repeats of the same value,
        // not only on changes.
        if (pressListener != null) {
            pressListener.onPressedChanged(this, pressed);
        }
    }
}
