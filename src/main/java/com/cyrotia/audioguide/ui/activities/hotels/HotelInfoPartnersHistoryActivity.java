/*
 * Shows the partner history as a grid of hotels built from preference maps, with search, deletion
 * of offline content, removal from history and switching to another partner. onCreate attaches the
 * services fragment when it can, then either builds the list at once or fetches destinations
 * first; setupList may first send the device code, and onPostExecute routes every task result by
 * tag, calling setupList again for "placesRequest" and "getLoadDates". reloadHistory turns each
 * "@@"-separated entry of "partnersData" into a row of historyItems, the list that the adapter,
 * the span lookup and the dialog handlers all read and change. The preference maps "partnersData",
 * "removedPartners" and "hotelsLoad" are the shared state: a removal is saved locally before the
 * server is told, and a partner switch rewrites its entry, resets AppData and restarts the task on
 * the hotel screen.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.download.DMDownloadManager;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.PartnerHistoryData;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.workers.SubscribeWorkerHotelSystemMessages;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import app.ui.adapter.PartnerHistoryAdapter;
import app.settings.AppPreferences;
import app.state.AppState;
import app.dialog.AlertDialogBuilder;
import app.callbacks.DialogClickListener;
import app.ads.AdsManager;
import logging.Logger2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * The given class shows partner history for hotel info GUI.
 */
public class HotelInfoPartnersHistoryActivity extends HotelInfoParentForLoadPartnerActivity implements ViewTextCallback {

    public static final int NO_SELECTION = 0;
    /**
     * Built in setupList over historyItems; the delete and remove dialogs notify it of a changed
     * or removed row by its position in that list.
     */
    public PartnerHistoryAdapter adapter;
    /**
     * Rows of the grid: index 0 is the header (view type 1), the home partner follows at index 1
     * when present, and the other rows come newest load first. Once created, reloadHistory clears
     * and refills this same instance instead of replacing it.
     */
    public ArrayList historyItems;
    /**
     * Span count shared by the layout manager and the adapter's metrics; the header row takes all
     * of it.
     */
    public int columnCount;
    public HotelInfoPartnersHistoryActivity activeInstance;
    /**
     * Uptime in ms of the latest search-box edit, set by the text watcher and zeroed when a search
     * is run or cleared.
     */
    public long lastSearchTime;
    /**
     * Created at most once in setupList to run PartnersHistoryTimerTask at once and then every 2
     * s; cancelled and nulled in onDestroy.
     */
    public Timer refreshTimer3;
    /**
     * Set in onStart; onDestroy saves this screen as the last page only while it is still true,
     * and every path that leaves for a partner clears it first.
     */
    public boolean started;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasPendingUpdate = false;
        isHomeScreen = false;
        isCancellable = false;
        activeInstance = this;

