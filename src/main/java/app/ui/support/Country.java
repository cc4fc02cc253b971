package app.ui.support;

import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * One country of the destination list: its cities for the country cards, and for the map its
 * marker position with the names and positions of its cities. The flag image is
 * images/countries/&lt;countryId&gt;.png.
 */
public final class Country {
    public String countryId;
    public String countryName;
    public ArrayList<City> cities;
    /** True while the country's card is shown expanded. */
    public boolean dirty;

    public LatLng latLng;
    public HashSet<String> cityNames;
    public HashSet<LatLng> cityLocations;
}
