/*
 * Resizes an activity's content view so it stays above the soft keyboard. assistActivity attaches
 * a layout listener to the first child of the content frame, so it must be called after
 * setContentView. On each layout pass the visible display height is compared with the last one,
 * and on a change the child's height is set and a layout is requested.
 */
package com.minotia.main.message;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {

	private static final String TAG = "AndroidBug5497Workaround";
	private View mChildOfContent;
	private int usableHeightPrevious;
	private FrameLayout.LayoutParams frameLayoutParams;
	/**
	 * Top of the visible frame from the last measurement, added back on SDK 19 and later.
	 */
	private int mStatusBarHeight;

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
		frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
	}

	public static void assistActivity(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private int computeUsableHeight() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		mStatusBarHeight = r.top;
		return (r.bottom - r.top);

	}

	private void possiblyResizeChildOfContent() {

		int usableHeightNow = computeUsableHeight();
		if (usableHeightNow != usableHeightPrevious) {
			int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
			int heightDifference = usableHeightSansKeyboard - usableHeightNow;
			// A shrink of more than a quarter of the root height is treated as the keyboard. With
			// root height 1920 and a visible frame from 60 to 1060, the difference of 920 exceeds
			// 480, so the height becomes 1000, or 1060 on SDK 19 and later.
			if (heightDifference > (usableHeightSansKeyboard / 4)) {
				if(Build.VERSION.SDK_INT < 19){
					frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
				}else{
					frameLayoutParams.height = usableHeightSansKeyboard - heightDifference+mStatusBarHeight;
				}
				
			} else {
				frameLayoutParams.height = usableHeightSansKeyboard;
			}
			mChildOfContent.requestLayout();
			// Stored only after a change, so layout passes with no change do nothing.
			usableHeightPrevious = usableHeightNow;
		}
	}
}
