/*
 * Plain bean for one journal's tracked points on one device, keyed by tracker id, with a sync
 * flag.
 */
package com.cyrotia.audioguide.data.couch.data;

import com.cyrotia.mtg.model.mobile.Tracker;

import java.util.HashMap;

/**
 * The tracked positions of a journal on one device (tracker id -> point).
 */
public class TrackersContainer {
    private String id;
    private String journalId;
    private String deviceId;
    /**
     * Null until setTrack is called, since no empty map is created here; a second point under the
     * same id replaces the first.
     */
    private HashMap<String, Tracker> track;
    private boolean sync;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJournalId() {
        return journalId;
    }

    public void setJournalId(String journalId) {
        this.journalId = journalId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public HashMap<String, Tracker> getTrack() {
        return track;
    }

    /**
     * Stores the given map itself, so later changes the caller makes to it show here too.
     */
    public void setTrack(HashMap<String, Tracker> track) {
        this.track = track;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
