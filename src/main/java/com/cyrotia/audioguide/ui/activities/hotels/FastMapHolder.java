/*
 * Process-wide singleton that holds the current FastMapActivity, so other code can reach its map
 * control; getMapComponent returns null while no activity is set.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.components.MapControl;

public final class FastMapHolder {
    public static final FastMapHolder INSTANCE = new FastMapHolder();

    public FastMapActivity activity;

    public final MapControl getMapComponent() {
        if (activity == null) {
            return null;
        } else {
            return activity.mapView;
        }
    }
}
