package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrotia.audioguide.ui.components.VtmMapView;
import com.graphhopper.GraphHopper;

import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.state.AppState;

/**
 * Offline map and walking routes of an area: the areas already stored and those offered by the map
 * server are listed; a chosen area is downloaded when needed ("&lt;area&gt;_13-gh" folder holding
 * the map file and the GraphHopper graph), shown, and its graph loaded. Two long presses on the map
 * set the start and the end of a route, which is then calculated and drawn.
 */
public class HotelInfoGraphHopperActivity extends AppCompatActivity {
    private static final String TAG = "GraphHopperActivity";

    /** Gets the area picked in a list: its name and, for a remote area, the archive to download. */
    public interface MapSelectionCallback {
        void onMapResult(String selectedArea, String selectedFile);
    }

    /** Gets the stored area picked in the local list. */
    public interface RouteCallback {
        void onResult(String selectedArea, String selectedFile);
    }

    public VtmMapView mapView;
    public GraphHopper hopper;
    public File mapsFolder;
    public String areaName;
    public String downloadUrl;
    public String fileListUrl = "http://maps-host.example/pub/map/";
    public String prefixUrl = fileListUrl;
    public Spinner localAreaSelector;
    public Spinner remoteAreaSelector;
    public View remoteAreaView;
    public PathLayer pathLayer;
    public volatile boolean calculatingRoute;
    public volatile boolean graphLoading;
    public GeoPoint start;
    public GeoPoint end;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        localAreaSelector = new Spinner(this);
        remoteAreaSelector = new Spinner(this);
        LinearLayout remote = new LinearLayout(this);
        remote.addView(remoteAreaSelector);
        remoteAreaView = remote;
        mapView = new VtmMapView(this, null);
        root.addView(localAreaSelector);
        root.addView(remoteAreaView);
        root.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        mapsFolder = new File(AppState.getExternalAppPath());
        mapsFolder.mkdirs();
        chooseAreaFromLocal();
        new HotelMapListTask(this).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (hopper != null) {
            hopper.close();
        }
        hopper = null;
        mapView.onDestroy();
        super.onDestroy();
    }

    /** Lists the areas stored in mapsFolder (downloaded archives and unpacked graphs). */
    public void chooseAreaFromLocal() {
        List<String> areas = new ArrayList<>();
        String[] names = mapsFolder.list();
        if (names != null) {
            for (String name : names) {
                if (new GhzFileFilter().accept(mapsFolder, name)) {
                    String area = name.endsWith(".ghz") ? name.substring(0, name.length() - 4) : name.substring(0, name.length() - 3);
                    if (area.endsWith("_13")) {
                        area = area.substring(0, area.length() - 3);
                    }
                    if (!areas.contains(area)) {
                        areas.add(area);
                    }
                }
            }
        }
        if (areas.isEmpty()) {
            localAreaSelector.setVisibility(View.GONE);
            return;
        }
        final RouteCallback callback = new RouteCallbackAdapter(this);
        fillSpinner(localAreaSelector, areas, new SpinnerSelection() {
            @Override
            public void onSelected(String area, int position) {
                callback.onResult(area, null);
            }
        });
    }

    /** Lists the remote areas (archive URLs) and reports the one picked to the callback. */
    public void showRemoteAreas(View areaView, Spinner selector, final List<String> urls, final MapSelectionCallback callback) {
        final List<String> areas = new ArrayList<>();
        for (String url : urls) {
            String file = url.substring(url.lastIndexOf('/') + 1);
            areas.add(file.replace("_13.ghz", "").replace(".ghz", ""));
        }
        areaView.setVisibility(View.VISIBLE);
        fillSpinner(selector, areas, new SpinnerSelection() {
            @Override
            public void onSelected(String area, int position) {
                callback.onMapResult(area, urls.get(position));
            }
        });
    }

    private interface SpinnerSelection {
        void onSelected(String area, int position);
    }

    /** The first entry is a prompt; picking any other entry reports it. */
    private void fillSpinner(Spinner spinner, final List<String> areas, final SpinnerSelection selection) {
        List<String> entries = new ArrayList<>();
        entries.add("…");
        entries.addAll(areas);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    selection.onSelected(areas.get(position - 1), position - 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** A stored area was picked: it is opened. */
    public static void handleRouteResult(HotelInfoGraphHopperActivity activity, String area) {
        activity.downloadUrl = null;
        activity.initFiles(area);
    }

    /** An area was picked from the server list: it is downloaded if needed, then opened. */
    public static void loadMap(HotelInfoGraphHopperActivity activity, String area) {
        activity.initFiles(area);
    }

    /** Opens the area, downloading its archive first when downloadUrl is set. */
    public void initFiles(String area) {
        areaName = area;
        File areaFolder = new File(mapsFolder, area + "_13-gh");
        if (downloadUrl == null || areaFolder.exists()) {
            loadMap(areaFolder);
            return;
        }
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("Downloading and uncompressing " + downloadUrl);
        dialog.setCancelable(false);
        dialog.show();
        new MapDownloadTask(this, dialog, areaFolder).execute();
    }

    /** Shows the area's map file (area.map in the area folder), then loads its graph. */
    public void loadMap(File areaFolder) {
        showMessage("loading map");
        MapFileTileSource tileSource = new MapFileTileSource();
        File mapFile = new File(areaFolder, areaName + ".map");
        if (tileSource.setMapFile(mapFile.getAbsolutePath())) {
            VectorTileLayer layer = mapView.map().setBaseMap(tileSource);
            mapView.map().layers().add(new BuildingLayer(mapView.map(), layer));
            mapView.map().layers().add(new LabelLayer(mapView.map(), layer));
            mapView.map().setTheme(VtmThemes.DEFAULT);
        }
        mapView.map().layers().add(new RoutePointsLayer(mapView.map()));
        mapView.map().updateMap(true);
        loadGraphStorage();
    }

    public void loadGraphStorage() {
        if (graphLoading) {
            return;
        }
        graphLoading = true;
        new GraphLoadTask(this).execute();
    }

    public void calcPath(GeoPoint from, GeoPoint to) {
        if (hopper == null || calculatingRoute) {
            return;
        }
        calculatingRoute = true;
        if (pathLayer != null) {
            mapView.map().layers().remove(pathLayer);
            pathLayer = null;
        }
        new HotelRouteTask(this, from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude()).execute();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showError(String message) {
        Log.e(TAG, message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** First long press sets the start, the second the end and starts the route calculation. */
    final class RoutePointsLayer extends Layer implements GestureListener {
        RoutePointsLayer(org.oscim.map.Map map) {
            super(map);
        }

        @Override
        public boolean onGesture(Gesture gesture, MotionEvent event) {
            if (!(gesture instanceof Gesture.LongPress)) {
                return false;
            }
            GeoPoint point = mMap.viewport().fromScreenPoint(event.getX(), event.getY());
            if (start == null || end != null) {
                start = point;
                end = null;
                showMessage("start set, long press the end of the route");
            } else {
                end = point;
                calcPath(start, end);
            }
            return true;
        }
    }
}
