/*
 * A grid that measures itself tall enough for every row and swallows drag moves, so it never
 * scrolls on its own.
 */
package com.minotia.defense;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class LocationGridView extends GridView {

	public LocationGridView(Context context) {
		super(context);
	}
	
	public LocationGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LocationGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // The size is shifted right by two because MeasureSpec keeps its mode in the top two bits.
	    int raceSpec = View.MeasureSpec.makeMeasureSpec(
	      Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
	    super.onMeasure(widthMeasureSpec, raceSpec);
	}
	
	@Override  
	public boolean onTouchEvent(MotionEvent event) {
	    if(event.getAction() == MotionEvent.ACTION_MOVE)
	        return true;
	    return super.onTouchEvent(event);  
	}
}
