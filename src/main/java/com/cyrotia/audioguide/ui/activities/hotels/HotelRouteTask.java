/*
 * Routes between two coordinates with GraphHopper and renders the best path as a map layer. The
 * background step builds a bidirectional Dijkstra request for the helper's profile without turn
 * instructions and times the routing; the UI-thread step reports distance, duration and timing, or
 * the errors, and always ends by clearing the activity's calculatingRoute flag.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.AsyncTask;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.ResponsePath;
import com.graphhopper.util.Parameters;
import com.graphhopper.util.PointList;
import com.graphhopper.util.StopWatch;
import com.cyrotia.audioguide.data.graphhopper.GraphHopperHelper;

import java.util.ArrayList;

import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;

// runs the route calculation in a separate thread and draws the result on the map
public final class HotelRouteTask extends AsyncTask<Void, Void, ResponsePath>
{
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
	 * background step returns.
	 */
	public float elapsedSeconds;
	public final HotelInfoGraphHopperActivity activity;
	public final double fromLatitude;
	public final double fromLongitude;
	public final double toLatitude;
	public final double toLongitude;

	public HotelRouteTask(final HotelInfoGraphHopperActivity activity, double fromLatitude, double fromLongitude, double toLatitude, double toLongitude)
	{
		this.activity = activity;
		this.fromLatitude = fromLatitude;
		this.fromLongitude = fromLongitude;
		this.toLatitude = toLatitude;
		this.toLongitude = toLongitude;
	}

	@Override
	public final ResponsePath doInBackground(Void... v)
	{
		StopWatch sw = new StopWatch().start();
		GHRequest req = new GHRequest(fromLatitude, fromLongitude, toLatitude, toLongitude).setAlgorithm(Parameters.Algorithms.DIJKSTRA_BI).setProfile(GraphHopperHelper.PROFILE);
		// Turn instructions are not computed; this task reads only points, distance and time.
		req.getHints().put(Parameters.Routing.INSTRUCTIONS, "false");
		final GHResponse resp = activity.hopper.route(req);
		elapsedSeconds = sw.stop().getSeconds();
		// Only the best path is passed on; any alternative paths in the response are dropped.
		return resp.getBest();
	}

	@Override
	public final void onPostExecute(ResponsePath resp)
	{
		if (!resp.hasErrors())
		{
			resp.getDistance();
			resp.getPoints().size();
			resp.getDebugInfo();
			// Metres are cut to whole hundreds then divided by 10, e.g. 12345 m gives 123 then
			// 12.3 km; milliseconds over 60000 give minutes, e.g. 90000 ms is 1.5 min.
			activity.showMessage("the route is " + (int) (resp.getDistance() / 100) / 10f + "km long, time:" + resp.getTime() / 60000f + "min, debug:" + elapsedSeconds);
			// Stroke width is scaled by screen density, so the line is 4 dp wide.
			Style style = Style.builder().fixed(true).generalization(1).strokeColor(-1728000973)
					.strokeWidth(activity.getResources().getDisplayMetrics().density * 4.0F).build();
			PathLayer pathLayer = new PathLayer(activity.mapView.map(), style);
			ArrayList<GeoPoint> geoPoints = new ArrayList<>();
			PointList pointList = resp.getPoints();
			// Copies each route point into a GeoPoint, keeping the order of the path.
			for (int i = 0; i < pointList.size(); i++)
			{
				geoPoints.add(new GeoPoint(pointList.getLat(i), pointList.getLon(i)));
			}
			pathLayer.setPoints(geoPoints);
			// Stored on the activity first, so the field and the layer added to the map are the
			// same object.
			activity.pathLayer = pathLayer;
			activity.mapView.map().layers().add(activity.pathLayer);
			// Forces a redraw so the new path shows at once.
			activity.mapView.map().updateMap(true);
		} else
		{
			activity.showMessage("Error:" + resp.getErrors());
		}

		// route calculation finished
		activity.calculatingRoute = false;
	}
}
