package com.cyrotia.audioguide.model;

import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Poi;

import java.util.List;

/**
 * The part of a poi that lists show: id, title, location, view type and photos. Two reduced pois
 * are equal when their ids are equal.
 */
public class PoiReduced {

	private final String id;
	private final String title;
	private final LatLng location;
	private final PoiViewType viewType;
	private final List<String[]> photos;

	public PoiReduced(Poi poi) {
		this.id = poi.getId();
		this.title = poi.getTitle();
		this.location = poi.getLocation();
		this.viewType = poi.getViewType();
		this.photos = poi.getPhotos();
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getLocation() {
		return location;
	}

	public PoiViewType getViewType() {
		return viewType;
	}

	public List<String[]> getPhotos() {
		return photos;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		PoiReduced other = (PoiReduced) obj;
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return 31 + (id == null ? 0 : id.hashCode());
	}
}
