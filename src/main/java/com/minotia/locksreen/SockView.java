/*
 * Draws a slide-to-unlock control: a background track bitmap with a round button bitmap on top,
 * both decoded and scaled to 60% at construction. onMeasure centres the track in the view and sets
 * the button's left and right limits. A drag that starts inside the button circle moves the button
 * horizontally. A lift at the right end reports onSlideUnlock(true) to the listener set through
 * setUnOnClick; any other release or cancel starts a Handler loop that steps the button back to
 * the left.
 */
package com.minotia.locksreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.minotia.R;

public class SockView extends View {
    private Bitmap bgBitmap;
    private Bitmap buttonBitmap;

    private int bgWidth;
    private int bgHeight;
    private int buttonWidth;

    private int bgTop;
    private int sliderMinX;
    private int sliderMaxX;
    private int viewHeight;
    private int viewWidth;
    private int sliderX;
    private int sliderY;
    private boolean pressed;

    private Paint paint;
    private UnlockListener unlockListener;

    public SockView(Context context) {
        super(context);
        loadBitmaps();
    }

    public SockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadBitmaps();
    }

    public SockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadBitmaps();
    }

    /**
     * Returns a copy scaled by the factor on both axes, so 0.6 turns 200x100 into 120x60. The
     * source is recycled only when a new bitmap was made, so callers must use only the return
     * value.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        if (bitmap == null) {
            return null;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        Matrix matrix=new Matrix();
        matrix.preScale(scale, scale);

        Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
        if(!bitmap2.equals(bitmap)){
            bitmap.recycle();
        }

        return bitmap2;
    }

    private void loadBitmaps () {
        bgBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.jiesuo_bg);
        buttonBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.jiesuo_button);
        bgBitmap = scaleBitmap(bgBitmap, 0.6f);
        buttonBitmap = scaleBitmap(buttonBitmap, 0.6f);

        // 图片尺寸
        bgWidth = bgBitmap.getWidth();
        bgHeight = bgBitmap.getHeight();
        buttonWidth = buttonBitmap.getWidth();

        paint = new Paint();
    }

    /**
     * 判断是否按在滑动按钮上面
     */
    public boolean isInButton(float x, float y) {
        // Circle hit test: with buttonWidth 60 and the slider at (100, 40), the centre is (130,
        // 70), and any point within 30 pixels of it counts.
        int btnCenterX = sliderX + buttonWidth / 2;
        int btnCenterY = sliderY + buttonWidth / 2;
        double distance = Math.sqrt((x - btnCenterX) *(x - btnCenterX) + (y - btnCenterY) * (y - btnCenterY));
        if (distance <= buttonWidth / 2) {
            return true;
        }
        return false;
    }

    // 松手时未到达终点，滑块逐步回到初始位置
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message moves the button 10 pixels left and schedules the next after 5 ms until
            // it reaches sliderMinX. An overshoot below the minimum is clamped in onDraw.
            if(sliderX>sliderMinX) {
                sliderX =  sliderX -10;
                invalidate();
                sendEmptyMessageDelayed(0,5);
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track is drawn with its left edge at sliderMinX.
        canvas.drawBitmap(bgBitmap, sliderMinX, bgTop, paint);

        // 防止按钮的位置超出背景
        if (sliderX < sliderMinX) {
            sliderX = sliderMinX;
        } else if (sliderX > sliderMaxX) {
            sliderX = sliderMaxX;
        }

        canvas.drawBitmap(buttonBitmap, sliderX, sliderY, null);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = this.getMeasuredHeight();
        viewWidth = this.getMeasuredWidth();

        // For a view 400 wide, a track 300 wide and a button 60 wide, the button ranges from 50 to
        // 290. Each measure pass also resets the button to the left end.
        sliderMinX = viewWidth / 2 - bgWidth / 2;
        bgTop = viewHeight / 2 - bgHeight / 2;
        sliderMaxX = viewWidth / 2 + bgWidth / 2 - buttonWidth;
        this.sliderX = sliderMinX;
        this.sliderY = bgTop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the button is ignored for the rest of the gesture. A press on it
                // cancels any pending return steps.
                pressed = isInButton(event.getX(), event.getY());
                if (pressed) {
                    handler.removeCallbacksAndMessages(null);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressed) {
                    float x = event.getX();
                    float y = event.getY();
                    // Centres the button horizontally on the finger; y is ignored, and onDraw
                    // clamps the range.
                    sliderX = (int)(x - buttonWidth / 2);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed= false;
                // Only a lift within 3 pixels of the right end unlocks; a cancel never unlocks,
                // even at the end.
                if(event.getAction() == MotionEvent.ACTION_UP && sliderX>=sliderMaxX -3) {
                    if(unlockListener!=null) {
                        unlockListener.onSlideUnlock(true);
                    }
                }else {
                    //如果没到指定位置的处理
                    handler.sendEmptyMessageDelayed(0,5);
                }
                invalidate();
                break;

            default:
                break;
        }
        // Consumes every event so the move and up events of the gesture keep arriving.
        return true;
    }

    /**
     * 对外监听接口
     */
    public interface UnlockListener{
        void onSlideUnlock(boolean isUnlock);
    }

    /**
     * 外部添加监听
     */
    public void setUnOnClick(UnlockListener listener) {
        // Holds a single listener; a later call replaces the earlier one.
        this.unlockListener = listener;
    }
}
