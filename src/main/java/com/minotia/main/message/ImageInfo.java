package com.minotia.main.message;

import java.io.Serializable;

/**
 * One picture from MediaStore: its display name, file path and size. Lists of these travel in
 * bundles and intents, so the class is Serializable.
 */
public class ImageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String path;
	private long size;

	public ImageInfo(String name, String path, long size) {
		this.name = name;
		this.path = path;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}

	@Override
	public String toString() {
		return "name:" + name + ",path:" + path + ",size:" + size;
	}
}
