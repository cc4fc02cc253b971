/*
 * Builds a three-node OSM graph before each test, imports it with GraphHopper into the folder the
 * app reads a destination's graph from, then drives the GraphHopperHelper singleton:
 * loadGraphStorage loads the graph and calcPath reports its result through a listener. Both wait
 * loops sleep and idle the Robolectric main looper, so callbacks posted there get to run. The
 * singleton's hopper and graphPath outlive a test, so the @After step closes and clears them; the
 * second test clears hopper itself to check the reply when no graph is loaded.
 */
package com.cyrotia.audioguide.data.graphhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.graphhopper.GraphHopper;
import com.graphhopper.config.Profile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A walking path on a small graph stored where the app keeps a destination's graph: two footways
 * meet at a corner, so the path from one end to the other must go round the corner, and its
 * length is the two legs together.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkingRouteTest {

    // west end, corner, north end of an L-shaped footway near Westminster
    private static final double[][] NODES = {{51.5000, -0.1300}, {51.5000, -0.1270}, {51.5020, -0.1270}};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * ResourceProvider resolves the graph folder from this name; buildGraph writes there and
     * loadGraph loads from it, so both must use this constant.
     */
    private static final String DESTINATION = "walktest";

    private ArrayList<LatLng> points;
    /**
     * -1 and false mean no callback yet. JUnit makes a new instance per test, so they start fresh
     * each time, and the no-graph test relies on distance going from -1 to 0 to show that the
     * callback ran.
     */
    private double distance = -1;
    private long time = -1;
    private boolean done;
    private boolean loaded;

    private final GraphHoperEventListener recorder = new GraphHoperEventListener() {
        @Override
        public void onDataLoadingFinished() {
        }

        @Override
        public void onPathCalculated(ArrayList<LatLng> result, double resultDistance, long resultTime) {
            points = result;
            distance = resultDistance;
            time = resultTime;
            // done is set last because it ends awaitResult's wait.
            done = true;
        }
    };

    @Before
    public void buildGraph() throws Exception {
        StringBuilder osm = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n");
        for (int i = 0; i < NODES.length; i++) {
            osm.append("<node id='").append(i + 1).append("' lat='").append(NODES[i][0])
                    .append("' lon='").append(NODES[i][1]).append("'/>\n");
        }
        // Two separate ways share node 2, which makes the corner a junction, so the only route
        // from node 1 to node 3 passes through it.
        osm.append("<way id='10'><nd ref='1'/><nd ref='2'/><tag k='highway' v='footway'/></way>\n");
        osm.append("<way id='11'><nd ref='2'/><nd ref='3'/><tag k='highway' v='footway'/></way>\n");
        osm.append("</osm>\n");
        File osmFile = tmp.newFile("walk.osm");
        Files.write(osmFile.toPath(), osm.toString().getBytes(StandardCharsets.UTF_8));

        // the graph as the app's downloads leave it, built for the walking profile
        GraphHopper importer = new GraphHopper();
        importer.setOSMFile(osmFile.getPath());
        importer.setGraphHopperLocation(ResourceProvider.getLocalGraphHopperPath(DESTINATION));
        // The profile name must be the one GraphHopperHelper asks for, and the foot vehicle makes
        // the footway edges routable.
        importer.setProfiles(new Profile(GraphHopperHelper.PROFILE).setVehicle("foot"));
        importer.importOrLoad();
        // Closing releases the stored files before the helper opens the same folder.
        importer.close();
    }

    @After
    public void closeGraph() {
        GraphHopperHelper helper = GraphHopperHelper.getInstance();
        // hopper is null after the no-graph test, so close only a loaded graph; clearing both
        // fields leaves the singleton unloaded for the next test.
        if (helper.hopper != null) {
            helper.hopper.close();
        }
        helper.hopper = null;
        helper.graphPath = null;
    }

    private void awaitResult() throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; each round idles the main looper so that a
        // callback posted there runs.
        for (int i = 0; i < 500 && !done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no path result arrived", done);
    }

    private void loadGraph() throws InterruptedException {
        GraphHopperHelper.getInstance().loadGraphStorage(new GraphHoperDataLoadedListener() {
            @Override
            public void onDataLoaded() {
                loaded = true;
            }
        }, DESTINATION);
        for (int i = 0; i < 500 && !loaded; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("graph loading did not finish", loaded);
    }

    @Test
    public void pathGoesRoundTheCornerOfTheFootways() throws Exception {
        loadGraph();
        assertTrue(GraphHopperHelper.getInstance().isReady());

        GraphHopperHelper.getInstance().calcPath(NODES[0][0], NODES[0][1], NODES[2][0], NODES[2][1], recorder);
        awaitResult();

        // The distance check allows 5 m: 0.003° of longitude at latitude 51.5° is 0.003 × 111 320
        // m × cos 51.5° ≈ 208 m, and 0.002° of latitude is ≈ 222 m, about 430 m together.
        assertNotNull(points);
        // about 208 m east, then about 222 m north
        assertEquals(430, distance, 5);
        assertTrue(time > 0);
        // 1e-5° is about a metre, because the query points sit exactly on nodes 1 and 3.
        assertEquals(NODES[0][0], points.get(0).getLat(), 1e-5);
        assertEquals(NODES[0][1], points.get(0).getLng(), 1e-5);
        assertEquals(NODES[2][0], points.get(points.size() - 1).getLat(), 1e-5);
        assertEquals(NODES[2][1], points.get(points.size() - 1).getLng(), 1e-5);
        // Node 2 must appear among the path points; a straight line from the west end to the north
        // end would not pass it.
        boolean throughCorner = false;
        for (LatLng p : points) {
            throughCorner |= Math.abs(p.getLat() - NODES[1][0]) < 1e-5 && Math.abs(p.getLng() - NODES[1][1]) < 1e-5;
        }
        assertTrue(throughCorner);
    }

    @Test
    public void withoutALoadedGraphNoPathIsReported() throws Exception {
        // With no graph, calcPath must still call back, with null points and a distance of 0.
        GraphHopperHelper.getInstance().hopper = null;

        GraphHopperHelper.getInstance().calcPath(NODES[0][0], NODES[0][1], NODES[2][0], NODES[2][1], recorder);
        awaitResult();

        assertNull(points);
        assertEquals(0, distance, 0);
    }
}
