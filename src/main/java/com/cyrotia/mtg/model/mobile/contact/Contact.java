package com.cyrotia.mtg.model.mobile.contact;

import java.util.List;
import java.util.Map;

/**
 * Address and ways to reach a place (parentId, parentType), with the Wi-Fi networks it offers.
 */
public class Contact {

	public static enum PARENT_TYPE {
		poi, hotel
	}

	private String id;
	private String destinationId;
	private String parentId;
	private PARENT_TYPE parentType;
	private String street;
	private String postCode;
	private String city;
	private String email;
	private String web;
	private List<Phone> phones;
	private Map<String, String> socialNetworks;
	private List<Wifi> wifis;

	public String getId() {
		return id;
	}

	public String getDestinationId() {
		return destinationId;
	}

	public String getParentId() {
		return parentId;
	}

	public PARENT_TYPE getParentType() {
		return parentType;
	}

	public String getStreet() {
		return street;
	}

	public String getPostCode() {
		return postCode;
	}

	public String getCity() {
		return city;
	}

	public String getEmail() {
		return email;
	}

	public String getWeb() {
		return web;
	}

	public List<Phone> getPhones() {
		return phones;
	}

	public Map<String, String> getSocialNetworks() {
		return socialNetworks;
	}

	public List<Wifi> getWifis() {
		return wifis;
	}
}
