package storage;

import app.ads.AdsManager;

/**
 * Drops data kept for the previous hotel when the user switches to another one.
 */
public final class StorageHelper {

    public static void reset() {
        AdsManager.reset();
    }
}
