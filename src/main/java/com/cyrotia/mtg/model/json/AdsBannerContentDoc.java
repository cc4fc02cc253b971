package com.cyrotia.mtg.model.json;

import com.cyrotia.model.ads.AdsAction;

import java.util.List;

/**
 * Helper class for json parsing: the content of one ad banner.
 */
public class AdsBannerContentDoc {

	/**
	 * The page shown when a banner whose landing is "node" is opened.
	 */
	public static class LandingPage {
		public String title;
		public String description;
		public String attachmentId;
	}

	public String campaignId;
	public String title;
	public String type;
	public int weight;
	public String landing;
	public LandingPage landingPage;
	public List<String> tags;
	public List<String> tagKeys;
	public String adsNodeId;
	public List<AdsAction> adsActions;
	public String speType;
	public List<String> targetIds;
	public String bannerImageAttachmentId;
}
