/*
 * A SlidingDrawer that sizes itself to its handle, an optional topOffset gap and its content,
 * instead of filling the whole space it is given. The constructors read orientation, where a
 * missing value of 1 counts as vertical, and topOffset, which defaults to 0, from the layout's
 * android attributes. onMeasure measures the handle first, then measures the content in the space
 * left over using the parent's mode, and reports their sum along the sliding axis.
 */
package com.minotia.defense;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

public class DefenseSlidingUtil extends SlidingDrawer {
	private int topOffset;
	private boolean mVertical;

	public DefenseSlidingUtil(Context context, AttributeSet attrs) {
		super(context, attrs);
		int orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", 1);
		topOffset = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "topOffset", 0);
		mVertical = orientation == 1;
	}

	public DefenseSlidingUtil(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", 1);
		topOffset = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "topOffset", 0);
		mVertical = orientation == 1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);

		int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

		// Both dimensions need a bounded size, because the content's space is computed by
		// subtraction from the spec sizes.
		if (widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED) {
			throw new RuntimeException("SligingDrawer cannot have UNSPECIFIED dimensions");
		}

		final View handle = getHandle();
		final View content = getContent();
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);

		int height = 0;
		int width = 0;
		if (mVertical) {
			// 内容高度保留父布局的测量模式
			int contentHeightSpec = View.MeasureSpec.makeMeasureSpec(heightSpecSize - handle.getMeasuredHeight() - topOffset, heightSpecMode);
			content.measure(widthMeasureSpec, contentHeightSpec);

			height = handle.getMeasuredHeight() + topOffset + content.getMeasuredHeight();
			width = content.getMeasuredWidth();
			if (handle.getMeasuredWidth() > width) {
				width = handle.getMeasuredWidth();
			}
		} else {
			// Horizontal mode mirrors this along the width, and the height is the larger of the
			// content and handle heights.
			int contentWidthSpec = View.MeasureSpec.makeMeasureSpec(widthSpecSize - handle.getMeasuredWidth() - topOffset, widthSpecMode);
			getContent().measure(contentWidthSpec, heightMeasureSpec);

			width = handle.getMeasuredWidth() + topOffset + content.getMeasuredWidth();
			height = content.getMeasuredHeight();
			if (handle.getMeasuredHeight() > height) {
				height = handle.getMeasuredHeight();
			}
		}

		setMeasuredDimension(width, height);
	}
}
