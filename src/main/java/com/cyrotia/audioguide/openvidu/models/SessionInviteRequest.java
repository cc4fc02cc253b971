package com.cyrotia.audioguide.openvidu.models;

/**
 * Model class holding a request for sending a session invite to a
 * participant.
 * 
 *
 */
public class SessionInviteRequest
{
	/**
	 * Chat user id of the participant the invite is sent to.
	 */
	private String chatUserId;

	public SessionInviteRequest(String chatUserId)
	{
		super();
		this.chatUserId = chatUserId;
	}

	public String getChatUserId()
	{
		return chatUserId;
	}

	public void setChatUserId(String chatUserId)
	{
		this.chatUserId = chatUserId;
	}
}
