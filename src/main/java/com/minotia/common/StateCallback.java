/*
 * Lets a caller report a message layout's state changes, or an error with a reason code.
 */
package com.minotia.common;

import com.minotia.main.message.MessageLayout;

public interface StateCallback {
    void onStateChanged(int what, MessageLayout layout);
    void onError(Object respObj, int reason);
}
