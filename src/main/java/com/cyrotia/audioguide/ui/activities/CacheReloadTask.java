/*
 * Runnable posted to the UI thread by the services response callback; it rebuilds the fragment's
 * list from the cache file, but only when that file is set, exists and is non-empty.
 */
package com.cyrotia.audioguide.ui.activities;

public final class CacheReloadTask implements Runnable {
    public final ServicesListFragment.ServicesResponseCallback callback;


    public CacheReloadTask(ServicesListFragment.ServicesResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (callback.fragment.cacheFile != null && callback.fragment.cacheFile.exists() && callback.fragment.cacheFile.length() > 0) {
            callback.fragment.loadServicesFromCache(callback.fragment.cacheFile);
        }
    }
}
