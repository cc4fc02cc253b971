package com.cyrotia.audioguide.ui.activities.chat;

/**
 * Chat message record. The sent, delivered and unread flags are the strings "true" or "false", not
 * booleans. The times are Long and stay null until they are set.
 */
public final class ChatMessage {

    public String roomId;

    public String id;

    public String senderName;

    public String sentFlag;

    public String deliveredFlag;

    public String unreadFlag;

    /**
     * The message content: the text of a TEXT message, the file name of a media message.
     */
    public String uri;

    public String senderId;

    public String type;

    public String hotelId;

    public String blocked;

    public String deleted;

    /**
     * Seconds for an AUDIO message, kilobytes of the file for a VIDEO message.
     */
    public Integer duration;

    /**
     * "true" for a media message whose file this device holds; for TEXT, "yes" once opened and
     * "no" while it waits for the room key.
     */
    public String mediaFlag;

    /**
     * "false" until the media file of an own message is uploaded.
     */
    public String mediaSent;

    public Long syncedAt;

    public String filePath;

    public String audioPath;

    public String mediaUrl;

    public Integer status;

    public Long createdAt;

    public Long updatedAt;

    public Long readAt;

    public final String getFilePath() {
        return this.filePath;
    }

    public final String getText() {
        return uri;
    }

    public final Long getCreatedAt() {
        return createdAt;
    }

    public final Integer getStatus() {
        return status;
    }

    public final String getAudioPath() {
        return audioPath;
    }

    public final void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public final void setText(String text) {
        this.uri = text;
    }

    public final void setContent(String content) {
        this.uri = content;
    }

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getRoomId() {
        return roomId;
    }

    public final void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public final void setHotelId(String hotelId) {
        this.hotelId = hotelId;
    }

    public final void setDuration(Integer duration) {
        this.duration = duration;
    }

    public final String getDurationText() {
        return String.valueOf(duration);
    }

    public final void setMediaFlag(String mediaFlag) {
        this.mediaFlag = mediaFlag;
    }

    public final Long getDateCreated() {
        return createdAt;
    }

    public final void setDateCreated(Long dateCreated) {
        this.createdAt = dateCreated;
    }

    public final void setDateReceived(Long dateReceived) {
        this.updatedAt = dateReceived;
    }

    public final void setDateSynced(Long dateSynced) {
        this.syncedAt = dateSynced;
    }

    /**
     * An own message that came back from the server: it is sent and delivered.
     */
    public final void markOwn() {
        markSent();
        markDelivered();
        this.unreadFlag = "false";
    }

    /**
     * An own media message from the server: its file is on the server already.
     */
    public final void markMedia() {
        this.mediaFlag = "true";
        this.mediaSent = "true";
    }

    /**
     * A message of another user: delivered to this device and not read yet.
     */
    public final void markIncoming() {
        markSent();
        markDelivered();
        this.unreadFlag = "true";
    }

    public final void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public final void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public final void setReadAt(Long readAt) {
        this.readAt = readAt;
    }

    public final void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public final void setStatus(Integer status) {
        this.status = status;
    }

    public final void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public final void setId(String id) {
        this.id = id;
    }

    /**
     * Writes the text "false". Anything reading this flag must compare strings.
     */
    public final void clearUnreadFlag() {
        this.unreadFlag = "false";
    }

    public final void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    /**
     * The sent and delivered flags only ever move to "true". Nothing in this class resets them.
     */
    public final void markSent() {
        this.sentFlag = "true";
    }

    public final void markDelivered() {
        this.deliveredFlag = "true";
    }

    public final void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

}
