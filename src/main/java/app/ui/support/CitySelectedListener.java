package app.ui.support;

/**
 * Receiver of city marker taps on the destination map. The map hands the tap to the start page
 * through its HotelInfoStartPageActivity.CitySelectionHandler.
 */
public abstract class CitySelectedListener {
}
