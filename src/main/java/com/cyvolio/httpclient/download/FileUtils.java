/*
 * Helpers that split a file name at its last dot and pick a name not yet used in a directory.
 * renameFile checks existence with fileExist and, while the name is taken, rebuilds it from
 * getFileName and getExtensionName with a growing number.
 */
package com.cyvolio.httpclient.download;

import android.text.TextUtils;

import com.cyvolio.httpclient.util.HttpLog;

import java.io.File;

public class FileUtils {
    /**
     * Upper bound on numbered retries in renameFile.
     */
    private static final int MAX_VERSION = 1000;

    /**
     * 判断本地是否已有对应名称的文件存在
     */
    public static boolean fileExist(String fullPath) {
        File file = new File(fullPath);

        return file.exists();
    }

    /**
     * 获取文件的扩展名
     */
    public static String getExtensionName(String fileName) {
        // Splits at the last dot: "a.b.txt" gives "txt"; a name ending in a dot, such as "name.",
        // or with no dot gives "".
        if ((fileName != null) && (fileName.length() > 0)) {
            int dot = fileName.lastIndexOf('.');
            if ((dot == -1)) {
                return "";
            } else if ((dot > -1) && (dot < (fileName.length() - 1))) {
                return fileName.substring(dot + 1);
            }
        }
        return "";
    }

    /**
     * Mirror of getExtensionName: "a.b.txt" gives "a.b", while "name." and names without a dot
     * come back unchanged, and null returns null.
     */
    public static String getFileName(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            int dot = fileName.lastIndexOf('.');
            if ((dot == -1)) {
                return fileName;
            } else if ((dot > -1) && (dot < (fileName.length() - 1))) {
                return fileName.substring(0,dot);
            }
        }
        return fileName;
    }

    /**
     * If "report.pdf" is taken this gives "report-1.pdf", then "report-2.pdf". After 1000 tries
     * the last name is returned even if taken, and an empty path or name returns null.
     */
    public static String renameFile(final String filePath, final String fileName2) {

        HttpLog.I("renameFile path = " + filePath + " name= " +  fileName2 );
        String fileName = null;

        if ( !TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(fileName2) ) {
            String compfileName = getFileName(fileName2);
            String extension = getExtensionName(fileName2);
            fileName = fileName2;
            int version = 0;

            //文件已存在时依次尝试 名称-序号.扩展名
            while( (version < MAX_VERSION) && FileUtils.fileExist(filePath + fileName) ) {
                StringBuffer buffer = new StringBuffer(256);
                version++;
                buffer.append(compfileName).append("-").append(version);
                if (!TextUtils.isEmpty(extension)) {
                    buffer.append(".").append(extension);
                }
                fileName = buffer.toString();
            }
        }

        return fileName;
    }
}
