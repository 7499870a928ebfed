package com.minotia.common;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView whose text shrinks, down to a minimum size, until it fits the view's width.
 */
public class AutofitTextView extends TextView {

	private static final float MIN_TEXT_SIZE_PX = 8f;
	private float maxTextSize;
	private final Paint paint = new Paint();

	public AutofitTextView(Context context) {
		this(context, null);
	}

	public AutofitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine();
		maxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		maxTextSize = getTextSize();
		refit();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refit();
	}

	private void refit() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (width <= 0 || maxTextSize <= 0) {
			return;
		}
		String text = getText().toString();
		float size = maxTextSize;
		paint.set(getPaint());
		paint.setTextSize(size);
		while (size > MIN_TEXT_SIZE_PX && paint.measureText(text) > width) {
			size -= 1f;
			paint.setTextSize(size);
		}
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
