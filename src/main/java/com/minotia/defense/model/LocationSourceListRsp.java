/*
 * Holds a reply with an int result and a list of location sources; toString dumps both as Gson
 * JSON.
 */
package com.minotia.defense.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class LocationSourceListRsp {
    public int result;


    public ArrayList<LocationSourceListBean> resource;

 
    @Override
    public String toString() {
        return (new Gson()).toJson(this);
    }

}
