/*
 * Read-only account record: every field has only a getter, so nothing in this class can set them.
 */
package com.cyrotia.model.user;

import java.util.List;

/**
 * A user account with its identifications.
 */
public class User {

	private String id;
	private String firstName;
	private String lastName;
	private List<UserIdentification> identifications;

	public String getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	/**
	 * Returns the field as stored, null if it was never set; no empty list is created here.
	 */
	public List<UserIdentification> getIdentifications() {
		return identifications;
	}
}
