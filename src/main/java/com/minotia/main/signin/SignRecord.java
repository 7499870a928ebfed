/*
 * Holder for one history list row: date and time strings plus a signed flag that defaults to
 * false. Header rows set only the date.
 */
package com.minotia.main.signin;

public class SignRecord {
    private boolean signed = false;
    private String date;
    private String time;

    public void setDate(String data) {
        this.date = data;
    }
    
    public void setSigned(boolean signed) {
        this.signed = signed;
    }
    
    public boolean isSigned() {
        return signed;
    }

    public String getDate() {
        return date;
    }
    
    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }
}
