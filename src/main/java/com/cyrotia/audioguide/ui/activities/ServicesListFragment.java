/*
 * Fragment that shows a services list from a JSON cache file and refreshes that file from the
 * server. onCreateView picks the path: show the cache, fetch first, or fall back offline.
 * fetchServices sends the request asynchronously, and ServicesResponseCallback parses the reply,
 * writes the file through writeServicesCache and records the language. When asked, it posts
 * CacheReloadTask to the UI thread, which calls loadServicesFromCache to filter the entries and
 * bind the RecyclerView. The static cachedServices and cachedLanguage are shared by every
 * instance; setting cachedServices to null forces the next load to parse the file again.
 */
package com.cyrotia.audioguide.ui.activities;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.ServiceData;
import com.cyrotia.audioguide.london.R;

import app.settings.AppPreferences;
import app.sync.ServiceHolder;
import app.ui.adapter.ServiceListAdapter;
import app.state.AppState;
import logging.Logger2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import http.Call;
import http.ChatSync;
import http.HttpCall;
import http.HttpCallback;
import http.HttpRequest;
import http.HttpResponse2;
import http.ServiceImpl;

/**
 * Shows the list of services, cached on disk and refreshed from the server.
 */
public class ServicesListFragment extends Fragment {
    private static final String LOG_TAG = "CommonServicesListFragment";
    private static final String EXCEPTION = "Exception!!!";

    /**
     * Language of the last successful server parse; static, so it outlives the fragment, and null
     * after process start, so the file alone is not enough for onCreateView to show the cache.
     */
    public static String cachedLanguage = null;
    /**
     * Filtered, sorted services shared by all instances; while it is non-empty,
     * loadServicesFromCache reuses it instead of reading the file.
     */
    public static ArrayList cachedServices = null;
    /**
     * Points to servicesCache.json under the storage path; the response callback replaces it with
     * writeServicesCache's result, which is null for an empty response.
     */
    public File cacheFile;
    /**
     * Read by checkServiceAvailable; the response callback skips posting UI work while it is null.
     */
    public AGActionBarActivity activity;
    public RecyclerView recyclerView;
    public GridLayoutManager layoutManager;
    public ScrollView helpLayout;



