/*
 * Backs a list of LocationMsg rows showing title and address, with a check icon on the one
 * selected row; the selection resets to index 0 whenever the list is replaced.
 */
package com.minotia.map;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.main.message.LocationMsg;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends BaseAdapter {

    /**
     * Holds the caller's list object itself, so clear() and the filtering in setItems change that
     * list.
     */
    private List<LocationMsg> items;

    private int selectedIndex;

    public LocationListAdapter(List<LocationMsg> list) {
        items = list;
        if (items == null) {
            items = new ArrayList<LocationMsg>();
        }
        selectedIndex = 0;
    }

    /**
     * Returns null when the list is empty or the index is out of range.
     */
    public LocationMsg getSelectedLocation() {
        if (selectedIndex >= 0 && selectedIndex < getCount()) {
            return getLocation(selectedIndex);
        }
        return null;
    }

    public LocationMsg getLocation(int position) {
        return items.get(position);
    }

    /**
     * Entries whose address is null or empty are removed from the passed list before it is shown;
     * a null list becomes an empty one.
     */
    public void setItems(List<LocationMsg> list) {

        if (list != null) {
            // walk backwards so removals do not skip the following entry
            for (int i = list.size() - 1; i >= 0; i--) {
                if (TextUtils.isEmpty(list.get(i).address)) {
                    list.remove(i);
                }
            }
        }
        items = list;
        if (items == null) {
            items = new ArrayList<LocationMsg>();
        }
        selectedIndex = 0;
        notifyDataSetChanged();
    }

    /**
     * selectedIndex is kept, and the range check in getSelectedLocation makes it return null while
     * the list is empty.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Out-of-range indexes leave the selection unchanged.
     */
    public void setSelectedIndex(int index) {
        if (index >= 0 && index < getCount()) {
            selectedIndex = index;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getLocation(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order, not the items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows reuse the ViewHolder stored in their tag; only new rows are inflated and
        // have their views looked up.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.list_item_location, null);
            ViewHolder holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.addressView = (TextView) convertView.findViewById(R.id.address);
            holder.checkView = (ImageView) convertView.findViewById(R.id.iv_check);
            convertView.setTag(holder);
        }

        LocationMsg item = getLocation(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.addressView.setText(item.address);
        holder.titleView.setText(item.title);
        // INVISIBLE rather than GONE keeps the icon's space, so titles line up across rows.
        holder.checkView.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }


    class ViewHolder {
        TextView titleView;
        TextView addressView;
        ImageView checkView;
    }

}
