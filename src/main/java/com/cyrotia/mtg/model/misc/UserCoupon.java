/*
 * Filled once per coupon activation through setters; only the ads action id and the user id can be
 * read back here, the other fields have setters only.
 */
package com.cyrotia.mtg.model.misc;

import java.sql.Timestamp;

/**
 * A coupon (ads action) activated by a user on a device.
 */
public class UserCoupon {

	private String id;
	private String adsActionId;
	private String campaignId;
	private String destinationId;
	private String userId;
	private String deviceCode;
	/**
	 * A java.sql.Timestamp, which adds nanoseconds to the millisecond time and matches an SQL
	 * TIMESTAMP value.
	 */
	private Timestamp dt;

	public void setId(String id) {
		this.id = id;
	}

	public String getAdsActionId() {
		return adsActionId;
	}

	public void setAdsActionId(String adsActionId) {
		this.adsActionId = adsActionId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public void setDestinationId(String destinationId) {
		this.destinationId = destinationId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public void setDt(Timestamp dt) {
		this.dt = dt;
	}
}
