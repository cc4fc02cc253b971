package com.cyrotia.model;

import com.cyrotia.mtg.model.mobile.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A journal of a user: a day plan, a favourites list (faw) or a route, made of trackers in time
 * order and the ways between its points.
 */
public class Journal {

	public static enum JTYPE {
		plan, faw, route
	}

	public static enum JACCESS {
		lnk
	}

	private String id;
	private String title;
	private String subtitle;
	private JTYPE jtype;
	private JACCESS access;
	private String userId;
	private String hotelId;
	private String destinationId;
	private String deviceCode;
	private long date;
	private List<Tracker> trackersList;
	private Map<String, Way> waysMap;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public JTYPE getJtype() {
		return jtype;
	}

	public void setJtype(JTYPE jtype) {
		this.jtype = jtype;
	}

	public void setAccess(JACCESS access) {
		this.access = access;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setHotelId(String hotelId) {
		this.hotelId = hotelId;
	}

	public void setDestinationId(String destinationId) {
		this.destinationId = destinationId;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * Never null: an empty list is created on first access.
	 */
	public List<Tracker> getTrackersList() {
		if (trackersList == null) {
			trackersList = new ArrayList<Tracker>();
		}
		return trackersList;
	}

	public void setTrackersList(List<Tracker> trackersList) {
		this.trackersList = trackersList;
	}

	/**
	 * The ways between the points, by "departureId|arrivalId"; never null.
	 */
	public Map<String, Way> getWaysMap() {
		if (waysMap == null) {
			waysMap = new HashMap<String, Way>();
		}
		return waysMap;
	}

	/**
	 * Removes the trackers of the journal made at time; true when one was removed.
	 */
	public static boolean removeTracker(Journal journal, long time) {
		boolean removed = false;
		for (Iterator<Tracker> it = journal.getTrackersList().iterator(); it.hasNext();) {
			if (it.next().getTime() == time) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * A new list of the trackers of the journal about the object, so the journal may be changed
	 * while the list is walked.
	 */
	public static List<Tracker> getTrackersByObjectId(Journal journal, String objectId) {
		List<Tracker> found = new ArrayList<Tracker>();
		if (objectId == null) {
			return found;
		}
		for (Tracker tracker : journal.getTrackersList()) {
			if (objectId.equals(tracker.getObjectId())) {
				found.add(tracker);
			}
		}
		return found;
	}
}
