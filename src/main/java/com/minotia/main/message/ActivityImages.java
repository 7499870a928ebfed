/*
 * Lets the user browse images in two steps. A list fragment is shown first, and messages it posts
 * to the handler swap in a grid fragment built from each message's bundle. The intent action
 * decides once whether the grid allows one choice or several. The grid is created on the first
 * message and reused after that, and each swap goes onto the back stack so the back key returns to
 * the list before the activity closes.
 */
package com.minotia.main.message;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.cyvolio.model.DeviceInfo;

public class ActivityImages extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "ImagesActivity";
	public static final boolean DEBUG = true;

    /**
     * Intent actions. Only the multiple action turns single choice off; any other action leaves it
     * on.
     */
    public static final String ACTION_IMAGE_SINGLE = "action.zxts.image.single";
    public static final String ACTION_IMAGE_MULTIPLE = "action.zxts.images.multiple";

	private FragmentImagesList mImagesList;
	private FragmentImagesGrid mImagesGrid;
    /**
     * Set by initIntentData before any grid exists. It is passed to the grid only when the grid is
     * first created, so a later change would not reach an existing grid.
     */
    private boolean mIsSingleChoice = true;

	@SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				if (mImagesGrid == null) {
					mImagesGrid = new FragmentImagesGrid();
                    mImagesGrid.setSingleChoice(mIsSingleChoice);
					mImagesGrid.setArguments(msg.peekData());
				} else {
					mImagesGrid.setArguments(msg.peekData());
					mImagesGrid.changedData(msg.peekData());
				}

				replaceFragment();
				break;
			}
			case 2: {
                if (mImagesGrid == null) {
                    mImagesGrid = new FragmentImagesGrid();
                    mImagesGrid.setSingleChoice(mIsSingleChoice);
                    mImagesGrid.setArguments(msg.peekData());
                } else {
                    mImagesGrid.setArguments(msg.peekData());
                    mImagesGrid.changedData(msg.peekData());
                }
                replaceFragment();
				break;
			}
			case 3: {
                if (mImagesGrid == null) {
                    mImagesGrid = new FragmentImagesGrid();
                    mImagesGrid.setSingleChoice(mIsSingleChoice);
                    mImagesGrid.setArguments(msg.peekData());
                } else {
                    mImagesGrid.setArguments(msg.peekData());
                    mImagesGrid.changedData(msg.peekData());
                }
                replaceFragment();
				break;
			}
			default:
				break;
			}
		}
	};

    private void initIntentData() {
        // A null intent or a null action leaves single choice at its default of true.
        if (getIntent() == null) {
            return;
        }

        if (getIntent().getAction() == null) {
            return;
        }

        if (getIntent().getAction().equals(ACTION_IMAGE_MULTIPLE)) {
            mIsSingleChoice = false;
        } else {
            mIsSingleChoice = true;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        initIntentData();

        if(DeviceInfo.getInstance().isVariantA()){
            setTitle(R.layout.title_style_one_x3);
        }else if(DeviceInfo.getInstance().isRestrictedDevice()){
            setTitle(R.layout.title_style_one_i6);
        }else{
            setTitle(R.layout.title_style_one);
        }
		// The title view is looked up only after setTitle has applied the device's title layout.
		TextView textView = (TextView) findViewById(R.id.title_name);
		textView.setText(R.string.activity_image);

		setContentView(R.layout.images_activity);

		// The list fragment holds mHandler so it can drive the switch to the grid.
		mImagesList = new FragmentImagesList();
		mImagesList.setHandler(mHandler);
		getFragmentManager().beginTransaction().replace(R.id.images_fragment, mImagesList).commit();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onBackButtonClick(View view) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// When a grid entry is on the back stack, popping it returns to the list; with none,
			// the list is showing and the activity closes. Returning true keeps the base class
			// from also handling the key.
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
			} else {
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	protected void replaceFragment() {
		if (mImagesGrid != null) {
			// Adding to the back stack lets onKeyDown undo this replace; each call adds a new
			// entry.
			getFragmentManager().beginTransaction().replace(R.id.images_fragment, mImagesGrid).addToBackStack(null).commit();
		}
	}
}
