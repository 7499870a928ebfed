/*
 * Floating PTT widget that shows the current call's name and PTT state, turns a steady press into
 * a PTT key down and the release into a key up, and moves the window when dragged. It registers
 * with CallController2 as a state listener when built and unregisters when detached. Each callback
 * stores the new Status in pttStatus and rebuilds the text and button image through
 * updateStatusText. Touch handling shares rawX/rawY and the down position between onTouchEvent and
 * a 200 ms delayed check, and FloatWindowManager reads the static width and height to size the
 * window.
 */
package com.minotia.Floatwindow;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.common.CallHelper;
import com.minotia.main.call.CallController;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallListeners;
import com.minotia.main.call.GlobalKeyHandler;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates.Status;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;

import java.lang.reflect.Field;

public class FloatWindowView extends LinearLayout implements CallListeners.StateListener {
	/** 
	 * 浮窗的宽度 
	 */ 
	public static int width; 

	/** 
	 * 浮窗的高度 
	 */ 
	public static int height; 

	/** 状态栏高度 
	 */ 
	private static int statusBarHeightCache;

	/** 
	 * 用于更新浮窗的位置 
	 */ 
	private WindowManager windowManager; 

	/** 
	 * 浮窗的参数 
	 */ 
	private WindowManager.LayoutParams layoutParams; 

	/** 
	 * 记录当前手指位置在屏幕上的横坐标值 
	 */ 
	private float rawX; 

	/** 
	 * 记录当前手指位置在屏幕上的纵坐标值 
	 */ 
	private float rawY; 
	
	/**
	 * Screen position at ACTION_DOWN, with Y less the status bar height; the delayed PTT check
	 * compares it with rawX/rawY to tell a press from a drag.
	 */
	private float downRawX; 
	
	private float downRawY; 

	/** 
	 * 手指按下时在浮窗内的偏移值
	 */ 
	private float touchOffsetX;

	private float touchOffsetY;

	private CallHelper callInfoHelper;

	private GroupDataProvider dataHelper;

	private Context context;

	private TextView groupNameView;

	/**
	 * Last known PTT state; it starts from CallController and each listener callback replaces it.
	 */
	private Status pttStatus;

	private ImageView pttButtonView;

	/**
	 * Set only when the delayed check sent a PTT key down, so ACTION_UP sends a key up only for a
	 * press that started one.
	 */
	private boolean longPressTriggered = false;

    /**
     * Set on ACTION_UP so that a delayed check firing after release does nothing.
     */
    private boolean touchReleased = false;

	public FloatWindowView(Context context) {

		super(context); 
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		LayoutInflater.from(context).inflate(R.layout.float_window, this); 
		this.context = context;
		CallController2.getInstance().addStateListener(this);
		callInfoHelper = new CallHelper(context);
		dataHelper = new GroupDataProvider(context);
		View view = findViewById(R.id.small_window_layout); 
		// These are the inflated layout's declared sizes, and FloatWindowManager copies them into
		// its window params after this constructor returns.
		width = view.getLayoutParams().width ; 
		height = view.getLayoutParams().height; 
		groupNameView = (TextView) findViewById(R.id.group_name);
		pttButtonView = (ImageView) findViewById(R.id.ptt_btn);
		pttStatus = CallController.getInstance().getCallState();
		updateStatusText(callInfoHelper.getCurrentCall());
	} 

	/**
	 * Places the window's top-left corner so the finger keeps the offset it had inside the view at
	 * ACTION_DOWN. Example: a touch 30 px into the view with rawX 500 gives x = 470. layoutParams
	 * must already be set through setParams, which FloatWindowManager does before adding the view.
	 */
	private void updateWindowPosition() { 
		layoutParams.x = (int) (rawX - touchOffsetX); 
		layoutParams.y = (int) (rawY - touchOffsetY);
		windowManager.updateViewLayout(this, layoutParams); 
	} 

	private void updateStatusText(CallRecord2 info) { 
		// Without a call, only the last message text is shown and the button image is left as it
		// was.
		if(info==null){
			Log.d("FloatWindowView", "callInfo is null");
			groupNameView.setText(CallHelper.getLastMessageText());
		}else if(callInfoHelper != null) {
			Log.d("FloatWindowView", "updatePTTStatusLayout " + info);
			StringBuffer sb = new StringBuffer();
			if(callInfoHelper.isGroupCall(info)){
				String gname = dataHelper.getGroupName(info.callNum,1);
				if(gname!=null){
					sb.append(gname);
				}else{
					sb.append(context.getString(R.string.temp_group));
				}
			}else if(callInfoHelper.isIdleCall(info)){
				sb.append(callInfoHelper.getDisplayName(info));
			}else if(callInfoHelper.isPrivateCall(info)){
				sb.append(callInfoHelper.getDisplayName(info));
			}else if(callInfoHelper.isActiveCall(info)){
				sb.append(CallHelper.getLastMessageText());
			}

			// The name built above gets a ':' and a state word here, and the button image follows
			// the state.
			switch (pttStatus) {
				case LTESPEAK:
					sb.append(":");
					if(callInfoHelper.isIdleCall(info)){
						sb.append(context.getString(R.string.pttcall_speak));
					}else{
						sb.append(context.getString(R.string.me));
					}
					(pttButtonView).setImageResource(R.drawable.map_ptt_press);
					break;
				case LTELISTEN:
					sb.append(":");
					if(callInfoHelper.isIdleCall(info)){
						sb.append(context.getString(R.string.pttcall_listen));
					}else{
						sb.append(callInfoHelper.getDisplayName(info));
					}
					(pttButtonView).setImageResource(R.drawable.map_ptt_listen);
					break;
				case LTEWAITING:
					sb.append(":");
					if(callInfoHelper.isPrivateCall(info)){
						if(callInfoHelper.isPriorityCall(info)){ // in
							sb.append(context.getString(R.string.duplex_calling_in));
						}else{ // out
							sb.append(context.getString(R.string.duplex_calling_out));
						}
					}else{
						sb.append(context.getString(R.string.connectings));
					}
					(pttButtonView).setImageResource(R.drawable.map_ptt_press);
					break;
				case LTECONNECT:
					// The break sits inside this if, so only calls that are not private fall
					// through to the idle handling.
					if(callInfoHelper.isPrivateCall(info)){
						sb.append(":");
						sb.append(context.getString(R.string.duplex_calling));
						(pttButtonView).setImageResource(R.drawable.map_ptt_press);
						break;
					}
					// 非单呼时按空闲处理
				case LTEIDLE:
					sb.append(":");
					(pttButtonView).setImageResource(R.drawable.map_ptt_nor);
					break;
				// LTEDEFAULT appends nothing and shows the disconnected image.
				case LTEDEFAULT:
					(pttButtonView).setImageResource(R.drawable.map_ptt_disconnect);
					break;
				// States not listed above change the text but leave the button image unchanged.
				default:
					if(callInfoHelper.isPrivateCall(info)){
						sb.append(":");
						sb.append(context.getString(R.string.duplex_calling));
					}else{
						sb.append(context.getString(R.string.pttcall_idle));
					}
					break;
			}

			groupNameView.setText(sb.toString());
		} 
	}

