/*
 * A GridView that lets the user long-press an item and drag a translucent copy of it around the
 * screen, and reports each position change to a listener. dispatchTouchEvent records the down
 * point, snapshots the item under it into a bitmap and schedules longClickRunnable. Lifting the
 * finger, or moving it off the item, before dragResponseMS passes cancels that runnable. When it
 * fires, it sets isDrag, hides the item and calls startDrag, which adds an ImageView overlay
 * through the WindowManager. From then on onTouchEvent takes the gesture: onDrag moves the
 * overlay, handleDragPosition tracks the item under the finger, scrollRunnable scrolls near the
 * top and bottom edges, and up or cancel calls stopDrag.
 */
package com.minotia.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import java.lang.reflect.Field;

@SuppressLint("NewApi")
public class MyDragGridView extends GridView {

    // DragGrid是否可以拖动
    private boolean isDrag = false;
    // 长按事件响应时间
    private long dragResponseMS = 500;

    /**
     * Down point in this view's coordinates, set on each ACTION_DOWN and reused by
     * longClickRunnable to place the overlay.
     */
    private int downX;
    private int downY;
    /**
     * Last move point during a drag, kept so scrollRunnable can keep scrolling while the finger
     * rests without new move events.
     */
    private int moveX;
    private int moveY;
    // 正在拖拽的position
    private int dragPosition;
    // 刚开始拖拽的item对应的View
    private View startDragItemView = null;

    // 用于拖拽的镜像，这里直接用一个ImageView
    private ImageView dragImageView;
    // 上下滑动的边界距离，大于这个距离的时候就需要滑动了
    private int upScrollBorder;
    /**
     * Recomputed on every down as 3/4 of the view height, with upScrollBorder at 1/4; for a height
     * of 800 these are 600 and 200.
     */
    private int downScrollBorder;
    // item交换的监听接口
    private OnChangeListener onChangeListener;

    /**
     * Created anew by startDrag; onDrag only changes x and y and calls updateViewLayout, so it
     * must run after startDrag.
     */
    private WindowManager.LayoutParams windowParams;
    /**
     * Bound to the Looper of the thread that builds the view, so both runnables run there.
     */
    private Handler handler = new Handler();
    /**
     * Subtracted from the overlay's y in startDrag and onDrag.
     */
    private int statusBarHeight;
    private WindowManager windowManager;
    /**
     * Taken on every down over an item, before it is known whether a drag will start.
     */
    private Bitmap dragBitmap;
    /**
     * pointX and pointY hold the finger's offset inside the touched item; subtracting them keeps
     * the grabbed spot of the copy under the finger.
     */
    private int pointY;

    private int pointX;

    /**
     * Raw minus local touch coordinates, i.e. this view's offset on screen. Example: item top 100,
     * down at y 130 gives pointY 30; raw y 330 gives offsetY 200; the overlay y becomes 130 - 30 +
     * 200 - statusBarHeight, the item's screen top minus the status bar.
     */
    private int offsetY;
    private int offsetX;
    private Vibrator vibrator;

    public MyDragGridView(Context context) {
        this(context, null);
    }

