/*
 * Holds one hotel entry of the chat data with two permission flags. Each fluent method calls the
 * matching setter and returns this, so a hotel can be built in one chained expression, while the
 * plain setters return nothing.
 */
package com.cyrotia.model.chat;

import java.util.Date;

public class ChatHotel {

	private String id;
	private String name;
	private Date lastDate;
	private boolean allowed;
	private boolean callAllowed;

	/**
	 * The text lists id, name, allowed and lastDate; callAllowed does not appear in it.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ChatHotel [id=").append(id).append(", name=").append(name).append(", allowed=").append(allowed).append(", lastDate=").append(lastDate).append("]");
		return builder.toString();
	}

	/**
	 * Only turns the flag on; turning it off needs setAllowed(false).
	 */
	public ChatHotel allowed() {
		this.setAllowed(true);
		return this;
	}

	public ChatHotel callAllowed() {
		this.setCallAllowed(true);
		return this;
	}

	public String getId() {
		return id;
	}

	public Date getLastDate() {
		return lastDate;
	}

	public String getName() {
		return name;
	}

	public ChatHotel id(final String id) {
		this.setId(id);
		return this;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public boolean isCallAllowed() {
		return callAllowed;
	}

	public ChatHotel lastDate(final Date lastDate) {
		this.setLastDate(lastDate);
		return this;
	}

	public ChatHotel name(final String name) {
		this.setName(name);
		return this;
	}

	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}

	public void setCallAllowed(boolean callAllowed) {
		this.callAllowed = callAllowed;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLastDate(Date lastDate) {
		this.lastDate = lastDate;
	}

	public void setName(String name) {
		this.name = name;
	}

}
