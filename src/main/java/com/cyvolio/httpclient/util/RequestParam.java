package com.cyvolio.httpclient.util;

import b.aa;
import b.p;

/**
 * Each put goes straight to one builder. Duplicate keys are not merged here.
 */
public class RequestParam {
	private p.a_2 builder = null;
	
	public RequestParam() {
		builder = new p.a_2();
	}
	/**
	 * 创建RequestBody
	 */
	public aa create() {
		return builder.a();
	}
	/**
	 * 添加键值对，键名为key，值为value
	 * @param key
	 * @param value
	 */
	public void put(String key, String value) {
		builder.a(key, value);
	}
	
}
