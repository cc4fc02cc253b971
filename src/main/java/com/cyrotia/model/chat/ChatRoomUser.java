/*
 * Links a user to a room within a hotel by their id strings, with the date the link was added and
 * a per-room private key kept as a String. The fluent methods wrap the setters and return this, so
 * all five fields can be filled in one chain.
 */
package com.cyrotia.model.chat;

import java.util.Date;

public class ChatRoomUser {

	/**
	 * Holds the room id only; no ChatRoom is loaded or checked here.
	 */
	private String roomId;
	private String userId;
	private String hotelId;
	private Date dateAdded;
	private String roomPrivateKey;

	/**
	 * The text includes roomPrivateKey as well as the ids and the date.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ChatRoomUser [roomId=").append(roomId).append(", userId=").append(userId).append(", hotelId=").append(hotelId).append(", dateAdded=").append(dateAdded)
				.append(", roomPrivateKey=").append(roomPrivateKey).append("]");
		return builder.toString();
	}

	/**
	 * The parameter is named date but is stored in dateAdded through setDateAdded.
	 */
	public ChatRoomUser dateAdded(final Date date) {
		this.setDateAdded(date);
		return this;
	}

	public Date getDateAdded() {
		return dateAdded;
	}

	public String getHotelId() {
		return hotelId;
	}

	public String getRoomId() {
		return roomId;
	}

	public String getRoomPrivateKey() {
		return roomPrivateKey;
	}

	public String getUserId() {
		return userId;
	}

	public ChatRoomUser hotelId(final String hotelId) {
		this.setHotelId(hotelId);
		return this;
	}

	public ChatRoomUser roomId(final String roomId) {
		this.setRoomId(roomId);
		return this;
	}

	public ChatRoomUser roomPrivateKey(final String roomPrivateKey) {
		this.setRoomPrivateKey(roomPrivateKey);
		return this;
	}

	public void setDateAdded(Date dateAdded) {
		this.dateAdded = dateAdded;
	}

	public void setHotelId(String hotelId) {
		this.hotelId = hotelId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public void setRoomPrivateKey(String roomPrivateKey) {
		this.roomPrivateKey = roomPrivateKey;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public ChatRoomUser userId(final String userId) {
		this.setUserId(userId);
		return this;
	}

}
