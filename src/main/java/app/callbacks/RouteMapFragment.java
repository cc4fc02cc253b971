/*
 * Hosts the vector map for a route or POI screen, draws POI markers, an optional route line and a
 * calculated walking path, and turns taps and long presses into POI selection, POI screens,
 * playback or route end-point picking. onCreateView builds the map and picks a centre: the route's
 * first waypoint, the focused POI, the average of the given POIs, or getDefaultCenter. The markers
 * map, keyed by POI id, is shared by showPois, createPoiMarker, refreshMarkerIcons and selection,
 * and a zoom that crosses 15.9 flips lowZoom and refreshes icons. Bus listeners added in onCreate
 * and onCreateView are removed in onDestroy, and onPause takes route and marker data held in
 * AppData off the map.
 */
package app.callbacks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.bus.BusController;
import app.player.PlayerController;
import events2.Callback;
import events2.ConnectionResult;
import events2.Event3;
import events2.IdleResult;
import app.hotels.filter.FilterItem;
import logging.Logger2;
import app.poi.LabelledItem;
import app.poi.PhotoUrls;
import app.poi.PoiItem;
import app.poi.RouteItem;
import app.ui.support.RoutePath;
import app.settings.AppPreferences;
import app.state.AppState;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.MarkerMapData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.RouteMapData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.graphhopper.GraphHopperHelper;
import com.cyrotia.audioguide.data.map.BoundingBox;
import com.cyrotia.audioguide.data.map.MapViewListener;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.RouteActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoRouteActivity;
import com.cyrotia.audioguide.ui.activities.hotels.JournalPlaybackActivity;
import com.cyrotia.audioguide.ui.activities.hotels.SlideShowCommentActivity;
import com.cyrotia.audioguide.ui.components.MapControl;
import com.cyrotia.audioguide.ui.components.VtmMapViewAdapter;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.Tracker;
import com.cyrotia.mtg.model.mobile.favorites.Point;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.oscim.core.MapPosition;
import org.oscim.event.Event;

/**
 * Main route map
 */

public class RouteMapFragment extends Fragment  {

    /**
     * Main map view.
     */
    public MapControl mapView;

    /**
     * Route to display on the map.
     */
    public LabelledItem route = null;
    /**
     * POIs this screen was opened for; when set and no curiousPoi exists they decide the map
     * centre and which markers showPois draws visibly. refreshMarkerIcons keeps a marker visible
     * while its POI is in this list even if it is dirty, and onDestroy stores the last location
     * only when this and route are both null.
     */
    public List<PoiItem> pois;


    /**
     * Animation played on the zoom buttons.
     */
    public Animation zoomAnimation = null;

    /** POI to focus on when opening the view */
    public PoiItem curiousPoi;

    /** Id of the currently selected POI */
    public String selectedPoiId;

    /**
     * Passed to mapView in onCreateView, so every map and marker tap, long press, move and
     * rotation arrives in RouteMapListener.
     */
    public RouteMapListener mapListener = new RouteMapListener();

    /**
     * Index of markers on the map by POI id, filled by createPoiMarker, showPois and the
     * focused-POI branch of onCreateView; clearMarkers empties it, and selection, icon refresh and
     * hiding look markers up here.
     */
    public HashMap<String, Marker> markers = new HashMap<String, Marker>();

    public ImageView animatedMarker;
    /**
     * container of the zoom controls
     */
    public LinearLayout zoomControls;
    /**
     * controll for zooming in
     */
    public LinearLayout zoomInButton;
    /**
     * Controll for zooming out
     */
    public LinearLayout zoomOutButton;

    /**
     * Starts at 17 and is replaced by the map's own zoom in onCreateView unless the map reports 0;
     * on a restored state this value is passed to onZoomChanged.
     */
    public float zoomLevel = 17f;

    /**
     * True while the zoom is below 15.9; resolveIconMode turns icon mode 0 into 3 and
     * refreshMarkerIcons uses the micro icon while it is set.
     */
    public boolean lowZoom = false;

    /**
     * When not null, refreshMarkerIcons walks this list instead of every POI from AppData.
     */
    public List<PoiItem> candidatePois;

    /**
     * Set from the tapped POI in onTapMarker just before its screen, card or playback is opened.
     */
    public String lastTappedPoiId;

    /**
     * Read once in onCreateView before drawRoute runs; drawRoute adds only waypoints inside it to
     * the path, and adds none while it is null.
     */
    public BoundingBox mapBounds;

    /**
     * When false, markers are never clusterable and refreshMarkerIcons shows each POI's own sign
     * instead of the shared green pin; onCreateView copies the value from routeActivity before any
     * marker is built.
     */
    public boolean clusteringEnabled = true;


    /**
     * Host activity, assigned from outside; onCreateView dereferences it while showing a route
     * and, with no route, whenever no user route is being edited, so it has to be set before the
     * view is created.
     */
    public RouteActivity routeActivity = null;


