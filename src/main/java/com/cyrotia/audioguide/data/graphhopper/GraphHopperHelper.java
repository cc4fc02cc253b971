/*
 * Keeps one GraphHopper instance for the loaded destination graph and routes on it from
 * short-lived background threads. loadGraphStorage loads a graph folder off the main thread and
 * swaps it in under the helper's monitor. The swap closes the previous graph and drops the transit
 * router, which getPtRouter rebuilds from graphPath on the next transport query. calcPath reads
 * the current graph once, routes with the foot profile and posts points, metres and milliseconds
 * through mainHandler. calculateTransportGraph runs on the caller's thread and converts each
 * itinerary into Path and Leg objects for TransportIcons.
 */
package com.cyrotia.audioguide.data.graphhopper;

import android.os.Handler;
import android.os.Looper;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.transport.TransportGraph;
import com.cyrotia.audioguide.data.transport.graphhopper.Graph;
import com.cyrotia.audioguide.data.transport.graphhopper.Leg;
import com.cyrotia.audioguide.data.transport.graphhopper.Path;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.GraphHopperConfig;
import com.graphhopper.ResponsePath;
import com.graphhopper.Trip;
import com.graphhopper.config.Profile;
import com.graphhopper.gtfs.GHPointLocation;
import com.graphhopper.gtfs.GraphHopperGtfs;
import com.graphhopper.gtfs.PtRouter;
import com.graphhopper.gtfs.PtRouterImpl;
import com.graphhopper.gtfs.Request;
import com.graphhopper.util.PointList;
import com.graphhopper.util.TranslationMap;
import com.graphhopper.util.shapes.GHPoint;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import app.state.AppState;
import app.ui.support.TransportIcons;

/**
 * Offline routing on the destination's GraphHopper graph ("&lt;id&gt;_13-gh" under the app's
 * external folder): loads the graph in the background, then computes walking paths and, when the
 * graph holds public transport data, transport itineraries. Results come back on the main thread.
 */
public final class GraphHopperHelper {
    /**
     * Graph loading and the transit router both configure this profile with the foot vehicle, and
     * walking requests ask for it by name, so the stored graph has to have been built with it.
     */
    public static final String PROFILE = "foot";

    /**
     * Created lazily by the synchronized getInstance, so there is one helper per process.
     */
    private static GraphHopperHelper instance;

