/*
 * Shows one DefenseListBean in a full-width popup with its number, title, address and completion
 * status, plus two action views. Both the ll_guild row and the start-collection text go through
 * onClick to the OnDetailActionListener together with the same bean, so the receiver tells the
 * actions apart by the view's id. The bean must be assigned before inflateView runs, because
 * inflateView reads it.
 */
package com.minotia.defense;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.defense.model.DefenseListBean;

public class DetailPopupWindow extends PopupWindow implements View.OnClickListener {

    private Context context;
    private View contentView;
    private OnDetailActionListener listener;
    private DefenseListBean bean;

    public DetailPopupWindow(Context context, DefenseListBean bean) {
        super(context);
        this.context = context;
        this.bean = bean;
        inflateView(context);
        setupPopup();
    }

    private void setupPopup() {
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.pop_style);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A finger lifted above the top of ll_pop, measured in contentView coordinates, dismisses
        // the popup. Returning true consumes every touch on contentView.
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
        contentView = LayoutInflater.from(context).inflate(R.layout.defense_map_detail_popwindow, null);
        LinearLayout ll_pop = contentView.findViewById(R.id.ll_pop);
        TextView numberView = contentView.findViewById(R.id.tv_number);
        LinearLayout ll_guild = contentView.findViewById(R.id.ll_guild);
        TextView titleView = contentView.findViewById(R.id.tv_title);
        TextView addressView = contentView.findViewById(R.id.tv_location);
        TextView statusView = contentView.findViewById(R.id.tv_status);
        TextView tvStart = contentView.findViewById(R.id.tv_start_collection);
        // Concatenating with an empty string passes text. If seqNum is an int, setText would
        // otherwise treat the number as a resource id.
        numberView.setText(bean.seqNum + "");
        if (bean.status == 1) {
            numberView.setBackgroundResource(R.drawable.defense_map_completed);
            statusView.setTextColor(context.getResources().getColor(R.color.color_0a4acb));
            statusView.setText(R.string.collection_complete);
        } else {
            numberView.setBackgroundResource(R.drawable.defense_map_uncompleted);
            statusView.setTextColor(context.getResources().getColor(R.color.color_7f888d));
            // When the item is not complete and stopTime is empty, statusView keeps the text the
            // layout gives it. Otherwise the characters at indices 5 through 15 of stopTime are
            // shown, and a stopTime under 16 characters throws.
            if (!TextUtils.isEmpty(bean.stopTime)) {
                statusView.setText(bean.stopTime.substring(5, 16) + context.getResources().getString(R.string.collection_before));
            }
        }
        titleView.setText(bean.name);
        addressView.setText(bean.address);
        ll_guild.setOnClickListener(this);
        tvStart.setOnClickListener(this);
    }

    public void setOnDetailActionListener(OnDetailActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps on either action do nothing.
        if (listener != null) {
            listener.onAction(v, bean);
        }
    }

    public interface OnDetailActionListener {
        void onAction(View v, DefenseListBean bean);
    }
}
