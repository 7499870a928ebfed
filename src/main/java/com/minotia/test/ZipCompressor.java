/*
 * Builds a zip archive of one folder tree. zipFolder opens zipPath and passes addToZip the parent
 * directory plus the source's own name. As a result, every entry name starts with the source name:
 * srcPath ending in "log" gives entries like log/a.txt. addToZip recurses through the tree. Each
 * file becomes an entry holding its bytes, each empty folder becomes an entry ending in a
 * separator, and any other folder is walked child by child.
 */
package com.minotia.test;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompressor {

    private String zipPath;
    private String srcPath;
    private static String TAG = "ZipCompress";
    private static ZipCompressor instance = null;


    public ZipCompressor(String zipPath, String srcPath) {
        this.zipPath = zipPath;
        this.srcPath = srcPath;
    }


    /**
     * folderString ends with a separator and stays fixed; fileString is the relative path, used
     * both to find the file and as its entry name.
     */
    private void addToZip(String folderString, String fileString, ZipOutputStream zipOutputSteam) throws IOException {
        Log.d(TAG, "folderString:" + folderString + "\nfileString:" + fileString + "\n==========================");
        if (zipOutputSteam == null)
            return;
        File file = new File(folderString + fileString);
        //判断是不是文件
        if (file.isFile()) {
            ZipEntry zipEntry = new ZipEntry(fileString);
            FileInputStream inputStream = new FileInputStream(file);
            try {
                zipOutputSteam.putNextEntry(zipEntry);
                int len;
                byte[] buffer = new byte[4096];

                while ((len = inputStream.read(buffer)) != -1) {
                    zipOutputSteam.write(buffer, 0, len);
                }
            } finally {
                // The input file is closed even if copying fails; the entry is closed only after a
                // full copy.
                inputStream.close();
            }

            zipOutputSteam.closeEntry();
        } else {
            //文件夹
            String fileList[] = file.list();
            if (fileList == null) {
                // list returns null for a path that is neither a file nor a readable folder, such
                // as a missing source path, so the whole zip fails.
                throw new IOException("cannot list " + file);
            }
            //没有子文件和压缩
            if (fileList.length <= 0) {
                // The trailing separator marks the entry as a directory, so empty folders still
                // appear in the archive.
                ZipEntry zipEntry = new ZipEntry(fileString + File.separator);
                zipOutputSteam.putNextEntry(zipEntry);
                zipOutputSteam.closeEntry();
            }
            //子文件和递归
            for (int i = 0; i < fileList.length; i++) {
                // Children are joined with "/", which is the separator zip entry names use.
                addToZip(folderString, fileString + "/" + fileList[i], zipOutputSteam);
            }
        }
    }


    public void zipFolder() throws IOException {
        ZipOutputStream zipOutputSteam = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            File file = new File(srcPath);
            Log.d(TAG, "Parent Directory---->" + file.getParent() + "srcFile path===" + file.getAbsolutePath());
            addToZip(file.getParent() + File.separator, file.getName(), zipOutputSteam);
            // finish writes the archive's central directory. close runs even on failure, but a
            // failed run can leave a partial file at zipPath.
            zipOutputSteam.finish();
        } finally {
            zipOutputSteam.close();
        }
        Log.d(TAG, "ZipFolder: Zipcompress success!");


    }

}
