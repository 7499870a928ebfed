/*
 * Backs a list view with gathered history records, showing each record's location name, address
 * and resource name in a recycled row. The list can be swapped at any time through setItems, which
 * turns null into an empty list and then asks the view to redraw. getRecord and getItem return
 * null for an index at or past the end, while getView reads the list directly for positions the
 * list view asks for.
 */
package com.minotia.defense;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotia.R;
import com.cyvolio.minotia.system.gather.GatherHistoryInfo;

import java.util.ArrayList;

/**
 * 历史上报适配器
 */
public class HistoryAdapter extends BaseAdapter {
    /**
     * Guards replacing items and the bounds-checked read in getRecord; getCount and getView read
     * items without taking it.
     */
    private final Object lock = new Object();
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<GatherHistoryInfo> items;

    /**
     * A null list becomes an empty one, so getCount is 0 rather than throwing.
     */
    public HistoryAdapter(Context context, ArrayList<GatherHistoryInfo> items) {
        synchronized (lock) {
            if (null == items) {
                this.items = new ArrayList<GatherHistoryInfo>();
            } else {
                this.items = items;
            }
        }
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps a reference to the caller's list rather than copying it.
     */
    public void setItems(ArrayList<GatherHistoryInfo> items) {
        synchronized (lock) {
            if (null == items) {
                this.items = new ArrayList<GatherHistoryInfo>();
            } else {
                this.items = items;
            }
        }
        notifyDataSetChanged();
    }

    public GatherHistoryInfo getRecord(int index) {
        synchronized (lock) {
            // Bounds check on the upper end only: with 3 records, index 3 returns null instead of
            // throwing.
            if (items.size() > 0 && index < items.size()) {
                return items.get(index);
            }
            return null;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryViewHolder viewHolder;
        // Inflates and looks up child views only for a new row; a recycled row gets its cached
        // holder back from the tag.
        if (null == convertView) {
            convertView =
                    LayoutInflater.from(context).inflate(R.layout.list_item_history, parent, false);
            viewHolder = new HistoryViewHolder();
            viewHolder.rootView = (RelativeLayout) convertView.findViewById(R.id.rl_root);
            viewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.im_type);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.locationView = (TextView) convertView.findViewById(R.id.tv_location);
            viewHolder.typeView = (TextView) convertView.findViewById(R.id.tv_type);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HistoryViewHolder) convertView.getTag();
        }
        // Position comes from the list view and stays below getCount, so no bounds check is done
        // here.
        GatherHistoryInfo info = items.get(position);
        viewHolder.titleView.setText(info.locName);
        viewHolder.locationView.setText(info.locAddress);
        viewHolder.typeView.setText(info.resName);
        return convertView;
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row.
     */
    private class HistoryViewHolder {
        RelativeLayout rootView;
        ImageView typeIcon;
        TextView titleView;
        TextView locationView;
        TextView typeView;
    }
}
