package com.cyrotia.mtg.model.json;

import com.cyrotia.mtg.model.misc.PoiTagIndex;

/**
 * Helper class for json parsing: the tag tree of the pois.
 */
public class PoiTagIndexDoc {

	public PoiTagIndex poiTagIndex;
}
