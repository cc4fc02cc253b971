/*
 * Bundles the users, messages, rooms, room memberships and hotels of one chat exchange into a
 * single object, with from as a long marker that starts at 0. Each list getter creates an empty
 * ArrayList on first use, and each add method goes through that getter, so adding works on a fresh
 * package without any setter call.
 */
package com.cyrotia.model.chat;

import java.util.ArrayList;
import java.util.List;

public class ChatPackage {

	/**
	 * The l suffix makes the literal a long; it stays 0 until setFrom is called.
	 */
	private long from = 0l;
	private List<ChatUser> users;
	private List<ChatMessage> messages;
	private List<ChatRoom> rooms;
	private List<ChatRoomUser> roomUsers;
	private List<ChatHotel> hotels;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ChatPackage [from=").append(from).append(", users=").append(users).append(", messages=").append(messages).append(", rooms=").append(rooms).append(", roomUsers=")
				.append(roomUsers).append(", hotels=").append(hotels).append("]");
		return builder.toString();
	}

	public void addHotel(final ChatHotel chatHotel) {
		this.getHotels().add(chatHotel);
	}

	public void addMessage(final ChatMessage chatMessage) {
		this.getMessages().add(chatMessage);
	}

	public void addRoom(final ChatRoom chatRoom) {
		this.getRooms().add(chatRoom);
	}

	public void addRoomUser(final ChatRoomUser chatRoomUser) {
		this.getRoomUsers().add(chatRoomUser);
	}

	public void addUser(final ChatUser currentUser) {
		this.getUsers().add(currentUser);
	}

	public long getFrom() {
		return from;
	}

	/**
	 * Never returns null: a null list, including one put back by setHotels(null), is replaced by a
	 * new empty list here, and that same list is then kept and returned; the other list getters
	 * work the same way.
	 */
	public List<ChatHotel> getHotels() {
		if (hotels == null) {
			hotels = new ArrayList<>();
		}
		return hotels;
	}

	public List<ChatMessage> getMessages() {
		if (messages == null) {
			messages = new ArrayList<>();
		}
		return messages;
	}

	public List<ChatRoomUser> getRoomUsers() {
		if (roomUsers == null) {
			roomUsers = new ArrayList<>();
		}
		return roomUsers;
	}

	public List<ChatRoom> getRooms() {
		if (rooms == null) {
			rooms = new ArrayList<>();
		}
		return rooms;
	}

	public List<ChatUser> getUsers() {
		if (users == null) {
			users = new ArrayList<>();
		}
		return users;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	/**
	 * Stores the given list itself, so later changes by the caller show in this package and the
	 * reverse.
	 */
	public void setHotels(List<ChatHotel> hotels) {
		this.hotels = hotels;
	}

	public void setMessages(List<ChatMessage> messages) {
		this.messages = messages;
	}

	public void setRoomUsers(List<ChatRoomUser> roomUsers) {
		this.roomUsers = roomUsers;
	}

	public void setRooms(List<ChatRoom> rooms) {
		this.rooms = rooms;
	}

	public void setUsers(List<ChatUser> users) {
		this.users = users;
	}

}
