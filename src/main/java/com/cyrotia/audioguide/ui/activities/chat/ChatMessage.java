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

    public String text;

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
        return text;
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
        this.text = text;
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
