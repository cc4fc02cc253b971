package com.cyrotia.mtg.model.misc;

import java.util.HashSet;
import java.util.Set;

/**
 * What a node holds: the pois and special nodes under it, and whether it is searched.
 */
public class NodeIndex {

	private Set<String> poiIds;
	private Set<String> speIds;
	private boolean searchable;

	/**
	 * Never null: an empty set is created on first access; the same holds for getSpeIds.
	 */
	public Set<String> getPoiIds() {
		if (poiIds == null) {
			poiIds = new HashSet<String>();
		}
		return poiIds;
	}

	public Set<String> getSpeIds() {
		if (speIds == null) {
			speIds = new HashSet<String>();
		}
		return speIds;
	}

	public boolean isSearchable() {
		return searchable;
	}
}
