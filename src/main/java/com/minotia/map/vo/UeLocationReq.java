/*
 * Builds a location request body that lists either one group or a set of users, each as an
 * Equipment entry; toString gives the JSON form through Gson.
 */
package com.minotia.map.vo;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class UeLocationReq {
    public List<Equipment> uelist;
    public List<Equipment> grouplist;

    /**
     * Fills only grouplist, with one entry, and leaves uelist null.
     */
    public static UeLocationReq get(String groupId) {
        UeLocationReq request = new UeLocationReq();
        List<Equipment> groupList = request.grouplist = new ArrayList<>();
        groupList.add(new Equipment(groupId));

        return request;
    }

    /**
     * A null list leaves uelist null, an empty list gives an empty uelist, and duplicate ids are
     * kept in order.
     */
    public static UeLocationReq get(List<String> usrList) {
        UeLocationReq request = new UeLocationReq();
        if (usrList != null) {
            List<Equipment> ueList = request.uelist = new ArrayList<>(usrList.size());
            for (String s : usrList) {
                ueList.add(new Equipment(s));
            }
        }
        return request;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
