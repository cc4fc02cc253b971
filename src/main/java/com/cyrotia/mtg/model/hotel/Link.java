/*
 * Describes a link target as an activity name plus a parameter map and a list of filter strings.
 * The map and list are created empty on first get, so callers can add to them directly.
 */
package com.cyrotia.mtg.model.hotel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Contains the activity class name for the link activity.
 *
 */
public class Link {
	
	private String activity;
	private Map<String, Object> params;
	private List<String> filters;

	public String getActivity() {
		return activity;
	}
	
	public List<String> getFilters() {
		if (filters == null) {
			filters = new ArrayList<String>();
		}
		return filters;
	}
	
	public Map<String, Object> getParams() {
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		return params;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public void setFilters(List<String> filters) {
		this.filters = filters;
	}
	
	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	@Override
	public String toString() {
		// Reads the fields, not the getters, so a map or list never fetched prints as null.
		return "activity: " + activity + ", params: " + params + ", filters: " + filters;
	}
}
