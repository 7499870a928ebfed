/*
 * Holds the content URI of the settings provider's GotaSettings table, with BaseColumns supplying
 * the standard _id column name.
 */
package com.cyvolio.minotia.dataprovider;

import android.net.Uri;
import android.provider.BaseColumns;

public class SettingsContract {

    public static final class Settings2 implements BaseColumns {

        public static final Uri contentUri;

        static {
            contentUri = Uri.parse(
                    "content://com.cyvolio.minotia.dataprovider.gotasettingsprovider/GotaSettings");
        }
    }
}
