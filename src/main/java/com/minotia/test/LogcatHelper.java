/*
 * Android service that records device logs into files through a logcat child process, and later
 * zips and uploads them over FTP. The static fields logDir, zipDir and logcatProcess are shared by
 * the instance Android creates for the service and by the singleton from getInstance. Only the
 * singleton's constructor runs initDirs, so the paths are set only once getInstance has been
 * called. onStartCommand replaces any running capture with a new one; onDestroy and uploadLog stop
 * it. uploadLog then zips logDir into zipDir and uploads it on a background thread.
 */
package com.minotia.test;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.minotia.R;
import com.minotia.common.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogcatHelper extends Service {
    private static final String TAG = "LogcatHelper";
    /**
     * Lazily created singleton, built by getInstance without any locking.
     */
    private static LogcatHelper instance = null;
    public static String logDir = null;
    /**
     * After initDirs this holds the full path of log.zip, not a directory.
     */
    public static String zipDir = null;   //full path
    private String logcatCommand = null;

    /**
     * Static so that a process started through the singleton can be stopped by the service
     * instance, and the other way round.
     */
    private static Process logcatProcess = null;
    /**
     * No-argument constructor used when Android creates the service; it does not set the
     * directories.
     */
    public LogcatHelper() {

    }


    private LogcatHelper(Context context) {
        initDirs(context);

    }

    /**
     * The context is used only on the first call, to set up the directories.
     */
    public static LogcatHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogcatHelper(context);
        }
        return instance;


    }

    private static String currentTimestamp() {
        // Gives a 14-digit local timestamp from year down to second, used as the log file name.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        String timeStamp = formatter.format(curDate);
        return timeStamp;
    }



    private void stopLogcat() {
        if (logcatProcess != null) {
            logcatProcess.destroy();
            logcatProcess = null;
        }
    }

    public  void startLogcat() {
        Log.d(TAG, "logcaton");
        String logname = currentTimestamp();

        // logcat writes to logDir/<timestamp>.txt. It rotates at 10240 KB (-r), keeps 4 rotated
        // files (-n), and uses the threadtime line format.
        logcatCommand = "logcat -f " + logDir + "/" + logname + ".txt" + " -n 4" + " -r 10240" + " -v threadtime";
        Log.d(TAG, "logcaton:" + "adb " + logcatCommand);
        try {

            logcatProcess = Runtime.getRuntime().exec(logcatCommand);

        } catch (IOException e) {
            // On failure the error is only printed and logcatProcess is left unset.
            e.printStackTrace();
        }
    }


    public void uploadLog(final FtpConfig config) {
        Log.d(TAG, "the logcatprocess is" + logcatProcess);
        // Capture is stopped before zipping, so logcat is no longer writing into the folder being
        // compressed.
        stopLogcat();
        ZipCompressor zipme=new ZipCompressor(zipDir,logDir);
        try {
            // A zip failure is only printed; the upload still runs with whatever file exists at
            // zipDir.
            zipme.zipFolder();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Network work runs on a new thread, off the caller's thread.
        new Thread() {

            @Override
            public void run() {
                try {
                    Log.d(TAG, "run: linking to ftp");
                    FtpUploader client = new FtpUploader();
                    boolean connected = client.connect(config);
                    if (connected) {
                        if (zipDir != null){
                            boolean uploadSucess = client.uploadFile(zipDir);
                            if (uploadSucess){
                                client.disconnect();
                            }
                        }else{
                            Log.d(TAG, "run: no saved  FULLPATH LOGFILE！");
                            Toast.makeText(LogcatHelper.this, "please save log first", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                    Log.d(TAG, "ftpupload upload failed ! the upload file is："+zipDir);
                    Log.e(TAG, "ftpupload error info: " + e.toString());

                }
            }
        }.start();

    }

    /**
     * The paths are set and created only when external storage is mounted; otherwise logDir and
     * zipDir stay as they were.
     */
    public void initDirs(Context context) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            logDir = Environment.getExternalStorageDirectory()
                    + File.separator + "eChat/log";
            zipDir = Environment.getExternalStorageDirectory()
                    + File.separator + "eChat/logzip";
            File dir = new File(logDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            dir = new File(zipDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The directory is created before zipDir is changed to the full path of the zip file
            // inside it.
            zipDir = zipDir + File.separator + "log.zip";

            Log.d(TAG, "init: success create" + logDir);
        }

    }


    @Override
    public IBinder onBind(Intent intent) {

        Log.d(TAG, "onBind: ");
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();

        // Stopping the service through stopService ends the logcat process as well.
        stopLogcat();

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand: ");
        int res;
        // A repeated start shows a toast and replaces the running capture, so each start begins a
        // new timestamped file.
        if (logcatProcess != null) {
            CommonUtils.showToast(this, R.string.timesclickstartbtn);

            stopLogcat();
        }

        if (!StorageUtil.isExternalStorageMounted()) {
            CommonUtils.showToast(this, R.string.storage_not_enough_or_no_sdcard);
            stopSelf();
            // START_NOT_STICKY stops the system from recreating the service after stopSelf.
            res = START_NOT_STICKY;
        } else {
            LogcatHelper.getInstance(this).startLogcat();
            res = super.onStartCommand(intent, flags, startId);
        }


        return res;

    }

}
