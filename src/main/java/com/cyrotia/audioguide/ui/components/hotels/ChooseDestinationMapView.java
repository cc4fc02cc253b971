/*
 * Hosts a map on which the user picks a destination by tapping country or city markers. Markers
 * live in two concurrent maps keyed by Country and City, so add, update and clear calls can find
 * and replace the marker drawn for each; labels are views rendered to bitmaps. Taps arrive through
 * mapListener: a country marker swaps country markers for city markers and centres on that
 * country's cities, a city marker either goes back to the open city list or starts loading that
 * city. The tap code reaches the start page activity through the listeners, which must be that
 * activity's selection handlers.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.map.MapViewListener;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageLoadMultiCityActivity;
import com.cyrotia.audioguide.ui.components.MapControl;
import com.cyrotia.audioguide.ui.components.VtmMapView;
import com.cyrotia.audioguide.ui.components.VtmMapViewAdapter;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.concurrent.ConcurrentHashMap;

import app.settings.AppPreferences;
import app.ui.support.CitySelectedListener;
import app.ui.support.Country;
import app.ui.support.CountrySelectedListener;

import org.oscim.core.MapPosition;

public class ChooseDestinationMapView extends LinearLayout {

    public MapControl mapView;

    public CitySelectedListener citySelectedListener;
    public CountrySelectedListener countrySelectedListener;
    /**
     * Looked up by key on add and update; the tap handler also searches the values to map a tapped
     * marker back to its city.
     */
    public ConcurrentHashMap<City, Marker> cityMarkers = new ConcurrentHashMap<City, Marker>();
    public ConcurrentHashMap<Country, Marker> countryMarkers = new ConcurrentHashMap<Country, Marker>();

    public HotelInfoStartPageActivity activity;

    /**
     * Same value as the constructor's initial zoom and the getZoom fallback.
     */
    public int zoomLevel = 6;

    public HotelInfoStartPageActivity getActivity() {
        return activity;
    }

    public void setActivity(HotelInfoStartPageActivity activity) {
        this.activity = activity;
    }

    public ChooseDestinationMapView (Context context, AttributeSet attrs) {
        super(context, attrs );

        // Loads the native vtm-jni library before the layout holding the map view is inflated.
        System.loadLibrary("vtm-jni");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.choose_destination_map_view_layout, this);

        if (isInEditMode()) {
            return;
        }

        mapView = (MapControl) findViewById(R.id.mapView);

        // mapListener is already set here: field initialisers run right after super(), before this
        // body, even though it is declared below.
        mapView.setMapViewListener(mapListener);
        ((VtmMapViewAdapter) mapView).setChooseDestinationMapView(this);

        // Fixed start: no user tracking, a set centre and zoom 6.
        mapView.setUserLocationTrackingMode(TrackingMode.NONE);
        mapView.setMapCenter(new LatLng(47.056324005126953, 8.3198099136352539));

        mapView.setZoom(6f);

        context.getResources().getDisplayMetrics();

    }

    public MapViewListener mapListener = new MapViewListener() {

        @Override
        public void onMapMove(MapControl mapView) {
        }

        @Override
        public void onMapRotate(MapControl mapView, float angle) {
        }

        @Override
        public void onTapMap(MapControl mapView, LatLng location) {
        }

        @Override
        public void onLongPressMap(MapControl mapView, LatLng location) {
        }

        @Override
        public void onTapMarker(MapControl mapView, Marker marker) {
            // ConcurrentHashMap.contains checks values, so this tests whether the tapped marker
            // belongs to a city; anything else falls through to the country check, and unknown
            // markers are ignored.
            if(citySelectedListener == null || !cityMarkers.contains(marker))
            {
                if(citySelectedListener == null || !countryMarkers.contains(marker))
                {
                    return;
                }
                // Linear search for the country whose marker was tapped.
                for (Country country : countryMarkers.keySet()) {
                    if(!countryMarkers.get(country).equals(marker))
                    {
                        continue;
                    }
                    else
                    {
                        // Drills down: drop country markers, zoom to 7, let the activity add city
                        // markers, then centre.
                        HotelInfoStartPageActivity.CountrySelectionHandler cs = (HotelInfoStartPageActivity.CountrySelectionHandler) countrySelectedListener;
                        cs.activity.destinationMapView.clearCountryMarkers();
                        cs.activity.destinationMapView.mapView.setZoom(7);
                        cs.activity.addCitiesToMap();
                        try {
                            double latx = 0;
                            double lngx = 0;
                            // The centre is the plain average of the country's city coordinates,
                            // e.g. cities at (46, 7) and (48, 9) give (47, 8); any exception, such
                            // as a missing city list, leaves the map uncentred with the cities
                            // already added.
                            for (LatLng latLng : country.cityLocations) {
                                latx += latLng.getLat();
                                lngx += latLng.getLng();
                            }
                            latx /= country.cityLocations.size();
                            lngx /= country.cityLocations.size();
                            LatLng center = new LatLng(latx, lngx);
                            cs.activity.destinationMapView.centerMap(center);
                        }catch(Exception ex){

                        }
                    }
                    return;
                }
                return;
            }
            // Same reverse lookup for cities.
            for (City city : cityMarkers.keySet()) {
                if(!cityMarkers.get(city).equals(marker))
                {
                    continue;
                }
                HotelInfoStartPageActivity.CitySelectionHandler hs = (HotelInfoStartPageActivity.CitySelectionHandler) citySelectedListener;
                // When the list was opened from the menu and the tapped city is already the chosen
                // destination, the activity goes back instead of reloading it.
                if (hs.activity.openedFromMenu && city.getId().equals(AppPreferences.instance.getDestinationId())) {
                    hs.activity.showingCityList = true;
                    hs.activity.onBackPressed();
                } else {
                    // Any other city starts the multi-city loading activity with the city id under
                    // "cityId".
                    Intent myIntent = new Intent(hs.activity, HotelInfoStartPageLoadMultiCityActivity.class);
                    Bundle b = new Bundle();
                    b.putString("cityId", city.getId());
                    myIntent.putExtras(b);
                    hs.activity.startActivity(myIntent);
                }
                return;
            }
        }

        @Override
        public void onLongPressMarker(MapControl mapView, Marker overlayItem) {
        }

        @Override
        public void onShowMarker(MapControl mapView, Marker markerDrawable) {
        }

        @Override
        public void onHidemarker(MapControl mapView, Marker markerDrawable) {
        }
    };

    /*
    * the method is responsible for adding a marker to the map for a city provided as an argument to the method
    * */
    public final void addCityMarker(City city) {
        // delete the marker in case it already exists
        if(cityMarkers.containsKey(city) && cityMarkers.containsKey(city)) {
            // The old marker leaves both the map and cityMarkers first, so each city has at most
            // one marker.
            mapView.removeMarker(cityMarkers.get(city));
            mapView.invalidate();
            cityMarkers.remove(city);
        }
        // All city markers share one label layout, since createCityLabel takes no city data.
        Drawable marker = createCityLabel();

        Marker markerDrawable = new Marker(city.getLocation());

        markerDrawable.setAnchor(new PointF(0f, 0f));
        markerDrawable.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
        markerDrawable.setMarker(marker);
        cityMarkers.put(city, markerDrawable);
        mapView.addMarker(markerDrawable);
        mapView.invalidate();
    }

    public final void addCountryMarker(Country country) {
        // delete the marker in case it already exists
        if(countryMarkers.containsKey(country) && countryMarkers.containsKey(country)) {
            // Same replace-on-add rule as for cities, keyed by Country.
            mapView.removeMarker(countryMarkers.get(country));
            mapView.invalidate();
            countryMarkers.remove(country);
        }
        // Country labels carry the country's city count and flag, so each is rendered for its own
        // country.
        Drawable marker = createCountryLabel(country);

        Marker markerDrawable = new Marker(country.latLng);

        markerDrawable.setAnchor(new PointF(0f, 0f));
        markerDrawable.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
        markerDrawable.setMarker(marker);
        countryMarkers.put(country, markerDrawable);
        mapView.addMarker(markerDrawable);
        mapView.invalidate();
    }

    /*
    * the method is responsible for removing all city markers from the map
    * */
    public final void clearCityMarkers() {
        for (City city : cityMarkers.keySet()) {
            // A ConcurrentHashMap key set iterates without ConcurrentModificationException; this
            // check skips keys removed by another thread during the loop.
            if(!cityMarkers.containsKey(city)) {
                continue;
            }
            mapView.removeMarker(cityMarkers.get(city));
        }
        // Clears the bookkeeping after the listed markers are off the map.
        cityMarkers.clear();
    }

    public final void clearCountryMarkers() {
        for (Country country : countryMarkers.keySet()) {
            if(!countryMarkers.containsKey(country)) {
                continue;
            }
            mapView.removeMarker(countryMarkers.get(country));
        }
        countryMarkers.clear();
    }

    /*
    * the method is responsible for refreshing the marker icon of the given city
    * */
    public final void updateCityMarker(City city) {
        // Only cities that already have a marker are refreshed; unknown cities are ignored rather
        // than added.
        if(!cityMarkers.containsKey(city))
        {
            return;
        }

        // Swaps the icon on the existing marker, keeping its position and its entry in
        // cityMarkers.
        mapView.setMarkerIcon(cityMarkers.get(city), createCityLabel());

        mapView.invalidate();
    }

    public final void updateCountryMarker(Country country) {
        if(!countryMarkers.containsKey(country))
        {
            return;
        }

        mapView.setMarkerIcon(countryMarkers.get(country), createCountryLabel(country));

        mapView.invalidate();
    }

    /*
    * the method is responsible for creating the label drawable for a city marker
    * */
    public final Drawable createCityLabel() {

        View view = null;

        LayoutInflater inflater = (LayoutInflater)
                AGApplication.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = (RelativeLayout) inflater.inflate(R.layout.map_city_label_layout_2, null);

        view.setDrawingCacheEnabled(true);
        // Measured with UNSPECIFIED specs so the label takes its natural size, then laid out at
        // that size; a view that is not attached has no size to draw without these steps.
        view.measure(MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(),
                view.getMeasuredHeight());
        view.buildDrawingCache(true);
        // The cache bitmap is copied before caching is switched off, since turning it off discards
        // the cache.
        Bitmap bitmap = Bitmap.createBitmap(view
                .getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return new BitmapDrawable(this.getResources(), bitmap);
    }

    public final Drawable createCountryLabel(Country country) {

        View view = null;

        LayoutInflater inflater = (LayoutInflater)
                AGApplication.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = (RelativeLayout) inflater.inflate(R.layout.map_country_label_layout_2, null);

        TextView cnt = (TextView) view.findViewById(R.id.citiesNbrTV);
        try {
            // A missing city list throws here and is swallowed, leaving the layout's default count
            // text.
            cnt.setText("" + country.cityNames.size());
        }catch (Exception ex){

        }
        ImageView countryImg = (ImageView) view.findViewById(R.id.flagImg);
        // The flag path is built from the country id; when no drawable comes back the layout's own
        // image stays.
        Drawable flagDrawable = AppData.getInstance().getBackgroundImageByName("images/countries/" + country.countryId + ".png", null, countryImg, true, true, false, this, null, country);
        if(flagDrawable != null)
            countryImg.setImageDrawable(flagDrawable);


        view.setDrawingCacheEnabled(true);
        view.measure(MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(),
                view.getMeasuredHeight());
        view.buildDrawingCache(true);
        Bitmap bitmap = Bitmap.createBitmap(view
                .getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return new BitmapDrawable(this.getResources(), bitmap);
    }

    /*
    * the method is responsible for centering the map on the given location
    * */
    public final void centerMap(LatLng latLng) {
        // For the VTM adapter only latitude and longitude of the current MapPosition change, so
        // zoom and rotation are kept; other map controls use setMapCenter.
        if(mapView instanceof VtmMapViewAdapter)
        {
            VtmMapView mv = (VtmMapViewAdapter)mapView;
            LatLng pos = new LatLng(latLng.getLat(),latLng.getLng());
            MapPosition mp = mv.map.getMapPosition();
            mp.setPosition(pos.getLat(), pos.getLng());
            mv.map.setMapPosition(mp);
        }
        else {
            mapView.setMapCenter(new LatLng(latLng.getLat(), latLng.getLng()));
        }
    }

    public void setCitySelectedEventListener(CitySelectedListener listener) {
        citySelectedListener = listener;
    }

    public void setCountrySelectedEventListener(CountrySelectedListener listener) {
        countrySelectedListener = listener;
    }

    public int getZoom() {
        if(mapView != null)
        {
            // Truncates the fractional zoom, e.g. 6.8 returns 6; without a map view, as in edit
            // mode, returns 6.
            return (int)mapView.getZoomLevel();
        }
        else
        {
            return 6;
        }
    }

    public void setPause(boolean pause)
    {
        // Passes the pause flag to the underlying map; needs mapView set, so it cannot run in edit
        // mode.
        mapView.getMap().pause(pause);
    }
}
