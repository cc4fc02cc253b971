/*
 * Holds a deprecated destination model made of header points, routes, map areas and nodes, plus
 * branding values such as colour and logo. The collection getters create an empty collection on
 * first access and return the stored instance, so callers change this object directly.
 * checkDestinationSanity cross-checks the POI ids referenced by route waypoints against the header
 * points. It logs each problem through the shared logger and reports whether none was found.
 */
package com.cyrotia.mtg.model.mobile;

import com.cyrotia.mtg.codec.IDaLogger;
import com.cyrotia.mtg.codec.LoggerObtainer;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.model.StructureNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public class Destination {
	private static final String TAG = "Destination";
	/**
	 * This field is public and static, so every instance and any outside code share one logger.
	 */
	public static IDaLogger logger = LoggerObtainer.getLogger();

	private String appPrimaryColor;

	private StructureNode cityRootNode;
	private LatLng destCenter;
	private String language;
	private String[] logo;
	private Map<String, int[]> logoDimensions;
	private List<MapArea> maps;

	private String name;
	private Map<String, Node> nodes;
	private List<Poi> points;
	private boolean pushEnabled;
	private String rootNodeId;
	private List<Route> routes;

	public boolean checkDestinationSanity() {
		Set<String> wayPointPois = new HashSet<String>();
		// Collects one bit per kind of problem: 1 means header pois exist but no waypoint pois, 2
		// means routes is null, 4 means a route has no waypoints, and 8 means waypoint pois are
		// absent from the header. Only a result of 0 yields true.
		int result = 0;

		// Reads the field rather than getRoutes, so a missing routes list is reported instead of
		// being replaced by an empty one.
		if (routes != null) {
			for (Route route: routes) {
				List<Waypoint> waypoints = route.getWaypoints();
				if (waypoints != null) {
					for (Waypoint waypoint: waypoints) {
						wayPointPois.addAll(waypoint.getPois());
					}
				} else {
					logger.e(TAG, "waypoints list-objetct is null for the route [" + route.getId() + "]!!!");
					result |= 4;
				}
			}
		} else {
			logger.e(TAG, "routes list-object is null!!!");
			result |= 2;
		}

		Set<String> poiIds = new HashSet<String>();
		// getPoints creates an empty list when none is set, so this loop never sees null.
		List<Poi> headerPois = getPoints();
		for (Poi poi: headerPois) {
			poiIds.add(poi.getId());
		}

		if (wayPointPois.isEmpty() && !poiIds.isEmpty()) {
			logger.e(TAG, "INCONSISTENCY DETECTED: there are some pois in destination header without correspondence in waypoints (waypoints or routes has no pois)!");
			result |= 1;
		}
		// What remains are ids referenced by waypoints but missing from the header. Waypoints
		// referencing {a, b} with a header of {a} leave {b}, which is logged and sets bit 8.
		wayPointPois.removeAll(poiIds);
		if (!wayPointPois.isEmpty()) {
			// The capacity estimates 25 characters per line, and the builder grows past it if
			// needed.
			StringBuilder poiInconsistencyMsgSb = new StringBuilder(wayPointPois.size() * 25);
			for(String wayPointPoi: wayPointPois) {
				poiInconsistencyMsgSb.append("INCONSISTENCY ").append(wayPointPoi).append("\n");
			}
			logger.e(TAG, "INCONSISTENCY DETECTED: there are some pois in waypoints without correspondence in destination header!\n" + poiInconsistencyMsgSb.toString());
			result |= 8;
		}
		return result == 0;
	}

	public void addPoint(Poi point) {
		// Uses the field directly, so points must have been set, or created through getPoints,
		// beforehand.
		points.add(point);
	}

	public void addPoints(List<Poi> points) {
		this.points.addAll(points);
	}

	public String getAppPrimaryColor() {
		return appPrimaryColor;
	}

	public StructureNode getCityRootNode() {
		return cityRootNode;
	}

	public LatLng getDestCenter() {
		return destCenter;
	}

	public String getLanguage() {
		return language;
	}

	public String[] getLogo() {
		return logo;
	}

	public Map<String, int[]> getLogoDimensions() {
		return logoDimensions;
	}

	public List<MapArea> getMaps() {
		if (maps == null) {
			maps = new ArrayList<MapArea>();
		}
		return maps;
	}

	public String getName() {
		return name;
	}

	public Map<String, Node> getNodes() {
		if (nodes == null) {
			nodes = new HashMap<String, Node>();
		}
		return nodes;
	}

	public List<Poi> getPoints() {
		if (points == null) {
			points = new ArrayList<Poi>();
		}
		return points;
	}

	public String getRootNodeId() {
		return rootNodeId;
	}

	public List<Route> getRoutes() {
		if (routes == null) {
			routes = new ArrayList<Route>();
		}
		return routes;
	}

	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public void setAppPrimaryColor(String appPrimaryColor) {
		this.appPrimaryColor = appPrimaryColor;
	}

	public void setCityRootNode(StructureNode cityRootNode) {
		this.cityRootNode = cityRootNode;
	}

	public void setDestCenter(LatLng destCenter) {
		this.destCenter = destCenter;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLogo(String[] logo) {
		this.logo = logo;
	}

	public void setLogoDimensions(Map<String, int[]> logoDimensions) {
		this.logoDimensions = logoDimensions;
	}

	public void setMaps(List<MapArea> maps) {
		this.maps = maps;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNodes(Map<String, Node> nodes) {
		this.nodes = nodes;
	}

	public void setPoints(List<Poi> points) {
		this.points = points;
	}

	public void setPushEnabled(boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	public void setRootNodeId(String rootNodeId) {
		this.rootNodeId = rootNodeId;
	}

	public void setRoutes(List<Route> routes) {
		this.routes = routes;
	}
}
