package com.cyrotia.mtg.model.mobile.contact;

/**
 * A phone number of a contact.
 */
public class Phone {

	private String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
