/*
 * Holds the single floating PTT view as static state and adds it to or removes it from the system
 * window manager. show creates and adds a FloatWindowView only when none is held, and hide removes
 * it and clears the reference, so isShowing tells whether show ran since the last hide. The layout
 * parameters are built once and handed to the view, so the position the view writes into them
 * while dragged carries over across hide and show.
 */
package com.minotia.Floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class FloatWindowManager {
	/** 
	 * 小悬浮窗View的实例 
	 */ 
	private static FloatWindowView floatView; 

	/** 
	 * 小悬浮窗View的参数 
	 */ 
	private static LayoutParams layoutParams; 

	/** 
	 * 用于添加和移除小悬浮窗
	 */ 
	private static WindowManager windowManager; 
	
	public static void show(Context context) {

		WindowManager windowManager = getWindowManager(context); 
		int screenWidth = windowManager.getDefaultDisplay().getWidth(); 
		int screenHeight = windowManager.getDefaultDisplay().getHeight(); 
		// A second show without a hide in between adds nothing.
		if (floatView == null) { 
			floatView = new FloatWindowView(context); 
			if (layoutParams == null) { 
				layoutParams = new LayoutParams(); 
				layoutParams.type = LayoutParams.TYPE_PHONE; 
				layoutParams.format = PixelFormat.RGBA_8888;
				layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL; 
				layoutParams.gravity = Gravity.LEFT | Gravity.TOP; 
				// FloatWindowView sets these static sizes in its constructor, which ran just
				// above, so they are filled in by this point.
				layoutParams.width = FloatWindowView.width; 
				layoutParams.height = FloatWindowView.height; 
				// The first placement is x equal to the screen width and y at half its height; for
				// example, 1080 by 1920 gives (1080, 960).
				layoutParams.x = screenWidth; 
				layoutParams.y = screenHeight / 2; 
			} 	
			floatView.setParams(layoutParams); 
			windowManager.addView(floatView, layoutParams);
		} 
	}
	
	public static boolean isShowing(){
		return floatView != null;
	}
	
	public static void hide(Context context) { 
		if (floatView != null) { 
			WindowManager windowManager = getWindowManager(context); 
			windowManager.removeView(floatView); 
			floatView = null;
		} 
	}
	
	/**
	 * The WindowManager is cached from the first context passed in and reused by later calls.
	 */
	private static WindowManager getWindowManager(Context context) { 
		if (windowManager == null) { 
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		}
		return windowManager; 
	} 
}
