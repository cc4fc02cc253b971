package com.cyrotia.audioguide.data.hotels;

import java.util.Map;

/**
 * One service of the services list (slug, texts, images and its free data). Services sort by
 * their position in the list.
 */
public class ServiceData implements Comparable<ServiceData> {
    private int position;
    private String slug;
    private String title;
    private String description;
    private String imageUrl;
    private String shortcutImageUrl;
    private String galleryGradientBGColor;
    private Map<String, Object> data;

    public String getSlug() {
        return slug;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getShortcutImageUrl() {
        return shortcutImageUrl;
    }

    public String getGalleryGradientBGColor() {
        return galleryGradientBGColor;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public int compareTo(ServiceData other) {
        return Integer.compare(position, other.position);
    }
}
