/*
 * Runs the guide's map screen. It picks the POIs to show from the launching intent and draws them
 * as markers on a MapControl. It lets the user pick points to calculate a walking route or a
 * public-transport plan, and to edit favorite points and user routes. Almost all screen state
 * lives in the AppData singleton: the selected POI, route endpoints, calculated paths, transport
 * points, markers and mode flags. So this activity mostly reads that state, changes it and redraws
 * the map; placeMarkers rebuilds the markers and showTransportOverlays puts transport drawings
 * back afterwards. initViews finds every view and wires every listener, so most other methods
 * depend on it having run, and onCreate may hold it back behind a location-settings dialog. Route
 * calculation and transport selection exclude each other, because starting either one first stops
 * the other.
 */
package com.cyrotia.audioguide.ui.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.couch.UserCacheDb;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.graphhopper.GraphHoperDataLoadedListener;
import com.cyrotia.audioguide.data.graphhopper.GraphHoperEventListener;
import com.cyrotia.audioguide.data.graphhopper.GraphHopperHelper;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.map.BoundingBox;
import com.cyrotia.audioguide.data.map.MapViewListener;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.data.transport.Itinerary;
import com.cyrotia.audioguide.data.transport.Plan;
import com.cyrotia.audioguide.data.transport.TransportGraph;
import com.cyrotia.audioguide.data.transport.graphhopper.Graph;
import com.cyrotia.audioguide.data.transport.graphhopper.Leg;
import com.cyrotia.audioguide.data.transport.graphhopper.Path;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.FastMapHolder;
import com.cyrotia.audioguide.ui.activities.hotels.HotelCacheUtil;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.SlideShowCommentActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.audioguide.ui.components.DistancePoiNotificationView;
import com.cyrotia.audioguide.ui.components.FilterViewFast;
import com.cyrotia.audioguide.ui.components.MapControl;
import com.cyrotia.audioguide.ui.components.PoiPictureView;
import com.cyrotia.audioguide.ui.components.RouteEditorPanel;
import com.cyrotia.audioguide.ui.components.SoundRecorder;
import com.cyrotia.audioguide.ui.components.TransportSettingsView;
import com.cyrotia.audioguide.ui.components.hotels.BottomToolbarForMap;
import com.cyrotia.audioguide.ui.components.hotels.EditPanel;
import com.cyrotia.model.StructureNode;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.misc.TagIndex;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.favorites.Point;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.callbacks.DialogClickListener2;
import app.callbacks.DismissDialogClickListener;
import app.callbacks.FastMapAddRouteClickListener;
import app.callbacks.FastMapAnimTouchListener;
import app.callbacks.FastMapEditModeClickListener;
import app.callbacks.FastMapGridTouchListener;
import app.callbacks.FastMapHomeTouchListener;
import app.callbacks.FastMapMarkersRunnable;
import app.callbacks.FastMapMenuTouchListener;
import app.callbacks.FastMapPointDeleteClickListener;
import app.callbacks.FastMapPointEditClickListener;
import app.callbacks.FastMapRestoreClickListener;
import callbacks.FastMapResultCallback;
import app.callbacks.FastMapRouteListener;
import app.callbacks.FastMapSearchTouchListener;
import app.callbacks.FastMapTouchListener;
import app.callbacks.MapShowListener;
import app.callbacks.MarkerFilter;
import app.callbacks.RemovePointClickListener;
import app.callbacks.RouteListFragment;
import app.callbacks.RouteMapFragment;

import app.poi.GeoPoint2;
import app.poi.LabelledItem;
import app.poi.PhotoUrls;
import app.poi.PoiItem;
import app.poi.RouteItem;

import app.ui.support.DistanceChangeListener;
import filter.FilterResultReadyListener;
import support.FilterTextWatcher;
import app.ui.support.FloatCallback;
import app.ui.support.RoutePath;
import support.TagClickListener;
import support.TagSelectListener;
import app.ui.support.TransportIcons;
import app.ui.support.TriStateImages;

import app.ui.adapter.ImageListAdapter;

import app.hotels.filter.ToolbarPopupMenu;

import app.player.PoiRegistry;
import app.player.RouteController;

import app.ads.AdsManager;

import app.dialog.AlertDialogBuilder;

import app.imageloader.BitmapDecoder;

import app.ui.GuideUtils;

import player.PoiPlayer;

import app.location.LocationTracker;

import app.settings.AppPreferences;

import app.state.AppState;

import alverel.PoiUtils;

import events2.Callback;
import events2.ConnectionResult;
import events2.Event3;
import events2.PendingResult;

import logging.Logger2;

