package com.cyrotia.audioguide.json;

import com.cyrotia.mtg.model.json.AdsBannerContentDoc;

/**
 * The content document of one ad banner as loaded from the content database.
 */
public class AdsBannerContentDocWrapper {
    private final AdsBannerContentDoc doc;

    public AdsBannerContentDocWrapper(AdsBannerContentDoc doc) {
        this.doc = doc;
    }

    public AdsBannerContentDoc getDoc() {
        return doc;
    }
}
