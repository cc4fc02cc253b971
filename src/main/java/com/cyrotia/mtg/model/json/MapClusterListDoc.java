package com.cyrotia.mtg.model.json;

import com.cyrotia.mtg.model.mobile.MapCluster;

import java.util.List;

/**
 * Helper class for json parsing: the crowded places of a destination.
 */
public class MapClusterListDoc {

	public List<MapCluster> clusters;
}
