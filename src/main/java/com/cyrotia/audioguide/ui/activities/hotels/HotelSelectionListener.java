/*
 * Callback for picking a hotel by its string identifier.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

public interface HotelSelectionListener extends ViewTextCallback {
    void selectHotel(String str);
}
