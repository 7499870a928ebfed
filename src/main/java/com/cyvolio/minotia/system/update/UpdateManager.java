/*
 * Singleton that asks a version server whether a newer app build exists, downloads that APK to
 * external storage and installs it. checkVersion builds a request URL from the locale country, the
 * device model, the app version name and the user number. It parses the JSON reply into an
 * UpdateInfo and then either starts a download or reports straight to listeners. Downloads write a
 * temp file that is renamed to the APK name on completion. Two persisted preferences, the id being
 * downloaded and a success flag, let a later call resume a partial temp file. Listeners are
 * notified on the main thread, and broadcasts carry download results to other components.
 */
package com.cyvolio.minotia.system.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.config.OtaConfig;
import com.cyvolio.httpclient.database.DataBaseManager;
import com.cyvolio.httpclient.download.DownloadManager;
import com.cyvolio.httpclient.download.DownloadTask;
import com.cyvolio.httpclient.download.DownloadTaskListener;
import com.cyvolio.httpclient.util.Callbacks;
import com.cyvolio.httpclient.util.HttpClientUtil;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.PackageUtil;
import com.cyvolio.minotia.dataprovider.GotaSettings;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
    private static final String TAG = "UpdateManager2";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile UpdateManager instance;
    private Context context;

    private String serverUrl;
    private String apkDirectory;
    private String apkFileName;
    private String tempFileName;

    private Handler mainHandler;
    private SettingsStore preferences;
    private DownloadManager downloadManager;
    private Vector<UpdateListener> listeners;

    /**
     * Set by startDownload and cleared only by the error, completion and cancel callbacks. While
     * it is set, a second download request just reports status 1.
     */
    private boolean downloading;

    private GotaSettings dataProvider;

    /**
     * The check and download URLs are built from serverUrl on each call, so setServerAddress
     * changes later requests. The APK directory is created here so the download manager can write
     * into it.
     */
    private UpdateManager(Context context) {
        this.context = context;
        dataProvider = new GotaSettings(context.getApplicationContext());
        serverUrl = "http://203.0.113.10:8080";
        apkDirectory = Environment.getExternalStorageDirectory() + "/eChat/apk/";
        ensureApkDirectory();
        apkFileName = "echat.apk";
        tempFileName = "echat.apk.tmp";
        mainHandler = new Handler(Looper.getMainLooper());
        preferences = SettingsStore.getInstance(context.getApplicationContext());

        listeners = new Vector<UpdateListener>();
        downloadManager = DownloadManager.getInstance(context.getApplicationContext());
    }

    /**
     * Only the first caller's context is used, and only its application context, so no Activity is
     * held. Later calls ignore the argument.
     */
    public static UpdateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Country code of the current configuration locale, e.g. "US". It can be empty when the locale
     * has no country.
     */
    private String getCountry() {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getCountry();
    }

    private void sendDownloadFinishBroadcast(UpdateInfo info) {
        Intent intent = new Intent("com.cyvolio.action.downloadfinish");
        // Receivers get 0 only for status 0 (finished). Codes 1, 100 and 101 all map to 1.
        intent.putExtra("result", info.downloadStatus == 0 ? 0 : 1);
        intent.putExtra("isforce", info.forceUpdate);
        context.sendBroadcast(intent);
    }

    private String buildDownloadUrl(UpdateInfo info) {
        return serverUrl + "/download/" + info.url;
    }

    /**
     * The model goes into a URL path segment. One model string is mapped to a fixed alias, and any
     * other has its spaces removed, e.g. "Pixel 7" becomes "Pixel7".
     */
    private String getDeviceModel() {
        String model = Build.MODEL;
        if ("DS-6202HL".equals(model)) {
            model = "e850";
        } else {
            model = model.replaceAll(" ", "");
        }
        return model;
    }

    /**
     * The identifier sent is this app's version name.
     */
    private String getDeviceIdentifier() {
        return PackageUtil.getVersionName(context);
    }

    private String getProviderToken() {
        return dataProvider.getUserNumber();
    }

    /**
     * On unsupported devices it returns without notifying anyone. For checkFrom
     * VERSION_CHECK_FROM_MAINACTIVITY only forced updates go on, with the dialog turned on and the
     * toast off. Non-forced results from that caller are dropped, so listeners hear nothing.
     */
    public void checkVersion(final boolean shouldToast, final boolean shouldShowDialog, final int checkFrom) {

        if (!DeviceInfo.getInstance().isFeatureN()||DeviceInfo.getInstance().isK400Family()) {
            Log.d(TAG, "OTA is not supported on device:" + Build.MODEL);
            return;
        }

        String url = buildCheckUrl();

        Log.d(TAG, "checkNewVersion: " + url);

        HttpClientUtil.getInstance().asyncHttpGet(url, null, new Callbacks() {
            @Override
            public void onResponse(Object response) {
                Log.d(TAG, "checkNewVersion response: "+response);
                UpdateInfo info = parseVersionInfo(response.toString());
                if (checkFrom == VERSION_CHECK_FROM_MAINACTIVITY) {
                    if (info.forceUpdate) {
                        Log.d(TAG, "checkFrom VERSION_CHECK_FROM_MAINACTIVITY is forceupdate");
                        info.setShouldToast(false).setShouldShowDialog(true);
                    } else {
                        Log.d(TAG, "checkFrom VERSION_CHECK_FROM_MAINACTIVITY is not forceupdate");
                        return;
                    }
                } else {
                    info.setShouldToast(shouldToast).setShouldShowDialog(shouldShowDialog);
                }
                Log.d(TAG, "checkNewVersion result : " + info);
                // There are three outcomes. If an update exists and no matching APK is on disk, a
                // download starts and its callbacks do the notifying. If an update exists and the
                // APK already matches, a finished broadcast is sent and listeners are notified. If
                // there is no update, listeners are only notified.
                if (info.hasUpdate) {
                    if (isUpdateRequired(info)) {
                        Log.d(TAG, "Need to downloading");
                        startDownload(info.enableDownload());
                        return;
                    } else {
                        sendDownloadFinishBroadcast(info.resetDownloadStatus());
                    }
                }
                // needDownload false tells listeners that no download was started on this path.
                notifyListeners(info.disableDownload());
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "checkNewVersion onError " + e);
                // A fresh UpdateInfo is used, so url is null and hasUpdate is false; only the
                // error flag and the caller's display choices are set.
                notifyListeners(new UpdateInfo().markCheckNetworkError().setShouldToast(shouldToast).setShouldShowDialog(shouldShowDialog));
            }

            @Override
            public void onFailure(int code) {
                Log.e(TAG, "checkNewVersion onFailure " + code);
                notifyListeners(new UpdateInfo().markCheckNetworkError().setShouldToast(shouldToast).setShouldShowDialog(shouldShowDialog));
            }
        });
    }

    /**
     * Gives serverUrl + "/ota/verCompare/<country>/<model>/<version name>/<user number>" plus a
     * fixed app query, e.g. ".../ota/verCompare/US/Pixel7/2.1.0/<user number>?app=...".
     */
    public String buildCheckUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append(serverUrl);
        builder.append("/ota/verCompare");
        builder.append("/").append(getCountry());
        builder.append("/").append(getDeviceModel());
        builder.append("/").append(getDeviceIdentifier());
        builder.append("/").append(getProviderToken());
        builder.append("?app=eChat");
        return builder.toString();
    }

    /**
     * If either argument is null, the previous serverUrl is kept.
     */
    public void setServerAddress(String serverAddress, String port) {
        Log.d(TAG, "ota ip:" + serverAddress + ",port:" + port);

        if (serverAddress != null && port != null) {
            this.serverUrl = "http://" + serverAddress + ":" + port;
        }
    }

    public void checkNewVersion(boolean shouldToast) {
        checkVersion(shouldToast, true, VERSION_CHECK_FROM_OTHERS);
    }

    public void checkNewVersion(int checkFrom) {
        checkVersion(false, true, checkFrom);
    }

    /**
     * Vector synchronizes access to the list, and a listener that is already registered is not
     * added again.
     */
    public void addListener(UpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Expects a JSON array whose first element holds url, isforce, isNull and status. Missing keys
     * give "" or false. An empty array leaves every default, so hasUpdate is false. Malformed JSON
     * sets checkNetworkError. Any other exception leaves the defaults unchanged.
     */
    public UpdateInfo parseVersionInfo(String response) {
        UpdateInfo info = new UpdateInfo();
        try {
            JSONArray jsonArray = new JSONArray(response);
            JSONObject object = jsonArray.optJSONObject(0);
            if (object != null) {
                info.url = object.optString("url");
                info.forceUpdate = object.optBoolean("isforce");
                info.isNull = object.optBoolean("isNull");
                info.hasUpdate = object.optBoolean("status");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            info.markCheckNetworkError();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Posting to the main Looper runs listeners on the UI thread whichever thread the HTTP or
     * download callback used. Every listener receives the same instance.
     */
    protected void notifyListeners(final UpdateInfo info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UpdateListener listener : listeners) {
                    listener.onUpdateResult(info);
                }
            }
        });
    }

    public boolean isApkDownloaded() {
        File apkFile = getApkFile();
        return apkFile.exists();
    }

    /**
     * When a temp file existed, the download database entry under the saved id is removed as well,
     * so a fresh download does not pick up stale progress.
     */
    private void deleteDownloadFiles() {
        File apkFile = getApkFile();
        if (apkFile.exists()) {
            apkFile.delete();
        }

        File tempFile = getTempFile();
        if (tempFile.exists()) {
            tempFile.delete();
            DataBaseManager.deletByDownId(preferences.getString(KEY_DOWNING_APK_VERSION, ""));
        }
    }

    private void deleteApkFile() {
        Log.d(TAG, "Deleting apk file");
        File apkFile = getApkFile();
        apkFile.delete();
    }

    /**
     * Gives the finished temp file the APK name that isApkDownloaded, isUpdateRequired and
     * installApk look for.
     */
    protected void renameTempToApk() {
        File file = getTempFile();
        file.renameTo(getApkFile());
    }

    /**
     * The archive counts as valid when PackageManager can parse package info from it.
     */
    private boolean isApkArchiveValid(String path) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (packageInfo == null) {
            return false;
        }
        return true;
    }

    /**
     * A broken archive is deleted and false is returned. Otherwise the path is passed to OtaConfig
     * with a fixed package name, and true means only that the install was handed off.
     */
    public boolean installApk(UpdateInfo info) {
        File apkFile = getApkFile();
        Log.d(TAG, "install " + apkFile.getAbsolutePath());

        boolean ret = false;

        if (!isApkArchiveValid(apkFile.getAbsolutePath())) {
            Log.d(TAG, "apk file broken, delete it");
            deleteApkFile();
        } else {
            ret = true;
            String appPkg = "com.minotia";
            String apkPath = apkFile.getAbsolutePath();
            OtaConfig otaConfig = new OtaConfig(context);
            otaConfig.installApk(apkPath, appPkg);
            Log.d(TAG, "install end.");
        }

        return ret;
    }

    /**
     * It resumes the partial download when canResumeDownload allows. Otherwise it clears old
     * files, downloads into the temp file and records the new id with success false.
     */
    protected void startDownload(final UpdateInfo info) {
        if (downloading) {
            Log.d(TAG, "Already downloading, ignore it.");
            notifyListeners(info.markDownloading());
            return;
        }
        downloading = true;
        String url = buildDownloadUrl(info);
        DownloadTaskListener listener = new DownloadTaskListener() {
            @Override
            public void onStart(DownloadTask task) {
                Log.d(TAG, "Download start");
                notifyListeners(info.markDownloading());
            }

            @Override
            public void onPrepare(DownloadTask task) {

            }

            @Override
            public void onPause(DownloadTask task) {

            }

            @Override
            public void onDownloading(DownloadTask task) {
                Log.d(TAG, "Downloading " + task.getPercent());
            }

            @Override
            public void onError(DownloadTask task, int code) {
                Log.d(TAG, "Download error " + code);
                downloading = false;
                // Error code -6 is reported as a network error (101), and any other code as a
                // generic error (100).
                if (code == -6) {
                    notifyListeners(info.markDownloadNetworkError());
                    sendDownloadFinishBroadcast(info.markDownloadNetworkError());
                } else {
                    notifyListeners(info.markDownloadError());
                    sendDownloadFinishBroadcast(info.markDownloadError());
                }
            }

            @Override
            public void onCompleted(DownloadTask task) {
                Log.d(TAG, "Download complete");
                downloading = false;
                // The rename comes first, so the APK exists before listeners or broadcast
                // receivers act on status 0. Recording success stops canResumeDownload from
                // resuming this id later.
                renameTempToApk();
                saveDownloadState(task.getId(), true);
                notifyListeners(info.resetDownloadStatus());
                sendDownloadFinishBroadcast(info.resetDownloadStatus());
            }

            @Override
            public void onCancel(DownloadTask task) {
                Log.d(TAG, "Download canceled");
                // A cancel only clears the flag and sends no notification or broadcast.
                downloading = false;
            }
        };

        if (canResumeDownload(info)) {
            downloadManager.resume(info.getFileName(), listener);
        } else {
            deleteDownloadFiles();
            // The file id is the version taken from the url, and the same key is used by resume
            // and by the saved preference.
            DownloadTask task = new DownloadTask.Builder().setUrl(url).setFileId(info.getFileName()).setFileName(tempFileName).setSavePath(apkDirectory)
                    .build();
            downloadManager.addDownloadTask(task, listener);
            saveDownloadState(info.getFileName(), false);
        }
    }

    /**
     * It is true only when a stored id exists, the last download was not marked successful, that
     * id equals the new url's file name, and the temp file is present. Example: stored "1.2.3",
     * success false, url ".../1.2.3.apk" and a temp file resume. A url of ".../1.2.4.apk" starts
     * fresh.
     */
    private boolean canResumeDownload(UpdateInfo info) {
        String id = preferences.getString(KEY_DOWNING_APK_VERSION, "");
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        if (preferences.getBoolean(KEY_DOWNLOAD_SUCESS, false)) {
            return false;
        }
        if (!TextUtils.equals(id, info.getFileName())) {
            return false;
        }

        if (tempFileExists()) {
            return true;
        }

        return false;
    }

    private boolean tempFileExists() {
        File tempFile = getTempFile();
        return tempFile.exists();
    }

    /**
     * The success flag is always written. The id is written only when it is non-empty, so a null
     * file name keeps the previous id.
     */
    private void saveDownloadState(String id, boolean success) {
        preferences.putBoolean(KEY_DOWNLOAD_SUCESS, success);
        if (!TextUtils.isEmpty(id)) {
            preferences.putString(KEY_DOWNING_APK_VERSION, id);
        }
    }

    /**
     * It is true when there is no APK. Otherwise the APK's versionName is compared with the url's
     * file name. APK "1.2.3" with url ".../1.2.3.apk" gives false, so checkVersion reports it as
     * finished. An unparseable APK yields "", which differs from any non-empty name and gives
     * true. A null file name gives false.
     */
    protected boolean isUpdateRequired(UpdateInfo info) {
        boolean ret = true;
        File file = getApkFile();
        if (!file.exists()) {
            Log.d(TAG, "Apk file not exists: " + file.getAbsolutePath());
            return ret;
        }
        String apkVersion = getApkVersion(getApkFile());
        String urlVersion = info.getFileName();
        Log.d(TAG, "apk version: " + apkVersion);
        Log.d(TAG, "url version: " + urlVersion);
        if (apkVersion != null && urlVersion != null) {
            return !TextUtils.equals(apkVersion, urlVersion);
        }
        return false;
    }

    private String getApkVersion(File file) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        if (info != null) {
            return info.versionName;
        }
        return "";
    }

    private File getApkDirectoryFile() {
        return new File(apkDirectory);
    }

    private void ensureApkDirectory() {
        File dirFile = getApkDirectoryFile();
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
    }

    private File getApkFile() {
        return new File(getApkDirectoryFile(), apkFileName);
    }

    private File getTempFile() {
        return new File(apkDirectory, tempFileName);
    }

    /**
     * These keys persist the resume state across restarts. The checkFrom values decide whether
     * checkVersion drops non-forced results.
     */
    private static final String KEY_DOWNING_APK_VERSION = "key_downing_apk_version";
    private static final String KEY_DOWNLOAD_SUCESS = "key_download_sucess";
    private static final int VERSION_CHECK_FROM_MAINACTIVITY = 1;
    private static final int VERSION_CHECK_FROM_OTHERS = 0;

    /**
     * The argument is a path to an APK file. This does nothing unless the device has feature K,
     * and a broken archive is deleted instead of installed.
     */
    public void installLauncher(String laucherPackage) {
        Log.d(TAG, "installLauncher");
        if (!DeviceInfo.getInstance().isFeatureK()) {
            return;
        }

        if (!isApkArchiveValid(laucherPackage)) {
            Log.d(TAG, "apk file broken, delete it");
            new File(laucherPackage).delete();
        } else {
            String appPkg = "com.beltetra.echat.launcher";
            OtaConfig otaConfig = new OtaConfig(context);
            otaConfig.installApk(laucherPackage, appPkg);
        }
    }
}
