/*
 * Drop-down popup listing resource types from the local user's gather history. The constructor
 * loads that history, and when it is non-empty, builds a list headed by an "all" entry with id 0,
 * then one entry per distinct resId with its history count. LocationSourceAdapter shows that list,
 * and tapping a row hands the bean at that position to the registered OnSourceSelectedListener.
 * Releasing a touch above the ll_pop view dismisses the window.
 */
package com.minotia.defense;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.defense.model.LocationSourceListBean;
import com.cyvolio.minotia.dataprovider.GatherHistoryHelper;
import com.cyvolio.minotia.system.gather.GatherHistoryInfo;

import java.util.ArrayList;

/**
 * 定位列表下拉弹框
 */
public class LocationListPopWindow extends PopupWindow implements AdapterView.OnItemClickListener {

    private Context context;
    private LocationSourceAdapter adapter;
    private ArrayList<LocationSourceListBean> sources = new ArrayList<>();
    /**
     * History records for the local number; buildSourceList removes duplicates from this list in
     * place.
     */
    private ArrayList<GatherHistoryInfo> collections = new ArrayList<>();
    private ListView listView;
    private int width;
    private GatherHistoryHelper dataProvider;
    private View contentView;

    private OnSourceSelectedListener listener;

    public LocationListPopWindow(Context context, int width) {
        super(context);
        this.context = context;
        this.width = width;
        dataProvider = GatherHistoryHelper.getInstance();
        collections =
                dataProvider.getHistoryByUserNumber(CommonUtils.getLocalNumber());
        // With no history, sources stays empty and not even the "all" row is shown.
        if (collections.size() > 0) {
            buildSourceList();
        }
        initView(context);
    }

    private void buildSourceList() {
        LocationSourceListBean allBean = new LocationSourceListBean();
        allBean.id = 0;
        allBean.name = context.getResources().getString(R.string.gather_pop_all);
        sources.add(allBean);
        // 按资源ID去重
        for (int i = 0; i < collections.size(); i++) {
            // Walks backward from the end so removing index j does not shift entries not yet
            // compared; the earliest record per resId is kept. Example: resIds [5,7,5,7]: i=0
            // removes index 2 giving [5,7,7], then i=1 removes index 2 giving [5,7].
            for (int j = collections.size() - 1; j > i; j--) {
                if (collections.get(i).resId.equals(collections.get(j).resId)) {
                    collections.remove(j);
                }
            }
        }
        for (int i = 0; i < collections.size(); i++) {
            LocationSourceListBean bean = new LocationSourceListBean();
            // resId must parse as an int, or Integer.parseInt throws NumberFormatException.
            bean.id = Integer.parseInt(collections.get(i).resId);
            bean.name = collections.get(i).resName;
            // Count comes from a separate history query for each resource.
            bean.count = dataProvider.getHistoryByResId(collections.get(i).resId).size();
            sources.add(bean);
        }
    }

    private void initView(Context context) {
        contentView =
                LayoutInflater.from(context).inflate(R.layout.defense_list_popwindow, null);
        // The adapter shares the sources list, so a list position equals an index into sources in
        // onItemClick.
        adapter = new LocationSourceAdapter(this.context, sources);
        listView = (ListView) contentView.findViewById(R.id.lv_collection);
        listView.setAdapter(adapter);
        listView.requestFocus();
        listView.setOnItemClickListener(this);

        initWindow();
    }

    private void initWindow() {
        setContentView(contentView);
        setWidth(width);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        // 点击列表上方区域直接消失popwindow
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Both values are in contentView coordinates: a release whose y lies above
                // ll_pop's top edge closes the popup. Returning true consumes every touch on the
                // content view.
                int bottom = contentView.findViewById(R.id.ll_pop).getTop();
                int popY = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (popY < bottom) {
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

    public void setOnSourceSelectedListener(OnSourceSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 gives the "all" bean, with id 0 and no count set.
        LocationSourceListBean bean = sources.get(position);
        Log.d("LocationListPopwindow", "direct on click NUMBER " + bean);
        if (null != listener) {
            listener.onSourceSelected(view, bean);
        }
    }

    /**
     * 列表回调接口
     */
    public interface OnSourceSelectedListener {
        void onSourceSelected(View view,
                                 LocationSourceListBean bean);
    }
}
