package com.cyvolio.minotia.system.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.signin.SignInManager;

/**
 * 进行地位的上报
 * Implement of android / baidu gps locations
 *
 */
public class GpsLocationReporter implements IntervalListener {

    /**
     * The tag string differs from the class name, so log filters must use it rather than the class
     * name.
     */
    private static String TAG = "LocationImplement";
    private Context context = null;

    private GpsLocationListener.GpsLocationCallback listener;

    // Type of location provider
    private int locationType = 0;//0 android 1 baidu

    private GpsLocationManager androidLocation;
    private BaiduLocationManager baiduLocation = null;
    /* handler */
    private Handler handler;

    /* gps location param */
    private boolean started = false;
    private boolean needStartLocation = false;
    private String systemId = "";
    private String dispatchName = "";

    /* use client interval time */
    private long clientIntervalStart;
    private boolean useClientInterval;

    /* gps locate interval, start and stop times */

    private long systemIntervalTime;
    private long systemReportStartTime;
    private long systemReportStopTime;

    /*handler message defines*/
    private final int EVT_START_LOCATION = 1;
    private final int EVT_FOR_REPORT_LOCATION = 2;
    private final int EVT_REPORT_LOCATION_CLOSED = 3;
    private final int EVT_RESTART_LOCATION = 4;
    private final int EVT_DENSE_LOCATION_TIMEOUT = 5;

    /**
     * Counts the location-error reports in the current close burst. startReportClose sends the
     * first report and sets this to 1. The handler then sends reports 2 and 3, one second apart,
     * and stops once the count reaches 3.
     */
    private int reportCloseCount = 0;

    /* location interval in milliseconds while the client interval is used */
    private long clientIntervalTime = 3000;

