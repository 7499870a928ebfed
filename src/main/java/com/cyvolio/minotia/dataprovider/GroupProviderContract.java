/*
 * Holds the content URIs of the group provider: Groups covers the groups, number and group paths,
 * and FastGroups covers the fastgroups and fastgroup paths. Each URI is parsed once, when its
 * class is initialized.
 */
package com.cyvolio.minotia.dataprovider;

import android.net.Uri;
import android.provider.BaseColumns;

public class GroupProviderContract {

    public static final class Groups implements BaseColumns
    {
        public static final Uri groupsUri = Uri.parse("content://com.cyvolio.minotia.dataprovider.gotagroupprovider/groups");
        public static final Uri numberUri = Uri.parse("content://com.cyvolio.minotia.dataprovider.gotagroupprovider/number");
        public static final Uri groupUri = Uri.parse("content://com.cyvolio.minotia.dataprovider.gotagroupprovider/group");
    }

    public static final class FastGroups implements BaseColumns
    {
        public static final Uri contentUri = Uri.parse("content://com.cyvolio.minotia.dataprovider.gotagroupprovider/fastgroups");
        public static final Uri fastGroupUri = Uri.parse("content://com.cyvolio.minotia.dataprovider.gotagroupprovider/fastgroup");
    }
}
