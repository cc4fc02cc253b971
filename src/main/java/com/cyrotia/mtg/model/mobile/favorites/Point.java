package com.cyrotia.mtg.model.mobile.favorites;

import java.util.List;

/**
 * A point of a user route, with the path to it from the point before (routeWayPoints) and that
 * path's distance and time.
 */
public class Point {

	private String id;
	private String name;
	private String poiId;
	private Double lat;
	private Double lng;
	private double distance;
	private long time;
	private List<RouteWayPoint> routeWayPoints;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPoiId(String poiId) {
		this.poiId = poiId;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public List<RouteWayPoint> getRouteWayPoints() {
		return routeWayPoints;
	}

	public void setRouteWayPoints(List<RouteWayPoint> routeWayPoints) {
		this.routeWayPoints = routeWayPoints;
	}
}
