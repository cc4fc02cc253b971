package com.cyrotia.audioguide.model;

import app.poi.RouteEntry;

/**
 * Utiliy class that allows storing one or two object of type {@link RouteEntry}
 * in the same instance
 * <p>
 *
 */
public class RouteDouble
{
	private RouteEntry route1 = null;
	private RouteEntry route2 = null;

	public RouteDouble(RouteEntry route1, RouteEntry route2)
	{
		super();
		// A non-null route is stored as a new RouteEntry built from its fields. The image
		// reference is passed as is, and a null argument leaves that slot null.
		if (route1 != null)
			this.setRoute1(new RouteEntry(route1.itemId, route1.name, route1.subtitle, route1.image, 
					route1.getDistanceMeters2(), route1.getDurationMinutes()));
		if (route2 != null)
			this.setRoute2(new RouteEntry(route2.itemId, route2.name, route2.subtitle, route2.image, 
					route2.getDistanceMeters2(), route2.getDurationMinutes()));
	}

	public RouteDouble()
	{
		super();
	}

	public RouteEntry getRoute1()
	{
		return route1;
	}

	public RouteEntry getRoute2()
	{
		return route2;
	}

	public void setRoute1(RouteEntry route1)
	{
		this.route1 = route1;
	}

	public void setRoute2(RouteEntry route2)
	{
		this.route2 = route2;
	}
}
