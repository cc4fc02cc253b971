package com.cyrotia.mtg.model.mobile.geometry;

import com.cyrotia.mtg.model.mobile.LatLng;

/**
 * A polygon given by its corner points in order.
 */
public class PolygonArea implements IArea {

	private LatLng[] points;

	public LatLng[] getPoints() {
		return points;
	}

	public void setPoints(LatLng[] points) {
		this.points = points;
	}
}
