package com.cyrotia.mtg.model.json;

import java.util.List;
import java.util.Map;

/**
 * Helper class for json parsing: the image nodes of a destination (node id and title by short
 * name), the names of its image files, and the seconds each image is shown.
 */
public class DestinationInfoDoc {

	public List<String> images;
	public int imageInterval;

	public Map<String, String> imageNodeIds;
	public Map<String, String> imageNodeTitles;
}
