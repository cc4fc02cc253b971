package com.cyrotia.model.user;

/**
 * Something a user agreed to (uatype), e.g. the terms of a Wi-Fi provider (name), with a value.
 */
public class UserAct {

	public static enum UATYPE {
		WIFI
	}

	private String id;
	private String name;
	private UATYPE uatype;
	private String value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UATYPE getUatype() {
		return uatype;
	}

	public void setUatype(UATYPE uatype) {
		this.uatype = uatype;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
