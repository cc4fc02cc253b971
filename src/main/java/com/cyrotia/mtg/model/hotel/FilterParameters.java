package com.cyrotia.mtg.model.hotel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a filter selects: tags, and params such as "type".
 */
public class FilterParameters {

	private List<String> tags;
	private Map<String, String> params;

	/**
	 * Never null: an empty list is created on first access; the same holds for getParams.
	 */
	public List<String> getTags() {
		if (tags == null) {
			tags = new ArrayList<String>();
		}
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public Map<String, String> getParams() {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}
}
