/*
 * Holds one identifier for a location request list, with highlight set to 0.
 */
package com.minotia.map.vo;

public class Equipment {
    public String code;
    public int    highlight;

    public Equipment(String code) {
        this.code = code;
        this.highlight = 0;
    }

}
