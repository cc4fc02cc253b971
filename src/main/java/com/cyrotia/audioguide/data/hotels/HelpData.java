package com.cyrotia.audioguide.data.hotels;

/**
 * One page of the "how it works" help as the backend serves it.
 */
public class HelpData {
    private String title;
    private String description;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
