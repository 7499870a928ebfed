/*
 * Collects form key/value pairs that create turns into the POST body used by HttpClientUtil.
 */
package com.cyvolio.httpclient.util;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class RequestParam {
	private FormBody.Builder builder = null;
	
	public RequestParam() {
		builder = new FormBody.Builder();
	}
	/**
	 * 创建RequestBody
	 */
	public RequestBody create() {
		return builder.build();
	}
	/**
	 * 添加键值对，键名为key，值为value
	 * @param key
	 * @param value
	 */
	public void put(String key, String value) {
		// Adds rather than replaces, so putting the same key twice sends two fields.
		builder.add(key, value);
	}
	
}