    /**
     * Constructor
     *
     * @param ctx
     * @param listener
     */
    public GpsLocationReporter(Context ctx, GpsLocationListener.GpsLocationCallback listener) {
        context = ctx;
        this.listener = listener;
        initLocation();
        initLocationRequestInfo();
        // Every EVT_* message is handled on this single thread, so those handlers never run
        // concurrently with each other.
        HandlerThread handlerThread = new HandlerThread("GpsReportHandler", Thread.MAX_PRIORITY);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case EVT_START_LOCATION:
                        Log.d(TAG, "handleMessage EVT_START_LOCATION");
                        startLocation();
                        break;
                    case EVT_FOR_REPORT_LOCATION:
                        Log.d(TAG, "handleMessage EVT_FOR_REPORT_LOCATION");
                        // Holds the same lock as startLocation and stopLocation, which clear this
                        // message. A report and its rescheduling therefore never interleave with a
                        // start or stop.
                        synchronized (GpsLocationReporter.this) {
                            // The server's request ends at its stop time: reporting stops and the
                            // saved request is cleared, as a cancel does.
                            if (systemReportStopTime > 0 && System.currentTimeMillis() >= systemReportStopTime) {
                                stopLocation(true);
                                saveLocationRequestInfo(0, 0, 0, "", "");
                                break;
                            }
                            reportLocation(systemId, 6);
                            long interval = getIntervalTime();
                            // An interval of 0 ends the periodic chain; only the next
                            // startLocation or onIntervalChange(true) posts this message again.
                            if (interval != 0) {
                                sendEmptyMessageDelayed(EVT_FOR_REPORT_LOCATION, interval);
                            }
                        }
                        break;
                    case EVT_REPORT_LOCATION_CLOSED:
                        Log.d(TAG, "handleMessage EVT_REPORT_LOCATION_CLOSED mReportCloseCount = " + reportCloseCount);
                        GpsReportInfoUtils.reportLocationError(systemId, dispatchName);
                        reportCloseCount++;
                        // Keeps the burst at three reports in total, counting the one sent
                        // directly by startReportClose.
                        if (reportCloseCount < 3) {
                            sendEmptyMessageDelayed(EVT_REPORT_LOCATION_CLOSED, 1000);
                        }
                        break;
                    case EVT_RESTART_LOCATION:
                        Log.d(TAG, "handleMessage EVT_RESTART_LOCATION");
                        // Applies the current getLocationInterval() to the provider already
                        // running, without stopping and restarting it.
                        if (isBaiduType() && baiduLocation != null) {
                            baiduLocation.updateInterval(getLocationInterval());
                        } else {
                            if (androidLocation != null) {
                                androidLocation.setAlarm(getLocationInterval());
                            }
                        }
                        break;
                    // Posted 30 s after switching to the client interval, to try to return to the
                    // system interval.
                    case EVT_DENSE_LOCATION_TIMEOUT:
                        Log.d(TAG, "EVT_DENSE_LOCATION_TIMEOUT");
                        onIntervalChange(false);
                        break;
                    default:
                        Log.d(TAG, "unknown msg=" + msg.what);
                        break;
                }
            }
        };
        systemId = GotaSettings.getInstance().getUserNumber();
    }

    /**
     * The periodic loop passes reportType 6; reportSignIn passes 7.
     */
    private void reportLocation(String identify, int reportType) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS switch state is sent only on the Baidu and invalid-info paths.
        boolean isOPen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isAndroidType() && androidLocation != null && androidLocation.getLastLocation() != null) {
            androidLocation.reportLocation(identify, dispatchName, reportType);
        } else if (isBaiduType() && baiduLocation != null && baiduLocation.isLocated()) {
            GpsReportInfoUtils.reportLocation(baiduLocation, identify, isOPen, dispatchName, reportType);
        } else {
            GpsReportInfoUtils.reportInvalidInfo(identify, isOPen, dispatchName, reportType);
        }
    }

    /**
     * 获取上报的时间间隔
     * 如果是使用客户端更新间隔，则直接返回
     */
    private int getLocationInterval() {
        // Sampling runs faster than reporting, so a recent fix exists at each report. Server
        // interval 60000 gives 45000; 2000 (or 0) gives 3000; 7200000 is capped at 2700000, which
        // is 3/4 of 3600000.
        int locationInterval;
        if (useClientInterval) {
            locationInterval = (int) clientIntervalTime;
        } else {
            locationInterval = (int) GpsReportInfoUtils.getReportInterval(context);
            if (locationInterval < 4000) {
                locationInterval = 3000;
            } else if (locationInterval <= 3600000) {
                locationInterval = locationInterval * 3 / 4;
            } else {
                locationInterval = 2700000;
            }
            Log.d(TAG, "location intervals = " + locationInterval);
        }
        return locationInterval;
    }


    /**
     * Initialize the location instance of the current location type
     *
     */
    private void initLocation() {
        // Only the provider for the current type is created, and only once. After a type change,
        // the other provider is created on the next startLocation.
        if (isAndroidType() && androidLocation == null) {
            Log.d(TAG, "init AndroidLocation instance");
            androidLocation = new GpsLocationManager(context, listener);
        } else if (isBaiduType() && baiduLocation == null) {
            Log.d(TAG, "init BaiduLocation instance");
            baiduLocation = new BaiduLocationManager(context, BaiduLocationManager.MODE_NORMAL, new BaiduLocationManager.BaiduLocationCallback() {
                @Override
                public void onLocationFound() {
                    Log.d(TAG, "onLocationSuccess");
                }

                @Override
                public void onLocationLost() {
                    Log.d(TAG, "onLocationFail");
                }
            });
        }
    }

    /**
     * Initialization basic information
     *
     */
    private void initLocationRequestInfo() {
        Log.d(TAG, "initLocationRequestInfo ");
        systemIntervalTime = GpsReportInfoUtils.getReportInterval(context);
        Log.d(TAG, "InitGPSMoreReport " +
                " mSystemIntervalTime=" + systemIntervalTime +
                ", mSystemReportStartTime=" + systemReportStartTime +
                ", mSystemReportStopTime=" + systemReportStopTime +
                ", mSystemID=" + systemId +
                ", mDispatchName=" + dispatchName);

        if (systemIntervalTime == 0) { // an interval of 0 means location is not started
            needStartLocation = false;
        } else {
            needStartLocation = true;
        }
        Log.d(TAG, "mNeedStartLocation = " + needStartLocation);
    }

    private boolean isBaiduType() {
        return locationType == 1;
    }

    private boolean isAndroidType() {
        return locationType == 0;
    }

    /**
     * 根据情况，是否使用客户端更新间隔
     *
     * @return the interval until the next report
     */
    protected long getIntervalTime() {
        // The 30 s client window also expires here, even if EVT_DENSE_LOCATION_TIMEOUT has not
        // been handled yet.
        long locationIntervals = 0;
        if (!useClientInterval) {
            locationIntervals = systemIntervalTime;
        } else {
            if (System.currentTimeMillis() - clientIntervalStart > 30 * 1000) {
                useClientInterval = false;
                locationIntervals = systemIntervalTime;
            } else {
                locationIntervals = clientIntervalTime;
            }
        }
        Log.d(TAG, "getIntervalTime (Report GPS next):" + locationIntervals);
        return locationIntervals;
    }

    /**
     * change the location provider
     *
     * @param type 0 for Android;1 for Baidu
     */
    public void changeLocationType(int type) {
        Log.d(TAG, "changeLocationType---type " + type);
        // Only the field changes. startLocation and stopLocation act on the provider of whichever
        // type is set when they run.
        if (locationType != type) {
            locationType = type;
        }
    }

    /**
     * save location requesting information
     *
     * @param locationInterval location interval limit
     * @param reportStartTime  when it start
     * @param reportStopTime   when it stop
     * @param identify         user ID
     * @param dispatchName     report name
     */
    public void saveLocationRequestInfo(long locationInterval, long reportStartTime, long reportStopTime, String identify, String dispatchName) {
        // Stores the new parameters and persists them. It does not restart reporting or recompute
        // needStartLocation.
        Log.d(TAG, "[saveLocationRequestInfo] intervaltime " + locationInterval
                + ", startTime " + reportStartTime
                + ", stopTime " + reportStopTime + ", dispatchName " + dispatchName);
        systemIntervalTime = locationInterval;
        systemReportStartTime = reportStartTime;
        systemReportStopTime = reportStopTime;
        systemId = identify;
        this.dispatchName = dispatchName;
        GpsReportInfoUtils.saveReportParams(locationInterval, reportStartTime, reportStopTime, identify, dispatchName, context);
    }

    /**
     * 上报打卡/下班卡
     *
     * @param baiduLocation the BaiduLocation instance
     */
    public void reportPunchInOrOut(BaiduLocationManager baiduLocation) {
        // With no fix, sign-in listeners are notified with -1 and the current time as the id, and
        // nothing is reported.
        if(!baiduLocation.isLocated()){
            Log.d(TAG,"reportPunchInOrOut location is valid");
            long calliID = System.currentTimeMillis();
            SignInManager.getInstance().notifyListeners(-1, calliID);
        }else{
            SignInManager.getInstance().setPosition(baiduLocation.getWgs84Lat(), baiduLocation.getWgs84Lon());
            GpsReportInfoUtils.reportLocation(baiduLocation, GotaSettings.getInstance().getUserNumber(), isGpsEnabled(), dispatchName, 7);

        }
    }


    /**
     * stopLocation location from either baidu or android provider
     *
     * @param isCloseReport is close report location
     */
    public synchronized void stopLocation(boolean isCloseReport) {
        Log.d(TAG, "stopLocation isCloseReport " + isCloseReport);
        // Repeated stops are no-ops until the next start.
        if (!started) {
            Log.d(TAG, "is already stoped");
            return;
        }
        if (isBaiduType() && baiduLocation != null) {
            Log.d(TAG, "stop baiduLocation");
            baiduLocation.stop();
        } else if (isAndroidType() && androidLocation != null) {
            Log.d(TAG, "stop AndroidLocation");
            androidLocation.stopGpsLocation();
            androidLocation.clearListener();
        }
        // With isCloseReport false, the periodic loop keeps running, so invalid-info reports
        // continue while the provider is stopped.
        if (isCloseReport) {
            Log.d(TAG, "close report location");
            handler.removeMessages(EVT_FOR_REPORT_LOCATION);
            handler.removeMessages(EVT_START_LOCATION);
        }
        started = false;
    }

    /**
     * start location of either baidu or android provider
     */
    public synchronized void startLocation() {
        Log.d(TAG, "startLocation");
        if (started) {
            Log.d(TAG, "is already started");
            return;
        }
        initLocation();
        if (isBaiduType() && baiduLocation != null) {
            Log.d(TAG, "start baiduLocation");
            baiduLocation.start(getLocationInterval());
            baiduLocation.setListener(this);
        } else if (isAndroidType() && androidLocation != null) {
            Log.d(TAG, "start AndroidLocation");
            androidLocation.startGpsUpdates(getLocationInterval());
            androidLocation.setListener(this);

        }
        // Set even when no provider instance exists, so the report loop still runs and sends
        // invalid-info reports.
        started = true;

        // 开始周期上报。启动定位3s后再上报
        handler.removeMessages(EVT_FOR_REPORT_LOCATION);
        handler.sendEmptyMessageDelayed(EVT_FOR_REPORT_LOCATION, 3000);
    }

    /**
     * Restore the interval of location
     * If use it more than 30 seconds, use system location interval
     *
     * @param useClient is use client interval time or not
     */
    @Override
    public void onIntervalChange(boolean useClient) {
        Log.d(TAG, "useClientInterval:" + useClientInterval + " => " + useClient);
        // Acts only on the transition. Repeated true calls neither restart nor extend the 30 s
        // window.
        if (useClient && !useClientInterval) {
            Log.d(TAG, "onIntervalChange use client interval");
            useClientInterval = true;
            // 立刻进行上报并更新间隔时间
            handler.removeMessages(EVT_FOR_REPORT_LOCATION);
            handler.sendEmptyMessage(EVT_FOR_REPORT_LOCATION);
            handler.sendEmptyMessage(EVT_RESTART_LOCATION);
            handler.sendEmptyMessageDelayed(EVT_DENSE_LOCATION_TIMEOUT, 30 * 1000);
            clientIntervalStart = System.currentTimeMillis();
        } else if (!useClient && useClientInterval) {
            // A request to revert within 30 s is ignored; the timeout message or getIntervalTime
            // ends the window later.
            if (System.currentTimeMillis() - clientIntervalStart > 30 * 1000) {
                Log.d(TAG, "onIntervalChange use system interval");
                useClientInterval = false;
                handler.sendEmptyMessage(EVT_RESTART_LOCATION);
            } else {
                Log.d(TAG, "onIntervalChange client interval must use at least 30000");
                return;
            }
        }

    }

    public int getLocationType() {
        return locationType;
    }

    public boolean isNeedStartLocation() {
        return needStartLocation;
    }

    public void startReportClose() {
        GpsReportInfoUtils.reportLocationError(systemId, dispatchName);
        // Set to 1 because the first error report has just been sent directly.
        reportCloseCount = 1;
        handler.sendEmptyMessageDelayed(EVT_REPORT_LOCATION_CLOSED, 1000);
    }

    public void stopReportClose() {
        reportCloseCount = 0;
        handler.removeMessages(EVT_REPORT_LOCATION_CLOSED);
    }

    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Log.d(TAG,"gps switch---" + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 获取最新上报的唯一一个接口
     */
    public Location getLastLocation() {
        Location lastLocation = null;

        if (isAndroidType() && androidLocation != null) {
            lastLocation = androidLocation.getLastLocation();
        } else if (isBaiduType() && baiduLocation != null) {
            lastLocation = baiduLocation.getLocation();
        }

        return lastLocation;
    }

    public void reportSignIn() {
        // Re-reads the user number so the sign-in report uses the current user.
        systemId = GotaSettings.getInstance().getUserNumber();
        Log.d(TAG, "report signIn mSystemID= " + systemId);
        reportLocation(systemId, 7);
    }
}
