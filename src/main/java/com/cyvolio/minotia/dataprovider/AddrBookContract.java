/*
 * Holds the content URIs for reaching address book records through a content provider: the whole
 * collection, a single record, and lookup by number.
 */
package com.cyvolio.minotia.dataprovider;

import android.net.Uri;
import android.provider.BaseColumns;

public class AddrBookContract {

    public static final class AddrBookColumns implements BaseColumns {
        /**
         * AddrBookHelper runs all of its queries and its delete through this collection URI.
         */
        public static final Uri addrBooksUri = Uri.parse(
                "content://com.cyvolio.minotia.dataprovider.gotaaddrbookprovider/addrbooks");
        public static final Uri addrBookUri = Uri.parse(
                "content://com.cyvolio.minotia.dataprovider.gotaaddrbookprovider/addrbook");
        public static final Uri numberUri = Uri.parse(
                "content://com.cyvolio.minotia.dataprovider.gotaaddrbookprovider/number");
    }
}
