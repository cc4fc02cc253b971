/*
 * Runs the cities request off the calling thread, for example when submitted to an executor.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import app.settings.AppPreferences;

import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.concurrent.Callable;

public final class CitiesRequestCallable implements Callable {
    public final StringBuilder requestBody;

    public CitiesRequestCallable(StringBuilder sb) {
        this.requestBody = sb;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        StringBuilder requestBody = this.requestBody;
        boolean z = HotelInfoStartPageActivity.showMapOnStart;
        // The URL is a fixed base with the app id appended; the request body and URL go to
        // HttpRequestHelper.sendHttpRequestForCities, and its result is returned as is.
        return HttpRequestHelper.sendHttpRequestForCities(new StringBuilder("https://destinations.example/rest/datapub/mobdestinations/")
                .append(AppPreferences.instance.getAppId()).toString(), requestBody.toString());
    }
}
