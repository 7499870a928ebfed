/*
 * Declares the three content URIs of the gather task provider authority, a number path, a single
 * task path and a task collection path, as constants only.
 */
package com.cyvolio.minotia.dataprovider;

import android.net.Uri;
import android.provider.BaseColumns;

public class GatherTaskContract {

	public static final class TaskTable implements BaseColumns {
		public static final Uri NUMBER_URI = Uri.parse("content://com.cyvolio.minotia.dataprovider.gather.task/number");
        public static final Uri TASK_URI = Uri.parse("content://com.cyvolio.minotia.dataprovider.gather.task/task");
        public static final Uri TASKS_URI = Uri.parse("content://com.cyvolio.minotia.dataprovider.gather.task/tasks");
    }

}
