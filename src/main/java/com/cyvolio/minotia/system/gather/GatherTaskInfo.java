/*
 * Holds one gathering task (id, name, start and stop time, owning user number) as plain strings
 * and turns it into ContentValues for a database row, with toString giving a form for logs.
 */
package com.cyvolio.minotia.system.gather;

import android.content.ContentValues;

public class GatherTaskInfo {

    private String defenseId;//任务号

    private String defenseName;//任务名称

    /**
     * Times are kept as the strings passed in; nothing here parses them or checks that start comes
     * before stop.
     */
    private String startTime;//任务的开始时间

    private String stopTime; //任务的结束时间

    private String userNumber; //用户账号

    /**
     * With no setter in this class, reserve1 and reserve2 stay null, and toContentValues writes
     * null for both.
     */
    private String reserve1;

    private String reserve2;
    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public void setDefenseId(String defenseId) {
        this.defenseId = defenseId;
    }

    public String getDefenseId() {
        return defenseId;
    }

    public String getDefenseName() {
        return defenseName;
    }

    public void setDefenseName(String defenseName) {
        this.defenseName = defenseName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStopTime() {
        return stopTime;
    }

    public void setStopTime(String stopTime) {
        this.stopTime = stopTime;
    }


    public String getReserve1() {
        return reserve1;
    }
    public String getReserve2() {
        return reserve2;
    }

    /**
     * 把任务信息转化成 ContentValues 形式
     */
    public ContentValues toContentValues() {
        // Keys are the column names of the task row; a null field is stored as a null value rather
        // than left out.
        ContentValues contentValues = new ContentValues();
        contentValues.put("DefenseId", getDefenseId());
        contentValues.put("DefenseName", getDefenseName());
        contentValues.put("StartTime", getStartTime());
        contentValues.put("StopTime", getStopTime());
        contentValues.put("UserNumber", getUserNumber());
        contentValues.put("Reserve1", getReserve1());
        contentValues.put("Reserve2", getReserve2());

        return contentValues;
    }

    public String toString(){
        return "GatherTaskInfo{" +
                "mDefenseId='" + defenseId + '\'' +
                ", mDefenseName=" + defenseName +
                ", mStartTime='" + startTime + '\'' +
                ", mStopTime=" + stopTime +
                ", userNumber=" + userNumber +
                '}';
    }

}
