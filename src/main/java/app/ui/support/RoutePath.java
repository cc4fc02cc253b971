/*
 * Mutable holder for a map route: a title, an optional label, an ordered list of coordinates
 * appended by addPoint, untyped segments and a Paint.
 */
package app.ui.support;

import android.graphics.Paint;

import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.ArrayList;

public final class RoutePath {

	public String title;
	public String label = null;
	public ArrayList<LatLng> points;
	public ArrayList segments;
	public Paint paint;

	public RoutePath() {
		points = new ArrayList<LatLng>();
		segments = new ArrayList();
	}

	public final void addPoint(LatLng latLng) {
		points.add(latLng);
	}
}
