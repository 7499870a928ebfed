/*
 * Holds the content URIs of the sign-in record provider under one authority: the whole records
 * collection, a single record and a number path.
 */
package com.cyvolio.minotia.dataprovider;

import android.net.Uri;
import android.provider.BaseColumns;

public class SignInRecordContract {

	public static final class Records implements BaseColumns {
		  public static final Uri recordsUri = Uri.parse("content://com.cyvolio.minotia.dataprovider.signin.record/records");
		  public static final Uri recordUri = Uri.parse("content://com.cyvolio.minotia.dataprovider.signin.record/record");
		  public static final Uri numberUri = Uri.parse("content://com.cyvolio.minotia.dataprovider.signin.record/number");
	}
}
