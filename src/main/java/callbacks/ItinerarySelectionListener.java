package callbacks;

import com.cyrotia.audioguide.data.transport.Itinerary;

/**
 * Told which itinerary the user picked in the list.
 */
public interface ItinerarySelectionListener {
    void onSelectionChanged(Itinerary itinerary);
}
