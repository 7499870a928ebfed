package com.minotia.main.message;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its observer how much its size changed, for example when the soft
 * keyboard opens or closes under the chat screen.
 */
public class MinotiaMeasureLinearLayout extends LinearLayout {

	/**
	 * Gets the change of width and height; negative values mean the layout shrank.
	 */
	public interface FragmentSizeObserver {
		void doFragmentSizeChanged(int widthDiff, int heightDiff);
	}

	private FragmentSizeObserver mObserver;

	public MinotiaMeasureLinearLayout(Context context) {
		super(context);
	}

	public MinotiaMeasureLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFragmentSizeObserver(FragmentSizeObserver observer) {
		mObserver = observer;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (from 0x0) is not a change.
		if (mObserver != null && oldw != 0 && oldh != 0) {
			mObserver.doFragmentSizeChanged(w - oldw, h - oldh);
		}
	}
}
