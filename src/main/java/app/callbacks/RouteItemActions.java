package app.callbacks;

import com.cyrotia.audioguide.ui.activities.hotels.HotelSelectionListener;

/**
 * Click and delete actions of the user-route list of a RouteListFragment (outer).
 */
public abstract class RouteItemActions implements HotelSelectionListener {
    public final RouteListFragment outer;

    public RouteItemActions(RouteListFragment outer) {
        this.outer = outer;
    }
}
