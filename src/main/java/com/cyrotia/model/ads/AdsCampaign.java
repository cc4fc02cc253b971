package com.cyrotia.model.ads;

/**
 * An ad campaign as the sync service sends it.
 */
public class AdsCampaign {

	private String id;
	private String title;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
