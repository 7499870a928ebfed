/*
 * Converts GPS coordinates between decimal degrees and the rational "D/1,M/1,S/1" strings that
 * ExifInterface uses, and writes a latitude/longitude pair into an existing image file.
 * writeLatLngIntoJpeg takes magnitudes through decimalToDMS and carries the sign in separate N/S
 * and E/W reference tags; convertRationalLatLngToFloat reverses this, turning the string and its
 * reference back into a signed value.
 */
package com.minotia.main.message;

import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

//读写经纬度需要ExifInterface ，写入的经纬度格式为DMS	：$num1deg/1,$num2min/1, $num3sec/1
public class ExifIntefaceUtil {
    private static final String TAG = "ExifIntefaceUtil";

    /**
     * 将分秒格式转成小数形式的角度数值 *
     */
    public static float convertRationalLatLngToFloat(String rationalArr, String ref) {
        float retval = 0.0f;
        // Needs at least three comma parts, each "num/den"; fewer parts throw
        // ArrayIndexOutOfBoundsException and non-numbers throw NumberFormatException.
        String[] latSplitArr = rationalArr.split(",");

        String[] latnode1 = latSplitArr[0].split("/");//度
        double a1 = Double.parseDouble(latnode1[0].trim()) / Double.parseDouble(latnode1[1].trim());

        String[] latnode2 = latSplitArr[1].split("/");//分
        double a2 = Double.parseDouble(latnode2[0].trim()) / Double.parseDouble(latnode2[1].trim());

        String[] latnode3 = latSplitArr[2].split("/");//秒
        double a3 = Double.parseDouble(latnode3[0].trim()) / Double.parseDouble(latnode3[1].trim());

        // "31/1,30/1,36/1" gives 31 + 30/60 + 36/3600 = 31.51, and ref "S" turns it into -31.51.
        double cal = (a3 / 3600) + (a1 + (a2 / 60));
        if (TextUtils.equals("S", ref) || TextUtils.equals("W", ref)) {
            cal *= -1.0d;
        }

        retval = (float)cal;
        return retval;
    }

    /**
     * 将角度的小数形式转为分秒的形式 （度分秒的结构是String:D/1,M/1,S/1）
     */
    public static String decimalToDMS(double coord) {
        String output, degrees, minutes, seconds;

        // Each step keeps the integer part and carries the fraction times 60 into the next unit;
        // 31.5 yields "31/1,30/1,0/1". Seconds are truncated to whole numbers.
        double mod = coord % 1;
        int intPart = (int) coord;

        degrees = String.valueOf(intPart);

        coord = mod * 60;
        mod = coord % 1;
        intPart = (int) coord;
        if (intPart < 0) {
            // Convert number to positive if it's negative.
            intPart *= -1;
        }
        minutes = String.valueOf(intPart);

        coord = mod * 60;
        intPart = (int) coord;
        if (intPart < 0) {
            // Convert number to positive if it's negative.
            intPart *= -1;
        }
        seconds = String.valueOf(intPart);

        output = degrees + "/1," + minutes + "/1," + seconds + "/1";
        return output;
    }

    /**
     * 添加GPS定位数据到Exif中
     */
    public static void writeLatLngIntoJpeg(String filePath, double lat, double lng) {
        Log.d(TAG, filePath + " [" + lat + "," + lng + "]");

        File file = new File(filePath);
        if (file.exists()) {
            try {
                ExifInterface exif = new ExifInterface(filePath);

                String tagLat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String tagLng = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                // Writes only when latitude or longitude is absent; a file already holding both
                // keeps its values.
                if (tagLat != null && tagLng != null) {
                    Log.d(TAG, "tagLat " + tagLat + ", tagLng " + tagLng);
                } else {
                    Log.d(TAG, "save attributes");
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, decimalToDMS(Math.abs(lat)));
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, decimalToDMS(Math.abs(lng)));
                    // A coordinate of exactly 0 gets S or W, since only values above 0 take N or
                    // E.
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat > 0 ? "N" : "S");
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng > 0 ? "E" : "W");
                    exif.saveAttributes();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
