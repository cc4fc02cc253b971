/*
 * Serializable model of an audio track: its source url, the pause points, the track length, and a
 * map of transfer files keyed by file target. The constructors normalize numeric input into Long
 * values. clone() produces an id-less copy whose file map is copied entry by entry.
 */
package com.cyrotia.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AudioFile implements Serializable, HasId, Cloneable {
    private String id;

    private String title;

    private Map<FileTarget, TransferFile> files;
    private String url;
    /**
     * Each pause start is held as a Long. The constructors fill this from a list of any Number
     * subtype.
     */
    private List<Long> pauseStarts;
    private Long trackLength;

    @Override
    public String toString() {
        // Only the id, title and file map are printed; url, pauses and length are left out.
        return "id: "+id+", title: "+title+", files: "+files;
    }

    public AudioFile() {
    }

    /**
     * pauseStarts must not be null, because listToLong iterates over it directly.
     */
    public AudioFile(String url, List<Number> pauseStarts) {
        this.url = url;
        this.pauseStarts = listToLong(pauseStarts);
    }

    /**
     * The length is rounded, not truncated: 12.5 becomes 13 and 12.4 becomes 12.
     */
    public AudioFile(String url, List<Number> pauseStarts, double trackLength) {
        this.url = url;
        this.pauseStarts = listToLong(pauseStarts);
        this.trackLength = doubleToLong(trackLength);
    }

    private Long doubleToLong(double trackLength) {
        return Math.round(trackLength);
    }

    /**
     * longValue() truncates fractional values, so a pause at 3.9 is stored as 3. This differs from
     * the rounding used for the track length.
     */
    private List<Long> listToLong(List<Number> numberList) {
        List<Long> longList = new LinkedList<>();
        for (Number number : numberList) {
            longList.add(number.longValue());
        }
        return longList;
    }

    /**
     * The copy gets a null id so it can be stored as a new record. Each TransferFile is cloned
     * into a new HashMap, so editing the copy's files leaves the original's untouched. The
     * pauseStarts list and the strings are still shared, because super.clone copies references. If
     * super.clone throws, null is returned.
     */
    @Override
    public Object clone() {
        AudioFile f = null;

        try {
            f = (AudioFile) super.clone();
            f.setId(null);
            if (files!=null) {
                Map<FileTarget, TransferFile> copy = new HashMap<>();

                Iterator<Map.Entry<FileTarget, TransferFile>> it = files.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<FileTarget, TransferFile> e = it.next();
                    copy.put(e.getKey(), (TransferFile) e.getValue().clone());
                }
                f.setFiles(copy);
            }

        } catch (CloneNotSupportedException e) {
        }

        return f;
    }

    /**
     * A missing map is replaced by an empty HashMap on first access, so callers can add entries
     * without a null check.
     */
    public Map<FileTarget, TransferFile> getFiles() {
        if (files== null) {
            files = new HashMap<>();
        }
        return files;
    }

    @Override
    public String getId() {
        return id;
    }

    public List<Long> getPauseStarts() {
        return pauseStarts;
    }

    public String getTitle() {
        return title;
    }

    public Long getTrackLength() {
        return trackLength;
    }

    public String getUrl() {
        return url;
    }

    public void setFiles(Map<FileTarget, TransferFile> files) {
        this.files = files;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPauseStarts(List<Long> pauseStarts) {
        this.pauseStarts = pauseStarts;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackLength(Long trackLength) {
        this.trackLength = trackLength;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
