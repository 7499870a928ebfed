/*
 * Process-wide holder for a permission string, a GPS reporting frequency and a tracking switch.
 * Only the character at index 9 is read, as the GPS-allowed flag. setPermission and
 * setGpsFrequency raise the changed flag when that flag flips, or when the frequency changes while
 * GPS is allowed, and clearChanged resets it.
 */
package com.cyvolio.model;

import android.util.Log;

public class PermissionState {

    private static PermissionState instance = null;
    private String tag = "UserPermission";
    private String permission;
    private final int codeZero = 0;
    private final int codeOne = 1;
    private final int codeTwo = 2;
    private final int codeThree = 3;
    private final int codeFour = 4;
    private final int codeFive = 5;
    private final int codeSix = 6;
    private final int codeSeven = 7;
    private final int codeEight = 8;
    private final int codeNine = 9;
    private final int codeTen = 10;
    private int gpsFrequency = 0;
    private int trackingEnabled = 0;
    private boolean changed = false;

    private PermissionState(){
        // Eleven zeros, so GPS starts disallowed until setPermission supplies a string with '1' at
        // index 9.
        permission = "00000000000";
        Log.d(tag , "init");
    }

    public static PermissionState getInstance(){
        if ( instance == null){
            instance = new PermissionState();
        }
        return instance;
    }

    /**
     * The frequency is always stored, but the changed flag is raised only if GPS is allowed and
     * the value differs.
     */
    public void setGpsFrequency( int frequency){
        if (permission.charAt(codeNine) == '1') {
            if(gpsFrequency != frequency){
                changed = true;
            }
        }
        gpsFrequency = frequency;
        Log.d(tag , "update unsolicited gps frequency " + frequency);
    }

    /**
     * str must be at least ten chars long or charAt throws. The flag is raised when index 9 moves
     * between '0' and '1' in either direction, for example from 00000000000 to 00000000010; other
     * characters there raise nothing.
     */
    public void setPermission(String str){
        if (permission.charAt(codeNine) == '1' && str.charAt(codeNine) == '0' ){
            changed = true;
        }

        if (permission.charAt(codeNine) == '0' && str.charAt(codeNine) == '1' ){
            changed = true;
        }
        permission = str;
        Log.d(tag , "update permission " + str);
    }

    public void clearChanged(){
        changed = false;
    }

    /**
     * Parses as a decimal int: 1 and 01 enable, any other number disables, and non-numeric text
     * throws NumberFormatException.
     */
    public void setTrackingEnabled(String enable){
       if (Integer.parseInt(enable) == 1)
           trackingEnabled = 1;
       else
           trackingEnabled = 0;
    }

    public int getGpsFrequency(){
        return gpsFrequency;
    }

    public int getTrackingEnabled(){
        return trackingEnabled;
    }

    public boolean isGpsAllowed(){
        if (permission.charAt(codeNine) == '1'){
            return true;
        }else{
            return false;
        }
    }
}
