/*
 * Data record for one chat room of a hotel, holding its display text, image, owner, room key and
 * status flags, all filled through setters. The flags are kept as strings rather than booleans,
 * and two rooms are equal when their ids match.
 */
package com.cyrotia.audioguide.ui.activities.chat;

public final class ChatRoom {

    public String id;

    public String name;

    public String code;

    public String title;

    public Long createdAt;

    public String preview;

    public String imageUrl;

    public String extra;

    public String summary;

    public String hotelId;

    public String ownerId;

    /**
     * Base64 of the room's public key; the secret key is kept in the "cipherKeys" preference.
     */
    public String publicKey;

    /**
     * "true" for the hotel's general (public) room, "false" for a private one.
     */
    public String isPublic;

    /**
     * The blocked, banned and deleted flags are public strings with no accessors in this class.
     */
    public String isBlocked;

    public String isBanned;

    public String isDeleted;

    public final String getTitle() { return title; }

    public final String getImageUrl() { return imageUrl; }

    public final String getPreview() { return preview; }

    public final String getSummary() { return summary; }

    public final void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof ChatRoom)
            return this.id.equals(((ChatRoom)o).id);
        return false;
    }

    public final void setTitle(String title) { this.title = title; }

    public final String getHotelId() { return hotelId; }

    public final void setHotelId(String hotelId) { this.hotelId = hotelId; }

    public final String getOwnerId() { return ownerId; }

    public final void setOwnerId(String ownerId) { this.ownerId = ownerId; }

    public final String getPublicKey() { return publicKey; }

    public final void setPublicKey(String publicKey) { this.publicKey = publicKey; }

    /**
     * Hands back the raw string, so callers test it against "true" instead of reading a boolean.
     */
    public final String isGeneral() { return isPublic; }

    public final void setGeneral(String general) { this.isPublic = general; }

    /**
     * Writes the same createdAt field as setCreatedAt.
     */
    public final void setDateCreated(Long dateCreated) { this.createdAt = dateCreated; }

    public final void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public final void setId(String id) { this.id = id; }

    /**
     * name is a separate field from title, which getTitle and setTitle use.
     */
    public final void setName(String name) {
        this.name = name;
    }

    public final void setPreview(String preview) {
        this.preview = preview;
    }

    public final void setSummary(String summary) {
        this.summary = summary;
    }

}