    /**
     * Builds the map view, restores its saved position, draws stored paths, the route or POIs,
     * centres the map, restores the selection and wires zoom, click and map event handlers; every
     * view lookup has to come before the listeners that use those fields.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, as the fragment returns it
        // and the framework adds it.
        View messageLayout = inflater.inflate(R.layout.fragment_route_map, container, false);
        // The next line casts this view to VtmMapViewAdapter, so the layout's mapView has to be
        // that class.
        mapView = (MapControl) messageLayout.findViewById(R.id.mapView);
        ((VtmMapViewAdapter) mapView).restoreMapPosition();
        zoomControls = (LinearLayout) messageLayout.findViewById(R.id.zoomControls2);
        zoomInButton = (LinearLayout) messageLayout.findViewById(R.id.zoomControls2_in);
        zoomOutButton = (LinearLayout) messageLayout.findViewById(R.id.zoomControls2_out);
        animatedMarker = (ImageView) messageLayout.findViewById(R.id.animatedMarker);
        TextView copyrightNotice = (TextView) messageLayout.findViewById(R.id.text_openstreetmap_copyright);
        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) messageLayout.findViewById(R.id.journalImageslScrollView);
        final LinearLayout journalListContainer = (LinearLayout) messageLayout.findViewById(R.id.journalImagesList);

        // Registered before markers are added so taps on markers created below already reach
        // RouteMapListener.
        mapView.setMapViewListener(mapListener);

        // Must be read before drawRoute runs below, because drawRoute filters the route's
        // waypoints by these bounds.
        mapBounds = mapView.getMapBoundingBox();


        // Copied before showPois or createPoiMarker run, since both decide clusterability from
        // this flag.
        if (routeActivity != null) {
            clusteringEnabled = routeActivity.clusteringEnabled;
        }

        // Any exception from this block, including reading the preference, is logged and does not
        // stop the view from being built.
        try {
            refreshPosition();
            refreshPosition();
            if (mapView != null) {
                // The accuracy circle follows the gps_show_accuracy_circle preference, default
                // off; onResume applies it again.
                SharedPreferences preferences = AppPreferences.instance.preferences;
                mapView.setDrawAccuracyEnabled(preferences.getBoolean("gps_show_accuracy_circle", false));
            }else{
                Logger2.warn("RouteMapFragment","mMapView is null");
            }
        } catch (Exception ex) {
            Logger2.error("RouteMapFragment", "initMapLayers()", ex);
        }

        // add listener for redrawing routes
        BusController.getInstance().addListener(IdleResult.class, routeListener);

        //draw user calculated path if any
        if(AppData.getInstance().getCalculatedRoutePath() !=null){
            // The calculated path lives in AppData, so it is drawn again each time the view is
            // recreated.
            mapView.addPath(AppData.getInstance().getCalculatedRoutePath());
        }

        // draw user calculated route end point ( if any )
        if (AppData.getInstance().getCalculatedRouteEndMarker() != null) {
            // Set by addRouteEndMarker; kept in AppData so the end pin reappears after the view is
            // rebuilt.
            mapView.addMarker(AppData.getInstance().getCalculatedRouteEndMarker());
        }

        // Assigned on every branch below before setMapCenter uses it.
        LatLng mapCenter;
        // focus on route as a priority
        if (route != null && route instanceof RouteItem) {
            // A RouteItem must have at least one waypoint, as element 0 is read without a length
            // check.
            mapCenter = ((RouteItem) route).getWaypointLocations()[0];

            // draw the route
            drawRoute(mapView, ((RouteItem) route).getWaypointLocations(), 3);

            // draw the route editor panel
            routeActivity.showRouteEditor((RouteItem) route);

        } else {
            //no route selected: hide the route editor panel unless a user route is being edited
            if(AppData.getInstance().getEditedUserRoute()==null) {
                // With no route and no user route under edit, the route editor is emptied and the
                // favourite button hidden.
                routeActivity.routeEditorPanel.clearRoute();
                routeActivity.addFavoriteButton.setVisibility(View.GONE);
            }
            // focus around POI
            if (savedInstanceState != null && !savedInstanceState.getString("curiousPoiId").isEmpty()) {
                // onSaveInstanceState writes an empty string when there was no focused POI, hence
                // the isEmpty test before the lookup.
                curiousPoi = AppData.getInstance().getPoiById(savedInstanceState.getString("curiousPoiId"));
            }
            // focus around POI set
            if (curiousPoi == null) {
                // centerX sums latitudes and centerY longitudes; null POIs or POIs without a
                // location are counted and left out of the divisor.
                if (pois != null && !pois.isEmpty()) {
                    double centerX = 0;
                    double centerY = 0;
                    int nullCounter = 0;
                    for (PoiItem poi : pois) {
                        if (poi == null || poi.latLng == null) {
                            nullCounter++;
                            continue;
                        }
                        centerX += poi.latLng.getLat();
                        centerY += poi.latLng.getLng();
                    }
                    // Example: three POIs, one without a location, the others at (51.5, -0.1) and
                    // (51.6, -0.2): nullCounter is 1, the divisor 2, and the centre (51.55,
                    // -0.15).
                    centerX /= (pois.size() - nullCounter);
                    centerY /= (pois.size() - nullCounter);
                    mapCenter = new LatLng(centerX, centerY);
                } else {
                    mapCenter = getDefaultCenter(); // make the main focus point
                }
            } else {
                mapCenter = curiousPoi.latLng;
            }

            // Without a focused POI the given POIs are drawn; with one, only that POI's marker is
            // put on the map.
            if (curiousPoi == null) {
                if (pois != null && !pois.isEmpty()){
                    showPois(mapView, pois);
                }
            } else {
                // The index is emptied so the focused POI's marker is the only entry for later
                // selection and icon refresh.
                markers.clear();
                Marker marker = new Marker(curiousPoi.latLng);
                marker.setRelatedObject(curiousPoi);
                Drawable pointIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(curiousPoi, getActivity(), resolveIconMode(0));
                marker.setMarker(pointIcon);
                marker.setAnchor(new PointF(0, 0));
                marker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
                markers.put(curiousPoi.getId(), marker);
                mapView.addMarker(marker);
                mapView.invalidate();
            }
        }
        // A reported zoom of 0 is treated as unknown and the default 17 is kept.
        if (mapView.getZoomLevel() != 0.0f) {
            zoomLevel = mapView.getZoomLevel();
        }

        // On a recreated fragment lowZoom is recomputed from the restored zoom and the previous
        // selection is taken back.
        if (savedInstanceState != null) {
            onZoomChanged(zoomLevel);
            //restore tapped marker
            selectedPoiId = savedInstanceState.getString("lastSelectedPoiId");
        }

        // fall back to the default center when no usable center was found
        LatLng center = mapCenter.getLat() == 0 && mapCenter.getLng() == 0 ? getDefaultCenter() : mapCenter;
        mapView.setMapCenter(center);

        // Marks the restored selection with the selected icon; selectPoi does nothing if that id
        // has no marker yet.
        if (selectedPoiId != null) {
            selectPoi(selectedPoiId, 2);
        }

        // refresh icons when zooming, stop tracking when the map is moved or rotated
        mapView.getMap().events.bind(new org.oscim.map.Map.UpdateListener() {
            @Override
            public final void onMapEvent(Event e, MapPosition mapPosition) {
                // Scale events feed onZoomChanged; a move or rotation by the user switches
                // tracking off, and a rotation also saves the bearing in AppData.
                if (e.equals(org.oscim.map.Map.SCALE_EVENT)) {
                    onZoomChanged(mapPosition.getZoomLevel());
                }else if (e.equals(org.oscim.map.Map.MOVE_EVENT)) {
                    if (routeActivity != null) {
                        routeActivity.setTrackingMode(TrackingMode.NONE);
                    }
                }else if (e.equals(org.oscim.map.Map.ROTATE_EVENT)) {
                    AppData.getInstance().setSavedBearing(mapPosition.getBearing());
                    if (routeActivity != null) {
                        routeActivity.setTrackingMode(TrackingMode.NONE);
                    }
                }
            }
        });

        // A map click first closes the POI photo card if it is open; only a click with the card
        // closed clears the marker selection. The host activity has to be a HotelInfoRouteActivity
        // for the cast.
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if ((((HotelInfoRouteActivity) getActivity()).poiPicCardView).getVisibility() == View.VISIBLE) {
                    (((HotelInfoRouteActivity) getActivity()).poiPicCardView).setVisibility(View.GONE);
                    return;
                }
                // resetMarkerIcon must run before selectedPoiId is cleared, because it looks up
                // the POI through selectedPoiId; with no selection the lookup finds no marker and
                // nothing is redrawn.
                Marker m = markers.get(selectedPoiId);
                resetMarkerIcon(m);
                selectedPoiId = null;
            }
        });

        // zoomAnimation has to be assigned before a zoom button is clicked, as it is passed
        // straight to startAnimation; the new zoom is passed on so lowZoom and icons follow the
        // button zoom too.
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                v.startAnimation(zoomAnimation);
                mapView.zoomIn();
                onZoomChanged(mapView.getZoomLevel());
            }
        });
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                v.startAnimation(zoomAnimation);
                mapView.zoomOut();
                onZoomChanged(mapView.getZoomLevel());
            }
        });

        // Sets lowZoom from the zoom the map actually ended up at.
        onZoomChanged(mapView.getZoomLevel());
        return messageLayout;
    }
    /**
     * Clears the stored coordinates, stores the last known location when the screen showed neither
     * a route nor a POI set and location is on, and removes both bus listeners.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Writing -1 first ensures that a route or POI screen never leaves an older stored
        // location behind; getDefaultCenter rejects -1 because it needs both values above zero.
        AppPreferences.instance.setStoredLatitude(-1);
        AppPreferences.instance.setStoredLongitude(-1);

        // Stored only for the plain map, so getDefaultCenter can reopen it at the user's last
        // position.
        if (route == null && pois == null) { //store location if any
            AppState appState = AppState.instance;
            if (appState.isLocationEnabled()) {
                LatLng loc = appState.getLastLocation();
                if (loc != null) {
                    AppPreferences.instance.setStoredLatitude((float) loc.getLat());
                    AppPreferences.instance.setStoredLongitude((float) loc.getLng());
                }
            }
        }

        // remove listener for connection changes
        BusController.getInstance().removeListener(ConnectionResult.class, connectionListener);

        // remove listener for redrawing routes
        BusController.getInstance().removeListener(IdleResult.class, routeListener);

    }
    /**
     * Takes the selected route from AppData unless one was assigned before creation, and registers
     * the connection listener that onDestroy removes.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (route == null) {

            route = AppData.getInstance().getSelectedRoute();

            if (route == null) {
                Logger2.warn("RouteMapFragment", "no IWalk object obtained from the AppData.getSelectedRoute()");
            } else{
                route.toString();
            }
        }
        // add listener for connection changes
        BusController.getInstance().addListener(ConnectionResult.class, connectionListener);

    }
    /**
     * Saves the map position, then takes every marker and path listed in AppData's display route
     * and marker data off the map and nulls those references in the data objects.
     */
    @Override
    public final void onPause() {
        super.onPause();
        ((VtmMapViewAdapter)mapView).saveMapPosition();


        // remove the displayed route paths and markers from the map
        Map<String, RouteMapData> _displayRouteMapData = AppData.getInstance().getDisplayRouteMapData();
        // Each RouteMapData is expected to hold non-null marker and path lists at this point, as
        // their sizes are read directly.
        if  (_displayRouteMapData.size()!=0 ) {
            for (String key : _displayRouteMapData.keySet()) {
                RouteMapData routeMapData = _displayRouteMapData.get(key);
                if (routeMapData.getMarkers().size() > 0) {
                    for (Marker marker : routeMapData.getMarkers()) {
                        mapView.removeMarker(marker);
                    }
                }
                if (routeMapData.getPaths().size() > 0) {
                    for (RoutePath routePath : routeMapData.getPaths()) {
                        mapView.removePath(routePath);
                    }
                }
                routeMapData.setMarkers(null);
                routeMapData.setPaths(null);
            }
        }

        // Single-marker entries are removed the same way; a null marker is skipped but the
        // reference is still reset.
        Map<String,MarkerMapData> _displayMarkerMapData = AppData.getInstance().getDisplayMarkerMapData();
        if  ( _displayMarkerMapData.size()!=0) {
            for (String key : _displayMarkerMapData.keySet()) {
                MarkerMapData markerMapData = _displayMarkerMapData.get(key);
                if (markerMapData.getMarker() != null) {
                    mapView.removeMarker(markerMapData.getMarker());
                }
                markerMapData.setMarker(null);
            }
        }
    }

