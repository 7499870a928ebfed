/*
 * Shows location sources as grouped rows: each row has the source name as a header over a grid of
 * that source's locations. Binding a row creates a fresh LocationItemAdapter from the source bean,
 * which renders the location icons and names. Tapping a grid cell builds a GatherHistoryInfo from
 * the source id and name plus the location id, icon and name. It starts LocationSubmitActivity
 * with that record, the stored BDLocation and a "from" value of "report", using the constructor's
 * request code, then finishes the list activity.
 */
package com.minotia.defense;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.minotia.R;
import com.minotia.defense.model.LocationLocListBean;
import com.minotia.defense.model.LocationSourceListBean;
import com.squareup.picasso.Picasso;
import com.cyvolio.minotia.system.gather.GatherHistoryInfo;

import java.util.ArrayList;

/**
 * 分组上报列表适配器
 */
public class LocationGroupAdapter extends BaseAdapter {
    /**
     * Guards replacing sources and the bounds-checked read in getSource; getCount and getView read
     * without it.
     */
    private final Object lock = new Object();
    private LocationListActivity activity;
    private LayoutInflater inflater;
    private ArrayList<LocationSourceListBean> sources = new ArrayList<>();

    /**
     * Passed unchanged into every submit intent under the "location" extra.
     */
    private BDLocation location;
    /**
     * Request code for every startActivityForResult launched from a grid cell.
     */
    private int requestCode;

    public LocationGroupAdapter(LocationListActivity activity,
                                ArrayList<LocationSourceListBean> sources,
                                int requestCode,
                                BDLocation location) {
        synchronized (lock) {
            if (null == sources) {
                this.sources = new ArrayList<LocationSourceListBean>();
            } else {
                this.sources = sources;
            }
        }
        this.activity = activity;
        this.requestCode = requestCode;
        this.location = location;
        inflater = LayoutInflater.from(activity);
    }

    public LocationSourceListBean getSource(int index) {
        synchronized (lock) {
            if (sources.size() > 0 && index < sources.size()) {
                return sources.get(index);
            }
            return null;
        }
    }

    /**
     * Callers must pass a non-null list: unlike the constructor this stores the argument as given,
     * and getCount calls size() on it.
     */
    public void setSources(ArrayList<LocationSourceListBean> sources) {
        synchronized (lock) {
            this.sources = sources;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sources.size();
    }

    @Override
    public Object getItem(int position) {
        return getSource(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder;
        if (null == convertView) {
            viewHolder = new GroupViewHolder();
            convertView =
                    LayoutInflater.from(activity)
                            .inflate(R.layout.list_item_source_tag, parent, false);
            viewHolder.tagView = (TextView) convertView.findViewById(R.id.tv_tag);
            viewHolder.gridView = (GridView) convertView.findViewById(R.id.gv_source);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }

        LocationSourceListBean bean = sources.get(position);
        viewHolder.tagView.setText(bean.name);
        // Set on every bind, so recycled header views always get this background.
        viewHolder.tagView.setBackgroundColor(activity.getResources().getColor(
                R.color.color_efefef));
        // A new grid adapter on each bind means a recycled row never shows locations of the source
        // it held before.
        LocationItemAdapter gridAdapter = new LocationItemAdapter(bean);
        viewHolder.gridView.setAdapter(gridAdapter);

        return convertView;
    }

    /**
     * Grid adapter for one source's locations; reads the enclosing adapter's activity, location
     * and requestCode when a cell is tapped.
     */
    class LocationItemAdapter extends BaseAdapter {
        private ArrayList<LocationLocListBean> locations = new ArrayList<>();
        private int sourceId;
        private String sourceName;

        public LocationItemAdapter(LocationSourceListBean bean) {
            sourceId = bean.id;
            sourceName = bean.name;
            // Uses the bean's own list, which must be non-null because getCount calls size() on
            // it.
            locations = bean.location;
            // Writes the enclosing adapter's inflater field; getView below inflates through
            // LayoutInflater.from(activity) instead.
            inflater = LayoutInflater.from(activity);
        }

        public LocationLocListBean getLocation(int index) {
            if (locations.size() > 0 && index < locations.size()) {
                return locations.get(index);
            }
            return null;
        }

        @Override
        public int getCount() {
            return locations.size();
        }

        @Override
        public Object getItem(int position) {
            return getLocation(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LocationItemViewHolder viewHolder;
            if (null == convertView) {
                viewHolder = new LocationItemViewHolder();
                convertView =
                        LayoutInflater.from(activity).inflate(R.layout.list_item_source, parent, false);
                viewHolder.rootView = (LinearLayout) convertView.findViewById(R.id.rl_root);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.im_icon);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (LocationItemViewHolder) convertView.getTag();
            }
            final LocationLocListBean item = locations.get(position);
            // A null entry leaves the cell's text, icon and click listener unchanged.
            if (null != item) {
                viewHolder.nameView.setText(item.name);
                String imgName = item.icon;
                // The icon string is looked up as a drawable name in the app package;
                // getIdentifier returns 0 when no drawable has that name, which selects the else
                // branch.
                int resId = activity.getResources().getIdentifier(imgName, "drawable",
                        activity.getPackageName());
                if (resId != 0) {
                    Picasso.with(activity).load(resId)
                            .into(viewHolder.iconView);
                } else {
                    // Cancels any pending Picasso load for this recycled ImageView so an earlier
                    // request cannot fill it after it is cleared.
                    Picasso.with(activity).cancelRequest(viewHolder.iconView);
                    viewHolder.iconView.setImageDrawable(null);
                }
                viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Source and location ids are ints in the beans but go into the record as
                        // strings.
                        GatherHistoryInfo info = new GatherHistoryInfo();
                        info.resId = String.valueOf(sourceId);
                        info.resName = sourceName;
                        info.locId = String.valueOf(item.id);
                        info.locIcon = item.icon;
                        info.locName = item.name;
                        Intent intent = new Intent(activity, LocationSubmitActivity.class);
                        intent.putExtra("location", location);
                        intent.putExtra("hisInfo", info);
                        intent.putExtra("from", "report");
                        // The list activity finishes right after launching the submit screen, so
                        // going back from that screen does not return to this list.
                        activity.startActivityForResult(intent, requestCode);
                        activity.finish();
                    }
                });
            }

            return convertView;
        }

        private class LocationItemViewHolder {
            LinearLayout rootView;
            ImageView iconView;
            TextView nameView;
        }
    }

    /**
     * Holds a group row's header and grid so findViewById runs once per inflated row.
     */
    private class GroupViewHolder {
        TextView tagView;
        GridView gridView;
    }
}