        setContentView(R.layout.activity_hotel_info_partners_list);
        // Only a fresh creation adds the services fragment. After recreation the retained instance
        // is looked up by its tag and given the new activity, so it is not added a second time.
        if (savedInstanceState == null) {
            File cacheFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            // && binds tighter than ||, so the fragment is added when the services cache file
            // exists and is non-empty, or whenever the connection is usable, cache or not.
            if (cacheFile.exists() && cacheFile.length() != 0 || AppState.isConnectionUsable()) {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = cacheFile;
                FragmentManager fragmentManager = getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.serviceListContainer, serviceListFragment, "777");
                fragmentTransaction.commit();
            } else {
                // Without cache or network the services fragment is never created and
                // isCallEnabled is turned off.
                isCallEnabled = false;
            }
        } else {
            // Wrapped in a try: if no fragment with tag "777" is found, serviceListFragment stays
            // null, and the exception thrown when its activity is set is swallowed.
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                serviceListFragment = (ServicesListFragment) fragmentManager.findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception ignored) {
            }
        }

        setupToolbar(getResources().getString(R.string.coop_partners));

        File file = new File(AppState.getStoragePath() + File.separator + "placesCache.json");
        // In-memory cities or the places cache file are enough, because reloadHistory parses that
        // file when a city is missing. Otherwise cities are fetched first, and onPostExecute calls
        // setupList when they arrive.
        if (AppData.getInstance().getCitiesInfo() != null && !AppData.getInstance().getCitiesInfo().isEmpty() || file.exists()) {
            setupList();
        } else if (AppState.isConnectionUsable()) {
            // Body built by hand from the scanned-city keys; for keys a and b it reads
            // {"withDestinationIds": ["a","b"], "getActive":"true"}. getActive is sent as a
            // string.
            StringBuilder jsonsb = new StringBuilder();
            jsonsb.append("{\"withDestinationIds\": [");
            int i1 = 0;
            Map<String, String> map = AppPreferences.instance.getJsonMap("scannedCities");
            for (String k : map.keySet()) {
                if (i1 > 0) {
                    jsonsb.append(",");
                }
                jsonsb.append("\"");
                jsonsb.append(k);
                jsonsb.append("\"");
                i1++;
            }
            jsonsb.append("], \"getActive\":\"true\"}");
            // The result comes back in onPostExecute under the tag "placesRequest".
            startTaskSafe(new FetchPlacesTask(), jsonsb.toString(), "placesRequest");
        } else {
            AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
        }
    }

    /**
     * Rebuilds historyItems from "partnersData" after applying stored removals. It filters by a
     * case-insensitive substring of the title; a null or empty searchString keeps every entry that
     * has a title. It is synchronized with applySearch so two rebuilds never interleave on the
     * shared list. It does not notify the adapter.
     */
    public final synchronized void reloadHistory(String searchString) {
        // Load partners history
        if (historyItems != null) {
            historyItems.clear();
        } else {
            historyItems = new ArrayList<>();
        }

        // Remove those partners, which were deleted
        removeDeletedPartners();

        // The header's load date is one minute in the future, so it is the largest value and stays
        // first after the descending sort; e.g. now T gives T+60000, which beats every past load.
        PartnerHistoryData header = new PartnerHistoryData();
        header.setGuiViewType(1);
        header.setHotelLoadDate(System.currentTimeMillis() + (60 * 1000));
        historyItems.add(header);
        // The first-download partner is kept out of the sorted rows and put back directly under
        // the header after sorting.
        String firstKeyPartner = AppPreferences.instance.getFirstDownloadPartner();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
        // Maps partner id to load progress; only the value "100" marks a partner as loaded.
        Map<String, String> map = AppPreferences.instance.getJsonMap("hotelsLoad");
        HashMap<String, String> partnersData = (HashMap) AppPreferences.instance.getJsonMap("partnersData");
        PartnerHistoryData phdHomeHotel = null;
        for (String k : partnersData.keySet()) {
            String v = partnersData.get(k);
            if (v != null) {
                //title@@language@@password@@contentLink@@loadTimestamp@@destinationid@@destinationname
                String[] data = v.split("@@");
                // Besides the fields in the layout comment, indexes 7 and 8 hold the start-page
                // view type and image size. split drops trailing empty strings, so an entry with
                // fewer than nine fields throws inside this try and is logged and skipped.
                try {
                    // Apply search filter, if it has been used.
                    if (data[0] != null && !data[0].isEmpty() && (searchString == null || searchString.isEmpty() || data[0].toLowerCase().contains(searchString.toLowerCase()))) {
                        City city = null;
                        String cityId = data[5];
                        city = AppData.getInstance().getCityInfoById(cityId);
                        // On a cache miss the places file is parsed under CITIES_MONITOR, the lock
                        // FetchPlacesTask holds while writing it. The result becomes the in-memory
                        // cities before the lookup is tried again.
                        if (city == null) {
                            // Try reading cities info from the file.
                            synchronized (AppData.CITIES_MONITOR) {
                                File cacheFile = new File(AppState.getStoragePath() + File.separator + "placesCache.json");
                                if (cacheFile.exists()) {
                                    try (FileInputStream fis = new FileInputStream(cacheFile)) {
                                        CitiesContainer citiesFromJsonFile = ResourceProvider.getInstance().parseJson(fis, CitiesContainer.class);
                                        AppData.getInstance().setCitiesInfo(citiesFromJsonFile);
                                        city = AppData.getInstance().getCityInfoById(cityId);
                                    } catch (Exception e) {
                                        Logger2.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
                                    }
                                }
                            }
                        }
                        // Normal partners need a known city. The fixed destination id goes to the
                        // next branch even without a city, and entries matching neither case are
                        // dropped.
                        if (city != null && !cityId.equals("6013cb190c0ab3a3829adfdc")) {
                            PartnerHistoryData phd;
                            // The first-download partner gets its own reference so it can be
                            // placed after the sort; it is never added to the list here.
                            if (!k.equals(firstKeyPartner)) {
                                phd = new PartnerHistoryData();
                            } else {
                                phdHomeHotel = new PartnerHistoryData();
                                phd = phdHomeHotel;
                            }
                            // A malformed timestamp makes parseLong throw, and the catch skips
                            // just this entry.
                            long ts = Long.parseLong(data[4]);
                            Date loadDate = new Date(ts);
                            phd.setId(k);
                            phd.setTitle(data[0]);
                            phd.setHotelImage(data[3]);
                            if (!k.equals(firstKeyPartner)) {
                                phd.setCountryName(city.getCountryName());
                                // Other partners show their city with the load date in brackets,
                                // as "City (dd.MM.yyyy)". The home partner shows the plain city
                                // name with view type 2.
                                phd.setCityName(city.getName() + " (" + dateFormat.format(loadDate) + ")");
                            } else {
                                phd.setCountryName(city.getCountryName());
                                phd.setCityName(city.getName());
                                phd.setGuiViewType(2);
                            }
                            phd.setHotelLoadDate(ts);
                            phd.setCityId(city.getId());
                            String loadMapVal = map.get(k);
                            if (loadMapVal != null && loadMapVal.equals("100")) {
                                phd.setLoaded(true);
                            }
                            phd.setHotelStartpageViewType(data[7]);
                            phd.setHotelStartpageImageSize(data[8]);

                            if (!k.equals(firstKeyPartner)) {
                                historyItems.add(phd);
                            }
                        } else if (cityId.equals("6013cb190c0ab3a3829adfdc")) {
                            // Rows for the fixed destination id have no country; their city line
                            // shows only the load date.
                            PartnerHistoryData phd = new PartnerHistoryData();
                            long ts = Long.parseLong(data[4]);
                            Date loadDate = new Date(ts);
                            phd.setId(k);
                            phd.setTitle(data[0]);
                            phd.setHotelImage(data[3]);
                            phd.setHotelLoadDate(ts);
                            phd.setCityName(dateFormat.format(loadDate));
                            phd.setCityId("6013cb190c0ab3a3829adfdc");
                            String loadMapVal = map.get(k);
                            if (loadMapVal != null && loadMapVal.equals("100")) {
                                phd.setLoaded(true);
                            }
                            phd.setHotelStartpageViewType(data[7]);
                            phd.setHotelStartpageImageSize(data[8]);
                            historyItems.add(phd);
                        }
                    }
                } catch (Exception e) {
                    Logger2.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
                }
            }
        }

        // Sort items according to the load date in descending order - so last loaded partner (the most actual partner)
        // will be the first top partner in the list.
        Collections.sort(historyItems, (i1, i2) -> {
            // Sorts ascending by load date and is reversed below for newest first. E.g. header
            // T+60000 and partners T-1000 and T-5000 sort to [T-5000, T-1000, header], then
            // reverse to [header, T-1000, T-5000].
            if (i1 instanceof PartnerHistoryData) {
                PartnerHistoryData p1 = (PartnerHistoryData) i1;

                if (i2 instanceof PartnerHistoryData) {
                    PartnerHistoryData p2 = (PartnerHistoryData) i2;
                    return Long.compare(p1.getHotelLoadDate(), p2.getHotelLoadDate());
                } else {
                    return 0;
                }
            }
            return 0;
        });
        // reverse the list to make last updated hotel as the first item in the list
        Collections.reverse(historyItems);
        // Index 1 relies on the header being at index 0 after the reverse; [header, B, C] becomes
        // [header, home, B, C].
        if (phdHomeHotel != null) {
            historyItems.add(1, phdHomeHotel); // the first item is header
        }
    }

    /**
     * Builds the grid, adapter, search box and refresh timer. While "partners_list_updated" is
     * unset and a token, user id, network and device id are all present, it only sends the device
     * code and returns; the list is built when onPostExecute for "getLoadDates" calls setupList
     * again.
     */
    public final void setupList() {
        if (!AppPreferences.instance.prefs.getBoolean("partners_list_updated", false) && !HotelInfoPreferences.getToken().isEmpty() && !HotelInfoPreferences.getUserId().isEmpty() && AppState.isConnectionUsable()) {
            String encodedId = AppState.getDeviceId();
            if (encodedId != null) {
                StringBuilder b = new StringBuilder();
                // Produces {"deviceCode":"<id>"} with the device id.
                b.append("{").append("\"").append("deviceCode").append("\"").append(":").append("\"").append(encodedId).append("\"").append("}");
                startTaskSafe(new UpdateDeviceCodeTask(), b.toString(), "getLoadDates");
                return;
            }
        }

        // Insert list content
        RecyclerView view = findViewById(R.id.partnersRecyclerView);
        view.setNestedScrollingEnabled(false);
        // Applies the stored search word, so a recreated screen shows the same filtered rows.
        reloadHistory(AppData.getInstance().getPartnersHistorySearchWord());

        GridMetrics gridMetrics = computeGridMetrics();
        columnCount = gridMetrics.columnCount;
        GridLayoutManager layoutManager = new GridLayoutManager(this, columnCount);
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public final int getSpanSize(int position) {
                // Positions past the list get one span. The header spans every column so it sits
                // alone on its row: with 3 columns it takes 3 and each partner takes 1.
                if (position >= historyItems.size()) {
                    return 1;
                } else {
                    Object o = historyItems.get(position);
                    PartnerHistoryData phd = (PartnerHistoryData) o;

                    if (phd.getGuiViewType() == 1) { // header item
                        return columnCount;// make item take all possible horizontal positions
                    } else {
                        return 1;
                    }
                }
            }
        });
        // Computed again for the adapter, with columnCount set to the value the layout manager was
        // built with.
        gridMetrics = computeGridMetrics();
        gridMetrics.columnCount = columnCount;
        adapter = new PartnerHistoryAdapter(this, historyItems, gridMetrics, bottomBarLayoutMode);
        view.setLayoutManager(layoutManager);
        view.setAdapter(adapter);

        RelativeLayout searchRL = findViewById(R.id.simpleSearchViewRL);
        searchRL.setVisibility(View.VISIBLE);
        EditText searchView = findViewById(R.id.simpleSearchView);
        searchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ImageView clearIcon = findViewById(R.id.clear_icon);
                // Start delayed searching here.
                if (searchView.getText().length() == 0) {
                    clearIcon.setVisibility(View.GONE);
                } else {
                    clearIcon.setVisibility(View.VISIBLE);
                }
                clearIcon.invalidate();
                // The watcher only toggles the clear icon and stamps the edit time; it never calls
                // applySearch.
                lastSearchTime = SystemClock.uptimeMillis();
            }
        });
        // setText fires the watcher above, so the clear icon matches a restored search word.
        searchView.setText(AppData.getInstance().getPartnersHistorySearchWord() != null ? AppData.getInstance().getPartnersHistorySearchWord() : "");
        searchView.invalidate();
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action runs the search; other actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchPartners(v);
                    handled = true;
                }
                return handled;
            }
        });

        // Start refresh timer here.
        if (refreshTimer3 == null) {
            // The null check stops repeated setupList calls from starting a second timer; the
            // first run is immediate, then every 2000 ms.
            refreshTimer3 = new Timer();
            refreshTimer3.schedule(new PartnersHistoryTimerTask(this), 0, 1000 * 2);
        }
    }

    /**
     * Deletes every id in "removedPartners" from "partnersData" and saves the result, but leaves
     * "removedPartners" as it is. Those ids stay queued for RemoveHistoryTask until a
     * "partnersRemove" response empties the map. An empty removed map skips the write.
     */
    public final void removeDeletedPartners() {
        HashMap<String, String> removedPartnersMap = (HashMap<String, String>) AppPreferences.instance.getJsonMap("removedPartners");
        if (!removedPartnersMap.isEmpty()) {
            Map<String, String> partnersData = AppPreferences.instance.getJsonMap("partnersData");
            Set<String> removedKeys = removedPartnersMap.keySet();
            for (String removedKey : removedKeys) {
                partnersData.remove(removedKey);
            }
            AppPreferences.instance.putJsonMap(partnersData, "partnersData");
        }
    }

    /**
     * Posts the given JSON body to the destinations endpoint for the current language and saves
     * the response as JSON in placesCache.json. The holder is returned even if the write fails,
     * and onPostExecute applies it; a null holder there shows an error toast.
     */
    public static final class FetchPlacesTask extends AGAsyncTask {
        @Override
        public final Object doInBackground(Object[] params) {
            ResponseHolder<CitiesContainer> holder = null;
            StringBuilder urlbuilder = new StringBuilder();
            urlbuilder.append("https://tours.example/rest/datapub/mobdestinations/");
            urlbuilder.append(AppPreferences.instance.getCurrentLanguage());
            holder = HttpRequestHelper.sendHttpRequestForCities(urlbuilder.toString(), (String) params[0]);
            if (holder != null) {
                CitiesContainer container = holder.getResponse();
                Gson gson = new Gson();
                // The write happens under CITIES_MONITOR, so reloadHistory never parses a
                // half-written cache.
                synchronized (AppData.CITIES_MONITOR) {
                    String content = gson.toJson(container);
                    String urlstr = AppState.getStoragePath() + File.separator + "placesCache.json";
                    File cacheFile = new File(urlstr);
                    BufferedWriter bw = null;
                    try {
                        bw = new BufferedWriter(new FileWriter(cacheFile));
                        bw.write(content);
                        bw.close();
                    } catch (IOException iox) {
                    }
                }
            }
            return holder;
        }
    }

    /**
     * Handles a tap reported through ViewTextCallback, with tag as the partner id: delete offline
     * content, remove from history, or open the partner. Each path either returns early or fills
     * in the title, message, labels and listeners for the one two-button dialog built at the end.
     */
    @Override
    public final void onViewTextChosen(View v, String tag) {
        if (v != null && tag != null && !tag.isEmpty()) {
            AppData.getInstance().setSkipAskingAfterScan(false);

            AlertDialogBuilder alertDialogBuilder = AlertDialogBuilder.instance;
            String title = "";
            String msg = "";
            String positiveButtonText = "";
            String negativeButtonText = "";
            DialogInterface.OnClickListener requestClickListener = null;
            DialogInterface.OnClickListener cancelClickListener = null;
            // View.toString includes the view's id entry name, which these contains checks match.
            if (v.toString().contains("deleteOfflineStuffLL")) {
                // If the hotel has no offline content, the tap does nothing.
                if (!AppData.isHotelAvaliableOffline(tag)) {
                    return;
                }
                msg = getString(R.string.delete_content);
                title = getString(R.string.delete_offline_content);
                positiveButtonText = getString(R.string.going_on);
                negativeButtonText = getString(android.R.string.cancel);
                requestClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        String destinationId = tag;

                        // Before deleting, stop updating of this hotel
                        Timer hotelRefreshStatusTimer = (Timer) AppData.getInstance().getCheckDlsTimerForHotel2().get(destinationId);
                        if (hotelRefreshStatusTimer != null) {
                            hotelRefreshStatusTimer.cancel();
                            AppData.getInstance().getCheckDlsTimerForHotel2().remove(destinationId);
                        }

                        // Interrupt loading of this hotel
                        AppData.getInstance().getHotelsPercents().remove(destinationId);
                        // Flags the id in isInterruptLoading, drops its progress from "hotelsLoad"
                        // and passes it to cleanSystemDM with the ".sqlite" suffix.
                        AppData.getInstance().isInterruptLoading.put(destinationId, true);
                        Map<String, String> loadMap = AppPreferences.instance.getJsonMap("hotelsLoad");
                        loadMap.remove(destinationId);
                        AppPreferences.instance.putJsonMap(loadMap, "hotelsLoad");
                        ArrayList<String> ids = new ArrayList<>();
                        ids.add(destinationId);
                        DMDownloadManager.getInstance().cleanSystemDM(ids, ".sqlite");

                        // Only the matching row is turned to not loaded and redrawn; the partner
                        // stays in the history.
                        int idx = 0;
                        for (Object o : historyItems) {
                            PartnerHistoryData phd = (PartnerHistoryData) o;
                            if (phd.getId() != null && destinationId.equals(phd.getId())) {
                                phd.setLoaded(false);
                                adapter.notifyItemChanged(idx);
                                break;
                            }
                            idx++;
                        }
                        AGActionBarActivity.showToast(getResources().getString(R.string.delete_content_success));
                    }
                };
                cancelClickListener = new ConfirmNoOpClickListener();
            }  else if (v.toString().contains("removePartnerFromHistoryLL")) { // delete from history clicked
                title = getString(R.string.remove_from_history);
                msg = getString(R.string.remove_from_history_confirm);
                positiveButtonText = getString(R.string.going_on);
                negativeButtonText = getString(android.R.string.cancel);

                requestClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            int idx = 0;
                            // The removal is saved locally first: the id and title go into
                            // "removedPartners" and the entry leaves "partnersData".
                            // RemoveHistoryTask sends every queued id, so removals made offline go
                            // out with the next online one.
                            Map<String, String> removedPartnersMap = AppPreferences.instance.getJsonMap("removedPartners");
                            Map<String, String> partnersData = AppPreferences.instance.getJsonMap("partnersData");

                            Iterator<PartnerHistoryData> iterator = historyItems.iterator();
                            while (iterator.hasNext()) {
                                PartnerHistoryData phd = iterator.next();
                                if (phd.getId() != null && tag.equals(phd.getId())) {
                                    // Remove this partner from the history list
                                    iterator.remove();
                                    // idx counts the rows before the match, so notifyItemRemoved
                                    // gets the removed row's position; iterator.remove keeps the
                                    // loop valid.
                                    adapter.notifyItemRemoved(idx);
                                    removedPartnersMap.put(phd.getId(), phd.getTitle());
                                    partnersData.remove(phd.getId());
                                    break;
                                }
                                idx++;
                            }

                            AppPreferences.instance.putJsonMap(removedPartnersMap, "removedPartners");
                            AppPreferences.instance.putJsonMap(partnersData, "partnersData");

                            // If connection is available
                            if (AppState.isConnectionUsable()) {
                                startTaskSafe(new RemoveHistoryTask(), "", "partnersRemove");
                            }
                        } catch (Exception e) {
                            Logger2.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
                            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                        }
                    }
                };
                cancelClickListener = new CancelNoOpClickListener();
            } else {
                // Partner tapped: isLoaded becomes true if any row with this id is fully loaded.
                boolean isLoaded = false;
                Iterator<PartnerHistoryData> iterator = historyItems.iterator();
                while (iterator.hasNext()) {
                    PartnerHistoryData phd = iterator.next();
                    if (tag.equals(phd.getId()) && phd.isLoaded()) {
                        isLoaded = true;
                    }
                }
                // Goes ahead when online, or offline when the partner is loaded and a destination
                // is already set; otherwise it shows the network toast.
                if (AppState.isConnectionUsable() || isLoaded && !AppPreferences.instance.getDestinationId().isEmpty()) { // clicked on partner
                    String homeHotel = AppPreferences.instance.getHotelId();
                    String dName = null;
                    String partnerData = (String) AppPreferences.instance.getJsonMap("partnersData").get(tag);
                    if (partnerData != null) {
                        //title@@language@@password@@contentLink@@loadTimestamp@@destinationid@@destinationname
                        String[] data = partnerData.split("@@");
                        try {
                            dName = data[5];
                        } catch (Exception e) {
                            Logger2.error("AGActionBarActivity", "Exception!", e);
                        }
                    }

                    // Tapping the current hotel while its destination is active just goes home.
                    if (homeHotel != null && homeHotel.equals(tag) && (dName != null && dName.equals(AppPreferences.instance.getDestinationId()))) {
                        goHome(null);
                        return;
                    } else {
                        // Cleared before any way out, so onDestroy does not save this screen as
                        // the last page.
                        started = false;
                        if (dName == null) { // We were not able to retrieve target city for the partner, pressed on.
                            AGActionBarActivity.showToast(getString(R.string.partner_not_found));
                            return;
                        }
                        String currentDestinationId = AppPreferences.instance.getDestinationIdOrNull();
                        // With no current destination the QR flow is started with extras. With the
                        // same destination the switch is direct. With a different one, the fixed
                        // id is checked first, and otherwise the user is asked to change city.
                        if (currentDestinationId == null || currentDestinationId.isEmpty() || dName.equals(currentDestinationId)) {
                            if (currentDestinationId == null || currentDestinationId.isEmpty()) {
                                scanQrWithExtra(dName, tag);
                                return;
                            } else { // we are in the same city
                                switchToPartner(tag);
                                return;
                            }
                        } else {
                            if (currentDestinationId.equals("6013cb190c0ab3a3829adfdc") || dName.equals("6013cb190c0ab3a3829adfdc")) { // no need for question here: we either have tutorial loaded now presently, or going to open tutorial from the history.
                                // Moving to the fixed destination switches directly; leaving it
                                // goes through scanQrWithExtra.
                                if (!currentDestinationId.equals("6013cb190c0ab3a3829adfdc")) {
                                    // switch to new hotel directly
                                    switchToPartner(tag);
                                    return;
                                } else {
                                    scanQrWithExtra(dName, tag);
                                    return;
                                }
                            }

                            // cityName is null when the city is not known, and the message then
                            // leaves out the "to <city>" part.
                            City city = AppData.getInstance().getCityInfoById(dName);
                            String cityName = city != null ? city.getName() : null;
                            alertDialogBuilder = AlertDialogBuilder.instance;
                            msg = getString(R.string.change_city_dialog_text, cityName != null ? " " + getString(R.string.to) + " " + cityName : "");
                            positiveButtonText = getString(R.string.answer_yes);
                            negativeButtonText = getString(R.string.answer_no);
                            requestClickListener = new DialogClickListener(this, dName, tag, 1);
                            cancelClickListener = new HotelPartnerDialogClickListener(this, tag);
                        }
                        title = "";
                    }
                } else {
                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                    return;
                }
            }
            // Reached only by paths that filled in the dialog fields; touching outside cannot
            // close it.
            Dialog dialog = alertDialogBuilder.buildWithTwoButtons(this, title,
                    msg, positiveButtonText, negativeButtonText,
                    requestClickListener, cancelClickListener, R.layout.alert_dialog_3);

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Saves this screen as the last page only if it was not left for a partner.
        if (started) {
            AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoPartnersHistoryActivity");
        }
        // Stops the periodic PartnersHistoryTimerTask and clears the field.
        if (refreshTimer3 != null) {
            refreshTimer3.cancel();
            refreshTimer3 = null;
        }
    }

    /**
     * Sets the stored token on HttpRequestHelper, then posts the body from setupList; the
     * QRResponseDataHolder result goes to onPostExecute as "getLoadDates".
     */
    public static final class UpdateDeviceCodeTask extends AGAsyncTask {
        @Override
        public final Object doInBackground(Object[] params) {
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            return HttpRequestHelper.sendHttpRequest("https://tours.example/rest/auth/updateDeviceCode", params[0], QRResponseDataHolder.class);
        }
    }

    /**
     * Ignores its params and sends every id now in "removedPartners" as {"ids": [...]}, so earlier
     * offline removals are included.
     */
    public static final class RemoveHistoryTask extends AGAsyncTask {
        @Override
        public final Object doInBackground(Object[] params) {
            Map<String, String> removedPartnersMap = AppPreferences.instance.getJsonMap("removedPartners");
            HashMap<String, Object> jsonMap = new HashMap<>();
            jsonMap.put("ids", new ArrayList<>(removedPartnersMap.keySet()));
            return HttpRequestHelper.sendHttpRequest("https://tours.example/rest/qrresolver/removehistory/", jsonMap, Object.class);
        }
    }

    /**
     * Handles every task started here by its tag. A non-null response code is an error, e.g. code
     * 500 toasts "<wrong_response>, 500"; a null holder or a null body toasts the plain error. A
     * tag with no case does nothing and shows no toast.
     */
    @SuppressLint("LongLogTag")
    @Override
    public final void onPostExecute(ResponseHolder<Object> holder, String taskTag) {
        String toastMsg = null;
        ResponseHolder response = (ResponseHolder) holder;

        if (response != null) {
            if (response.getResponseCode() != null) {
                toastMsg = getString(R.string.wrong_response) + ", " + response.getResponseCode();
            } else if (response.getResponse() != null) {
                switch (taskTag) {
                    case "getLoadDates":
                        AGActionBarActivity.collectPartnersData((QRResponseDataHolder) response.getResponse());
                        setupList();
                        break;
                    case "scan":
                        applyQrResponse((QRResponseDataHolder) response.getResponse());
                        break;
                    case "placesRequest":
                        AppData.getInstance().setCitiesInfo((CitiesContainer) response.getResponse());
                        setupList();
                        break;
                    case "partnersRemove":
                        removeDeletedPartners();
                        // Empties the pending queue only after the server accepted it;
                        // removeDeletedPartners runs first so the queued ids are applied once
                        // more.
                        AppPreferences.instance.putJsonMap(new HashMap<>(), "removedPartners");
                        break;
                }
            } else {
                toastMsg = getString(R.string.wrong_response);
            }
        } else {
            toastMsg = getString(R.string.wrong_response);
        }

        if (toastMsg != null) {
            AGActionBarActivity.showToast(toastMsg);
        }
    }

    // updates coop partners list
    public final synchronized void applySearch(String s) {
        // Returns early for null, for an empty query while no word is stored, and for a query
        // equal to the stored word. E.g. stored "ab" and query "" reloads unfiltered; stored null
        // and query "" does nothing.
        String currentSearchText = AppData.getInstance().getPartnersHistorySearchWord();
        if (s == null || currentSearchText == null && s.isEmpty()) {
            return;
        }
        if (s.equals(currentSearchText)) {
            return;
        }
        reloadHistory(s);
        adapter.notifyDataSetChanged();
        RecyclerView recyclerView = findViewById(R.id.partnersRecyclerView);
        recyclerView.invalidate();
    }

    /**
     * Reads the trimmed query. When given a view it hides the keyboard and drops focus, then
     * applies the search. Exceptions are logged, not thrown.
     */
    public void searchPartners(View v) {
        try {
            EditText searchView = findViewById(R.id.simpleSearchView);
            String s = searchView.getText().toString().trim();

            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                searchView.clearFocus();
            }

            lastSearchTime = 0;
            applySearch(s);
        } catch (Exception e) {
            Logger2.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
        }
    }

    /**
     * setText fires the watcher, which stamps lastSearchTime; it is then zeroed here before the
     * unfiltered reload.
     */
    public void clearSearch(View v) {
        EditText searchView = findViewById(R.id.simpleSearchView);
        searchView.setText("");
        searchView.invalidate();
        lastSearchTime = 0;
        applySearch("");
    }


    @Override
    public final AGActionBarActivity.GridMetrics computeGridMetrics() { // make calculation for the partners history
        int w = 0;
        displayMetrics = getResources().getDisplayMetrics();
        GridMetrics gridMetrics = new GridMetrics();

        int orientation = getResources().getConfiguration().orientation;
        // Columns: portrait gives 1 for bottomBarLayoutMode 0 or 1 and 2 otherwise; landscape
        // gives 2 or 3 by the same rule.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 1. Column count
            if (bottomBarLayoutMode == 0 || bottomBarLayoutMode == 1) {
                w = 1;
            } else {
                w = 2;
            }
            gridMetrics.columnCount = w;
        } else {
            if (bottomBarLayoutMode == 0 || bottomBarLayoutMode == 1) {
                w = 2;
            } else {
                w = 3;
            }
            gridMetrics.columnCount = w;
        }

        // 2. Column width.
        float gw = ((float) displayMetrics.widthPixels - counter) / gridMetrics.columnCount;
        // counter is taken off once before dividing and again from each column. E.g. 1080 px,
        // counter 30 and 2 columns give gw = 525 and a column width of 495.
        gridMetrics.columnWidth = gw - counter;
        return gridMetrics;
    }

    @Override
    public final void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public final void onBackPressed() {
        FrameLayout stickyFrameLayout = findViewById(R.id.serviceListContainer);
        // A visible services list is hidden first. Back leaves the screen, with the reverse slide
        // animation, only when the list is absent or hidden, or its container is missing.
        if (serviceListFragment != null && serviceListFragment.getView() != null && serviceListFragment.getView().getVisibility() == View.VISIBLE && stickyFrameLayout != null) {
            hideServiceList();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
        }
    }
    /**
     * Makes the given partner the current hotel. It bumps the partner's stored timestamp so it
     * sorts first, takes it off the removed list, checks offline availability, resets AppData,
     * stores the hotel settings, starts a one-shot AppDataRefreshRunnable, and restarts the task
     * on HotelInfoHotelAndCityEnterActivity. An unknown id or a short entry only shows a toast.
     */
    public final void switchToPartner(String partnerUri) {
        Map<String, String> map = (Map<String, String>) AppPreferences.instance.getJsonMap("partnersData");
        String partnerData = map.get(partnerUri);
        if (partnerData != null) {
            String[] dataParts = partnerData.split("@@");
            String hotellanguage = null;
            String hotelpassword = null;
            String hotelname = null;
            String hotelimage = null;
            String hotelCityId = null;
            boolean hotelCacheFound = true;
            try {
                // title@@language@@password@@contentLink@@loadTimestamp@@destinationid@@destinationname
                hotellanguage = dataParts[1];
                hotelpassword = dataParts[2];
                hotelname = dataParts[0];
                hotelimage = dataParts[3];
                hotelCityId = dataParts[5];

                // Rewrites the entry with field 4 set to now and the other eight fields unchanged.
                // All nine fields are needed, or the index throws and the switch stops with a
                // toast.
                String pd = dataParts[0] + "@@" + dataParts[1] + "@@" + dataParts[2] + "@@" + dataParts[3] + "@@" + System.currentTimeMillis() + "@@" + dataParts[5] + "@@" + dataParts[6] + "@@" + dataParts[7] + "@@" + dataParts[8];
                map.put(partnerUri, pd);

                Map<String, String> removedPartnersMap = AppPreferences.instance.getJsonMap("removedPartners");
                removedPartnersMap.remove(partnerUri); // Remove from the 'removed' list of partners
                AppPreferences.instance.putJsonMap(removedPartnersMap, "removedPartners");

                AppPreferences.instance.putJsonMap(map, "partnersData");
            } catch (Exception e) {
                Logger2.error("HotelInfoPartnersHistoryActivity", "Exception!", e);
                AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                return;
            }
            // Offline, the switch needs a file in storage ending in .sqlite whose name contains
            // hotel_<id>_<language>, e.g. hotel_p1_en, and a "100" entry in "hotelsLoad". The new
            // timestamp and un-removal are already saved, so a refusal here still moves the
            // partner to the top.
            if (!AppState.isConnectionUsable()) {
                boolean sqliteFound = false;
                final String sqliteSearchKey = "hotel_" + partnerUri + "_" + hotellanguage;
                try {
                    String userHome = AppState.getStoragePath();
                    File userHomeFile = new File(userHome);
                    File[] files = userHomeFile.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            String fName = f.getName();
                            if (fName.endsWith(".sqlite") && fName.contains(sqliteSearchKey)) {
                                sqliteFound = true;
                                break;
                            }
                        }
                    }
                } catch (Exception ig) {
                    Logger2.error("HotelInfoPartnersHistoryActivity", "Exception!", ig);
                }

                if (sqliteFound) {
                    Map<String, String> loadDates = AppPreferences.instance.getJsonMap("hotelsLoad");
                    String ld = loadDates.get(partnerUri);
                    if (ld == null || !ld.equals("100")) {
                        hotelCacheFound = false;
                    }
                } else {
                    hotelCacheFound = false;
                }
                if (!hotelCacheFound) {
                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                    return;
                }
            }
            // Drops the previous partner's container, destination and filters from AppData and
            // resets ads before the new hotel's settings are stored.
            AppData.getInstance().stopAppDataUpdate();
            AppData.getInstance().setContainer(null);
            AppData.getInstance().setDestination(null);
            AppData.getInstance().setListOfAllPossibleFilterMenuItems(null);
            AppData.getInstance().setMapOfNodeFilters(null);
            AppData.getInstance().setMapFilter(null);
            AppData.getInstance().clearAppDataUpdateHandler();
            AdsManager.reset();

            // subscribing to hotel system messages
            AppPreferences.instance.setHotelId(partnerUri);
            // The hotel id is stored before the subscribe worker is enqueued; an enqueue failure
            // is ignored and the switch goes on.
            try {
                FirebaseService.enqueueWorker(SubscribeWorkerHotelSystemMessages.class);
            } catch (Exception e) {
                e.toString();
            }
            AppPreferences.instance.setHotelLanguage(hotellanguage);
            AppPreferences.instance.setHotelPassword(hotelpassword);
            AppPreferences.instance.setHotelName(hotelname);
            AppPreferences.instance.setHotelImage(hotelimage);
            AppPreferences.instance.setHotelCityId(hotelCityId);
            AppData.getInstance().setWasContainerUpdated(false);
            // The container is marked not updated, then refilled off the main thread by
            // AppDataRefreshRunnable, which quits this thread when done.
            HandlerThread thread = new HandlerThread(HotelInfoParentForLoadPartnerActivity.generateRandomId());
            thread.start();
            Handler h = new Handler(thread.getLooper());
            h.post(new AppDataRefreshRunnable(thread));
            FirebaseService.contextStatus.set(1);
            FirebaseService.requestPartnerContextValues();

            AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());

            started = false;
            // Go to hotel info
            Intent intent = new Intent(this, HotelInfoHotelAndCityEnterActivity.class);
            // NEW_TASK with CLEAR_TASK clears the back stack, so back from the hotel screen cannot
            // return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("startGetFullCouchJson", true);
            intent.putExtra("setLastIdToNull", true);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        } else {
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

}
