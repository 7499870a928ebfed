/*
 * Receives an HTTP outcome: body, failing status, or exception.
 */
package com.cyvolio.httpclient.util;

public interface Callbacks {
	
	void onResponse(Object obj);
	void onFailure(int status);
	void onError(Exception exception);
}