import app.tooltip.TooltipBuilder;
import app.tooltip.TooltipView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class FastMapActivity extends AGActionBarActivity implements ViewTextCallback, MapShowListener {

    public static final int DEFAULT_STATE = 0;

    /**
     * Popup menu with one item that toggles the "notify POI" speech preference; initViews builds
     * it and swaps the item's checkbox icon on each click.
     */
    public ToolbarPopupMenu hotelsPopupMenu;
    public FilterViewFast filterView;
    public FloatingActionButton addFavoriteButton;
    public EditPanel editPanel;
    public RouteEditorPanel routeEditorPanel;
    public DistancePoiNotificationView distancePoiNotificationView;
    public TransportSettingsView transportSettingsView;
    public RelativeLayout pointEditButtonLayout;
    public Button pointEditButton;
    public Button pointBackButton;
    public TextView pointEditText;
    /**
     * Marker currently drawn with a "selected" icon. selectMarker restores the old marker's normal
     * icon before replacing it, and onSaveInstanceState parks it in AppData so it survives a
     * restart.
     */
    public Marker selectedMarker;
    /**
     * End point chosen by a tap while calculating a route. It is saved to the bundle as
     * selPosLat/selPosLng, restored in initViews when not 0,0, and cleared by
     * stopRouteCalculation.
     */
    public LatLng selectedPosition;
    /**
     * Id of the POI whose marker placeMarkers draws with the selected icon. selectMarker keeps it
     * in step with AppData's selected POI id.
     */
    public String selectedPoiId;
    /**
     * POIs that passed the intent or tag filter in initViews. placeMarkers and selectMarker use
     * membership in this list to choose favorites-mode icons and whether a marker may be
     * clustered.
     */
    public ArrayList filteredPois;
    public RouteListFragment routeListFragment;
    public Node currentNode;
    public MapControl mapView;
    /**
     * Ids of filteredPois once initViews has finished; handed to filterView.restoreFromCache and
     * to the default tag index filter.
     */
    public ArrayList poiIds;
    public Button homeButton;
    /**
     * Progress dialog shared by walking-route and transport calculation; whichever result handler
     * runs dismisses it and sets it back to null.
     */
    public Dialog waitDialog;
    public Button localJournalButton;
    public Button settingsButton;
    public Button helpButton;
    public LinearLayout bottomToolbarHelpLayout;
    public Button searchButton;
    /**
     * TriStateImages entries for the one-time help tour, built once by initHelpHighlights and
     * walked in order by showHelpTooltip.
     */
    public ArrayList helpHighlights;
    public PoiPictureView poiPictureView;
    /**
     * Bundle passed to onCreate, kept by requestLocationSettings while the location settings
     * dialog is open.
     */
    public Bundle savedBundle;
    public TextView calcRouteTipText;
    public Button followMeButton;
    public Button calcRouteButton;
    public LinearLayout bottomCalcRouteLayout;
    public TextView bottomCalcRouteText;
    public ImageView bottomCalcRouteIcon;
    public Button favoritesButton;
    public LinearLayout bottomFavoritesLayout;
    public ImageView bottomFavoritesIcon;
    public Button routesButton;
    public LinearLayout bottomRoutesLayout;
    public TextView bottomRoutesText;
    public ImageView bottomRoutesIcon;
    public ImageView compassView;
    public Button transportButton;
    public Button transportSettingsButton;
    public Button listButton;
    public LinearLayout listPanelLayout;
    /**
     * POIs the map shows by default. showPois(pois) is reused whenever favorites mode toggles, a
     * favorite changes or the base point changes.
     */
    public List<PoiItem> pois = new ArrayList<>();
    /**
     * True while the route list panel is hidden; updateRoutesButton reads it to choose the
     * button's text, icon and padding.
     */
    public boolean listClosed = true;
    /**
     * Whether the list panel below the map is shown, decided from the fromGrid and poiGridDisplay
     * intent extras.
     */
    public boolean showListPanel = false;
    /**
     * Background thread for building markers. initViews starts it, which must happen before
     * updateMarkersAsync asks for its looper.
     */
    public HandlerThread markerUpdateThread = new HandlerThread("updateMarkersTread");
    /**
     * Bound at first to the looper of the thread that creates the activity; updateMarkersAsync
     * replaces it with a handler on markerUpdateThread.
     */
    public Handler markerUpdateHandler = new Handler();
    /**
     * False while the filter panel is open with an unapplied choice; onFilterClosed applies the
     * filter once and sets it back to true.
     */
    public boolean filterApplied = false;
    /**
     * When true, placeMarkers lets only web POIs be clustered; initViews sets it for small sets
     * that mix web and other POIs.
     */
    public boolean clusteringEnabled = false;
    /**
     * Last toast shown by showCustomToast, kept so the next call can cancel it instead of queuing
     * behind it.
     */
    public Toast toast = null;
    /**
     * Set in initViews when a saved route end point is being restored. placeMarkers consumes it by
     * recreating the red end marker at selectedPosition, and replaces the object rather than
     * resetting the flag.
     */
    public AtomicBoolean routeEndPending = new AtomicBoolean(false);
    /**
     * Set when the transport menu asks the user to choose a new start point; the next map or
     * marker tap replaces the start and clears it.
     */
    public boolean awaitingStartPoint = false;
    /**
     * Same as awaitingStartPoint, but the next tap replaces the transport end point.
     */
    public boolean awaitingEndPoint = false;

    /**
     * Work posted by updateMarkersAsync; runs placeMarkers in async mode on markerUpdateThread,
     * which hands the finished markers to the main thread.
     */
    public final Runnable markerUpdateRunnable = new Runnable() {
        @Override
        public final void run() {
            placeMarkers(pois, true);
        }
    };

    /**
     * True when the last marker set held at least one web POI; selects icon variants in
     * placeMarkers and selectMarker.
     */
    public boolean hasSpecialPoi = false;

    /**
     * Registered with RouteController for ConnectionResult events in initViews and removed in
     * onDestroy. It refreshes the transport and route buttons whenever connectivity changes.
     */
    public final Callback connectionStateListener = new Callback() {
        @Override
        public final void onEvent(Event3 event) {
            ConnectionResult result = (ConnectionResult) event;
            if (transportButton != null) {
                updateTransportButton();
            }
            if (calcRouteButton != null) {
                updateCalcRouteButton();
            }
            // When the connection is lost and no usable connection or loaded routing graph
            // remains, it tries to load the offline graph so routing can still work.
            if (!result.state.equals(ConnectionResult.ConnectionState.CONNECTED) && !AppState.isConnectionUsable()
                    && !GraphHopperHelper.getInstance().isReady()) {
                initGraphHopper();
            }
        }
    };

    /**
     * Passed to routeEditorPanel as its close listener whenever a route is shown.
     */
    public final RouteCloseListener closeRouteListener = new RouteCloseListener(this);

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as
     * registerForActivityResult requires. requestLocationSettings uses it to open the system
     * location settings.
     */
    public ActivityResultLauncher<Intent> locationSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new FastMapResultCallback(this, 1));

    /**
     * Shows the route whose id arrives as text, from the route list or from onStart and
     * showRouteEditor. It redraws the route's waypoints as a blue line with start and end markers,
     * then puts back any calculated walking route and fits the viewport to the route.
     */
    @Override
    public final void onViewTextChosen(View view, String text) {
        // The list closes first, so the chosen route is not hidden behind it.
        closeRouteList();

        LabelledItem label = null;

        // Looks the route up by string id through AppData's string-to-integer id map; any
        // exception here leaves label null, so the numeric lookup below is tried instead.
        try{
            String routeId = null;
            for(Map.Entry<String, Integer> e : AppData.getInstance().getRoutesStringIdsToIntegers().entrySet()){
                if ( ( (Integer)e.getValue() ).equals(text) ) {
                    routeId = e.getKey();
                    break;
                }
            }
            if(routeId != null)
                label = AppData.getInstance().getRoute(routeId);

        }catch (Exception e){

        }
        // Fallback lookup by numeric id; an id that matches no route returns before anything on
        // the map changes.
        if(label == null) {
            label = (LabelledItem) AppData.getInstance().getRoutes().get(Integer.valueOf(text));
            if(label == null){
                return;
            }
        }

        // Only ids of zero or more become the selected route, so the previous selection stays in
        // AppData otherwise.
        int selectedId = label.getId();
        if(selectedId >= 0)
            AppData.getInstance().setSelectedRouteId(selectedId);

        // A RouteItem opens in the editor panel read-only with its menu hidden; any other
        // selection clears the panel. The add button is hidden either way.
        if(AppData.getInstance().getSelectedRoute() instanceof RouteItem){
            RouteItem routeItem = (RouteItem) AppData.getInstance().getSelectedRoute();
            editPanel.hideMenu();
            editPanel.clearEditedPoint();
            routeEditorPanel.setCloseListener(closeRouteListener);
            routeEditorPanel.showItem(routeItem);
            routeEditorPanel.setEditMode(false);
            routeEditorPanel.setShowMenu(false);
            routeEditorPanel.setVisibility(View.VISIBLE);

            addFavoriteButton.setVisibility(View.GONE);
        } else {
            routeEditorPanel.clearRoute();
            addFavoriteButton.setVisibility(View.GONE);
        }

        // clearPaths also takes off the calculated path; it and the end marker are added back from
        // AppData at the end of this method.
        mapView.clearPaths();

        // Old start and end markers are taken off before new ones are stored in AppData, so a
        // repeated selection does not leave stale pins behind.
        mapView.removeMarker(AppData.getInstance().getStartPoint());
        mapView.removeMarker(AppData.getInstance().getEndPoint());

        LabelledItem route = AppData.getInstance().getSelectedRoute();
        if (route != null && route instanceof RouteItem) {
            RouteItem routeItem = (RouteItem) route;

            getResources().getColor(R.color.color_light_blue);

            LatLng[] waypoints = routeItem.getWaypointLocations();

            if (waypoints != null) {

                RoutePath routePath = new RoutePath();

                // The blue line and both end markers are drawn only when the route has at least
                // one waypoint; a one-point route puts start and end on the same spot.
                if (waypoints.length >= 1) {

                    for (int i = 0; i < waypoints.length; i++) {
                        routePath.addPoint(waypoints[i]);
                    }
                    Paint routePaint = new Paint();
                    routePaint.setColor(Color.BLUE);
                    routePaint.setAntiAlias(true);
                    routePaint.setStyle(Paint.Style.STROKE);
                    routePaint.setStrokeWidth(3);
                    routePath.paint = routePaint;

                    mapView.addPath(routePath);

                    // Start and end markers are kept in AppData, so placeMarkers can put them back
                    // after it clears the map while a route id above zero is selected.
                    Marker startPoint = new Marker(waypoints[0]);
                    Drawable drawable = AGApplication.context.getResources().getDrawable(R.drawable.ic_startpoint);
                    startPoint.setAnchor(new PointF(0.0f, 0.0f));
                    startPoint.setHotspot(Marker.HotspotPlace.CENTER);
                    startPoint.setMarker(drawable);
                    AppData.getInstance().setStartPoint(startPoint);
                    mapView.addMarker(startPoint);

                    Marker endPoint = new Marker(waypoints[waypoints.length - 1]);
                    Drawable drawableEnd = AGApplication.context.getResources().getDrawable(R.drawable.ic_endpoint);
                    endPoint.setAnchor(new PointF(0.0f, 0.0f));
                    endPoint.setHotspot(Marker.HotspotPlace.CENTER);
                    endPoint.setMarker(drawableEnd);
                    AppData.getInstance().setEndPoint(endPoint);
                    mapView.addMarker(endPoint);
                }
            }
        }

        // clearPaths above also took off the calculated walking route, so it is drawn again here
        // from AppData.
        if(AppData.getInstance().getCalculatedRoutePath() != null){
            mapView.addPath(AppData.getInstance().getCalculatedRoutePath());
        }

        if(AppData.getInstance().getCalculatedRouteEndMarker() != null){
            mapView.addMarker(AppData.getInstance().getCalculatedRouteEndMarker());
        }

        // The viewport is fitted to the box spanning all non-null waypoints. For example,
        // waypoints (48.85, 2.29) and (48.86, 2.35) give the corners (48.85, 2.29) and (48.86,
        // 2.35), which fitMapToPoints then zooms to.
        if(label instanceof RouteItem) {
            RouteItem routeItem = (RouteItem) label;
            LatLng[] waypoints = routeItem.getWaypointLocations();

            double maxLat = 0;
            double maxLng = 0;
            double minLat = Integer.MAX_VALUE;
            double minLng = Integer.MAX_VALUE;
            for (LatLng latLng : waypoints) {
                if (latLng == null) continue;
                if (latLng.getLat() > maxLat) maxLat = latLng.getLat();
                if (latLng.getLat() < minLat) minLat = latLng.getLat();
                if (latLng.getLng() > maxLng) maxLng = latLng.getLng();
                if (latLng.getLng() < minLng) minLng = latLng.getLng();
            }
            ArrayList<LatLng> innerList = new ArrayList<>();
            innerList.add(new LatLng(minLat, minLng));
            innerList.add(new LatLng(maxLat, maxLng));

            fitMapToPoints(innerList);
        }
    }

    /**
     * Back closes the topmost overlay first: the service list, then transport details or the
     * transport panel, then the transport point menu, then the filter panel. Only when none of
     * these is open does it close the map through closeMap.
     */
    @Override
    public final void onBackPressed() {
        FrameLayout rContainer = (FrameLayout) findViewById(R.id.serviceListContainer);

        // The service list counts as open either when its view is visible inside
        // serviceListContainer or when the fragment reports itself visible.
        if (serviceListFragment != null && serviceListFragment.getView() != null
                && serviceListFragment.getView().getVisibility() == View.VISIBLE
                && rContainer != null) {
            hideServiceList();
            return;
        }

        if (serviceListFragment != null && serviceListFragment.isVisible()) {
            hideServiceList();
            return;
        }
        if(transportSettingsView.getVisibility() == View.VISIBLE){
            // hide transport panel;
            if(transportSettingsView.detailsView.getVisibility() == View.VISIBLE){
                transportSettingsView.closeDetails();
            } else {
                transportSettingsView.hide();
            }
            return;
        }
        // A transport menu type other than -1 means showTransportMenu is active. Backing out
        // reopens the transport panel, shows the current itinerary again for type 2, and resets
        // the type to -1.
        if( AppData.getInstance() .getTransportMenuType() != -1){
            // hide transport menu;
            pointEditButtonLayout.setVisibility(View.GONE);
            transportSettingsView.show();
            if(AppData.getInstance() .getTransportMenuType() == 2){
                transportSettingsView.showItinerary(AppData.getInstance().getCurrentItinerary());
            }
            AppData.getInstance() .setTransportMenuType(-1);
            return;
        }
        // Closing the filter restores the search bar's background and full icon opacity, and
        // onFilterClosed applies a filter chosen but not yet applied.
        if (filterView.getVisibility() == View.VISIBLE) {
            LinearLayout searchBox = (LinearLayout) findViewById(R.id.searchLL);
            searchBox.setBackgroundColor(getResources().getColor(R.color.color_gray_border));
            searchBox.setBackgroundResource(R.drawable.ripple_effect_bar);
            final ImageView searchView = (ImageView) findViewById(R.id.search);
            searchView.setAlpha(1.0f);
            filterView.setVisibility(View.GONE);

            onFilterClosed();
        } else {
            closeMap();
        }
    }

    /**
     * Ends route and transport modes, moves tracker data into the user database, then lets the
     * activity finish.
     */
    public final void closeMap() {
        stopRouteCalculation();

        if(AppData.getInstance().isSettingTransport() ){
            stopTransportSelection();
        }

        UserCacheDb.getInstance(this).moveTrackerDataToUserDb();

        super.onBackPressed();

        // isBusy makes the next onPause return early, so leaving through closeMap does not toggle
        // the background music.
        isBusy = true;
        AppState.instance.networkFlag = true;
    }

    /**
     * isMapActivity and usesCustomToolbar are set before super.onCreate runs.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        isMapActivity = true;
        usesCustomToolbar = true;

        clusteringEnabled = false;

        super.onCreate(savedInstanceState);

        // With location permission granted but location turned off, and the dialog not hidden by
        // the hideGPSDialog preference, initViews is held back until the user answers
        // requestLocationSettings. Otherwise the views are built at once.
        if (hasPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
                && !AppState.instance.isLocationEnabled()
                && AppPreferences.instance.getStringPreference("hideGPSDialog") == null) {
            requestLocationSettings(savedInstanceState);
        } else {
            initViews(savedInstanceState);
        }
    }

    /**
     * Chooses how route results arrive. In route mode it loads the offline graph and later
     * installs FastMapRouteListener; otherwise it installs an inline listener that refreshes
     * buttons and draws calculated paths.
     */
    public final void initGraphHopper(){
        Map<String, String> citiesMap = AppPreferences.instance.getJsonMap("citiesViewMode");
        String currentLang = AppPreferences.instance.getCurrentLanguage();

        boolean loaded =false;
        // citiesViewMode maps a language to a number kept as text. A value of 10 or more selects
        // route mode, e.g. "12" loads the graph while "5" or a non-numeric value does not.
        if(citiesMap.get(currentLang)!=null) {
            boolean routeMode;
            try{
                routeMode = Integer.parseInt(citiesMap.get(currentLang)) >= 10;
            }catch (Exception e){
                routeMode = false;
            }
            if (routeMode) {
                try {
                    // The graph loads for the current sub-destination or, when none is set, for
                    // the one GraphHopperHelper derives from the user's position. The listener is
                    // swapped in only after loading finishes.
                    GraphHopperHelper.getInstance().loadGraphStorage(new GraphHoperDataLoadedListener(){
                        @Override
                        public final void onDataLoaded() {
                            GraphHopperHelper.getInstance().setGraphHopperEventListener(new FastMapRouteListener(FastMapActivity.this));
                        }
                    }, AppData.getInstance().getCurrentSubdestinationId() == null?
                            GraphHopperHelper.getInstance().getSubdestinationIdByUserPosition():
                            AppData.getInstance().getCurrentSubdestinationId());
                } catch (Exception e) {
                }
                // loaded is set after the load is attempted, even if it threw, so the inline
                // listener below is not installed in route mode.
                loaded = true;
            }
        }

        if(!loaded)
            GraphHopperHelper.getInstance().setGraphHopperEventListener(new GraphHoperEventListener() {
                @Override
                public final void onDataLoadingFinished() {
                    updateCalcRouteButton();
                    updateTransportButton();
                }

                @Override
                public final void onPathCalculated(ArrayList<LatLng> wayPoints, double distanceKm, long timeSec) {
                    if(waitDialog != null){
                        waitDialog.dismiss();
                        waitDialog = null;
                    }

                    if(AppData.getInstance().getCalculatedRoutePath() != null)
                        mapView.removePath(AppData.getInstance().getCalculatedRoutePath());

                    if (wayPoints == null) {
                        showDialogWithTimeout(3000L, getString(R.string.could_not_find_route));
                        return;
                    }

                    /*
                    Draw path to map
                     */
                    RoutePath routePath = new RoutePath();
                    routePath.points = wayPoints;

                    Paint routePaint = new Paint();
                    routePaint.setColor(getResources().getColor(R.color.color_violet));
                    routePaint.setAntiAlias(true);
                    routePaint.setStyle(Paint.Style.STROKE);
                    routePaint.setStrokeWidth(10);
                    routePath.paint = routePaint;

                    // The path is kept in AppData so onViewTextChosen and calculateRouteTo can
                    // draw it again after the map's paths are cleared.
                    AppData.getInstance().setCalculatedRoutePath(routePath);
                    mapView.addPath(routePath);
                    mapView.invalidate();

                    Context context = FastMapActivity.this;
                    String message = getString(R.string.route_distance) + " "
                            + BitmapDecoder.formatDistance(distanceKm) + "\n\n"
                            + getString(R.string.successful_route_construction);

                    AlertDialogBuilder.instance.buildWithPositive(context, null, message,
                            context.getString(R.string.close), new DismissDialogClickListener()).show();

                }

            });
    }

    /**
     * Builds the whole screen: it finds the views and chooses which POIs to show from the intent
     * extras. It restores route, transport, favorites and selection state from AppData and the
     * bundle, fits the viewport, wires every map and toolbar listener, and finally loads the
     * routing graph and may start the help tour.
     */
    public final void initViews(Bundle savedInstanceState) {
        // The marker thread starts here, before any call to updateMarkersAsync asks for its
        // looper.
        markerUpdateThread.start();
        setContentView(R.layout.fast_map_activity);
        BottomToolbarForMap bottomToolbarForMap = (BottomToolbarForMap) findViewById(R.id.bottom_toolbar);

        mapView = (MapControl) findViewById(R.id.mapView);
        View zoomIn = findViewById(R.id.zoomControls2_in);
        View zoomOut = findViewById(R.id.zoomControls2_out);

        homeButton = (Button) findViewById(R.id.toolbar_button_home);
        localJournalButton = (Button) findViewById(R.id.toolbar_button_back);
        settingsButton = (Button) findViewById(R.id.toolbar_button_settings);
        helpButton = (Button) findViewById(R.id.toolbar_button_help);
        bottomToolbarHelpLayout = (LinearLayout) findViewById(R.id.bottom_toolbar_help_LL);
        listButton = (Button) findViewById(R.id.toolbar_button_list);
        listPanelLayout = (LinearLayout) findViewById(R.id.list_panel_layout);

        searchButton = (Button) findViewById(R.id.toolbar_button_search);
        searchButton.setVisibility(View.GONE);

        poiPictureView = (PoiPictureView)findViewById(R.id.poiPictureView);

        SoundRecorder recorder = (SoundRecorder)findViewById(R.id.soundRecorder);
        calcRouteTipText = (TextView)findViewById(R.id.calcRouteTipText);

        calcRouteButton = (Button) findViewById(R.id.toolbar_button_calc_route);
        bottomCalcRouteLayout = (LinearLayout) findViewById(R.id.bottom_toolbar_calc_route_LL);
        bottomCalcRouteText = (TextView) findViewById(R.id.bottom_toolbar_calc_route_TV);
        bottomCalcRouteIcon = (ImageView) findViewById(R.id.bottom_toolbar_calc_route_IV);

        routesButton = (Button) findViewById(R.id.toolbar_button_routes);

        bottomRoutesLayout = (LinearLayout) findViewById(R.id.bottom_toolbar_routes_LL);
        bottomRoutesText = (TextView) findViewById(R.id.bottom_toolbar_routes_TV);
        bottomRoutesIcon = (ImageView) findViewById(R.id.bottom_toolbar_routes_IV);
        followMeButton = (Button) findViewById(R.id.toolbar_button_followme);
        compassView = (ImageView) findViewById(R.id.compass);
        favoritesButton = (Button) findViewById(R.id.toolbar_button_favorites);
        transportButton = (Button) findViewById(R.id.toolbar_button_transport);
        transportSettingsButton = (Button) findViewById(R.id.toolbar_button_transport_settings);
        transportSettingsView = (TransportSettingsView)findViewById(R.id.transportSettingsLayout);

        favoritesButton = (Button) findViewById(R.id.toolbar_button_favorites);
        bottomFavoritesLayout = (LinearLayout) findViewById(R.id.bottom_toolbar_favorites_LL);
        TextView bottomFavoritesText = (TextView) findViewById(R.id.bottom_toolbar_favorites_TV);
        bottomFavoritesIcon = (ImageView) findViewById(R.id.bottom_toolbar_favorites_IV);

        filterView = (FilterViewFast) findViewById(R.id.filterView);
        addFavoriteButton = (FloatingActionButton) findViewById(R.id.add_favorite_btn);
        editPanel = (EditPanel) findViewById(R.id.editPanel);
        routeEditorPanel = (RouteEditorPanel) findViewById(R.id.mapRouteEditor);
        distancePoiNotificationView = (DistancePoiNotificationView) findViewById(R.id.distanceNotificationView);

        pointEditButtonLayout = (RelativeLayout) findViewById(R.id.point_edit_btn_layout);
        pointEditButton = (Button) findViewById(R.id.point_edit_btn);
        pointBackButton = (Button) findViewById(R.id.point_back_btn);
        pointEditText = (TextView)findViewById(R.id.point_edit_text);


        // Changing the base point invalidates any route in progress, so route calculation stops,
        // the route button is re-evaluated and markers are redrawn with the new base icon.
        distancePoiNotificationView.setDistancePoiChangeListener(new DistanceChangeListener() {
            @Override
            public final void onDistancePoiChanged() {
                distancePoiNotificationView.refresh();
                stopRouteCalculation();
                updateCalcRouteButton();
                reloadMarkers();
            }
        });

        // Paired with removeListener in onDestroy.
        RouteController.getInstance().addListener(ConnectionResult.class, connectionStateListener);

        updateCalcRouteButton();
        updateTransportButton();
        transportSettingsButton.setVisibility(View.GONE);
        // The transport settings button stays hidden until startTransportSelection shows it.
        transportSettingsButton.setOnClickListener((view)->{
            transportSettingsView.show();
        });

        hotelsPopupMenu = new ToolbarPopupMenu(this, 0, false, R.layout.map_hotels_popup_menu, null);

        // FastMapHolder keeps a static reference to this activity for code outside this class.
        FastMapHolder.INSTANCE.activity = this;
        this.homeAsUpEnabled = false;
        // On first creation the route list fragment is added and retained across configuration
        // changes. After a restart the retained fragment is found again by its tag and its
        // callback pointed at the new activity.
        if (savedInstanceState == null) {
            routeListFragment = new RouteListFragment();
            routeListFragment.callback = this;
            routeListFragment.setRetainInstance(true);
            FragmentManager transaction = getSupportFragmentManager();
            FragmentTransaction ft = transaction.beginTransaction();
            ft.add(R.id.routeListContainer, routeListFragment, "mapListFragmentTag");
            ft.commit();
        } else {
            // findFragmentByTag can return null here, so the callback is set only when the
            // fragment exists.
            routeListFragment = (RouteListFragment) getSupportFragmentManager().findFragmentByTag("mapListFragmentTag");
            if( routeListFragment!=null )
                routeListFragment.callback = this;
            if (AppData.getInstance().getSelectedMarker() != null){
                selectedMarker = AppData.getInstance().getSelectedMarker();
            }

            // 0,0 is treated as "no saved position", matching the defaults passed to getDouble.
            double lat = savedInstanceState.getDouble("selPosLat", 0.0);
            double lng = savedInstanceState.getDouble("selPosLng", 0.0);
            if(lat != 0 && lng != 0){
                selectedPosition = new LatLng(lat, lng);
            }
        }

        // Opening with my_points_key forces favorites mode; otherwise the mode comes from the
        // saved bundle and defaults to off on first creation.
        if(getIntent().getBooleanExtra("my_points_key", false) ){
            AppData.getInstance().setFavoritesMode(true);
        }else{
            AppData.getInstance().setFavoritesMode((savedInstanceState != null)?savedInstanceState.getBoolean("isFavoritesMode", false): false);
        }

        // The list panel shows when opened from the grid, or when a poiGridDisplay other than
        // MAPONLY was passed.
        if (getIntent().getBooleanExtra("fromGrid", false)
                || (getIntent().getStringExtra("poiGridDisplay") != null && !StructureNode.POIGRID_DISPLAY.MAPONLY.name().equals(getIntent().getStringExtra("poiGridDisplay"))))
            showListPanel = true;

        listPanelLayout.setVisibility(showListPanel ? View.VISIBLE : View.GONE);

        // The intent can ask for a POI id list, a node id list, a single POI id, or a node id
        // (stored in currentLanguage); with none of these the full map is loaded.
        poiIds = getIntent().getStringArrayListExtra("poiList");
        ArrayList nodeIds = getIntent().getStringArrayListExtra("nodeList");
        String poiSingleId = getIntent().getStringExtra("poiId");

        currentLanguage = getIntent().getStringExtra("nodeId");

        if (currentLanguage != null) {
            currentNode = AppData.getInstance().getNodeById(currentLanguage);
        }

        // Center to single location
        if (poiIds == null && currentNode == null && nodeIds != null) {
            try {
                if(nodeIds.size() == 1) {
                    String id = (String) nodeIds.get(0);
                    Node n = AppData.getInstance().getPartnerNodeById(id);
                    if (n != null && n.getLat() != 0 && n.getLng() != 0) {
                        mapView.setMapCenter(new LatLng(n.getLat(), n.getLng()));
                        mapView.invalidate();
                    }
                }
            }catch(Exception e){
                Logger2.error("FastMapActivity", "Exception!!!", e);
            }
        }

        String activityTitle = getIntent().getStringExtra("activityTitle");

        // Without an explicit title, the name comes from the single POI id, or else from the node
        // id when a POI or node list was given. It is looked up through GlobalSearchHelper.
        if(activityTitle ==null || activityTitle.isEmpty()){
            String id = nodeIds != null || poiIds != null ? currentLanguage:null;
            if(poiSingleId != null){
                id = poiSingleId;
            }else{
                showListPanel = false;
            }
            if (id != null) {
                ArrayList<ILabelledImage> inner = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(id));
                if (!inner.isEmpty()) {
                    activityTitle = inner.get(0).getName();
                }

            }
        }

        // The full map is shown only when no list, no single POI and no my-points request was
        // given.
        boolean loadFullMap = poiIds == null && nodeIds == null && poiSingleId == null
                && !getIntent().getBooleanExtra("my_points_key", false);

        // POI loading needs the destination's map area; without one, pois stays at its starting
        // value or the initial icon set and showPois falls back to the hotel marker.
        if (AppData.getInstance().getContainer().mapArea != null) {
            // Starts from POIs that have icons; the branches below replace this set.
            pois = AppData.getInstance().getPOIs(PoiUtils.getPoiIdsWithIcons());
            if (poiSingleId != null) {
                poiIds = new ArrayList();
                poiIds.add(poiSingleId);
            }

            selectedPoiId = AppData.getInstance().getSelectedPoiId();

            // An explicit id list, or the single id wrapped into one, is narrowed to POIs shown on
            // the map, and poiIds is rebuilt from what survived.
            if (poiIds != null && !getIntent().getBooleanExtra("my_points_key", false)) {
                List<PoiItem> loadedPois = filterTaggedPois(AppData.getInstance().getPOIs(poiIds));
                filteredPois = (ArrayList) loadedPois;
                poiIds = (ArrayList) poiIdsOf(loadedPois);
                pois = filteredPois;
            } else {

                // Without an explicit list, filteredPois holds every map-visible POI. My-points
                // mode starts with no regular POIs, so only favorites appear.
                List<PoiItem> allPois = filterTaggedPois(AppData.getInstance().getPOIs(true));
                filteredPois = (ArrayList) allPois;
                poiIds = (ArrayList) poiIdsOf(allPois);
                if (getIntent().getBooleanExtra("my_points_key", false)) {
                    pois = new ArrayList<>();
                } else {
                    // The default tag index is narrowed to the visible POI ids, and pois becomes
                    // the POIs it still lists.
                    PoiTagIndex tagIndex = PoiUtils.getDefaultTagIndex();
                    tagIndex.filterByPoiIds(new HashSet<>(poiIds));
                    pois = AppData.getInstance().getPOIs(new ArrayList<>(tagIndex.getAllPoiIds()));
                }

            }

            // A node id list overrides the choices above: each found document is wrapped as a
            // PoiItem and becomes both filteredPois and pois.
            if(nodeIds != null){
                ArrayList<PoiItem> filteredPois = new ArrayList<>();
                ArrayList<ILabelledImage> inner = GlobalSearchHelper.getFromDbsByIds(nodeIds);
                for (ILabelledImage object : inner) {
                    PoiItem poi = new PoiItem((NodeDocWrapper) object);
                    filteredPois.add(poi);
                }

                this.filteredPois = filteredPois;
                this.poiIds = (ArrayList) poiIdsOf(filteredPois);
                pois = this.filteredPois;

            }
        }

        // For partial maps, clustering is turned on when web POIs are present and fewer than 50
        // other POIs are, e.g. 3 web and 20 others cluster, while 3 web and 60 others do not.
        // webPoiCount counts the POIs that are not web POIs.
        if (!loadFullMap) {

            int webPoiCount = 0;

            boolean specialPoisExist = false;

            for (PoiItem poi : pois) {
                if (GuideUtils.isWebPoi(poi)) {
                    specialPoisExist = true;
                } else {
                    ++webPoiCount;
                }
            }

            // If there are special POIs but not so many generic ones, enable clustering
            if (specialPoisExist && webPoiCount < 50)
            {
                clusteringEnabled = true;
            }
        }

        /*
        Init listeners
         */

        filterView.setFilterResultReadyListener(new FilterResultReadyListener() {
            // Filter results replace the markers through showPois.
            @Override
            public void publishResultToMap(List<PoiItem> filterResults) {
                showPois(filterResults);
            }
        });

        // When either favorites control exists, the favorites mode is applied without redrawing
        // and the bottom layout toggles it. Only when both are absent does the else branch show
        // POIs or restore the cached filter right away.
        if (this.favoritesButton != null || this.bottomFavoritesLayout != null) {
            if(this.favoritesButton != null)
                this.favoritesButton.setVisibility(View.GONE); // Hide button, show text instead;

            if (this.bottomFavoritesLayout != null) {

                if(AppData.getInstance().isFavoritesMode()){
                    enableFavoritesMode(false);
                }else{
                    exitFavoritesMode(false);
                }

                this.bottomFavoritesLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The alpha animation runs only below Android M.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) v.startAnimation(alphaAnimation);
                        // A selection outside filteredPois is dropped before the mode toggles, so
                        // no stale selected icon stays behind.
                        Marker marker = selectedMarker;
                        if (marker != null) {
                            if (!filteredPois.contains(marker.getRelatedObject())) {
                                AppData.getInstance().setSelectedPoiId(null);
                                selectMarker(null);
                            }
                        }

                        if (!AppData.getInstance().isFavoritesMode()) {
                            enableFavoritesMode(true);
                        }else{
                            exitFavoritesMode(true);
                        }
                    }
                });
            }
        } else {
            if (getIntent().getStringArrayListExtra("poiList") != null
                    || getIntent().getStringExtra("poiId") != null) {
                showPois(this.pois);
            } else {
                HashSet<PoiTagIndex> startTags = new HashSet<>();
                startTags.add(PoiUtils.getDefaultTagIndex());
                filterView.restoreFromCache(this.poiIds, startTags);
            }
        }

        // Restores route setting mode after a restart. With no saved end point the mode restarts
        // with its hint. With a saved end point and no pending position selector, routeEndPending
        // makes placeMarkers recreate the end pin and calculateRouteTo draws the path again.
        if (this.calcRouteButton != null && this.bottomCalcRouteLayout != null) {
            this.calcRouteButton.setVisibility(View.GONE); // Hide button, show text instead;

            if (AppData.getInstance().isSettingRoute()) {
                if(selectedPosition == null) {
                    startRouteCalculation(true);
                }else{
                    // These two results are discarded; the position selector is read again in the
                    // condition below.
                    AppData.getInstance().getPositionSelector();
                    AppData.getInstance().getDistancePoi();
                    if(AppData.getInstance().getPositionSelector() == null) {
                        routeEndPending = new AtomicBoolean(true);
                        distancePoiNotificationView.refresh();
                        startRouteCalculation(false);
                        calculateRouteTo(selectedPosition, true);
                    }
                }
            } else {
                stopRouteCalculation();
            }

            // The bottom route control toggles route setting mode on and off.
            this.bottomCalcRouteLayout.setOnClickListener(v -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) v.startAnimation(alphaAnimation);
                if (!AppData.getInstance().isSettingRoute()) {
                    startRouteCalculation(true);
                } else {
                    stopRouteCalculation();
                }
            });
        }

        ArrayList<String> poiListExtra = getIntent().getStringArrayListExtra("poiList");
        String poiIdExtra = getIntent().getStringExtra("poiId");

        // Markers are first placed in one of three ways. With no explicit POIs the cached filter
        // decides. For a node with more than 200 POIs not loaded before, markers are built on the
        // background thread once; for example, 250 POIs go async the first time and synchronously
        // on the next visit. Every other case draws synchronously.
        if (nodeIds == null && poiListExtra == null && poiIdExtra == null) {
            HashSet<PoiTagIndex> startTags = new HashSet<>();
            startTags.add(PoiUtils.getDefaultTagIndex());
            filterView.restoreFromCache(this.poiIds, startTags);
            filterApplied = true;
        } else if (currentLanguage != null && !AppData.getInstance().getLoadedNodesAsAsync().contains(currentLanguage) && pois.size() > 200) {
            AppData.getInstance().getLoadedNodesAsAsync().add(currentLanguage);
            updateMarkersAsync();
        } else {
            showPois(pois);
        }

        // On the full map, the title lists the names of the selected tags' dictionary nodes joined
        // by ", ", and replaces any title found above.
        if (loadFullMap) {
            Iterator<PoiTagIndex> iterator = AppData.getInstance().getSelectedTags().iterator();

            activityTitle = "";

            while (iterator.hasNext()) {
                TagIndex t = iterator.next();
                if (activityTitle.isEmpty())
                    activityTitle = AppData.getInstance().getNodeById(t.getDictionaryNodeId()).getName();
                else
                    activityTitle += ", " + AppData.getInstance().getNodeById(t.getDictionaryNodeId()).getName();
            }
        }

        this.isRecording = false;
        AppData.getInstance().setShowPlay(false);
        boolean isHotelNode = false;
        try{
            // An owner type of "HTL" marks the current node as a hotel; any exception leaves it
            // false.
            isHotelNode = currentNode != null && currentNode.getOwnerType() != null && currentNode.getOwnerType().equals("HTL");
        }catch(Exception e){

        }
        // Playback is offered only for the hotel location or a hotel node, and only when the POI
        // with id "poi" has audio files.
        if( (poiSingleId!= null && poiSingleId.equals("hotel_location")) || isHotelNode ) {
            PoiItem poi = AppData.getInstance().getPoiById("poi");
            if(poi != null && ! poi.getAudioFiles().isEmpty()){
                isRecording = true;
                AppData.getInstance().setShowPlay(true);
            }
        }


        /*
        Services menu
         */

        if(savedInstanceState == null) {
            // The services list is created on first launch only when a non-empty services cache
            // file exists or the network is usable. After a restart the retained fragment, tagged
            // "777", is found and pointed at this activity.
            String path = AppState.getStoragePath() + File.separator + "servicesCache.json";
            File cacheFile = new File(path);

            if(cacheFile.exists() && cacheFile.length() != 0 || AppState.isConnectionUsable()) {
                ServicesListFragment fragment = new ServicesListFragment();
                this.serviceListFragment = fragment;
                fragment.activity = this;
                fragment.setRetainInstance(true);
                serviceListFragment.cacheFile = cacheFile;
                FragmentManager transaction = getSupportFragmentManager();
                FragmentTransaction ft = transaction.beginTransaction();
                ft.add(R.id.serviceListContainer, serviceListFragment, "777");
                ft.commit();
            }else{
                isHotelOwnerCacheMissing = false;
            }
        }else{
            try {
                serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception e) {
                Logger2.error("FastMapActivity", "Exception!!!", e);
            }
        }

        // loadedAllPois records whether the full map was loaded.
        this.loadedAllPois = loadFullMap;

        this.setupToolbar(activityTitle);

        AppData.getInstance().setCachingFinishedListener(new FastMapEventListener(this));

        /*
        If target POI has been specified - move map viewport to it
        Otherwise - fit nearby POIs into the viewport
         */

        if(poiSingleId!=null || getIntent() == null || getIntent().getExtras() == null || getIntent().getExtras().getBoolean("zoomToPoi", true)) {

            // The target POI is checked against the bounding box of the destination's first map
            // area. When it lies outside that area and the network is not usable, the map centres
            // on it at zoom 4 instead of fitting nearby points.
            GeoPoint2 targetPoi = AppData.getInstance().getPoiById(poiSingleId);
            boolean isTargetPointInDestination = false;
            if (targetPoi != null && AppData.getInstance().getDestination() != null) {
                List<MapArea> mapAreas = AppData.getInstance().getDestination().getMaps();

                if (mapAreas != null && mapAreas.size() > 0 && mapAreas.get(0) != null) {
                    com.cyrotia.mtg.model.mobile.BoundingBox bb = mapAreas.get(0).getBoundingBox();

                    isTargetPointInDestination = (new BoundingBox(bb)).contains(targetPoi.latLng);
                }
            }

            if(targetPoi != null && !AppState.isConnectionUsable() && !isTargetPointInDestination) {
                mapView.setZoom(4.0f);
                mapView.setMapCenter(targetPoi.latLng);

                mapView.invalidate();
            }else {
                LatLng mapCenter = mapView.getMapCenter();

                if (mapCenter == null || mapCenter.getLat() == 0.0 && mapCenter.getLng() == 0.0) {
                    // Previous position unknown - use the default center
                    mapCenter = RouteMapFragment.getDefaultCenter();
                }

                // The fit box gathers map-visible POIs within range of the current centre (or the
                // default centre when unknown), then the last location or else the base point, and
                // finally the single target POI whatever its distance.
                ArrayList<LatLng> boundingBoxPoints = new ArrayList<LatLng>();

                for (PoiItem poi : pois) {
                    if (poi.isShowOnMap() && isWithinRange(poi.latLng, mapCenter)) {
                        boundingBoxPoints.add(poi.latLng);
                    }
                }
                // Add user location
                if (AppState.instance.getLastLocation() != null) {
                    if (isWithinRange(AppState.instance.getLastLocation(), mapCenter)) {
                        boundingBoxPoints.add(AppState.instance.getLastLocation());
                    }

                } else if (FavoritesHelper.getDistancePoi() != null) {
                    if (isWithinRange(FavoritesHelper.getDistancePoi().latLng, mapCenter)) {
                        boundingBoxPoints.add(FavoritesHelper.getDistancePoi().latLng);
                    }
                }

                if (poiSingleId != null) {
                    PoiItem singlePoi = AppData.getInstance().getPoiById(poiSingleId);
                    if (singlePoi != null && singlePoi.isShowOnMap()) {
                        boundingBoxPoints.add(singlePoi.latLng);
                    }
                }

                fitMapToPoints(boundingBoxPoints);
            }
        }

        // After a start from a link, the stored centre and a positive stored zoom are restored.
        // The flag is then cleared and the stored coordinates are reset to -1, so this runs once.
        if(AppPreferences.instance.getStringPreference("startedFromLink")!= null){
            LatLng previousMapCenter = mapView.getMapCenter();

            if (previousMapCenter == null || previousMapCenter.getLat() == 0.0 && previousMapCenter.getLng() == 0.0) {
                // Previous position unknown - use the default center
                previousMapCenter = RouteMapFragment.getDefaultCenter();
            }
            mapView.setMapCenter(previousMapCenter);

            int storedZoom = AppPreferences.instance.prefs.getInt("stored_zoom", -1);
            if(storedZoom >0)
                mapView.setZoom(storedZoom);

            AppPreferences.instance.setString("startedFromLink", null);
            AppPreferences.instance.setStoredLatitude(-1.0f);
            AppPreferences.instance.setStoredLongitude(-1.0f);
        }
        /*
        Apply listeners
         */

        mapView.setMapViewListener(new MapViewListener() {
            // Any user pan or rotation leaves follow mode by switching tracking to NONE on the UI
            // thread.
            @Override
            public final void onMapMove(MapControl mapControl) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        updateTrackingMode(FastMapActivity.this, TrackingMode.NONE);
                    }
                });
            }

            @Override
            public final void onMapRotate(MapControl mapControl, float newRotation) {
                // The compass view turns with the map's current rotation.
                compassView.setRotation(mapView.getMapRotation());
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        updateTrackingMode(FastMapActivity.this, TrackingMode.NONE);
                    }
                });
            }

            // Marker taps are handled in this order of precedence: ignored while the transport
            // panel is open, then handed to a pending position selector, then a route point opens
            // its edit menu, then a POI runs route, transport or detail handling. Any other marker
            // zooms in.
            @Override
            public final void onTapMarker(MapControl mapControl, Marker marker) {
                poiPictureView.hide();
                hideCalcRouteTip();
                editPanel.clearEditedPoint();

                if(transportSettingsView.getVisibility() == View.VISIBLE){
                    return;
                }

                // A position selector is a one-shot consumer set by the add button or "change
                // location"; it receives the marker's point and the marker itself.
                MarkerFilter f = AppData.getInstance().getPositionSelector();
                if(f !=null ){
                    f.accept(marker.getPoint(), marker);
                    return;
                }
                if (marker != null && (marker.getRelatedObject() instanceof Point)) {
                    Point routePoint = (Point) marker.getRelatedObject();
                    mapControl.setMapCenter(new LatLng(routePoint.getLat().doubleValue(), routePoint.getLng().doubleValue()));

                    editPanel.hideMenu();
                    editPanel.setEditMode(false);
                    editPanel.clearMenuItems();
                    // The menu offers only the moves routeEditorPanel allows for this point,
                    // alongside change location, rename and delete.
                    editPanel.addMenuItem(R.drawable.ic_fav_move_point_wrapper, R.string.menu_change_location, new FastMapAddRouteClickListener(FastMapActivity.this, routePoint));

                    if(routeEditorPanel.canMoveLater(routePoint)){
                        editPanel.addMenuItem(R.drawable.ic_fav_forvard_wrapper, R.string.menu_move_forward, new FastMapPointDeleteClickListener(FastMapActivity.this, routePoint));
                    }
                    if(routeEditorPanel.canMoveEarlier(routePoint)){
                        editPanel.addMenuItem(R.drawable.ic_fav_back_wrapper, R.string.menu_move_back, new FastMapPointEditClickListener(FastMapActivity.this, routePoint));
                    }

                    editPanel.addMenuItem(R.drawable.ic_fav_edit_point_wrapper, R.string.menu_rename, new FastMapEditModeClickListener(FastMapActivity.this, routePoint));
                    editPanel.addMenuItem(R.drawable.ic_fav_remove_point_wrapper, R.string.menu_delete, new RemovePointClickListener(FastMapActivity.this, routePoint));
                    editPanel.showRoutePoint(routePoint);

                    selectMarker(marker);
                    return;

                }
                if (marker != null && (marker.getRelatedObject() instanceof PoiItem)) {

                    // While route setting mode is on, calculateRouteTo consumes the tap by
                    // starting a route to the marker.
                    boolean rflag = calculateRouteTo(marker.getPoint(), false);
                    if(rflag){
                        return;
                    }

                    // Transport point selection runs three cases. The first tap sets the start and
                    // asks for the end. After a start-point edit request, the tap replaces the
                    // start and either reopens the panel (no end yet) or recalculates. Otherwise a
                    // tap sets the end when none exists or one was requested, then calculates.
                    if(AppData.getInstance().isSettingTransport() ){

                        LatLng latLng = marker.getPoint();
                        // The old start marker comes off first because createTransportMarker adds
                        // the new marker to the map itself.
                        if(AppData.getInstance().getTransportStartPoint() == null){
                            AppData.getInstance().setTransportStartPoint(latLng);
                            mapView.removeMarker(AppData.getInstance().getTransportStartMarker());
                            AppData.getInstance().setTransportStartMarker(createTransportMarker(latLng.getLat(), latLng.getLng(), false));

                            showCalcRouteTip(R.string.transport_end_point_tip);
                        }else {
                            if(awaitingStartPoint){
                                mapView.removeMarker(AppData.getInstance().getTransportStartMarker());
                                AppData.getInstance().setTransportStartMarker(createTransportMarker(latLng.getLat(), latLng.getLng(), false));

                                AppData.getInstance().setTransportStartPoint(latLng);

                                if(AppData.getInstance().getTransportEndPoint() == null){
                                    transportSettingsView.show();
                                }else{
                                    calculateTransportRoute();
                                }
                                awaitingStartPoint = false;
                                return;
                            }
                            // With both points set and no edit requested, the tap changes nothing
                            // but is still consumed.
                            if(AppData.getInstance().getTransportEndPoint() == null || awaitingEndPoint){
                                AppData.getInstance().setTransportEndPoint(latLng);
                                mapView.removeMarker(AppData.getInstance().getTransportEndMarker());

                                AppData.getInstance().setTransportEndMarker(createTransportMarker(latLng.getLat(), latLng.getLng(), false));

                                calculateTransportRoute();

                                awaitingEndPoint = false;
                            }
                        }

                        return;
                    }

                    // The hotel location marker opens the hotel services screen instead of POI
                    // details.
                    if (((PoiItem) marker.getRelatedObject()).getId().equals("hotel_location")){
                        Intent intent = new Intent(FastMapActivity.this, HotelInfoServicesActivity.class);
                        FastMapActivity.this.startActivity(intent);
                        return;
                    }

                    selectMarker(marker);

                    PoiItem poiItem = (PoiItem) marker.getRelatedObject();

                    // User favorites open their edit menu. Other POIs open a detail screen picked
                    // by view type: node pages for non-user node POIs, the business page, the
                    // picture overlay for pictures with photos or any user-defined POI, the
                    // offline HTML page for web POIs when the network is usable, and the general
                    // POI page otherwise.
                    if (FavoritesHelper.isUserFavorite(poiItem.getId())) {
                        showFavoritePoiMenu(poiItem);
                    } else {
                        HashMap<String, Object> extMap = new HashMap<String, Object>();
                        extMap.put("activityTitle", poiItem.getTitle());

                        PoiViewType viewType = poiItem.getViewType();
                        boolean userDefined = poiItem.isUserDefined();
                        String cls;

                        if (!userDefined && viewType != null && viewType.equals(PoiViewType.node)) {
                            extMap.put("nodeId", poiItem.getId());
                            cls = ".hotels.HotelInfoInformationActivity";
                        } else {

                            extMap.put("poiId", poiItem.getId());

                            if (!userDefined && viewType != null && viewType.equals(PoiViewType.business)) {

                                cls = ".hotels.HotelInfoPOIBusinessActivity";

                            } else {
                                List<PhotoUrls> photoSets = poiItem.getPhotoSets();
                                if (userDefined || viewType != null && photoSets != null && !photoSets.isEmpty()
                                        && viewType.equals(PoiViewType.picture)) {
                                    showPoiPicture(poiItem);
                                    return;
                                }
                                if (viewType != null && viewType.equals(PoiViewType.web)) {
                                    poiPictureView.hide();

                                    if (!AppState.isConnectionUsable()) {
                                        showToast(getString(R.string.network_unavailable));
                                        return;
                                    }

                                    cls = ".hotels.HotelInfoPOIHtmlOfflineActivity";
                                } else {
                                    poiPictureView.hide();

                                    cls = ".hotels.HotelInfoPOIActivity";
                                }
                            }
                        }

                        // cls names the screen relative to this package for openActivityNode, and
                        // extMap carries the title and the node or POI id.
                        openActivityNode(cls, extMap);
                    }
                    return;
                }

                // A tap on a marker with no related POI or route point zooms in.
                mapControl.zoomIn();
            }

            @Override
            public final void onShowMarker(MapControl mapControl, Marker marker) {

            }

            @Override
            public final void onHidemarker(MapControl mapControl, Marker marker) {

            }

            @Override
            public final void onLongPressMarker(MapControl mapControl, Marker marker) {

            }

            // Map taps follow the same precedence as marker taps, without the POI and route-point
            // branches; the plain tap point is used and a tap that nothing consumes zooms in.
            @Override
            public final void onTapMap(MapControl mapControl, LatLng point) {
                poiPictureView.hide();
                hideCalcRouteTip();
                if(transportSettingsView.getVisibility() == View.VISIBLE){
                    return;
                }

                MarkerFilter f = AppData.getInstance().getPositionSelector();
                if( f !=null ){
                    f.accept(point, null);
                    return;
                }

                // In route setting mode the tapped spot becomes the route end.
                boolean rflag = calculateRouteTo(point, false);
                if(rflag){
                    return;
                }

                if(AppData.getInstance().isSettingTransport() ){

                    if(AppData.getInstance().getTransportStartPoint() == null){
                        AppData.getInstance().setTransportStartPoint(point);
                        mapView.removeMarker(AppData.getInstance().getTransportStartMarker());
                        AppData.getInstance().setTransportStartMarker(createTransportMarker(point.getLat(), point.getLng(), false));
                        showCalcRouteTip(R.string.transport_end_point_tip);
                    }else {
                        if(awaitingStartPoint){
                            mapView.removeMarker(AppData.getInstance().getTransportStartMarker());
                            AppData.getInstance().setTransportStartMarker(createTransportMarker(point.getLat(), point.getLng(), false));

                            AppData.getInstance().setTransportStartPoint(point);

                            if(AppData.getInstance().getTransportEndPoint() == null){
                                transportSettingsView.show();
                            }else{
                                calculateTransportRoute();
                            }
                            awaitingStartPoint = false;
                            return;
                        }
                        if(AppData.getInstance().getTransportEndPoint() == null || awaitingEndPoint){
                            AppData.getInstance().setTransportEndPoint(point);
                            mapView.removeMarker(AppData.getInstance().getTransportEndMarker());

                            AppData.getInstance().setTransportEndMarker(createTransportMarker(point.getLat(), point.getLng(), false));

                            calculateTransportRoute();

                            awaitingEndPoint = false;
                        }
                    }
                    return;
                }

                mapControl.zoomIn();
            }

            @Override
            public final void onLongPressMap(MapControl mapControl, LatLng point) {
                poiPictureView.hide();
            }
        });

        // Each zoom press animates the button before zooming the map one step.
        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                v.startAnimation(alphaAnimation);
                mapView.zoomIn();
                mapView.getZoomLevel();
            }
        });

        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                v.startAnimation(alphaAnimation);
                mapView.zoomOut();
                mapView.getZoomLevel();
            }

        });

        if(followMeButton != null) {

            followMeButton.setCompoundDrawables(null, getResources().getDrawable(R.drawable.ic_toolbar_gps_follow), null, null);
            followMeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    v.startAnimation(alphaAnimation);

                    // When no tracked location exists, the last known fix is fetched. Follow mode
                    // turns on only when the user lies strictly inside the first map area's
                    // bounding box; otherwise a toast says they are outside the city, or asks them
                    // to pick a city when no destination is set.
                    LatLng userPosition = AppState.instance.getLastLocation();

                    if (userPosition == null)
                        userPosition = AppState.instance.fetchLastKnownLocation();
                    if(userPosition==null)
                        showToast(getResources().getString(R.string.gps_off_title));
                    else if(AppData.getInstance().getDestination() != null) {
                        List<MapArea> mapAreas = AppData.getInstance().getDestination().getMaps();
                        if(mapAreas!= null && mapAreas.size()>0 && mapAreas.get(0) != null){
                            double latitude = userPosition.getLat();
                            double longitude = userPosition.getLng();

                            com.cyrotia.mtg.model.mobile.BoundingBox bb = mapAreas.get(0).getBoundingBox();

                            if(   longitude < bb.getEast() && longitude > bb.getWest()
                                    && latitude < bb.getNorth() && latitude > bb.getSouth()){
                                // A null mode makes updateTrackingMode step to the next tracking
                                // mode.
                                updateTrackingMode(FastMapActivity.this, null);
                                return ;
                            }
                        }

                        showToast( getResources().getString(R.string.you_are_outside_city) );
                    }else{
                        showToast( getResources().getString(R.string.select_city) );
                    }
                }
            });
        }


        // The compass resets the map to north-up.
        compassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                mapView.setMapRotation(0.0f);
            }
        });


        updateFollowMeButton();

        routesButton.setVisibility(View.GONE);


        this.bottomRoutesLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) v.startAnimation(alphaAnimation);
                toggleRouteList();
            }
        });

        View crowdButtonView = (Button) findViewById(R.id.toolbar_button_crowds);
        if (crowdButtonView != null)
            crowdButtonView.setVisibility(View.GONE);

        // The transport mode is restored from AppData. The button needs either a usable network or
        // a loaded offline graph; without both, a centred tip shows for 2000 ms.
        if (transportButton != null) {
            if(AppData.getInstance().isSettingTransport()){
                startTransportSelection(false);
            }else{
                stopTransportSelection();
            }

            transportButton.setOnClickListener(v -> {
                v.startAnimation(alphaAnimation);

                if(!AppState.isConnectionUsable() && !GraphHopperHelper.getInstance().isReady()){
                    showCustomToast(getString(R.string.graph_preparing_tip), Gravity.CENTER, 2000);
                    return ;
                }

                if (!AppData.getInstance().isSettingTransport()) {
                    startTransportSelection(true);
                } else {
                    stopTransportSelection();
                }
            });
        }

        // Reopens whichever transport view was open before a restart: the point menu, the
        // itinerary, or the details panel.
        if (AppData.getInstance().getTransportMenuType() != -1) {
            showTransportMenu(AppData.getInstance().getTransportMenuType());
        }else if(AppData.getInstance().isTransportRouteOpen()){
            transportSettingsView.show();
            transportSettingsView.showItinerary(AppData.getInstance().getCurrentItinerary());
        }else if(AppData.getInstance().isTransportDetailsOpen()){
            transportSettingsView.show();
        }

        mapView.getZoomLevel();
        AppPreferences.instance.prefs.getBoolean("allow_user_journal", true);

        // Toolbar buttons react on touch through dedicated listeners, and the help button itself
        // is hidden in favour of the bottom help layout.
        this.homeButton.setOnTouchListener(new FastMapHomeTouchListener(this));
        this.localJournalButton.setOnTouchListener(new FastMapSearchTouchListener(this));
        this.settingsButton.setOnTouchListener(new FastMapMenuTouchListener(this));
        this.helpButton.setVisibility(View.GONE);
        this.bottomToolbarHelpLayout.setOnTouchListener(new FastMapAnimTouchListener(this));

        if (searchButton != null)
            this.searchButton.setOnTouchListener(new FastMapTouchListener(this));

        this.listButton.setOnTouchListener(new FastMapGridTouchListener(this));

        // Loaded after all listeners exist, so results from GraphHopperHelper can update the
        // buttons initialised above.
        initGraphHopper();

        // The popup's single item shows a checked or unchecked box for the current speech
        // preference.
        if( AppPreferences.instance.isSpeechAlways())
            hotelsPopupMenu.addStringItem(1, R.string.notify_poi, R.drawable.box_checked_128_white, 40, 40, R.color.color_blue_popup_menu_transparent_2);
        else
            hotelsPopupMenu.addStringItem(1, R.string.notify_poi, R.drawable.box_unchecked_128_white, 40, 40, R.color.color_blue_popup_menu_transparent_2);

        // Clicking the item flips the preference and swaps the icon to match the new value. The
        // adapter is reset on the grid so the icon redraws.
        hotelsPopupMenu.itemClickListener = (item, view) -> {
            final boolean speakAlways = AppPreferences.instance.isSpeechAlways();
            AppPreferences.instance.setSpeechAlways(!speakAlways);
            if (speakAlways){
                hotelsPopupMenu.setItemIcon(1, R.drawable.box_unchecked_128_white);
            }else
                hotelsPopupMenu.setItemIcon(1, R.drawable.box_checked_128_white);

            hotelsPopupMenu.adapter.notifyDataSetChanged();
            hotelsPopupMenu.gridView.setAdapter(hotelsPopupMenu.adapter);

            return true;
        };

        if(addFavoriteButton != null){
            addFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The add button toggles a one-shot position selector. Pressing it again while
                    // active cancels the selector, restores the add icon and removes the green
                    // route area.
                    if(addFavoriteButton.isActivated()){
                        AppData.getInstance().setPositionSelector(null);
                        addFavoriteButton.setActivated(false);
                        addFavoriteButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_add_wrapper));
                        refreshRouteArea(FastMapActivity.this);
                    }else{
                        addFavoriteButton.setActivated(true);
                        addFavoriteButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_close_wrapper));

                        // With no route being edited, or an empty one, a tip asks for a point; an
                        // empty route also shows the route area around the map centre. Otherwise
                        // the area is drawn around the route's first point.
                        UserRoute ar = AppData.getInstance().getEditedUserRoute();
                        if(ar == null || ar.getPoints().isEmpty()){
                            showDialogWithTimeout(3000L, getString(R.string.planning_tool_select_point_tip));
                            if(ar != null){
                                LatLng point = mapView.getMapCenter();
                                showRouteCalculationArea(point);
                            }

                        }else{
                            Point point = (Point) ar.getPoints().get(0);
                            LatLng startPoint = new LatLng(point.getLat().doubleValue(), point.getLng().doubleValue());
                            showRouteCalculationArea(startPoint);
                        }

                        // The selector cancels itself on first use. Without an edited route it
                        // creates a favorite POI at the point, saves it, opens its menu in rename
                        // mode and switches to favorites mode. With an edited route it appends the
                        // tapped POI (with its id) or the bare map point. A marker that is not a
                        // POI adds nothing.
                        AppData.getInstance().setPositionSelector(new MarkerFilter() {
                            @Override
                            public final boolean accept(LatLng point, Marker marker) {
                                AppData.getInstance().setPositionSelector(null);
                                addFavoriteButton.setActivated(false);
                                addFavoriteButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_add_wrapper));
                                refreshRouteArea(FastMapActivity.this);

                                if(AppData.getInstance().getEditedUserRoute() == null) {
                                    PoiItem poi = FavoritesHelper.createAGPoi(point.getLat(), point.getLng());
                                    FavoritesHelper.saveFavoritePoi(poi);
                                    AppData.getInstance().setEditedUserPoi(poi);
                                    showFavoritePoiMenu(poi);

                                    editPanel.setEditMode(true);
                                    showCustomToast(getString(R.string.point_name_tip), Gravity.TOP, Toast.LENGTH_LONG);
                                    selectedPoiId = poi.getId();
                                    enableFavoritesMode(true);
                                }else{
                                    if(marker!=null ){
                                        if ((marker.getRelatedObject() instanceof PoiItem)) {
                                            PoiItem item = (PoiItem) marker.getRelatedObject();
                                            routeEditorPanel.addPoint(item.latLng.getLat(), item.latLng.getLng(), item.getId());
                                        }else{
                                            return true;
                                        }
                                    }else{
                                        routeEditorPanel.addPoint(point.getLat(), point.getLng(), null);
                                    }

                                }
                                return true;
                            }
                        });

                    }
                }
            });
        }

        // The restored selected marker is reselected only for a plain POI that is not the hotel
        // location, with no position selector pending. calculateRouteTo is called here too, so in
        // route setting mode it starts a route to that marker and blocks the reselection.
        if(selectedMarker != null){
            boolean canSelectMarker = AppData.getInstance().getPositionSelector() == null;
            if (selectedMarker.getRelatedObject() instanceof Point)
                canSelectMarker = false;
            if (!(selectedMarker.getRelatedObject() instanceof PoiItem))
                canSelectMarker = false;
            if (calculateRouteTo(selectedMarker.getPoint(), false))
                canSelectMarker = false;
            if (selectedMarker.getRelatedObject() instanceof PoiItem
                    && ((PoiItem) selectedMarker.getRelatedObject()).getId().equals("hotel_location"))
                canSelectMarker = false;
            if(canSelectMarker){
                selectMarker(selectedMarker);
            }
        }

        initHelpHighlights();

        /*
        Show the map help once
         */
        if (!AppPreferences.instance.prefs.getBoolean("was_geo_map_help_shown", false)) {

            // The help tour runs once. The preference is written before the first tooltip shows,
            // and the tour is skipped when the map opened for user routes, user points or
            // my_plans.
            String startFor = getIntent().getStringExtra("backgroundNodeId");

            if (!getIntent().getBooleanExtra("my_routes_key", false)
                    && !getIntent().getBooleanExtra("my_points_key", false)
                    && (startFor == null || !startFor.equals("my_plans"))) {

                AppPreferences.instance.prefs.edit().putBoolean("was_geo_map_help_shown", true).commit();
                showHelpTooltip(0);
            }
        }
    }

    /**
     * Shows a tapped picture POI. A user-defined POI with text or audio opens the slideshow
     * screen. Otherwise the first photo fills a square-ish overlay sized to 75% of the screen's
     * shorter side, with tag icons beside or below the caption.
     */
    private void showPoiPicture(PoiItem poiItem) {
        PoiPictureView pictureView = poiPictureView;
        if (poiItem.isUserDefined() && (!poiItem.getTextFiles().isEmpty() || !poiItem.getAudioFiles().isEmpty())) {
            Intent intent = new Intent(pictureView.getContext(), SlideShowCommentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_IMAGEINDEX", 0);
            bundle.putBoolean("slideOpenedFromMap", true);
            ArrayList<String> ids = new ArrayList<>();
            ids.add(poiItem.getId());
            bundle.putStringArrayList("poiList", ids);
            intent.putExtras(bundle);
            pictureView.getContext().startActivity(intent);
            return;
        }
        // No photo, or a photo whose drawable cannot be loaded, leaves the overlay hidden.
        ArrayList<PhotoUrls> photos = (ArrayList) poiItem.getPhotoSets();
        if (photos.isEmpty()) {
            return;
        }
        PhotoUrls photo = photos.get(0);
        Drawable drawable;
        try {
            drawable = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(photo.mobileUrl);
            if (drawable == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        pictureView.pictureCard.setCardBackgroundColor(pictureView.getResources().getColor(R.color.color_blue));
        pictureView.setVisibility(View.VISIBLE);
        DisplayMetrics metrics = pictureView.getResources().getDisplayMetrics();
        float width = metrics.widthPixels;
        float height = metrics.heightPixels;
        float density = metrics.density;
        int pictureSize;
        // E.g. a 1080×1920 portrait screen gives pictureSize 810.
        if (height > width) {
            pictureSize = (int) (width * 0.75F);
        } else {
            pictureSize = (int) (height * 0.75F);
        }
        pictureView.pictureView.getLayoutParams().width = pictureSize;
        pictureView.pictureView.setImageDrawable(drawable);
        String title = poiItem.getTitle();
        if (title == null) {
            title = "";
        }
        if (poiItem.isUserDefined()) {
            // user-defined POI ids are creation timestamps
            long createdAt = Long.valueOf(poiItem.getId());
            // The pattern gives text such as "Mon, Mar 4, … 14:05" in the default locale.
            title = new SimpleDateFormat("E, MMM d, yyyy HH:mm", Locale.getDefault()).format(new Date(createdAt));
        }
        pictureView.captionView.setText(title);
        pictureView.captionView.setTextSize(15.0F);
        pictureView.firstIconPanel.setVisibility(View.GONE);
        pictureView.secondIconPanel.setVisibility(View.GONE);
        // User-defined POIs get no tag icons.
        if (poiItem.isUserDefined()) {
            return;
        }
        Paint paint = new Paint();
        paint.setTextSize(density * 15.0F);
        int titleWidth = (int) paint.measureText(title);
        pictureView.firstIconPanel.removeAllViews();
        pictureView.firstIconPanel.removeAllViewsInLayout();
        pictureView.secondIconPanel.removeAllViews();
        pictureView.secondIconPanel.removeAllViewsInLayout();
        pictureView.firstIconPanel.setVisibility(View.VISIBLE);
        // Icons are a twelfth of the picture with a sixth of that as margin, e.g. 810 gives 67 px
        // icons and 11 px margins. At most 10 tag icons are built.
        int iconSize = pictureSize / 12;
        int iconMargin = iconSize / 6;
        ArrayList<ILabelledImage> tags = GlobalSearchHelper.getFromDbsByIds(poiItem.poi.getTagKeys());
        ImageView[] views = new ImageView[10];
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
        params.leftMargin = iconMargin;
        params.bottomMargin = iconMargin;
        params.topMargin = iconMargin / 2;
        int count = 0;
        for (ILabelledImage image : tags) {
            if (count > 9) {
                break;
            }
            views[count] = new ImageView(pictureView.getContext());
            views[count].setImageDrawable(AppData.getInstance()
                    .getImageByName(image.getImg().replace("-mobile.", "-thumb."), views[count]));
            views[count].setTag(image.getName());
            views[count].setLayoutParams(params);
            views[count].setOnClickListener(new TagClickListener());
            count++;
        }
        // E.g. 5 icons at 67+11 take 390 px. With an 810 px picture they sit beside a title under
        // 390 px wide. Otherwise, since 390 is under 486 (60%), the caption is narrowed to
        // 810−390−30 = 390 and they still sit beside it. Wider icon rows go to the second panel
        // below.
        int iconsWidth = (iconSize + iconMargin) * count;
        // tag icons go beside the title when they fit, otherwise below it
        if (titleWidth + iconsWidth + 30 < pictureSize) {
            for (int i = 0; i < count; i++) {
                pictureView.firstIconPanel.addView(views[i]);
            }
            return;
        }
        if (iconsWidth < pictureSize * 0.6) {
            pictureView.captionView.getLayoutParams().width = pictureSize - iconsWidth - 30;
            for (int i = 0; i < count; i++) {
                pictureView.firstIconPanel.addView(views[i]);
            }
            return;
        }
        pictureView.firstIconPanel.setVisibility(View.GONE);
        pictureView.secondIconPanel.setVisibility(View.VISIBLE);
        for (int i = 0; i < count; i++) {
            pictureView.secondIconPanel.addView(views[i]);
        }
    }

    /**
     * True when the point lies closer than 15000, in the units HotelCacheUtil.haversineDistance
     * returns, to the centre; a null point is never in range.
     */
    public final boolean isWithinRange(LatLng point, LatLng center) {
        if (point == null) return false;
        double distance = HotelCacheUtil.haversineDistance(point.getLat(), point.getLng(), center.getLat(), center.getLng());
        double range = 15000;
        return distance < range;
    }

    /**
     * Zooms the map to contain every point; the zoom-change callback does nothing.
     */
    public final void fitMapToPoints(List<LatLng> points) {
        mapView.zoomToFit(points, new FloatCallback() {
            @Override
            public final void onValueChanged(float newZoomLevel) {
            }
        });
    }

    /**
     * Sets the tracking mode, or steps through modes when mode is null: NONE or unset goes to
     * FOLLOW, FOLLOW goes to FOLLOW_BEARING, and FOLLOW_BEARING goes back to FOLLOW. Any other
     * active mode is kept. The follow-me icon is then refreshed, and the map animates to the last
     * location over 1000 unless tracking is off.
     */
    public static void updateTrackingMode(FastMapActivity activity, TrackingMode mode) {
        Float bearing = null;
        TrackingMode previousMode = activity.mapView.getUserLocationTrackingMode();

        if(mode == null){
            boolean resolved = false;
            if(previousMode != null && previousMode != TrackingMode.NONE){
                // Switching from FOLLOW to FOLLOW_BEARING uses the negated AppState.instance.scale
                // as the bearing for the animation.
                mode = TrackingMode.FOLLOW_BEARING;

                if(previousMode != mode) {
                    resolved = true;
                    if(previousMode == TrackingMode.FOLLOW){
                        bearing = - AppState.instance.scale;
                    }else{
                        mode = previousMode;
                    }
                }
            }

            // Entering FOLLOW reuses the saved bearing when it is non-zero, and otherwise leaves
            // the bearing null.
            if(!resolved) {
                mode = TrackingMode.FOLLOW;
                if (AppData.getInstance().getSavedBearing() != 0)
                    bearing = AppData.getInstance().getSavedBearing();
            }
        }

        activity.mapView.setUserLocationTrackingMode(mode);

        activity.updateFollowMeButton();
        if(mode != TrackingMode.NONE && AppState.instance.getLastLocation() != null)
            activity.mapView.animateMapPosition(AppState.instance.getLastLocation(), bearing, 1000);
    }

    /**
     * Takes the green route-finding rectangle off the map; AppData keeps its reference.
     */
    public static void refreshRouteArea(FastMapActivity activity){
        activity.mapView.removePath(AppData.getInstance().getRouteCalculationArea());
        activity.mapView.invalidate();
    }

    /**
     * Callbacks are removed from the current handler before it is replaced, so a run queued
     * earlier on that handler is dropped. The map is cleared here because placeMarkers in async
     * mode does not clear it.
     */
    public final void updateMarkersAsync() {
        markerUpdateHandler.removeCallbacks(markerUpdateRunnable);
        markerUpdateHandler = new Handler(markerUpdateThread.getLooper());
        mapView.clearMarkers();
        markerUpdateHandler.post(markerUpdateRunnable);
    }

    /**
     * Builds one marker per map-visible POI and chooses its icon and clustering. It also restores
     * the route end pin and the route or selected-route markers. In sync mode it clears the map
     * and adds markers directly, then redraws transport overlays. In async mode, run on
     * markerUpdateThread, it collects everything and posts it to the main thread in one
     * FastMapMarkersRunnable.
     */
    public final void placeMarkers(List<PoiItem> poiToShow, boolean isForAsyncTask) {
        if(poiToShow == null) return;

        boolean hasSpecialPoi = false;
        for (PoiItem poiItem : poiToShow) {
            if(GuideUtils.isWebPoi(poiItem)){
                hasSpecialPoi = true;
                break;
            }
        }

        this.hasSpecialPoi = hasSpecialPoi;

        PoiItem userLocationPoi = AppData.getInstance().getDistancePoi();
        boolean removeFullMapMarkers = !isForAsyncTask;


        if (removeFullMapMarkers) {
            mapView.clearMarkers();
        }
        ArrayList<Marker> value = new ArrayList<>();

        List<PoiItem> listToProcess;

        // In favorites mode the favorites are merged in through a HashSet, so a POI in both sets
        // appears once and list order is not kept.
        if (!AppData.getInstance().isFavoritesMode())
            listToProcess = new ArrayList<>(poiToShow);
        else {
            Set<PoiItem> set = new HashSet<PoiItem>(poiToShow);
            set.addAll(FavoritesHelper.getFavoritePois().values());
            listToProcess = new ArrayList<>(set);
        }

        // The base point always gets a marker, even when filtered out.
        if (userLocationPoi != null && !listToProcess.contains(userLocationPoi)) {
            listToProcess.add(userLocationPoi);
        }

        // With a hotel configured, the hotel POI is added unless already present or its
        // coordinates are both within 0.0001 of zero. So (0.00005, 0.00003) counts as "no
        // location" and is skipped.
        if (AppPreferences.instance.getHotelId() != null) {
            /*
            Hotel POI
             */

            PoiItem hotelPoi = new PoiItem(AppData.getInstance().getHotelPoi());
            boolean containsCoord = false;

            try {
                double hotelLat = hotelPoi.latLng.getLat();
                double hotelLng = hotelPoi.latLng.getLng();
                containsCoord = !(Math.abs(hotelLat - 0d) < 0.0001 && Math.abs(hotelLng - 0d) < 0.0001);
            } catch (Exception ignored) {
            }
            if (!listToProcess.contains(hotelPoi))
            if (containsCoord) {
                listToProcess.add(hotelPoi);
            }
        }

        Map<String, PoiItem> favoritePoiMap = FavoritesHelper.getUserFavoritePois();

        Context ctx = AGApplication.context;

        for (PoiItem poi : listToProcess) {
            if (poi == null) continue;
            if (!poi.isShowOnMap()) continue;
            boolean isChosenRoutePoi = false;
            if (userLocationPoi != null) {
                isChosenRoutePoi = userLocationPoi.getId().equals(poi.getId());
            }

            // hasFavorite is true when the POI is in filteredPois. Favorites-mode icons are used
            // only for POIs outside that list, and only POIs in it may be clustered.
            boolean hasFavorite = filteredPois.contains(poi);

            Drawable d = null;
            boolean isPoiSelected = poi.getId().equals(selectedPoiId);

            // Icon choice, in order: the base point icon; a favorites icon for favorites-mode POIs
            // outside filteredPois (except the hotel); otherwise a provided sign when selected, or
            // a cached photo falling back to GuideUtils' drawable when not.
            if (isPoiSelected) {
                if (isChosenRoutePoi) {
                    d = ctx.getResources().getDrawable(R.drawable.ic_map_base_point_selected_wrapper, null);
                } else if (AppData.getInstance().isFavoritesMode() && !hasFavorite  && !poi.getId().equals("hotel_location")) {
                    d = ctx.getResources().getDrawable(R.drawable.favorites_48_selected, null);
                } else {
                    d = ResourceProvider.getInstance().provideDrawableSignForMarker(poi, this, 2, false, favoritePoiMap);
                }
            } else {
                if (isChosenRoutePoi) {
                    d = ctx.getResources().getDrawable(R.drawable.ic_map_base_point_wrapper, null);
                } else if (AppData.getInstance().isFavoritesMode() && !hasFavorite  && !poi.getId().equals("hotel_location")) {
                    d = ctx.getResources().getDrawable(R.drawable.favorites_48, null);
                } else {
                    d = AppData.getInstance().getPhotoFromCache(poi);
                    if(d == null)
                        d = GuideUtils.getPoiDrawable(this, poi, false, this.hasSpecialPoi);
                }
            }

            Marker newMarker = new Marker(poi.latLng);
            newMarker.setAnchor(new PointF(0.0f, 0.0f));
            newMarker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
            newMarker.setMarker(d);
            // With clustering enabled, only web POIs in filteredPois cluster. Otherwise any POI in
            // filteredPois does, except the base point and the hotel.
            boolean clusterablePoi = clusteringEnabled ? !isChosenRoutePoi && hasFavorite  && !poi.getId().equals("hotel_location") && GuideUtils.isWebPoi(poi):
                    !isChosenRoutePoi && hasFavorite && !poi.getId().equals("hotel_location");
            newMarker.setClusterable(clusterablePoi);
            newMarker.setRelatedObject(poi);
            // The marker for the selected POI becomes selectedMarker, so a later selectMarker can
            // restore its icon.
            if (isPoiSelected) {
                selectedMarker = newMarker;
            }

            if (isForAsyncTask) {
                value.add(newMarker);
            } else {
                mapView.addMarker(newMarker);
            }

        }
        // The end pin is recreated when a restore is pending, or while route setting mode has a
        // chosen end, a base point and no pending selector. This is needed because sync mode just
        // cleared the map.
        boolean isRoutePathModified = selectedPosition!=null && AppData.getInstance().isSettingRoute() && AppData.getInstance().getPositionSelector() == null && AppData.getInstance().getDistancePoi() != null;

        if (selectedPosition != null && routeEndPending.get() || isRoutePathModified) {
            routeEndPending = new AtomicBoolean(false);

            if(AppData.getInstance().getCalculatedRouteEndMarker() != null){
                mapView.removeMarker(AppData.getInstance().getCalculatedRouteEndMarker());
                AppData.getInstance().setCalculatedRouteEndMarker(null);
            }

            Marker marker = new Marker(selectedPosition);

            Drawable drawable = ctx.getResources().getDrawable(R.drawable.redpinshadowed, null);
            Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
            int markerSize = (int) getResources().getDimension(R.dimen.map_marker_selected_size);

            // Scaled to the selected-marker width, keeping aspect, e.g. a 100×150 pin at size 60
            // becomes 60×90.
            bmp = Bitmap.createScaledBitmap(bmp, markerSize,
                    bmp.getHeight() * markerSize / bmp.getWidth(), false);

            marker.setAnchor(new PointF(0.0f, 0.0f));
            marker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);

            marker.setMarker(new BitmapDrawable(getResources(), bmp));

            AppData.getInstance().setCalculatedRouteEndMarker(marker);

            if (isForAsyncTask) {
                value.add(marker);
            } else {
                mapView.addMarker(marker);
            }
        }

        UserRoute mappedUserRoute = AppData.getInstance().getEditedUserRoute();

        // Route markers come back with the POI markers: the editor's markers when a user route is
        // being edited, otherwise the stored start and end when a route id above zero is selected.
        if (isForAsyncTask) {
            // Markers are handed over to the main thread

            if(mappedUserRoute != null){
                /*
                Users route markers
                 */
                value.addAll(routeEditorPanel.getMarkers());
            }else if(AppData.getInstance().getSelectedRouteId() > 0){
                value.add(AppData.getInstance().getStartPoint());
                value.add(AppData.getInstance().getEndPoint());
            }

            Handler h = new Handler(Looper.getMainLooper());
            h.post(new FastMapMarkersRunnable(this, value));
        } else {

            if (mappedUserRoute != null) {
                for (Marker m :
                        routeEditorPanel.getMarkers()) {
                    mapView.addMarker(m);
                }
            } else if (AppData.getInstance().getSelectedRouteId() > 0) {
                mapView.addMarker(AppData.getInstance().getStartPoint());
                mapView.addMarker(AppData.getInstance().getEndPoint());
            }
        }

        // Only the sync path redraws transport overlays here, because clearMarkers took transport
        // markers off too.
        if(!isForAsyncTask) {

            showTransportOverlays();
            mapView.invalidate();
        }
    }

    /**
     * Restores route display on each start. The list opens for user routes when requested.
     * Otherwise the editor, the intent's key_route_id, or the stored selected route is shown. The
     * selected route is then handed to RouteController, and marked ads are refreshed now and on
     * each PendingResult.
     */
    @Override
    public final void onStart() {

        super.onStart();

        /*
        Set up required state for chosen route
         */

        if(routeListFragment != null) {

            // listClosed is forced true so toggleRouteList opens the list instead of closing it.
            if(getIntent().getBooleanExtra("my_routes_key", false)) {

                listClosed = true;
                toggleRouteList();
                routeListFragment.showUserRoutes(true);
            }else{
                closeRouteList();
            }

            UserRoute ar = AppData.getInstance().getEditedUserRoute();
            if(ar!=null){
                showRouteEditor(ar);
            }else{
                String routeId = null;
                if(getIntent().getIntExtra("key_route_id", -1) >=0){
                    routeId = "" + getIntent().getIntExtra("key_route_id", -1);
                    onViewTextChosen(null, routeId);
                }else if(AppData.getInstance().getSelectedRouteId() > 0) {
                    routeId = "" + AppData.getInstance().getSelectedRouteId();
                    onViewTextChosen(null, routeId);
                }

            }
        }

        View toolbar = toolbarView;
        if (toolbar != null) {
            // The toolbar gets 60 dp side padding on every start.
            toolbar.setPadding(dpToPx(60), dpToPx(0), dpToPx(60), 0);
        }
        RouteController.getInstance().startRoute(AppData.getInstance().getSelectedRoute());

        PoiRegistry.PoiQuery navigationInfo = RouteController.getInstance().getNavigationInfo();
        if (navigationInfo != null) {
            List<PoiItem> list = navigationInfo.getPois();
            AdsManager.getInstance().updateMarkedAds(list);
        }
        RouteController.getInstance().addListener(PendingResult.class, new Callback() {
            @Override
            public final void onEvent(Event3 event) {
                PendingResult result = (PendingResult) event;
                List<PoiItem> list = navigationInfo.getPois();
                AdsManager.getInstance().updateMarkedAds(list);
            }
        });
    }

    /**
     * Shows a tip string over the map until hideCalcRouteTip or a tap hides it.
     */
    public final void showCalcRouteTip(int textRes) {
        calcRouteTipText.setText(textRes);
        calcRouteTipText.setVisibility(View.VISIBLE);
    }

    /**
     * Opening reloads both route adapters and shows the non-user routes. The panel width is capped
     * at the smaller display dimension, e.g. 1080 px on a 1080×1920 screen.
     */
    public final void toggleRouteList() {
        if(this.listClosed) {
            this.listClosed = false;
            Fragment fragment = this.routeListFragment;
            if (fragment != null && fragment.getView()!= null) {
                this.routeListFragment.getView().setVisibility(View.VISIBLE);
                RouteListFragment listFragment = this.routeListFragment;
                listFragment.reload();
                listFragment.routesAdapter.notifyDataSetChanged();
                listFragment.userRoutesAdapter.notifyDataSetChanged();

                int minDimen = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);

                if( this.routeListFragment.getView().getLayoutParams().width>minDimen){
                    this.routeListFragment.getView().getLayoutParams().width=minDimen;
                }

                this.routeListFragment.showUserRoutes(false);
            }
            updateRoutesButton();

        } else {
            closeRouteList();
        }
    }

    /**
     * After pausing the map, configuration changes and leaving through closeMap (isBusy) return
     * early. Otherwise background music is toggled when it plays for a hotel and the "poi" POI has
     * audio.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if(mapView != null) mapView.onPause();
        super.onPause();
        if (isChangingConfigurations()) {
            return;
        }
        if (isBusy) {
            isBusy = false;
            return;
        }

        if (AppData.getInstance().isBackroundMusicPlaying() && PoiPlayer.instance.isPlaying() && AppPreferences.instance.hasHotel()
                && AppData.getInstance().getHotelInfo() != null && AppData.getInstance().isShowPlay()) {
            PoiItem poi = AppData.getInstance().getPoiById("poi");
            if(poi != null && ! poi.getAudioFiles().isEmpty())
                toggleBackgroundMusic();
        }
    }

    /**
     * Location updates restart with an interval argument of 5000L before the map view resumes.
     */
    @Override
    public final void onResume() {
        LocationTracker.instance.restartLocationUpdates(5000L);
        if(mapView!=null) mapView.onResume();

        super.onResume();
    }

    /**
     * Remembers this screen as "node:<id>" or "poionmap:<id>" for the next launch, resets the
     * stored coordinates to -1, and unregisters the connection listener added in initViews.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (currentLanguage != null) {
            AppPreferences.instance.setLastOpenedScreen("node:" + currentLanguage);
        }else if(selectedPoiId != null){
            AppPreferences.instance.setLastOpenedScreen("poionmap:" + selectedPoiId);
        }
        AppPreferences.instance.setStoredLatitude(-1.0f);
        AppPreferences.instance.setStoredLongitude(-1.0f);
        RouteController.getInstance().removeListener(ConnectionResult.class, connectionStateListener);
    }

    /**
     * The button reads "tours" while the list is closed and "cancel" while it is open. The
     * open-state icon padding is 1, 2 or 3 dp depending on bottomBarLayoutMode, e.g. mode 1 at
     * density 2.0 gives 4 px; a closed list has no padding.
     */
    public final void updateRoutesButton() {
        bottomRoutesText.setText(this.listClosed? R.string.map_tours: R.string.route_button_cancel);
        float scale = 1.0f;
        switch (bottomBarLayoutMode) {
            case 1:
                scale = 2.0f;
                break;
            case 2:
                scale = 3.0f;
                break;
        }

        int pad = (int) ((this.listClosed? 0.0f:scale) * displayMetrics.density);
        bottomRoutesIcon.setPadding(pad,pad,pad,0);
        bottomRoutesIcon.setImageDrawable(getResources().getDrawable(this.listClosed? R.drawable.tours:R.drawable.menu_close_icon));
    }

    /**
     * The icon reflects the current tracking mode: follow, follow with bearing, or plain GPS for
     * NONE or unset.
     */
    public final void updateFollowMeButton() {
        if(followMeButton == null) return;

        TrackingMode mode = mapView.getUserLocationTrackingMode();
        int image =  R.drawable.ic_toolbar_gps;
        if(mode == TrackingMode.FOLLOW){
            image =  R.drawable.ic_toolbar_gps_follow;
        }else if(mode == TrackingMode.FOLLOW_BEARING){
            image =  R.drawable.ic_toolbar_gps_bearing;
        }

        followMeButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(image), null, null);
        followMeButton.setText(R.string.my_position);
    }

    /**
     * Collects ids in list order; duplicates stay.
     */
    public final List<String> poiIdsOf(List<PoiItem> filteredPois) {
        ArrayList<String> result = new ArrayList<String>();
        for(PoiItem p: filteredPois){
            result.add(p.getId());
        }

        return result;
    }

    /**
     * The favorites mode and selected position go into the bundle. The selected marker goes into
     * AppData because a Marker is not stored in a Bundle here. initViews reads all three back.
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("isFavoritesMode", AppData.getInstance().isFavoritesMode());

        AppData.getInstance().setSelectedMarker(selectedMarker != null? selectedMarker : null);

        if(selectedPosition!=null){
            savedInstanceState.putDouble("selPosLat", selectedPosition.getLat());
            savedInstanceState.putDouble("selPosLng", selectedPosition.getLng());
        }
    }

    /**
     * Small icons mark intermediate transport points and selected route points; large ones mark
     * other route and transport points.
     */
    public final Drawable routePointDrawable(boolean small) {
        return getResources()
                .getDrawable(small? R.drawable.ic_route_point_small_wrapper: R.drawable.ic_route_point_wrapper);
    }

    /**
     * Swaps the selected-icon state from the current marker to nextMarker, which may be null to
     * clear the selection. The old marker gets the same normal icon placeMarkers would give it.
     * The new one gets a selected icon, and a POI also becomes the selected POI id in AppData.
     */
    public final void selectMarker(Marker nextMarker){
        if(selectedMarker != null){
            Drawable d;
            Object object = selectedMarker.getRelatedObject();

            if (object instanceof PoiItem) {
                if (AppData.getInstance().getDistancePoi() != null
                        && ((PoiItem) object).getId().equals(AppData.getInstance().getDistancePoi().getId())) {
                    d = getResources().getDrawable(R.drawable.ic_map_base_point_wrapper);

                    mapView.setMarkerIcon(selectedMarker, d);

                } else if (AppData.getInstance().isFavoritesMode() && !filteredPois.contains(object)
                        && !((PoiItem) object).getId().equals("hotel_location")) {
                    d = getResources()
                            .getDrawable(R.drawable.favorites_48);

                    mapView.setMarkerIcon(selectedMarker, d);

                } else {

                    d = AppData.getInstance().getPhotoFromCache((PoiItem) object);

                    if(d == null)
                        d = GuideUtils.getPoiDrawable(this, (PoiItem) object, false, hasSpecialPoi);

                    mapView.setMarkerIcon(selectedMarker, d);
                }

            }else if(object instanceof Point){
                d = routePointDrawable(false);
                mapView.setMarkerIcon(selectedMarker, d);
            } else {

                // Markers that are neither POIs nor route points fall back to the attractions
                // icon.
                d = getResources().getDrawable(R.drawable.attractions_48);

                mapView.setMarkerIcon(selectedMarker, d);
            }
        }

        selectedMarker = nextMarker;

        if (selectedMarker != null) {
            Drawable d;

            Object object = selectedMarker.getRelatedObject();

            if (object instanceof PoiItem) {
                PoiItem p = (PoiItem) selectedMarker.getRelatedObject();
                this.selectedPoiId = p.getId();
                AppData.getInstance().setSelectedPoiId(this.selectedPoiId);

                // The base point gets its own selected icon
                if (AppData.getInstance().getDistancePoi() != null
                        && ((PoiItem) object).getId().equals(AppData.getInstance().getDistancePoi().getId())) {
                    d = getResources().getDrawable(R.drawable.ic_map_base_point_selected_wrapper);

                    mapView.setMarkerIcon(selectedMarker, d);
                } else if (AppData.getInstance().isFavoritesMode() &&  !filteredPois.contains(p)
                        && !((PoiItem) object).getId().equals("hotel_location")) {

                    d = getResources().getDrawable(R.drawable.favorites_48_selected);

                    mapView.setMarkerIcon(selectedMarker, d);
                } else {

                    // When web POIs are present, POIs that have their own icons get the provided
                    // sign, while the rest get GuideUtils' highlighted drawable.
                    if(hasSpecialPoi){
                        List<String> poiWithIcons = PoiUtils.getPoiIdsWithIcons();
                        String dictionaryNodeId = p.getId();

                        if(poiWithIcons.contains(dictionaryNodeId)){
                            d = ResourceProvider.getInstance().provideDrawableSignForMarker(p, this, 2);
                        }else{
                            d = GuideUtils.getPoiDrawable(this, p, true, true);
                        }
                    }else {
                        d = ResourceProvider.getInstance().provideDrawableSignForMarker(p, this, 2);
                    }

                    mapView.setMarkerIcon(selectedMarker, d);
                }
            }else if(object instanceof Point){
                d = routePointDrawable(true);
                mapView.setMarkerIcon(selectedMarker, d);
            }

        }
        mapView.invalidate();

    }

    /**
     * Leaving favorites mode clears the selection except for the hotel location, hides the add
     * button and the point edit panel, and redraws the default POIs when asked.
     */
    public final void exitFavoritesMode(boolean updateUi) {
        AppData.getInstance().setFavoritesMode(false);

        if(this.selectedPoiId != null && !this.selectedPoiId.equals("hotel_location")) {
            this.selectedPoiId = null;
            AppData.getInstance().setSelectedPoiId(null);
        }

        bottomFavoritesIcon.setActivated(false);
        bottomFavoritesIcon.invalidate();
        addFavoriteButton.setVisibility(View.GONE);

        editPanel.clearEditedPoint();
        if(updateUi)
            showPois(pois);
    }

    /**
     * With no favorite POIs of either kind, a toast explains how to add them.
     */
    public final void enableFavoritesMode(boolean updateUi) {
        AppData.getInstance().setFavoritesMode(true);

        bottomFavoritesIcon.setActivated(true);
        bottomFavoritesIcon.invalidate();

        addFavoriteButton.setVisibility(View.VISIBLE);

        if(FavoritesHelper.getFavoritePoiIds().isEmpty() && FavoritesHelper.getUserFavoritePois().isEmpty()){
            showToast(getString(R.string.my_favorites_help));
        }

        if(updateUi)
            showPois(pois);
    }

    public final void hideCalcRouteTip() {
        this.calcRouteTipText.setVisibility(View.GONE);
    }

    /**
     * Keeps only the POIs that are shown on the map.
     */
    public final List<PoiItem> filterTaggedPois(List<PoiItem> pois) {

        List<PoiItem> matchingPois = new ArrayList<>();

        for (PoiItem itemParam : pois) {
            if (itemParam.isShowOnMap()) {
                matchingPois.add(itemParam);
            }
        }

        return matchingPois;
    }

    /**
     * Removes every transport drawing and point, resets flags, and sets the start time to 0 so the
     * next calculation picks a fresh one. The button text is set back to the transport title
     * before updateTransportButton runs, since that method only acts on that text.
     */
    public final void stopTransportSelection() {

        for(RoutePath routePath: AppData.getInstance().getTransportPaths()){
            mapView.removePath(routePath);
        }
        AppData.getInstance().getTransportPaths().clear();

        for(Marker marker: AppData.getInstance().getTransportMarkers()){
            mapView.removeMarker(marker);
        }

        AppData.getInstance().getTransportMarkers().clear();

        transportSettingsButton.setVisibility(View.GONE);

        AppData.getInstance().setSettingTransport(false);
        AppData.getInstance().setTransportStartPoint(null);
        AppData.getInstance().setTransportEndPoint(null);
        mapView.removeMarker(AppData.getInstance().getTransportStartMarker());
        AppData.getInstance().setTransportStartMarker(null);
        mapView.removeMarker(AppData.getInstance().getTransportEndMarker());
        AppData.getInstance().setTransportEndMarker(null);
        AppData.getInstance().resetTransportFlags();
        AppData.getInstance().setTransportStartTime(0L);
        pointEditButtonLayout.setVisibility(View.GONE);
        hideCalcRouteTip();
        transportButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_toolbar_transport_wrapper), null, null);
        transportButton.setText(R.string.transport_title);

        updateTransportButton();
        transportSettingsView.setPlan(null);
        mapView.invalidate();
    }

    /**
     * Stopping route calculation first clears every path, and a stored walking route is dropped as
     * well. With both transport points already set and nothing drawn, the plan is calculated again
     * straight away.
     */
    public final void startTransportSelection(boolean showTip) {
        stopRouteCalculation();

        if(AppData.getInstance().getCalculatedRoutePath() != null ){
            mapView.removePath(AppData.getInstance().getCalculatedRoutePath());
            AppData.getInstance().setCalculatedRoutePath(null);
        }

        transportSettingsButton.setVisibility(View.VISIBLE);

        AppData.getInstance().setSettingTransport(true);
        if(showTip && AppData.getInstance().getTransportStartPoint() == null){
            showCalcRouteTip(R.string.transport_start_point_tip);
        }

        transportButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_toolbar_close_large), null, null);
        // While the text reads "cancel", updateTransportButton returns early, so the button stays
        // enabled during selection.
        transportButton.setText(R.string.route_button_cancel);

        transportButton.setEnabled(true);
        transportButton.setAlpha(1f);
        mapView.invalidate();

        if(AppData.getInstance().getTransportStartPoint() !=null && AppData.getInstance().getTransportEndPoint() !=null){
            if(AppData.getInstance().getTransportPaths() == null || AppData.getInstance().getTransportPaths().isEmpty()){
                calculateTransportRoute();
            }
        }
    }

    /**
     * Clears the previous legs and asks for a new plan between AppData's transport start and end
     * points. Online it queries a routing service over HTTP; offline it uses GraphHopperHelper
     * when the graph is ready. The result is applied on the main thread only if transport
     * selection is still on.
     */
    public final void calculateTransportRoute() {
        AppData.getInstance().setCurrentLeg(null);

        hideCalcRouteTip();
        for(RoutePath routePath: AppData.getInstance().getTransportPaths()){
            mapView.removePath(routePath);
        }
        AppData.getInstance().getTransportPaths().clear();

        for(Marker marker: AppData.getInstance().getTransportMarkers()){
            mapView.removeMarker(marker);
        }
        AppData.getInstance().getTransportMarkers().clear();

        LatLng startPoint = AppData.getInstance().getTransportStartPoint();
        LatLng endPoint = AppData.getInstance().getTransportEndPoint();
        // Missing either point clears the plan panel and skips the request.
        if(startPoint == null || endPoint==null) {
            transportSettingsView.setPlan(null);
            return;
        }

        waitDialog = showWaitDialog(getString(R.string.wait_for_load));

        // The request runs on its own HandlerThread so network or graph work stays off the main
        // thread.
        HandlerThread thread = new HandlerThread("transportPathCalculatingTread");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public final void run() {

                // A start time of 0 means "not chosen"; the default is 15 minutes from now.
                if(AppData.getInstance().getTransportStartTime() ==0){
                    Calendar cTime = Calendar.getInstance();
                    Date date = new Date();
                    cTime.setTime(date);
                    cTime.add(Calendar.MINUTE, 15);
                    cTime.setTimeZone(TimeZone.getDefault());
                    AppData.getInstance().setTransportStartTimeUTC(cTime.getTimeInMillis());
                }

                Instant i = Instant.ofEpochMilli(AppData.getInstance().getTransportStartTime());
                // The departure time is formatted in UTC, e.g. 14:05:00 becomes the time part
                // "14:05:00.000Z".
                ZonedDateTime initialTime = i.atZone(ZoneId.of("UTC"));

                TransportGraph response = null;

                if (AppState.isConnectionUsable()) {

                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
                    DateTimeFormatter f2 = DateTimeFormatter.ofPattern("yyyy-MM-dd");

                    String formattedTime = initialTime.format(formatter);
                    String formattedDate = initialTime.format(f2);

                    int flags = AppData.getInstance().getTransportFlags();
                    String[] geolocation = {startPoint.getLat() + "," + startPoint.getLng(), endPoint.getLat() + "," + endPoint.getLng()};

                    String url = "http://routing.example/route?point=" +geolocation[0]+"&point="+geolocation[1];
                    // Unless the transport flags equal 0xFE, a blocked-route-types parameter built
                    // from the flags by TransportIcons is added.
                    if(flags != 0xFE){
                        url += "&pt.blocked_route_types="+ TransportIcons.blockedRouteTypes(flags);
                    }

                    url = url + "&pt.profile=true&pt.ignore_transfers=false&type=json&locale=ru-RU&key=&pt.earliest_departure_time="
                            + formattedDate + "T"
                            + formattedTime +".000Z" + "&elevation=false&profile=pt";

                    ResponseHolder responseHolder = HttpRequestHelper.sendTransportHttpRequest(url, Graph.class);

                    // A response whose code is non-null is treated as an error and leaves response
                    // null.
                    if(responseHolder != null && responseHolder.getResponse() != null && ((Graph) responseHolder.getResponse()).getCode() == null) {
                        Graph graph = (Graph) responseHolder.getResponse();
                        Iterator<Path> pathIterator = graph.getPaths().iterator();

                        while (pathIterator.hasNext()){
                            Path path = pathIterator.next();
                            // A path made only of one walk leg is removed and the scan ends there.
                            // Any path with a leg whose mode the flags disallow is removed and the
                            // scan goes on.
                            if(path.getLegs().size() == 1 && "walk".equals(((Leg) path.getLegs().get(0)).getType())){
                                pathIterator.remove();
                                break;
                            }

                            for(Leg l: path.getLegs()){
                                String mode = TransportIcons.getMode(l);
                                boolean allowed = TransportIcons.isAllowed(AppData.getInstance().getTransportFlags(), mode);
                                if(!allowed){
                                    pathIterator.remove();
                                    break;
                                }
                            }
                        }

                        // When filtering leaves nothing, the request is repeated with route types
                        // blocked by the value 2 and without the profile and transfer options. The
                        // retry's graph is used only if one of its paths has a single leg.
                        if(graph.getPaths().isEmpty()){
                            url = "http://routing.example/route?point=" +geolocation[0]+"&point="+geolocation[1]+"&pt.blocked_route_types="+ TransportIcons.blockedRouteTypes(2);
                            url = url + "&type=json&locale=ru-RU&key=&pt.earliest_departure_time="
                                    + formattedDate + "T"
                                    + formattedTime +".000Z" + "&elevation=false&profile=pt";

                            ResponseHolder retryHolder = HttpRequestHelper.sendTransportHttpRequest(url, Graph.class);

                            if(retryHolder != null && retryHolder.getResponse() != null && ((Graph) retryHolder.getResponse()).getCode() == null) {
                                Graph retryGraph = (Graph) retryHolder.getResponse();

                                // only a single-leg route is taken from the retry
                                for (Path path : retryGraph.getPaths()) {
                                    if (path.getLegs().size() == 1) {
                                        response = TransportIcons.toTransportGraph(retryGraph);
                                        break;
                                    }
                                }
                            } else {
                                // If the retry request itself fails, the filtered and now empty
                                // first graph is still converted.
                                response = TransportIcons.toTransportGraph(graph);
                            }
                        } else {
                            response = TransportIcons.toTransportGraph(graph);
                        }
                    }

                } else if (GraphHopperHelper.getInstance().isReady()) {
                    // (flags & 0x200) == 512 passes whether that flag bit is set; the language
                    // argument is fixed to "en".
                    response = GraphHopperHelper.getInstance().calculateTransportGraph(

                            startPoint.getLat(),
                            startPoint.getLng(),
                            endPoint.getLat(),
                            endPoint.getLng(),
                            initialTime,
                            AppData.getInstance().getTransportFlags(),
                            (AppData.getInstance().getTransportFlags() & 0x200) == 512,
                            "en");
                }

                TransportGraph finalResponse = response;
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        if(waitDialog!=null){
                            waitDialog.dismiss();
                            waitDialog = null;
                        }

                        // A result that arrives after the user cancelled transport selection is
                        // dropped, apart from closing the dialog.
                        if(AppData.getInstance().isSettingTransport()) {

                            if (finalResponse != null && finalResponse.getPlan()!= null) {
                                Plan plan = finalResponse.getPlan();
                                transportSettingsView.setPlan(plan);

                                // The first itinerary becomes the current one and is drawn; the
                                // others stay in the plan panel.
                                if (plan.getItineraries().size() > 0) {
                                    AppData.getInstance().setCurrentItinerary((Itinerary) plan.getItineraries()
                                            .get(0));
                                    drawItineraryLegs();

                                }

                            } else {
                                showDialogWithTimeout(3000L, getString(R.string.could_not_find_route));
                                transportSettingsView.setPlan(null);
                                AppData.getInstance().setCurrentItinerary(null);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * clearPaths removes every path, including a selected route's line and the green area.
     * selectedPosition is reset so a restart does not restore the end pin.
     */
    public final void stopRouteCalculation() {
        AppData.getInstance().setSettingRoute(false);
        hideCalcRouteTip();
        this.bottomCalcRouteIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_toolbar_calc_route));
        this.bottomCalcRouteText.setText(R.string.route);

        if(AppData.getInstance().getCalculatedRoutePath() != null) {
            AppData.getInstance().setCalculatedRoutePath(null);
        }
        mapView.clearPaths();

        if(AppData.getInstance().getCalculatedRouteEndMarker() != null){
            mapView.removeMarker(AppData.getInstance().getCalculatedRouteEndMarker());
            AppData.getInstance().setCalculatedRouteEndMarker(null);
        }

        mapView.removePath(AppData.getInstance().getRouteCalculationArea());
        mapView.invalidate();
        distancePoiNotificationView.setVisibility(View.GONE);

        mapView.invalidate();
        selectedPosition = null;
    }

    /**
     * Turning route mode on stops transport selection first, then draws the route-finding area
     * around the base location and refreshes the base point notice.
     */
    public final void startRouteCalculation(boolean showHint) {
        stopTransportSelection();
        AppData.getInstance().setSettingRoute(true);

        if(showHint)
            showCalcRouteTip(R.string.calc_route_help);

        this.bottomCalcRouteIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_toolbar_close));
        this.bottomCalcRouteText.setText(R.string.route_button_cancel);
        showRouteCalculationArea(null);
        distancePoiNotificationView.refresh();
    }

    /**
     * Draws the route-finding area containing latLng, or the base location when latLng is null, as
     * a closed green outline. Nothing is drawn when no area contains it. The fifth point repeats
     * the first to close the rectangle, and AppData keeps the shape so refreshRouteArea and
     * stopRouteCalculation can remove it.
     */
    public final void showRouteCalculationArea(LatLng latLng) {
        com.cyrotia.mtg.model.mobile.BoundingBox bb = findRouteFindingArea(latLng == null? AppData.getInstance().getDistanceLocation():latLng);

        if(bb == null){
            return;
        }

        Paint shapePaint = new Paint();
        shapePaint.setColor(getResources().getColor(R.color.color_green));
        shapePaint.setAntiAlias(true);
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(8);

        RoutePath shape = new RoutePath();
        shape.paint = shapePaint;
        shape.addPoint(new LatLng(bb.getNorth(), bb.getWest()));
        shape.addPoint(new LatLng(bb.getNorth(), bb.getEast()));
        shape.addPoint(new LatLng(bb.getSouth(), bb.getEast()));
        shape.addPoint(new LatLng(bb.getSouth(), bb.getWest()));
        shape.addPoint(new LatLng(bb.getNorth(), bb.getWest()));

        AppData.getInstance().setRouteCalculationArea(shape);
        mapView.addPath(shape);

    }

    /**
     * Starts a walking route to endLocation when route setting mode is on, a start is known and no
     * route is drawn yet. refreshMarkers redraws the stored path and recalculates without placing
     * a new pin. Returns true whenever it took the request, so tap handlers stop there.
     */
    public final boolean calculateRouteTo(LatLng endLocation, boolean refreshMarkers) {

        if(refreshMarkers){
            RoutePath calculatedRoutePath = AppData.getInstance().getCalculatedRoutePath();
            if (calculatedRoutePath != null) {
                mapView.addPath(calculatedRoutePath);
                mapView.invalidate();
            }
        }

        // The route starts at the base location, or at the last known fix when none is set.
        LatLng startLatLng = AppData.getInstance().getDistanceLocation();

        if (startLatLng == null) {
            startLatLng = AppState.instance.fetchLastKnownLocation();
        }

        if(startLatLng != null && AppData.getInstance().isSettingRoute() && (AppData.getInstance().getCalculatedRoutePath() == null || refreshMarkers)) {

            BoundingBox bb = new BoundingBox(findRouteFindingArea(startLatLng));

            // An end outside the start's area only shows a warning for 5000 ms; the calculation
            // still goes ahead.
            if(!bb.contains(endLocation)){
                showDialogWithTimeout(5000L, getString(R.string.point_outside_area));
            }

            // A fresh request replaces the red end pin and remembers the end as selectedPosition,
            // so it can be saved and restored.
            if(!refreshMarkers){
                if(AppData.getInstance().getCalculatedRouteEndMarker() != null){
                    mapView.removeMarker(AppData.getInstance().getCalculatedRouteEndMarker());
                    AppData.getInstance().setCalculatedRouteEndMarker(null);
                }

                Marker marker = new Marker(endLocation);

                Bitmap bmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.redpinshadowed)).getBitmap();
                int markerSize = (int) getResources().getDimension(R.dimen.map_marker_selected_size);

                Bitmap scaled = Bitmap.createScaledBitmap(bmp, markerSize,
                        bmp.getHeight() * markerSize / bmp.getWidth(), false);

                marker.setAnchor(new PointF(0.0f, 0.0f));
                marker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);

                marker.setMarker(new BitmapDrawable(getResources(), scaled));

                mapView.addMarker(marker);
                AppData.getInstance().setCalculatedRouteEndMarker(marker);

                mapView.invalidate();
                selectedPosition = new LatLng(endLocation.getLat(), endLocation.getLng());
            }

            // The route's endpoints seed the transport points only when neither is set yet.
            if (AppData.getInstance().getTransportStartPoint() == null
                    && AppData.getInstance().getTransportEndPoint() == null) {
                AppData.getInstance().setTransportStartPoint(startLatLng);
                AppData.getInstance().setTransportEndPoint(endLocation);
            }

            // The request is sent only when the graph is ready; without it the method still
            // returns true, leaving the pin without a path.
            if(GraphHopperHelper.getInstance().isReady()) {

                waitDialog = showWaitDialog(getString(R.string.wait_for_load));
                hideCalcRouteTip();

                this.calcRouteButton.setText(R.string.route_remove);
                this.bottomCalcRouteText.setText(R.string.route_button_cancel);

                GraphHopperHelper.getInstance().calcPath(startLatLng, endLocation);
            }
            return true;

        }
        return false;
    }

    /**
     * Finds the route-finding box for a location. Without a sub-destination it takes the first
     * area containing latLng, falling back to the first area in the map's value order. With one it
     * takes the first area whose key contains that destination's id. The chosen box is returned
     * only if it contains latLng, so a null or outside location gives null.
     */
    public final com.cyrotia.mtg.model.mobile.BoundingBox findRouteFindingArea(LatLng latLng) {
        if(AppData.getInstance().getContainer().mapArea == null
                || AppData.getInstance().getContainer().mapArea.getRouteFindingAreas() == null)
            return null;

        com.cyrotia.mtg.model.mobile.BoundingBox bb = null;

        String subDestinationId = AppData.getInstance().getCurrentSubdestinationId();

        if(subDestinationId == null || subDestinationId.isEmpty()){
            Iterator<com.cyrotia.mtg.model.mobile.BoundingBox> iterator = AppData.getInstance().getContainer().mapArea.getRouteFindingAreas().values().iterator();

            while (iterator.hasNext()) {
                com.cyrotia.mtg.model.mobile.BoundingBox candidate = iterator.next();
                BoundingBox candidateBox = new BoundingBox(candidate);

                if (latLng != null && candidateBox.contains(latLng)) {
                    bb = candidate;
                    break;
                }
            }

            if (bb == null) {
                bb = (com.cyrotia.mtg.model.mobile.BoundingBox) AppData.getInstance().getContainer().mapArea.getRouteFindingAreas().values().toArray()[0];
            }
        }else{
            Map<String,  com.cyrotia.mtg.model.mobile.BoundingBox> areas = AppData.getInstance().getContainer().mapArea.getRouteFindingAreas();
            Node destination = AppData.getInstance().getNodeById(subDestinationId);
            if(destination !=null && destination.getLocation() !=null && destination.getLocation().getDestinationId() != null){
                for(String key: areas.keySet()){
                    if(key.contains(destination.getLocation().getDestinationId())){
                        bb = areas.get(key);
                        break;
                    }
                }
            }
        }

        if(bb == null)
            return null;
        if(   new BoundingBox(bb).contains(latLng)){
            return bb;
        }else{
            return null;
        }
    }

    /** Once the filter panel closes, the filter chosen in it is applied to the map if it wasn't yet. */
    public final void onFilterClosed() {
        // Applying only when not yet applied keeps back-press and hideFilter from applying the
        // same choice twice.
        if (!filterApplied) {
            filterView.applyFilter();
            filterApplied = true;
        }
    }

    /**
     * Close handler for the filter panel: restores the search bar look and applies a pending
     * filter.
     */
    public void hideFilter(View v) {
        LinearLayout searchBox = (LinearLayout) findViewById(R.id.searchLL);

        searchBox.setBackgroundColor(getResources().getColor(R.color.color_gray_border));
        searchBox.setBackgroundResource(R.drawable.ripple_effect_bar);
        final ImageView searchView = (ImageView) findViewById(R.id.search);
        searchView.setAlpha(1.0f);
        this.filterView.setVisibility(View.GONE);

        onFilterClosed();

    }

    /**
     * The route control shows only when the routing graph is ready and the base location (or last
     * known fix) lies in a route-finding area. When it is hidden, in layout mode 0, portrait, with
     * English UI, the other bottom controls get 1.4× side padding to fill the gap, e.g. 10 px
     * becomes 14 px. Destinations without routes also hide the tours control and use the second
     * padding.
     */
    public final void updateCalcRouteButton() {
        if (this.calcRouteButton != null && this.bottomCalcRouteLayout != null) {
            this.calcRouteButton.setVisibility(View.GONE); // Hide button, show text instead;

            boolean hasGraph = GraphHopperHelper.getInstance().isReady();

            LatLng distanceLocation = AppData.getInstance().getDistanceLocation();
            if (distanceLocation == null) {
                distanceLocation = AppState.instance.fetchLastKnownLocation();
            }
            boolean hasArea = distanceLocation != null && findRouteFindingArea(distanceLocation) != null;

            if (hasGraph && hasArea) {
                bottomCalcRouteLayout.setVisibility(View.VISIBLE);
            } else {
                bottomCalcRouteLayout.setVisibility(View.GONE);
                if (bottomBarLayoutMode == 0 && getResources().getConfiguration().orientation == 1
                        && AppPreferences.instance.getUiLanguage().toLowerCase().equals("en")) {
                    Resources r = getResources();
                    int padding = (int) r.getDimension(R.dimen.map_btb_left_right_pad);
                    int padding_2 = (int) r.getDimension(R.dimen.map_btb_top_bottom_pad);

                    if (AppData.getInstance().getDestination().getRoutes().isEmpty()) {
                        padding = (int) r.getDimension(R.dimen.map_btb_left_right_pad_2);
                        bottomRoutesLayout.setVisibility(View.GONE);
                    }

                    LinearLayout bottomServicesLayout = (LinearLayout) findViewById(R.id.bottom_toolbar_services_LL);
                    int horizontalPadding = (int) (padding * 1.4F);

                    bottomRoutesLayout.setPadding(horizontalPadding, padding_2, horizontalPadding, padding_2);
                    bottomServicesLayout.setPadding(horizontalPadding, padding_2, horizontalPadding, padding_2);
                    bottomFavoritesLayout.setPadding(horizontalPadding, padding_2, horizontalPadding, padding_2);
                    bottomToolbarHelpLayout.setPadding(horizontalPadding, padding_2, horizontalPadding, padding_2);
                }
            }
        }

    }

    /**
     * Draws POIs through placeMarkers when the destination has a map area. Without one, a
     * configured hotel leaves only the hotel marker, with the favorites and tours controls hidden,
     * provided its coordinates are not both near zero.
     */
    public final void showPois(final List<PoiItem> poiToShow) {

        MapArea mapArea = AppData.getInstance().getContainer().mapArea;
        if (mapArea != null) {

            placeMarkers(poiToShow, false);

        } else if (AppPreferences.instance.getHotelId() != null) {
            /*
            Hotel POI
             */
            this.bottomFavoritesLayout.setVisibility(View.GONE);
            this.bottomRoutesLayout.setVisibility(View.GONE);
            mapView.clearMarkers();

            PoiItem hotelPoi = new PoiItem(AppData.getInstance().getHotelPoi());
            boolean containsCoord = false;

            try {
                double hotelLat = hotelPoi.latLng.getLat();
                double hotelLng = hotelPoi.latLng.getLng();
                containsCoord = !(Math.abs(hotelLat - 0d) < 0.0001 && Math.abs(hotelLng - 0d) < 0.0001);
            } catch (Exception ignored) {}

            if (containsCoord) {
                Drawable d = ResourceProvider.getInstance().provideDrawableSignForMarker(hotelPoi, this, 2);
                Marker m = new Marker(hotelPoi.latLng);
                m.setAnchor(new PointF(0.0f, 0.0f));
                Marker.HotspotPlace hotspotPlace = Marker.HotspotPlace.BOTTOM_CENTER;

                m.setHotspot(hotspotPlace);
                m.setMarker(d);
                m.setRelatedObject(hotelPoi);
                mapView.addMarker(m);
            }
        }
    }

    /**
     * Showing an item on the map means closing whatever overlay is open, through the back-press
     * handling.
     */
    @Override
    public void showOnMap(View view) {
        onBackPressed();
    }

    public void hideSettings(View v) {
        hotelsPopupMenu.popupWindow.dismiss();
    }

    /**
     * Redraws only when a map area exists, unlike showPois, which would otherwise fall back to the
     * hotel marker.
     */
    public final void reloadMarkers() {
        if (AppData.getInstance().getContainer().mapArea != null) {
            showPois(pois);
        }
    }

    public void closePoiPic(View v) {
        poiPictureView.hide();
    }

    /**
     * Applies the filter for the current search word.
     */
    public void searchWord(View v) {
        Log.d("FilterView", "searchWordApplied: ");
        this.filterView.applyFilter();
    }

    /**
     * Opens the filter panel and dims the search icon to 0.3. A route list in the way is closed
     * first, and filterApplied is cleared so closing the panel applies the choice. The panel is
     * filled only on a null event or ACTION_DOWN; if it is already open, the call returns after
     * dimming.
     */
    public final void openFilter2(MotionEvent v) {
        if(!listClosed)
            closeRouteList();

        final ImageView searchView = (ImageView) findViewById(R.id.search);
        searchView.setAlpha(0.3f);
        if (this.filterView.getVisibility() == View.VISIBLE) {
            return;
        }

        filterApplied = false;

        poiPictureView.hide();

        if (v == null || v.getAction() == MotionEvent.ACTION_DOWN) {
            HashSet<PoiTagIndex> startTags = new HashSet<>();
            startTags.add(PoiUtils.getDefaultTagIndex());
            this.filterView.setVisibility(View.VISIBLE);

            // The search text is restored from AppData and the tag list gets a fresh adapter on
            // each opening.
            this.filterView.searchEditText.addTextChangedListener(new FilterTextWatcher(filterView));
            this.filterView.searchEditText.setText(AppData.getInstance().getMapSearchWordFilter());

            filterView.imageAdapter = new ImageListAdapter(filterView.filteredPois, new TagSelectListener(filterView),
                    filterView.getResources().getConfiguration().orientation);

            filterView.filterRecycler.setAdapter(filterView.imageAdapter);

        }
    }

    /**
     * Any previous toast is cancelled, so rapid messages replace each other instead of queuing.
     * The toast uses the custom toast_1 layout.
     */
    public final void showCustomToast(String message, int gravity, int duration) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(this, message, duration);
        toast.setGravity(gravity, 0, 0);

        Context context = getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.toast_1, null);

        TextView text = (TextView) view.findViewById(R.id.toast1);
        text.setText(message);

        toast.setView(view);
        toast.show();
    }

    /**
     * Builds the help tour steps once; the early return keeps repeated calls from adding
     * duplicates.
     */
    public final void initHelpHighlights() {

        if(this.helpHighlights!= null && !this.helpHighlights.isEmpty())
            return;

        this.helpHighlights = new ArrayList<>();

        this.helpHighlights.add(new TriStateImages(R.id.searchLL, 28, 28, 38, new int[][]{{0, 1}, {0, 2}, {0, 2}},
                R.string.geo_map_filter_help_title, R.string.geo_map_filter_help_text));
        this.helpHighlights.add(new TriStateImages(R.id.toolbar_button_followme, 28, 30, 48, new int[][]{{0, 2}, {0, 6}, {0, 2}},
                R.string.geo_map_my_position_help_title, R.string.geo_map_my_position_help_text));
        this.helpHighlights.add(new TriStateImages(R.id.zoomControls2_out, 18, 18, 28, new int[][]{{0, 0}, {0, 0}, {0, 0}},
                R.string.geo_map_zoom_help_title, R.string.geo_map_zoom_help_text));
        this.helpHighlights.add(new TriStateImages(R.id.zoomControls2_in, 18, 18, 28, new int[][]{{0, 0}, {0, 0}, {0, 0}},
                R.string.geo_map_zoom_help_title, R.string.geo_map_zoom_help_text));

        this.helpHighlights.add(new TriStateImages(R.id.bottom_toolbar_routes_LL, 28, 28, 38, new int[][]{{0, 5}, {0, 6}, {0, 3}},
                R.string.geo_map_tours_help_title, R.string.geo_map_tours_help_text));
        this.helpHighlights.add(new TriStateImages(R.id.bottom_toolbar_calc_route_LL, 28, 28, 42, new int[][]{{0, 5}, {0, 5}, {0, 6}},
                R.string.geo_map_route_help_title, R.string.geo_map_route_help_text));
        this.helpHighlights.add(new TriStateImages(R.id.bottom_toolbar_favorites_LL, 30, 30, 42, new int[][]{{0, 0}, {0, 0}, {0, 0}},
                R.string.geo_map_favorites_help_title, R.string.geo_map_favorites_help_text));
    }

    /**
     * Shows help step index and, on dismissal other than by clicking the highlighted view, moves
     * to the next step. Steps whose view is missing or not visible, and steps that throw, are
     * skipped recursively until the index passes the end.
     */
    public final void showHelpTooltip(int index) {
        if (this.helpHighlights != null && index > -1 && index < this.helpHighlights.size()) {

            try {
                TriStateImages highlight = (TriStateImages) this.helpHighlights.get(index);
                View view = findViewById(highlight.mode);

                if (view == null || view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE) {
                    showHelpTooltip(index + 1);
                    return;
                }

                // Text sizes shrink in the compact layouts: mode 1 uses 22/18, mode 0 uses 20/16,
                // and other modes keep 24/20.
                int titleTextSize = 24;
                int textTextSize = 20;

                switch (bottomBarLayoutMode) {
                    case 1:
                        titleTextSize = 22;
                        textTextSize = 18;
                        break;

                    case 0:
                        titleTextSize = 20;
                        textTextSize = 16;
                        break;

                }

                float density = AGActionBarActivity.displayMetrics.density;

                // Each step stores, per bottomBarLayoutMode, a position plus a maximum width and
                // height in dp, scaled by density, e.g. 200 at density 2.0 gives 400 px.
                int position = ((Integer[]) highlight.entries.get(bottomBarLayoutMode))[0];
                int maxWidth = ((Integer[]) highlight.entries.get(bottomBarLayoutMode))[1];
                int maxHeight = ((Integer[]) highlight.entries.get(bottomBarLayoutMode))[2];

                TooltipBuilder tooltipBuilder = TooltipBuilder.create(view, getString(highlight.lowIndex), getString(highlight.highIndex), (int) (maxWidth * density), (int) (density * maxHeight));

                tooltipBuilder.backgroundColor = R.color.color_blue_true;
                tooltipBuilder.applyDefaults();

                tooltipBuilder.titleColor = R.color.color_white_true;
                tooltipBuilder.setTitleSize(titleTextSize);

                tooltipBuilder.textColor = R.color.color_white_true;
                tooltipBuilder.setTypeface(Typeface.SANS_SERIF);
                tooltipBuilder.setTextSize(textTextSize);
                tooltipBuilder.buttonTextColor = R.color.color_white_true;

                tooltipBuilder.cancelOnTouchOutside = true;
                tooltipBuilder.cancelOnTouchInside = false;

                tooltipBuilder.showOverlay = true;
                tooltipBuilder.animated = true;

                tooltipBuilder.position = position;

                TooltipView.show(this, tooltipBuilder, new TooltipView.TooltipListener() {
                    @Override
                    public final void onDismissed(TooltipView tooltip, boolean isTriggerClick) {

                        tooltip.dismiss(true);

                        if (isTriggerClick) {
                            return;
                        }
                        showHelpTooltip(index + 1);

                    }
                });
            } catch (Exception e) {
                Logger2.error("FastMapActivity", "Exception!!!", e);
                showHelpTooltip(index + 1);
            }
        }
    }

    /**
     * Asks for GPS with a dialog that can't be dismissed by tapping outside, and records in
     * preferences that it was shown.
     */
    public final void requestGpsPermission(Bundle savedInstanceState) {
        Dialog gpsDialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, "GPS",
                getString(R.string.permissions_request_gps_map),
                getString(R.string.going_on), getString(android.R.string.cancel),
                new DialogClickListener2(this, savedInstanceState, 0), new FastMapRestoreClickListener(this, savedInstanceState), R.layout.alert_dialog_3);
        gpsDialog.setCanceledOnTouchOutside(false);
        gpsDialog.show();
        AppPreferences.instance.setString("gps_popup_shown", "yes");
    }

    /**
     * Offers to open the system location settings; cancelling builds the screen without location.
     * Opening settings goes through locationSettingsLauncher, whose callback receives the result.
     */
    public final void requestLocationSettings(Bundle savedInstanceState) {
        savedBundle = savedInstanceState;
        Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, "",
                getString(R.string.gps_off_notification_2),
                getString(R.string.menu_action_settings),
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                locationSettingsLauncher.launch(intent);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                initViews(savedInstanceState);
            }
        }, R.layout.alert_dialog_checkbox);
        dialog.setOnDismissListener(new GpsDialogDismissListener(dialog));
        dialog.show();
    }

    /**
     * Clearing my_routes_key keeps onStart from reopening the user route list after the list was
     * closed.
     */
    public final void closeRouteList() {
        listClosed = true;
        Fragment fragment = routeListFragment;
        if (fragment != null && fragment.getView() != null) {
            routeListFragment.getView().setVisibility(View.GONE);
            getIntent().putExtra("my_routes_key", false);
        }
        updateRoutesButton();
    }

    /**
     * Puts transport paths, endpoints and leg markers back after the map was cleared, but only
     * while transport selection is on.
     */
    public final void showTransportOverlays() {
        if (AppData.getInstance().isSettingTransport()) {
            List<RoutePath> transportPaths = AppData.getInstance().getTransportPaths();
            if (transportPaths != null) {
                for (RoutePath routePath : transportPaths) {
                    mapView.addPath(routePath);
                }
                Marker transportStartMarker = AppData.getInstance().getTransportStartMarker();
                Marker transportEndMarker = AppData.getInstance().getTransportEndMarker();
                if (transportStartMarker != null) {
                    mapView.addMarker(transportStartMarker);
                }
                if (transportEndMarker != null) {
                    mapView.addMarker(transportEndMarker);
                }
            }
            List<Marker> transportMarkers = AppData.getInstance().getTransportMarkers();
            if (transportMarkers != null && !transportMarkers.isEmpty()) {
                for (Marker marker : transportMarkers) {
                    mapView.addMarker(marker);
                }
            }
        }
    }

    /**
     * Besides building the marker, this adds it to the map and redraws, so callers must not add it
     * a second time.
     */
    public final Marker createTransportMarker(Double lat, Double lng, boolean small) {
        Marker marker = new Marker(new LatLng(lat.doubleValue(), lng.doubleValue()));
        marker.setAnchor(new PointF(0.0f, 0.0f));
        Drawable drawable = routePointDrawable(small);
        marker.setHotspot(Marker.HotspotPlace.CENTER);
        marker.setMarker(drawable);
        mapView.addMarker(marker);
        mapView.invalidate();
        return marker;
    }

    /**
     * Only a favorite inside a route-finding area can become the base point. Confirming stores it,
     * stops any route in progress and redraws markers; otherwise a dialog explains it can't be
     * used.
     */
    public final void confirmBasePoint(PoiItem poi) {
        Dialog dialog = findRouteFindingArea(poi.latLng) != null
                ? AlertDialogBuilder.instance.buildWithTwoButtons(editPanel.getContext(), "",
                        getResources().getString(R.string.base_point_dialog_set),
                        editPanel.getContext().getString(R.string.going_on),
                        editPanel.getContext().getString(R.string.text_button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                AppData.getInstance().setDistancePoi(poi);
                                stopRouteCalculation();
                                updateCalcRouteButton();
                                reloadMarkers();
                            }
                        }, null, R.layout.alert_dialog_planning)
                : AlertDialogBuilder.instance.buildFromResourceIds(this, R.string.attention,
                        R.string.sorry_can_not_be_base_point, R.string.close, new CloseDialogClickListener());
        dialog.show();
    }

    /**
     * Opens the bar for one transport item: 0 edits the start, 1 the end, 2 shows the current
     * leg's times. The type is stored so back-press can return to the transport panel. A missing
     * start or end skips the bar and waits for a tap instead; other types do nothing.
     */
    public final void showTransportMenu(int menuType) {
        AppData.getInstance().setTransportMenuType(menuType);
        if (menuType == 0) {
            if (AppData.getInstance().getTransportStartPoint() == null) {
                awaitingStartPoint = true;
                showCalcRouteTip(R.string.transport_start_point_tip);
                return;
            }
            mapView.setMapCenter(AppData.getInstance().getTransportStartPoint());
            pointEditButtonLayout.setVisibility(View.VISIBLE);
            pointEditText.setText(R.string.start_point);
            pointEditButton.setVisibility(View.VISIBLE);
            pointEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AppData.getInstance().setTransportMenuType(-1);
                    pointEditButtonLayout.setVisibility(View.GONE);
                    awaitingStartPoint = true;
                    showCalcRouteTip(R.string.transport_start_point_tip);
                }
            });
        } else if (menuType == 1) {
            if (AppData.getInstance().getTransportEndPoint() == null) {
                awaitingEndPoint = true;
                showCalcRouteTip(R.string.transport_end_point_tip);
                return;
            }
            mapView.setMapCenter(AppData.getInstance().getTransportEndPoint());
            pointEditButtonLayout.setVisibility(View.VISIBLE);
            pointEditText.setText(R.string.end_point);
            pointEditButton.setVisibility(View.VISIBLE);
            pointEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AppData.getInstance().setTransportMenuType(-1);
                    pointEditButtonLayout.setVisibility(View.GONE);
                    awaitingEndPoint = true;
                    showCalcRouteTip(R.string.transport_end_point_tip);
                }
            });
        } else if (menuType == 2) {
            pointEditButton.setVisibility(View.GONE);
            pointEditButtonLayout.setVisibility(View.VISIBLE);
            // Type 2 needs a current leg, as set when drawing an itinerary leg; its start and end
            // are shown in local short time, e.g. "Route 14:05 - 14:32".
            com.cyrotia.audioguide.data.transport.Leg currentLeg = AppData.getInstance().getCurrentLeg();
            ZonedDateTime startTime = Instant.ofEpochMilli(currentLeg.getStartTime()).atZone(ZoneId.systemDefault());
            ZonedDateTime endTime = Instant.ofEpochMilli(currentLeg.getEndTime()).atZone(ZoneId.systemDefault());
            DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
            pointEditText.setText(getResources().getString(R.string.route) + " "
                    + startTime.format(formatter) + " - " + endTime.format(formatter));
        } else {
            return;
        }
        pointBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Opens an empty user route in the editor, ready for editing; named like RouteActivity's.
     */
    public final void startNewRoute() {
        // The default name numbers the new route after the saved ones, e.g. with two saved routes
        // the suffix is 3.
        UserRoute route = new UserRoute();
        route.setId(java.util.UUID.randomUUID().toString());
        route.setName(getResources().getString(R.string.my_route) + (FavoritesHelper.getFavoriteRoutes().size() + 1));
        showRouteEditor(route);
        routeEditorPanel.setEditMode(true);
    }

    /**
     * Shows a user route in the editor with delete and rename in its menu. onViewTextChosen with
     * "0" first clears the previously shown route's line and markers.
     */
    public final void showRouteEditor(UserRoute route) {
        editPanel.hideMenu();
        editPanel.clearEditedPoint();
        onViewTextChosen(null, "0");
        routeEditorPanel.showRoute(route);
        routeEditorPanel.setEditMode(false);
        routeEditorPanel.setShowMenu(true);
        routeEditorPanel.clearMenu();
        routeEditorPanel.addMenuItem(R.drawable.ic_fav_remove_point_wrapper, R.string.menu_delete, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                routeEditorPanel.hideMenu();
                AlertDialogBuilder.instance.buildWithTwoButtons(view.getContext(), "",
                        getResources().getString(R.string.is_delete) + " " + AppData.getInstance().getEditedUserRoute().getName(),
                        view.getContext().getString(R.string.answer_yes),
                        view.getContext().getString(R.string.answer_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                FavoritesHelper.removeFavoriteRoute(AppData.getInstance().getEditedUserRoute());
                                di.dismiss();
                                routeEditorPanel.clearRoute();
                            }
                        }, null, R.layout.alert_dialog_planning).show();
            }
        });
        routeEditorPanel.addMenuItem(R.drawable.ic_fav_edit_point_wrapper, R.string.menu_rename, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                routeEditorPanel.setEditMode(true);
                routeEditorPanel.hideMenu();
            }
        });
        routeEditorPanel.setVisibility(View.VISIBLE);
        addFavoriteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the edit menu for a favorite POI: change location, rename, delete, share, and set or
     * unset as the base point.
     */
    public final void showFavoritePoiMenu(PoiItem poi) {
        if (poi == null) {
            return;
        }
        editPanel.hideMenu();
        editPanel.setEditMode(false);
        editPanel.clearMenuItems();
        editPanel.addMenuItem(R.drawable.ic_fav_move_point_wrapper, R.string.menu_change_location, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                editPanel.hideMenu();
                showDialogWithTimeout(3000L, getString(R.string.planning_tool_select_point_tip));
                // The next tap moves the favorite and saves it, and the selector removes itself.
                AppData.getInstance().setPositionSelector(new MarkerFilter() {
                    @Override
                    public final boolean accept(LatLng point, Marker marker) {
                        AppData.getInstance().setPositionSelector(null);
                        poi.poi.setLocation(point);
                        poi.latLng.setLat(point.getLat());
                        poi.latLng.setLng(point.getLng());
                        FavoritesHelper.saveFavoritePoi(poi);
                        showPois(pois);
                        mapView.getZoomLevel();
                        return false;
                    }
                });
            }
        });
        editPanel.addMenuItem(R.drawable.ic_fav_edit_point_wrapper, R.string.menu_rename, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                editPanel.hideMenu();
                editPanel.setEditMode(true);
            }
        });
        // isBasePoint is captured when the menu is built; the base point item rebuilds the menu
        // right after its click, before any dialog is answered.
        boolean isBasePoint = poi.equals(AppData.getInstance().getDistancePoi());
        editPanel.addMenuItem(R.drawable.ic_fav_remove_point_wrapper, R.string.menu_delete, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Deleting the base point first unsets it and stops route calculation, because the
                // route's start would otherwise point at a removed favorite.
                if (poi.equals(AppData.getInstance().getDistancePoi())) {
                    AppData.getInstance().setDistancePoi(null);
                    distancePoiNotificationView.refresh();
                    stopRouteCalculation();
                    updateCalcRouteButton();
                }
                FavoritesHelper.removeFavoritePoi(poi);
                showPois(pois);
                editPanel.hideMenu();
                editPanel.clearEditedPoint();
            }
        });
        editPanel.addMenuItem(R.drawable.ic_share_wrapper, R.string.menu_share, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FavoritesHelper.shareFavoritePoi(poi, FastMapActivity.this);
                editPanel.hideMenu();
            }
        });
        editPanel.addMenuItem(isBasePoint ? R.drawable.ic_person_pin_delete_wrapper : R.drawable.ic_person_pin_wrapper,
                isBasePoint ? R.string.dont_use_as_base_point : R.string.use_as_base_point, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (!isBasePoint) {
                    confirmBasePoint(poi);
                } else {
                    AlertDialogBuilder.instance.buildWithTwoButtons(view.getContext(), "",
                            getResources().getString(R.string.dont_use_as_base_point),
                            view.getContext().getString(R.string.answer_yes),
                            view.getContext().getString(R.string.text_button_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface di, int which) {
                                    AppData.getInstance().setDistancePoi(null);
                                    distancePoiNotificationView.refresh();
                                    stopRouteCalculation();
                                    updateCalcRouteButton();
                                    reloadMarkers();
                                }
                            }, null, R.layout.alert_dialog_planning).show();
                }
                editPanel.hideMenu();
                showFavoritePoiMenu(poi);
            }
        });
        editPanel.showUserPoi(poi);
    }

    /**
     * Acts only while the button shows the transport title, so it leaves the cancel state during
     * selection alone. With a usable network it needs online transport support in the map area.
     * Offline it needs offline support and shows the button, dimmed and unchanged in enabled state
     * until the graph is ready. Otherwise the button is disabled and hidden.
     */
    public final void updateTransportButton() {
        if (transportButton != null) {
            if (!getString(R.string.transport_title).equals(transportButton.getText())) {
                return;
            }
            if (AppState.isConnectionUsable()) {
                if (AppData.getInstance().getContainer().mapArea != null
                        && AppData.getInstance().getContainer().mapArea.isOnlineTransport()) {
                    transportButton.setEnabled(true);
                    transportButton.setAlpha(1.0f);
                    transportButton.setVisibility(View.VISIBLE);
                    return;
                }
            } else if (AppData.getInstance().getContainer().mapArea != null
                    && AppData.getInstance().getContainer().mapArea.isOfflineTransport()) {
                transportButton.setVisibility(View.VISIBLE);
                if (GraphHopperHelper.getInstance().isReady()) {
                    transportButton.setEnabled(true);
                    transportButton.setAlpha(1.0f);
                    return;
                }
                transportButton.setAlpha(0.5f);
                return;
            }
            transportButton.setEnabled(false);
            transportButton.setAlpha(0.5f);
            transportButton.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the current itinerary: one coloured path per leg, with markers at each leg's ends
     * and small markers along non-walking legs. When a current leg is set, the other legs are
     * drawn at alpha 100 so it stands out.
     */
    public final void drawItineraryLegs() {
        for (RoutePath routePath : AppData.getInstance().getTransportPaths()) {
            mapView.removePath(routePath);
        }
        AppData.getInstance().getTransportPaths().clear();
        for (Marker marker : AppData.getInstance().getTransportMarkers()) {
            mapView.removeMarker(marker);
        }
        AppData.getInstance().getTransportMarkers().clear();
        if (AppData.getInstance().getCurrentItinerary() == null) {
            return;
        }
        for (com.cyrotia.audioguide.data.transport.Leg leg : AppData.getInstance().getCurrentItinerary().getLegs()) {
            Paint paint = new Paint();
            paint.setColor(TransportIcons.getColor(this, leg));
            if (AppData.getInstance().getCurrentLeg() != null && !AppData.getInstance().getCurrentLeg().equals(leg)) {
                paint.setAlpha(100);
            }
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10.0f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            ArrayList<LatLng> legPoints = new ArrayList<>();
            legPoints.add(new LatLng(leg.getFrom().getLat(), leg.getFrom().getLon()));
            AppData.getInstance().getTransportMarkers()
                    .add(createTransportMarker(Double.valueOf(leg.getFrom().getLat()), Double.valueOf(leg.getFrom().getLon()), false));
            boolean isWalk = "WALK".equals(leg.getMode());
            String points = leg.getLegGeometry().getPoints();
            ArrayList<LatLng> geometry = new ArrayList<>();
            if (points != null && !points.isEmpty()) {
                if (points.startsWith("POINTS")) {
                    // "POINTS" followed by "lng lat" pairs separated by ';'
                    for (String pair : points.substring(6).split(";")) {
                        // A pair that fails to parse, e.g. one without a space, is dropped and the
                        // rest of the leg is kept.
                        try {
                            String[] parts = pair.split(" ");
                            double lat = Double.parseDouble(parts[1]);
                            double lng = Double.parseDouble(parts[0]);
                            geometry.add(new LatLng(lat, lng));
                        } catch (Exception e) {
                            e.toString();
                        }
                    }
                } else {
                    // encoded polyline with 1e-5 precision
                    int length = points.length();
                    int index = 0;
                    int lat = 0;
                    int lng = 0;
                    while (index < length) {
                        int b;
                        int shift = 0;
                        int result = 0;
                        // Each value is read in 5-bit chunks: a character's code minus 63 gives a
                        // chunk, its low five bits go in at the next shift, and bit 0x20 set means
                        // another chunk follows.
                        do {
                            b = points.charAt(index++) - 63;
                            result |= (b & 0x1f) << shift;
                            shift += 5;
                        } while (b >= 0x20);
                        // Values are zigzag-signed deltas: an odd result is negative, e.g. result
                        // 3 gives ~1 = -2 and result 4 gives 2, added to the running latitude.
                        lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
                        shift = 0;
                        result = 0;
                        do {
                            b = points.charAt(index++) - 63;
                            result |= (b & 0x1f) << shift;
                            shift += 5;
                        } while (b >= 0x20);
                        lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
                        // Running totals are in units of 1e-5 degrees, e.g. 5150000 becomes 51.5.
                        geometry.add(new LatLng(lat * 1e-05, lng * 1e-05));
                    }
                }
            }
            for (LatLng latLng : geometry) {
                legPoints.add(latLng);
                if (!isWalk) {
                    AppData.getInstance().getTransportMarkers()
                            .add(createTransportMarker(Double.valueOf(latLng.getLat()), Double.valueOf(latLng.getLng()), true));
                }
            }
            // Each leg's path runs from its from-point through its geometry to its to-point, and
            // is titled with its mode.
            legPoints.add(new LatLng(leg.getTo().getLat(), leg.getTo().getLon()));
            AppData.getInstance().getTransportMarkers()
                    .add(createTransportMarker(Double.valueOf(leg.getTo().getLat()), Double.valueOf(leg.getTo().getLon()), false));
            RoutePath routePath = new RoutePath();
            routePath.points = legPoints;
            routePath.paint = paint;
            routePath.title = leg.getMode();
            AppData.getInstance().getTransportPaths().add(routePath);
            mapView.addPath(routePath);
        }
        mapView.invalidate();
    }
}
