/*
 * Declares the three content URIs of the gather history provider authority: the number, single
 * history and history collection paths. GatherHistoryHelper queries and inserts through the
 * collection path.
 */
package com.cyvolio.minotia.dataprovider;

import android.net.Uri;
import android.provider.BaseColumns;

public class GatherHistoryContract {

	public static final class HistoryTable implements BaseColumns {
		public static final Uri NUMBER_URI = Uri.parse("content://com.cyvolio.minotia.dataprovider.gather.history/number");
        public static final Uri HISTORY_URI = Uri.parse("content://com.cyvolio.minotia.dataprovider.gather.history/history");
        public static final Uri HISTORYS_URI = Uri.parse("content://com.cyvolio.minotia.dataprovider.gather.history/historys");
    }

}
