/*
 * Holds a protection-area list reply; isSuccessful treats only code 0 as success, and toString
 * dumps the fields as JSON.
 */
package com.minotia.defense.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class DefenseListRsp {
    public ArrayList<DefenseListBean> data;
    public int code;
    public String defenceCount;

    public boolean isSuccessful() {
        return code == 0;
    }

    @Override
    public String toString() {
        return (new Gson()).toJson(this);
    }
}
