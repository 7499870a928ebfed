/*
 * Row that slides its content sideways to reveal a button on the right, by scrolling itself.
 * onLayout stretches the child_left view over the full width and keeps the other child as the
 * button. onTouchEvent adds up horizontal travel and, once it passes MAX_LENGTH, handleTouch snaps
 * the row open by the button's width or closes it. status records the resting position that
 * smaller drags and cancels return to, and a touch that never crossed the threshold becomes a
 * click.
 */
package com.minotia.main.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.minotia.R;

/**
 * 这个类可以用于实现QQ那样的向左拉动出现一个删除按钮的效果。
 */
@Deprecated
public class MessageItemView extends RelativeLayout {
    /**
     * Resting position: LEFT (0) is closed and RIGHT (1) is scrolled open by the button width.
     * backToPlace returns to whichever one is set.
     */
    private int status = 0;// 0 --- normal ; 1 --- right button left move width,
                           // you can see
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private Button childRight;
    /**
     * Drag threshold in pixels: a gesture counts as a swipe only once its net horizontal travel
     * exceeds 70 in either direction.
     */
    private static final int MAX_LENGTH = 70;

    private VelocityTracker velocityTracker;
    /**
     * Becomes true once a gesture's drag crosses MAX_LENGTH. On release it decides between
     * snapping and performClick.
     */
    private boolean inValidMove = true;

    private Scroller mScroller;

    public MessageItemView(Context context) {
        this(context, null);
    }

    public MessageItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MessageItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
    }

    private void backToPlace() {
        // childRight is assigned in onLayout, so this needs a completed layout pass.
        if (status == RIGHT) {
            scrollTo(childRight.getMeasuredWidth(), 0);
        } else {
            scrollTo(0, 0);
        }
    }

    public void acqureVelocityTrack(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private float mLastX;
    private float mTotalMotionX;

    private void handleTouch() {
        // Positive travel means the finger moved left, because each move adds mLastX minus the new
        // x. Example: down at 300 and move to 220 gives 80, which opens the row. Moving from 300
        // to 360 gives -60, which falls back to the current status.
        if (mTotalMotionX > MAX_LENGTH) {
            // right to left
            scrollTo(childRight.getMeasuredWidth(), 0);
            status = RIGHT;
        } else if (mTotalMotionX < -MAX_LENGTH) {
            // left to right
            status = LEFT;
            scrollTo(0, 0);
        } else {
            backToPlace();
        }
    }

    /**
     * Only the child_left child gets a position. It fills the view's measured width, and its
     * height is at least the minimum height. Any other child is kept as the right button.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View v = getChildAt(i);

            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int minW = getMinimumHeight();
            if (height <= minW) {
                height = minW;
            }

            v.setMinimumHeight(minW);
            if (v.getId() == R.id.child_left) {
                v.layout(0, 0, width, height);
            } else {
                // Any child other than child_left must be a Button or this cast throws; with
                // several such children, the last one is kept.
                childRight = (Button) v;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        acqureVelocityTrack(event);
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
            if (mScroller != null && !mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            float x = event.getX();
            mLastX = x;
            mTotalMotionX = 0;
            event.getPointerId(0);
            inValidMove = false;
            break;
        }
        case MotionEvent.ACTION_POINTER_DOWN:
            break;
        case MotionEvent.ACTION_MOVE: {
            float newX = event.getX();
            float deltaX = mLastX - newX;
            mTotalMotionX += deltaX;
            // Once past the threshold, handleTouch runs on every further move, so a change of
            // direction mid-gesture is followed.
            if (Math.abs(mTotalMotionX) > MAX_LENGTH) {
                inValidMove = true;
                handleTouch();
            }
            mLastX = newX;
            break;
        }
        case MotionEvent.ACTION_POINTER_UP:
            break;
        case MotionEvent.ACTION_UP: {
            // A drag that crossed the threshold and then came back within 70 px ends in
            // backToPlace through handleTouch; a gesture that never crossed it is treated as a
            // click.
            if (inValidMove) {
                handleTouch();
            } else {
                performClick();
            }
            realeseVelocityTrack(event);
            break;
        }
        case MotionEvent.ACTION_CANCEL:
            if (inValidMove) {
                backToPlace();
            }
            realeseVelocityTrack(event);
            break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    public void realeseVelocityTrack(MotionEvent event) {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public void reset() {
        // status is left unchanged, so a later backToPlace still uses the previous resting
        // position.
        scrollTo(0, 0);
    }
}
