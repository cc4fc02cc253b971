package com.cyrotia.mtg.model.json;

import java.util.Map;

/**
 * Helper class for json parsing: the image nodes of a destination, node id and title by short
 * name.
 */
public class DestinationInfoDoc {

	public Map<String, String> imageNodeIds;
	public Map<String, String> imageNodeTitles;
}
