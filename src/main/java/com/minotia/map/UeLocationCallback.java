/*
 * Receives the result of a location query: a parsed response, or an error code and its cause.
 */
package com.minotia.map;

import com.minotia.map.vo.UeLocationRsp;

public interface UeLocationCallback {
    public void onSuccess(UeLocationRsp response);
    public void onError(int statusCode, Exception e);

}
