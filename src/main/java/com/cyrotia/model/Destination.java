package com.cyrotia.model;

/**
 * A destination (city) as the sync service sends it.
 */
public class Destination {

	private String id;
	private String title;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
