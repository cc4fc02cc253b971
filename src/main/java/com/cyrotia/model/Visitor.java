/*
 * Holds one visitor's name, surname, phone and a checked flag. The id is set once in the
 * constructor and has no setter, so it stays fixed for the object's life while the other fields
 * change freely.
 */
package com.cyrotia.model;

import java.util.UUID;

/**
 * A person the user registers visits for; a new visitor gets a fresh id.
 */
public class Visitor {

	private String id;
	private String name;
	private String surname;
	private String phone;
	/**
	 * False until setChecked is called; nothing in this class reads or changes it otherwise.
	 */
	private boolean checked;

	public Visitor() {
		this.id = UUID.randomUUID().toString();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
