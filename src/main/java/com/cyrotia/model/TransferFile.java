package com.cyrotia.model;

import java.util.Map;

/**
 * One stored variant of a media file: where it is (url), its bytes while it is uploaded, who owns
 * it and its upload status.
 */
public class TransferFile implements Cloneable {

	public static enum OWNER_TYPE {
		CMP
	}

	private String url;
	private int size;
	private byte[] data;
	private Map<String, String> meta;
	private OWNER_TYPE ownerType;
	private FileStatus status;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setMeta(Map<String, String> meta) {
		this.meta = meta;
	}

	public void setOwnerType(OWNER_TYPE ownerType) {
		this.ownerType = ownerType;
	}

	public void setStatus(FileStatus status) {
		this.status = status;
	}

	/**
	 * A copy of this file; the bytes and meta are shared with it.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return "url: " + url + ", size: " + size + ", status: " + status;
	}
}
