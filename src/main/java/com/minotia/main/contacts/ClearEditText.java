/*
 * An EditText that shows its right compound drawable as a clear button only while it has focus and
 * holds text. A touch that lifts inside that drawable's horizontal band empties the text. The
 * drawable is captured once at construction and shown or hidden by swapping it in and out of the
 * right slot.
 */
package com.minotia.main.contacts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearEditText extends EditText implements TextWatcher,
        View.OnFocusChangeListener {

    private Drawable clearIcon;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initClearIcon();
    }

    private void initClearIcon() {
        // Index 2 is the right drawable in left, top, right, bottom order. If the layout sets no
        // right drawable, clearIcon stays null and no clear button ever appears.
        clearIcon = getCompoundDrawables()[2];

        if (clearIcon != null) {
            // Bounds are required because setCompoundDrawables draws with the drawable's own
            // bounds.
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(),
                    clearIcon.getIntrinsicHeight());
        }

        // 默认删除按钮不显示
        setClearIconVisible(false);
        // 设置焦点改变监听
        setOnFocusChangeListener(this);
        //添加文字改变的监听
        addTextChangedListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The current right slot is checked, so taps clear the text only while the icon is shown.
        // For example, with width 300, paddingRight 10 and a 40 px icon, an x between 250 and 290
        // clears the text. The event still reaches super in every case.
        if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP) {
            boolean isInnerWidth = (event.getX() > (getWidth()
                    - getPaddingRight() - clearIcon.getIntrinsicWidth()))
                    && (event.getX() < ((getWidth() - getPaddingRight())));
            if (isInnerWidth) {
                this.setText("");
            }
        }
        return super.onTouchEvent(event);
    }

    // 当焦点发生变化时被调用
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }

    }

    // 控制删除按钮显示隐藏
    protected void setClearIconVisible(boolean visible) {
        Drawable dwTmp = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], dwTmp, getCompoundDrawables()[3]);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This runs regardless of focus. The setText("") from a tap also comes through here and
        // hides the icon.
        setClearIconVisible(s.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
