/*
 * Full-width dialog showing defense_dialog_layout, closed by tapping tv_sure or by cancelling.
 * Views are set up in the constructor, so it can be shown right away.
 */
package com.minotia.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.minotia.R;

public class ConfirmDialog extends Dialog {

	public ConfirmDialog(Context context) {
		super(context, R.style.waiting_dialog_style);
		setUpViews();
	}
	private TextView confirmText;

	@SuppressLint("ResourceType")
	private void setUpViews() {
		setContentView(R.layout.defense_dialog_layout);
		setCancelable(true);
		Window mWindow = getWindow();
		WindowManager.LayoutParams params = mWindow.getAttributes();
		// The window parameters read before this are written back at the end of this method, with
		// match-parent width and wrap-content height.
		mWindow.setGravity(24);
		confirmText = (TextView) findViewById(R.id.tv_sure);
		confirmText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmDialog.this.dismiss();
			}
		});
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindow.setAttributes(params);
	}
	
	/**
	 * Controls whether the back key can cancel the dialog.
	 */
	public void setDismissable(Boolean dismisable) {
		setCancelable(dismisable);
	}

	@Override
	public void dismiss() {
		if (this.isShowing()) {
			super.dismiss();
		}
	}

	@Override
	public void show() {
		super.show();
	}
}
