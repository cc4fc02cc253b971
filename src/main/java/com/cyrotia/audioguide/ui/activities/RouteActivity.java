/*
 * Map screen that shows POIs, routes, favorite points, planning journals and calculated walking
 * routes, and switches between these modes from its toolbar. onCreate builds the views and creates
 * the map and route-list fragments, or finds them again by tag after recreation, and chooses the
 * starting route. onStart wires the toolbar buttons, draws journals and markers queued in AppData,
 * installs the GraphHopper path listener and starts the periodic refreshRunnable; onStop removes
 * the controller listeners and stops the refresh. Most mode state lives in the AppData singleton,
 * and the toggles read and write it: favorites mode, route setting, the calculated path and the
 * position selector. Map taps are handed to the MarkerFilter stored as AppData's position
 * selector, which the add-favorite button and ChangeLocationClickListener install and which clears
 * itself after one tap.
 */
package com.cyrotia.audioguide.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.MarkerMapData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.RouteMapData;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.Event;
import com.cyrotia.audioguide.data.crowds.CrowdsHelper;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.graphhopper.GraphHoperDataLoadedListener;
import com.cyrotia.audioguide.data.graphhopper.GraphHoperEventListener;
import com.cyrotia.audioguide.data.graphhopper.GraphHopperHelper;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.JournalPlaybackActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.audioguide.ui.components.ArrowPanel;
import com.cyrotia.audioguide.ui.components.ArrowPanel.ArrowDirection;
import com.cyrotia.audioguide.ui.components.RouteEditorPanel;
import com.cyrotia.audioguide.ui.components.StatefulArrowView;
import com.cyrotia.audioguide.ui.components.hotels.EditPanel;
import com.cyrotia.audioguide.ui.components.hotels.PlanningView;
import com.cyrotia.model.Journal;
import com.cyrotia.model.ObjBox;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.BoundingBox;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.Tracker;
import com.cyrotia.mtg.model.mobile.favorites.Point;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;

