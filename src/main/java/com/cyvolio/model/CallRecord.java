/*
 * Plain mutable record for one call entry, holding its text, direction, time, duration, priority,
 * status, retry count and error code behind getters and setters. Field initialisers give a new
 * record an outgoing direction, a priority, status and repeat of 1, and zero counts.
 */
package com.cyvolio.model;

import android.graphics.Bitmap;

import java.util.Date;

public class CallRecord
{
    private long id = 0;
    private String text = "";
    private Bitmap avatar;
    private PubDefine.CallFilter direction = PubDefine.CallFilter.OUTGOING;
    /**
     * Set when the object is built, so a record never passed to setTime keeps its construction
     * moment.
     */
    private Date time = new Date();
    private int duration = 0;
    private int priority = 1;
    private int status = 1;
    private int retryCount = 0;
    private int errorCode = 0;
    private int repeat = 1;
    private String remark = "";
    private int flags;

    /**
     * Sets avatar to null and flags to 0, the same values the fields already default to, so a new
     * record starts with no picture and no flag bits.
     */
    public CallRecord()
    {
        setAvatar((Bitmap) null);
        setFlags(0);
    }

    public String getText() {
        return text;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public void setDirection(PubDefine.CallFilter direction) {
        this.direction = direction;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public PubDefine.CallFilter getDirection() {
        return direction;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Date getTime() {
        return time;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDuration() {
        return duration;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getPriority() {
        return priority;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getStatus() {
        return status;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
