/*
 * Non-cancelable progress dialog showing a message beside a frame animation, with one of two
 * layouts chosen by the device variant.
 */
package com.minotia.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.minotia.R;
import com.cyvolio.model.DeviceInfo;

public class WaitingDialog extends Dialog {
	private TextView messageView;
	private ImageView imageView;
	private Context context;
	private AnimationDrawable animation;

	public WaitingDialog(Context context) {
		super(context, R.style.waiting_dialog_style);
		this.context = context;
		initViews();
	}

	@SuppressLint("ResourceType")
	private void initViews() {
		if (DeviceInfo.getInstance().isVariantA()) {
			setContentView(R.layout.waiting_dialog_layout_x3);
		} else {
			setContentView(R.layout.waiting_dialog_layout);
		}
		setCancelable(false);
		messageView = (TextView) findViewById(R.id.text);
		imageView = (ImageView) findViewById(R.id.image);
		imageView.setImageResource(R.drawable.waiting_dialog);
		// The cast requires the waiting_dialog drawable to be an animation list; show starts it
		// only after the window is up, and dismiss stops it first.
		animation = (AnimationDrawable) imageView.getDrawable();
	}

	/**
	 * Passing true undoes the setCancelable(false) from initViews.
	 */
	public void setDismissible(Boolean dismissible) {
		setCancelable(dismissible);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	@Override
	public void dismiss() {
		Log.d("qrs", "WaitiongDialog:  dismiss()");
		animation.stop();
		// Calling dismiss again, or before show, only stops the animation, since the base dismiss
		// runs only while showing.
		if (isShowing()) {
			super.dismiss();
		}
	}

	@Override
	public void setTitle(int id) {
		String title = context.getString(id);
		messageView.setText(title);
	}

	@Override
	public void show() {
		Log.d("qrs", "WaitiongDialog:  show()");
		super.show();
		animation.start();
	}
}
