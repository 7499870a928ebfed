/*
 * Builds paths under an eChat folder on external storage and formats timestamps more briefly the
 * closer they are to today. It also checks whether that storage still has room, warning the user
 * with a toast when it does not.
 */
package com.minotia.provider.message;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.minotia.MinotiaApp;
import com.minotia.R;

import java.io.File;
import java.text.SimpleDateFormat;

public class StorageUtil {
    public static String getAppDir() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "eChat";
    }

    public static String formatTime(Context context, long mdate) {
        return formatTimeOrDate(context, mdate, false);
    }

    /**
     * The same day gives only the time, the same year drops the year, and any other year shows the
     * full date; withtime appends hours and minutes to the two date forms. For example, yesterday
     * with withtime false gives "MM-dd". Comparing yearDay alone would not do, since the same day
     * number in another year must still show its year. Formatting uses the default locale and time
     * zone.
     */
    public static String formatTimeOrDate(Context context, long mdate, boolean withtime) {
        String formatTemplate;
        Time time = new Time();
        time.set(mdate);
        Time today = new Time();
        today.setToNow();
        if (time.yearDay != today.yearDay || time.year != today.year) {
            if (time.year == today.year) {
                if (withtime) {
                    formatTemplate = "MM-dd HH:mm";
                } else {
                    formatTemplate = "MM-dd";
                }
            } else if (withtime) {
                formatTemplate = "yyyy-MM-dd HH:mm";
            } else {
                formatTemplate = "yyyy-MM-dd";
            }
        } else {
            formatTemplate = "HH:mm";
        }
        return new SimpleDateFormat(formatTemplate).format(Long.valueOf(mdate));
    }

    public static String getAppFilePath(String fileName) {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "eChat/" + fileName;
    }

    public static boolean hasFreeSpace() {
        long blocks;
        long blockSize;
        boolean flag = true;
        String appDir = getAppDir();
        File dirFile = new File(appDir);
        // mkdir creates only the last folder, so the parent storage directory must already exist.
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        StatFs stat = new StatFs(appDir);
        stat.restat(appDir);
        long availableSpace;
        long totalSpace;
        // The long-returning StatFs methods exist only from API 18; the int values below are
        // widened to long before multiplying so large volumes do not overflow.
        if (Build.VERSION.SDK_INT >= 18) {
            availableSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            blocks = stat.getBlockCountLong();
            blockSize = stat.getBlockSizeLong();
            totalSpace = blocks * blockSize;
        } else {
            availableSpace = ((long) stat.getAvailableBlocks()) * ((long) stat.getBlockSize());
            blocks = (long) stat.getBlockCount();
            blockSize = (long) stat.getBlockSize();
            totalSpace = blocks * blockSize;
        }
        Log.d("SmsUtil", "available " + availableSpace);
        // Less than 1.5% of the volume left counts as no free space
        if (Math.abs(availableSpace) > Math.abs(totalSpace) * 0.015f) {
            return flag;
        }
        // Reached at or below the limit, e.g. 0.9 GB free on a 64 GB volume, whose limit is 0.96
        // GB.
        Toast.makeText(MinotiaApp.getGlobalContext(), R.string.storage_space_less, Toast.LENGTH_SHORT).show();
        return false;
    }
}
