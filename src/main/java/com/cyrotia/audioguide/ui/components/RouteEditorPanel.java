/*
 * Edits a user route on the map. The route lives in AppData as the edited route; each point gets a
 * marker, each pair of consecutive points gets a Way drawn as a path, and every change is written
 * back to favorites. Points arrive through addPoint, or a whole route through showRoute.
 * calcSegment routes each leg through GraphHopper asynchronously or as a straight line, and
 * updateWay draws the result, stores its geometry, distance and time on the arrival point and
 * recomputes the total. The context must be a FastMapActivity, whose map view holds the markers
 * and paths.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.graphhopper.GraphHoperDataLoadedListener;
import com.cyrotia.audioguide.data.graphhopper.GraphHoperEventListener;
import com.cyrotia.audioguide.data.graphhopper.GraphHopperHelper;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.hotels.GeoUtils;
import com.cyrotia.model.Way;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.favorites.Point;
import com.cyrotia.mtg.model.mobile.favorites.RouteWayPoint;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.ui.support.RoutePath;

import app.poi.RouteItem;

import utils.UIUtils;

public class RouteEditorPanel extends LinearLayout {

    public EditText nameEdit;
    public TextView nameView;
    public TextView distanceView;
    public ImageButton closeButton;
    public LinearLayout menuLayout;
    public LinearLayout blackout;
    public ImageButton menuButton;
    public ImageButton menuTick;
    public View.OnClickListener closeListener;

    public Point lastPoint = null;
    /**
     * pendingRoute and pendingWays hold walking legs requested before GraphHopper's graph storage
     * was ready. The load callback in calcSegment routes them and then clears the list.
     */
    public boolean pendingRoute = false;
    public ArrayList<Way> pendingWays = new ArrayList<Way>();

    /**
     * routeLines maps each Way to the RoutePath drawn for it, ways maps the
     * "departureId|arrivalId" string to its Way, and markers holds one map marker per route point.
     * clearRoute and refreshRoute empty all three together.
     */
    public HashMap routeLines;
    public HashMap ways;
    public ArrayList<Marker> markers;
    /**
     * Sum of getDistanceRoute over all ways, recomputed from scratch in updateWay.
     */
    public int totalDistance;

    public RouteEditorPanel(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);

        new HashMap<String, Point>();
        routeLines = new HashMap<Way, RoutePath>();
        ways = new HashMap<String, Way>();
        markers = new ArrayList<Marker>();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.route_panel, this);

        // In the layout editor the child views are never looked up, so the fields below stay null
        // there.
        if (this.isInEditMode()) {
            return;
        }

        nameEdit = (EditText) findViewById(R.id.editPanelEditText);
        nameView = (TextView) findViewById(R.id.editPanelEditTextView);
        closeButton = (ImageButton) findViewById(R.id.closeButton);
        distanceView = (TextView) findViewById(R.id.editPanelDistance);
        menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
        blackout = (LinearLayout) findViewById(R.id.blackout);
        // Tapping the dimmed backdrop closes the menu, just as the menu button does when the menu
        // is open.
        blackout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });

        menuButton = (ImageButton) findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuLayout.getVisibility() == VISIBLE) {
                    hideMenu();
                } else {
                    blackout.setVisibility(VISIBLE);
                    menuLayout.setVisibility(VISIBLE);
                }
            }
        });

        menuTick = (ImageButton) findViewById(R.id.menuTick);
        menuTick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the name is saved, and the panel then leaves edit
                // mode, swapping the text field for the read-only label.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                saveRouteName(RouteEditorPanel.this);
                setEditMode(false);
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is saved before clearRoute because clearRoute sets the edited route in
                // AppData to null, after which saveRouteName would find nothing to save.
                saveRouteName(RouteEditorPanel.this);
                clearRoute();
                if(closeListener != null)
                    closeListener.onClick(v);
            }
        });

        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes the search or done IME actions and a hardware Enter key-down.
                // Shift+Enter is not consumed, and returning false lets the IME or other handlers
                // process the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event == null || !event.isShiftPressed()) {
                        saveRouteName(RouteEditorPanel.this);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Copies the edit field's text into the edited route and the label, then removes and re-adds
     * the route in favorites so the stored copy carries the new name. With no edited route,
     * nothing happens.
     */
    public static void saveRouteName(RouteEditorPanel panel) {
        UserRoute route = AppData.getInstance().getEditedUserRoute();
        if (route != null) {
            route.setName(panel.nameEdit.getText() + "");
            panel.nameView.setText(route.getName());
            FavoritesHelper.removeFavoriteRoute(route);
            FavoritesHelper.addFavoriteRoute(route);
        }
    }

    public final void addMenuItem(int icon, int str, OnClickListener handler) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each item is inflated without a parent and appended to menuLayout, so items appear in
        // the order added until clearMenu empties it.
        View item = inflater.inflate(R.layout.poi_edit_panel_menu_item, null);
        ImageView iv = (ImageView) item.findViewById(R.id.image);
        TextView tv = (TextView) item.findViewById(R.id.text);
        tv.setText(str);
        iv.setImageResource(icon);
        item.setOnClickListener(handler);
        menuLayout.addView(item);
    }

    public final void clearMenu() {
        menuLayout.removeAllViews();
    }

    public final void hideMenu() {
        blackout.setVisibility(GONE);
        menuLayout.setVisibility(GONE);
    }



    public ArrayList<Marker> getMarkers() {
        return markers;
    }

    /**
     * Removes every marker and path from the activity's map view before dropping them, clears the
     * ways, unsets the edited route and hides the panel. The loops cast the context to
     * FastMapActivity, so it must be one.
     */
    public final void clearRoute() {

        for (Marker m : markers)
            ((FastMapActivity) getContext()).mapView.removeMarker(m);
        markers.clear();

        for (RoutePath rp : (Collection<RoutePath>) routeLines.values())
            ((FastMapActivity) getContext()).mapView.removePath(rp);
        routeLines.clear();

        ways.clear();
        AppData.getInstance().setEditedUserRoute(null);
        setVisibility(GONE);

        if (getContext() instanceof FastMapActivity)
            ((FastMapActivity) getContext()).mapView.invalidate();

    }

    /**
     * indexOf gives -1 for a point not in the route, so both checks return false then. For
     * example, with three points, index 0 cannot move earlier and index 2 cannot move later.
     */
    public final boolean canMoveEarlier(Point lp) {
        int idx = AppData.getInstance().getEditedUserRoute().getPoints().indexOf(lp);
        return idx >= 1;
    }

    public final boolean canMoveLater(Point lp) {
        List<Point> lps = AppData.getInstance().getEditedUserRoute().getPoints();
        int idx = lps.indexOf(lp);
        return idx >= 0 && idx < lps.size() - 1;
    }

    public final void movePointUp(Point lp) {
        int idx = AppData.getInstance().getEditedUserRoute().getPoints().indexOf(lp);
        if (idx >= 1)
            swapPoints(idx, idx - 1);
    }

    public final void movePointDown(Point lp) {
        List<Point> lps = AppData.getInstance().getEditedUserRoute().getPoints();
        int idx = lps.indexOf(lp);
        if (idx >= 0 && idx < lps.size() - 1)
            swapPoints(idx, idx + 1);
    }

    /**
     * refreshRoute runs even when an index is negative and nothing was swapped, redrawing the
     * route in its current order.
     */
    public final void swapPoints(int a, int b) {
        if (a >= 0 && b >= 0)
            Collections.swap(AppData.getInstance().getEditedUserRoute().getPoints(), a, b);

        refreshRoute();
    }

    /**
     * Rebuilds the whole drawing from the edited route. The route is read before showRoute runs
     * its own clearRoute, so the same route is set back as edited; it is then re-added to
     * favorites.
     */
    public final void refreshRoute() {
        for (Marker m : markers)
            ((FastMapActivity) getContext()).mapView.removeMarker(m);
        markers.clear();

        for (RoutePath rp : (Collection<RoutePath>) routeLines.values())
            ((FastMapActivity) getContext()).mapView.removePath(rp);
        routeLines.clear();
        ways.clear();

        // update the same route
        showRoute(AppData.getInstance().getEditedUserRoute());
        FavoritesHelper.addFavoriteRoute(AppData.getInstance().getEditedUserRoute());
    }



    /**
     * Requires an edited route in AppData. The new point is named from the my_point string plus
     * its 1-based position, so with two existing points its name ends in " 3". A given poiid is
     * stored on the point.
     */
    public final void addPoint(double lat, double lng, String poiid) {
        UserRoute route = AppData.getInstance().getEditedUserRoute();

        Point customPoint = new Point();
        customPoint.setId(UUID.randomUUID().toString());
        customPoint.setName(getResources().getString(R.string.my_point) + " " +
                (route.getPoints().size() + 1));
        customPoint.setLat(lat);
        customPoint.setLng(lng);
        lastPoint = customPoint;

        if (poiid != null)
            customPoint.setPoiId(poiid);

        // add marker
        Marker pm = ((FastMapActivity) getContext()).createTransportMarker(customPoint.getLat(), customPoint.getLng(), false);
        pm.setRelatedObject(customPoint);

        markers.add(pm);

        // add way
        route.getPoints().add(lastPoint);
        // A leg is only computed once there are at least two points, from the previous last point
        // to the new one; a third point, for example, adds the leg from index 1 to index 2.
        if (route.getPoints().size() > 1) {
            List<Point> ri = route.getPoints();
            calcSegment(ri.get(ri.size()-2), customPoint);
        }

        FavoritesHelper.addFavoriteRoute(route);

        // force map refresh
        ((FastMapActivity) getContext()).mapView.invalidate();


    }

    /**
     * Shows only a RouteItem's name and distance, with no markers or legs, and leaves no route
     * under edit. A zero distance shows an empty label.
     */
    public final void showItem(RouteItem ri) {
        if (ri == null)
            return;

        clearRoute();
        AppData.getInstance().setEditedUserRoute(null);

        nameEdit.setText(ri.getName());
        nameView.setText(ri.getName());
        distanceView.setText(ri.getDistanceMeters2() == 0 ? "" :
                ri.getDistanceText(getContext().getResources().getConfiguration().locale));

        setVisibility(VISIBLE);
    }



    /**
     * Sets r as the edited route and redraws it from scratch: one marker per point, and for each
     * pair of consecutive points a Way from getOrCreateWay.
     */
    public final void showRoute(UserRoute r) {
        if (r == null)
            return;

        clearRoute();
        AppData.getInstance().setEditedUserRoute(r);

        nameEdit.setText(r.getName());
        nameView.setText(r.getName());
        distanceView.setText("");
        setVisibility(VISIBLE);

        // refresh the route
        List<Point> routePoints = r.getPoints();
        ways.clear();

        Point p;
        Marker pm;
        if (!routePoints.isEmpty()) {
            p = routePoints.get(0);
            pm = ((FastMapActivity) getContext()).createTransportMarker(p.getLat(), p.getLng(), false);
            pm.setRelatedObject(p);
            markers.add(pm);
        }

        for (int i = 1; i < routePoints.size(); i++) {
            p = routePoints.get(i);
            pm = ((FastMapActivity) getContext()).createTransportMarker(p.getLat(), p.getLng(), false);
            pm.setRelatedObject(p);
            markers.add(pm);

            if (i > 0) {
                Way w = getOrCreateWay(routePoints.get(i - 1), routePoints.get(i));
                ArrayList<LatLng> path_list = new ArrayList<>();

                // set all saved waypoint inside path
                if (p.getRouteWayPoints() != null) {
                    for (RouteWayPoint point : p.getRouteWayPoints()) {
                        path_list.add(new LatLng(point.getLat(), point.getLng()));
                    }
                    updateWay(w, path_list, p.getDistance(), p.getTime());
                }

                calcSegment(routePoints.get(i - 1), routePoints.get(i));
            }
        }

    }

    /**
     * A value of -1 for time or distance leaves the Way's stored value untouched. Time in
     * milliseconds is cut down to whole minutes (150000 ms gives 2), and distance is rounded
     * (1234.6 gives 1235).
     */
    public final void updateWay(Way w, List<LatLng> wp, double distance, long time) {
        if (time != -1)
            w.setDuration(Integer.valueOf("" + TimeUnit.MILLISECONDS.toMinutes(time)));

        if (distance != -1)
            w.setDistanceRoute(Integer.valueOf(Math.round(distance)+""));


        // An existing path for this Way is taken off the map and reused with its paint. Otherwise
        // a new path gets a 5-pixel, round-capped stroke in the default route colour.
        RoutePath rp = (RoutePath) routeLines.get(w);
        if (rp != null)
            ((FastMapActivity) getContext()).mapView.removePath(rp);
        else {
            rp = new RoutePath();
            Paint p = new Paint();
            p.setColor(getResources().getColor(R.color.color_route_default));
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(5);
            rp.paint = p;

        }

        // The cast requires the caller to pass an ArrayList. The title is a label for the way's
        // transport type, or null when there is no type or the type is not one of those listed.
        rp.points = (ArrayList<LatLng>) wp;
        rp.title = (w.getWtype() != null ?
                (w.getWtype().equals(Way.WTYPE.foot) ? "WALK" :
                        w.getWtype().equals(Way.WTYPE.bike) ? "BIKE" :
                                w.getWtype().equals(Way.WTYPE.car) ? "CAR" :
                                        w.getWtype().equals(Way.WTYPE.bus) ? "BUS" :
                                                w.getWtype().equals(Way.WTYPE.train) ? "RAIL" :
                                                        w.getWtype().equals(Way.WTYPE.ship) ? "FERRY" :
                                                                w.getWtype().equals(Way.WTYPE.cableway) ? "FUNICULAR" : null)
                : null);

        ((FastMapActivity) getContext()).mapView.addPath(rp);

        routeLines.put(w, rp);

        // The second half of the Way id is the arrival point's id. The leg's geometry, distance
        // and time are stored on that point, which is what showRoute reads back later.
        Point customPoint = FavoritesHelper.getPointById(w.getId().split("\\|")[1], AppData.getInstance().getEditedUserRoute());
        customPoint.setRouteWayPoints(new ArrayList<>());
        customPoint.setDistance(distance);
        customPoint.setTime(time);

        for (LatLng l : wp) {
            customPoint.getRouteWayPoints().add(new RouteWayPoint(l.getLat(), l.getLng()));
        }

        // Totals are summed over every Way, not just this one, so the label shows the whole
        // route's distance.
        totalDistance = 0;
        long totalTime = 0;
        for (Way ww : (Collection<Way>) ways.values()) {
            totalTime += TimeUnit.MINUTES.toMillis(ww.getDuration());
            totalDistance += ww.getDistanceRoute();
        }

        distanceView.setText(UIUtils.formatDistance(totalDistance));

        // refresh the route
        UserRoute route = AppData.getInstance().getEditedUserRoute();
        // Removing and then re-adding replaces the favorites copy with the updated route.
        FavoritesHelper.removeFavoriteRoute(route);
        FavoritesHelper.addFavoriteRoute(route);
    }

    public void setCloseListener(OnClickListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setShowMenu(boolean needShow) {
        menuButton.setVisibility(needShow ? VISIBLE : GONE);
    }

    /**
     * Edit mode shows the text field and the confirm tick in place of the label and the menu
     * button; leaving edit mode reverses all four.
     */
    public void setEditMode(boolean needEdit) {
        nameEdit.setVisibility(needEdit ? VISIBLE : GONE);
        nameView.setVisibility(needEdit ? GONE : VISIBLE);
        menuButton.setVisibility(needEdit ? GONE : VISIBLE);
        menuTick.setVisibility(needEdit ? VISIBLE : GONE);
    }

    /**
     * A Way is identified by the two point ids joined with "|" in travel order, so A to B and B to
     * A are different legs. New legs start as walking, with 15 minutes and distance 0. Returns
     * null if either point is missing.
     */
    public final Way getOrCreateWay(Point dp, Point ap) {
        if (dp == null || ap == null)
            return null;
        String wayid = "" + dp.getId() + "|" + ap.getId();
        Way w = (Way) ways.get(wayid);
        if (w == null) {
            w = new Way();
            w.setId(wayid);
            w.setDuration(15);
            w.setDistanceRoute(0);
            w.setWtype(Way.WTYPE.foot);
            ways.put(wayid, w);
        }
        return w;
    }

    public final void calcSegment(Point dropPoint, Point attachPoint) {

        Way way = getOrCreateWay(dropPoint, attachPoint);

        if (way == null)
            return;
        // Walking legs are routed by GraphHopper. Every Way from getOrCreateWay starts as foot, so
        // the straight-line branch is only taken if its type was changed after creation.
        if (way.getWtype().equals(Way.WTYPE.foot)) {
            if (GraphHopperHelper.getInstance().isReady()) {
                FastMapActivity activity = ((FastMapActivity) getContext());
                // A dialog with a 5000 timeout and the calculating caption is shown while the path
                // is calculated, and PathListener passes the result to updateWay.
                activity.showDialogWithTimeout(5000, activity.getResources().getString(R.string.route_calc_caption));
                GraphHopperHelper.getInstance().calcPath(
                        dropPoint.getLat(), dropPoint.getLng(),
                        attachPoint.getLat(), attachPoint.getLng(), new PathListener(way));
            } else {
                // calculate once the graph storage has been loaded
                pendingRoute = true;
                pendingWays.add(way);

                // The callback rebuilds each queued leg's end points from the two halves of the
                // Way id, using the current edited route, and routes them before emptying the
                // queue. If storage is still not ready, the queue is kept.
                GraphHopperHelper.getInstance().loadGraphStorage(new GraphHoperDataLoadedListener() {
                    @Override
                    public void onDataLoaded() {
                        if (pendingRoute) {
                            if (GraphHopperHelper.getInstance().isReady()) {
                                for (Way way : pendingWays) {
                                    String[] points = way.getId().split("\\|");
                                    Point dp = FavoritesHelper.getPointById(points[0], AppData.getInstance().getEditedUserRoute());
                                    Point ap = FavoritesHelper.getPointById(points[1], AppData.getInstance().getEditedUserRoute());
                                    FastMapActivity activity = ((FastMapActivity) getContext());
                                    activity.showDialogWithTimeout(5000, activity.getResources().getString(R.string.route_calc_caption));
                                    GraphHopperHelper.getInstance().calcPath(
                                            dp.getLat(), dp.getLng(),
                                            ap.getLat(), ap.getLng(), new PathListener(way));
                                }
                                pendingWays.clear();
                            }
                        }
                    }
                }, null);
            }

        } else {
            // Other transport types get a straight two-point line, the haversine distance between
            // the ends, and the Way's own duration converted to milliseconds (15 minutes gives
            // 900000).
            LatLng fromPoint = new LatLng(dropPoint.getLat(), dropPoint.getLng());
            LatLng toPoint = new LatLng(attachPoint.getLat(), attachPoint.getLng());

            List<LatLng> fakeWayPoints = new ArrayList<LatLng>();
            fakeWayPoints.add(fromPoint);
            fakeWayPoints.add(toPoint);

            double distance = GeoUtils.haversineDistance(dropPoint.getLat(), dropPoint.getLng(), attachPoint.getLat(), attachPoint.getLng());
            long time = TimeUnit.MINUTES.toMillis(way.getDuration());


            updateWay(way, fakeWayPoints, distance, time);
        }


    }

    /**
     * Carries the Way a GraphHopper request was made for, so the asynchronous result is applied to
     * the right leg.
     */
    public final class PathListener implements GraphHoperEventListener {

        public Way way;

        public PathListener(Way w) {
            way = w;
        }

        @Override
        public void onPathCalculated(ArrayList<LatLng> wp_list, double distance, long time) {
            // After drawing, showDialogWithTimeout is called again with 1 and an empty caption,
            // replacing the 5000 timeout and calculating caption used when the request started.
            updateWay(way, wp_list, distance, time);
            ((FastMapActivity) getContext()).showDialogWithTimeout(1, "");
        }

        @Override
        public void onDataLoadingFinished() {

        }
    }

}
