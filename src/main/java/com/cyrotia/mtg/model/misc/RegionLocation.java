package com.cyrotia.mtg.model.misc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RegionLocation extends Location {
	/**
	 * Tolerance, in degrees of latitude, below which an edge counts as horizontal in the crossing
	 * test.
	 */
	private static double DOUBLE_DEVIATION = 0.00000001;

	private String destinationId;
	private String name;
	private List<List<Location>> polygons;
	private int radius;

	@Override
	public String toString() {
		// Radius is shown only when positive, and polygons only when non-empty.
		return "destinationId: " + destinationId
				+ (radius > 0 ? ", radius: " + radius : "") + (polygons != null && !polygons.isEmpty() ? ", polygons: " + polygons : "");
	}

	public static void main(String[] args) {
		RegionLocation regionLocation = new RegionLocation();
		regionLocation.setLat(47.050823);
		regionLocation.setLng(8.306137);
		regionLocation.setRadius(2100); // in meters
		// Because polygons are set, the centre and radius above play no part in the result.
		regionLocation.setPolygons(Collections.singletonList(Arrays.asList(new Location(59.80474018019711,  30.35832559100168),
				new Location(59.84489279890816,  30.422628937008056), new Location(59.88581365606591, 30.390960006851),
				new Location(59.88733410848618,  30.309893606418484), new Location(59.83392457977556,  30.295953215828415))));
		Location location = new Location(59.842063873248776,  30.376395898557316);
		System.out.println(regionLocation.pointLiesIn(location));
	}
	/**
	 * Signed angle from vector (p1_lat, p1_lon) to vector (p2_lat, p2_lon), normalized to [-PI, PI].
	 */
	public static double Angle2D(double p1_lat, double p1_lon, double p2_lat, double p2_lon){
	    // Latitude is the y argument and longitude the x argument, so the coordinates are treated
	    // as a flat plane.
	    double theta1 = Math.atan2(p1_lat, p1_lon);
	    double theta2 = Math.atan2(p2_lat, p2_lon);
	    double dtheta = theta2 - theta1;
	    // Subtracting full turns keeps the result in range: a raw difference of 3*PI/2 becomes
	    // -PI/2.
	    while (dtheta > Math.PI)
	        dtheta -= 2*Math.PI;
	    while (dtheta < -Math.PI)
	        dtheta += 2*Math.PI;
	    return(dtheta);
	}
	/**
	 * Angle summation test: the point lies inside the polygon when the summed angles between
	 * consecutive vertices, seen from the point, reach at least PI in magnitude.
	 */
	private boolean pointLiesIn(Location location, List<Location> polygon)
	{
	    int n = polygon.size();
	    double angle = 0;

	    int i7, i1;            // indices
	    double p1_lat = 0d;
	    double p1_lon = 0d;
	    double p2_lat = 0d;
	    double p2_lon = 0d;

	    for (i7=0;i7<n;i7++)
	    {
	        p1_lat = polygon.get(i7).getLat() - location.getLat();
	        p1_lon = polygon.get(i7).getLng() - location.getLng();
	        // Wraps around so the last vertex pairs with the first and the ring is closed. An
	        // empty polygon sums to 0 and yields false.
	        i1 = (i7+1) % n;

	        p2_lat = polygon.get(i1).getLat() - location.getLat();
	        p2_lon = polygon.get(i1).getLng() - location.getLng();

	        angle += Angle2D(p1_lat,p1_lon,p2_lat,p2_lon);
	    }

	    if (Math.abs(angle) < Math.PI)
	        return false;
	    else
	        return true;
	}

	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}

	private double distance(double lat1, double lon1, double lat2, double lon2) {
		// Spherical law of cosines, with all inputs in degrees.
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
				* Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		// Degrees of arc become nautical miles (60 per degree) and then statute miles. The return
		// converts these to kilometres, so 1 degree gives about 111.19 km.
		dist = dist * 60 * 1.1515;

		return (dist * 1.609344);
	}

	public String getDestinationId() {
		return destinationId;
	}

	public String getName() {
		return name;
	}

	public List<List<Location>> getPolygons() {
		return polygons;
	}

	public int getRadius() {
		return radius;
	}

	// Crossing-number test: a point lies in the region if a ray from it towards increasing
	// longitude crosses the edges of any polygon an odd number of times.
	public boolean pointLiesIn (Location location){
		// When polygons are present they decide alone and radius is ignored.
		if (polygons != null && !polygons.isEmpty()) {
			for (List<Location> polygon : polygons) {
				int N, k, l, m;
				double x, y;
				double averageX, averageY;
				double currentX, currentY;
				double minX, dx, dy;
				N = polygon.size();  //Eckenanzahl
				y = location.getLat();
				x = location.getLng();     // Punkt, für den der Test gemacht wird
				k = 0;             //Zähler für die geschnittenen Kanten.

				// Starts from the last vertex so the closing edge, from last to first, is tested
				// too. Each polygon needs at least one vertex, or this get fails.
				m = N - 1;
				averageX = polygon.get(m).getLng();
				averageY = polygon.get(m).getLat();        // x,y sind jetzt immer die Koordinaten des vorangegangen Punkts
				for (l = 0; l < N; averageX = currentX, averageY = currentY, l++) {
					currentX = polygon.get(l).getLng();
					currentY = polygon.get(l).getLat();
					// horizontal edges are skipped
					if (Math.abs(currentY - averageY) < DOUBLE_DEVIATION) {
						continue;
					}

					// edges lying completely left of the point are not crossed
					if (currentX < averageX) {
						if (x >= averageX) {
							continue;
						}
						minX = currentX;
					} else {
						if (x >= currentX) {
							continue;
						}
						minX = averageX;
					}

					// only edges spanning the latitude of the point are counted
					if (currentY < averageY) {
						// The half-open latitude range counts a vertex shared by two edges only
						// once when the ray passes through it.
						if (y < currentY || y >= averageY) {
							continue;
						}
						// The point lies left of both endpoints, so the ray certainly crosses the
						// edge and no intersection is computed.
						if (x < minX) {
							k++;
							continue;
						}
						dx = x - currentX;
						dy = y - currentY;
					} else {
						if (y < averageY || y >= currentY) {
							continue;
						}
						if (x < minX) {
							k++;
							continue;
						}
						dx = x - averageX;
						dy = y - averageY;
					}
					// point lies left of the intersection of the edge with its latitude
					if (dx < (averageX - currentX) * (dy / (averageY - currentY))) {
						k++;
					}
				} // for l
				// An odd count means inside. The region is the union of all polygons, so the first
				// match returns true.
				if ((k & 1) != 0) {
					return true;
				}
			}
			return false;
		} else {
			// if no region polygons are defined by the moderator, then consider position and radius
			return distance(location.getLat(), location.getLng(), this.getLat(), this.getLng()) < radius / 1000.0;
		}
	}

	public void setDestinationId(String destinationId) {
		this.destinationId = destinationId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPolygons(List<List<Location>> polygons) {
		this.polygons = polygons;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

}
