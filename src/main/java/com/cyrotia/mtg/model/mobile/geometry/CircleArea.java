package com.cyrotia.mtg.model.mobile.geometry;

import com.cyrotia.mtg.model.mobile.LatLng;

/**
 * A circle given by its centre and radius in meters.
 */
public class CircleArea implements IArea {

	private LatLng center;
	private Double radius;

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public Double getRadius() {
		return radius;
	}

	public void setRadius(Double radius) {
		this.radius = radius;
	}
}