    /**
     * Serializes the response array to servicesCache.json and returns that file, or null when the
     * array is null or empty. If writing fails, the exception is logged, the file object is still
     * returned and the load time is left unchanged.
     */
    public static File writeServicesCache(final ServicesListFragment servicesListFragment, final ResponseHolder responseHolder) {
        ServiceData[] responseServices = (ServiceData[]) responseHolder.getResponse();
        File cacheFile = null;
        if (responseServices != null && responseServices.length > 0) {
            Gson gson = new Gson();
            String jsonServicesList = gson.toJson(responseServices);

            String cachePath = AppState.getStoragePath() + File.separator + "servicesCache.json";
            cacheFile = new File(cachePath);
            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(cacheFile));
                bw.write(jsonServicesList);
                bw.close();

                // Uptime clock, matched by the age check in onCreateView, which subtracts this
                // value from a later uptimeMillis.
                long now = SystemClock.uptimeMillis();
                AppData.getInstance().setServicesLoaded(now);
            } catch (Exception e) {
                Logger2.logException(LOG_TAG, EXCEPTION, e);
            }
        }

        return cacheFile;
    }

    public final void loadServicesFromCache(final File cacheFile) {
        // requireActivity throws when the fragment is detached, which can happen before the posted
        // reload runs; getResources below would then fail.
        try {
            requireActivity();
        } catch (Exception e) {
            return; // don't do anything in order to prevent IllegalStateException
        }
        try
        {
            // The file is parsed only when the shared list is missing or empty; otherwise the
            // earlier filtered list is shown as it is.
            if (cachedServices == null || cachedServices.isEmpty()) {
                FileInputStream fis = new FileInputStream(cacheFile);
                ServiceData[] loadedServices = ResourceProvider.getInstance().parseJson(fis, ServiceData[].class);

                List<ServiceData> servicesArray = new ArrayList(Arrays.asList(loadedServices));
                // Ordering comes from ServiceData's natural ordering, so the element type must be
                // Comparable.
                Collections.sort(servicesArray);

                // A null destination turns off the destinationIds filter below, so every service
                // that passes the slug checks is kept.
                String currentDestinationId = AppPreferences.instance.getDestinationIdOrNull();
                
                ListIterator<ServiceData> iterator = servicesArray.listIterator();
                while (iterator.hasNext()) {
                    try {
                        ServiceData service = iterator.next();

                        // Membership is a substring test on the semicolon-joined string, not a
                        // whole-slug match, so a slug found inside it, such as "atm" within
                        // "nearatm;", is kept and any other slug is removed.
                        if (!("currencyconverter;" +
                                "translator;" +
                                "travellog;" +
                                "neartoilets;" +
                                "neargasolinestation;" +
                                "nearatm;" +
                                "nearpharmacies;" +
                                "neardrinkingwater;" +
                                "neardefibrillators;" +
                                "contacttracing;" +
                                "weather;" +
                                "userplanning;" +
                                "emergency")
                                .contains(service.getSlug())
                        ) {
                            iterator.remove();
                            continue;
                        }

                        // contacttracing passes the allow list but is removed here in every case,
                        // so it never reaches the adapter.
                        if (service.getSlug().equals("contacttracing")) {
                            BluetoothAdapter contactTracingAdapter = BluetoothAdapter.getDefaultAdapter();
                            iterator.remove();
                            continue;
                        }

                        // Only the "destinationIds" entry matters: a semicolon-separated list
                        // checked for the current destination. With "12;34" and destination "34"
                        // the service stays; with "12" it is removed.
                        if (service.getData() != null) {
                                for (Map.Entry<String, Object> datum : service.getData().entrySet()) {

                                    String nameKey = datum.getKey();
                                    Object valueKey = datum.getValue();

                                    if (nameKey.equals("destinationIds")) {
                                        if (currentDestinationId != null) {
                                            boolean shouldBeRemoved = true;
                                            // A value that is not a String throws
                                            // ClassCastException, which the per-item catch
                                            // swallows, keeping the service.
                                            String destinationIds = (String) valueKey;
                                            String[] allowedDestinations = destinationIds.split(";");
                                            for (String allowedDestination : allowedDestinations) {
                                                if (currentDestinationId.equals(allowedDestination)) {
                                                    shouldBeRemoved = false;
                                                    break;
                                                }
                                            }
                                            if (shouldBeRemoved) {
                                                iterator.remove();
                                                // Leaving the entry loop right after remove stops a
                                                // second remove on the same element, which the
                                                // iterator would reject with IllegalStateException.
                                                break;
                                            }
                                        }
                                    }
                                }

                        } else {
                            // services without data are kept
                            if (!service.getSlug().equals("userplanning")) {
                                service.getSlug().equals("travellog");
                            }
                        }
                    } catch (Exception e) {
                        // a service that fails the checks stays in the list
                    }
                }

                // A fresh copy becomes the shared list, so later edits to the local list do not
                // reach it.
                cachedServices = new ArrayList(servicesArray);
            }
        } catch (FileNotFoundException e) {
            // A missing file leaves the views untouched; the RecyclerView keeps whatever adapter
            // it already had.
            Logger2.logException(LOG_TAG, EXCEPTION, e);
            return;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int orientation = getResources().getConfiguration().orientation;

        // The grid is fixed at one column.
        int columnsCount = 1;

        layoutManager = new GridLayoutManager(getActivity(), columnsCount);

        ServiceListAdapter adapter = new ServiceListAdapter(cachedServices, getActivity(), this);

        recyclerView.setAdapter(adapter);
        // Half of the activity's horizontal padding goes on each side, so together they add up to
        // the full value.
        recyclerView.setPadding(AGActionBarActivity.horizontalPadding / 2, 0, AGActionBarActivity.horizontalPadding / 2, 0);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Builds the request for the current language's services and queues it. When showOnUi is true,
     * the callback also redraws the list; when false, it only rewrites the cache file and the
     * language.
     */
    public final void fetchServices(boolean showOnUi) {
        ServiceImpl service = (ServiceImpl) new ServiceHolder().service;

        HttpRequest.Builder requestBuilder;

        // An empty hotel token means no Authorization header; otherwise the token is sent as a
        // Bearer token.
        if (HotelInfoPreferences.getToken().isEmpty()) {
            requestBuilder = new HttpRequest.Builder()
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .url("https://api.example/rest/site/services/" + AppPreferences.instance.getCurrentLanguage());
        } else {
            requestBuilder = new HttpRequest.Builder()
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("Authorization", "Bearer " + HotelInfoPreferences.getToken())
                    .url("https://api.example/rest/site/services/" + AppPreferences.instance.getCurrentLanguage());
        }

        HttpRequest request = requestBuilder.build();

        Call call = service.newCall(request);
        HttpCallback callback = new ServicesResponseCallback(this, showOnUi);

        ((HttpCall) call).enqueue(callback);
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_common_services_list, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        helpLayout = (ScrollView) view.findViewById(R.id.helpLayout);
        TextView helpTitle = (TextView) view.findViewById(R.id.helpTitle);
        TextView helpText = (TextView) view.findViewById(R.id.helpText);
        ImageView helpImage = (ImageView) view.findViewById(R.id.helpImage);
        CardView goToServiceButton = (CardView) view.findViewById(R.id.goToServiceButton);
        TextView backButton = (TextView) view.findViewById(R.id.backButton);

        LinearLayout closeButton = (LinearLayout) view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ((AGActionBarActivity) getActivity()).toggleServiceList();
                }
            }
        });

        // Elapsed uptime since the last successful cache write; if nothing was written in this
        // process, it depends on AppData's stored default.
        final Long now = SystemClock.uptimeMillis();
        final Long servicesLoaded = AppData.getInstance().getServicesLoaded();
        final long servicesLoadedSincePeriod = now - servicesLoaded;

        if (cacheFile == null) {
            // The same path writeServicesCache writes to, so both methods agree on the file.
            String cachePath = AppState.getStoragePath() + File.separator + "servicesCache.json";
            cacheFile = new File(cachePath);
        }

        boolean cacheExistsInStorage = cacheFile.exists() && cacheFile.length() > 0;
        // The cache is only shown when the file is non-empty and its language matches the current
        // one; a null cachedLanguage after process start sends control to the else branch.
        boolean cacheLoadedSuccessfully = cacheExistsInStorage && cachedLanguage != null && AppPreferences.instance.getCurrentLanguage().equals(cachedLanguage);
        
        if (cacheLoadedSuccessfully) {
            loadServicesFromCache(cacheFile);
            // reload from the server once the cache is older than two hours and the network is usable
            if (servicesLoadedSincePeriod > 7200000L && AppState.isConnectionUsable()) {
                // Clearing the shared list makes the next loadServicesFromCache re-read the file
                // that the refresh will write.
                cachedServices = null;
            } else {
                return view;
            }
        } else {
            // Language mismatch or no file: the shared list is dropped so the next load parses
            // again.
            cachedServices = null;
            if (AppState.isConnectionUsable()) {
                // showOnUi is true because nothing is displayed yet; the callback posts the reload
                // once the file is written.
                fetchServices(true);
                return view;
            } else {
                if (cacheExistsInStorage) {
                    // Offline fallback: the file is shown even though its language may differ from
                    // the current one.
                    loadServicesFromCache(cacheFile);
                } else {
                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                }
                return view;
            }
        }

        // Reached only on the stale-cache path; the list is already on screen, so the refresh does
        // not redraw it.
        fetchServices(false);
        return view;
    }

    /**
     * Asks the activity whether the slug has anything to show, and only shows a toast when it does
     * not.
     */
    public final void checkServiceAvailable(ServiceData sd) {
        String slug = sd.getSlug();
        boolean isServiceAvailable = activity.isServiceAvailable(slug, activity);
        if (!isServiceAvailable) {
            AGActionBarActivity.showToast(activity.getResources().getString(R.string.no_objects_found));
        }
    }

    /**
     * HttpCallback for fetchServices; it keeps the fragment so CacheReloadTask can reach both its
     * cacheFile and loadServicesFromCache.
     */
    final class ServicesResponseCallback implements HttpCallback {
        final ServicesListFragment fragment;
        private final boolean showOnUi;

        private ServicesResponseCallback(ServicesListFragment fragment, boolean showOnUi) {
            this.fragment = fragment;
            this.showOnUi = showOnUi;
        }

        @Override
        public void onResponse(HttpResponse2 response2) {
            // An unsuccessful response is only logged; the cache file, the language and the UI
            // stay as they were.
            if (!response2.isSuccessful()) {
                Logger2.log(LOG_TAG, EXCEPTION + " " + response2.message);
            } else {
                ChatSync body = response2.body;
                if (body != null) {
                    InputStream stream = null;
                    try {
                        stream = body.stream();
                        ServiceData[] allServices = ResourceProvider.getInstance().parseJson(stream, ServiceData[].class);
                        ResponseHolder responseHolder = new ResponseHolder<>(allServices);

                        fragment.cacheFile = writeServicesCache(fragment, responseHolder);
                        // The language is recorded after every parsed response, even when
                        // writeServicesCache returned null or failed to write, which makes
                        // onCreateView trust the file next time.
                        cachedLanguage = AppPreferences.instance.getCurrentLanguage();

                        if (showOnUi && fragment.activity != null) {
                            try {
                                // UI work goes through runOnUiThread; CacheReloadTask rechecks the
                                // file, which may be null here.
                                fragment.activity.runOnUiThread(new CacheReloadTask(ServicesResponseCallback.this));
                            } catch (Exception e) {
                                Logger2.logException(LOG_TAG, EXCEPTION, e);
                            }
                        }

                    } catch (Exception e) {
                        Logger2.logException(LOG_TAG, EXCEPTION, e);
                    } finally {
                        // The body stream is closed on every path, including parse and cache
                        // failures.
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                Logger2.logException(LOG_TAG, EXCEPTION, e);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(IOException e) {
            Logger2.logException(LOG_TAG, EXCEPTION, e);
        }
    }
}
