/*
 * Converts JSON text into an instance of a given class with Gson.
 */
package com.cyvolio.httpclient.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class GsonUtils {

	public static <T> T jsonToBean(String gsonString, Class<T> cls) {
		T t = null;
		// 判断json串最外层是否有result
		try {
			 // A missing result key or unparsable text throws JSONException, so the method returns
			 // null. An empty result also leaves null, and Gson syntax errors are caught the same
			 // way.
			 String result = new JSONObject(gsonString).getString("result");//外层有json有result的时候
			 if (!TextUtils.isEmpty(result)) {
				 t = (T) new Gson().fromJson(gsonString, cls);
			 }
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return t;
	}
	
	public static <T> T jsonToBean2(String gsonString, Class<T> cls) {
		// Unlike jsonToBean, this one applies no result check, and parse errors reach the caller.
		return new Gson().fromJson(gsonString, cls);
	}
}
