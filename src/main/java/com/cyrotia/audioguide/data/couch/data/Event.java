/*
 * Describes one journal-day event of a given kind, with a place and an object id, and sorts events
 * by when they happened.
 */
package com.cyrotia.audioguide.data.couch.data;

import com.cyrotia.mtg.model.mobile.LatLng;

/**
 * One event of a journal day (a POI visited, a tracker point, a comment), ordered by time.
 */
public class Event implements Comparable<Event> {
    private EventType type;
    private Long date;
    private Long time;
    private LatLng location;
    private String objectId;

    public enum EventType {
        POI, TRACKER, TRACKER_START, COMMENT
    }

    @Override
    public int compareTo(Event other) {
        // The sort key falls back from time to date to 0. An event with neither sorts first among
        // events with non-negative keys, and one with time null and date 500 sorts as 500.
        long a = time != null ? time : date != null ? date : 0L;
        long b = other.time != null ? other.time : other.date != null ? other.date : 0L;
        // Long.compare returns the sign without subtracting, so large keys cannot overflow.
        return Long.compare(a, b);
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