import adapters.PoiListAdapter;
import app.dialog.AlertDialogBuilder;
import androidx.core.graphics.drawable.DrawableCompat;
import events2.Callback;
import events2.CancelledResult;
import events2.CodeMessageResult;
import events2.DirectionsStepResult;
import events2.ErrorResult;
import events2.Event3;
import events2.FlagResult;
import events2.PendingResult;
import events2.RouteModeResult;
import events2.TextResult;
import app.imageloader.BitmapDecoder;
import app.state.AppState;
import app.callbacks.ListItemClickListener;
import app.callbacks.MarkerFilter;
import app.callbacks.RouteListFragment;
import app.callbacks.RouteMapFragment;
import app.callbacks.ActivityHolderCallback;
import app.ui.support.FloatCallback;
import app.ui.support.RoutePath;
import player.PoiPlayer;
import app.poi.GeoPoint2;
import app.poi.LabelledItem;
import app.poi.PoiItem;
import app.poi.RouteItem;
import routing.CustomRouteRunner;
import app.player.PoiRegistry;
import app.player.RouteController;
import app.settings.AppPreferences;
import app.objects.SyncRequests;
import app.objects.SyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RouteActivity extends BaseMapActivity implements Callback, ViewTextCallback {

    /**
     * Route id passed as text by closeListener and set in onCreate when the subdestination
     * changed; onViewTextChosen resolves it through the AppData routes map.
     */
    public static final int NO_ROUTE_ID = 0;

    public LabelledItem selectedRoute;
    /**
     * Read from the no_filter extra, and forced to true when a poiList extra supplies a fixed list
     * of POIs.
     */
    public boolean noFilter;
    /** Read by RouteMapFragment.calculateRoute to allow one route calculation at a time. */
    public boolean routeCalculating;
    /**
     * Id of a single POI opened through the poiId extra or restored from saved state. While it is
     * non-null, onStart selects that POI instead of registering the route listeners, and
     * poiListener, onEvent and onPause skip their list and filter work.
     */
    public String selectedPoiId;
    public Button searchButton;
    public Button routesButton;
    public Button crowdsButton;
    public Button calcRouteButton;
    public Button followMeButton;
    public Button favoritesButton;
    public FloatingActionButton addFavoriteButton;
    public EditPanel editPanel;
    public RouteEditorPanel routeEditorPanel;
    /**
     * POI ids from the poiList intent extra; null when the activity was not opened with a fixed
     * list.
     */
    public ArrayList poiIdList;
    public TextView calcRouteTipText;

    /**
     * Screen size class from onCreate: 0 by default, 1 when both sides are at least 500 dp, and 2
     * when both are at least 800 dp. It sets the arrow panel size, content padding and picture
     * font size.
     */
    public int layoutTier = 0;

    public CardView poiPicCardView;
    public ImageView poiPicImageView;
    public TextView poiPicTextView;
    public LinearLayout iconsPanelFirst;
    public LinearLayout iconsPanelSecond;

    public ImageView compassView;

    public OrientationEventListener orientationListener;

    /**
     * Recomputed by each run of refreshRunnable; when true, both the follow-me button and the
     * route calculation button are hidden.
     */
    public boolean outOfMapArea = true;

    /**
     * Set only from the map_clustering_key intent extra.
     */
    public boolean clusteringEnabled = false;

    /**
     * Mirrors whether the route list fragment is hidden. It is saved in instance state and flipped
     * by toggleRoutesList and hideRoutesList.
     */
    public boolean routesHidden = true;

    /**
     * Coordinates of the last point that the add-favorite selector appended to the edited user
     * route.
     */
    public double selectedLat;
    public double selectedLng;

    /**
     * Markers for planning-journal trackers, added by the handler in loadPlanningJournals.
     */
    public ArrayList<Marker> routeMarkers = new ArrayList<Marker>();

    /**
     * Main-looper handler that receives the journal sync reply started in loadPlanningJournals.
     */
    public Handler planningHandler;

    public RouteMapFragment mapFragment;
    public RouteListFragment mapListFragment;

    /**
     * Created lazily in onStart and used only to schedule refreshRunnable.
     */
    public Handler handler;

    /**
     * Set when the search button is hidden, and saved in instance state so that onCreate hides the
     * button again after recreation.
     */
    public boolean hideExcessiveButtons;

    public DismissClickListener dismissListener = new DismissClickListener();

    // Reacts to POI selection, player state and slide show requests
    public Callback poiListener = new Callback() {
        @Override
        public void onEvent(Event3 event) {
            // The cast assumes this listener only receives CodeMessageResult events, which is the
            // class it is registered for in onStart.
            CodeMessageResult result = (CodeMessageResult) event;
            // The journal playback subclass ignores these events entirely.
            if (RouteActivity.this instanceof JournalPlaybackActivity)
                return;
            // The code selects the action, and the message carries a POI id or an "id:index" pair
            // for slide shows.
            int code = result.code;
            String poiId = result.message;
            switch (code) {
                case 0:
                    // A POI tap first closes any user point open in the edit panel.
                    if (AppData.getInstance().getEditedUserPoi() != null)
                        editPanel.clearEditedPoint();
                    // When one POI is pinned, selecting other POIs is ignored.
                    if (selectedPoiId == null) {
                        mapFragment.selectPoi(poiId, 2);

                        PoiItem poi = AppData.getInstance().getPoiById(poiId);
                        poiListAdapter.getPosition(poi);
                        // A panel state requested elsewhere is used for this one showing;
                        // otherwise the panel opens ANCHORED.
                        PanelState state = requestedPanelState == null ? PanelState.ANCHORED : requestedPanelState;
                        requestedPanelState = state;
                        slidingPanel.showPoi(poi, state, false, false);

                        // Reset so that the next selection falls back to ANCHORED again.
                        requestedPanelState = null;
                    }

                    break;

                case 1:
                    // Player state change: the panel hides when the player is free and returns to
                    // defaultPanelState while audio is playing or paused.
                    if (PoiPlayer.instance.isFree()) {
                        slidingPanel.panelLayout.setPanelState(PanelState.HIDDEN);
                    } else if (PoiPlayer.instance.isPlaying() || PoiPlayer.instance.isPaused()) {
                        slidingPanel.panelLayout.setPanelState(defaultPanelState());
                    }
                    updateArrowPanel();
                    ArrowDirection state = arrowPanel.getState();
                    if (state != ArrowDirection.hidden) {
                    }
                    break;

                case 2:
                    poiListView.setVisibility(View.VISIBLE);
                    break;

                case 3:
                    updateArrowPanel();
                    arrowPanel.getState();
                    break;

                case 4: // Request for slide show
                    if (poiId == null || poiId.isEmpty())
                        break;
                    // The message is split on ':'. For example, "p12:3" opens SlideShowActivity on
                    // POI p12 at image 3. A message without a second part is ignored, and a
                    // non-numeric index leaves the index at 0.
                    String[] extra = poiId.split(":");
                    if (extra.length < 2)
                        break;
                    String id = extra[0];
                    int index = 0;
                    try {
                        index = Integer.parseInt(extra[1]);
                    } catch (NumberFormatException ex) {
                    }
                    Intent svIntent = new Intent(RouteActivity.this, SlideShowActivity.class);
                    svIntent.putExtra("KEY_IMAGEINDEX", index);
                    svIntent.putExtra("KEY_POI_ID", id);
                    startActivityForResult(svIntent, 0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Self-rescheduling task run on handler. Each run recomputes outOfMapArea from the last
     * location, updates the follow-me and route button visibility, and posts itself again; onStop
     * removes it from the handler.
     */
    public Runnable refreshRunnable = new Runnable() {
        private boolean first = true;
        // Repost interval in milliseconds; every run reposts after 5000 ms.
        private int delay = 5000;

        @Override
        public void run() {
            // The checks wait until onStart has found followMeButton, but the repost at the end
            // happens regardless.
            if (followMeButton != null) {
                // The user counts as outside until a known location inside the first map area's
                // bounding box proves otherwise.
                outOfMapArea = true;
                if (!first) {
                    delay = 5000;
                }
                first = false;

                if (AppState.instance.isLocationEnabled()) {
                    LatLng point = AppState.instance.getLastLocation();
                    if (point == null)
                        point = AppState.instance.getLastLocation();
                    if (point != null) {
                        List<MapArea> areas = AppData.getInstance().getDestination().getMaps();
                        // Only the first map area of the destination is tested.
                        if (areas != null && areas.size() > 0 && areas.get(0) != null) {
                            BoundingBox box = areas.get(0).getBoundingBox();
                            // Inside means the longitude is within west..east and the latitude
                            // within south..north, edges included. For example, box W -0.2, E 0.1,
                            // S 51.4, N 51.6 and point (51.5, 0.0) gives outOfMapArea false.
                            if (!(point.getLng() > box.getEast() || point.getLng() < box.getWest()
                                    || point.getLat() > box.getNorth() || point.getLat() < box.getSouth())) {
                                outOfMapArea = false;
                            }
                        }
                    }
                }

                // Visibility is changed only when it differs from the computed state.
                if (outOfMapArea && followMeButton.getVisibility() == View.VISIBLE) {
                    followMeButton.setVisibility(View.GONE);
                } else if (!outOfMapArea && (followMeButton.getVisibility() == View.GONE || followMeButton.getVisibility() == View.INVISIBLE)) {
                    followMeButton.setVisibility(View.VISIBLE);
                }

                updateRouteButtonVisibility(RouteActivity.this);
            }
            handler.postDelayed(refreshRunnable, delay);
        }
    };

    /**
     * Closing the route editor selects the NO_ROUTE_ID route, as if the user had picked it from
     * the list.
     */
    public View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onViewTextChosen(null, "" + NO_ROUTE_ID);
        }
    };

    /**
     * Shows the route calculation button only when the user is inside the map area, GraphHopper is
     * ready, and the user's location lies in the first route-finding box. It is called from
     * refreshRunnable and when GraphHopper finishes loading.
     */
    public static void updateRouteButtonVisibility(RouteActivity activity) {
        if (activity instanceof JournalPlaybackActivity)
            return;
        View v = activity.calcRouteButton;
        if (v == null)
            return;
        int vis = View.GONE;
        if (!activity.outOfMapArea && GraphHopperHelper.getInstance().isReady()) {
            boolean isUserInRouteFindingArea = false;
            if (AppData.getInstance().getContainer().mapArea.getRouteFindingAreas() != null && !AppData.getInstance().getContainer().mapArea.getRouteFindingAreas().isEmpty()) {
                // Only the first value of the route-finding map is used, so the box chosen depends
                // on that map's iteration order.
                BoundingBox data = (BoundingBox) AppData.getInstance().getContainer().mapArea.getRouteFindingAreas().values().toArray()[0];
                com.cyrotia.audioguide.data.map.BoundingBox boundingBox = new com.cyrotia.audioguide.data.map.BoundingBox(data);
                LatLng m = AppState.instance.getLastLocation();
                // When no location is cached, the last known location is fetched instead.
                isUserInRouteFindingArea = boundingBox.contains(m == null ? AppState.instance.fetchLastKnownLocation() : m);
            }

            vis = isUserInRouteFindingArea ? View.VISIBLE : View.GONE;
        }
        v.setVisibility(vis);
    }

    /**
     * Turns favorites mode on in AppData and shows the add-favorite button. It removes candidate
     * POI markers that are not favorites and draws markers for the user's own favorite points. A
     * long toast explains the mode when there are no favorites of either kind.
     */
    public final void enableFavoritesMode() {
        AppData.getInstance().setFavoritesMode(true);
        favoritesButton.setActivated(true);
        favoritesButton.invalidate();
        addFavoriteButton.setVisibility(View.VISIBLE);

        if (FavoritesHelper.getFavoritePoiIds().isEmpty() && FavoritesHelper.getUserFavoritePois().isEmpty()) {
            Toast.makeText(AGApplication.context, R.string.my_favorites_help, Toast.LENGTH_LONG).show();
        }

        if (mapFragment.candidatePois != null) {
            for (PoiItem poi: mapFragment.candidatePois) {
                if (!FavoritesHelper.isFavorite(poi.getId()))
                    mapFragment.removeMarker(poi.getId());
            }
        }

        // Markers for user-created favorite points are added from a snapshot list of the map's
        // values.
        for (PoiItem p: new ArrayList<PoiItem>(FavoritesHelper.getUserFavoritePois().values())) {
            mapFragment.createPoiMarker(mapFragment.mapView, p, false);
        }
        mapFragment.mapView.invalidate();
    }

    /**
     * Does nothing unless planning points are enabled. It first installs planningHandler on the
     * main looper and then requests the destination's journals, so the reply posted back with the
     * GETJOURNALS id is always handled on the UI thread.
     */
    public final void loadPlanningJournals() {
        if (!AppData.getInstance().isPlanningPointsEnabled())
            return;

        planningHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                SyncTask task = (SyncTask) msg.obj;
                // Only a GETJOURNALS reply that carries a non-null box is processed; other
                // messages are dropped.
                if (msg.what == PlanningView.JournalMessage.GETJOURNALS.id && task != null && task.box != null) {
                    ArrayList<Journal> journals = new ArrayList<Journal>();
                    if (task.box.getObjects() != null && task.box.getObjects().size() > 0) {
                        for (ObjBox box : task.box.getObjects()) {
                            if (box.getJournal() == null)
                                continue;
                            journals.add(box.getJournal());
                        }
                    }

                    // The journal titled "faw" holds the user's own points, and its trackers are
                    // looked up by time in the loop below.
                    Journal favJournal = null;
                    for (Journal journal : journals)
                        if (journal.getTitle().equals("faw")) {
                            favJournal = journal;
                            break;
                        }
                    // In every other journal, a tracker that names a known POI gets a yellow pin
                    // at the POI's position. Otherwise it gets a titled marker at the matching
                    // "faw" tracker's position.
                    for (Journal journal : journals) {
                        if (!journal.getTitle().equals("faw")) {
                            for (Tracker tracker : journal.getTrackersList()) {
                                GeoPoint2 poi = AppData.getInstance().getPoiById(tracker.getObjectId());
                                if (poi != null) {
                                    Drawable marker = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_place_24dp));
                                    marker.setTint(getResources().getColor(R.color.route_yellow));

                                    Marker m = new Marker(poi.latLng);
                                    m.setAnchor(new PointF(0.0f, 0.0f));
                                    m.setHotspot(Marker.HotspotPlace.LOWER_LEFT_CORNER);
                                    m.setMarker(marker);

                                    routeMarkers.add(m);
                                    mapFragment.mapView.addMarker(m);
                                } else {
                                    // user points are matched by the tracker time of the "faw" journal
                                    String poiId = tracker.getObjectId();
                                    Tracker fawTracker = null;
                                    if (favJournal != null && poiId != null) {
                                        for (Tracker t : favJournal.getTrackersList()) {
                                            if (t == null)
                                                continue;
                                            if (poiId.equals("" + t.getTime())) {
                                                fawTracker = t;
                                                break;
                                            }
                                        }
                                    }
                                    // Trackers with no matching "faw" entry get no marker.
                                    if (fawTracker == null)
                                        continue;

                                    Drawable marker = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_place_24dp));
                                    marker.setTint(getResources().getColor(R.color.route_yellow));

                                    // The titled marker layout is inflated, filled and rendered
                                    // into a bitmap, so the map can draw it as a plain drawable.
                                    RelativeLayout frame = (RelativeLayout) ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.titled_marker, null);

                                    TextView textContainer = (TextView) frame.findViewById(R.id.marker_text);
                                    ImageView imageContainer = (ImageView) frame.findViewById(R.id.icon);
                                    textContainer.setTextColor(getResources().getColor(R.color.color_white_true));

                                    if (tracker.getTitle() != null && !tracker.getTitle().isEmpty()) {
                                        // Windows line breaks are replaced before lone newlines,
                                        // so that "a\r\nb" becomes "a b" rather than keeping a
                                        // stray carriage return.
                                        String title = tracker.getTitle().replace("\r\n", " ").replace("\n", " ");
                                        textContainer.setText(title);
                                    } else {
                                        textContainer.setVisibility(View.GONE);
                                    }
                                    imageContainer.setImageDrawable(marker);
                                    frame.setDrawingCacheEnabled(true);
                                    // Measuring with UNSPECIFIED gives the layout its natural
                                    // size, and laying it out at that size gives the drawing cache
                                    // its dimensions.
                                    frame.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                    frame.layout(0, 0, frame.getMeasuredWidth(), frame.getMeasuredHeight());
                                    frame.buildDrawingCache(true);
                                    // The bitmap copy is taken before the cache is disabled on the
                                    // next line.
                                    Bitmap bitmap = Bitmap.createBitmap(frame.getDrawingCache());
                                    frame.setDrawingCacheEnabled(false); // clear drawing cache
                                    BitmapDrawable text = new BitmapDrawable(RouteActivity.this.getResources(), bitmap);

                                    Marker m = new Marker(new LatLng(fawTracker.getLat(), fawTracker.getLng()));
                                    m.setAnchor(new PointF(0.0f, 0.0f));
                                    m.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
                                    m.setMarker(text);

                                    // The related object is a Tracker and not a PoiItem, so the
                                    // add-favorite selector in onStart ignores taps on these
                                    // markers while a user route is edited.
                                    m.setRelatedObject(tracker);

                                    routeMarkers.add(m);
                                    mapFragment.mapView.addMarker(m);
                                }
                            }
                        }
                        mapFragment.mapView.invalidate();
                    }
                }
            }
        };

        int id = PlanningView.JournalMessage.GETJOURNALS.id;
        SyncRequests.SyncScope scope = SyncRequests.SyncScope.LOC_REM;
        // Asks for the destination's journals; the result arrives at planningHandler with what
        // equal to the GETJOURNALS id.
        SyncRequests.cloneJournals(planningHandler, id, AppPreferences.instance.getDestinationId());
    }

    /**
     * Returns the same query object after setting its exclusion flags; a null query stays null.
     * Visited POIs are always excluded. Removed POIs are excluded only when repeat POI
     * notifications are off; for example, with repeats on, excludeRemoved stays false.
     */
    public final PoiRegistry.PoiQuery applyRouteOptions(PoiRegistry.PoiQuery q) {
        if (q == null)
            return null;

        q.excludeRemoved = false;
        q.excludeVisited = true;

        if (!AppPreferences.instance.isRepeatPoiNotification()) {
            q.excludeRemoved = true;
        }

        return q;
    }

    /**
     * Reverses enableFavoritesMode. It removes the user's favorite point markers, restores all
     * candidate POI markers and closes the edit panel. The add button stays visible while a user
     * route is being edited.
     */
    public final void disableFavoritesMode() {
        AppData.getInstance().setFavoritesMode(false);
        favoritesButton.setActivated(false);
        favoritesButton.invalidate();
        mapFragment.mapView.invalidate();
        if (AppData.getInstance().getEditedUserRoute() == null)
            addFavoriteButton.setVisibility(View.GONE);

        for (PoiItem p: new ArrayList<PoiItem>(FavoritesHelper.getUserFavoritePois().values())) {
            mapFragment.removeMarker(p.getId());
        }

        if (mapFragment.candidatePois != null) {
            for (PoiItem poi: mapFragment.candidatePois) {
                mapFragment.createPoiMarker(mapFragment.mapView, poi, false);
            }
        }
        editPanel.hideMenu();
        editPanel.clearEditedPoint();

        mapFragment.mapView.invalidate();
    }

    /**
     * Leaves route-setting mode. It clears the AppData flag, restores the route button's icon and
     * label, and removes the calculated path, the end marker and the route-area outline from both
     * the map and AppData. It is called from onStart, onBackPressed and resetRouteState.
     */
    public final void cancelRouteSetting() {
        AppData.getInstance().setSettingRoute(false);
        calcRouteTipText.setVisibility(View.GONE);

        calcRouteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_toolbar_calc_route), null, null);
        calcRouteButton.setText(R.string.route);
        if (AppData.getInstance().getCalculatedRoutePath() != null) {
            mapFragment.mapView.removePath(AppData.getInstance().getCalculatedRoutePath());
            AppData.getInstance().setCalculatedRoutePath(null);
        }
        if (AppData.getInstance().getCalculatedRouteEndMarker() != null) {
            mapFragment.mapView.removeMarker(AppData.getInstance().getCalculatedRouteEndMarker());
            AppData.getInstance().setCalculatedRouteEndMarker(null);
        }
        clearRouteCalculationArea();
        mapFragment.mapView.invalidate();
    }

    /**
     * Outlines one route-finding bounding box in green on the map. Without a current
     * subdestination, it picks the first box containing center, falling back to the first box.
     * With a subdestination, it picks the box whose key contains the node location's destination
     * id. It returns without drawing when no box is found or the node lacks location data.
     */
    public final void drawRouteCalculationArea(LatLng center) {
        if (center == null)
            center = AppState.instance.getLastLocation();

        com.cyrotia.mtg.model.mobile.BoundingBox b = null;
        if (AppData.getInstance().getContainer().mapArea != null && AppData.getInstance().getContainer().mapArea.getRouteFindingAreas() != null) {

            String subdestinatinId = AppData.getInstance().getCurrentSubdestinationId();
            if (subdestinatinId == null || subdestinatinId.isEmpty()) {
                for (com.cyrotia.mtg.model.mobile.BoundingBox b_ : AppData.getInstance().getContainer().mapArea.getRouteFindingAreas().values()) {
                    com.cyrotia.audioguide.data.map.BoundingBox boundingBox_ = new com.cyrotia.audioguide.data.map.BoundingBox(b_);
                    if (center != null && boundingBox_.contains(center)) {
                        b = b_;
                        break;
                    }
                }
                if (b == null)
                    b = (com.cyrotia.mtg.model.mobile.BoundingBox) AppData.getInstance().getContainer().mapArea.getRouteFindingAreas().values().toArray()[0];
            } else {
                Map<String, com.cyrotia.mtg.model.mobile.BoundingBox> boundingBoxMap = AppData.getInstance().getContainer().mapArea.getRouteFindingAreas();
                Node n = AppData.getInstance().getNodeById(subdestinatinId);
                if (n == null || n.getLocation() == null || n.getLocation().getDestinationId() == null)
                    return;
                for (String boundingBoxId : boundingBoxMap.keySet()) {
                    // Keys are matched by substring, and the first match in the map's key order
                    // wins.
                    if (boundingBoxId.contains(n.getLocation().getDestinationId())) {
                        b = boundingBoxMap.get(boundingBoxId);
                        break;
                    }
                }
            }

            if (b == null)
                return;
            Paint c = new Paint();
            c.setColor(getResources().getColor(R.color.color_green));
            c.setAntiAlias(true);
            c.setStyle(Paint.Style.STROKE);
            c.setStrokeWidth(8);
            RoutePath p = new RoutePath();
            p.paint = c;
            // Five points trace NW, NE, SE, SW and back to NW, so the outline is closed.
            p.addPoint(new LatLng(b.getNorth(), b.getWest()));
            p.addPoint(new LatLng(b.getNorth(), b.getEast()));
            p.addPoint(new LatLng(b.getSouth(), b.getEast()));
            p.addPoint(new LatLng(b.getSouth(), b.getWest()));
            p.addPoint(new LatLng(b.getNorth(), b.getWest()));
            // The stored path is the one clearRouteCalculationArea later removes from the map.
            AppData.getInstance().setRouteCalculationArea(p);
            mapFragment.mapView.addPath(p);
        }
    }

    /**
     * Removes the outline stored in AppData by drawRouteCalculationArea and redraws the map.
     */
    public final void clearRouteCalculationArea() {
        mapFragment.mapView.removePath(AppData.getInstance().getRouteCalculationArea());
        mapFragment.mapView.invalidate();
    }

    /**
     * When hidden, this shows the route list fragment, reloads the user routes and refreshes both
     * adapters before unhiding the list. When shown, it delegates to hideRoutesList. In both cases
     * the routes button label is updated.
     */
    public final void toggleRoutesList() {
        if (routesHidden) {
            routesHidden = false;
            if (mapListFragment != null) {
                mapListFragment.getView().setVisibility(View.VISIBLE);
                mapListFragment.loadUserRoutes();
                mapListFragment.routesAdapter.notifyDataSetChanged();
                mapListFragment.userRoutesAdapter.notifyDataSetChanged();
                // The width is capped at the shorter system screen side, so the cap is the same in
                // either orientation. For example, on a 1080x1920 screen a list wider than 1080 px
                // is set to 1080.
                int screenWidth = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
                if (mapListFragment.getView().getLayoutParams().width > screenWidth) {
                    mapListFragment.getView().getLayoutParams().width = screenWidth;
                }
                mapListFragment.setListHidden(false);
            }
            updateRoutesButton();
        } else {
            hideRoutesList();
        }

    }

    /**
     * A null argument cycles the mode. NONE or no mode becomes FOLLOW, restoring a saved non-zero
     * bearing. FOLLOW becomes FOLLOW_BEARING, rotated by the negated AppState scale.
     * FOLLOW_BEARING goes back to FOLLOW. Any other mode is kept. A non-null argument is applied
     * directly. When tracking is on and a location is known, the map then animates there over 1000
     * ms.
     */
    public final void setTrackingMode(TrackingMode trackingMode) {
        Float directionRotationInDegrees = null;
        TrackingMode m = mapFragment.mapView.getUserLocationTrackingMode();
        if (trackingMode == null) {
            if (m != null && m != TrackingMode.NONE) {
                if (m == TrackingMode.FOLLOW_BEARING) {
                    m = TrackingMode.FOLLOW;
                    if (AppData.getInstance().getSavedBearing() != 0) {
                        directionRotationInDegrees = AppData.getInstance().getSavedBearing();
                    }
                } else if (m == TrackingMode.FOLLOW) {
                    m = TrackingMode.FOLLOW_BEARING;
                    directionRotationInDegrees = - AppState.instance.scale;
                }

            } else {
                m = TrackingMode.FOLLOW;
                if (AppData.getInstance().getSavedBearing() != 0) {
                    directionRotationInDegrees = AppData.getInstance().getSavedBearing();
                }
            }
        } else {
            m = trackingMode;
        }
        mapFragment.mapView.setUserLocationTrackingMode(m);
        updateFollowMeButton();
        if (m != TrackingMode.NONE) {
            if (AppState.instance.getLastLocation() != null)
                mapFragment.mapView.animateMapPosition(AppState.instance.getLastLocation(), directionRotationInDegrees, 1000);
        }

    }

    /**
     * Picks the follow-me icon from the map's current tracking mode; modes other than FOLLOW and
     * FOLLOW_BEARING get the plain GPS icon.
     */
    public final void updateFollowMeButton() {
        if (followMeButton == null)
            return;
        TrackingMode m = mapFragment.mapView.getUserLocationTrackingMode();
        int id = R.drawable.ic_toolbar_gps;
        if (m == TrackingMode.FOLLOW) {
            id = R.drawable.ic_toolbar_gps_follow;
        } else if (m == TrackingMode.FOLLOW_BEARING) {
            id = R.drawable.ic_toolbar_gps_bearing;
        }
        followMeButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(id), null, null);
        followMeButton.setText(R.string.my_position);
    }

    @Override
    public final void onEvent(Event3 res) {
        // Registered in onStart for PendingResult events from RouteController. When no single POI
        // is pinned, the POI list is refiltered with the route options.
        PendingResult result = (PendingResult) res;
        if (selectedPoiId == null){
            showFilteredPois(applyRouteOptions(result.status).filter());
        }

        // Save user tracking information
        if (UserDb.getInstance(AGApplication.context) != null) {
            String[] poiIds = null;
            // The ids of pending POIs are collected, and each one whose POI has user tracking
            // enabled is recorded while a location is known.
            if (result.pending != null) {
                int count = result.pending.size();
                poiIds = new String[count];
                for (int i = 0; i < count; i++) {
                    poiIds[i] = result.pending.get(i).getId();
                }
            }
            if (poiIds != null) {
                for (String poiId: poiIds) {
                    LatLng pos = AppState.instance.getLastLocation();
                    boolean visible = AppData.getInstance().getPoiById(poiId).poi.isUserTracking();
                    if (pos != null && visible) {
                        // one event per POI and day
                        if (AppData.getInstance().getPoiTodayEvents().containsKey(poiId))
                            continue;
                        if (!AppData.getInstance().getPoiTodayEvents().containsKey(poiId)) {
                            Event event = new Event();
                            event.setDate(new Date().getTime());
                            event.setLocation(pos);
                            event.setObjectId(poiId);
                            UserDb.getInstance(AGApplication.context).savePoiEvent(event);
                            // Remembering the event in poiTodayEvents makes later PendingResults
                            // for the same POI skip it.
                            AppData.getInstance().getPoiTodayEvents().put(poiId, event);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onViewTextChosen(View view, String id) {
        // Called by the route list and by closeListener. It resolves the id to a route, starts it,
        // and redraws the route, calculated path and end marker, then zooms to the route's
        // waypoints. When no route matches, it returns after only hiding the list.
        hideRoutesList();
        LabelledItem selected = null;
        try {
            Map<String, Integer> ids = AppData.getInstance().getRoutesStringIdsToIntegers();

            String stroId = null;
            for (Map.Entry<String, Integer> entry : ids.entrySet()) {
                if (entry.getValue().equals(id)) {
                    stroId = entry.getKey();
                    break;
                }

            }
            if (stroId != null) {
                selected = AppData.getInstance().getRoute(stroId);
            }
        } catch (Exception e) {

        }

        if (selected == null) {
            // The id is parsed as an integer key of the routes map; closeListener passes "0", so
            // it selects the route stored under 0.
            selected = (LabelledItem) AppData.getInstance().getRoutes().get(Integer.valueOf(id));
            if (selected == null)
                return;
        }
        int selectedRouteId = selected.getId();

        // Negative ids leave the AppData selection unchanged, and the selected route is then read
        // back from AppData.
        if (selectedRouteId >= 0) {
            AppData.getInstance().setSelectedRouteId(selectedRouteId);
        }

        selectedRoute = AppData.getInstance().getSelectedRoute();
        if (selectedRoute instanceof RouteItem) {
            // start a custom route
            RouteController controller = RouteController.getInstance();
            RouteItem routeItem = (RouteItem) selectedRoute;
            CustomRouteRunner runner = new CustomRouteRunner(controller);
            controller.customRoute = runner;
            runner.route = routeItem;
            // A custom route gets a fresh CustomRouteRunner in its initial state, installed on the
            // controller, and is shown read-only in the editor. Other routes are started by the
            // controller, and the editor is cleared.
            runner.state = runner.initialState;
            showRouteEditor((RouteItem) AppData.getInstance().getSelectedRoute());
        } else {
            RouteController.getInstance().startRoute(selectedRoute);
            routeEditorPanel.clearRoute();
            addFavoriteButton.setVisibility(View.GONE);
        }

        RouteMapFragment fragment = mapFragment;
        // clearPaths also drops the calculated path, so it and the end marker are added back
        // below.
        fragment.mapView.clearPaths();
        fragment.mapView.removeMarker(AppData.getInstance().getStartPoint());
        fragment.mapView.removeMarker(AppData.getInstance().getEndPoint());
        LabelledItem route = AppData.getInstance().getSelectedRoute();
        fragment.route = route;
        if (route != null && route instanceof RouteItem) {
            fragment.getResources().getColor(R.color.color_light_blue);
            // Waypoints of a custom route are drawn with width 3.
            fragment.drawRoute(fragment.mapView, ((RouteItem) route).getWaypointLocations(), 3);
        }
        if (AppData.getInstance().getCalculatedRoutePath() != null) {
            fragment.mapView.addPath(AppData.getInstance().getCalculatedRoutePath());
        }
        if (AppData.getInstance().getCalculatedRouteEndMarker() != null) {
            fragment.mapView.addMarker(AppData.getInstance().getCalculatedRouteEndMarker());
        }

        if (selected instanceof RouteItem) {
            LatLng[] waypoints = ((RouteItem) selected).getWaypointLocations();

            // Minimums start at Integer.MAX_VALUE and maximums at 0, and null waypoints are
            // skipped. For example, waypoints (48.85, 2.29) and (48.86, 2.35) give corners (48.85,
            // 2.29) and (48.86, 2.35).
            double maxLat = 0;
            double maxLng = 0;
            double minLat = Integer.MAX_VALUE;
            double minLng = Integer.MAX_VALUE;
            for (LatLng l : waypoints) {
                if (l == null)
                    continue;
                if (l.getLat() > maxLat)
                    maxLat = l.getLat();
                if (l.getLat() < minLat)
                    minLat = l.getLat();
                if (l.getLng() > maxLng)
                    maxLng = l.getLng();
                if (l.getLng() < minLng)
                    minLng = l.getLng();
            }

            // zoomToFit gets two corners, the minimum and the maximum lat/lng. The resulting zoom
            // is passed on to the fragment.
            ArrayList<LatLng> bounds = new ArrayList<>();
            bounds.add(new LatLng(minLat, minLng));
            bounds.add(new LatLng(maxLat, maxLng));
            mapFragment.mapView.zoomToFit(bounds, new FloatCallback() {
                @Override
                public void onValueChanged(float zoom) {
                    mapFragment.onZoomChanged(zoom);
                }
            });
        }
    }

    @Override
    public final void onBackPressed() {
        // close the POI editor first
        if (AppData.getInstance().getEditedUserPoi() != null) {
            editPanel.clearEditedPoint();
            return;
        }

        // On leaving, route setting and crowds mode are turned off and the crowds button reset
        // before the activity finishes.
        cancelRouteSetting();
        CrowdsHelper.getInstance().setCrowdsAcive(false);
        mapFragment.mapView.removeClusters();
        crowdsButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_toolbar_group_wrapper), null, null);
        crowdsButton.setText(R.string.crowds);

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The search_item extra keeps a forced online map; any other launch resets it before the
        // base class is created.
        boolean search = false;
        Bundle b = getIntent().getExtras();
        if (b != null)
            search = b.getBoolean("search_item");
        if (!search)
            AppData.getInstance().setForceOnlineMap(false);
        super.onCreate(savedInstanceState);

        // Builds the string-to-integer route id map that onViewTextChosen looks up.
        AppData.getInstance().setRoutesStringIdsToIntegers();
        setContentView(R.layout.activity_route_hotels_app);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Tier from the screen in dp: 411x731 gives 0, 600x960 gives 1, and 800x1280 gives 2.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        if (dpWidth >= 800 && dpHeight >= 800) {
            layoutTier = 2;
        } else if (dpWidth >= 500 && dpHeight >= 500) {
            layoutTier = 1;
        }

        poiPicCardView = (CardView) findViewById(R.id.poiPicCardView);
        poiPicImageView = (ImageView) findViewById(R.id.poiPicImageView);
        poiPicTextView = (TextView) findViewById(R.id.poiPicTextView);
        iconsPanelFirst = (LinearLayout) findViewById(R.id.iconsLLPanel1);
        iconsPanelSecond = (LinearLayout) findViewById(R.id.iconsLLPanel2);
        calcRouteTipText = (TextView) findViewById(R.id.calcRouteTipText);
        addFavoriteButton = (FloatingActionButton) findViewById(R.id.add_favorite_btn);
        editPanel = (EditPanel)findViewById(R.id.editPanel);
        routeEditorPanel = (RouteEditorPanel) findViewById(R.id.mapRouteEditor);
        searchButton = (Button) findViewById(R.id.toolbar_button_search);
        routesButton = (Button) findViewById(R.id.toolbar_button_routes);
        // Restores the pinned POI, the route list visibility and the hidden search button. An
        // empty saved POI id means no POI was pinned.
        if (savedInstanceState != null) {
            final String poiId = savedInstanceState.getString("curiousPoiId");
            if(!poiId.isEmpty()){
                selectedPoiId=poiId;
            }
            routesHidden = savedInstanceState.getBoolean("isRoutesHidden", true);
            if (routesHidden) {
                hideRoutesList();
            } else {
                // toggleRoutesList only opens the list when routesHidden is true, so it is set to
                // true first and the toggle then shows the list.
                routesHidden = true;
                toggleRoutesList();
            }
            this.hideExcessiveButtons = savedInstanceState.getBoolean("hideExcessiveButtons", false);
        }

        compassView = (ImageView) findViewById(R.id.compass);

        // A pinned POI hides the settings button.
        if (selectedPoiId != null && !selectedPoiId.isEmpty()) {
            Button  opt = (Button)findViewById(R.id.toolbar_button_settings);
            opt.setVisibility(View.GONE);
        }

        SlidingUpPanelLayout slider =
                (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpHeight_ = metrics.heightPixels / metrics.density;
        // Screens taller than 790 dp anchor the sliding panel at 30% of its height.
        if (dpHeight_ > 790) {
            slider.setAnchorPoint(0.3f);
        }
        slidingPanel = new SlidingPanelHelper(RouteActivity.this, slider);
        arrowPanel = (StatefulArrowView) findViewById(R.id.arrowPanel);

        if (layoutTier > 0) {
            // Tier 1 makes the arrow panel 60 dp square with an 11 dp left margin; tier 2 makes it
            // 90 dp with 15 dp. Tier 0 keeps the layout's size.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrowPanel.getLayoutParams();
            if (layoutTier == 1) {
                params.height = (int) (60 * metrics.density);
                params.width = (int) (60 * metrics.density);
                params.leftMargin = (int) (11 * metrics.density);
            }
            else if (layoutTier == 2) {
                params.height = (int) (90 * metrics.density);
                params.width = (int) (90 * metrics.density);
                params.leftMargin = (int) (15 * metrics.density);
            }
        }

        poiListView = (ListView) findViewById(R.id.poi_list_view);
        updateArrowPanel();
        setArrowDirection(ArrowPanel.ArrowDirection.hidden);

        poiListView.setOnItemClickListener(new ListItemClickListener());
        poiListAdapter = new PoiListAdapter(RouteActivity.this, new ArrayList<PoiItem>());
        poiListView.setAdapter(poiListAdapter);
        poiListAdapter.deleteListener = new ActivityHolderCallback(this);

        // These three controller listeners are removed again in onDestroy.
        RouteController.getInstance().addListener(FlagResult.class, flagListener);
        RouteController.getInstance().addListener(RouteModeResult.class, modeListener);
        RouteController.getInstance().addListener(DirectionsStepResult.class, stepListener);

        Intent i = getIntent();
        boolean clusteringValue = i.getBooleanExtra("map_clustering_key", false);
        if (clusteringValue) {
            clusteringEnabled = true;
        }

        // Locate the map fragment that's embedded in this activity or place a new one
        if (savedInstanceState == null) {
            // The new fragments get back-references to this activity, and the list fragment is
            // retained across configuration changes.
            mapFragment = new RouteMapFragment();
            mapFragment.zoomAnimation = AGActionBarActivity.alphaAnimation;
            mapListFragment = new RouteListFragment();
            mapListFragment.callback = RouteActivity.this;
            mapFragment.routeActivity = RouteActivity.this;
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = supportFragmentManager.beginTransaction();
            // Fragments are added under fixed tags, so that after recreation the else branch below
            // can find them again with findFragmentByTag.
            ft.add(com.stfalcon.chatkit.R.id.container, mapFragment, "mapFragmentTag").commit();
            mapListFragment.setRetainInstance(true);
            FragmentManager supportFragmentManager1 = getSupportFragmentManager();
            FragmentTransaction ft1 = supportFragmentManager1.beginTransaction();
            ft1.add(R.id.routeListContainer, mapListFragment, "mapListFragmentTag").commit();


            // -1 means the intent named no route. If the current subdestination differs from the
            // one recorded last time, the route is reset to NO_ROUTE_ID; for example, previous "a"
            // and current "b" give route 0. The current subdestination is then recorded for the
            // next launch.
            int selectedRouteId = getIntent().getIntExtra("key_route_id", -1);

            // If there is no route selected
            if (selectedRouteId == -1) {
                if (AppData.getInstance().getCurrentSubdestinationId() != null && !AppData.getInstance().getCurrentSubdestinationId().equals(AppData.getInstance().getPreviousSubdestinationId())) {
                    selectedRouteId = NO_ROUTE_ID;
                }
            }
            AppData.getInstance().setPreviousSubdestinationId(AppData.getInstance().getCurrentSubdestinationId());

            if (selectedRouteId >= 0) {
                AppData.getInstance().setSelectedRouteId(selectedRouteId);
            }
            selectedRoute = AppData.getInstance().getSelectedRoute();
            if (selectedRoute instanceof RouteItem) {
                // start a custom route
                RouteController controller = RouteController.getInstance();
                RouteItem routeItem = (RouteItem) selectedRoute;
                CustomRouteRunner runner = new CustomRouteRunner(controller);
                controller.customRoute = runner;
                runner.route = routeItem;
                runner.state = runner.initialState;
            } else {
                RouteController.getInstance().startRoute(selectedRoute);
            }

            noFilter = getIntent().getBooleanExtra("no_filter", false);
            String poiId = getIntent().getStringExtra("poiId");

            // There is a dynamically changed POI list to display
            poiIdList = getIntent().getStringArrayListExtra("poiList");
            if (poiIdList != null) {
                // A fixed POI list forces noFilter, hides the search button and is handed to the
                // map fragment.
                noFilter = true;
                List<PoiItem> pois = AppData.getInstance().getPOIs(poiIdList);
                hideSearchButton();
                mapFragment.pois = pois;
            }

            // There is one POI to display
            if (poiId != null) {
                hideSearchButton();
                selectedPoiId = poiId;
                mapFragment.curiousPoi = AppData.getInstance().getPoiById(selectedPoiId);
            } else {
                selectedPoiId = null;
                mapFragment.curiousPoi=null;
            }
        } else {
            // After recreation, the search button is hidden again when needed. The fragments are
            // found by tag and pointed back at this new activity instance.
            if (selectedPoiId != null || hideExcessiveButtons)
                hideSearchButton();
            mapFragment = (RouteMapFragment) getSupportFragmentManager().findFragmentByTag("mapFragmentTag");
            mapFragment.zoomAnimation = AGActionBarActivity.alphaAnimation;
            mapFragment.routeActivity = RouteActivity.this;
            mapListFragment = (RouteListFragment) getSupportFragmentManager().findFragmentByTag("mapListFragmentTag");
        }

        // While the player is playing, any orientation change shows the hint view and sets
        // hintShown. onPause reads that flag, and onResume clears it.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (PoiPlayer.instance != null && PoiPlayer.instance.isPlaying() && hintView != null) {
                    hintShown = true;
                    hintView.setVisibility(View.VISIBLE);
                }
            }
        };

        // The listener is enabled only when the device can report orientation.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }

        // Tapping the compass resets the map rotation to 0.
        compassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapFragment != null && mapFragment.mapView != null)
                    mapFragment.mapView.setMapRotation(0);
            }
        });
        // Opening with my_points_key starts in favorites mode, which onDestroy switches off again.
        if (getIntent().getBooleanExtra("my_points_key", false))
            AppData.getInstance().setFavoritesMode(true);
    }

    /**
     * Also sets hideExcessiveButtons, which is saved in instance state so the button stays hidden
     * after recreation.
     */
    public final void hideSearchButton() {
        searchButton.setVisibility(View.GONE);
        hideExcessiveButtons = true;
    }

    @Override
    public void onDestroy() {
        // Unregisters everything the sliding panel and this activity attached to shared singletons
        // before dropping the panel.
        RouteController.getInstance().removeListener(ErrorResult.class, slidingPanel.errorListener);
        RouteController.getInstance().removeListener(CancelledResult.class, slidingPanel.cancelListener);
        PoiPlayer.instance.getStateListeners().remove(slidingPanel.stateListener);
        slidingPanel.receiver.unregister();
        slidingPanel.observer.cleanup();
        slidingPanel.cleanup();
        slidingPanel = null;
        RouteController.getInstance().removeListener(FlagResult.class, flagListener);
        RouteController.getInstance().removeListener(RouteModeResult.class, modeListener);
        RouteController.getInstance().removeListener(DirectionsStepResult.class, stepListener);
        super.onDestroy();
        orientationListener.disable();
        // Favorites mode is reset only when the activity turned it on through the my_points_key
        // extra.
        if (getIntent().getBooleanExtra("my_points_key", false))
            AppData.getInstance().setFavoritesMode(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The journal playback subclass does not forward pause to the map view.
        if (mapFragment.mapView != null && !(this instanceof JournalPlaybackActivity))
            mapFragment.mapView.onPause();
        // The calculated route end marker is taken off the map while paused.
        if (AppData.getInstance().getCalculatedRouteEndMarker() != null) {
            mapFragment.mapView.removeMarker(AppData.getInstance().getCalculatedRouteEndMarker());
        }

        // When no POI is pinned, audio is playing, no hint has been shown since onResume and the
        // screen is on, a TextResult is dispatched to the route controller.
        if ((selectedPoiId == null)
                && PoiPlayer.instance.isPlaying()
                && !hintShown) {
            if (AppState.instance.isScreenOn()) {
                RouteController.getInstance().dispatchEvent(new TextResult());
            }
        }
        getIntent().getBooleanExtra("finish", false);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mapFragment.mapView != null && !(this instanceof JournalPlaybackActivity))
            mapFragment.mapView.onResume();

        // The hint counts as unshown again for this resumed session.
        hintShown = false;
        if (AppData.getInstance().isFavoritesMode())
            enableFavoritesMode();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Horizontal content padding grows with the tier: 60, 90 or 120 dp.
        if (contentView != null) {
            if (layoutTier == 0)
                contentView.setPadding(dpToPx(60), dpToPx(0), dpToPx(60), 0);
            else if (layoutTier == 1) {
                contentView.setPadding(dpToPx(90), dpToPx(0), dpToPx(90), 0);
            }
            else if (layoutTier == 2) {
                contentView.setPadding(dpToPx(120), dpToPx(0), dpToPx(120), 0);
            }
        }

        // Opens the POI editor at zoom 17 for the pinned POI or, failing that, the user POI being
        // edited.
        PoiItem poi = AppData.getInstance().getPoiById(selectedPoiId);
        if (poi == null)
            poi = AppData.getInstance().getEditedUserPoi();
        if (poi != null) {
            mapFragment.mapView.setZoom(17);
            showPoiEditor(poi);
        }

        // A pinned POI is only selected. Otherwise the current navigation query is applied and the
        // event listeners are registered, which onStop removes again.
        if (selectedPoiId != null) {
            mapFragment.selectPoi(selectedPoiId, 2);
        } else {
            selectedRoute = AppData.getInstance().getSelectedRoute();
            PoiRegistry.PoiQuery q = RouteController.getInstance().getNavigationInfo();
            if (q != null) {
                // Route options are applied only when the selected route is not a custom route.
                if (!(selectedRoute instanceof RouteItem)) {
                    q = applyRouteOptions(q);
                }
                showFilteredPois(q.filter());
            }
            RouteController.getInstance().addListener(CodeMessageResult.class, poiListener);
            RouteController.getInstance().addListener(PendingResult.class, this);
        }

        // Until this lookup succeeds, refreshRunnable skips its visibility checks.
        followMeButton = (Button) findViewById(R.id.toolbar_button_followme);
        if (followMeButton != null) {
            followMeButton.setCompoundDrawables(null, getResources().getDrawable(R.drawable.ic_toolbar_gps_follow), null, null);
            followMeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(AGActionBarActivity.alphaAnimation);
                    setTrackingMode(null);
                }
            });

        }
        // Sets the icon with intrinsic bounds for the actual tracking mode, replacing the one set
        // just above.
        updateFollowMeButton();

        // Draw journals that were queued for display on the map
        Map<String, RouteMapData> displayRouteMapData = AppData.getInstance().getDisplayRouteMapData();
        if (displayRouteMapData.size() != 0) {
            ArrayList<String> removedKeys = new ArrayList<>();
            boolean changed = false;
            for (String key : displayRouteMapData.keySet()) {
                RouteMapData data = displayRouteMapData.get(key);
                // Only entries that have trackers, ways and points are handled; others stay
                // queued.
                if (data.getJournal().getTrackersList().size() != 0 && data.getJournal().getWaysMap().size() != 0
                        && data.getPoints() != null && data.getPoints().size() != 0) {
                    data.getJournal().getId();
                    data.getStatus();
                    // Entries marked for deletion have their paths and markers removed, and their
                    // keys are dropped from AppData after the loop.
                    if (data.getStatus() == RouteMapData.STAT_DEL) {
                        if (data.getPaths().size() > 0) {
                            for (RoutePath path : data.getPaths()) {
                                mapFragment.mapView.removePath(path);
                            }
                        }
                        if (data.getMarkers().size() > 0) {
                            for (Marker marker : data.getMarkers()) {
                                mapFragment.mapView.removeMarker(marker);
                            }
                        }
                        removedKeys.add(key);
                    } else {
                        data.getMarkers().size();
                        removedKeys.size();
                        // Entries that already have markers or paths were drawn earlier and are
                        // skipped, so a repeated onStart does not draw them twice.
                        if (data.getMarkers().size() != 0 || data.getPaths().size() != 0) {
                            continue;
                        }
                        // The journal's points are drawn as a dashed line, 40 px on and 40 px off,
                        // with a 2 px stroke.
                        RoutePath path = new RoutePath();
                        path.label = "Journal" + ":" + data.getJournal().getId();
                        path.points = data.getPoints();
                        Paint paint = new Paint();
                        paint.setColor(-256);
                        paint.setAntiAlias(true);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(2.0F);
                        paint.setPathEffect(new DashPathEffect(new float[]{40.0F, 40.0F}, 0.0F));
                        path.paint = paint;
                        mapFragment.mapView.addPath(path);
                        data.getPaths().add(path);
                        // The counter advances for every tracker, including those skipped for a
                        // zero coordinate; trackers A, B at (0,0) and C get markers 1 and 3.
                        int number = 1;
                        for (Tracker tracker : data.getJournal().getTrackersList()) {
                            if (tracker.getLat() != 0.0 && tracker.getLng() != 0.0) {
                                LatLng position = new LatLng(tracker.getLat(), tracker.getLng());
                                View frame = ((LayoutInflater) mapFragment.getActivity().getApplicationContext()
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                        .inflate(R.layout.marker_number, null);
                                ((TextView) frame.findViewById(R.id.marker_text)).setText("" + number);
                                frame.setDrawingCacheEnabled(true);
                                frame.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                frame.layout(0, 0, frame.getMeasuredWidth(), frame.getMeasuredHeight());
                                frame.buildDrawingCache(true);
                                Bitmap bitmap = Bitmap.createBitmap(frame.getDrawingCache());
                                frame.setDrawingCacheEnabled(false);
                                BitmapDrawable drawable = new BitmapDrawable(mapFragment.getResources(), bitmap);
                                Marker marker = new Marker(position);
                                marker.setAnchor(new PointF(0.0F, 0.0F));
                                marker.setHotspot(Marker.HotspotPlace.CENTER);
                                marker.setMarker(drawable);
                                mapFragment.mapView.addMarker(marker);
                                data.getMarkers().add(marker);
                            }
                            number++;
                        }
                    }
                    // Any handled entry triggers a single map redraw after the loop.
                    changed = true;
                }
            }
            // Deleted keys are removed only after the loop rather than while iterating keySet.
            AppData.getInstance().removeDisplayRouteMapData(removedKeys);
            if (changed) {
                mapFragment.mapView.invalidate();
            }
        }

        // Draw single markers that were queued for display on the map
        Map<String, MarkerMapData> displayMarkerMapData = AppData.getInstance().getDisplayMarkerMapData();
        if (displayMarkerMapData.size() != 0) {
            ArrayList<String> removedKeys = new ArrayList<>();
            boolean changed = false;
            for (String key : displayMarkerMapData.keySet()) {
                MarkerMapData data = displayMarkerMapData.get(key);
                // Entries without a point, and those that already have a marker, are skipped.
                if (data.getPoint() == null) {
                    continue;
                }
                data.getId();
                data.getStatus();
                // A deleted entry's marker is removed from the map, and its key is dropped after
                // the loop.
                if (data.getStatus() == MarkerMapData.STAT_DEL) {
                    if (data.getMarker() != null) {
                        mapFragment.mapView.removeMarker(data.getMarker());
                    }
                    removedKeys.add(key);
                } else {
                    if (data.getMarker() != null || data.getPoint() == null) {
                        continue;
                    }
                    Marker marker = new Marker(data.getPoint());
                    Bitmap bitmap = ((BitmapDrawable) mapFragment.getResources()
                            .getDrawable(R.drawable.redpinshadowed)).getBitmap();
                    // The pin is scaled to the selected-marker width with its aspect ratio kept; a
                    // 100x150 bitmap at size 48 becomes 48x72.
                    int size = (int) mapFragment.getResources().getDimension(R.dimen.map_marker_selected_size);
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, bitmap.getHeight() * size / bitmap.getWidth(),
                            false);
                    marker.setAnchor(new PointF(0.0F, 0.0F));
                    marker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
                    marker.setMarker(new BitmapDrawable(mapFragment.getResources(), scaled));
                    // The marker is stored only when the map returns one, so a failed add is tried
                    // again on a later onStart.
                    Marker added = mapFragment.mapView.addMarker(marker);
                    if (added != null) {
                        data.setMarker(added);
                    }
                }
                changed = true;
            }
            AppData.getInstance().removeDisplayMarkerMapData(removedKeys);
            if (changed) {
                mapFragment.mapView.invalidate();
            }
        }

        routesButton.setVisibility(View.VISIBLE);
        routesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AGActionBarActivity.alphaAnimation);
                toggleRoutesList();
            }
        });

        crowdsButton = (Button) findViewById(R.id.toolbar_button_crowds);
        if (crowdsButton != null) {
            // The crowds button is always hidden on this screen.
            crowdsButton.setVisibility(View.GONE);
        }
        calcRouteButton = (Button) findViewById(R.id.toolbar_button_calc_route);
        if (calcRouteButton != null) {
            // The route button is synced with the persisted route-setting flag, and each click
            // toggles it.
            if (AppData.getInstance().isSettingRoute()) {
                startRouteSetting();
            } else {
                cancelRouteSetting();
            }

            calcRouteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(AGActionBarActivity.alphaAnimation);
                    if (!AppData.getInstance().isSettingRoute()) {
                        startRouteSetting();
                    } else {
                        cancelRouteSetting();
                    }
                }
            });
        }

        if (addFavoriteButton != null) {
            addFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second click on the activated button cancels point selection and removes
                    // the area outline.
                    if (addFavoriteButton.isActivated()) {
                        AppData.getInstance().setPositionSelector(null);
                        addFavoriteButton.setActivated(false);
                        addFavoriteButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_add_wrapper));
                        clearRouteCalculationArea();
                    } else {
                        addFavoriteButton.setActivated(true);
                        addFavoriteButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_close_wrapper));
                        // When a user route with points is being edited, the area is centred on
                        // the route's first point. Otherwise a tip is shown and the area is
                        // centred on the map.
                        UserRoute editedUserRoute = AppData.getInstance().getEditedUserRoute();
                        if (editedUserRoute != null && !editedUserRoute.getPoints().isEmpty()) {
                            Point end = (Point) editedUserRoute.getPoints().get(0);
                            drawRouteCalculationArea(new LatLng(end.getLat().doubleValue(), end.getLng().doubleValue()));
                        } else {
                            showDialogWithTimeout(1000L, getString(R.string.planning_tool_select_point_tip));
                            drawRouteCalculationArea(mapFragment.mapView.getMapCenter());
                        }
                        // One-shot selector for the next map tap. Without an edited route, it
                        // creates a favorite POI at the tapped position, shows it in the editor,
                        // saves it and enables favorites mode. With an edited route, a tap on a
                        // POI marker adds that POI as a route point. A tap on empty map adds a
                        // bare point. A tap on any other marker adds nothing.
                        AppData.getInstance().setPositionSelector(new MarkerFilter() {
                            @Override
                            public boolean accept(LatLng position, Marker marker) {
                                AppData.getInstance().setPositionSelector(null);
                                addFavoriteButton.setActivated(false);
                                addFavoriteButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_add_wrapper));
                                clearRouteCalculationArea();

                                if (AppData.getInstance().getEditedUserRoute() == null) {
                                    PoiItem poi = FavoritesHelper.createAGPoi(position.getLat(), position.getLng());
                                    mapFragment.addPoiMarker(mapFragment.mapView, poi);
                                    showPoiEditor(poi);
                                    FavoritesHelper.saveFavoritePoi(poi);
                                    enableFavoritesMode();
                                } else {
                                    if (marker != null) {
                                        if (marker.getRelatedObject() instanceof PoiItem) {
                                            PoiItem item = (PoiItem)marker.getRelatedObject();
                                            selectedLat = item.latLng.getLat();
                                            selectedLng = item.latLng.getLng();
                                            routeEditorPanel.addPoint(selectedLat, selectedLng, item.getId());
                                        } else {
                                            return true;
                                        }
                                    } else {
                                        selectedLat = position.getLat();
                                        selectedLng = position.getLng();

                                        routeEditorPanel.addPoint(selectedLat, selectedLng, null);
                                    }
                                }
                                return true;
                            }
                        });
                    }
                }
            });
        }

        favoritesButton = (Button) findViewById(R.id.toolbar_button_favorites);
        // The favorites button is synced with AppData's mode, and each click toggles it.
        if (favoritesButton != null) {
            if (AppData.getInstance().isFavoritesMode())
                enableFavoritesMode();
            else
                disableFavoritesMode();

            favoritesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(AGActionBarActivity.alphaAnimation);
                    if (!AppData.getInstance().isFavoritesMode()) {
                        enableFavoritesMode();
                    } else {
                        disableFavoritesMode();
                    }
                }
            });
        }
        updateFollowMeButton();

        // The handler is created once; refreshRunnable is posted on every onStart and removed in
        // onStop.
        if (handler == null)
            handler = new Handler();
        handler.post(refreshRunnable);

        // GraphHopper graph storage is loaded only for cities with view mode 10 or more
        boolean cacheLoaded = false;
        // The city's view mode is stored as a string and parsed: "12" loads the graph storage,
        // while "5" or an unparsable value does not. Exceptions from loading are swallowed.
        // cacheLoaded becomes true whenever the mode is at least 10.
        Map<String, String> cities = AppPreferences.instance.getJsonMap("citiesViewMode");
        String city = AppPreferences.instance.getDestinationId();
        if (cities.get(city) != null) {
            try {
                if (Integer.parseInt(cities.get(city)) >= 10) {
                    try {
                        // The path listener is installed only once the storage has loaded. The
                        // subdestination comes from AppData or, when unset, from the user's
                        // position.
                        GraphHopperHelper.getInstance().loadGraphStorage(new GraphHoperDataLoadedListener() {
                            @Override
                            public void onDataLoaded() {
                                GraphHopperHelper.getInstance().setGraphHopperEventListener(new GraphHoperEventListener() {
                                    @Override
                                    public void onPathCalculated(ArrayList<LatLng> points, final double length, long time) {
                                        // A newly calculated path replaces the previous one on the
                                        // map and in AppData. It is drawn violet, 10 px wide, and
                                        // the route distance is shown for 5 seconds.
                                        if (AppData.getInstance().getCalculatedRoutePath() != null) {
                                            mapFragment.mapView.removePath(AppData.getInstance().getCalculatedRoutePath());
                                        }
                                        RoutePath path = new RoutePath();
                                        path.points = points;
                                        Paint c = new Paint();
                                        c.setColor(getResources().getColor(R.color.color_violet));
                                        c.setAntiAlias(true);
                                        c.setStyle(Paint.Style.STROKE);
                                        c.setStrokeWidth(10);
                                        path.paint = c;
                                        AppData.getInstance().setCalculatedRoutePath(path);
                                        mapFragment.mapView.addPath(path);
                                        mapFragment.mapView.invalidate();
                                        showDialogWithTimeout(5000L, getString(R.string.route_distance) + " " + BitmapDecoder.formatDistance(length));
                                    }

                                    @Override
                                    public void onDataLoadingFinished() {
                                        updateRouteButtonVisibility(RouteActivity.this);
                                    }
                                });
                            }
                        }, AppData.getInstance().getCurrentSubdestinationId() == null ? GraphHopperHelper.getInstance().getSubdestinationIdByUserPosition() : AppData.getInstance().getCurrentSubdestinationId());
                    } catch (Exception e) {

                    }
                    cacheLoaded = true;
                }
            } catch (Exception e) {

            }
        }

        // Without graph storage, the same path listener is installed immediately.
        if (!cacheLoaded) {
            GraphHopperHelper.getInstance().setGraphHopperEventListener(new GraphHoperEventListener() {
                @Override
                public void onPathCalculated(ArrayList<LatLng> points, final double length, long time) {
                    if (AppData.getInstance().getCalculatedRoutePath() != null) {
                        mapFragment.mapView.removePath(AppData.getInstance().getCalculatedRoutePath());
                    }
                    RoutePath path = new RoutePath();
                    path.points = points;
                    Paint c = new Paint();
                    c.setColor(getResources().getColor(R.color.color_violet));
                    c.setAntiAlias(true);
                    c.setStyle(Paint.Style.STROKE);
                    c.setStrokeWidth(10);
                    path.paint = c;
                    AppData.getInstance().setCalculatedRoutePath(path);
                    mapFragment.mapView.addPath(path);
                    mapFragment.mapView.invalidate();
                    showDialogWithTimeout(5000L, getString(R.string.route_distance) + " " + BitmapDecoder.formatDistance(length));
                }

                @Override
                public void onDataLoadingFinished() {
                    updateRouteButtonVisibility(RouteActivity.this);
                }
            });
        }

        if (AppData.getInstance().isSettingRoute()) {
            startRouteSetting();
        } else {
            cancelRouteSetting();
        }

        // Requests the planning journals on every start.
        loadPlanningJournals();

        if (mapListFragment != null) {
            // With my_routes_key, the list container is shown but setListHidden(true) is applied
            // after toggling. Otherwise the list is hidden, which also clears that extra.
            if (getIntent().getBooleanExtra("my_routes_key", false)) {
                routesHidden = true;
                toggleRoutesList();
                mapListFragment.setListHidden(true);
            } else {
                hideRoutesList();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // poiListener is handed over to the controller as pendingListener before it is
        // unregistered.
        RouteController.getInstance().removeListener(PendingResult.class, RouteActivity.this);
        // poiListener is handed to the controller as pendingListener before it is removed.
        RouteController.getInstance().pendingListener = poiListener;
        RouteController.getInstance().removeListener(CodeMessageResult.class, poiListener);
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    public final void resetRouteState() {
        // The route-setting UI is reset before the base class resets its own route state.
        cancelRouteSetting();
        super.resetRouteState();
    }

    public final void startRouteSetting() {
        // Enters route-setting mode, swaps the button to a cancel state and outlines the
        // route-finding area around the last location.
        AppData.getInstance().setSettingRoute(true);
        calcRouteTipText.setVisibility(View.VISIBLE);
        calcRouteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_toolbar_close), null, null);
        calcRouteButton.setText(R.string.route_button_cancel);

        drawRouteCalculationArea(null);

    }

    @Override
    public final int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Adding 0.5 before truncation rounds to the nearest pixel; 60 dp at density 2.625 gives
        // 157.5 + 0.5, so 158 px.
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

    /**
     * Opens an empty user route in edit mode, with a random UUID and the name "my route" followed
     * by the saved route count plus one; with two saved routes the suffix is 3. The editor menu is
     * rebuilt with delete, which asks for confirmation, and rename.
     */
    public final void startNewRoute() {
        editPanel.hideMenu();
        editPanel.clearEditedPoint();
        routeEditorPanel.setCloseListener(closeListener);
        showDialogWithTimeout(5000L, getString(R.string.my_routes_help));
        UserRoute route = new UserRoute();
        route.setId(UUID.randomUUID().toString());
        int c = FavoritesHelper.getFavoriteRoutes().size() + 1;
        route.setName(getResources().getString(R.string.my_route) + c);
        routeEditorPanel.showRoute(route);
        routeEditorPanel.setEditMode(true);
        routeEditorPanel.setVisibility(View.VISIBLE);
        addFavoriteButton.setVisibility(View.VISIBLE);
        routeEditorPanel.clearMenu();
        routeEditorPanel.addMenuItem(R.drawable.ic_fav_remove_point_wrapper, R.string.menu_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routeEditorPanel.hideMenu();
                AlertDialogBuilder.instance.buildWithTwoButtons(v.getContext(), "", getResources().getString(R.string.is_delete) + " " + AppData.getInstance().getEditedUserRoute().getName(),
                        v.getContext().getString(R.string.answer_yes), v.getContext().getString(R.string.answer_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming removes the edited route from favorites and clears
                                // the editor.
                                FavoritesHelper.removeFavoriteRoute(AppData.getInstance().getEditedUserRoute());
                                dialog.dismiss();
                                routeEditorPanel.clearRoute();
                            }
                        }, null, R.layout.alert_dialog_planning).show();
            }
        });
        routeEditorPanel.addMenuItem(R.drawable.ic_fav_edit_point_wrapper, R.string.menu_rename, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routeEditorPanel.setEditMode(true);
                routeEditorPanel.hideMenu();
            }
        });
    }

    /**
     * Panel state used when the player starts or pauses; subclasses can override it.
     */
    public SlidingUpPanelLayout.PanelState defaultPanelState() {
        return SlidingUpPanelLayout.PanelState.COLLAPSED;
    }

    /**
     * Shows a saved user route in the editor panel, read-only.
     */
    public final void chooseRoute(UserRoute route) {
        routeEditorPanel.setCloseListener(closeListener);
        routeEditorPanel.showRoute(route);
        routeEditorPanel.setEditMode(false);
        routeEditorPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Also clears the my_routes_key extra, so a later onStart does not reopen the list.
     */
    public final void hideRoutesList() {
        routesHidden = true;
        if (mapListFragment != null) {
            mapListFragment.getView().setVisibility(View.GONE);
            getIntent().putExtra("my_routes_key", false);
        }
        updateRoutesButton();
    }

    /**
     * Shows a predefined route in the editor read-only and without a menu, and hides the
     * add-favorite button.
     */
    public final void showRouteEditor(RouteItem selectedRoute2) {
        editPanel.hideMenu();
        editPanel.clearEditedPoint();
        routeEditorPanel.setCloseListener(closeListener);

        routeEditorPanel.showItem(selectedRoute2);
        routeEditorPanel.setEditMode(false);
        routeEditorPanel.setShowMenu(false);
        routeEditorPanel.setVisibility(View.VISIBLE);
        addFavoriteButton.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the edit panel menu for this POI before showing it: change location, create route,
     * rename, delete and share.
     */
    public final void showPoiEditor(final PoiItem poi) {
        editPanel.hideMenu();
        editPanel.setEditMode(false);
        editPanel.clearMenuItems();
        editPanel.addMenuItem(R.drawable.ic_fav_move_point_wrapper, R.string.menu_change_location, new ChangeLocationClickListener(this, poi));
        editPanel.addMenuItem(R.drawable.ic_fav_create_route_wrapper, R.string.menu_create_route, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new route starts with the POI being edited as its first point, when there is
                // one.
                startNewRoute();
                PoiItem poi = AppData.getInstance().getEditedUserPoi();
                if (poi != null) {
                    routeEditorPanel.addPoint(poi.latLng.getLat(), poi.latLng.getLng(), poi.getId());
                }
            }
        });
        editPanel.addMenuItem(R.drawable.ic_fav_edit_point_wrapper, R.string.menu_rename, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPanel.hideMenu();
                editPanel.setEditMode(true);
            }
        });
        editPanel.addMenuItem(R.drawable.ic_fav_remove_point_wrapper, R.string.menu_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting removes the marker and the favorite entry, then closes the panel.
                mapFragment.removeMarker(poi.getId());
                mapFragment.mapView.invalidate();
                FavoritesHelper.removeFavoritePoi(poi);
                editPanel.hideMenu();
                editPanel.clearEditedPoint();
            }
        });
        editPanel.addMenuItem(R.drawable.ic_share_wrapper, R.string.menu_share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoritesHelper.shareFavoritePoi(poi, RouteActivity.this);
                editPanel.hideMenu();
            }
        });
        editPanel.showUserPoi(poi);
    }

    /**
     * Shows a media picture in the POI picture card, returning silently if it cannot be loaded.
     * The card is blue without an attachment id and orange with one. Wide images take 75% of the
     * screen width and others 75% of the height; on a 1080x1920 screen a 400x300 image becomes
     * 810x607. The icon panels are hidden while the picture is shown.
     */
    public final void showPoiPicture(String picName, String itemId, String attId) {
        Drawable logo;
        try{
            logo = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(picName);
        } catch (Exception e){
            return;
        }

        if (logo == null) {
            return;
        }

        if (attId == null) {
            poiPicCardView.setCardBackgroundColor(getResources().getColor(R.color.color_blue));
        } else {
            poiPicCardView.setCardBackgroundColor(getResources().getColor(R.color.color_orange));
        }
        poiPicCardView.setVisibility(View.VISIBLE);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float pw = displayMetrics.widthPixels;
        float ph = displayMetrics.heightPixels;

        float iw = ((BitmapDrawable) logo).getBitmap().getWidth();
        float ih = ((BitmapDrawable) logo).getBitmap().getHeight();
        float ir =  1;

        // A zero dimension leaves the ratio at 1.
        if (iw != 0 && ih != 0) {
            ir = iw / ih;
        }

        poiPicImageView.setImageDrawable(logo);

        if (iw > ih) {
            poiPicImageView.getLayoutParams().width = (int) (pw * 0.75f);
            poiPicImageView.getLayoutParams().height = (int) (pw * 0.75f / ir);
        } else {
            poiPicImageView.getLayoutParams().height = (int) (ph * 0.75f);
            poiPicImageView.getLayoutParams().width = (int) (ph * 0.75f * ir);
        }

        // A null item id shows empty text.
        String content = itemId == null ? "" : itemId;

        poiPicTextView.setText(content);

        float fontSize = layoutTier > 0 ? 19.0f : 15.0f;
        poiPicTextView.setTextSize(fontSize);

        iconsPanelFirst.setVisibility(View.GONE);
        iconsPanelSecond.setVisibility(View.GONE);
    }

    /**
     * The label and icon show "tours" while the list is hidden and "cancel" while it is shown.
     */
    public final void updateRoutesButton() {
        routesButton.setText(routesHidden ? R.string.map_tours : R.string.route_button_cancel);
        routesButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(routesHidden ? R.drawable.ic_routes_list_button : R.drawable.ic_close_white_24dp), null, null);
    }

    public void closePoiPic(View view){
        view.setVisibility(View.GONE);
    }

    public void noGPSDialog(View v) {
        AlertDialogBuilder.instance.buildFromResourceIds(this, R.string.gps_off_title, R.string.gps_off_notification, R.string.dialog_ok, null).show();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here.
        return false;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A user route still being edited is shown again in the editor after restoration.
        if (AppData.getInstance().getEditedUserRoute() != null) {
            routeEditorPanel.showRoute(AppData.getInstance().getEditedUserRoute());
            routeEditorPanel.refreshRoute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle inState) {
        super.onSaveInstanceState(inState);
        // A missing POI id is saved as an empty string, which onCreate treats as no pinned POI.
        String s = selectedPoiId == null ? "" : selectedPoiId;
        inState.putString("curiousPoiId", s);
        inState.putBoolean("isRoutesHidden", routesHidden);
        inState.putBoolean("hideExcessiveButtons", hideExcessiveButtons);
    }
}
