package com.cyrotia.audioguide.data.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * The itineraries found for one trip request.
 */
public class Plan {
    public List<Itinerary> itineraries = new ArrayList<>();

    public List<Itinerary> getItineraries() {
        return itineraries;
    }
}
