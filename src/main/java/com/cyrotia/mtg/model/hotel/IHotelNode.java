/*
 * Read-only view of a hotel node: id, name, type as a string, href map, link and images; NODE_TYPE
 * lists the node kinds.
 */
package com.cyrotia.mtg.model.hotel;

import java.util.List;
import java.util.Map;

/**
 * The interface of a hotel node.
 *
 */
public interface IHotelNode {
	
	public static enum NODE_TYPE {
		STRUCTURE, INFO, REQUEST, LINK, LOCATION, ACTIVITY, NEWS, FEEDBACK, CUSTOM
	}

	public String getId();
	
	public String getName();
	
	public String getType();
	
	public Map<String, Object> getHref();
	
	public Link getLink();
	
	public List<String[]> getImages();
	
	public int getImageId();

}
