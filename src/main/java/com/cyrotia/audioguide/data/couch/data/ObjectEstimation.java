/*
 * Plain bean for the answers a user gave about one object during one stay, with a status text and
 * an optional date.
 */
package com.cyrotia.audioguide.data.couch.data;

import java.util.HashMap;

/**
 * The user's ratings of one object (question key -> answer) during a stay.
 */
public class ObjectEstimation {
    private String objectId;
    private String userId;
    private String stayId;
    private String status;
    private Long date;
    /**
     * Keys and values are both strings; putting a repeated key keeps only the last answer.
     */
    private HashMap<String, String> estimations;

    /**
     * The map starts empty rather than null, so getEstimations can be filled right after
     * construction.
     */
    public ObjectEstimation() {
        estimations = new HashMap<>();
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

    public String getStayId() {
        return stayId;
    }

    public void setStayId(String stayId) {
        this.stayId = stayId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public HashMap<String, String> getEstimations() {
        return estimations;
    }

    /**
     * Replaces the map with the one given; passing null undoes the empty map the constructor set.
     */
    public void setEstimations(HashMap<String, String> estimations) {
        this.estimations = estimations;
    }
}
