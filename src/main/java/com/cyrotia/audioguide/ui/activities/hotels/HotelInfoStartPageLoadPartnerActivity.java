/*
 * Lets the user pick a city, search that city's partners by name and confirm loading one, and also
 * handles launches from a web link that carry either a destination and partner id pair or a single
 * unified id. onCreate chooses one of three paths: link pair, unified link id, or loading the city
 * list. Each path starts a background task whose result comes back to onPostExecute, which
 * dispatches on the task tag ("G_P", "R_A", "R_A_2", "scan", "placesRequest"). The destinationId,
 * partnerId and searchState fields carry the user's choices between onViewTextChosen,
 * onClickSearchGlass, the partner card dialog and onBackPressed. When no token or user id is
 * stored, link launches register anonymously first and scan only after that response.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.ui.adapter.CityAdapter;
import app.dialog.AlertDialogBuilder;
import listeners.DialogChoiceListener;
import app.settings.AppPreferences;
import app.state.AppState;
import com.google.gson.Gson;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.PartnerDataHolder;
import com.cyrotia.audioguide.data.hotels.QRData;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolder;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.workers.SubscribeWorkerUserMessages;
import com.cyrotia.mtg.model.hotel.DeviceForm;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import logging.Logger2;

import org.json.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Screen state moves between the city list (searchState 0) and the partner search form for one
 * city (searchState 1); onViewTextChosen receives the chosen city's id as its text argument.
 */
public class HotelInfoStartPageLoadPartnerActivity extends HotelInfoParentForLoadPartnerActivity implements ViewTextCallback {

    /**
     * Raw list whose first element is a header City with GUI view type 1, followed by the cities
     * stored in AppData; other methods cast every element to City.
     */
    public ArrayList cities;
    public CityAdapter cityAdapter;
    public RecyclerView citiesRecyclerView;
    /**
     * Column count for the city grid; it stays 1, so the grid is a single column.
     */
    public int gridSpan = 1;
    public PartnerAdapter partnerAdapter;
    /**
     * PartnerItem list rebuilt as a new ArrayList on each "G_P" response, and cleared by a new
     * search and by going back.
     */
    public ArrayList partners;

    /**
     * Read from the "isFromMenu" extra; when true the toolbar and services list are set up and the
     * back arrow and blue gap are hidden.
     */
    public boolean fromMenu = false;
    /**
     * Set only by onViewTextChosen and reset to null by onBackPressed; both the partner search
     * request and the load-city link use it.
     */
    public String destinationId;
    /**
     * Set from the tapped partner card just before the load dialog opens; it is also the fallback
     * pair, together with destinationId, for the "R_A" response.
     */
    public String partnerId;

    /**
     * 0 while the city list is shown, 1 once a city is chosen and the search form is visible;
     * onBackPressed uses it to decide what back undoes.
     */
    public int searchState;
    public EditText partnerNameEditText;
    public ImageView searchGlassView;
    public LinearLayout searchFormLayout;
    public LinearLayout notFoundLayout;
    public TextView linkLoadCityTextView;

    /**
     * Link ids read from the intent extras; they stay null when the screen is not opened from a
     * web link.
     */
    public String unifiedIdFromLink;
    public String destinationIdFromLink;
    public String partnerIdFromLink;

    /**
     * Time of the last accepted country header tap from SystemClock.elapsedRealtime; 0 means no
     * tap yet, so the first tap is never debounced.
     */
    public long lastClickTime = 0L;

    @SuppressLint("LongLogTag")
    @Override
    public void onCreate (Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // Inherited flags are set right after super.onCreate and before any view or task work
        // reads them.
        this.hasPendingUpdate = false;
        this.isHomeScreen = false;
        this.isCancellable = false;

        // Without extras the link ids stay null and fromMenu stays false, which leads to the city
        // list path below.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromMenu = extras.getBoolean("isFromMenu", false);
            destinationIdFromLink = extras.getString("destinationIdFromWebLink", null);
            partnerIdFromLink = extras.getString("partnerIdFromWebLink", null);
            unifiedIdFromLink = extras.getString("unifiedIdFromWebLink", null);
        }

        setContentView(R.layout.activity_hotel_info_load_partner);

        searchFormLayout = findViewById(R.id.searchFormLL);
        searchGlassView = findViewById(R.id.searchGlass);
        notFoundLayout = findViewById(R.id.notFoundPartnerLL);
        linkLoadCityTextView = findViewById(R.id.linkLoadCityTV);
        final LinearLayout backArrowLayout = findViewById(R.id.backArrowLL);
        final ImageView blueGapView = findViewById(R.id.blue_gap_IV);

