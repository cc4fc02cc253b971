package com.cyrotia.audioguide.data.graphhopper;

/**
 * Called on the main thread once GraphHopperHelper.loadGraphStorage has finished, whether or not
 * a graph could be loaded.
 */
public abstract class GraphHoperDataLoadedListener {
    public abstract void onDataLoaded();
}
