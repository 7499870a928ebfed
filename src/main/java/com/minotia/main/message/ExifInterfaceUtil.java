/*
 * Reads and writes GPS coordinates in image EXIF data through ExifInterface. Coordinates are
 * stored as unsigned "D/1,M/1,S/1" rational strings plus N/S and E/W reference tags: decimalToDMS
 * and the ref choice produce these for writeLatLngIntoJpeg, and convertRationalLatLonToFloat folds
 * them back into signed decimal degrees for getLatLng. Writing never overwrites a position already
 * present in the file.
 */
package com.minotia.main.message;

import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class ExifInterfaceUtil {
    private static final String TAG = "ExifIntefaceUtil";

    /**
     * 将分秒格式转成小数形式的角度数值 *
     */
    public static float convertRationalLatLonToFloat(String rationalArr, String ref) {
        float retval = 0.0f;
        // The string must split into three "num/den" parts; a short or non-numeric string throws
        // instead of returning.
        String[] latSplitArr = rationalArr.split(",");

        String[] latnode1 = latSplitArr[0].split("/");//度
        double a1 = Double.parseDouble(latnode1[0].trim()) / Double.parseDouble(latnode1[1].trim());

        String[] latnode2 = latSplitArr[1].split("/");//分
        double a2 = Double.parseDouble(latnode2[0].trim()) / Double.parseDouble(latnode2[1].trim());

        String[] latnode3 = latSplitArr[2].split("/");//秒
        double a3 = Double.parseDouble(latnode3[0].trim()) / Double.parseDouble(latnode3[1].trim());

        // Degrees plus minutes/60 plus seconds/3600: "10/1,15/1,0/1" with ref "W" gives -10.25.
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

        // The fraction of each unit times 60 becomes the next unit, so 10.25 gives
        // "10/1,15/1,0/1"; fractional seconds are dropped.
        double mod = coord % 1;
        int intPart = (int) coord;

        degrees = String.valueOf(intPart);

        coord = mod * 60;
        mod = coord % 1;
        intPart = (int) coord;
        // A negative input keeps its sign on degrees only, because minutes and seconds are made
        // positive here.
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
     * Fills latLng[0] with latitude and latLng[1] with longitude, so the array needs at least two
     * slots. Returns false and leaves the array untouched if the file is missing, any of the four
     * GPS tags is null, or reading fails. A malformed tag value throws out of this method, because
     * only IOException is caught.
     */
    public static boolean getLatLng(String filePath, float[] latLng) {
        boolean retval = false;
        Log.d(TAG, "getLatLng start: " + filePath);

        File file = new File(filePath);
        if (file.exists()) {
            try {
                ExifInterface exif = new ExifInterface(filePath);

                String tagLat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String tagLatRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                String tagLng = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                String tagLngRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

                Log.d(TAG, "getLatLng " + tagLat + ", " + tagLatRef + ", " + tagLng + ", " + tagLngRef);
                if (tagLat != null && tagLatRef != null && tagLng != null && tagLngRef != null) {
                    latLng[0] = convertRationalLatLonToFloat(tagLat, tagLatRef);
                    latLng[1] = convertRationalLatLonToFloat(tagLng, tagLngRef);
                    Log.d(TAG, "getLatLng " + Arrays.toString(latLng));
                    retval = true;
                }
            } catch (IOException e) {
                Log.e(TAG, "getLatLng error: " + e);
            }
        }

        return retval;
    }

    /**
     * 添加GPS定位数据到Exif中
     */
    public static void writeLatLngIntoJpeg(String filePath, double lat, double lng) {
        Log.d(TAG, "writeLatLngIntoJpeg " + filePath + " [" + lat + "," + lng + "]");

        File file = new File(filePath);
        if (file.exists()) {
            try {
                ExifInterface exif = new ExifInterface(filePath);

                String tagLat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String tagLng = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                // Both tags present means a position is already stored, so nothing is written.
                if (tagLat != null && tagLng != null) {
                    Log.d(TAG, "writeLatLngIntoJpeg tagLat " + tagLat + ", tagLng " + tagLng);
                } else {
                    Log.d(TAG, "writeLatLngIntoJpeg save attributes");
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, decimalToDMS(Math.abs(lat)));
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, decimalToDMS(Math.abs(lng)));
                    // Magnitudes go into the coordinate tags and the sign goes into the ref; lat 0
                    // counts as S.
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
