/*
 * Journal entry model: a dated note with an optional photo, video, audio clip, text and title,
 * linked to a journal and optionally to a point of interest and a location. All fields are plain
 * getter and setter pairs with no checking.
 */
package com.cyrotia.model;

import com.cyrotia.mtg.model.misc.Location;

public class Comment {


    private String id;
    private String journalId;
    /**
     * A primitive long, so an unset date reads as 0 rather than null.
     */
    private long date;
    /**
     * Null until assigned. Nothing in this class checks that it matches whichever media field is
     * filled.
     */
    private TYPE type;
    private String poiId;
    /**
     * The place where the comment was made, separate from the optional poiId link.
     */
    private Location location;
    private ImageFile photo;
    private VideoFile video;
    private AudioFile audio;
    /**
     * A path string kept alongside the media objects and printed by toString.
     */
    private String galleryPath;
    private String text;
    private String title;

    public Comment() {
    }



    /**
     * Has one value for each media field and one for text.
     */
    public enum TYPE {  photo, video, audio, text }

    @Override
    public String toString() {
        // Lists every field except the title. Nested objects print through their own toString, or
        // as "null" when absent.
        return "id: "+id+", journalId: "+journalId+", date: "+date+", type: "+type+", poiId: "+poiId+", location: "+location+", photo: "+photo+", video: "+video+", audio: "+audio+", galleryPath: "+galleryPath+", text: "+text;
    }

    public AudioFile getAudio() {
        return audio;
    }

    public long getDate() {
        return date;
    }

    public String getGalleryPath() {
        return galleryPath;
    }

    public String getId() {
        return id;
    }

    public String getJournalId() {
        return journalId;
    }

    public Location getLocation() {
        return location;
    }

    public ImageFile getPhoto() {
        return photo;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public TYPE getType() {
        return type;
    }

    public VideoFile getVideo() {
        return video;
    }

    public void setAudio(AudioFile audio) {
        this.audio = audio;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setGalleryPath(String galleryPath) {
        this.galleryPath = galleryPath;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJournalId(String journalId) {
        this.journalId = journalId;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setPhoto(ImageFile photo) {
        this.photo = photo;
    }

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public void setVideo(VideoFile video) {
        this.video = video;
    }
}
