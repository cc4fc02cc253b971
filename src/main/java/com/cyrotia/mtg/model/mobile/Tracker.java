package com.cyrotia.mtg.model.mobile;

/**
 * One entry of a journal: what happened (type), when (time, end), where (lat, lng) and to which
 * object, with a title.
 */
public class Tracker {

	public static enum TYPE {
		start, poi, comment, note, faw, route, general
	}

	private long time;
	private long end;
	private double lat;
	private double lng;
	private TYPE type;
	private String objectId;
	private String title;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
