/*
 * A mutable row model for the notifications history list, in which notifications and header rows
 * share one type. guiViewType tells the list which layout a row takes. The class has only plain
 * accessors; nothing is checked or derived.
 */
package com.cyrotia.audioguide.data.hotels;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the notifications history: a notification, or a group header (guiViewType 0 =
 * notification, 2 = owner or month header, 1 = the list's hidden header).
 */
public class NotificationHistoryData {
    private String id;
    private String ownerId;
    private String ownerInfo;
    private String title;
    private String description;
    private long month;
    private long updated;
    /**
     * Defaults to 0, so a row whose type is never set is shown as a notification.
     */
    private int guiViewType;
    /**
     * List state of the row rather than data from the notification; it starts false.
     */
    private boolean expanded;
    /**
     * Starts as an empty list, so a row without images can be looped over without a null check.
     * setImageUrls may replace it, even with null. getImageUrls hands out the list itself, so
     * changes made through it change the row.
     */
    private List<String> imageUrls = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerInfo() {
        return ownerInfo;
    }

    public void setOwnerInfo(String ownerInfo) {
        this.ownerInfo = ownerInfo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getMonth() {
        return month;
    }

    public void setMonth(long month) {
        this.month = month;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public int getGuiViewType() {
        return guiViewType;
    }

    public void setGuiViewType(int guiViewType) {
        this.guiViewType = guiViewType;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(List<String> imageUrls) {
        this.imageUrls = imageUrls;
    }
}
