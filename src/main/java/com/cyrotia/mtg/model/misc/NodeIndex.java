package com.cyrotia.mtg.model.misc;

import java.util.Set;

/**
 * What a node holds: the pois and special nodes under it, and whether it is searched.
 */
public class NodeIndex {

	private Set<String> poiIds;
	private Set<String> speIds;
	private boolean searchable;

	public Set<String> getPoiIds() {
		return poiIds;
	}

	public Set<String> getSpeIds() {
		return speIds;
	}

	public boolean isSearchable() {
		return searchable;
	}
}
