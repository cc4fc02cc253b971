/*
 * Receives the start page's city list from an Rx stream, caches it as JSON and shows it, falling
 * back to the cached cities on any error. Both onError and onNext first create countryGroups when
 * it is null, so it exists before either display method runs.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.google.gson.Gson;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import disposables.RxDisposable;
import app.state.AppState;
import logging.Logger2;
import observers.RxObserver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;

public final class StartPageCitiesObserver implements RxObserver {
    public final HotelInfoStartPageActivity activity;

    @Override
    public final void onError(Throwable t) {
        if (activity.countryGroups == null) {
            activity.countryGroups = new LinkedHashMap<>();
        }
        activity.showCachedCities();
    }

    @Override
    public final void onComplete() {
    }

    @Override
    public final void onNext(Object holderObj) {
        ResponseHolder holder = (ResponseHolder) holderObj;
        if (activity.countryGroups == null) {
            activity.countryGroups = new LinkedHashMap<>();
        }
        // A non-null response code counts as failure, as does a missing response; both show the
        // cached list instead.
        if (holder.getResponseCode() != null || holder.getResponse() == null) {
            activity.showCachedCities();
            return;
        }
        // The write holds CITIES_MONITOR so it cannot interleave with other code synchronising on
        // that monitor; FileWriter replaces any earlier placesCache.json.
        synchronized (AppData.CITIES_MONITOR) {
            BufferedWriter writer = null;
            try {
                String cachePayload = new Gson().toJson(holder.getResponse());
                File cacheFile = new File(AppState.getStoragePath() + File.separator + "placesCache.json");
                writer = new BufferedWriter(new FileWriter(cacheFile));
                writer.write(cachePayload);
            } catch (Exception cacheError) {
                Logger2.error("HotelInfoStartPageActivity", "Exception!!!", cacheError);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // The response must be a CitiesContainer; the cast throws otherwise.
        activity.showCitiesList((CitiesContainer) holder.getResponse());
    }

    @Override
    public final void onSubscribe(RxDisposable disposable) {
    }

    public StartPageCitiesObserver(HotelInfoStartPageActivity activity) {
        this.activity = activity;
    }

}
