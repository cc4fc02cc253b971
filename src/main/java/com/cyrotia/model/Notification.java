/*
 * Plain data holder for a notification; title, description and imageUrls have only getters, so
 * nothing in this class sets them, while id, the owner fields and updated can also be set.
 */
package com.cyrotia.model;

import java.util.List;

/**
 * A push notification of an owner (hotel, destination ...): title, text, images and when it was
 * last updated (milliseconds).
 */
public class Notification {

	private String id;
	private String ownerId;
	private String ownerInfo;
	private String title;
	private String description;
	private List<String> imageUrls;
	private long updated;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getOwnerInfo() {
		return ownerInfo;
	}

	public void setOwnerInfo(String ownerInfo) {
		this.ownerInfo = ownerInfo;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns the stored list itself, or null when none was set.
	 */
	public List<String> getImageUrls() {
		return imageUrls;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}
}
