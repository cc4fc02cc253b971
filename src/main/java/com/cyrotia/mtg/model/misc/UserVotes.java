package com.cyrotia.mtg.model.misc;

import java.util.Map;

/**
 * The answers a user gave about an object during a stay, keyed by question id.
 */
public class UserVotes {

	private String userId;
	private String objectId;
	private QR_OBJECT objectType;
	private int userStayId;
	private long date;
	private Map<String, UserVote> votes;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setObjectType(QR_OBJECT objectType) {
		this.objectType = objectType;
	}

	public void setUserStayId(int userStayId) {
		this.userStayId = userStayId;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setVotes(Map<String, UserVote> votes) {
		this.votes = votes;
	}
}
