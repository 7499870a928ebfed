package com.minotia.main.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.cyvolio.model.DeviceInfo;

/**
 * Vertical index of the 27 entries in letters. Touching or sliding over it reports the letter
 * under the finger to the listener and shows it in the hint view.
 */
public class SideBar extends View {

	// 26 capital letter and '#' sign
	public static String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z", "#" };

	// index of the touched obj
	private int touchedIndex = -1;

	// text view used to show the letter user touched
	private TextView letterHintView;

	// paint
	private Paint paint = new Paint();

	// the bar's height
	private int barHeight;

	// the listener of on letter changed
	private OnLetterChangedListener listener;

	// constructors
	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// get the action
		final int action = event.getAction();
		// the touched position
		final float y = event.getY();

		// last touched and current touched index
		int lastTouchedIndex = touchedIndex;
		int index;

		// listener
		OnLetterChangedListener listener = this.listener;

		// Maps the touch to a slot, using barHeight from the last onDraw. For example, with
		// barHeight 540 and y 100, 100 / 540 * 27 = 5, which is "F". A y above or below the bar
		// gives an index outside letters.
		index = (int) (y / barHeight * letters.length);
		switch (action) {

		// released
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

			// set transparent
			setBackgroundDrawable(new ColorDrawable(0));
			// Reset to -1 so the next touch fires a change even if it lands on the same letter as
			// before.
			touchedIndex = -1;

			// update view
			invalidate();

			if (null != letterHintView) {

				letterHintView.setVisibility(INVISIBLE);
			}
			break;

		default:

			// only when touched letters change, draw again
			if (lastTouchedIndex != index) {
				// Out-of-range indexes from touches outside the bar are ignored, and the last
				// highlighted letter is kept.
				if (index >= 0 && index < letters.length) {
					if (listener != null) {
						listener.onTouchingLetterChanged(letters[index]);

					}

					if (null != letterHintView) {

						letterHintView.setText(letters[index]);
						letterHintView.setVisibility(VISIBLE);
					}

					touchedIndex = index;

					// update view
					invalidate();
				}
			}
			break;
		}

		// Always consumes the event, so this view keeps receiving the move and up events of the
		// gesture.
		return true;
	}

	/**
	 * draw the letters now
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		int viewHeight = 0;

		// the bar's height is not equal to this view's height
		if (MinotiaApp.mCallBottomView.getVisibility() == View.VISIBLE) {

			// Only the image height is halved. For example, with a view height of 600 and an image
			// height of 80, the letters get 560.
			final int LETTER_CONTAINER_HEIGHT = getHeight()
					- MinotiaApp.mCallBottomView.findViewById(
							R.id.call_state_image).getHeight()
					/ 2;
			viewHeight = LETTER_CONTAINER_HEIGHT;

		} else {

			viewHeight = getHeight();
		}

		int viewWidth = getWidth();

		// set the bar's height
		this.barHeight = viewHeight;

		// Integer division. For example, 540 / 27 = 20; any remainder is left empty at the bottom.
		int singleHeight = viewHeight / letters.length;

		// draw letters
		for (int i = 0; i < letters.length; i++) {

			paint.setColor(Color.rgb(33, 65, 98));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);

			// scale the letters for difference screen
			if (DeviceInfo.getInstance().is480x800Screen()) {

				paint.setTextSize(20);
			} else {

				paint.setTextSize(30);
			}

			// highlight the touched letter
			if (i == touchedIndex) {

				paint.setColor(Color.parseColor("#9fabaa"));
				paint.setFakeBoldText(true);
			}

			float xPos = viewWidth / 2 - paint.measureText(letters[i]) / 2;
			// The baseline sits at the bottom of slot i, so letter 0 is drawn at y = singleHeight.
			float yPos = singleHeight * i + singleHeight;

			// draw text
			canvas.drawText(letters[i], xPos, yPos, paint);
			// Clears the highlight colour and fake bold so they do not carry over to the next
			// letter. Every attribute is set again each pass.
			paint.reset();
		}

	}

	/**
	 * set the Listener for it
	 * 
	 * @param listener
	 */
	public void setOnTouchingLetterChangedListener(
			OnLetterChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * set the view's text for hinting the letter you touch
	 * 
	 * @param view
	 */
	public void setTextView(TextView view) {

		this.letterHintView = view;
	}

	/**
	 * a interface to show a letter was changed
	 */
	public interface OnLetterChangedListener {

		public void onTouchingLetterChanged(String letter);

	}
}
