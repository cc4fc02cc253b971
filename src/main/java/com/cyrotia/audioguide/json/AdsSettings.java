package com.cyrotia.audioguide.json;

/**
 * Ad settings of a content set: how often banners rotate and how long a view must last to count.
 */
public class AdsSettings {
    public int rotationSeconds;
    public long paidThresholdMillis;
}
