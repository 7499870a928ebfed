/*
 * Reads one fixed-size slice of a file at a byte offset, so a caller can send a large file piece
 * by piece without loading all of it into memory.
 */
package com.cyvolio.httpclient.upload;

import com.cyvolio.httpclient.util.HttpLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {
    public static byte[] getBlock(long offset, File file, int blockSize) {
        HttpLog.I("getBlock offset = " + offset);
        byte[] result = new byte[blockSize];
        RandomAccessFile accessFile = null;
        try {
            accessFile = new RandomAccessFile(file, "r");
            accessFile.seek(offset);
            int readSize = accessFile.read(result);
            // read returns -1 when the offset is at or past the end of the file, so null here
            // means there is nothing left to read.
            if (readSize == -1) {
                return null;
            } else if (readSize < blockSize) {
                byte[] newBytes = new byte[readSize];
                System.arraycopy(result, 0, newBytes, 0, readSize);
                return newBytes;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when the whole block was filled.
        return result;
    }
}
