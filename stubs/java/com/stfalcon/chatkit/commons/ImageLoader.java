package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/**
 * Stand-in for the ImageLoader of the ChatKit fork this app was built with (ChatKit is not served
 * by any Maven registry). The list adapter stub and the holders call it with the url, the holder
 * payload, the kind of image ("message", "avatar", "arrowUp") and the message id.
 */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload, String kind, String messageId);
}
