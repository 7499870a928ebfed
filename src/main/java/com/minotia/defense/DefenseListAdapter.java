/*
 * Supplies one list row per DefenseListBean and styles each row as complete or not complete.
 * getView inflates a row or reuses a recycled one, caches its text views in a ViewHolder stored as
 * the view tag, and bindView fills them from the bean at that position. setBeans swaps the whole
 * list and asks the list to redraw. The lock object is held by the constructor, getBean and
 * setBeans; getCount and bindView read the list without it.
 */
package com.minotia.defense;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.defense.model.DefenseListBean;

import java.util.ArrayList;

public class DefenseListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private final Object lock = new Object();
    private ArrayList<DefenseListBean> beans;

    /**
     * A null list is replaced by an empty one, so getCount starts at 0 instead of failing.
     */
    public DefenseListAdapter(Context context, ArrayList<DefenseListBean> lists) {
        synchronized (lock) {
            if (lists == null) {
                this.beans = new ArrayList<>();
            } else {
                this.beans = lists;
            }
        }
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    private void bindView(View view, ViewHolder holder, int position) {
        RelativeLayout root = (RelativeLayout) view;
        // With an empty list or a null entry, the method returns without touching the row's views.
        if (beans.size() <= 0 || beans.get(position) == null) {
            return;
        }
        DefenseListBean bean = beans.get(position);
        holder.numberText.setText(bean.seqNum + "");
        holder.titleText.setText(bean.name);
        holder.locationText.setText(bean.address);
        // Status 1 gets a white background, the online marker and blue complete text. Any other
        // value is shown as not complete.
        if (bean.status == 1) {
            root.setBackgroundColor(context.getResources().getColor(R.color.color_ffffff));
            holder.numberText.setBackgroundResource(R.drawable.map_online);
            holder.statusText.setTextColor(context.getResources().getColor(R.color.color_0a4acb));
            holder.statusText.setText(context.getResources().getString(R.string.collection_complete));
        } else {
            root.setBackgroundColor(context.getResources().getColor(R.color.color_efefef));
            holder.numberText.setBackgroundResource(R.drawable.map_offline);
            holder.statusText.setTextColor(context.getResources().getColor(R.color.color_7f888d));
            if (!TextUtils.isEmpty(bean.stopTime)) {
                // Keeps the characters at indices 5 through 15 of stopTime, eleven in all,
                // followed by the collection_before string. A stopTime shorter than 16 characters
                // throws StringIndexOutOfBoundsException.
                holder.statusText.setText(bean.stopTime.substring(5, 16) + context.getResources().getString(R.string.collection_before));
            } else {
                holder.statusText.setText("");
            }
        }
    }

    public DefenseListBean getBean(int position) {
        synchronized (lock) {
            DefenseListBean bean = null;
            // Positions at or past the end return null instead of throwing.
            if (beans.size() > 0 && position < beans.size()) {
                bean = beans.get(position);
            }
            return bean;
        }
    }

    /**
     * The list is stored as given, with no copy and no null check. getCount calls size() on it, so
     * callers must pass a non-null list.
     */
    public void setBeans(ArrayList<DefenseListBean> beans) {
        synchronized (lock) {
            this.beans = beans;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return beans.size();
    }

    @Override
    public Object getItem(int position) {
        return getBean(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are only positions, so they change whenever setBeans reorders the data.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating against the parent without attaching lets the row take its layout params
            // from the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_defense, parent, false);
            holder = new ViewHolder();
            holder.root = convertView.findViewById(R.id.rl_root);
            holder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
            holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
            holder.locationText = (TextView) convertView.findViewById(R.id.tv_location);
            holder.statusText = (TextView) convertView.findViewById(R.id.tv_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindView(convertView, holder, position);
        return convertView;
    }

    private class ViewHolder {
        RelativeLayout root;
        TextView numberText;
        TextView titleText;
        TextView locationText;
        TextView statusText;
    }
}
