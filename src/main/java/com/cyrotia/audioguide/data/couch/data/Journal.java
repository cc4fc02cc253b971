/*
 * Plain bean for one journal: its own id, an outside id and an object id, the user, device and
 * destination it belongs to, a date, and two flags. Every field is read and written through a
 * getter and setter with no checks, so nulls pass through unchanged. The date is a boxed Long,
 * unlike the primitive long in Comment, so a journal can have no date at all.
 */
package com.cyrotia.audioguide.data.couch.data;

/**
 * A journal (one destination's diary of a user on a device).
 */
public class Journal {
    private String id;
    private String extId;
    private String objectId;
    private String userId;
    private String deviceId;
    private String destinationId;
    private Long date;
    private boolean sync;
    private boolean deletedByUser;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(String destinationId) {
        this.destinationId = destinationId;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isDeletedByUser() {
        return deletedByUser;
    }

    public void setDeletedByUser(boolean deletedByUser) {
        this.deletedByUser = deletedByUser;
    }
}
