/*
 * A ListView that answers the pull queries: pulling down is allowed only while the switch set by
 * setCanPullDowntoRefresh is on and the list is empty or scrolled fully to its top, and pulling up
 * is always refused.
 */
package com.minotia.main.message.pull2refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullableListView extends ListView implements Pullable {
	private boolean canPullDown = true;

	public PullableListView(Context context) {
        super(context);
    }
  
    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
  
    public PullableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	@Override
	public boolean canPullDown() {
		if (!canPullDown) {
			return false;
		} 
    	else if (this.getCount() == 0) {
            return true;
        } else if (this.getFirstVisiblePosition() == 0
                && this.getChildAt(0) != null
                && this.getChildAt(0).getTop() >= 0) {
        	// Reached only when row 0 is laid out and its top edge is not above the list's top;
        	// before layout getChildAt(0) is null and the pull is refused.
        	return true;
        } else {
            return false;
        }
	}

	@Override
	public boolean canPullUp() {
		return false;
	}
	
	public void setCanPullDowntoRefresh(boolean canPullDowntoRefresh) {
		this.canPullDown = canPullDowntoRefresh;
	}
}
