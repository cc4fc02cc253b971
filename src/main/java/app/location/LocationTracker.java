/*
 * Takes device positions from the fused location client and copies each one into shared app state,
 * the registered listeners and the Wi-Fi service, then decides whether the current stay still
 * needs confirming. restartLocationUpdates starts or retunes the flow by re-registering the one
 * locationCallback, which hands the first location of each batch to onLocationChanged. The stay
 * logic reads two preference string sets. Ids already confirmed end all checking. Ids queued for
 * sending skip the distance test and only wait for a usable connection before a UserStayConfirmer
 * is created.
 */
package app.location;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.hotels.GeoUtils;
import com.cyrotia.mtg.model.mobile.LatLng;

import logging.Logger2;
import app.settings.AppPreferences;
import app.state.AppState;
import app.sync.UserStayConfirmer;
import wifi.WifiService;

import java.util.ArrayList;
import java.util.HashSet;

public final class LocationTracker implements LocationListener {


    /**
     * Zero at start, so the first fix that reaches the stay check passes the 30-second gate at
     * once.
     */
    public long lastStayCheckTime = 0L;
    public static volatile LocationTracker instance;

    public ArrayList<LocationListener2> listeners;

    public FusedLocationProviderClient locationClient;
    /**
     * One final instance, so restartLocationUpdates removes exactly the callback it registered;
     * only the first location of a batch is forwarded.
     */
    public final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (!locationResult.getLocations().isEmpty()) {
                onLocationChanged(locationResult.getLocations().get(0));
            }
        }
    };

    public LocationTracker() {
        locationClient = LocationServices.getFusedLocationProviderClient(AGApplication.g);
    }

    @SuppressLint("MissingPermission")
    public void restartLocationUpdates(long interval) {
        // Dropping the earlier request first leaves only the new interval in effect; a failed
        // removal is ignored so the new request still goes out.
        try {
            locationClient.removeLocationUpdates(locationCallback);
        } catch (Exception ignore) {

        }
        try {
            int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
            // Only intervals of exactly 5000 or 10000 ms keep high accuracy; any other, such as
            // 30000, gets balanced power.
            if (interval == 5 * 1000 || interval == 10 * 1000) {
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
            } else {
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            }
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(interval);
            locationRequest.setFastestInterval(interval);
            locationRequest.setPriority(priority);
            locationClient.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    null
            );
        } catch (IllegalArgumentException e) {
            // Only an IllegalArgumentException is logged; every other failure is swallowed.
            Logger2.error("LocationAproximator", "No provider to obtain device location", e);
        } catch (Exception ignore) {

        }
    }


    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        AppState.instance.lastLocation = new com.cyrotia.mtg.model.mobile.LatLng(location.getLatitude(), location.getLongitude());
        location.getAccuracy();
        float bearing = location.getBearing();
        AppState.instance.scale = bearing;
        // The list exists only after addListener has run once; each listener gets the raw location
        // with the flag set to true.
        for (LocationListener2 listener : listeners) {
            listener.onLocation(location, true);
        }
        WifiService.location = new LatLng(location.getLatitude(), location.getLongitude());

        // Confirm the stay once the device is near the hotel or inside the map area, at most every 30 seconds.
        var stayId = AppPreferences.instance.getStayId();
        // A null, empty or "-1" stay id means there is no stay, so nothing more runs.
        if (stayId != null && !stayId.isEmpty() && !stayId.equals("-1")) {
            var stayIdSent = false;
            var ids = AppPreferences.instance.prefs.getStringSet("confirmed_stay_sent_ids", new HashSet<>());
            for (String id : ids) {
                if (id.equals(stayId)) {
                    stayIdSent = true;
                    break;
                }
            }
            if (!stayIdSent) {
                var now = System.currentTimeMillis();
                // The time is stored before any distance test or request, so even a check that
                // sends nothing holds off the next one: a fix 20 s later is skipped, and one 35 s
                // later is checked.
                if ((now - lastStayCheckTime) >= 30000L) {
                    lastStayCheckTime = now;
                    var idsNeedToSend = AppPreferences.instance.prefs.getStringSet("stays_need_to_send", new HashSet<>());
                    var sendRequest = false;
                    for (String id : idsNeedToSend) {
                        if (id.equals(AppPreferences.instance.getStayId())) {
                            sendRequest = true;
                            break;
                        }
                    }
                    // A queued id skips the distance test; nothing here unqueues it, so without a
                    // connection a later check retries.
                    if (sendRequest) {
                        if (AppState.isConnectionUsable()) {
                            new UserStayConfirmer();
                        }
                    } else {
                        if (AppData.getInstance().getHotelInfo() != null) {
                            var center = AppData.getInstance().getHotelInfo().getHotelLocation();
                            double dist = GeoUtils.haversineDistance(location.getLatitude(), location.getLongitude(), center.getLat(), center.getLng());
                            // dist / 1000 must be at most 1: a distance of 800 gives 0.8 and
                            // queues the stay, while 1500 gives 1.5 and does not.
                            if (dist / 1000.0d <= 1.0d) {
                                AppPreferences.instance.addStayNeedToSend(AppPreferences.instance.getStayId());
                                if (AppState.isConnectionUsable()) {
                                    new UserStayConfirmer();
                                }
                            }
                        } else {
                            if (AppData.getInstance().getContainer() != null && AppData.getInstance().getContainer().mapArea != null) {
                                double dist = GeoUtils.haversineDistance(location.getLatitude(), location.getLongitude(), AppData.getInstance().getContainer().mapArea.getCenterLat(), AppData.getInstance().getContainer().mapArea.getCenterLng());
                                // A radius above zero is multiplied by 1000, otherwise 50 is:
                                // radius 3 gives a limit of 3000, and radius 0 gives 50000.
                                if (dist <= (AppData.getInstance().getContainer().mapArea.getRadius() > 0 ? AppData.getInstance().getContainer().mapArea.getRadius() : 50) * 1000) {
                                    AppPreferences.instance.addStayNeedToSend(AppPreferences.instance.getStayId());
                                    if (AppState.isConnectionUsable()) {
                                        new UserStayConfirmer();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the list on first use and skips a listener already present by equals, so none is
     * notified twice.
     */
    public void addListener(LocationListener2 listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