    /**
     * Written only inside the synchronized swap but read without the lock by isReady and calcPath;
     * volatile makes the new graph visible to those threads.
     */
    public volatile GraphHopper hopper;
    public volatile String graphPath;
    /**
     * Cleared whenever a new graph is swapped in, so the next transport query opens a router on
     * the new folder.
     */
    public PtRouter ptRouter;
    public GraphHoperEventListener eventListener;
    /**
     * All listener callbacks are posted through this handler, so they run on the main thread
     * whichever worker finished.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized GraphHopperHelper getInstance() {
        if (instance == null) {
            instance = new GraphHopperHelper();
        }
        return instance;
    }

    public boolean isReady() {
        return hopper != null;
    }

    public void setGraphHopperEventListener(GraphHoperEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Loads the graph of the given sub-destination, or of the current destination when null. A
     * graph already loaded from the same folder is kept. The listener, then the event listener,
     * are told on the main thread when loading is over.
     */
    public void loadGraphStorage(final GraphHoperDataLoadedListener listener, String subdestinationId) {
        final String path = subdestinationId == null ? ResourceProvider.getLocalGraphHopperPath()
                : ResourceProvider.getLocalGraphHopperPath(subdestinationId);
        // Skips reloading only when a graph is loaded and it came from exactly this path;
        // listeners are still told, through the handler.
        if (hopper != null && path.equals(graphPath)) {
            notifyLoaded(listener);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                GraphHopper loaded = null;
                // A missing folder or a failed load leaves any earlier graph in place, and
                // listeners are notified all the same, so isReady can still be true for an older
                // graph.
                if (new File(path).exists()) {
                    GraphHopper gh = new GraphHopper();
                    gh.setGraphHopperLocation(path);
                    gh.setProfiles(new Profile(PROFILE).setVehicle("foot"));
                    try {
                        if (gh.load()) {
                            loaded = gh;
                        }
                    } catch (RuntimeException e) {
                        // a graph made for other profiles or versions can't be used
                    }
                }
                // Holds the same monitor as getPtRouter, so a transit router can't be built while
                // hopper and graphPath are being changed.
                synchronized (GraphHopperHelper.this) {
                    if (loaded != null) {
                        if (hopper != null) {
                            // The old graph is closed only once a replacement has loaded, so a
                            // failed load never leaves the helper without its previous graph.
                            hopper.close();
                        }
                        hopper = loaded;
                        graphPath = path;
                        // Makes getPtRouter rebuild from the new graphPath on its next call.
                        ptRouter = null;
                    }
                }
                notifyLoaded(listener);
            }
        }, "graphLoading").start();
    }

    private void notifyLoaded(final GraphHoperDataLoadedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The one-shot listener runs before the registered event listener.
                if (listener != null) {
                    listener.onDataLoaded();
                }
                if (eventListener != null) {
                    eventListener.onDataLoadingFinished();
                }
            }
        });
    }

    /**
     * The sub-destination whose route finding area holds the user's last position, or null.
     */
    public String getSubdestinationIdByUserPosition() {
        // Null when there is no last position or the container has no map area or no route finding
        // areas.
        LatLng position = AppState.instance.getLastLocation();
        if (position == null || AppData.getInstance().getContainer() == null
                || AppData.getInstance().getContainer().mapArea == null
                || AppData.getInstance().getContainer().mapArea.getRouteFindingAreas() == null) {
            return null;
        }
        // Areas are checked in the map's iteration order, and the first box containing the
        // position wins where areas overlap.
        for (Map.Entry<String, com.cyrotia.mtg.model.mobile.BoundingBox> area
                : AppData.getInstance().getContainer().mapArea.getRouteFindingAreas().entrySet()) {
            if (new com.cyrotia.audioguide.data.map.BoundingBox(area.getValue()).contains(position)) {
                return area.getKey();
            }
        }
        return null;
    }

    /** Walking path between two points; the result goes to the event listener. */
    public void calcPath(LatLng from, LatLng to) {
        calcPath(from.getLat(), from.getLng(), to.getLat(), to.getLng(), null);
    }

    /**
     * Walking path between two points; the result goes to the given listener, or to the event
     * listener when it is null.
     */
    public void calcPath(final double fromLat, final double fromLng, final double toLat, final double toLng,
                         final GraphHoperEventListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<LatLng> points = null;
                double distance = 0;
                long time = 0;
                // Reading hopper once means a graph swapped in mid-request doesn't change the
                // instance this request uses; with no graph, the listener still gets a call with
                // null points.
                GraphHopper gh = hopper;
                if (gh != null) {
                    GHResponse response = gh.route(new GHRequest(fromLat, fromLng, toLat, toLng).setProfile(PROFILE));
                    // On routing errors, points stay null and distance and time stay 0, which the
                    // listener interface reads as no path found.
                    if (!response.hasErrors()) {
                        ResponsePath best = response.getBest();
                        points = toLatLngs(best.getPoints());
                        distance = best.getDistance();
                        time = best.getTime();
                    }
                }
                final ArrayList<LatLng> result = points;
                final double resultDistance = distance;
                final long resultTime = time;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The target is chosen when the result is delivered, so an event listener
                        // set in the meantime receives it.
                        GraphHoperEventListener target = listener != null ? listener : eventListener;
                        if (target != null) {
                            target.onPathCalculated(result, resultDistance, resultTime);
                        }
                    }
                });
            }
        }, "pathCalculating").start();
    }

    private static ArrayList<LatLng> toLatLngs(PointList pointList) {
        ArrayList<LatLng> points = new ArrayList<>();
        // Copies GraphHopper's points in order into the app's LatLng type, latitude first.
        for (int i = 0; i < pointList.size(); i++) {
            points.add(new LatLng(pointList.getLat(i), pointList.getLon(i)));
        }
        return points;
    }

    /**
     * Public transport itineraries on the loaded graph's timetable, leaving at the given time.
     * Modes switched off in flags are not used. Null when the graph holds no timetable or no
     * itinerary was found. Runs on the caller's thread.
     */
    public TransportGraph calculateTransportGraph(double fromLat, double fromLng, double toLat, double toLng,
                                                  ZonedDateTime departure, int flags, boolean wheelchair, String locale) {
        // The first call after a graph load opens the timetable here, on the caller's thread and
        // under the helper's monitor.
        PtRouter router = getPtRouter();
        if (router == null) {
            return null;
        }
        // Two point locations make one origin-to-destination request; departure becomes an
        // Instant, so its zone only fixes the absolute time.
        Request request = new Request(Arrays.asList(
                new GHPointLocation(new GHPoint(fromLat, fromLng)),
                new GHPointLocation(new GHPoint(toLat, toLng))), departure.toInstant());
        request.setBlockedRouteTypes(TransportIcons.blockedRouteTypes(flags));
        // forLanguageTag does not throw on an ill-formed tag, so a bad locale string does not stop
        // routing.
        request.setLocale(Locale.forLanguageTag(locale));
        GHResponse response = router.route(request);
        // Errors and an empty result both give null, so callers need only one check.
        if (response.hasErrors() || response.getAll().isEmpty()) {
            return null;
        }
        Graph graph = new Graph();
        // Each alternative becomes one Path in response order, with its legs in travel order,
        // before TransportIcons turns the Graph into the app's TransportGraph.
        for (ResponsePath responsePath : response.getAll()) {
            Path path = new Path();
            path.distance = responsePath.getDistance();
            path.time = responsePath.getTime();
            for (Trip.Leg tripLeg : responsePath.getLegs()) {
                path.legs.add(toLeg(tripLeg));
            }
            graph.paths.add(path);
        }
        return TransportIcons.toTransportGraph(graph);
    }

    private static Leg toLeg(Trip.Leg tripLeg) {
        Leg leg = new Leg();
        leg.type = tripLeg.type;
        leg.distance = tripLeg.distance;
        // Times are stored as Instant.toString text, which is ISO-8601 in UTC and ends in "Z".
        leg.departureTime = tripLeg.getDepartureTime().toInstant().toString();
        leg.arrivalTime = tripLeg.getArrivalTime().toInstant().toString();
        leg.geometry = new Leg.Geometry();
        // Each geometry coordinate is kept as a two-element array, x then y.
        for (org.locationtech.jts.geom.Coordinate c : tripLeg.geometry.getCoordinates()) {
            leg.geometry.coordinates.add(new double[]{c.x, c.y});
        }
        // Only transit legs carry a headsign, a route and stops; other legs keep those fields as
        // Leg creates them.
        if (tripLeg instanceof Trip.PtLeg) {
            Trip.PtLeg ptLeg = (Trip.PtLeg) tripLeg;
            leg.tripHeadsign = ptLeg.trip_headsign;
            leg.routeId = ptLeg.route_id;
            for (Trip.Stop tripStop : ptLeg.stops) {
                Leg.Stop stop = new Leg.Stop();
                stop.stopName = tripStop.stop_name;
                // The sequence is the stop's position in this leg's stop list, counted from 0.
                stop.stopSequence = ptLeg.stops.indexOf(tripStop);
                stop.geometry = new Leg.Geometry1();
                stop.geometry.coordinates = new double[]{tripStop.geometry.getX(), tripStop.geometry.getY()};
                leg.stops.add(stop);
            }
        }
        return leg;
    }

    /** The router over the graph's timetable, opened once per loaded graph. */
    private synchronized PtRouter getPtRouter() {
        // Gives the cached router, or null before any graph has loaded; synchronized, so
        // concurrent transport queries open the timetable once.
        if (ptRouter != null || graphPath == null) {
            return ptRouter;
        }
        try {
            GraphHopperConfig config = new GraphHopperConfig();
            config.putObject("graph.location", graphPath);
            config.putObject("import.osm.ignored_highways", "");
            config.setProfiles(Arrays.asList(new Profile(PROFILE).setVehicle("foot")));
            GraphHopperGtfs gtfs = new GraphHopperGtfs(config);
            // A folder without transit data either fails load here or throws below; both give null
            // and leave ptRouter null, so the next call tries again.
            if (!gtfs.load()) {
                return null;
            }
            // Built without a realtime feed, so itineraries use only the stored timetable.
            ptRouter = new PtRouterImpl.Factory(config, new TranslationMap().doImport(), gtfs.getBaseGraph(),
                    gtfs.getEncodingManager(), gtfs.getLocationIndex(), gtfs.getGtfsStorage()).createWithoutRealtimeFeed();
        } catch (RuntimeException e) {
            // the graph holds no timetable
            ptRouter = null;
        }
        return ptRouter;
    }
}
