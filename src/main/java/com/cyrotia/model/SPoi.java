package com.cyrotia.model;

import com.cyrotia.mtg.model.misc.Language;

import java.util.List;
import java.util.Map;

/**
 * A poi as the sync service sends it: position, parent, tags and its title per language.
 */
public class SPoi {

	private String id;
	private String parentId;
	private String destinationId;
	private double lat;
	private double lng;
	private List<String> tagKeys;
	private Map<Language, String> title;

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public String getDestinationId() {
		return destinationId;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public List<String> getTagKeys() {
		return tagKeys;
	}

	/**
	 * The title in the language, else the English one, else any; null when there is none.
	 */
	public static String getTitle(SPoi poi, Language language) {
		if (poi == null || poi.title == null || poi.title.isEmpty()) {
			return null;
		}
		String text = poi.title.get(language);
		if (text == null) {
			text = poi.title.get(Language.en);
		}
		if (text == null) {
			for (String any : poi.title.values()) {
				if (any != null) {
					return any;
				}
			}
		}
		return text;
	}
}
