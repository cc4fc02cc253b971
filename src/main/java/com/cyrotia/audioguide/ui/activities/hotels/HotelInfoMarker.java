/*
 * Empty marker interface with no methods for hotel info types.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

public interface HotelInfoMarker {
}
