/*
 * Plain data holder for a hotel the user can chat with, filled through its setters; its permission
 * flags are strings, and two instances are equal when their ids match.
 */
package com.cyrotia.audioguide.ui.activities.chat;

public final class ChatHotel {

    public String id;

    public String name;

    public String imageUrl;

    public String address;

    public Long updatedAt;
    /**
     * "true" when chat with this hotel is allowed.
     */
    public String allowed;
    /**
     * "true" when calls to this hotel are allowed.
     */
    public String callsEnabled;
    /**
     * Unlike the boxed updatedAt, this is primitive because setLastDate stores 0 for a null input;
     * for example, null gives 0 and 5000L gives 5000.
     */
    public long lastMessageTime;

    public final String getId() {
        return id;
    }

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public final boolean equals(Object o) {
        // Only ids are compared, so the receiver's id must be set; any other type is unequal.
        if (o instanceof ChatHotel)
            return this.id.equals(((ChatHotel)o).id);
        return false;
    }

    public final void setAllowed(String allowed) {
        this.allowed = allowed;
    }
    public final void setCallAllowed(String callAllowed) {
        this.callsEnabled = callAllowed;
    }
    public final void setLastDate(Long lastDate) {
        this.lastMessageTime = lastDate == null ? 0 : lastDate;
    }
    public final void setName(String name) {
        this.name = name;
    }
}
