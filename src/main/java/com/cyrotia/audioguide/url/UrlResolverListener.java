package com.cyrotia.audioguide.url;

/**
 * Told, on the main thread, what a link resolved to: the partner (hotel) and the city it names,
 * either null when the link names none.
 */
public abstract class UrlResolverListener {
    public abstract void onUrlResolved(String partnerId, String cityId);
}
