/*
 * Static entry points that turn shortcut actions into screens, calls or navigation. Each method
 * either starts an activity through an intent, or hands the work to GotaSystem, VideoUtils or an
 * external map app, and shows a toast when a required number or group is missing. The three
 * navigation methods first check the installed package list through isAppInstalled. When the
 * target map app is absent, they show a toast and open its store page through openAppStore.
 */
package com.minotia.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.common.VideoUtils;
import com.minotia.defense.DefenseMapActivity;
import com.minotia.defense.model.DefenseListBean;
import com.minotia.main.broadcast.BroadcastThreadsActivity;
import com.minotia.map.GroupMemberManager;
import com.minotia.map.MapActivity;
import com.minotia.provider.message.MessageHelper;
import com.cyvolio.model.PubDefine;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.location.BaiduLocationManager;

import java.util.List;

public class ShortcutLauncher {

    public static int counter = 0;

    /*
     * 打开广播列表
     */
    public static void openBroadcastThreads(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, BroadcastThreadsActivity.class);
        // NEW_TASK lets this start from a non-activity context such as a service or receiver.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Null and empty numbers both show the dispatcher-unset toast; any other number starts the
     * video call on a new background thread, so the caller is not blocked.
     */
    public static void dial(Context context,String dialNumber){
        if(dialNumber!=null && !dialNumber.equals("")){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // dialNumber is captured by the anonymous Runnable, so it must stay
                    // effectively final.
                    VideoUtils.startVideoTraffic(dialNumber);
                }
            }).start();
        } else{
            CommonUtils.showToastText(context,context.getResources().getString(R.string.dispatcher_unset));
        }
    }
    /*
     * 一键对讲
     */
    public static void openGroup(Context context,PubDefine.ContactBase workgroupinfo){
        // When workgroupinfo is non-null but GroupDataProvider has no instance, nothing happens
        // and nothing is logged.
        if(workgroupinfo!=null) {
            if (GroupDataProvider.getInstance()!=null){
                // Copies captured by the anonymous callback below.
                final Context context_ = context;
                final PubDefine.ContactBase workgroupinfo_ = workgroupinfo;
                // 群组类型为0时先检查群组成员
                if(GroupDataProvider.getInstance().getGroupType(workgroupinfo.getNumber())==0)
                    GroupMemberManager.getInstance().checkGroupMember(null, workgroupinfo.getNumber(), false, new GroupMemberManager.AvailableCallback() {
                        @Override
                        public void onAvailable() {
                            // Runs only when checkGroupMember reports the group available; until
                            // then the member list is not opened.
                            Log.d("ShortcutMethod","intentToGroup");
                            openGroupNumberList(context_,workgroupinfo_);
                        }
                    });
                else
                    openGroupNumberList(context_,workgroupinfo_);
            }
        }
        else
         Log.e("ShortcutMethod", "intentToGroup workgroupinfo is null");
    }

    /*
     * 跳转群组成员列表
     */
    public static void openGroupNumberList(Context context,PubDefine.ContactBase workgroupinfo){
        Intent intent = new Intent();
        // The receiving screen gets the group only by its number, and it is found through the
        // custom action rather than a class.
        intent.putExtra("keycode_number",workgroupinfo.getNumber());
        intent.setAction("com.echat.group.number.list");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /*
     * 跳转群组地图
     */
    public static void openGroupMap(Context context){
        // Uses the first fast-call group; a null result shows the no-group toast instead of
        // opening the map.
        PubDefine.ContactBase workgroupinfo = GroupDataProvider.getInstance().getFirstFastCall();
        if(workgroupinfo!=null) {
            MapActivity.launchForGroup(context,workgroupinfo.getGroupId(), workgroupinfo.getNumber());
        }else{

            CommonUtils.showToastText(context,context.getResources().getString(R.string.no_group_info));
        }
    }
    /*
     * 调度台消息
     */
    public static void openDispatcherMessages(Context context,String dispatchNumber) {

        // Only null counts as unset here; an empty number still builds the intent.
        if(dispatchNumber==null)
            CommonUtils.showToastText(context,context.getResources().getString(R.string.dispatcher_unset));
        else{
            Intent intent = new Intent();
            intent.setAction("com.minotia.messages.list");
            intent.putExtra("mic_show",0);
            intent.putExtra("number",dispatchNumber );
            intent.putExtra("number_type",2);
            intent.putExtra("user_type",1);
            intent.putExtra("reply_situation_report",true);
            context.startActivity(intent);
        }
    }
    /*
     * 某人消息
     */
    public static void openMessages(Context context,PubDefine.ContactBase contactinfo) {

        Log.d("ShortcutMethod", "intentToMessage  numebe=" + contactinfo.getNumber());
        // contactinfo must be non-null, since it is dereferenced in the log above. The thread id
        // is looked up with the same type 3 that goes into number_type, so the list opens on this
        // number's conversation.
        int id = MessageHelper.getInstance().getThreadId(contactinfo.getNumber(), 3);
        Intent intent = new Intent();
        intent.setAction("com.minotia.messages.list");
        intent.putExtra("number_type",3);
        intent.putExtra("number", contactinfo.getNumber());
        intent.putExtra("_id", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("read", 1);
        context.startActivity(intent);

    }
    /*
     * 紧急告警
     */
    public static void startEmergencyAlarm(Context context,String alarmNumber) {

        // Only null is treated as unset; any other value, empty included, is passed to GotaSystem.
        if(alarmNumber==null)
            CommonUtils.showToastText(context, context.getResources().getString(R.string.dispatcher_unset));
        else
            GotaSystem.getInstance().startEmergAlarm(alarmNumber);
    }

    /*
     * 签入
     */
    public static void signIn(Context context,BaiduLocationManager baiduLocationManager){
        // context is not used; sign-in is delegated with the given location manager.
        GotaSystem.getInstance().signIn(baiduLocationManager);

    }
    /*
     * 打开防区地图
     */
    public static void openDefenseMap(Context context,String ident){


        // No NEW_TASK flag is set here, so context must be an activity. ident reaches the map
        // screen as the "from" extra.
        Intent i = new Intent();
        i.setClass(context, DefenseMapActivity.class);
        i.putExtra("from",ident);
        context.startActivity(i);
    }
    /*
     * 打开应用商店
     */
    public static void openAppStore(Context context,String appKey) {
        //跳转应用市场
        Uri uri = Uri.parse("market://details?id=" + appKey);
        // resolveActivity returns null when no installed app handles the market URI, and then the
        // method returns without any message.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(context.getPackageManager()) != null) { //可以接收
            context.startActivity(intent);
        }
    }
    /**
     * Does a linear scan over every installed package, comparing exact package names, so url must
     * be a package name. A null package list counts as not installed.
     */
    private static boolean isAppInstalled(String url,Context context){
        PackageManager packageManager = context.getPackageManager();
        // 获取所有已安装程序的包信息
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        if(packageInfos != null){
            // 先判断下包名
            for(PackageInfo info : packageInfos){
                if (info.packageName.equals(url)){
                    return true;
                }
            }
        }
        return  false;
    }
    /*
     * 防区地图导航（百度地图）
     */
    public static void navigateBaidu(Context context, DefenseListBean dd){
        // 跳转百度地图
        if (isAppInstalled("com.baidu.BaiduMap",context)) {
            // dd must be non-null and carry a location. With latitude 39.9 and longitude 116.4 the
            // destination becomes "latlng:39.9,116.4|name:" followed by the address.
            LatLng pt = dd.getLatLng();
            Intent intent = new Intent();
            intent.setData(Uri.parse("baidumap://map/direction?"
                    + "destination=latlng:" +
                    pt.latitude + "," +
                    pt.longitude + "|name:" +
                    dd.address
                    + "&mode=driving"   // 导航方式
                    + "&src=com.baidu.BaiduMap"));

            context.startActivity(intent);
        }else{
            // When the app is missing, a toast is shown and then the store page for the same
            // package name is opened.
            CommonUtils.showToast(context,R.string.baidu_map_uninstall);
            // 引导用户到百度地图的安装页面
            openAppStore(context,"com.baidu.BaiduMap");
        }
    }
    /*
     * 防区地图导航（高德地图）
     */
    public static void navigateAmap(Context context,DefenseListBean dd) {
        // 跳转gaode地图

        if (isAppInstalled("com.autonavi.minimap",context)) {
            String appname = "amap";
            // appname is sent as the sourceApplication parameter.
            StringBuffer stringBuffer = new StringBuffer("androidamap://navi?sourceApplication=").append(appname);

            stringBuffer.append("&lat=").append(dd.latitude)
                    .append("&lon=").append(dd.longitude)
                    .append("&keywords=" + dd.address).append("&dev=")
                    .append(0).append("&style=").append(2);

            Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(stringBuffer.toString()));
            // setPackage restricts the view intent to the checked map app, so no chooser or other
            // handler takes it.
            intent.setPackage("com.autonavi.minimap");
            context.startActivity(intent);
        } else{
            CommonUtils.showToast(context, R.string.gaode_map_uninstall);
            openAppStore(context,"com.autonavi.minimap");
        }
    }
    /*
     * 腾讯地图导航
     */
    public static void navigateTencent(Context context,DefenseListBean dd){
        if (isAppInstalled("com.tencent.map",context)) {
            // Coordinates go into tocoord as "lat,lng" and the address as the destination name.
            // This intent has no setPackage, so any app handling the scheme can resolve it.
            StringBuffer stringBuffer = new StringBuffer("qqmap://map/routeplan?type=drive")
                    .append("&tocoord=" + dd.latitude + "," + dd.longitude)
                    .append("&to=" + dd.address);
            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(stringBuffer.toString()));
            context.startActivity(intent);
        }else{
            // Same fallback as the other navigation methods: a toast, then the store page.
            CommonUtils.showToast(context,R.string.tencent_map_uninstall);
            // 引导用户到腾讯地图的安装页面
            openAppStore(context,"com.tencent.map");
        }
    }

}
