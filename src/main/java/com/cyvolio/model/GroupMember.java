/*
 * Serializable name and integer role for one group member, kept in GroupInfo's member list and
 * written with it.
 */
package com.cyvolio.model;

import java.io.Serializable;

public class GroupMember implements Serializable {


    private String name;
    private int role;

    public String getName() {
        return name;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRole() {
        return role;
    }
}
