/*
 * Puts a VTM vector map behind the app's MapControl interface. initMap builds the base map from
 * either a local MBTiles file or an online tile server, then stacks gesture, building, label,
 * marker, location and scale bar layers on top. App Marker and RoutePath objects are mirrored as
 * VTM items and path layers in the markerItems and pathLayers maps. The item tap callbacks search
 * those maps to report the matching app object to the MapViewListener. Position fixes reach the
 * location layer through a listener registered with LocationTracker, and a timer polls the bearing
 * to report rotation. Marker and path methods rely on itemizedLayer, which initMap creates only
 * once a base layer exists.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import persistence.JsonPreferences;

import app.callbacks.RouteMapFragment;
import app.location.LocationListener2;
import app.location.LocationTracker;
import app.poi.PoiItem;
import app.settings.AppPreferences;
import app.state.AppState;
import app.ui.support.FloatCallback;
import app.ui.support.RoutePath;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.download.DMDownloadManager;
import com.cyrotia.audioguide.data.download.IDownload;
import com.cyrotia.audioguide.data.map.BoundingBox;
import com.cyrotia.audioguide.data.map.MapViewListener;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;
import com.cyrotia.audioguide.ui.components.hotels.ChooseDestinationMapView;
import com.cyrotia.audioguide.vtm.mvt.MBTiles4TileSource;
import com.cyrotia.audioguide.vtm.mvt.MBTilesDataSource;
import com.cyrotia.audioguide.vtm.mvt.MemoryTileCache;
import com.cyrotia.audioguide.vtm.mvt.OpenMapTilesGZIPMvtTileSource;
import com.cyrotia.audioguide.vtm.mvt.OverzoomDescriptors;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.MapCluster;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import logging.Logger2;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.oscim.android.cache.TileCache;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Tile;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationLayer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ClusterMarkerRenderer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerRenderer;
import org.oscim.layers.marker.MarkerRendererFactory;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.OsmTileLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.renderer.BitmapRenderer;
import org.oscim.renderer.GLViewport;
import org.oscim.scalebar.DefaultMapScaleBar;
import org.oscim.scalebar.ImperialUnitAdapter;
import org.oscim.scalebar.MapScaleBar;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.scalebar.MetricUnitAdapter;
import org.oscim.theme.VtmThemes;
import org.oscim.theme.styles.LineStyle;
import org.oscim.tiling.ITileCache;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.UrlTileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

public class VtmMapViewAdapter extends VtmMapView implements MapControl, ItemizedLayer.OnItemGestureListener {

    /**
     * Static and shared by every map view, filled lazily by ClusterBitmapRenderer; slot n holds
     * the bitmap for a cluster of n, and slot 99 holds the one for 99 or more.
     */
    public static Bitmap clusterBitmaps[] = new Bitmap[100];

    public OverzoomDescriptors overzoomDescriptors;
    /**
     * Links each app marker to the item actually drawn. addMarker refuses a marker already
     * present, and the item gesture callbacks search its values to find which app marker was
     * touched.
     */
    public ConcurrentHashMap<Marker, MarkerItem> markerItems = new ConcurrentHashMap<>();
    public ConcurrentHashMap<RoutePath, PathLayer> pathLayers = new ConcurrentHashMap<RoutePath, PathLayer>();
    /**
     * Holds the LocationLayers created by setClusters, so that removeClusters can take them off
     * the map again.
     */
    public ArrayList clusterLayers = new ArrayList<Layer>();
    public LocationLayer locationLayer;
    public ItemizedLayer itemizedLayer;
    public boolean drawAccuracyEnabled = false;

    public BoundingBox mapBoundingBox;
    public ChooseDestinationMapView chooseDestinationView;
    public MapViewListener mapViewListener;
    public DefaultMapScaleBar scaleBar;
    public static final TilePathFormatter tileUrlFormatter = new TilePathFormatter();
    public ITileCache tileCache;
    public MarkerRendererFactory markerRendererFactory;
    public Timer rotationTimer;
    /**
     * Last center and rotation handled by the gesture layer and the rotation timer; used to decide
     * whether a move or rotate event should be reported.
     */
    public LatLng lastCenter;
    public float lastRotation;
    public LocationListener2 locationListener;

    public VtmMapViewAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
        new OverzoomFetchTask();
        // Every marker layer gets a ClusterBitmapRenderer. Clusterable items are grouped into
        // count bubbles in white on the cluster colour, with the shadowed red pin as the default
        // symbol.
        markerRendererFactory = new MarkerRendererFactory() {
            @Override
            public MarkerRenderer create(MarkerLayer markerLayer) {

                Bitmap bitmap = AndroidGraphics.drawableToBitmap(getResources(), R.drawable.redpinshadowed);
                MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
                ClusterBitmapRenderer renderer = new ClusterBitmapRenderer(markerLayer, symbol, new ClusterMarkerRenderer.ClusterStyle(getContext().getResources().getColor(R.color.color_white_true), getContext().getResources().getColor(R.color.color_cluster)));
                return renderer;
            }
        };
        locationListener = new LocationListener2() {
            @Override
            public void onLocation(Location location, boolean differentiated) {
                LocationLayer locationLayer2 = locationLayer;
                // Fixes that arrive before initMap has created the location layer are dropped.
                if(locationLayer2 == null){
                    return;
                }
                locationLayer2.setEnabled(true);
                // An accuracy radius of 0 is passed when accuracy drawing is off, so no accuracy
                // circle is drawn.
                locationLayer.setPosition(location.getLatitude(), location.getLongitude(), drawAccuracyEnabled ? location.getAccuracy() : 0);
                TrackingMode trackingMode = getUserLocationTrackingMode();
                if(trackingMode == TrackingMode.FOLLOW || trackingMode == TrackingMode.FOLLOW_BEARING){
                    // In FOLLOW_BEARING mode the map bearing becomes the negated heading (a
                    // heading of 90 gives -90). FOLLOW passes null, which leaves the bearing as it
                    // is; both modes pan over 1000 ms.
                    Float rotation = trackingMode == TrackingMode.FOLLOW_BEARING ? -location.getBearing() : null;
                    animateMapPosition(new LatLng(location.getLatitude(), location.getLongitude()), rotation, 1000);
                }
            }
        };
        initMap();
    }

    @Override
    public void startLocationUpdates() {
        if (locationListener != null)
            LocationTracker.instance.addListener(locationListener);
        else
            Logger2.error("VtmMapViewAdapter","startLocationUpdates : onLocationListener is NULL!!!");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saved under the key "mappos". restoreMapPosition reads the same key back through
     * AppPreferences and parses it with Gson.
     */
    public void saveMapPosition(){
        MapPosition pos = map.getMapPosition();
        if (pos != null)
            JsonPreferences.saveObject("mappos", pos);
    }

    public void restoreMapPosition(){
        String json = AppPreferences.instance.getStringPreference("mappos");
        MapPosition pos = null;
        if ((json != null) && (json.length() != 0))
        {
            Gson gson = new GsonBuilder().create();
            pos = gson.fromJson(json, MapPosition.class);
        }
        if (pos != null)
            map.setMapPosition(pos);
        // The key is deleted even when nothing could be parsed, so a saved position is applied at
        // most once.
        AppPreferences.instance.removePreference("mappos");
    }

    /**
     * Turns raw map gestures into listener events with geographic coordinates. On a press it also
     * swaps the choose-destination markers between countries and cities. Taps and long presses are
     * consumed by returning true; every other gesture returns false and passes on.
     */
    public final class MapGestureLayer extends Layer implements GestureListener {

        public MapGestureLayer(org.oscim.map.Map map) {
            super(map);
        }

        @Override
        public boolean onGesture(Gesture g, MotionEvent e) {
            if(e.getAction() == MotionEvent.ACTION_DOWN){
                LatLng center = getMapCenter();
                // getMapCenter builds a new LatLng on every call, so this reference comparison
                // holds on every touch down and onMapMove fires for each one.
                if (center != lastCenter) {
                    if (mapViewListener != null)
                        mapViewListener.onMapMove(VtmMapViewAdapter.this);
                    lastCenter = center;
                }
            }
            if (g instanceof Gesture.LongPress) {
                // Converts the touch position from screen pixels to a geographic point under the
                // current viewport.
                GeoPoint pnt = mMap.viewport().fromScreenPoint(e.getX(), e.getY());
                if (mapViewListener != null)
                    mapViewListener.onLongPressMap(VtmMapViewAdapter.this, new LatLng(pnt.getLatitude(), pnt.getLongitude()));
                return true;
            }
            else if (g instanceof Gesture.Tap) {
                GeoPoint pnt = mMap.viewport().fromScreenPoint(e.getX(), e.getY());
                if (mapViewListener != null)
                    mapViewListener.onTapMap(VtmMapViewAdapter.this, new LatLng(pnt.getLatitude(), pnt.getLongitude()));
                return true;
            }
            else if (g instanceof Gesture.Press) {
                if (chooseDestinationView != null)
                    synchronized(chooseDestinationView) {
                        int curZoomLevel = chooseDestinationView.getZoom();
                        if (chooseDestinationView.zoomLevel != curZoomLevel) {
                            // markers switch only when the zoom crosses level 7
                            if (((chooseDestinationView.zoomLevel >= 7) || (curZoomLevel >= 7)) && ((chooseDestinationView.zoomLevel < 7) || (curZoomLevel < 7))) {
                                if (curZoomLevel < 7) {
                                    chooseDestinationView.clearCityMarkers();
                                    if (chooseDestinationView.activity != null)
                                        chooseDestinationView.activity.addCountriesToMap();
                                }
                                else {
                                    chooseDestinationView.clearCountryMarkers();
                                    if (chooseDestinationView.activity != null)
                                        chooseDestinationView.activity.addCitiesToMap();
                                }
                            }
                            chooseDestinationView.zoomLevel = curZoomLevel;
                        }
                    }
            }
            return false;
        }
    }

    /**
     * Builds the request path of a tile by replacing the X, Y and Z parts of the source's tile
     * path with the tile's coordinates as converted by the source. With the path
     * /{Z}/{X}/{Y}.pbf.pict, zoom 14, x 8185 and y 5448 give /14/8185/5448.pbf.pict when the
     * source returns coordinates unchanged.
     */
    public static final class TilePathFormatter implements UrlTileSource.TileUrlFormatter {
        @Override
        public String formatTilePath(UrlTileSource tileSource, Tile tile) {
            StringBuilder sb = new StringBuilder();

            for (String part : tileSource.getTilePath()) {
                // Only one-character parts can be placeholders. A one-letter literal other than X,
                // Y or Z, and every longer part, is copied as it is.
                if (part.length() == 1) {
                    switch (part.charAt(0)) {
                     case 'X':
                        sb.append(tileSource.tileXToUrlX(tile.tileX));
                        break;

                    case 'Y':
                        sb.append(tileSource.tileYToUrlY(tile.tileY));
                        break;

                    case 'Z':
                        sb.append(tileSource.tileZToUrlZ(tile.zoomLevel));
                        break;

                    default:
                        sb.append(part);
                    }
                }
                else
                    sb.append(part);
            }

            return sb.toString();
        }
    }

    @Override
    public void setMapViewListener(MapViewListener mapViewListener) {
        this.mapViewListener = mapViewListener;
    }

    @Override
    public void setDrawAccuracyEnabled(boolean enabled) {
        this.drawAccuracyEnabled = enabled;
    }

    @Override
    public void stopLocationUpdates() {
        if (locationListener != null) {
            LocationTracker tracker = LocationTracker.instance;
            ArrayList<LocationListener2> listeners = tracker.listeners;
            // The listener is taken out of the tracker's shared list directly; if it is not
            // registered, nothing changes.
            if (listeners != null && listeners.contains(locationListener))
                tracker.listeners.remove(locationListener);
        }
        else
            Logger2.error("VtmMapViewAdapter","startLocationUpdates : onLocationListener is NULL!!!");
    }

    @Override
    public void setMapCenter(LatLng coord) {
        // Jumps at once (duration 0), keeping the current zoom and bearing; centerMap below
        // behaves the same way.
        animateMapPosition(coord, null, 0);
    }

    @Override
    public void centerMap(LatLng coord) {
        animateMapPosition(coord, null, 0);
    }

    @Override
    public void animateMapPosition(LatLng coord, Float rotation, int duration) {
        // Starting from the current position keeps zoom and tilt. Only the center changes, plus
        // the bearing when one is given.
        MapPosition pos = map.getMapPosition();
        pos.setPosition(coord.getLat(), coord.getLng());
        if (rotation != null)
            pos.setBearing(rotation);
        org.oscim.map.Map m = map;
        // A duration of 0 sets the position immediately; any other value animates over that many
        // milliseconds.
        if (duration == 0)
            m.setMapPosition(pos);
        else
            m.animator().animateTo(duration, pos);
    }

    @Override
    public LatLng getMapCenter() {
        MapPosition pos = map.getMapPosition();
        return new LatLng(pos.getLatitude(), pos.getLongitude());
    }

    @Override
    public void setMapRotation(float rotation) {
        MapPosition pos = map.getMapPosition().setBearing(rotation);
        map.setMapPosition(pos);
    }

    @Override
    public float getMapRotation() {
        return map.getMapPosition().getBearing();
    }

    @Override
    public float getMinZoomLevel() {
        return 0;
    }

    @Override
    public float getMaxZoomLevel() {
        return 0;
    }

    @Override
    public void setZoom(float level) {
        MapPosition pos = map.getMapPosition();
        // VTM is given a whole zoom level, so 14.6 becomes 15 and 14.4 becomes 14.
        pos.setZoomLevel(Math.round(level));
        map.setMapPosition(pos);
    }

    @Override
    public float getZoomLevel() {
        return map.getMapPosition().getZoomLevel();
    }

    public BoundingBox getVisibleBoundingBox() {
        // Returns the stored area box, the same one getMapBoundingBox gives, not one computed from
        // the viewport. It is null until initMap finds a map area.
        MapPosition pos = map.getMapPosition();
        return mapBoundingBox;
    }

    @Override
    public BoundingBox getMapBoundingBox() {
        return mapBoundingBox;
    }

    @Override
    public BoundingBox getScreenBoundingBox() {
        // Uses the top-left and bottom-right screen corners, passed as top-left latitude,
        // bottom-right longitude, bottom-right latitude and top-left longitude, in that order.
        GeoPoint p = map.viewport().fromScreenPoint(0, 0);
        GeoPoint p2 = map.viewport().fromScreenPoint(getWidth(), getHeight());
        return new BoundingBox(p.getLatitude(), p2.getLongitude(), p2.getLatitude(), p.getLongitude());
    }

    @Override
    public TrackingMode getUserLocationTrackingMode() {
        // The tracking mode lives in the AppData singleton, so the location listener above reads
        // whatever was last set there.
        return AppData.getInstance().getUserLocationTrackingMode();
    }

    @Override
    public void setUserLocationTrackingMode(TrackingMode userLocationTrackingMode) {
        AppData.getInstance().setUserLocationTrackingMode(userLocationTrackingMode);
    }

    @Override
    public Marker addMarker(Marker marker) {
        // Adding a marker that is already mapped changes nothing and returns null instead of the
        // marker.
        if (markerItems.containsKey(marker))
            return null;

        org.oscim.core.GeoPoint p = new org.oscim.core.GeoPoint(marker.getPoint().getLat(), marker.getPoint().getLng());
        Drawable from = marker.getDrawable();
        Bitmap bitmap = AndroidGraphics.drawableToBitmap(from);
        // The hotspot is mapped by enum constant name, so the app's hotspot names must match VTM's
        // HotspotPlace names, or valueOf throws IllegalArgumentException.
        MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.valueOf(marker.getHotspot().name()));
        // NonClusterable items are never merged into cluster bubbles; the marker's clusterable
        // flag chooses the kind.
        MarkerItem markerItem = marker.isClusterable() ? new MarkerItem("", "", p) : new MarkerItem.NonClusterable("", "", p);
        markerItems.put(marker, markerItem);
        markerItem.setMarker(symbol);
        itemizedLayer.addItem(markerItem);
        return marker;
    }

    @Override
    public void setMarkerIcon(Marker marker, Drawable icon) {
        marker.setMarker(icon);

        MarkerItem markerItem = markerItems.get(marker);
        if(markerItem == null)
            return;

        // The item's kind must follow the marker's clusterable flag. A mismatched item is replaced
        // by one of the other kind at the same point, and the map entry is updated before the new
        // symbol is set.
        if (marker.isClusterable()) {
            if (markerItem instanceof MarkerItem.NonClusterable) {
                markerItem = new MarkerItem("", "", markerItem.geoPoint);
                markerItems.put(marker, markerItem);
            }
        }
        else {
            if (!(markerItem instanceof MarkerItem.NonClusterable)) {
                markerItem = new MarkerItem.NonClusterable("", "", markerItem.geoPoint);
                markerItems.put(marker, markerItem);
            }
        }
        Bitmap bitmap = AndroidGraphics.drawableToBitmap(marker.getDrawable());
        markerItem.setMarker(new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.valueOf(marker.getHotspot().name())));
    }

    @Override
    public void setMarkerPosition(Marker marker, LatLng point) {
        marker.setPoint(point);

        MarkerItem markerItem = markerItems.get(marker);
        if(markerItem == null)
            return;

        // The drawn item is moved by replacing its geoPoint; the app marker already got the new
        // point above.
        markerItem.geoPoint = new GeoPoint(point.getLat(), point.getLng());
    }

    @Override
    public void removeMarker(Marker marker) {
        if (markerItems == null || marker == null)
            return;

        MarkerItem markerItem = markerItems.get(marker);
        if(markerItem == null)
            return;

        itemizedLayer.removeItem(markerItem);
        markerItems.remove(marker);
    }

    @Override
    public void clearMarkers() {
        itemizedLayer.removeAllItems();
        markerItems.clear();
    }

    @Override
    public void bringMarkerToFront(Marker marker) {
        MarkerItem markerItem = markerItems.get(marker);
        if(markerItem == null)
            return;
        itemizedLayer.removeItem(markerItem);
        // Removing the item and re-adding it at index size() moves it to the end of the layer's
        // item list.
        itemizedLayer.addItem(itemizedLayer.size(), markerItem);
    }

    @Override
    public VtmMapView.VtmMapHandle getMap() {
        return map;
    }

    @Override
    public void zoomIn() {
        // Scales by a factor of 2 (one zoom level in) over 300 ms; zoomOut scales by 0.5.
        // updateMap(true) asks for a redraw.
        map.animator().animateZoom(300, +2, 0, 0);
        map.updateMap(true);
    }

    @Override
    public void zoomOut() {
        map.animator().animateZoom(300, 0.5, 0, 0);
        map.updateMap(true);
    }

    @Override
    public void zoomToFit(final List<LatLng> points, final FloatCallback callback) {
        // Does nothing for an empty list, and the callback is not called.
        if (points == null || points.isEmpty())
            return;

        int width = getWidth();
        int height = getHeight();
        if (width > 0 && height > 0) {
            // The box is built from the points, and the map is centered on it and set to zoom 20
            // before the search.
            BoundingBox box = BoundingBox.fromLatLngs((ArrayList) points);
            GeoPoint center = new GeoPoint(box.getCenter().getLat(), box.getCenter().getLng());
            MapPosition pos = map.getMapPosition();
            pos.setPosition(center);
            int zoom = 20;
            pos.setZoomLevel(20);
            map.setMapPosition(pos);
            // zoom out step by step until the screen covers the whole box
            for (; zoom > 0; zoom--) {
                setZoom(zoom);
                BoundingBox screenBox = getScreenBoundingBox();
                if (screenBox.getLatitudeSpan() > box.getLatitudeSpan() && screenBox.getLongitudeSpan() > box.getLongitudeSpan())
                    break;
            }
        }
        else {
            // the view has no size yet, try again after layout
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    zoomToFit(points, callback);
                }
            });
        }
        // Reports the zoom level reached, read back from the map.
        callback.onValueChanged(getZoomLevel());
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public boolean onItemLongPress(int position, Object item) {
        // Items without an app marker, such as route mode icons, match no entry, so the press is
        // not handled and false is returned.
        MarkerItem f = (MarkerItem) item;
        if (mapViewListener != null) {
            for (Marker marker : markerItems.keySet())
                if (markerItems.get(marker).equals(f)) {
                    mapViewListener.onLongPressMarker(this, marker);
                    return true;
                }
        }
        return false;
    }

    @Override
    public boolean onItemSingleTapUp(int position, Object item) {
        MarkerItem f = (MarkerItem) item;
        if (mapViewListener != null) {
            for (Marker marker : markerItems.keySet())
                if (markerItems.get(marker).equals(f)) {
                    mapViewListener.onTapMarker(this, marker);
                    // Non-POI markers always consume the tap. For a POI marker the result is the
                    // negation of its dirty flag, so a tap on a dirty POI is reported as not
                    // handled.
                    return !(marker.getRelatedObject() instanceof PoiItem) ? true : !((PoiItem) marker.getRelatedObject()).dirty;
                }
        }
        return false;
    }

    @Override
    public void addPath(RoutePath path) {
        if (map == null || pathLayers == null || path == null)
            return;

        // A path that is already shown is removed first, so each RoutePath has at most one layer
        // and one set of icons.
        if (pathLayers.containsKey(path))
            removePath(path);

        // The Android stroke cap is mapped to VTM's Cap by ordinal, which relies on both enums
        // listing their caps in the same order.
        org.oscim.backend.canvas.Paint.Cap cap = org.oscim.backend.canvas.Paint.Cap.values()[path.paint.getStrokeCap().ordinal()];
        LineStyle style = new LineStyle(path.paint.getColor(), path.paint.getStrokeWidth(), cap);
        PathLayer line = new PathLayer(map, style);

        for(LatLng l : path.points) {
            line.addPoint(new GeoPoint(l.getLat(), l.getLng()));
        }

        if(path.points.size() > 0) {
            LatLng position = null;
            // The icon sits between the two middle points: 6 points use indices 2 and 3, and 5
            // points use indices 1 and 2. Two points use their midpoint, and a single point uses
            // itself.
            if (path.points.size() > 2) {
                position = new LatLng(
                        (path.points.get(path.points.size() / 2 - 1).getLat() + path.points.get(path.points.size() / 2).getLat()) / 2,
                        (path.points.get(path.points.size() / 2 - 1).getLng() + path.points.get(path.points.size() / 2).getLng()) / 2);
            } else if(path.points.size() > 1) {
                position = new LatLng(
                        (path.points.get(0).getLat() + path.points.get(1).getLat()) / 2,
                        (path.points.get(0).getLng() + path.points.get(1).getLng()) / 2);
            }
            else if(path.points.size() == 1) {
                position = new LatLng(
                        (path.points.get(0).getLat()),
                        (path.points.get(0).getLng()));
            }

            if(position != null) {
                // A null title keeps the empty drawable. A title that is set but not listed gets
                // the empty circle icon.
                int id = R.drawable.empty;

                if (path.title != null) {
                    switch (path.title) {
                        case "WALK":
                            id = R.drawable.ic_directions_walk_black_circle_24dp;
                            break;
                        case "BIKE":
                            id = R.drawable.ic_directions_bike_black_circle_24dp;
                            break;
                        case "CAR":
                            id = R.drawable.ic_directions_car_black_circle_24dp;
                            break;
                        case "BUS":
                            id = R.drawable.ic_directions_bus_black_circle_24dp;
                            break;
                        case "RAIL":
                            id = R.drawable.ic_directions_train_black_circle_24dp;
                            break;
                        case "TRAM":
                            id = R.drawable.ic_directions_tram_black_circle_24dp;
                            break;
                        case "SUBWAY":
                            id = R.drawable.ic_directions_subway_black_circle_24dp;
                            break;
                        case "FUNICULAR":
                            id = R.drawable.ic_directions_cablecar_black_circle_24dp;
                            break;
                        case "FERRY":
                            id = R.drawable.ic_directions_boat_black_circle_24dp;
                            break;
                        default:
                            id = R.drawable.ic_directions_empty_circle_24dp;
                            break;
                    }
                }

                Drawable from = getResources().getDrawable(id);
                Bitmap bitmap = AndroidGraphics.drawableToBitmap(from);
                MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER);
                MarkerItem markerItem = new MarkerItem.NonClusterable("", "", new org.oscim.core.GeoPoint(position.getLat(), position.getLng()));
                markerItem.setMarker(symbol);
                // The icon item is recorded in path.segments, so removePath can take it off the
                // marker layer again.
                path.segments.add(markerItem);
                itemizedLayer.addItem(markerItem);
            }
        }

        // Placed at index 2, ahead of the layers that initMap appended later, such as labels,
        // markers and the location dot.
        map.layers().add(2, line);
        pathLayers.put(path, line);
    }

    @Override
    public void removePath(RoutePath path) {
        if (pathLayers == null || path == null)
            return;

        // Takes off the path's icons, clears its segment list and removes its line layer; the map
        // entry is then dropped even when no layer was found.
        PathLayer line = pathLayers.get(path);
        if(line != null) {
            for(MarkerItem markerItem : (ArrayList<MarkerItem>) path.segments) {
                if(markerItem == null)
                    return;

                itemizedLayer.removeItem(markerItem);
            }

            path.segments.clear();

            map.layers().remove(line);
        }
        pathLayers.remove(path);
    }

    @Override
    public void clearPaths() {
        if(pathLayers.size() > 0) {
            // Only paths without a label go through removePath, which also removes their icons.
            // The map is then emptied for every path.
            for(RoutePath routePath : pathLayers.keySet()) {
                if(routePath.label == null){
                    removePath(routePath);
                }
            }
        }
        map.layers().removeAll(pathLayers.entrySet());
        pathLayers.clear();
    }

    @Override
    public void invalidate() {
        // Setting the current position again makes the map refresh at the same view before the
        // normal view invalidation.
        MapPosition p = map.getMapPosition();
        map.setMapPosition(p);
        super.invalidate();
    }

    public ChooseDestinationMapView getChooseDestinationMapView() {
        return chooseDestinationView;
    }

    public void setChooseDestinationMapView(ChooseDestinationMapView chooseDestinationviewH) {
        this.chooseDestinationView = chooseDestinationviewH;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The listener is only kept in clickListener here; initMap passes that field back through
        // this method when it finishes.
        clickListener = listener;
    }

    // ----- OVERZOOM FETCH TASK

    public final class OverzoomFetchTask extends AsyncTask<String, Integer, OverzoomDescriptors> {

        @Override
        public OverzoomDescriptors doInBackground(String... query) {
            return (OverzoomDescriptors) HttpRequestHelper.sendHttpRequest(query[0], null, OverzoomDescriptors.class, false).getResponse();
        }

        @Override
        public void onPostExecute(OverzoomDescriptors overzoomDescriptors) {
            super.onPostExecute(overzoomDescriptors);
            setOverzoomDescriptors(overzoomDescriptors);
            initMap();
        }
    }

    public void initMap() {
        Bitmap bitmap = AndroidGraphics.drawableToBitmap(getResources(), R.drawable.redpinshadowed);
        MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
        final MapFileTileSource tileSource = new MapFileTileSource();
        String fileService = ResourceProvider.getlocalMapPath();

        // zz selects the local map per destination from the "citiesViewMode" preference. A number
        // of 10 or more gives 1 ("12" gives 1, "5" gives 0); "online", a missing entry or a
        // non-number leaves 0.
        java.util.Map<String, String> ccc = AppPreferences.instance.getJsonMap("citiesViewMode");
        int zz = 0;
        String currentCity2 = AppPreferences.instance.getDestinationId();
        if (ccc.get(currentCity2) != null)
            if (!ccc.get(currentCity2).equals("online")) {
                try {
                    zz = Integer.parseInt(ccc.get(currentCity2)) >= 10 ? 1 : 0;
                } catch (Exception e) {

                }
            }
        VectorTileLayer baseLayer = null;

        boolean useLocalMap = false;
        // The local map is considered only when online maps are not forced or the connection is
        // unusable, and also a container is loaded and the local map file exists.
        if ((!AppData.getInstance().isForceOnlineMap() || !AppState.isConnectionUsable()) && AppData.getInstance().getContainer() != null && new File(fileService).exists()) {
            // the first map download decides: while it is unfinished the local map is not used
            boolean mapFileReady = true;
            Iterator<IDownload> downloads = DMDownloadManager.getInstance().getDownloadsFromProvider().iterator();
            while (downloads.hasNext()) {
                IDownload download = downloads.next();
                if (download.toString().contains(".mbtiles")) {
                    mapFileReady = download.toString().contains("FINISHED");
                    break;
                }
            }
            if (mapFileReady) {
                tileSource.setPreferredLanguage("en");
                // setMapFile's boolean result is the last readiness check before zz is also
                // required.
                mapFileReady = tileSource.setMapFile(ResourceProvider.getlocalMapPath());
            }
            useLocalMap = mapFileReady && zz != 0;
        }

        if (!useLocalMap) {
            // Without descriptors, they are read from the local descriptor file, which is
            // downloaded first if absent. Any failure to read or parse is swallowed and leaves
            // them null.
            if (overzoomDescriptors == null) {
                File overzoomFile = null;
                overzoomFile = new File(ResourceProvider.getLocalOverzoomDescriptorPath());
                if (!overzoomFile.exists()) {
                    HotelInfoStartPageActivity.downloadOverzoomDescriptor();
                }
                try {
                    FileInputStream input = new FileInputStream(new File(ResourceProvider.getLocalOverzoomDescriptorPath()));
                    OverzoomDescriptors overzoomDescriptors = ResourceProvider.getInstance().parseJson(input, OverzoomDescriptors.class);
                    setOverzoomDescriptors(overzoomDescriptors);
                    input.close();
                }
                catch (Exception e) {

                }
            }

            // Online source: a gzip-off vector tile server whose base URL goes through
            // BackendRedirect, with paths built by tileUrlFormatter.
            OpenMapTilesGZIPMvtTileSource.Builder t = OpenMapTilesGZIPMvtTileSource.builder().httpFactory(new OkHttpEngine.OkHttpFactory()).url(stubs.backend.BackendRedirect.rewrite("http://203.0.113.10/pub/map2")).tilePath("/{Z}/{X}/{Y}.pbf.pict").useGzip(false);
            final OpenMapTilesGZIPMvtTileSource tileSource2 = t.build();
            tileSource2.setUrlFormatter(tileUrlFormatter);
            tileCache = new TileCache(AGApplication.appContext, AppState.getStoragePath(), "tile.db");
            // The tile.db cache size is set to 512 * 1024 = 524288.
            tileCache.setCacheSize(512 * (1 << 10));
            tileSource2.setCache(tileCache);
            baseLayer = map.setBaseMap(tileSource2);
        } else {

            // The static load and thread tables of MBTilesDataSource start empty for the new local
            // source.
            MBTilesDataSource.tileLoads.clear();
            MBTilesDataSource.tileThreads.clear();

            MBTiles4TileSource mbTilesTileSource = MBTiles4TileSource.builder()
                    .locale(AppPreferences.instance.getCurrentLanguage())
                    .fileName(fileService)
                    .inverted(AppData.getInstance().getContainer().mapArea.isInverted())
                    .useGZIP(AppData.getInstance().getContainer().mapArea.isGzip())
                    .defaultOverzoom(AppData.getInstance().getContainer().mapArea.getDefaultOverzoom())
                    .build();

            tileCache = new TileCache(AGApplication.appContext, AppState.getStoragePath(), "tile.db");
            tileCache.setCacheSize(512 * (1 << 10));
            // In local mode tileCache ends as a MemoryTileCache, replacing the disk cache assigned
            // just above.
            tileCache = new MemoryTileCache();
            baseLayer = new OsmTileLayer(map);
            // A single loader reads tiles from the local file.
            baseLayer.setNumLoaders(1);
            baseLayer.setTileSource(mbTilesTileSource);
            map.setBaseMap(baseLayer);
        }

        // Without a base layer no overlays are added, so itemizedLayer, locationLayer and the
        // rotation timer are not created in this call.
        if (baseLayer == null) {
            setOnClickListener(clickListener);
            return;
        }

        map.setTheme(VtmThemes.OPENMAPTILES);
        // Layers appended in this order (gestures, buildings, labels, markers, location, scale
        // bar) are drawn after those before them.
        map.layers().add(new MapGestureLayer(map));
        map.layers().add(new BuildingLayer(map, baseLayer));
        map.layers().add(new LabelLayer(map, baseLayer));
        itemizedLayer = new ItemizedLayer(map, new ArrayList<org.oscim.layers.marker.MarkerInterface>(), markerRendererFactory, this);
        map.layers().add(itemizedLayer);

        if (AppData.getInstance().getContainer() != null && AppData.getInstance().getContainer().mapArea != null) {
            com.cyrotia.mtg.model.mobile.BoundingBox bb = AppData.getInstance().getContainer().mapArea.getBoundingBox();
            mapBoundingBox = new BoundingBox(bb);
        }

        MapPosition mapPosition = map.getMapPosition();
        // With no position, or one at exactly latitude 0 and longitude 0, the map starts at the
        // default center at zoom 14 with no tilt.
        if ((mapPosition == null) || !((mapPosition.getLatitude() != 0.0) || (mapPosition.getLongitude() != 0.0))) {
            LatLng loc = RouteMapFragment.getDefaultCenter();
            mapPosition = new MapPosition();
            mapPosition.setPosition(new GeoPoint(loc.getLat(), loc.getLng()));
            mapPosition.setZoomLevel(14);
            mapPosition.setTilt(0);
            map.setMapPosition(mapPosition);
        }

        locationLayer = new LocationLayer(map);

        locationLayer.locationRenderer.setShader("location_1_reverse");
        LatLng lastLoc = AppState.instance.getLastLocation();

        // The location dot is shown at the last known location, without an accuracy radius, until
        // the listener delivers fresh fixes.
        if(lastLoc != null) {
            locationLayer.setPosition(lastLoc.getLat(), lastLoc.getLng(), 0);
            locationLayer.setEnabled(true);
        }
        else {
            locationLayer.setEnabled(false);
        }

        map.layers().add(locationLayer);

        scaleBar = new DefaultMapScaleBar(map);
        scaleBar.setScaleBarMode(DefaultMapScaleBar.ScaleBarMode.BOTH);
        scaleBar.setDistanceUnitAdapter(MetricUnitAdapter.INSTANCE);
        scaleBar.setSecondaryDistanceUnitAdapter(ImperialUnitAdapter.INSTANCE);
        scaleBar.setScaleBarPosition(MapScaleBar.ScaleBarPosition.BOTTOM_LEFT);

        MapScaleBarLayer mapScaleBarLayer = new MapScaleBarLayer(map, scaleBar);
        BitmapRenderer l = mapScaleBarLayer.getRenderer();
        l.setPosition(GLViewport.Position.BOTTOM_LEFT);
        // The 5 dp offset is converted to pixels, so at a density of 2 the scale bar sits 10 px
        // from the left edge.
        l.setOffset(5 * getResources().getDisplayMetrics().density, 0);
        map.layers().add(mapScaleBarLayer);
        rotationTimer = new Timer();
        // Polls the bearing every 100 ms on the timer's own thread, after a 100 ms delay, and
        // reports it only when it differs from the last reported value.
        rotationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mapViewListener != null) {
                    float rotation = getMapRotation();
                    if (rotation != lastRotation) {
                        mapViewListener.onMapRotate(VtmMapViewAdapter.this, rotation);
                        lastRotation = rotation;
                    }
                }
            }
        }, 100, 100);
        setOnClickListener(clickListener);
    }

    public void setOverzoomDescriptors(OverzoomDescriptors overzoomDescriptors) {
        this.overzoomDescriptors = overzoomDescriptors;
    }

    public OverzoomDescriptors getOverzoomDescriptors() {
        return overzoomDescriptors;
    }

    public void setScrollableAreaLimit(BoundingBox boundingBox) {
    }

    /**
     * Each call appends one circle layer per cluster without removing earlier ones. The cluster
     * radius is drawn as the accuracy circle, red for high clusters and orange for others, and
     * setShowAccuracyZoom(1) shows it from zoom 1.
     */
    public void setClusters(List<MapCluster> mapClusters) {
        for(MapCluster cluster : mapClusters) {
            LocationLayer clusterLayer = new LocationLayer(map);
            clusterLayers.add(clusterLayer);
            clusterLayer.locationRenderer.setShader("location_1");
            clusterLayer.locationRenderer.setColor(getResources().getColor(cluster.getType().equals(MapCluster.TYPE.high) ? R.color.color_red : R.color.color_orange_2));
            clusterLayer.setPosition(cluster.getLat(), cluster.getLng(), (float) cluster.getRadius());
            clusterLayer.locationRenderer.setShowAccuracyZoom(1);
            clusterLayer.setEnabled(true);
            map.layers().add(clusterLayer);
        }
    }

    @Override
    public void removeClusters() {
        // Takes every layer created by setClusters off the map.
        if(clusterLayers != null)
            map.layers().removeAll(clusterLayers);
    }
}
