package com.cyrotia.model.ads;

/**
 * An action (coupon) an ad campaign offers.
 */
public class AdsAction {

	private String id;
	private String campaignId;

	public String getId() {
		return id;
	}

	public String getCampaignId() {
		return campaignId;
	}
}
