package app.ui.support;

/**
 * Receiver of country marker taps on the destination map. The map hands the tap to the start page
 * through its HotelInfoStartPageActivity.CountrySelectionHandler.
 */
public abstract class CountrySelectedListener {
}
