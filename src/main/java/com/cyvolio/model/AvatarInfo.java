/*
 * Holds the data for one avatar entry: a bitmap, a local path, a remote url and a thumbnail url,
 * text fields and a modification time, all set through plain setters. Only lastModified, path, url
 * and description can be read back through getters here.
 */
package com.cyvolio.model;

import android.graphics.Bitmap;

public class AvatarInfo {
	private int type;
	private String subtitle;
	private String description;
	private String extra;
	private Bitmap image;
	private String path;
	private String url;
	private String thumbUrl;
	/**
	 * Stored as given; nothing here converts or checks it, so its unit is whatever the caller
	 * sets.
	 */
	private long lastModified;
	
	
	public long getLastModified() {
		return lastModified;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	public void setImage(Bitmap image) {
		this.image = image;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getPath() {
		return path;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return url;
	}
	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
	public String getDescription() {
		return description;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	
}
