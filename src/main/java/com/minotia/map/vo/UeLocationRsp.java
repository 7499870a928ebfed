/*
 * Response carrying a status code, a message and a list of locations; only code 0 counts as
 * success, and data is null unless it is filled in.
 */
package com.minotia.map.vo;

import com.google.gson.Gson;

import java.util.ArrayList;

public class UeLocationRsp {
	public int                  code;
	public String               msg;
	public ArrayList<UeLocation> data;

	/**
	 * 返回码 (0正常 其他不正常)
	 */
	public boolean isSuccessful() {
		return this.code == 0;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