    /**
     * Mirrors the start of onCreateView: restores the saved map position and reapplies the
     * accuracy circle preference.
     */
    @Override
    public final void onResume() {
        super.onResume();
        ((VtmMapViewAdapter)mapView).restoreMapPosition();
        SharedPreferences preferences = AppPreferences.instance.preferences;
        mapView.setDrawAccuracyEnabled(preferences.getBoolean("gps_show_accuracy_circle", false));
    }

    /**
     * Saves the map position, the selected POI id and the focused POI id for onCreateView to read
     * back.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ((VtmMapViewAdapter)mapView).saveMapPosition();
        outState.putString("lastSelectedPoiId", selectedPoiId);
        // An empty string stands for no focused POI; onCreateView skips the lookup in that case.
        String poiId = "";
        if (curiousPoi != null) {
            poiId = curiousPoi.getId();
        }
        outState.putString("curiousPoiId", poiId);
    }

    /**
     * Refreshes marker icons only when the zoom crosses 15.9 in either direction. Example: lowZoom
     * false and zoom 15.5 sets lowZoom and refreshes; a later 15.0 changes nothing; 16.2 clears
     * lowZoom and refreshes again.
     */
    public final void onZoomChanged(float zoom) {

        float maxZoom = mapView.getMaxZoomLevel();
        float minZoom = mapView.getMinZoomLevel();

        boolean newLowZoom = false;
        boolean changed = false;
        // The float zoom is compared with the double 15.9, so exactly 15.9 counts as normal zoom.
        if(zoom < 15.9 && !lowZoom){
            newLowZoom = true;
            changed = true;
        }else if(zoom >= 15.9 && lowZoom){
            newLowZoom = false;
            changed = true;
        }

        if (changed) { // zoom has changed
            lowZoom = newLowZoom;
            refreshMarkerIcons();
        }
    }

    /**
     * Picks a start centre in order: the current subdestination node, a stored position inside the
     * destination's first map area, that area's centre, the average of the destination's POIs, and
     * finally (0, 0).
     */
    public static LatLng getDefaultCenter() {
        // A subdestination without a node or node location falls through to the stored position.
        if (AppData.getInstance().getCurrentSubdestinationId() != null) {
            Node node = AppData.getInstance().getNodeById(AppData.getInstance().getCurrentSubdestinationId());
            if (node != null && node.getLocation() != null) {
                return new LatLng(node.getLocation().getLat(), node.getLocation().getLng());
            }
        }
        // stored_latitude and stored_longitude default to 0, which fails the test below and skips
        // the stored position.
        SharedPreferences prefs = AppPreferences.instance.preferences;
        float lat = prefs.getFloat("stored_latitude", 0.0f);
        float lng = prefs.getFloat("stored_longitude", 0.0f);
        boolean inDestArea = false;
        // The stored position is only considered when both values are above zero, which also rules
        // out the -1 written by onDestroy.
        if (lat > 0 && lng > 0 && AppData.getInstance().getDestination() != null) {
            List<MapArea> areas = AppData.getInstance().getDestination().getMaps();
            if (areas != null && areas.size() > 0 && areas.get(0) != null) {
                com.cyrotia.mtg.model.mobile.BoundingBox bb = areas.get(0).getBoundingBox();
                // Strict comparisons, so a point lying exactly on the box edge counts as outside.
                // Example: lat 51.5 with south 51.4 and north 51.6 passes the latitude test.
                inDestArea = (lng < bb.getEast() && lng > bb.getWest() && lat < bb.getNorth() && lat > bb.getSouth());
            }
        }
        if (inDestArea) {
            return new LatLng(lat, lng);
        }
        // Only the first map area is used, both for the box test above and for this centre.
        if (AppData.getInstance().getDestination() != null) {
            List<MapArea> maps = AppData.getInstance().getDestination().getMaps();
            if (maps != null && maps.size() > 0) {
                if (maps.get(0) != null) {
                    return new LatLng(maps.get(0).getCenterLat(), maps.get(0).getCenterLng());
                }
            }
        }
        // With no destination the list stays empty and the result is (0, 0); every POI here needs
        // a non-null latLng, as none is checked.
        List<PoiItem> pois = new ArrayList<PoiItem>();
        if (AppData.getInstance().getDestination() != null) {
            pois = AppData.getInstance().getDestAGPOIs();
        }
        double centerX = 0;
        double centerY = 0;
        for (PoiItem poi : pois) {
            centerX += poi.latLng.getLat();
            centerY += poi.latLng.getLng();
        }
        if (!pois.isEmpty()) {
            return new LatLng(centerX / pois.size(), centerY / pois.size());
        } else {
            return new LatLng(0, 0);
        }
    }

    /**
     * Adds or updates one POI marker with its unselected icon and redraws the map.
     */
    public final Marker addPoiMarker(MapControl mapView, PoiItem poi) {
        Marker marker = createPoiMarker(mapView, poi, false);
        mapView.invalidate();
        return marker;
    }

    /**
     * Builds a marker for a POI and either adds it to the map and index or, when the id is already
     * indexed, copies its icon onto the existing marker; in that case the returned marker is the
     * new one, which is not on the map.
     */
    public final Marker createPoiMarker(MapControl map, PoiItem poi, boolean selected) {
        Marker marker = new Marker(poi.latLng);
        marker.setRelatedObject(poi);
        Drawable pinIcon = null;
        // The hotel_location POI takes icon mode 0 directly, without resolveIconMode, so it keeps
        // its normal icon at low zoom.
        if (poi.getId().equals("hotel_location")) {
            pinIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(poi, getActivity(), 0);
        } else {
            // The selected flag gives an empty drawable and marks the POI dirty, which makes the
            // marker non-clusterable and ignored by taps.
            if (selected) {
                poi.dirty = true;
                pinIcon = getResources().getDrawable(R.drawable.empty);
            } else {
                pinIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(poi, getActivity(), resolveIconMode(0));
            }
        }
        marker.setMarker(pinIcon);
        marker.setAnchor(new PointF(0, 0));
        marker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);

        // Dirty POIs, and all POIs when clustering is off, stay out of clusters.
        if(poi.dirty || ! clusteringEnabled) {
            marker.setClusterable(false);
        }else{
            marker.setClusterable(true);
        }

