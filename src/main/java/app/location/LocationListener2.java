package app.location;

import android.location.Location;

/**
 * Receives the fixes LocationTracker forwards; differentiated is true for fused fixes.
 */
public interface LocationListener2 {
    void onLocation(Location location, boolean differentiated);
}
