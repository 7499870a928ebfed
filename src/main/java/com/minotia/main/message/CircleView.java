/*
 * Draws a progress disc over the image: when showProgress is set, onDraw fills a faint circle
 * sized from the measured bounds and paints a pie wedge sweeping mCurrentProgress / maxProgress of
 * 360 degrees. Progress enters through showProgress, which redraws at once, or updateNewProgress,
 * which only stores a value. setShowProgress can also register or unregister this view with the
 * MessageReceiver singleton under a message id.
 */
package com.minotia.main.message;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.cyvolio.model.DeviceInfo;

public class CircleView extends ImageView implements MessageReceiver.UpdateProgressListener{
	Paint paint;
	public static final String TAG = "CircleView";
	public static boolean DEBUG = true;
	

	private int radiusCircle,ovalCircle;
	
	private int cx = 0, cy = 0;
	
	/**
	 * Radius cap in pixels; being static, the change made in initParams applies to every instance.
	 */
	private static int MAX = 60;
	
	private static final int ARC_COLOR = 0x8897FFFF;
	private static final int CIR_COLOR = 0x22FFFFFF;
	
	private float maxProgress = 1;
	private float mCurrentProgress = 0;
	
	RectF rect;
	private int gap = 2;
	private boolean showProgress = false;
	private int mMsgID;
	private int mScale = 1;
	
	public CircleView(Context context) {
		this(context,null);
	}
	
	public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
	
	/**
	 * Adds 0.5 before truncating to round to the nearest pixel; at density 1.5, 1 dp gives 2.0, so
	 * 2.
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
	
	private void init(Context context) {
		paint = new Paint();
		paint.setAntiAlias(true);
		initParams();
	}

	public void hideBackground(boolean hide){
	}
	
	/**
	 * When DeviceInfo reports isGh65, the ring gap narrows to 1 and the radius cap drops to 30.
	 */
	private void initParams(){
		if(DeviceInfo.getInstance().isGh65()){
			gap = 1;
			MAX = 30;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(showProgress){
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			// The shorter side sets the radius: 200x100 gives 50, 100x200 gives 50 minus one dp;
			// the cap and mScale then shrink it, and the wedge uses radius minus gap (50 becomes
			// 48).
			radiusCircle = width > height ? height / 2 : (width / 2 - dip2px(getContext(), 1));
			radiusCircle = Math.min(radiusCircle, MAX);
			radiusCircle = radiusCircle/mScale;
			ovalCircle = radiusCircle - gap;
			cx = width / 2;
			cy = height / 2;
			rect = new RectF(cx - ovalCircle, cy - ovalCircle,
					cx + ovalCircle, cy + ovalCircle);
			paint.reset();
			paint.setColor(CIR_COLOR);// 设置为透明
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(dip2px(getContext(), 1));
			canvas.drawCircle(cx, cy, radiusCircle, paint);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(cx, cy, radiusCircle, paint);
			
			paint.setColor(ARC_COLOR);
			paint.setStyle(Paint.Style.FILL);
			// With maxProgress 1, progress 0.25 sweeps 90 degrees; useCenter true makes drawArc
			// fill a wedge to the centre.
			float angle = mCurrentProgress * 360 / maxProgress;
			Log.d(TAG, " onDraw .... sweepAngle " + angle + " radiusCicle " + radiusCircle + " ovalCircle " + ovalCircle);
			canvas.drawArc(rect, 0, angle, true, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setScale(int scale){
		mScale = scale;
	}

	public void setShowProgress(boolean show) {
		setShowProgress(show, -1, false);
	}
	
	/**
	 * Unregistering uses the msgID given in this call, so hiding needs the same id used when
	 * showing.
	 */
	public void setShowProgress(boolean show, int msgID,boolean registerListener){
		showProgress = show;
		mMsgID = msgID;
		Log.d(TAG, " set show progress " + show + " msgID " + msgID);
		if(registerListener){
			if(show){
				MessageReceiver.getInstance().registUpdateProgressListener(this,mMsgID);
			}
			else{
				MessageReceiver.getInstance().unregistUpdateProgressListener(mMsgID);
			}
		}
	}
	
	public void showProgress(int percent){
		mCurrentProgress = percent/100f;
		showProgress = true;
		invalidate();
	}
	
	public boolean updateNewProgress(float percent){
		// Only a rise above 0.05 is kept: from 0.30, 0.34 returns false and 0.36 is stored.
		if(percent-mCurrentProgress>0.05){
			Log.d(TAG, " invalidate ......");
			mCurrentProgress = percent;
			return true;
		}else{
			return false;
		}
	}
	
	public boolean updateNewProgress(int percent){
		return updateNewProgress(percent/100f);
	}

	@Override
	public void updateProgress(float percent) {
	}

	@Override
	public void updateDownedSize(int downed, int total) {
		Log.d(TAG, " updateDownedSize ...  down" + downed + " total " + total);
	}
}