        // Reusing the indexed marker keeps one map marker per POI id instead of stacking
        // duplicates.
        if (markers.containsKey(poi.getId())) {
            Marker oldMarker = markers.get(poi.getId());
            oldMarker.setMarker(marker.getDrawable());
            map.setMarkerIcon(oldMarker, marker.getDrawable());
        } else {
            markers.put(poi.getId(), marker);
            map.addMarker(marker);
        }
        return marker;
    }

    /**
     * Draws a blue path of the given stroke width through the waypoints that lie inside mapBounds,
     * then places start and end markers on the first and last waypoints whatever the bounds,
     * storing both in AppData.
     */
    public final void drawRoute(MapControl mapView, LatLng[] nodes, int strokeWidth) {
        if (nodes == null) return;
        RoutePath drawPath = new RoutePath();
        // An empty array draws nothing; with one waypoint the start and end markers share that
        // point.
        if (nodes.length >= 1) {
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] != null) {
                    // Null waypoints and waypoints outside the bounds captured in onCreateView are
                    // left out of the path.
                    if (mapBounds!=null && mapBounds.contains(nodes[i])) drawPath.addPoint(nodes[i]);
                }
            }
            Paint myPaint = new Paint();
            myPaint.setColor(Color.BLUE);
            myPaint.setAntiAlias(true);
            myPaint.setStyle(Paint.Style.STROKE);
            myPaint.setStrokeWidth(strokeWidth);
            drawPath.paint = myPaint;
            mapView.addPath(drawPath);
            //change icons to start and end icon
            Marker startMarker = new Marker(nodes[0]);
            Drawable pinIcon = (Drawable) getActivity().getResources().getDrawable(R.drawable.ic_startpoint);
            startMarker.setAnchor(new PointF(0, 0));
            startMarker.setHotspot(Marker.HotspotPlace.CENTER);
            startMarker.setMarker(pinIcon);
            // The start and end markers are kept in AppData alongside being added to the map.
            AppData.getInstance().setStartPoint(startMarker);
            mapView.addMarker(startMarker);
            Marker endMarker = new Marker(nodes[nodes.length - 1]);
            Drawable pinIcon2 = (Drawable) getActivity().getResources().getDrawable(R.drawable.ic_endpoint);
            endMarker.setAnchor(new PointF(0, 0));
            endMarker.setHotspot(Marker.HotspotPlace.CENTER);
            endMarker.setMarker(pinIcon2);
            AppData.getInstance().setEndPoint(endMarker);
            mapView.addMarker(endMarker);
        }
    }

    /**
     * Clears every marker, then draws the given POIs with visible icons and every other POI from
     * AppData with an empty icon, marking those dirty unless one is the selection; the calculated
     * route end pin is added back last.
     */
    public final void showPois(MapControl mapView, List<PoiItem> pois) {
        clearMarkers(mapView);
        // lowZoom is recomputed here so icon modes match the current zoom even if onZoomChanged
        // has not run yet.
        lowZoom = mapView.getZoomLevel() < 15.9;
        // POIs not in the given list, compared with equals; these become the hidden markers.
        List<PoiItem> poisTmp = new ArrayList<PoiItem>(AppData.getInstance().getPOIs(false));
        poisTmp.removeAll(pois);
        // When the given list covers every POI, the visible loop is skipped and the full list is
        // taken again, so every marker goes through the hidden branch below.
        if (poisTmp.size() > 0) {
            for (int i = 0; i < pois.size(); i++) {
                PoiItem poi = pois.get(i);
                // The index was emptied by clearMarkers above, so a fresh marker is built here.
                Marker marker = markers.get(poi);
                if (marker == null) {
                    marker = new Marker(poi.latLng);
                    marker.setRelatedObject(poi);
                }
                Drawable pinIcon = null;
                // The selected POI gets icon mode 2; others get the micro icon mode 3 at low zoom
                // and mode 0 otherwise.
                if (selectedPoiId != null && selectedPoiId.equals(poi.getId())) {
                    pinIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(poi, getActivity(), resolveIconMode(2));
                } else {
                    if (lowZoom) {
                        pinIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(poi, getActivity(), resolveIconMode(3));
                    } else {
                        pinIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(poi, getActivity(), resolveIconMode(0));
                    }
                }
                marker.setMarker(pinIcon);
                marker.setAnchor(new PointF(0, 0));
                marker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);

                if(poi.dirty || ! clusteringEnabled) {
                    marker.setClusterable(false);
                }else{
                    marker.setClusterable(true);
                }

                markers.put(poi.getId(), marker);
                mapView.addMarker(marker); //put the marker into the map
            }
        } else {
            // The copy is taken again from AppData because removeAll emptied the previous one.
            poisTmp = new ArrayList<PoiItem>(AppData.getInstance().getPOIs(false));
        }

        // the remaining POIs stay hidden unless selected
        for (int i = 0; i < poisTmp.size(); i++) {
            // Hidden POIs are still added as markers, with an empty icon, so selection and
            // refreshMarkerIcons can find them by id.
            PoiItem poi = poisTmp.get(i);
            Marker marker = markers.get(poi);
            if (marker == null) {
                marker = new Marker(poi.latLng);
                marker.setRelatedObject(poi);
            }

            Drawable pinIcon = null;
            if (selectedPoiId != null && selectedPoiId.equals(poi.getId())) {
                pinIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(poi, getActivity(), resolveIconMode(2));
            } else {
                // The dirty flag keeps the POI invisible in refreshMarkerIcons unless it is in
                // pois, and makes onTapMarker ignore it.
                poi.dirty = true;
                pinIcon = getResources().getDrawable(R.drawable.empty);
            }
            marker.setMarker(pinIcon);
            marker.setAnchor(new PointF(0, 0));
            marker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);

            if(poi.dirty || ! clusteringEnabled) {
                marker.setClusterable(false);
            }else{
                marker.setClusterable(true);
            }

            markers.put(poi.getId(), marker);
            mapView.addMarker(marker); //put the marker into the map
        }

        // draw calculated route end point ( if any )
        if (AppData.getInstance().getCalculatedRouteEndMarker() != null)
            mapView.addMarker(AppData.getInstance().getCalculatedRouteEndMarker());
        mapView.invalidate();
    }

    /**
     * Updates the icons of markers near the screen after a move or a zoom crossing: visible POIs
     * get the micro icon at low zoom, their own sign with clustering off, or the green pin, while
     * dirty POIs outside pois get the empty icon.
     */
    public final void refreshMarkerIcons() {
        // The screen box is widened by 100 so markers just off the edge are updated before they
        // scroll in.
        final BoundingBox screenBounds = mapView.getScreenBoundingBox().expand(100);

        // candidatePois narrows the work when set; otherwise every POI is checked, and a null list
        // ends the method.
        List<PoiItem> poisToUse = candidatePois;

        if (poisToUse == null) {
            poisToUse = AppData.getInstance().getPOIs(false);
        }
        if (poisToUse == null) return;

        for (int i = 0; i < poisToUse.size(); i++) {
            PoiItem poi = poisToUse.get(i);
            if (poi == null) continue;
            if (!screenBounds.contains(poi.latLng))
                continue; //skip redraw if the point lies outside the screen bounds
            if (poi.getId().equals(selectedPoiId))
                continue; //do not redraw a currently selected item
            if (poi.getId().equals("hotel_location")) continue; //hotel position icon is not redrawn
            if (curiousPoi != null && poi.getId().equals(curiousPoi.getId())) continue;
            Marker marker = markers.get(poi.getId());
            if (marker != null) {
                Drawable pinIcon = null;
                // A POI counts as visible when it belongs to pois or was never marked dirty.
                if ((pois != null && pois.contains(poi)) || (!poi.dirty)) {
                    if (lowZoom) pinIcon = getResources().getDrawable(R.drawable.ic_micro_poi);
                    else {
                        if (!clusteringEnabled) {
                            pinIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(poi, getActivity(), resolveIconMode(0));
                        } else {
                            pinIcon = getResources().getDrawable(R.drawable.ic_pin_green);
                        }
                    }
                } else { // hidden POI stays invisible
                    pinIcon = getResources().getDrawable(R.drawable.empty);
                }
                // Skips the map call when the marker already holds an equal drawable.
                if (marker.getDrawable().equals(pinIcon)) continue;
                Drawable newIcon = pinIcon;
                mapView.setMarkerIcon(marker, newIcon);
            }
        }
    }

    /**
     * Blanks and removes every indexed marker, redraws the map and empties the index; an exception
     * stops the loop and is ignored, which leaves the index as it was.
     */
    public final void clearMarkers(MapControl mapView) {
        try {
            Drawable pinIcon = getResources().getDrawable(R.drawable.empty);
            for (Marker marker : markers.values()) {
                mapView.setMarkerIcon(marker, pinIcon);
                mapView.removeMarker(marker);
            }
            mapView.invalidate();
            markers.clear();
        } catch (Exception ee) {
        }
    }

    public final void refreshPosition() {
        AppState.instance.isNetworkConnected();
    }

    /**
     * On an IdleResult, removes all paths from the map, including any drawn route or calculated
     * path, and redraws markers from AppData's reduced POI list; onCreateView registers it and
     * onDestroy removes it.
     */
    public Callback routeListener = new Callback() {
        @Override
        public void onEvent(Event3 flowResult) {
            IdleResult result = (IdleResult) flowResult;
            mapView.clearPaths();
            showPois(mapView, AppData.getInstance().getPOIs(true)); // redraw using only most relevant pois
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy; whatever the connection state, it ends in
     * refreshPosition.
     */
    public Callback connectionListener = new Callback() {
        @Override
        public void onEvent(Event3 flowResult) {
            ConnectionResult result = (ConnectionResult) flowResult;
            if (result.state.equals(ConnectionResult.ConnectionState.CONNECTED)) {

            } else {

            }
            refreshPosition();
        }
    };



    /**
     * Rebuilds the hotel marker from AppData's hotel POI, unless no hotel id is stored or the
     * hotel is the focused POI.
     */
    public final void updateHotelMarker() {
        if (AppPreferences.instance.getHotelId() == null) return;
        if (curiousPoi != null && curiousPoi.getId().equals("hotel_location")) return;
        PoiItem hotelItem = new PoiItem(AppData.getInstance().getHotelPoi());
        // Dropping the id from the index makes createPoiMarker add a new marker rather than update
        // an old one.
        if (markers.keySet().contains(hotelItem.getId()))
            markers.remove(hotelItem.getId());
        Marker marker = createPoiMarker(mapView, hotelItem, false);
        mapView.invalidate();
    }
    /**
     * Takes a marker off the map and out of the index by POI id.
     */
    public final void removeMarker(String id) {
        Marker marker = markers.get(id);
        mapView.removeMarker(marker);
        markers.remove(id);
    }


    /**
     * Gives the POI's marker the selected icon (mode 2) and resets the previous selection; unknown
     * POIs or POIs without a marker leave the selection untouched.
     */
    public final void selectPoi(String poiId, int iconMode) {
        PoiItem poi = AppData.getInstance().getPoiById(poiId);
        if (poi == null) return;
        Marker marker = markers.get(poiId);
        if (marker == null) return;

        android.graphics.drawable.Drawable icon = ResourceProvider.getInstance().provideDrawableSignForMarker(poi, getActivity(), resolveIconMode(2));

        // Must run before selectedPoiId is reassigned, because resetMarkerIcon finds the POI for
        // the old marker through selectedPoiId.
        Marker prevSelected = markers.get(selectedPoiId);
        resetMarkerIcon(prevSelected); //reset the icon of the prev marker
        selectedPoiId = poiId;
        mapView.setMarkerIcon(marker, icon);
    }

    /**
     * Puts the normal icon back on a marker, using the POI named by selectedPoiId rather than the
     * marker's own object, so callers pass the marker of the current selection before changing it.
     */
    public final void resetMarkerIcon(Marker m) {
        if (m != null) {
            Drawable icon = ResourceProvider.getInstance().provideDrawableSignForMarker(AppData.getInstance().getPoiById(selectedPoiId), getActivity(), resolveIconMode(0));
            mapView.setMarkerIcon(m, icon);
        }
    }

    /**
     * Drops the selection when the selected POI is not among the given POIs.
     */
    public final void clearSelectionIfMissing(List<PoiItem> pois) {
        // Compares the AppData POI for the selected id with the list by equals; if that POI is not
        // in the list the selection is dropped.
        if (selectedPoiId != null && !pois.contains(AppData.getInstance().getPoiById(selectedPoiId))) {
            selectedPoiId = null;
        }
    }

    /**
     * Maps the normal icon mode 0 to the micro mode 3 while lowZoom is set; other modes pass
     * through. Example: 0 gives 3 at low zoom and 0 otherwise, while 2 always stays 2.
     */
    public final int resolveIconMode(int defaultValue) {
        int value = defaultValue;
        if (value == 0 && lowZoom) {
            value = 3;
        }
        return value;
    }
    /**
     * Replaces the route end pin with a red pin scaled to map_marker_selected_size, keeping the
     * bitmap's aspect ratio, and stores it in AppData so onCreateView and showPois can add it
     * back.
     */
    public final void addRouteEndMarker(final LatLng destination) {
        if (AppData.getInstance().getCalculatedRouteEndMarker() != null) {
            mapView.removeMarker(AppData.getInstance().getCalculatedRouteEndMarker());
            AppData.getInstance().setCalculatedRouteEndMarker(null);
        }
        Marker marker = new Marker(destination);

        android.graphics.Bitmap bitmap =
                ((android.graphics.drawable.BitmapDrawable) getResources().getDrawable(R.drawable.redpinshadowed)).getBitmap();
        int desiredWidth = (int) getResources().getDimension(R.dimen.map_marker_selected_size);
        // Height is multiplied before dividing to keep integer precision. Example: a 64 x 96
        // bitmap with a desired width of 32 gives a height of 96 * 32 / 64 = 48.
        int desiredHeight = bitmap.getHeight() * desiredWidth / bitmap.getWidth();
        Bitmap result = Bitmap.createScaledBitmap(bitmap, desiredWidth , desiredHeight, false);
        marker.setAnchor(new PointF(0, 0));
        marker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
        marker.setMarker(new BitmapDrawable(getResources(),result));


        mapView.addMarker(marker); //put the marker into the map
        // AppData holds the only reference used to remove this pin next time, as the first lines
        // of this method do.
        AppData.getInstance().setCalculatedRouteEndMarker(marker);
        mapView.invalidate();
    }
    /**
     * Starts a GraphHopper path from one point to another while no other calculation runs and the
     * helper is ready, switching the route button to its remove label; otherwise nothing happens.
     */
    public final void calculateRoute(LatLng from, LatLng to) {
        if(routeActivity!=null ) {
            if(routeActivity.routeCalculating) return; // only one route at a time
            if (GraphHopperHelper.getInstance().isReady()) {
                routeActivity.calcRouteTipText.setVisibility(View.GONE);
                routeActivity.calcRouteButton.setText(R.string.route_remove);
                GraphHopperHelper.getInstance().calcPath(from, to);
            }
        }
    }
    /**
     * Makes a marker invisible by giving it the empty icon; unlike removeMarker it stays on the
     * map and in the index. A null or unknown id does nothing.
     */
    public final void hideMarkerById(String id) {
        if (id == null || markers == null) return;
        Marker marker = markers.get(id);
        if (marker == null) return;
        Drawable pinIcon = getResources().getDrawable(R.drawable.empty);
        mapView.setMarkerIcon(marker, pinIcon);
    }


    /**
     * Handles a chosen map position, returning true when the tap was consumed: in route-setting
     * mode it places the end pin and calculates a route, otherwise it hands the point to AppData's
     * position selector. Points outside the routing area show a three-second message instead.
     */
    public static boolean selectPosition(RouteMapFragment fragment, LatLng position, final Marker marker) {
        assert (fragment.routeActivity != null);
        // Journal playback screens never pick positions, so the tap goes to normal handling.
        if (fragment.routeActivity instanceof JournalPlaybackActivity) {
            //do not use position selector in case we are in journal position mode
            return false;
        }
        BoundingBox routingArea = null;

        // With no route-finding areas in the container, routingArea stays null and any position is
        // accepted.
        if (AppData.getInstance().getContainer().mapArea != null && AppData.getInstance().getContainer().mapArea.getRouteFindingAreas() != null) {
            String userSelectedDestinationID = AppData.getInstance().getCurrentSubdestinationId();
            // Without a chosen subdestination, the first area containing the last location is
            // used, falling back to the first area in the map's iteration order.
            if (userSelectedDestinationID == null || userSelectedDestinationID.isEmpty()) {
                // automatic routing area selection
                for (com.cyrotia.mtg.model.mobile.BoundingBox mobileRouteArea : AppData.getInstance().getContainer().mapArea.getRouteFindingAreas().values()) {
                    BoundingBox rarea = new BoundingBox(mobileRouteArea);
                    if (AppState.instance.getLastLocation() != null && rarea.contains(AppState.instance.getLastLocation())){
                        routingArea = rarea;
                        break;
                    }
                }

                // The route-finding area map has to be non-empty here, as element 0 of its values
                // is read.
                if (routingArea == null) {
                    //get first route finding box which we have for the destination
                    routingArea = new BoundingBox((com.cyrotia.mtg.model.mobile.BoundingBox) AppData.getInstance().getContainer().mapArea.getRouteFindingAreas().values().toArray()[0]);
                }

            } else {
                // user selected destination id is used for determining the routing area
                Map<String, com.cyrotia.mtg.model.mobile.BoundingBox> rareas = AppData.getInstance().getContainer().mapArea.getRouteFindingAreas();

                // With a chosen subdestination, the first area key, in map order, that contains
                // the node's destination id as a substring is used; if none matches, routingArea
                // stays null.
                Node arrivalNode = AppData.getInstance().getNodeById(userSelectedDestinationID);
                if (arrivalNode != null && arrivalNode.getLocation() != null) {
                    String destKey = arrivalNode.getLocation().getDestinationId();
                    for (String areaKey : rareas.keySet()) {
                        // Keys are matched by substring, not equality, so any key containing the
                        // id qualifies.
                        if (areaKey != null && areaKey.contains(destKey)) {
                            com.cyrotia.mtg.model.mobile.BoundingBox mobileRouteArea = rareas.get(areaKey);
                            BoundingBox rarea = new BoundingBox(mobileRouteArea);
                            routingArea = rarea;
                            break;
                        }
                    }
                }
            }
        }

        // The start is AppData's distance location, falling back to the last known device
        // location.
        LatLng startPoint = AppData.getInstance().getDistanceLocation();
        if (startPoint == null)
            startPoint = AppState.instance.fetchLastKnownLocation();
        // Route setting only applies while no calculated path exists; with a path already drawn
        // the tap goes to the position selector or is not consumed.
        if (startPoint != null && AppData.getInstance().isSettingRoute() && AppData.getInstance().getCalculatedRoutePath() == null) {
            // check if point to calculate the route to is located inside routing bounding box
            if (routingArea == null || routingArea.contains(position)) {

                fragment.addRouteEndMarker(position);
                fragment.calculateRoute(startPoint, position);
            } else {
                if (fragment.routeActivity != null) {
                    fragment.routeActivity.showDialogWithTimeout(
                            3000L,
                            fragment.getString(R.string.point_outside_area));
                }
            }
            // Returns true even when the point was outside the area, so the tap is not handled
            // again as a normal tap.
            return true;
        } else if (AppData.getInstance().getPositionSelector() != null) {
            // check if point to calculate the route to is located inside routing bounding box
            if (routingArea == null || routingArea.contains(position)) {
                // Within the area, the selector's own answer decides whether the tap counts as
                // consumed.
                return AppData.getInstance().getPositionSelector().accept(position, marker);
            } else {
                if (fragment.routeActivity != null) {
                    fragment.routeActivity.showDialogWithTimeout(
                            3000L,
                            fragment.getString(R.string.point_outside_area));
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Receives map and marker events from mapView and routes them to position picking, selection,
     * POI screens, playback or the route point editor.
     */
    public final class RouteMapListener implements MapViewListener {
        @Override
        public final void onHidemarker(MapControl mapView, Marker marker) {
        }

        @Override
        public final void onShowMarker(MapControl mapView, Marker marker) {
        }

        /**
         * A map tap goes first to position picking, then closes an open photo card, and only
         * otherwise clears the marker selection.
         */
        @Override
        public final void onTapMap(MapControl mapView, LatLng point) {

            // When selectPosition consumes the tap, the selection and photo card stay as they are.
            if (RouteMapFragment.selectPosition(RouteMapFragment.this, point, null)) return;

            // The host activity has to be a HotelInfoRouteActivity for this cast.
            if ((((HotelInfoRouteActivity) getActivity()).poiPicCardView).getVisibility() == View.VISIBLE) {
                (((HotelInfoRouteActivity) getActivity()).poiPicCardView).setVisibility(View.GONE);
                return;
            }

            // resetMarkerIcon runs before the id is cleared because it reads selectedPoiId.
            Marker m = markers.get(selectedPoiId);
            resetMarkerIcon(m);
            selectedPoiId = null;
        }
        /**
         * Handles a marker tap: in route-setting mode it routes to the marker; otherwise it
         * dispatches on the marker's object to POI screens or playback, tracker position picking,
         * or the user route point menu.
         */
        @Override
        public final void onTapMarker(MapControl mapView, Marker marker) {

            // Dirty POIs are hidden markers, so taps on them do nothing.
            if (marker.getRelatedObject() instanceof PoiItem && ((PoiItem) marker.getRelatedObject()).dirty) {
                return;
            }

            // Same start point rule as selectPosition: distance location first, then last known
            // location.
            LatLng startPoint = AppData.getInstance().getDistanceLocation();

            if (startPoint == null)
                startPoint = AppState.instance.fetchLastKnownLocation();

            // Route-setting mode applies only outside journal playback, while setting a route and
            // before a path exists.
            if (startPoint != null && routeActivity instanceof JournalPlaybackActivity == false &&
                    AppData.getInstance().isSettingRoute() && AppData.getInstance().getCalculatedRoutePath() == null) {

                LatLng destination = marker.getPoint();
                // Here the container's mapArea and route-finding areas have to be non-null, as
                // they are read without checks.
                Iterator<com.cyrotia.mtg.model.mobile.BoundingBox> areasIt = AppData.getInstance().getContainer().mapArea.getRouteFindingAreas().values().iterator();
                boolean inArea = false;
                while (areasIt.hasNext()) {
                    com.cyrotia.mtg.model.mobile.BoundingBox mobileRouteArea = areasIt.next();
                    BoundingBox ba = new BoundingBox(mobileRouteArea);
                    // Both ends have to lie in the same route-finding area, which is stricter than
                    // selectPosition's test of the target only; otherwise a five-second message is
                    // shown.
                    if (ba.contains(destination) && ba.contains(startPoint)) {
                        inArea = true;
                        break;
                    }
                }
                if (!inArea) {
                    if (routeActivity != null) {
                        routeActivity.showDialogWithTimeout(5000L, getString(R.string.point_outside_area));
                    }
                    return;
                }
                addRouteEndMarker(destination);

                calculateRoute(startPoint, marker.getPoint());

                return;
            }

            // The marker's object decides the action: PoiItem, Tracker or favourite Point; other
            // objects are ignored.
            Object marketPoi = marker.getRelatedObject();
            if (marketPoi != null && marketPoi instanceof PoiItem) {
                // A marker showing the empty icon is treated as invisible and its tap is dropped.
                if(marker.getDrawable().equals(routeActivity.getResources().getDrawable(R.drawable.empty))){
                  return; //shall not perform extra functions on an invisible icon ( such as a coordinate selection )
                }
                // While a position selector is active, a POI tap picks the POI's position instead
                // of opening it.
                if (AppData.getInstance().getPositionSelector() != null) {
                    RouteMapFragment.selectPosition(RouteMapFragment.this, marker.getPoint(), marker);
                    return;
                }

                // With a focused POI, only a tap on that POI does anything: it goes back.
                if (curiousPoi == null) {
                    // In favourites mode, tapping a user favourite opens the POI editor instead of
                    // the POI screen.
                    if(AppData.getInstance().isFavoritesMode()) {
                        if(FavoritesHelper.isUserFavorite(((PoiItem) marketPoi).getId())){
                            ((HotelInfoRouteActivity) RouteMapFragment.this.getActivity()).showPoiEditor((PoiItem) marketPoi);
                            return;
                        }
                    }
                    // Recorded before branching, so it is set whichever screen or playback
                    // follows.
                    lastTappedPoiId = ((PoiItem) marketPoi).getId();


                    PoiViewType viewType = ((PoiItem )marketPoi).getViewType();
                    boolean isUserDefined = ((PoiItem )marketPoi).isUserDefined();
                    // Built-in POIs with a web or business view type open their dedicated activity
                    // with the POI id.
                    if(!isUserDefined && viewType!=null ) {
                        HashMap<String,Object> intentParams = new HashMap<String, Object>();
                        intentParams.put("poiId", ((PoiItem )marketPoi).getId());
                        if (viewType.equals(PoiViewType.web)) {
                            ((HotelInfoRouteActivity) RouteMapFragment.this.getActivity()).openActivityNode(".hotels.HotelInfoPOIHtmlOfflineActivity", intentParams);
                            return;
                        }else if (viewType.equals(PoiViewType.business)) {
                            ((HotelInfoRouteActivity) RouteMapFragment.this.getActivity()).openActivityNode(".hotels.HotelInfoPOIBusinessActivity", intentParams);
                            return;
                        }
                    }
                    // Since && binds tighter than ||, user-defined POIs always take the card
                    // branch; others take it only with a view type, at least one photo set, and a
                    // type that is not audio, picture or standard, and all remaining POIs are
                    // played at once.
                    List<PhotoUrls> photoSets = ((PoiItem) marketPoi).getPhotoSets();
                    //in case Poi does not have any special View associated or has no pictures make immediate playback
                    if(isUserDefined || viewType!=null && photoSets!=null && !((ArrayList) photoSets).isEmpty() && !viewType.equals(PoiViewType.audio) && !viewType.equals(PoiViewType.picture) && !viewType.equals(PoiViewType.standard)){

                        HotelInfoRouteActivity hotelInfoRouteActivity = ((HotelInfoRouteActivity) RouteMapFragment.this.getActivity());
                        assert hotelInfoRouteActivity != null;

                        // A user-defined POI with video or audio opens the slideshow with just
                        // this POI, starting at image 0.
                        if ( ((PoiItem) marketPoi).isUserDefined() && (!((PoiItem) marketPoi).getVideoFiles().isEmpty() || !((PoiItem) marketPoi).getAudioFiles().isEmpty() ) ) {
                            Intent intent = new Intent(hotelInfoRouteActivity, SlideShowCommentActivity.class);
                            Bundle b = new Bundle();
                            b.putInt("KEY_IMAGEINDEX", 0);
                            b.putBoolean("slideOpenedFromMap", true);
                            ArrayList<String> passPoiList = new ArrayList<String>();
                            passPoiList.add(((PoiItem) marketPoi).getId());
                            b.putStringArrayList("poiList", passPoiList);
                            intent.putExtras(b);
                            hotelInfoRouteActivity.startActivity(intent);
                        }else{

                            // The card shows the first photo set's tablet image; if it cannot be
                            // loaded or is null, the card is not shown.
                            List<PhotoUrls> photoSetsList = ((PoiItem) marketPoi).getPhotoSets();
                            if (!((ArrayList) photoSetsList).isEmpty()) {
                                PhotoUrls photoSet = ((ArrayList<PhotoUrls>) photoSetsList).get(0);
                                Drawable drawableImage = null;
                                try {
                                    drawableImage = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(photoSet.tabletUrl);
                                    if (drawableImage==null) return;
                                }catch(Exception ee){
                                    return;
                                }
                                hotelInfoRouteActivity.poiPicCardView.setCardBackgroundColor(hotelInfoRouteActivity.getResources().getColor(R.color.color_blue));
                                hotelInfoRouteActivity.poiPicCardView.setVisibility(View.VISIBLE);

                                // The card width is three quarters of the shorter screen side.
                                // Example: 1080 x 1920 portrait gives 1080 * 0.75 = 810 pixels.
                                DisplayMetrics metrics = hotelInfoRouteActivity.getResources().getDisplayMetrics();
                                float displayWidth = metrics.widthPixels;
                                float displayHeight = metrics.heightPixels;
                                float density  = metrics.density;

                                int calculatedWidth = 0;
                                if(displayHeight>displayWidth){
                                    calculatedWidth = (int) (displayWidth*0.75f);
                                }else{
                                    calculatedWidth = (int) (displayHeight*0.75f);
                                }

                                hotelInfoRouteActivity.poiPicImageView.getLayoutParams().width = calculatedWidth;
                                hotelInfoRouteActivity.poiPicImageView.setImageDrawable(drawableImage);
                                String poiTitle = ((PoiItem) marketPoi).getTitle();
                                if(poiTitle==null) poiTitle = "";

                                // make specially formatted date title for markers which are user defined
                                if(((PoiItem) marketPoi).isUserDefined() ){
                                    // User-defined POI ids have to be numeric millisecond
                                    // timestamps, as the id is parsed with Long.valueOf and shown
                                    // as a local date and time.
                                    long snapTime = Long.valueOf(((PoiItem) marketPoi).getId());
                                    SimpleDateFormat spf = new SimpleDateFormat("E, MMM d, yyyy HH:mm", Locale.getDefault());
                                    poiTitle = spf.format(new Date(snapTime));
                                }

                                hotelInfoRouteActivity.poiPicTextView.setText(poiTitle);
                                // Larger title text for layout tiers above 0; both icon panels are
                                // hidden until tags are placed.
                                float textSize = 15f;
                                if (hotelInfoRouteActivity.layoutTier > 0) {
                                    textSize = 19f;
                                }
                                hotelInfoRouteActivity.poiPicTextView.setTextSize(textSize);
                                hotelInfoRouteActivity.iconsPanelFirst.setVisibility(View.GONE);
                                hotelInfoRouteActivity.iconsPanelSecond.setVisibility(View.GONE);

                                // Tag icons are only shown for built-in POIs; user-defined ones
                                // show just the title.
                                if (!((PoiItem) marketPoi).isUserDefined()) {
                                    Paint mTextPaint = new Paint();
                                    // The title width is measured at textSize times density to
                                    // approximate its pixel width. Example: 15 at density 2
                                    // measures with a 30 pixel paint.
                                    mTextPaint.setTextSize(textSize * density);
                                    int minWidth = (int) mTextPaint.measureText(poiTitle);

                                    hotelInfoRouteActivity.iconsPanelFirst.removeAllViews();
                                    hotelInfoRouteActivity.iconsPanelFirst.removeAllViewsInLayout();
                                    hotelInfoRouteActivity.iconsPanelSecond.removeAllViews();
                                    hotelInfoRouteActivity.iconsPanelSecond.removeAllViewsInLayout();
                                    hotelInfoRouteActivity.iconsPanelFirst.setVisibility(View.VISIBLE);

                                    // Icons are a twelfth of the card width with a sixth of that
                                    // as padding, or an eighth and a quarter on tier 0. Example:
                                    // width 810 gives 67 and 11, or 101 and 25 on tier 0.
                                    int iconDimension = calculatedWidth / 12;
                                    int iconPadding = iconDimension / 6;
                                    int textPadding = 30;
                                    if (hotelInfoRouteActivity.layoutTier == 0) {
                                        iconDimension = calculatedWidth / 8;
                                        iconPadding = iconDimension / 4;
                                    }

                                    // Holds at most ten tag icons; c counts how many are filled.
                                    ImageView[] tags = new ImageView[10];
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconDimension, iconDimension);
                                    lp.leftMargin = iconPadding;
                                    lp.bottomMargin = iconPadding;
                                    // The top margin is half the padding, via a right shift by
                                    // one.
                                    lp.topMargin = iconPadding >> 1;

                                    // up to ten tag icons of the filter items containing this POI
                                    int c = 0;
                                    // Each filter item and each of its direct children that tags
                                    // this POI contributes one icon, stopping at ten; top-level
                                    // and child items get different click listeners, and the label
                                    // is kept as the view tag.
                                    for (FilterItem i : hotelInfoRouteActivity.getFilterItems()) {
                                        if (c > 9) break;
                                        if (i.tags.contains(((PoiItem) marketPoi).getId())) {
                                            tags[c] = new ImageView(hotelInfoRouteActivity );
                                            tags[c].setImageDrawable(i.loadImage(tags[c], null));
                                            tags[c].setTag(i.label);
                                            tags[c].setLayoutParams(lp);
                                            tags[c].setOnClickListener(new RouteTagClickListener(hotelInfoRouteActivity));
                                            c++;
                                        }
                                        // Children are read through an unchecked cast of
                                        // getChildren to a list of FilterItem.
                                        ArrayList<FilterItem> iCh = (ArrayList<FilterItem>) (ArrayList) i.getChildren();
                                        for (FilterItem k : iCh) {
                                            if (c > 9) break;
                                            if (k.tags.contains(((PoiItem) marketPoi).getId())) {
                                                tags[c] = new ImageView(hotelInfoRouteActivity);
                                                tags[c].setImageDrawable(k.loadImage(tags[c], null));
                                                tags[c].setTag(k.label);
                                                tags[c].setLayoutParams(lp);
                                                tags[c].setOnClickListener(new RouteTagButtonClickListener(hotelInfoRouteActivity));
                                                c++;
                                            }
                                        }
                                    }
                                    // Chooses the layout from widths. Example: three icons of 67
                                    // with padding 11 need 234; a 300 pixel title plus 234 plus 30
                                    // is 564, under 810, so all share the first row.
                                    int iconsRequiredWidth = c * (iconDimension + iconPadding);
                                    if (minWidth + iconsRequiredWidth + textPadding < calculatedWidth) { // all the tags are shown with some padding between regular title and tags
                                        for (int i = 0; i < c; i++) {
                                            hotelInfoRouteActivity.iconsPanelFirst.addView(tags[i]);
                                        }
                                    } else if (iconsRequiredWidth < calculatedWidth * 0.6) { // shrink the text element but still show tags
                                        // If the tags stay under 60 percent of the card, the title
                                        // is narrowed to make room. Example: 810 - 234 - 30 = 546
                                        // pixels for the title.
                                        hotelInfoRouteActivity.poiPicTextView.getLayoutParams().width = calculatedWidth - iconsRequiredWidth - textPadding;
                                        for (int i = 0; i < c; i++) {
                                            hotelInfoRouteActivity.iconsPanelFirst.addView(tags[i]);
                                        }
                                    } else { //if tags take too much screen width, make images appear on the second row
                                        // Otherwise the first row is hidden and all tags go to the
                                        // second row.
                                        hotelInfoRouteActivity.iconsPanelFirst.setVisibility(View.GONE);
                                        hotelInfoRouteActivity.iconsPanelSecond.setVisibility(View.VISIBLE);
                                        for (int i = 0; i < c; i++) {
                                            hotelInfoRouteActivity.iconsPanelSecond.addView(tags[i]);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // play the POI directly
                        ((HotelInfoRouteActivity) RouteMapFragment.this.getActivity()).poiPicCardView.setVisibility(View.GONE);
                        // POIs that reach this branch are played at once, with the photo card
                        // closed.
                        PlayerController.instance.playPoi(((PoiItem) marketPoi).getId());
                    }
                } else if (marketPoi.equals(curiousPoi)) { // the curious POI was selected, return to the parent activity
                    // Tapping the focused POI returns to the previous screen.
                    RouteMapFragment.this.getActivity().onBackPressed();
                }
            } else if (marketPoi != null && marketPoi instanceof Tracker) {

                // A tracker marker only serves position picking while a position selector is
                // active.
                if (AppData.getInstance().getPositionSelector() != null) {
                    RouteMapFragment.selectPosition(RouteMapFragment.this, marker.getPoint(), marker);
                    return;
                }
            } else if (marketPoi != null && marketPoi instanceof Point) {
                // Favourite route points open the point menu only while a user route is being
                // edited: change location always, move forward and move back when the editor
                // allows, then rename and delete.
                if (AppData.getInstance().getEditedUserRoute() != null) {
                    final Point point = (Point) marketPoi;
                    final RouteActivity routeActivity = RouteMapFragment.this.routeActivity;
                    routeActivity.editPanel.hideMenu();
                    routeActivity.editPanel.setEditMode(false);
                    routeActivity.editPanel.clearMenuItems();
                    // change location
                    routeActivity.editPanel.addMenuItem(R.drawable.ic_fav_move_point_wrapper, R.string.menu_change_location,
                            new RouteAddPointClickListener(routeActivity,point) );

                    // Each optional entry appears only when the route editor says the point can
                    // move that way.
                    if (routeActivity.routeEditorPanel.canMoveLater(point)) {
                        // move forward
                        routeActivity.editPanel.addMenuItem(R.drawable.ic_fav_forvard_wrapper, R.string.menu_move_forward,
                                new RoutePointEditClickListener(routeActivity,point) );
                    }
                    if (routeActivity.routeEditorPanel.canMoveEarlier(point)) {
                        // move back
                        routeActivity.editPanel.addMenuItem(R.drawable.ic_fav_back_wrapper, R.string.menu_move_back,
                                new RoutePointRemoveClickListener(routeActivity,point) );
                    }
                    // rename
                    routeActivity.editPanel.addMenuItem(R.drawable.ic_fav_edit_point_wrapper, R.string.menu_rename,
                            new RoutePointEditModeClickListener(routeActivity,point) );
                    // delete
                    routeActivity.editPanel.addMenuItem(R.drawable.ic_fav_remove_point_wrapper, R.string.menu_delete,
                            new RoutePointDeleteClickListener(routeActivity,point) );
                    // Shown after the menu is rebuilt so the panel opens with this point's
                    // entries.
                    routeActivity.editPanel.showRoutePoint(point);
                }
            }
        }

        /**
         * A long press on a marker picks its position; the result of selectPosition is not used.
         */
        @Override
        public final void onLongPressMarker(MapControl mapView, Marker marker) {
            selectPosition(RouteMapFragment.this, marker.getPoint(), marker);
        }

        /**
         * A long press on the map picks that point, with no marker.
         */
        @Override
        public final void onLongPressMap(MapControl mapView, LatLng point) {
            selectPosition(RouteMapFragment.this, point, null);
        }

        /**
         * Moving the map updates icons for markers that scroll into the widened screen box.
         */
        @Override
        public final void onMapMove(MapControl mapView) {
            refreshMarkerIcons();
        }

        /**
         * Passes the rotation on to the route activity on its UI thread; exceptions are swallowed.
         */
        @Override
        public final void onMapRotate(MapControl mapView, float rotationAngle) {
            // propagate rotation event to main screen for updating buttons etc
            try{
                // The task is only posted while the activity has a map fragment whose map view
                // exists.
                if (routeActivity != null) {
                    if (routeActivity.mapFragment != null && routeActivity.mapFragment.mapView != null) {
                        routeActivity.runOnUiThread( new RouteMapRotationTask(routeActivity));
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
