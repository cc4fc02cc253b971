/*
 * Callable that sends the cities request for citiesPath to a fixed endpoint and returns the
 * helper's result. The buffer's text is read when call runs, not when the task is built.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.concurrent.Callable;

public final class CitiesFetchTask implements Callable {
    public final String citiesPath;
    public final StringBuilder responseBuffer;

    public CitiesFetchTask(String citiesPath, StringBuilder responseBuffer) {
        this.citiesPath = citiesPath;
        this.responseBuffer = responseBuffer;
    }

    @Override
    public final Object call() {
        return HttpRequestHelper.sendHttpRequestForCities(
                "https://tours.example/rest/datapub/mobdestinations/" + citiesPath, responseBuffer.toString());
    }
}
