package com.cyrotia.model.ads;

/**
 * The content node of an ad as the sync service sends it.
 */
public class AdsNode {

	private String id;
	private String title;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
