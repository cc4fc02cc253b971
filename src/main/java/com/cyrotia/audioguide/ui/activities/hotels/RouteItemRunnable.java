/*
 * Creates one POI marker on the route activity's map for the item at the given list position,
 * animated or not as chosen at construction.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import app.poi.PoiItem;

import java.util.List;

public final class RouteItemRunnable implements Runnable
{
	public final HotelInfoRouteActivity activity;
	public final List items;
	public final int position;
	public final boolean animate;

	public RouteItemRunnable(final HotelInfoRouteActivity activity, List items, int position, boolean animate)
	{
		this.activity = activity;
		this.items = items;
		this.position = position;
		this.animate = animate;
	}

	@Override
	public final void run()
	{
		try
		{
			// Any failure, such as a position outside the list or an element that is not a
			// PoiItem, is swallowed and no marker is created.
			final PoiItem item = (PoiItem) items.get(position);
			activity.mapFragment.createPoiMarker(activity.mapFragment.mapView, item, animate);
		} catch (Exception e)
		{} // do nothing
	}
}
