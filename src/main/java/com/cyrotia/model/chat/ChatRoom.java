/*
 * Describes one chat room: its ids, owner, hotel, a general flag, creation date and a public key
 * kept as a String. Fluent methods forward to the setters and return this for chaining; customName
 * has only the plain setter, so it is set apart from a chained build.
 */
package com.cyrotia.model.chat;

import java.util.Date;

public class ChatRoom {

	private String id;
	private String name;
	/**
	 * Separate from name; the two are stored and printed independently and neither falls back to
	 * the other here.
	 */
	private String customName;
	/**
	 * Primitive, so a new room is not general until general(true) or setGeneral(true) is called.
	 */
	private boolean general;
	private Date dateCreated;
	private String ownerId;
	private String hotelId;
	private String publicKey;

	/**
	 * Prints every field, customName and publicKey included, with an unset field shown as "null".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ChatRoom [id=").append(id).append(", name=").append(name).append(", customName=").append(customName).append(", general=").append(general).append(", dateCreated=")
				.append(dateCreated).append(", ownerId=").append(ownerId).append(", hotelId=").append(hotelId).append(", publicKey=").append(publicKey).append("]");
		return builder.toString();
	}

	public ChatRoom dateCreated(final Date dateCreated) {
		this.setDateCreated(dateCreated);
		return this;
	}

	public ChatRoom general(final boolean general) {
		this.setGeneral(general);
		return this;
	}

	public String getCustomName() {
		return customName;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public String getHotelId() {
		return hotelId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getPublicKey() {
		return publicKey;
	}

	/**
	 * Stores only the id string; the class holds no reference to a ChatHotel object.
	 */
	public ChatRoom hotelId(final String hotelId) {
		this.setHotelId(hotelId);
		return this;
	}

	public ChatRoom id(final String id) {
		this.setId(id);
		return this;
	}

	public boolean isGeneral() {
		return general;
	}

	public ChatRoom name(final String name) {
		this.setName(name);
		return this;
	}

	public ChatRoom ownerId(final String ownerId) {
		this.setOwnerId(ownerId);
		return this;
	}

	public ChatRoom publicKey(final String publicKey) {
		this.setPublicKey(publicKey);
		return this;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public void setGeneral(boolean general) {
		this.general = general;
	}

	public void setHotelId(String hotelId) {
		this.hotelId = hotelId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

}
