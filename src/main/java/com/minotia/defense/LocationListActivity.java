/*
 * Lists the location source types the server returns for the local number. onCreate picks a title
 * layout for the device variant, reads the passed location and builds the list with
 * LocationGroupAdapter. loadSources then registers a response callback on HttpDownloadUtil and
 * only afterwards starts the query. A parsed, non-empty response replaces locationSources and
 * posts message 2, which hands the list to the adapter. Failures post message 1, which only
 * dismisses the waiting dialog.
 */
package com.minotia.defense;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.minotia.R;
import com.minotia.RegistController;
import com.minotia.common.BaseActivity;
import com.minotia.common.CommonUtils;
import com.minotia.defense.model.LocationSourceListBean;
import com.minotia.defense.model.LocationSourceListRsp;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.cyvolio.model.DeviceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LocationListActivity extends BaseActivity {

    private ArrayList<LocationSourceListBean> locationSources = new ArrayList<LocationSourceListBean>();
    private LocationGroupAdapter locationAdapter;
    private ListView listView;
    /**
     * The activity is constructed on the main thread, so results posted from the response callback
     * reach the adapter on the UI thread.
     */
    private final Handler handler = new ListWeakHandler(this);
    private Context activityContext;
    private BDLocation currentLocation;
    
    private class ListWeakHandler extends Handler {

        WeakReference<Activity> activityRef;
        
        public ListWeakHandler(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //请求失败，关闭等待框
                    RegistController.getInstance().cancelWaitingDialog();
                    break;
                case 2:
                    //展示资源列表
                    RegistController.getInstance().cancelWaitingDialog();
                    locationAdapter.setSources(locationSources);
                    break;
                default:
                    break;
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        // Variant A maps to 0; otherwise a restricted device maps to 1, and any other device to 2.
        // Each value picks its own title bar layout.
        int variat = DeviceInfo.getInstance().isVariantA() ? 0 : DeviceInfo.getInstance()
                .isRestrictedDevice() ? 1 : 2;

        switch (variat) {
            case 0:
                setTitle(R.layout.title_style_one_x3);
                break;
            case 1:
                setTitle(R.layout.title_style_one_i6);
                break;
            default:
            	setTitle(R.layout.title_style_one);
                break;
        }
        
        setContentView(R.layout.defense_list_popwindow);
        // This is null if the caller sent no "location" extra; it is passed to the adapter as is.
        currentLocation = getIntent().getParcelableExtra("location");
        initViews();
        loadSources(true);
    }
    
    private void initViews() {
    	TextView title = (TextView) findViewById(R.id.title_name);
        title.setText(R.string.source_type);
        locationAdapter = new LocationGroupAdapter(this, locationSources, 2, currentLocation);
        listView = (ListView) findViewById(R.id.lv_collection);
        listView.setAdapter(locationAdapter);
        listView.requestFocus();
    }
    
    @Override
    protected boolean isNeedShowBottomView() {
        return false;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the delayed messages, including the 10-second failure message, so none of them
        // runs after the activity is gone.
        handler.removeCallbacksAndMessages(null);

    }
    
    private void loadSources(final boolean showForcedDialog) {
        if (showForcedDialog) {
        	RegistController.getInstance().showLoginDialog(
            		this,
            		getString(R.string.loading));
        }
        // The callback is registered before the query starts, so the response is delivered to this
        // screen's callback.
        HttpDownloadUtil.getInstance().setCallback(
                new HttpDownloadUtil.Callback() {
                    @Override
                    public void onResponse(String response) {
                    	// The dialog is dismissed on any response; on the failure paths, message 1
                    	// dismisses it again 10 seconds later.
                    	RegistController.getInstance().cancelWaitingDialog();
                    	if (TextUtils.isEmpty(response)) {
                            handler.sendEmptyMessageDelayed(1, 10000);
                        } else if (response.equals("fail") || response.equals("error")) {
                            handler.sendEmptyMessageDelayed(1, 10000);
                        } else {
                            Gson gson = new Gson();
                            LocationSourceListRsp sources = null;
                            try {
                                // Malformed JSON is caught and turned into a null result, which
                                // takes the same failure path as an empty response.
                                sources = gson.fromJson(response,
                                		new TypeToken<LocationSourceListRsp>(){}.getType());
                            } catch (JsonParseException e) {
                                sources = null;
                            }
                            if (sources == null) {
                                handler.sendEmptyMessageDelayed(1, 10000);
                                return;
                            }
                            // A response with no resources posts no message at all, so the list
                            // already shown stays in place.
                            if (sources.resource != null && sources.resource.size() > 0) {
                            	locationSources.clear();
                                // The field now points at the parsed list; the adapter sees it
                                // only when message 2 passes it to setSources.
                                locationSources = sources.resource;
                                handler.sendEmptyMessageDelayed(2, 100);
                            }
                        }
                    }
                });
        HttpDownloadUtil.getInstance().async_queryResource(CommonUtils.getLocalNumber());
    }
}
