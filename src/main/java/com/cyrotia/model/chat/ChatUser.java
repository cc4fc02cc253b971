/*
 * Holds one chat user's profile: ids, nicknames, names, company, a public key as a String,
 * timestamps and a me flag. Fluent methods call the setters and return this for chaining, except
 * for customNickName, which has only setCustomNickName. Both date getters fill a null date with
 * the current time on first read, so reading a date can change the object.
 */
package com.cyrotia.model.chat;

import java.util.Date;

public class ChatUser {

	private String id;
	private String nickName;
	private String customNickName;
	private Date dateCreated;
	private Date dateUpdated;
	/**
	 * False by default; the class itself never sets it, only me(...) or setMe(...) do.
	 */
	private boolean me;
	private String publicKey;
	private String firstName;
	private String lastName;
	private String companyName;

	/**
	 * Reads the fields directly rather than through the getters, so unset dates print as null and
	 * are not created by this call.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ChatUser [id=").append(id).append(", nickName=").append(nickName).append(", customNickName=").append(customNickName).append(", dateCreated=").append(dateCreated)
				.append(", dateUpdated=").append(dateUpdated).append(", me=").append(me).append(", publicKey=").append(publicKey).append(", firstName=").append(firstName)
				.append(", lastName=").append(lastName).append(", companyName=").append(companyName).append("]");
		return builder.toString();
	}

	public ChatUser companyName(final String companyName) {
		this.setCompanyName(companyName);
		return this;
	}

	public ChatUser dateCreated(final Date dateCreated) {
		this.setDateCreated(dateCreated);
		return this;
	}

	public ChatUser dateUpdated(final Date dateUpdated) {
		this.setDateUpdated(dateUpdated);
		return this;
	}

	public ChatUser firstName(final String firstName) {
		this.setFirstName(firstName);
		return this;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getCustomNickName() {
		return customNickName;
	}

	/**
	 * If no date was set, the first call stores new Date() and later calls return that same
	 * instance, so a user first read at 10:00 keeps 10:00 on every later read. Setting null brings
	 * the default back on the next read.
	 */
	public Date getDateCreated() {
		if (dateCreated == null) {
			dateCreated = new Date();
		}
		return dateCreated;
	}

	/**
	 * Same lazy default as getDateCreated but done on its own, so the two dates can differ by the
	 * time between their first reads.
	 */
	public Date getDateUpdated() {
		if (dateUpdated == null) {
			dateUpdated = new Date();
		}
		return dateUpdated;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getId() {
		return id;
	}

	public String getLastName() {
		return lastName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public ChatUser id(final String id) {
		this.setId(id);
		return this;
	}

	public boolean isMe() {
		return me;
	}

	public ChatUser lastName(final String lastName) {
		this.setLastName(lastName);
		return this;
	}

	public ChatUser me(final boolean me) {
		this.setMe(me);
		return this;
	}

	public ChatUser nickName(final String nickName) {
		this.setNickName(nickName);
		return this;
	}

	public ChatUser publicKey(final String publicKey) {
		this.setPublicKey(publicKey);
		return this;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setCustomNickName(String customNickName) {
		this.customNickName = customNickName;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public void setDateUpdated(Date dateUpdated) {
		this.dateUpdated = dateUpdated;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setMe(boolean me) {
		this.me = me;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

}
