/*
 * Holds one journal entry as a plain bean. It carries ids linking it to its journal, an outside
 * record, an object and a device, plus the media file path, a title, a millisecond date, a place,
 * a media type and two flags. compareTo orders entries by date alone, so two entries with the same
 * date compare as equal even when other fields differ. CommentMimeType maps each media kind to the
 * MIME string stored for it, and back again.
 */
package com.cyrotia.audioguide.data.couch.data;

import com.cyrotia.mtg.model.mobile.LatLng;

/**
 * A journal entry of the user: a photo, video or audio file taken at a place, with the
 * journal, object and device it belongs to. Entries order by date.
 */
public class Comment implements Comparable<Comment> {
    private String id;
    private String extId;
    private String journalId;
    private String objectId;
    private String deviceId;
    private String fileName;
    private String title;
    /**
     * Milliseconds since the epoch; compareTo sorts by this value alone.
     */
    private long date;
    private LatLng location;
    private CommentMimeType mimeType;
    private boolean sync;
    private boolean deletedByUser;

    /** The kind of media of an entry; value is what the databases store. */
    public enum CommentMimeType {
        /**
         * Declaration order is the order in which findByType checks the constants.
         */
        PHOTO("image/jpeg"), VIDEO("video/mp4"), AUDIO("audio/3gpp");

        /**
         * The MIME string of the kind; for example, PHOTO holds image/jpeg.
         */
        private final String value;

        CommentMimeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The type stored as value (or named so); null for anything else. */
        public static CommentMimeType findByType(String type) {
            if (type == null) {
                return null;
            }
            // Matches either the MIME string or the constant name, ignoring case, so "IMAGE/JPEG"
            // and "photo" both give PHOTO; the first match in declaration order wins.
            for (CommentMimeType t : values()) {
                if (t.value.equalsIgnoreCase(type) || t.name().equalsIgnoreCase(type)) {
                    return t;
                }
            }
            return null;
        }
    }

    @Override
    public int compareTo(Comment other) {
        // Long.compare avoids the overflow that subtracting two millisecond values could give;
        // entries with equal dates return 0.
        return Long.compare(date, other.date);
    }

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

    public String getJournalId() {
        return journalId;
    }

    public void setJournalId(String journalId) {
        this.journalId = journalId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public CommentMimeType getMimeType() {
        return mimeType;
    }

    public void setMimeType(CommentMimeType mimeType) {
        this.mimeType = mimeType;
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
