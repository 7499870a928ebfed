/*
 * Static helpers for external storage: the storage root path with a trailing separator, and a
 * check that the storage state is mounted.
 */
package com.minotia.test;

import android.os.Environment;

import java.io.File;

class StorageUtil {
        public final static String separator = File.separator;
        public final static String externalRootPath = Environment.getExternalStorageDirectory()
                + File.separator;

        public static boolean isExternalStorageMounted() {
            return Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState());
        }
    }
