package com.cyrotia.audioguide.data.graphhopper;

import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.ArrayList;

/**
 * Results of GraphHopperHelper: the graph has finished loading, or a path was calculated. A null
 * list means no path was found; the distance is in metres and the time in milliseconds.
 */
public interface GraphHoperEventListener {
    void onDataLoadingFinished();

    void onPathCalculated(ArrayList<LatLng> points, double distance, long time);
}
