/*
 * Carries one chat message with its timestamps and content type, and links it by id to a room, a
 * sender and a hotel. Each fluent method forwards to its setter and returns this, so new
 * ChatMessage().id("m1").type(TYPE.TEXT).content("hi") fills three fields in one expression.
 */
package com.cyrotia.model.chat;

import java.util.Date;

public class ChatMessage {

	/**
	 * The kinds of content a message can carry; type stays null until it is set.
	 */
	public enum TYPE {
		TEXT, IMAGE, AUDIO, VIDEO
	};

	private String id;
	private Date dateCreated;
	private Date dateReceived;
	/**
	 * Kept as a String for every TYPE; the class does no checking of it against type.
	 */
	private String content;
	private TYPE type;
	/**
	 * Primitive, so it reads 0 until set; the unit is not fixed by this class.
	 */
	private int duration;
	private String roomId;
	private String senderId;
	private String hotelId;
	/**
	 * False until setSent(true) is called; unlike the other fields it has no chaining method, so
	 * it is set apart from a chained build.
	 */
	private boolean sent;

	/**
	 * The text includes every field except hotelId, which is not printed.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ChatMessage [id=").append(id).append(", dateCreated=").append(dateCreated).append(", dateReceived=").append(dateReceived).append(", content=").append(content)
				.append(", type=").append(type).append(", duration=").append(duration).append(", roomId=").append(roomId).append(", senderId=").append(senderId).append(", sent=")
				.append(sent).append("]");
		return builder.toString();
	}

	public ChatMessage content(final String content) {
		this.setContent(content);
		return this;
	}

	public ChatMessage dateCreated(final Date dateCreated) {
		this.setDateCreated(dateCreated);
		return this;
	}

	public ChatMessage dateReceived(final Date dateReceived) {
		this.setDateReceived(dateReceived);
		return this;
	}

	public ChatMessage duration(final int duration) {
		this.setDuration(duration);
		return this;
	}

	public String getContent() {
		return content;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public Date getDateReceived() {
		return dateReceived;
	}

	public int getDuration() {
		return duration;
	}

	public String getHotelId() {
		return hotelId;
	}

	public String getId() {
		return id;
	}

	public String getRoomId() {
		return roomId;
	}

	public String getSenderId() {
		return senderId;
	}

	public TYPE getType() {
		return type;
	}

	public ChatMessage hotelId(final String hotelId) {
		this.setHotelId(hotelId);
		return this;
	}

	public ChatMessage id(final String id) {
		this.setId(id);
		return this;
	}

	public boolean isSent() {
		return sent;
	}

	public ChatMessage roomId(final String roomId) {
		this.setRoomId(roomId);
		return this;
	}

	public ChatMessage senderId(final String senderId) {
		this.setSenderId(senderId);
		return this;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public void setDateReceived(Date dateReceived) {
		this.dateReceived = dateReceived;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setHotelId(String hotelId) {
		this.hotelId = hotelId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public ChatMessage type(final TYPE type) {
		this.setType(type);
		return this;
	}

}