        // A link launch opens straight into a partner, so there is no earlier screen for the back
        // arrow to return to.
        if ((destinationIdFromLink != null && partnerIdFromLink != null) || (unifiedIdFromLink != null)) {
            backArrowLayout.setVisibility(View.GONE);
        }
        // The link, not-found message and search form all start hidden; onViewTextChosen and the
        // "G_P" response reveal them later.
        linkLoadCityTextView.setVisibility(View.GONE);
        notFoundLayout.setVisibility(View.GONE);
        searchFormLayout.setVisibility(View.GONE);
        partnerNameEditText = findViewById(R.id.partnerNameET);
        // Only swaps the magnifier icon, blue for any text and grey for empty text; typing alone
        // never starts a search.
        partnerNameEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (partnerNameEditText.getText().length() > 0) {
                    searchGlassView.setImageResource(R.drawable.search_blue);
                }
                else {
                    searchGlassView.setImageResource(R.drawable.search_grey);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Returns true only for the keyboard search action, so other editor actions keep their
        // default handling.
        partnerNameEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    // Hiding the keyboard can fail without stopping the search; the failure is
                    // logged and the search still runs below.
                    try {
                        partnerNameEditText.clearFocus();
                        InputMethodManager imm = (InputMethodManager)HotelInfoStartPageLoadPartnerActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(partnerNameEditText.getWindowToken(), 0);
                    }
                    catch (Exception e){
                        Logger2.error("HotelInfoStartPageLoadPartnerActivity", "Exception!!!", e);
                    }
                    // Runs the same search as tapping the magnifier; onClickSearchGlass does not
                    // read its view argument, so null is accepted.
                    onClickSearchGlass(null);
                    handled = true;
                }
                return handled;
            }

        });

        View supportLayout = findViewById(R.id.support_layout);

        if (fromMenu) {
            String toolbarTitle = getString(R.string.find_partner);

            // A null bundle means a fresh start, so the fragment is added; after recreation the
            // retained fragment is looked up by its "777" tag instead, so a second copy is not
            // added.
            if (savedInstanceState == null) {
                File cacheFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");

                /*Show the services list only if it is cached or can be downloaded*/
                    if (cacheFile.exists() && cacheFile.length() != 0L || AppState.isConnectionUsable()) {

                        serviceListFragment = new ServicesListFragment();
                        serviceListFragment.activity = this;
                        // Retaining the instance keeps the same fragment across configuration
                        // changes, which is what lets the else branch find it again by tag.
                        serviceListFragment.setRetainInstance(true);
                        serviceListFragment.cacheFile = cacheFile;

                        FragmentManager fragmentManager = this.getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.serviceListContainer, serviceListFragment, "777");
                        fragmentTransaction.commit();
                } else {
                    // With no usable cache and no connection, the fragment is not added and
                    // isCallEnabled is cleared.
                    isCallEnabled = false;
                }
            } else {
                try {
                    // If no fragment carries the tag, assigning its activity throws; that is only
                    // logged and serviceListFragment is left null, which onBackPressed checks.
                    serviceListFragment = (ServicesListFragment)getSupportFragmentManager().findFragmentByTag("777");
                    // The restored fragment still points at the previous activity instance, so its
                    // activity is re-pointed here.
                    serviceListFragment.activity = this;
                } catch (Exception e) {
                    Logger2.error("HotelInfoStartPageLoadPartnerActivity", "Exception!!!", e);
                }
            }

            setupToolbar(toolbarTitle);
            backArrowLayout.setVisibility(View.GONE);
            blueGapView.setVisibility(View.GONE);
        }
        else {
            // Outside the menu entry the support section is hidden.
            supportLayout.setVisibility(View.GONE);
        }

        // Each start begins in the city-list state.
        searchState = 0;

        citiesRecyclerView = findViewById(R.id.startPageCitiesRecyclerView);
        citiesRecyclerView.setNestedScrollingEnabled(false);
        citiesRecyclerView.setFocusable(false);
        citiesRecyclerView.setVisibility(View.VISIBLE);
        gridSpan = 1;

        // All three launch paths need the network; offline only a toast is shown, the spinner
        // stays hidden and no list is loaded.
        if (AppState.isConnectionUsable()) {
            final RelativeLayout spinnerLayout = findViewById(R.id.spinnerRL);
            if (spinnerLayout != null) {
                spinnerLayout.setVisibility(View.VISIBLE);
            }

            if (destinationIdFromLink != null && partnerIdFromLink != null) {

                if(HotelInfoPreferences.getToken().isEmpty() || HotelInfoPreferences.getUserId().isEmpty()){
                    String deviceId = AppState.getDeviceId();
                    if (deviceId != null){
                        // The pair travels as one "destination|partner" string; the "R_A" handler
                        // splits it on the bar, for example "d1|p1" becomes d1 and p1.
                        String concatId = destinationIdFromLink + "|" + partnerIdFromLink;
                        startTask(new AnonymousRegisterTask(), new Object[] {new DeviceForm(deviceId), concatId}, "R_A");
                    } else {
                        showToast(getString(R.string.something_went_wrong));
                    }
                } else {
                    // Already registered, so the scan starts at once without the registration
                    // round trip.
                    scanQrWithExtra(destinationIdFromLink, partnerIdFromLink);
                }
            } else if (unifiedIdFromLink != null) {
                if(HotelInfoPreferences.getToken().isEmpty() || HotelInfoPreferences.getUserId().isEmpty()){
                    String deviceId = AppState.getDeviceId();
                    if (deviceId != null){
                        // Same registration as the pair path, but tagged "R_A_2" so the response
                        // is handled as a single unified id.
                        startTask(new AnonymousRegisterTask(), new Object[] {new DeviceForm(deviceId), unifiedIdFromLink}, "R_A_2");
                    } else {
                        showToast(getString(R.string.something_went_wrong));
                    }
                } else {
                    scanQr(unifiedIdFromLink);
                }
            } else {
                // Builds the cities request from the keys of the stored "scannedCities" map, for
                // example keys a and b give {"withDestinationIds": ["a","b"], "getActive":"true"};
                // an empty map gives an empty array.
                final HashMap availCitySet = (HashMap) AppPreferences.instance.getJsonMap("scannedCities");
                StringBuilder citiesJson = new StringBuilder("{\"withDestinationIds\": [");
                int nc = 0;
                for (String cityId : (Set<String>) availCitySet.keySet()) {
                    // The counter puts a comma before every id except the first, so the array has
                    // no leading or trailing comma.
                    if (nc > 0) {
                        citiesJson.append(",");
                    }
                    citiesJson.append("\"").append(cityId).append("\"");
                    ++nc;
                }
                citiesJson.append("], \"getActive\":\"true\"}");

                startTaskSafe(new CitiesLoadTask(), citiesJson.toString(), "placesRequest");
            }
        } else {
            showToast(getString(R.string.network_unavailable));
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onPostExecute(ResponseHolder<Object> result, String taskTag) {
        ResponseHolder holder = (ResponseHolder) result;
        if (holder == null) {
            AppData.getInstance().setSkipAskingAfterScan(false);
            AGActionBarActivity.showToast(getString(R.string.wrong_response));
            return;
        }
        if (holder.getResponseCode() != null) {
            AppData.getInstance().setSkipAskingAfterScan(false);
            // Any non-null response code is treated as a failure, and the code is appended to the
            // toast.
            AGActionBarActivity.showToast(getString(R.string.wrong_response) + ", " + holder.getResponseCode());
            return;
        }
        if (holder.getResponse() == null) {
            AppData.getInstance().setSkipAskingAfterScan(false);
            AGActionBarActivity.showToast(getString(R.string.wrong_response));
            return;
        }

        switch (taskTag) {
            case "G_P": {
                PartnerDataHolder[] foundPartners = (PartnerDataHolder[]) holder.getResponse();
                // The old results are cleared and the adapter is notified before the new ones are
                // read, so stale cards vanish even when the new result is empty.
                if (partners != null) {
                    partners.clear();
                }
                if (partnerAdapter != null) {
                    partnerAdapter.notifyDataSetChanged();
                }
                linkLoadCityTextView.setVisibility(View.VISIBLE);
                boolean partnersShown = false;
                // Only the first element is checked for null; a later null element throws inside
                // the per-item try and is skipped while the rest are still added.
                if (foundPartners != null && foundPartners.length > 0 && foundPartners[0] != null) {
                    try {
                        notFoundLayout.setVisibility(View.GONE);
                        partners = new ArrayList<>();
                        for (PartnerDataHolder partnerData : foundPartners) {
                            try {
                                PartnerItem item = new PartnerItem();
                                item.id = partnerData.getId();
                                item.title = partnerData.getTitle();
                                item.imageUrl = partnerData.getImageUrl();
                                partners.add(item);
                            } catch (Exception e) {
                                Logger2.error("HotelInfoStartPageLoadPartnerActivity", "Exception!", e);
                            }
                        }
                        // The load-city link is hidden only once partners are displayed; when
                        // nothing is found it stays visible next to the not-found message.
                        linkLoadCityTextView.setVisibility(View.GONE);
                        // A new adapter is built for each result, and its constructor computes the
                        // card size from the current screen width.
                        partnerAdapter = new PartnerAdapter(this, partners);
                        LinearLayoutManager manager = new GridLayoutManager(this, 1);
                        manager.setSmoothScrollbarEnabled(false);
                        RecyclerView partnersRecyclerView = findViewById(R.id.recyclerView);
                        partnersRecyclerView.setNestedScrollingEnabled(false);
                        partnersRecyclerView.setLayoutManager(manager);
                        partnersRecyclerView.setAdapter(partnerAdapter);
                        partnersShown = true;
                    } catch (Exception e) {
                        Logger2.error("HotelInfoStartPageLoadPartnerActivity", "Exception!", e);
                    }
                }
                // Covers both an empty result and a failure while building the list.
                if (!partnersShown) {
                    notFoundLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            case "R_A": {
                // Storing the token and user id first lets later link launches skip registration,
                // since onCreate checks both.
                HotelInfoPreferences.storeToken(((TokenHolder) holder.getResponse()).getToken());
                HotelInfoPreferences.storeUserId(((TokenHolder) holder.getResponse()).getUserId());
                try {
                    FirebaseService.enqueueWorker(SubscribeWorkerUserMessages.class);
                } catch (Exception e) {
                    e.toString();
                }
                String auxiliaryData = ((TokenHolder) holder.getResponse()).getAuxiliaryData();
                try {
                    if (auxiliaryData != null) {
                        // "destinationId|partnerId"
                        String[] ids = auxiliaryData.split("\\|");
                        scanQrWithExtra(ids[0], ids[1]);
                    } else {
                        scanQrWithExtra(destinationId, partnerId);
                    }
                } catch (Exception e) {
                    Logger2.error("HotelInfoStartPageLoadPartnerActivity", "Exception!!! ", e);
                    scanQrWithExtra(destinationId, partnerId);
                }
                break;
            }
            case "scan": {
                QRResponseDataHolder scanResponse = (QRResponseDataHolder) holder.getResponse();
                String hotelDestinationId = scanResponse.getHotelDestinationId();
                // A missing or empty destination is replaced by the fixed id in both the response
                // and the local copy, so the comparisons below and applyQrResponse see the same
                // value.
                if (hotelDestinationId == null || hotelDestinationId.isEmpty()) {
                    scanResponse.setHotelDestinationId("6013cb190c0ab3a3829adfdc");
                    hotelDestinationId = "6013cb190c0ab3a3829adfdc";
                }
                String currentDestinationId = AppPreferences.instance.getDestinationId();
                // The city-change check runs only when no re-scan is already under way, a current
                // destination is stored, and it differs from the partner's destination; otherwise
                // the response is applied directly.
                if (!AppData.getInstance().isSkipAskingAfterScan() && currentDestinationId != null && !currentDestinationId.isEmpty()
                        && !hotelDestinationId.equals(currentDestinationId)) {
                    // Both destinations are regular ones: let the user confirm the city change
                    if (!currentDestinationId.equals("6013cb190c0ab3a3829adfdc")
                            && !hotelDestinationId.equals("6013cb190c0ab3a3829adfdc")) {
                        String destinationName = scanResponse.getDestinationName();
                        // Yes applies the scanned response through QrDataClickListener; no passes
                        // the current destination and the response to DialogChoiceListener. The
                        // dialog cannot be dismissed by tapping outside, so one of the two is
                        // chosen.
                        Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, "",
                                getString(R.string.change_city_dialog_text,
                                        destinationName != null ? " " + getString(R.string.to) + " " + destinationName : ""),
                                getString(R.string.answer_yes),
                                getString(R.string.answer_no),
                                new QrDataClickListener(this, scanResponse),
                                new DialogChoiceListener(this, currentDestinationId, scanResponse, 1),
                                R.layout.alert_dialog_3);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        return;
                    }
                    // The scanned partner has the fallback destination: repeat the scan for the current one
                    if (!currentDestinationId.equals("6013cb190c0ab3a3829adfdc")) {
                        // The flag is set before re-running the scan so that the second "scan"
                        // response skips this comparison and reaches applyQrResponse instead of
                        // looping.
                        QRData data = new QRData(currentDestinationId, scanResponse.hotelId);
                        AppData.getInstance().setSkipAskingAfterScan(true);
                        startTask(new QrValidateTask(), data, "scan");
                        return;
                    }
                }
                // Reached when the destinations match, no destination is stored, a re-scan has
                // just returned, or the current destination is itself the fixed id.
                AppData.getInstance().setSkipAskingAfterScan(false);
                applyQrResponse(scanResponse);
                return;
            }
            case "R_A_2": {
                HotelInfoPreferences.storeToken(((TokenHolder) holder.getResponse()).getToken());
                HotelInfoPreferences.storeUserId(((TokenHolder) holder.getResponse()).getUserId());
                try {
                    FirebaseService.enqueueWorker(SubscribeWorkerUserMessages.class);
                } catch (Exception e) {
                    e.toString();
                }
                String auxiliaryData = ((TokenHolder) holder.getResponse()).getAuxiliaryData();
                try {
                    // The returned auxiliary data is used as the unified id when present;
                    // otherwise, or if scanning throws, the id from the link is used.
                    scanQr(auxiliaryData == null ? unifiedIdFromLink : auxiliaryData);
                } catch (Exception e) {
                    Logger2.error("HotelInfoStartPageLoadPartnerActivity", "Exception!!! ", e);
                    scanQr(unifiedIdFromLink);
                }
                break;
            }
            case "placesRequest": {
                final RelativeLayout spinnerLayout = findViewById(R.id.spinnerRL);
                if (spinnerLayout != null) {
                    spinnerLayout.setVisibility(View.GONE);
                }
                // The container is stamped with the current language and stored in AppData, and
                // the list below is then read back from AppData rather than from the response.
                CitiesContainer citiesContainer = (CitiesContainer) holder.getResponse();
                citiesContainer.setLanguage(AppPreferences.instance.getCurrentLanguage());
                AppData.getInstance().setCitiesInfo(citiesContainer);
                HashMap countryCities = new HashMap<>();
                for (City city : AppData.getInstance().getCitiesInfo()) {
                    String countryId = city.getCountryId();
                    Set cityNames;
                    if (countryCities.containsKey(countryId)) {
                        cityNames = (Set) countryCities.get(countryId);
                        if (cityNames == null) {
                            continue;
                        }
                        cityNames.add(city.getName());
                    } else {
                        cityNames = new HashSet<>();
                        cityNames.add(city.getName());
                    }
                    countryCities.put(city.getCountryId(), cityNames);
                }
                // The header item occupies index 0, so every city sits one position after its
                // index in AppData.
                cities = new ArrayList<>();
                City headerItem = new City();
                headerItem.setGuiViewType(1);
                cities.add(headerItem);
                cities.addAll(AppData.getInstance().getCitiesInfo());
                cityAdapter = new CityAdapter(this, cities, fromMenu);
                LinearLayoutManager manager = new GridLayoutManager(this, gridSpan);
                manager.setSmoothScrollbarEnabled(false);
                citiesRecyclerView.setLayoutManager(manager);
                // requireNonNull throws if the list has no item animator; change animations are
                // switched off so notifyItemChanged from expandOrCollapseCountry redraws a row
                // without a crossfade.
                RecyclerView.ItemAnimator itemAnimator = citiesRecyclerView.getItemAnimator();
                Objects.requireNonNull(itemAnimator);
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                citiesRecyclerView.setAdapter(cityAdapter);
                citiesRecyclerView.setVisibility(View.VISIBLE);
                break;
            }
            default:
                return;
        }
        // Reached after "G_P", "R_A", "R_A_2" and "placesRequest", so the skip-asking flag is
        // cleared after each of them.
        AppData.getInstance().setSkipAskingAfterScan(false);
    }

    /**
     * Click handler that does nothing.
     */
    public void noAction (View v1){}

    /**
     * Relies on destinationId having been set by onViewTextChosen. From the menu, choosing the
     * current destination goes home; otherwise the multi-city screen opens with the city id under
     * the "cityId" extra.
     */
    public void onClickLoadCity(View view) {
        if (AppState.isConnectionUsable()) {
            if (fromMenu && destinationId.equals(AppPreferences.instance.getDestinationId())){
                if (fromMenu && destinationId.equals(AppPreferences.instance.getDestinationId())) {
                    goHome(null);
                }
            }
            else {
                final Intent tsi = new Intent(this, HotelInfoStartPageLoadMultiCityActivity.class);
                final Bundle b1 = new Bundle();
                b1.putString("cityId", this.destinationId);
                tsi.putExtras(b1);
                startActivity(tsi);
            }
        } else {
            AGActionBarActivity.showToast(getString(R.string.network_unavailable));
        }
    }

    @SuppressLint("LongLogTag")
    public void onClickSearchGlass(View view) {

        if(partners != null) {
            partners.clear();
        }
        if(partnerAdapter != null) {
            partnerAdapter.notifyDataSetChanged();
        }

        if(notFoundLayout != null) {
            notFoundLayout.setVisibility(View.GONE);
        }

        if(linkLoadCityTextView != null) {
            linkLoadCityTextView.setVisibility(View.VISIBLE);
        }

        if (AppState.isConnectionUsable()) {
            try {
                String partnerName = partnerNameEditText.getText().toString().trim();

                int n = partnerName.length();

                // Names shorter than 4 characters after trimming never reach the server: "  ab "
                // trims to length 2 and shows a toast, while an empty field returns silently.
                if ((n > 0) && (n < 4)) {
                    AGActionBarActivity.showToast(getString(R.string.word_too_small));
                    return;
                }
                else if (n < 4) {
                    return;
                }

                try {
                    String jsonStoreReq = "{\"destinationId\":\"" + destinationId + "\"";
                    // JSONObject.quote adds the surrounding quotes and escapes quotes and
                    // backslashes, so a name such as Joe's "Inn" keeps the request valid JSON.
                    jsonStoreReq += "," + "\"partnerName\":" + JSONObject.quote(partnerName);
                    jsonStoreReq += "," + "\"language\":\"" + AppPreferences.instance.getCurrentLanguage() + "\"}";

                    // The result returns to onPostExecute under the "G_P" tag.
                    startTaskSafe(new PartnerSearchTask(), jsonStoreReq, "G_P");
                }
                catch(Exception e){
                    AGActionBarActivity.showToast(getString(R.string.no_response));
                }
            }
            catch (Exception e) {
                Logger2.error("HotelInfoStartPageLoadPartnerActivity", "Exception!!!", e);
            }
        } else {
            AGActionBarActivity.showToast(getString(R.string.network_unavailable));
        }
    }

    @Override
    public void onViewTextChosen (View v1, String displayText){
        for (final Object o1 : this.cities) {
            final City city = (City)o1;
            if (city.getId() != null && city.getId().equals(displayText)) {
                linkLoadCityTextView.setVisibility(View.VISIBLE);
                String linkText = String.format(getString(R.string.download_no_partner), city.getName());
                linkLoadCityTextView.setText(linkText);
                // From the menu, the link is hidden for the city that is already the current
                // destination, because that city needs no download.
                if(fromMenu && displayText.equals(AppPreferences.instance.getDestinationId())){
                    linkLoadCityTextView.setVisibility(View.GONE);
                }
                citiesRecyclerView.setVisibility(View.GONE);
                searchFormLayout.setVisibility(View.VISIBLE);
                searchState = 1;
                destinationId = displayText;
                partnerId = null;
                break;
            }
        }
    }

    /**
     * Toggles the expanded flag of every city in the tapped country and refreshes only those rows.
     * Taps within 1000 ms of the last accepted one are ignored, and the view's tag must hold the
     * country code.
     */
    public void expandOrCollapseCountry (final View v){
        if (v == null) {
            return;
        }
        if (lastClickTime != 0L && (SystemClock.elapsedRealtime() - lastClickTime) < 1000L) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        final String countryCode = (String)v.getTag();
        if (countryCode == null) {
            return;
        }
        boolean catched = false;
        // The scan stops at the first non-matching city after a match, so it expects a country's
        // cities to be contiguous; for [header, A, A, B, A] and tag A, indexes 1 and 2 toggle but
        // 4 does not.
        for (int i = 0; i < cities.size(); i++) {
            final City city = (City)this.cities.get(i);
            if (city.getCountryId() != null && city.getCountryId().equals(countryCode)) {
                if (city.isExpanded()) {
                    city.setExpanded(false);
                } else {
                    city.setExpanded(true);
                }
                cityAdapter.notifyItemChanged(i);
                catched = true;
            }
            else {
                if (catched) {
                    break;
                }
            }
        }
    }

    public void onClickBack (final View v){
        onBackPressed();
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onBackPressed(){

        FrameLayout serviceListLayout = findViewById(R.id.serviceListContainer);

        if (this.serviceListFragment != null && this.serviceListFragment.getView() != null && this.serviceListFragment.getView().getVisibility() == View.VISIBLE
                && serviceListLayout != null) {
            hideServiceList();
        }
        else if (searchState == 1){
            // Restores the city-list state in full: results, query text, messages and the chosen
            // ids are cleared so the next city starts from scratch.
            citiesRecyclerView.setVisibility(View.VISIBLE);
            searchFormLayout.setVisibility(View.GONE);
            if (partners != null) {
                partners.clear();
            }
            if(partnerAdapter != null) {
                partnerAdapter.notifyDataSetChanged();
            }
            if(partnerNameEditText != null) {
                partnerNameEditText.setText("");
            }
            notFoundLayout.setVisibility(View.GONE);
            linkLoadCityTextView.setVisibility(View.GONE);
            destinationId = null;
            partnerId = null;
            searchState = 0;
        }
        else {
            super.onBackPressed();
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends the request JSON to the cities endpoint, with the current language as the last path
     * segment. The response is written to placesCache.json under the AppData.CITIES_MONITOR lock,
     * and the result is returned to onPostExecute whether or not the write succeeds.
     */
    public static final class CitiesLoadTask extends AGAsyncTask {
        @SuppressLint("LongLogTag")
        @Override
        public final Object doInBackground(final Object[] params2) {
            final Object result2 = HttpRequestHelper.sendHttpRequestForCities("https://tours-api.example/rest/datapub/mobdestinations/" + AppPreferences.instance.getCurrentLanguage(), (String)params2[0]);
            if (result2 != null) {
                final ResponseHolder<CitiesContainer> rh = (ResponseHolder<CitiesContainer>)result2;
                final CitiesContainer citiesContainer = rh.getResponse();
                synchronized (AppData.CITIES_MONITOR) {
                    Gson gson = new Gson();
                    String json = gson.toJson(citiesContainer);
                    String filePath = AppState.getStoragePath() + File.separator + "placesCache.json";
                    File cacheFile = new File(filePath);
                    try {
                        BufferedWriter bw1 = new BufferedWriter(new FileWriter(cacheFile));
                        bw1.write(json);
                        bw1.close();
                    } catch (IOException ex) {
                    }
                }
            }
            return result2;
        }
    }

    /**
     * Posts the search JSON and expects an array of PartnerDataHolder, which the "G_P" case casts
     * back from the response.
     */
    public static final class PartnerSearchTask extends AGAsyncTask {
        @SuppressLint("LongLogTag")
        @Override
        public final Object doInBackground(final Object[] params2) {
            final Object result2 = HttpRequestHelper.sendHttpRequest("https://tours-api.example/rest/datapub/searchpartners", params2[0], PartnerDataHolder[].class, true);
            return result2;
        }
    }

    /**
     * Plain holder for one partner card, filled field by field from a PartnerDataHolder in the
     * "G_P" case.
     */
    public static final class PartnerItem{
        public String id;
        public String title;
        public String imageUrl;

        public PartnerItem(){
        }

    }

    /**
     * Shows partners as single-column cards whose size depends on screen width and
     * bottomBarLayoutMode; tapping a card asks the user to confirm loading that partner.
     */
    public final class PartnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * One timestamp shared by every card in this adapter, so a tap on any card blocks taps on
         * all cards for 2 seconds.
         */
        public long lastItemClickTime;

        public final List<PartnerItem> partners;

        public final DisplayMetrics displayMetrics;
        public final float cardHeight;

        public final class PartnerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public CardView card;
            public ImageView image;
            public TextView title;

            public PartnerItem partner;

            public PartnerViewHolder(final View view1) {

                super(view1);

                this.card = view1.findViewById(R.id.partnerCV);
                this.image = view1.findViewById(R.id.image);
                this.title = view1.findViewById(R.id.title);

                // Every card gets the height computed once in the constructor, and the title strip
                // gets cardHeight / 3.2 of it.
                card.getLayoutParams().height = (int)cardHeight;
                title.getLayoutParams().height = (int)(cardHeight / 3.20f);

                card.setOnClickListener(this);
            }

            @Override
            public void onClick(View v1)
            {
                // Uses wall-clock milliseconds for a 2000 ms debounce; the timestamp is updated
                // before the connection check, so an offline tap also starts the wait.
                long now = System.currentTimeMillis();
                if ((now - lastItemClickTime) < 2000) {
                    return;
                }
                lastItemClickTime = now;

                if (AppState.isConnectionUsable()) {
                    HotelInfoStartPageLoadPartnerActivity activity = HotelInfoStartPageLoadPartnerActivity.this;
                    // The chained assignment stores the partner id on the activity and keeps a
                    // local copy for the dialog listener.
                    String selectedPartnerId = activity.partnerId = this.partner.id;
                    String title = this.partner.title;
                    String selectedDestinationId = activity.destinationId;
                    if (AppState.isConnectionUsable()) {
                        // Yes hands the destination and partner ids to LoadPartnerClickListener;
                        // no closes the dialog without action.
                        Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(activity, null,
                                activity.getString(R.string.coop_partners_you_want_load, title),
                                activity.getString(R.string.answer_yes),
                                activity.getString(R.string.answer_no),
                                new LoadPartnerClickListener(activity, selectedDestinationId, selectedPartnerId),
                                new NoOpClickListener(),
                                R.layout.alert_dialog_3);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                    else {
                        AGActionBarActivity.showToast(activity.getString(R.string.network_unavailable));
                    }
                }
                else {
                    AGActionBarActivity.showToast(getString(R.string.network_unavailable));
                }
            }
        }

        public PartnerAdapter(final Activity activity, final List<PartnerItem> partnerInfoList) {
            partners = partnerInfoList;

            this.displayMetrics = activity.getResources().getDisplayMetrics();
            // Width is converted to dp, side margins of 36, 56 or 68 dp are subtracted by mode and
            // the result is converted back to px. At 1080 px and density 3 in mode 0: 360 dp, (360
            // - 36) * 3 = 972 px, height 972 * 0.667 ≈ 648 px.
            float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
            float cardWidth = (screenWidthDp - 36) * displayMetrics.density;
            if (bottomBarLayoutMode == 2) {
                cardWidth = (screenWidthDp - 68) * displayMetrics.density;
            } else if (bottomBarLayoutMode == 1) {
                cardWidth = (screenWidthDp - 56) * displayMetrics.density;
            }
            this.cardHeight = cardWidth * 0.667f;
        }

        @SuppressLint("LongLogTag")
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder1, final int i1) {
            // Binds one card: the bottom margin by mode, the image, and a title whose text size
            // depends on mode and length. Any exception is logged and leaves the card partly
            // bound.
            PartnerViewHolder holder = (PartnerViewHolder)holder1;
            try {
                holder.partner = partners.get(i1);
                float titleTextSize = 18;
                float imageBottomMargin = 18;

                if (bottomBarLayoutMode == 1) {
                    imageBottomMargin = 28;
                }
                if (bottomBarLayoutMode == 2) {
                    imageBottomMargin = 34;
                }

                ViewGroup.LayoutParams lp = holder.card.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) lp).bottomMargin = (int)(imageBottomMargin * this.displayMetrics.density);
                    holder.card.requestLayout();
                }

                // The previous image is cleared first so that a recycled card does not keep its
                // old picture when no drawable is returned.
                holder.image.setImageResource(0);
                holder.image.setImageDrawable(null);
                holder.image.setImageURI(null);

                final Drawable pictureField = AppData.getInstance().getImageByName(holder.partner.imageUrl, holder.image);
                if (pictureField != null) {
                    holder.image.setImageDrawable(pictureField);
                }

                String partnerTitle = holder.partner.title;
                holder.title.setText(partnerTitle);
                // Title sizes: 18, or 14 above 22 characters in the default mode; 40, or 36 above
                // 30, in mode 2; 34, or 28 above 26, in mode 1. A 25-character title gives 14 in
                // the default mode and 34 in mode 1.
                if (partnerTitle.length() > 22) {
                    titleTextSize = 14;
                }
                if (bottomBarLayoutMode == 2) {
                    titleTextSize = 40;
                    if (partnerTitle.length() > 30) {
                        titleTextSize = 36;
                    }
                } else if (bottomBarLayoutMode == 1) {
                    titleTextSize = 34;
                    if (partnerTitle.length() > 26) {
                        titleTextSize = 28;
                    }
                }

                holder.title.setTextSize(titleTextSize);
            }
            catch (Exception e) {
                Logger2.error("HotelInfoStartPageLoadPartnerActivity", "Exception!!!", e);
            }
        }

        @Override
        public int getItemViewType(final int position) {
            // There is only one view type; requireNonNull makes a null list entry throw here.
            final PartnerItem partner = partners.get(position);
            Objects.requireNonNull(partner);
            return 0;
        }

        @Override
        public int getItemCount() {
            return partners.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup p1, final int viewType) {
            // Inflated against the parent for its layout params but not attached, since
            // RecyclerView attaches the view itself.
            final View partnerCardView = LayoutInflater.from(p1.getContext()).inflate(R.layout.grid_item_load_partner, p1, false);
            return new PartnerViewHolder(partnerCardView);
        }
    }
}
