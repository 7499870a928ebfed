/*
 * Adapts source beans to rows showing a name and a count, where row 0 is the "all" entry and shows
 * no count. The constructor turns a null list into an empty one. getBean and getItem return null
 * for an index at or past the end, while getView reads the list directly for positions the list
 * view asks for.
 */
package com.minotia.defense;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.defense.model.LocationSourceListBean;

import java.util.ArrayList;

/**
 * 定位资源下拉列表适配器
 */
public class LocationSourceAdapter extends BaseAdapter {
    /**
     * Guards setting items and the bounds-checked read in getBean; getCount and getView read
     * without it.
     */
    private final Object lock = new Object();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the caller's list rather than a copy.
     */
    private ArrayList<LocationSourceListBean> items = new ArrayList<>();

    public LocationSourceAdapter(Context context, ArrayList<LocationSourceListBean> items) {
        synchronized (lock) {
            if (null == items) {
                this.items = new ArrayList<LocationSourceListBean>();
            } else {
                this.items = items;
            }
        }
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public LocationSourceListBean getBean(int index) {
        synchronized (lock) {
            // With 4 beans, index 4 returns null instead of throwing.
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
        return getBean(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SourceViewHolder viewHolder;
        // Inflates and looks up child views only for a new row; a recycled row gets its holder
        // back from the tag.
        if (null == convertView) {
            viewHolder = new SourceViewHolder();
            convertView =
                    LayoutInflater.from(context).inflate(R.layout.list_item_history_pop, parent, false);
            viewHolder.rootView = (LinearLayout) convertView.findViewById(R.id.ll_root);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.countView = (TextView) convertView.findViewById(R.id.tv_num);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SourceViewHolder) convertView.getTag();
        }

        viewHolder.nameView.setText(items.get(position).name);
        // 第一项为“全部”，不显示数量
        if (position != 0) {
            viewHolder.countView.setText(String.valueOf(items.get(position).count));
        } else {
            // Empty text also clears a count left over when this row view was used at another
            // position.
            viewHolder.countView.setText("");
        }
        return convertView;
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row.
     */
    private class SourceViewHolder {
        LinearLayout rootView;
        TextView nameView;
        TextView countView;
    }
}
