/*
 * Holds one chat message with a fixed id and author, a text and creation time that can be
 * replaced, and optional image, video and voice attachments set after construction. The url
 * getters required by the MessageContentType interfaces read the url from the matching nested
 * holder and return null when that attachment was never set, so a caller can tell from non-null
 * urls which kinds of content a message carries. Video and Voice also store a size or duration,
 * which becomes 0 when given as null.
 */
package com.stfalcon.chatkit.sample.common.data.model;

import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

/**
 * One row of the chat list: text, or an image, video or voice file (local paths under the chat
 * directory).
 */
public class Message implements MessageContentType, MessageContentType.Image, MessageContentType.Video,
        MessageContentType.Voice {

    private final String id;
    private String text;
    private Date createdAt;
    private final User user;
    private Image image;
    private Video video;
    private Voice voice;

    /**
     * Stamps the message with the time this constructor runs.
     */
    public Message(String id, User user, String text) {
        this(id, user, text, new Date());
    }

    public Message(String id, User user, String text, Date createdAt) {
        this.id = id;
        this.text = text;
        this.user = user;
        this.createdAt = createdAt;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public String getImageUrl() {
        // With no image set this returns null rather than throwing; getVideoUrl and getVoiceUrl
        // below follow the same rule.
        return image == null ? null : image.url;
    }

    @Override
    public String getVideoUrl() {
        return video == null ? null : video.url;
    }

    @Override
    public String getVoiceUrl() {
        return voice == null ? null : voice.url;
    }

    public Video getVideo() {
        return video;
    }

    public Voice getVoice() {
        return voice;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public void setVoice(Voice voice) {
        this.voice = voice;
    }

    public static class Image {

        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * A video file; size is in kilobytes.
     */
    public static class Video {

        private final String url;
        private final int size;

        /**
         * Takes a boxed Integer so callers may pass null.
         */
        public Video(String url, Integer size) {
            this.url = url;
            // Unboxing null directly would throw NullPointerException, so a null size is stored as
            // 0 instead; for example, new Video(path, null).getSize() returns 0.
            this.size = size == null ? 0 : size;
        }

        public String getUrl() {
            return url;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * A voice recording; duration is in seconds.
     */
    public static class Voice {

        private final String url;
        private final int duration;

        public Voice(String url, Integer duration) {
            this.url = url;
            // As in Video, a null duration is stored as 0 rather than failing on unboxing.
            this.duration = duration == null ? 0 : duration;
        }

        public String getUrl() {
            return url;
        }

        public int getDuration() {
            return duration;
        }
    }
}
