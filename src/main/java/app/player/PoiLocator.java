package app.player;

import android.location.Location;

import app.poi.PoiItem;
import com.cyrotia.audioguide.data.AppData;
import geo.shape.BoundingBox2;
import geo.shape.Circle;
import geo.shape.Point2;
import alverel.PoiUtils;
import spatial.KdNode;

import java.util.List;

/**
 * Finds POIs near a location, using a spatial index built over all POIs.
 * 
 */
public final class PoiLocator implements RouteProvider {

	public KdNode<PoiItem> spatialIndex;
	public LocationQuery state;
	public double radius;
	public PoiUtils index;
	public List<PoiItem> pois;
	/** Where the last fix fell relative to the segment tested last (see BaseNavigator). */
	public Projection projection = new Projection();
	/** Metres a fix may lie off a segment, or beyond its ends, and still count as on it. */
	public double tolerance = 30;

	public PoiLocator() {
		this.spatialIndex = null;
		this.state = new LocationQuery();
		this.radius = 50;

		this.index = new PoiUtils();
		// The bounds cover the whole globe, longitude -180 to 180 and latitude -90 to 90, so every
		// POI coordinate fits.
		BoundingBox2 bounds = new BoundingBox2(  new Point2(-180.0,-90.0),
						new Point2(180.0,90.0));
		
		// pois is still null here, so the list always comes from AppData.
		if (pois == null) {
			pois = AppData.getInstance().getPOIs(true);
		}
		
		KdNode<PoiItem> root = new KdNode<PoiItem>(bounds,pois);
		index.splitLargeNodes(root, true);
		this.spatialIndex=root;

	}

	@Override
	public final List findNearby(Location location, double radius) {
		
		// Returns null, not an empty list, when no index exists.
		if (this.spatialIndex == null ) {
			return null;
		}

		// Longitude goes first, matching the x/y order of the bounds; the radius argument is used,
		// not the field.
		Circle queryRange = new Circle(location.getLongitude(),
								location.getLatitude(),radius);
		List<PoiItem> nearbyPois =
				this.spatialIndex.findWithinRadius(queryRange);

		
		return nearbyPois;
	}

	public final class LocationQuery {

		public double longitude;
		public double latitude;
		public double range;
	}

	/**
	 * Projection of a fix onto a segment: the segment's length, the distance along it from its
	 * start, and the perpendicular offset, all in projected metres.
	 */
	public static final class Projection {
		public double segmentLength;
		public double along;
		public double offset;
	}
}