    public MyDragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context must be an Activity, because getStatusBarHeight casts it to one.
     */
    public MyDragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        statusBarHeight = getStatusBarHeight(context);
    }

    /**
     * Uses the top of the visible display frame. When that is 0, it reads the status_bar_height
     * dimension id from the internal R$dimen class by reflection and resolves it to pixels. Any
     * failure prints the stack trace and leaves 0.
     */
    private static int getStatusBarHeight(Context context) {
        Rect frame = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(obj).toString());
                statusBarHeight = context.getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    /**
     * Sets isDrag so onTouchEvent takes over, vibrates for 50 ms and hides the original item so
     * only the floating copy is seen.
     */
    private Runnable longClickRunnable = new Runnable() {

        @Override
        public void run() {
            isDrag = true;
            vibrator.vibrate(50);
            startDragItemView.setVisibility(View.INVISIBLE);
            startDrag(dragBitmap, downX, downY);
        }
    };

    /**
     * 用来处理拖动到边界时自动滚屏的
     */
    private Runnable scrollRunnable = new Runnable() {
        // While moveY is below downScrollBorder it uses -80, and above upScrollBorder +80,
        // reposting itself every 25 ms. In the middle band it uses 0 and stops. With height 800
        // and moveY 700, each tick asks for the dragged item 80 px above its current top.
        // handleDragPosition runs on each tick because items slide under a finger that may not
        // move.
        @Override
        public void run() {
            int scrollY;
            if (moveY > downScrollBorder) {
                scrollY = -80;
                handler.postDelayed(scrollRunnable, 25);
            } else if (moveY < upScrollBorder) {
                scrollY = 80;
                handler.postDelayed(scrollRunnable, 25);
            } else {
                scrollY = 0;
                handler.removeCallbacks(scrollRunnable);
            }
            handleDragPosition(moveX, moveY);
            View view = getChildAt(dragPosition - getFirstVisiblePosition());
            if (view != null) {
                // Skipped when the dragged position has scrolled out of view and getChildAt
                // returns null.
                smoothScrollToPositionFromTop(dragPosition, view.getTop() + scrollY);
            }
        }
    };

    /**
     * 移除拖动的镜像View
     */
    private void removeDragImage() {
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
    }

    private void onDrag(int x, int y) {
        windowParams.x = x - pointX + offsetX;
        windowParams.y = y - pointY + offsetY - statusBarHeight;
        windowManager.updateViewLayout(dragImageView, windowParams);
        handleDragPosition(x, y);
        // Removing before posting keeps a single self-reposting chain; without it, each move would
        // start another chain and speed up the scrolling.
        handler.removeCallbacks(scrollRunnable);
        handler.post(scrollRunnable);
    }

    private void startDrag(Bitmap bm, int x, int y) {
        windowParams = new WindowManager.LayoutParams();
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = x - pointX + offsetX;
        windowParams.y = y - pointY + offsetY - statusBarHeight;
        windowParams.alpha = 0.55f;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        dragImageView = new ImageView(getContext());
        dragImageView.setImageBitmap(bm);
        windowManager.addView(dragImageView, windowParams);
    }

    /**
     * A null view counts as inside. Edges are inclusive, and the bounds are in this view's
     * coordinates.
     */
    private boolean isTouchInItem(View dragView, int x, int y) {
        if (dragView == null) {
            return true;
        }
        int leftOffset = dragView.getLeft();
        int topOffset = dragView.getTop();
        if (x < leftOffset || x > leftOffset + dragView.getWidth()) {
            return false;
        }

        if (y < topOffset || y > topOffset + dragView.getHeight()) {
            return false;
        }
        return true;
    }

    /**
     * Reshows the child at the last position reached, which after any change is not
     * startDragItemView.
     */
    private void stopDrag() {
        View view = getChildAt(dragPosition - getFirstVisiblePosition());
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        removeDragImage();
    }

    /**
     * Reports changes one step at a time. Dragging from 2 onto 5 calls onItemChanged(2, 5) and
     * sets dragPosition to 5; moving on to 6 then calls (5, 6). Points outside any item, or over
     * the current position, change nothing.
     */
    private void handleDragPosition(int x, int y) {
        int temp = pointToPosition(x, y);

        if (temp == dragPosition || temp == GridView.INVALID_POSITION) {
            return;
        }
        // pointToPosition returned a visible item here, so this child exists.
        getChildAt(temp - getFirstVisiblePosition()).setVisibility(
                View.INVISIBLE);
        View oldView = getChildAt(dragPosition - getFirstVisiblePosition());
        if (oldView != null) {
            oldView.setVisibility(View.VISIBLE);
        }

        if (onChangeListener != null) {
            onChangeListener.onItemChanged(dragPosition, temp);
        }
        dragPosition = temp;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Posted before the position check; the branch below removes it again when no item
                // is touched.
                handler.postDelayed(longClickRunnable, dragResponseMS);
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                dragPosition = pointToPosition(downX, downY);
                if (dragPosition == GridView.INVALID_POSITION) {
                    // no item under the finger, so no long-press drag
                    handler.removeCallbacks(longClickRunnable);
                    return super.dispatchTouchEvent(ev);
                }
                startDragItemView = getChildAt(dragPosition
                        - getFirstVisiblePosition());
                pointY = downY - startDragItemView.getTop();
                pointX = downX - startDragItemView.getLeft();
                offsetY = (int) (ev.getRawY() - downY);
                offsetX = (int) (ev.getRawX() - downX);
                // Recomputed on each down so the borders follow size changes.
                upScrollBorder = getHeight() / 4;
                downScrollBorder = getHeight() * 3 / 4;

                startDragItemView.setDrawingCacheEnabled(true);
                // createBitmap copies the cache, so the cache can be destroyed right after.
                dragBitmap = Bitmap.createBitmap(startDragItemView
                        .getDrawingCache());
                startDragItemView.destroyDrawingCache();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only cancels pending work; an active drag ends in onTouchEvent.
                handler.removeCallbacks(longClickRunnable);
                handler.removeCallbacks(scrollRunnable);
                break;
            case MotionEvent.ACTION_MOVE:
                int currentMoveX = (int) ev.getX();
                int currentMoveY = (int) ev.getY();

                // Once the drag has begun the runnable has already run, so this removal no longer
                // matters.
                if (!isTouchInItem(startDragItemView, currentMoveX, currentMoveY))
                    handler.removeCallbacks(longClickRunnable);
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // During a drag every event is consumed, so the GridView neither scrolls nor clicks.
        // isDrag is cleared only after stopDrag.
        if (isDrag && dragImageView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    moveX = (int) ev.getX();
                    moveY = (int) ev.getY();
                    onDrag(moveX, moveY);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopDrag();
                    isDrag = false;
                    break;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public void setDragResponseMS(long dragResponseMS) {
        // Read when the runnable is posted, so it applies from the next down.
        this.dragResponseMS = dragResponseMS;
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    public interface OnChangeListener {
        /**
         * from is the previously tracked position and to is the new one, as built in
         * handleDragPosition.
         */
        public abstract void onItemChanged(int from, int to);
    }

}
