/*
 * Sums up what happened to one ad during a stay; the ad id is fixed by the constructor and has no
 * setter. The totals and counters only grow: the add methods sum durations and the increment
 * methods count, so passing the same interval twice counts it twice.
 */
package com.cyrotia.mtg.model.mobile;

/**
 * Counts how often and how long one ad was shown and clicked during a stay. Times are in
 * milliseconds.
 */
public class AdvertisementStatistic {

	private String adId;
	private String campaignId;
	private String poiId;
	private String partnerId;
	private String stayId;
	private int stayType;
	private long date;
	private long lastTimeAdShown;
	private long lastTimeAdDetailsShown;
	private long totalAdTime;
	private long totalAdDetailsTime;
	private int showAdDetailsNumber;
	private int clickAdNumber;
	/**
	 * Stays false until setPaid(true) is called; nothing in this class reads it.
	 */
	private boolean paid;

	/**
	 * Every other field starts at its default: strings null, times and counters 0, paid false.
	 */
	public AdvertisementStatistic(String adId) {
		this.adId = adId;
	}

	public String getAdId() {
		return adId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public String getPoiId() {
		return poiId;
	}

	public void setPoiId(String poiId) {
		this.poiId = poiId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public void setStayId(String stayId) {
		this.stayId = stayId;
	}

	public void setStayType(int stayType) {
		this.stayType = stayType;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getLastTimeAdShown() {
		return lastTimeAdShown;
	}

	public long getLastTimeAdDetailsShown() {
		return lastTimeAdDetailsShown;
	}

	public void setLastTimeAdDetailsShown(long lastTimeAdDetailsShown) {
		this.lastTimeAdDetailsShown = lastTimeAdDetailsShown;
	}

	/**
	 * The sign is not checked, so a negative time lowers the total; for example adding 1500 and
	 * then 2500 leaves 4000 ms.
	 */
	public void addTotalAdTime(long time) {
		this.totalAdTime += time;
	}

	public long getTotalAdDetailsTime() {
		return totalAdDetailsTime;
	}

	public void addTotalAdDetailsTime(long time) {
		this.totalAdDetailsTime += time;
	}

	public void incrementShowAdDetailsNumber() {
		showAdDetailsNumber++;
	}

	public void incrementClickAdNumber() {
		clickAdNumber++;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}
}
