/*
 * Shows a focusable popup of a given width with three choice rows, and passes whichever row is
 * tapped to the registered OnItemChooseListener. The caller tells the choices apart by the view.
 * The constructor inflates the layout and wires the clicks before setupPopup hands contentView to
 * the window, so those two calls must run in that order. Touches that end above the ll_pop panel
 * close the popup.
 */
package com.minotia.defense;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.minotia.R;

public class ChoosePopupWindow extends PopupWindow implements View.OnClickListener {

    private Context context;
    private View contentView;
    private int width;
    private OnItemChooseListener listener;

    public ChoosePopupWindow(Context context, int width) {
        super(context);
        this.context = context;
        this.width = width;
        inflateView(context);
        setupPopup();
    }

    private void setupPopup() {
        setContentView(contentView);
        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The top of ll_pop is read at each touch, relative to its parent, and compared with the
        // touch y in contentView coordinates. For example, with the panel at top 300, a finger
        // lifted at y 120 dismisses the popup and one lifted at y 450 does not. Returning true
        // consumes every touch, so only ACTION_UP has an effect.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = contentView.findViewById(R.id.ll_pop).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

    private void inflateView(Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.defense_map_choose_popwindow, null);
        LinearLayout ll_pop = contentView.findViewById(R.id.ll_pop);
        TextView tvAll = contentView.findViewById(R.id.tv_all);
        TextView tvComplete = contentView.findViewById(R.id.tv_complete);
        TextView tvNotComplete = contentView.findViewById(R.id.tv_not_complete);
        ll_pop.setGravity(Gravity.CENTER_HORIZONTAL);
        tvAll.setOnClickListener(this);
        tvComplete.setOnClickListener(this);
        tvNotComplete.setOnClickListener(this);
    }

    public void setOnItemChooseListener(OnItemChooseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks made before setOnItemChooseListener, or after it is set to null, are dropped.
        if (listener != null) {
            listener.setOnItemChoose(v);
        }
    }

    public interface OnItemChooseListener {
        void setOnItemChoose(View v);
    }
}