	/** 
	 * 用于获取状态栏的高度。 
	 * 
	 * @return 返回状态栏高度的像素值。 
	 */ 
	private int getStatusBarHeight() { 
		// The height is read once through the internal dimen class by reflection, then cached in
		// the static field.
		if (statusBarHeightCache == 0) { 
			try {
				Class<?> clazz;
				clazz = Class.forName("com.android.internal.R$dimen");
				Object obj = clazz.newInstance();
				Field field = clazz.getField("status_bar_height");
				int temp = (Integer) field.get(obj);
				statusBarHeightCache = getResources().getDimensionPixelSize(temp);
			} catch (Exception e) {
				e.printStackTrace(); 
			} 
		}
		return statusBarHeightCache;
	} 

	@Override
	public void onIdle(int direction, CallRecord2 info) {
		Log.d("FloatWindowView", "onFloorIdleStatus");
		pttStatus = Status.LTEIDLE;
		updateStatusText(info);
	}

	@Override
	public void onWaiting(CallRecord2 info) {
		Log.d("FloatWindowView", "onWaitingStatus");
		pttStatus = Status.LTEWAITING;
		updateStatusText(info);
	}

	@Override
	public void onSpeak(int direction, CallRecord2 info) {
		Log.d("FloatWindowView", "onSpeakStatus");
		pttStatus = Status.LTESPEAK;
		updateStatusText(info);
	}

	@Override
	public void onConnect(CallRecord2 info) {
		Log.d("FloatWindowView", "onConnectStatus");
		pttStatus = Status.LTECONNECT;
		updateStatusText(info);
	}

	@Override
	public void onListen(int direction, CallRecord2 info) {
		Log.d("FloatWindowView", "onListenStatus");
		pttStatus = Status.LTELISTEN;
		updateStatusText(info);
	}

	@Override
	public void onDefault(int direction, CallRecord2 info) {
		Log.d("FloatWindowView", "onDefaultStatus");
		pttStatus = Status.LTEDEFAULT;
		updateStatusText(info);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pairs with addStateListener in the constructor, so a removed window stops getting call
		// updates.
		CallController2.getInstance().removeStateListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) { 
		switch (event.getAction()) { 
		case MotionEvent.ACTION_DOWN:
            touchReleased = false;
			touchOffsetX = event.getX(); 
			touchOffsetY = event.getY();
			downRawX = event.getRawX();
			// Every Y here is taken less the status bar height, so the down point, the current
			// point and the window y share one base.
			downRawY = event.getRawY() - getStatusBarHeight(); 
			rawX = event.getRawX(); 
			rawY = event.getRawY() - getStatusBarHeight(); 
			// 按住不动 200ms 视为按下 PTT
			new Handler().postDelayed(new Runnable() { 
				@Override 
				public void run() { 
				    if(touchReleased){
                        return;
					}
                    if(Math.abs(downRawX - rawX) >= 2 || Math.abs(downRawY - rawY) >= 2){
                        return;
					}
					CallRecord2 callInfo = callInfoHelper.getCurrentCall();
					boolean isPrivateCall = callInfoHelper.isPrivateCall(callInfo);
					if(!isPrivateCall){
                        GlobalKeyHandler.onPttKeyDown();
                        longPressTriggered = true;
					}
				} 
			}, 200); 
			break; 
		case MotionEvent.ACTION_MOVE:
			// Every move also repositions the window, and a move of 2 px or more before 200 ms
			// cancels the PTT press.
			rawX = event.getRawX(); 
			rawY = event.getRawY() - getStatusBarHeight(); 
			updateWindowPosition(); 
			break; 
		case MotionEvent.ACTION_UP:
            touchReleased = true;
            if(longPressTriggered) {
                GlobalKeyHandler.onPttKeyUp();
                longPressTriggered = false;
            }
			break;
		default:
			break;
		} 
		// Consuming every event keeps the later MOVE and UP events coming to this view.
		return true;
	} 

	public void setParams(WindowManager.LayoutParams params) { 
		layoutParams = params; 
	} 
}
