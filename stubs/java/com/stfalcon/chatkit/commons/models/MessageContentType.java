package com.stfalcon.chatkit.commons.models;

/**
 * Stand-in for ChatKit's MessageContentType (ChatKit is not served by any Maven registry). The
 * list adapter stub picks the image, video or voice holder from these; a null url means "not
 * this kind".
 */
public interface MessageContentType extends IMessage {

    interface Image extends IMessage {
        String getImageUrl();
    }

    interface Video extends IMessage {
        String getVideoUrl();
    }

    interface Voice extends IMessage {
        String getVoiceUrl();
    }
}
