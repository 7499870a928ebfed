/*
 * Holds one sign-in result (message id, result code, time, position, user) and maps it to
 * ContentValues for a record row, with toString giving a form for logs.
 */
package com.cyvolio.minotia.system.signin;

import android.content.ContentValues;

public class SignInInfo {
    private String mMsgid;  // 消息标识顺序号

    /**
     * Holds whatever integer the reply carried; this class gives the codes no meaning.
     */
    private int mResult;   // 签到结果

    /**
     * Stored as the long given; SignInManager passes the time field parsed from the server's
     * reply.
     */
    private long mDate; //签到时间

    /**
     * Boxed Double, so null means no position was set, and toContentValues then writes null.
     */
    private Double mLongitude; //签到经度

    private Double mLatitude; //签到纬度

    private String mUser; //签到用户

    /**
     * No setter exists for reserver1 or reserver2, so both stay null and are written as null under
     * Reserve1 and Reserve2.
     */
    private String reserver1;
    private String reserver2;
    public void setResult(int result) {
        mResult = result;
    }

    public void setDate(long currentTimeMillis) {
        mDate = currentTimeMillis;
    }

    public void setLatitude(Double latitude2) {
        mLatitude = latitude2;
    }

    public void setLongitude(Double longitude) {
        mLongitude = longitude;
    }

    public void setMsgId(String valueOf) {
        mMsgid = valueOf;
    }

    public String getMsgId(){
        return mMsgid;
    }
    public int getResult() {
        return mResult;
    }

    public void setUser(String number) {
        mUser = number;
    }

    public long getDate() {
        return mDate;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public String getUser() {
        return mUser;
    }
    public String getReserve1() {
        return reserver1;
    }
    public String getReserve2() {
        return reserver2;
    }

    /**
     * 把签到信息转化成 ContentValues 形式
     */
    public ContentValues toContentValues() {
        // Column names differ from the getters: the result goes to "status" and the message id to
        // "msgid".
        ContentValues contentValues = new ContentValues();
        contentValues.put("msgid", getMsgId());
        contentValues.put("Date", getDate());
        contentValues.put("status", getResult());
        contentValues.put("Longitude", getLongitude());
        contentValues.put("Latitude", getLatitude());
        contentValues.put("User", getUser());
        contentValues.put("Reserve1", getReserve1());
        contentValues.put("Reserve2", getReserve2());

        return contentValues;
    }

    public String toString(){
        return "SignInInfo{" +
                "mMsgid='" + mMsgid + '\'' +
                ", mResult=" + mResult +
                ", mDate='" + mDate + '\'' +
                ", mLongitude=" + mLongitude +
                ", mLatitude=" + mLatitude +
                ", mUser='" + mUser + '\'' +
                ", reserver1='" + reserver1 + '\'' +
                ", reserver2='" + reserver2 + '\'' +
                '}';
    }

}
