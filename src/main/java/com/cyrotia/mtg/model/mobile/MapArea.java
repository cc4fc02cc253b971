package com.cyrotia.mtg.model.mobile;

import java.util.Map;

/**
 * The map of a destination: its bounding box, centre and radius (kilometres), the areas in which
 * routes may be found, and how its tile file is read.
 */
public class MapArea {

	private BoundingBox boundingBox;
	private Map<String, BoundingBox> routeFindingAreas;
	private double centerLat;
	private double centerLng;
	private double radius;
	private boolean inverted;
	private boolean gzip;
	private int defaultOverzoom;
	private boolean onlineTransport;
	private boolean offlineTransport;

	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(BoundingBox boundingBox) {
		this.boundingBox = boundingBox;
	}

	public Map<String, BoundingBox> getRouteFindingAreas() {
		return routeFindingAreas;
	}

	public void setRouteFindingAreas(Map<String, BoundingBox> routeFindingAreas) {
		this.routeFindingAreas = routeFindingAreas;
	}

	public double getCenterLat() {
		return centerLat;
	}

	public double getCenterLng() {
		return centerLng;
	}

	public double getRadius() {
		return radius;
	}

	public boolean isInverted() {
		return inverted;
	}

	public boolean isGzip() {
		return gzip;
	}

	public int getDefaultOverzoom() {
		return defaultOverzoom;
	}

	/**
	 * Whether public transport routes can be asked for online.
	 */
	public boolean isOnlineTransport() {
		return onlineTransport;
	}

	/**
	 * Whether public transport routes can be found offline.
	 */
	public boolean isOfflineTransport() {
		return offlineTransport;
	}
}
