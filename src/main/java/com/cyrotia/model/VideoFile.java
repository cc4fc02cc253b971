package com.cyrotia.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Video record with a lazily created map of transfer files, one per FileTarget. Copies are made
 * with clone() and carry no id.
 */
public class VideoFile implements Serializable, HasId, Cloneable {

	private String id;
	private String title;
	private String url;
	private String thumbnail;
	private String snapshotURL;
	private Map<FileTarget, TransferFile> files;

	@Override
	public Object clone() {
		// If super.clone() ever threw, the empty catch below would leave this null and null would
		// be returned.
		VideoFile clonedObject = null;
		try {
			clonedObject = (VideoFile) super.clone();
			// The copy starts without an id, so it does not share the source's identity.
			clonedObject.setId(null);
			if (files != null) {
				// super.clone() is shallow. Without a new map, the copy and the source would share
				// and mutate the same map.
				Map<FileTarget, TransferFile> clonedMap = new HashMap<>();
				for (Map.Entry<FileTarget, TransferFile> e : files.entrySet()) {
					// Keys are shared and values are cloned. A null value in the map throws
					// NullPointerException here.
					TransferFile tf = (TransferFile) e.getValue().clone();
					clonedMap.put(e.getKey(), tf);
				}
				clonedObject.setFiles(clonedMap);
			}
		} catch (CloneNotSupportedException ex) {
		}
		return clonedObject;
	}

	/**
	 * @return the files
	 */
	public Map<FileTarget, TransferFile> getFiles() {
		// Never returns null. The first call on a fresh or nulled field stores an empty map.
		if (files == null) {
			files = new HashMap<FileTarget, TransferFile>();
		}
		return files;
	}

	/**
	 * @return the id
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * @return the snapshotURL
	 */
	public String getSnapshotURL() {
		return snapshotURL;
	}

	/**
	 * @return the thumbnail
	 */
	public String getThumbnail() {
		return thumbnail;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param files
	 *            the files to set
	 */
	public void setFiles(Map<FileTarget, TransferFile> files) {
		this.files = files;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}


	/**
	 * @param snapshotURL
	 *            the snapshotURL to set
	 */
	public void setSnapshotURL(String snapshotURL) {
		this.snapshotURL = snapshotURL;
	}

	/**
	 * @param thumbnail
	 *            the thumbnail to set
	 */
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

}
