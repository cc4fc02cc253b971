/*
 * Converts an amount between currencies using a rate table keyed by currency code. onCreate first
 * takes the rates, region-to-currency map, default target, source and time from a node's link
 * parameters when a nodeId extra is present, otherwise from intent extras. Cached services JSON
 * with a currencyconverter entry then overrides these values. The chosen source and target codes
 * are kept in AppData. The spinners, amount field and swap button each update them and call
 * updateResult, which converts through convert. As on the other screens, a services-list fragment
 * is attached or recovered under a fixed tag.
 */
package com.cyrotia.audioguide.ui.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.settings.AppPreferences;
import app.state.AppState;

import com.google.gson.internal.LinkedTreeMap;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.hotels.ServiceData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.mtg.model.hotel.Node;

import java.io.File;
import java.io.FileInputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrencyConverterActivity extends AGActionBarActivity {

    public Spinner fromSpinner;
    public Spinner toSpinner;
    public EditText amountField;
    public TextView resultView;
    public TextView sourceView;
    public ImageView swapButton;
    public ArrayAdapter<String> fromAdapter;
    public ArrayAdapter<String> toAdapter;

    /**
     * Each inner map holds a "rate" string and optionally a "title". onCreate replaces the whole
     * table; if no source supplies one, this empty default leaves both spinners empty.
     */
    public Map<String, Map<String, String>> rates = new HashMap<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isInitialized = isPaused = false;
        setContentView(R.layout.currency_converter);

        fromSpinner = (Spinner) findViewById(R.id.currencyFrom);
        toSpinner = (Spinner) findViewById(R.id.currencyTo);
        amountField = (EditText) findViewById(R.id.amount);
        resultView = (TextView) findViewById(R.id.result);
        sourceView = (TextView) findViewById(R.id.source);
        swapButton = (ImageView) findViewById(R.id.changePaces);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // From here on, currentLanguage holds the node id passed in the extras, and onDestroy
            // uses it in the same way.
            currentLanguage = bundle.getString("nodeId", null);
        }

        setupToolbar(getResources().getString(R.string.currency_converter_title));

        if (savedInstanceState == null) {
            File file = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            if (!file.exists() || file.length() == 0) {
                if (!AppState.isConnectionUsable()) {
                    isCallEnabled = false;
                } else {
                    serviceListFragment = new ServicesListFragment();
                    serviceListFragment.activity = this;
                    serviceListFragment.setRetainInstance(true);
                    serviceListFragment.cacheFile = file;
                    FragmentManager fm = getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.serviceListContainer, serviceListFragment, "777");
                    ft.commit();
                }
            } else {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = file;
                FragmentManager fm = getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.serviceListContainer, serviceListFragment, "777");
                ft.commit();
            }
        } else {
            try {
                serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception ignored) {
            }
        }

        Map<String, String> currencyRegions = null;
        String defaultCurrencyTo = null;
        String source = null;
        String time = null;

        // Parameters come from the node's link. A missing node or missing params calls
        // onBackPressed, but onCreate keeps running with the null values.
        if (currentLanguage != null) {
            Node node = AppData.getInstance().getNodeById(currentLanguage);
            if (node != null && node.getLink() != null && node.getLink().getParams() != null) {
                Map<String, Object> params = node.getLink().getParams();
                source = (String)params.get("source");
                defaultCurrencyTo = (String)params.get("defaultCurrencyTo");
                currencyRegions = (Map<String, String>)params.get("currencyRegions");
                rates = (Map<String, Map<String, String>>)params.get("currencies");
                time = (String)params.get("time");
            } else {
                onBackPressed();
            }
        } else if (bundle != null) {
            source = bundle.getString("source");
            defaultCurrencyTo = bundle.getString("defaultCurrencyTo");
            time = bundle.getString("time");
            currencyRegions = (Map<String,String>)bundle.getSerializable("currencyRegions");
            rates = (Map<String,Map<String,String>>)bundle.getSerializable("currencies");
        }

        // the cached services data, when present, overrides the values above
        try {
            File file = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            // A missing or unparsable cache throws here, and the values gathered above are kept.
            FileInputStream inputStream = new FileInputStream(file);
            ResourceProvider resourceProvider = ResourceProvider.getInstance();
            ServiceData []serviceDataList = resourceProvider.parseJson(inputStream, ServiceData[].class);
            for (ServiceData serviceData : serviceDataList) {
                // Only the first entry with this slug is used; the break stops the search.
                if (serviceData.getSlug().equals("currencyconverter")) {
                    Map<String, Object> data = serviceData.getData();
                    Map<String, Map<String, String>> cachedRates = (LinkedTreeMap<String, Map<String, String>>) data.get("currencies");
                    // Rates are replaced only by a non-empty table, while regions and source are
                    // overwritten even when the cache lacks them.
                    if (cachedRates != null && !cachedRates.isEmpty()) {
                        rates = cachedRates;
                    }
                    currencyRegions = (LinkedTreeMap<String, String>) data.get("currencyRegions");
                    Map<String, String> mapCityToCurrency = (Map<String, String>) data.get("cityCurrencies");
                    source = (String)data.get("source");
                    try {
                        time = (String)data.get("time");
                        // baseCurrency becomes the default target unless cityCurrencies maps the
                        // current destination to a code; e.g. destination "x" with {"x": "GBP"}
                        // gives GBP. If cityCurrencies is absent, the lookup throws, and the inner
                        // catch keeps baseCurrency.
                        defaultCurrencyTo = (String) data.get("baseCurrency");
                        String destinationId = AppPreferences.instance.getDestinationIdOrNull();
                        if (destinationId != null && mapCityToCurrency.get(destinationId) != null) {
                            defaultCurrencyTo = mapCityToCurrency.get(destinationId);
                        }
                    } catch (Exception ignored) {}
                    break;
                }
            }
        } catch (Exception ignored) {}

         // codes and currencies are parallel lists, so spinner position i maps back to
         // codes.get(i). Labels read like "Euro (EUR)", or just the code when there is no title.
         final List<String> codes = new ArrayList<>(rates.keySet());
         List<String> currencies = new ArrayList<>();
        for(String code : codes) {
            Map<String, String> props = rates.get(code);
            String title = props.get("title");
            String currency = code;
            if (title != null && !title.isEmpty()) {
                currency = title + " " + "(" + code + ")";
            }
            currencies.add(currency);
        }

        sourceView.setText(source + " " + time);

        // The source currency is chosen only while AppData has none. The order is: the currency
        // mapped to the locale's country, then the default locale's currency, then EUR when that
        // code is not in the table.
        if (AppData.getInstance().getSelectedCurrencyFrom() == null) {
            String currentCountry = getResources().getConfiguration().locale.getCountry();
            String currentCurrency = "";
            if (currencyRegions != null && currencyRegions.containsKey(currentCountry)) {
                currentCurrency = currencyRegions.get(currentCountry);
            } else {
                NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
                currentCurrency = numberFormat.getCurrency().getCurrencyCode();
                if (!codes.contains(currentCurrency)) {
                    currentCurrency = "EUR";
                }
            }
            AppData.getInstance().setSelectedCurrencyFrom(currentCurrency);
        }

        // May store null when no data source provided defaultCurrencyTo.
        if (AppData.getInstance().getSelectedCurrencyTo() == null) {
            AppData.getInstance().setSelectedCurrencyTo(defaultCurrencyTo);
        }

        fromAdapter = new ArrayAdapter<>(this, R.layout.currency_dropdown_item, currencies);
        fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Writes the code, not the display label, back to AppData before recomputing.
                AppData.getInstance().setSelectedCurrencyFrom(codes.get(position));
                updateResult();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        fromSpinner.setAdapter(fromAdapter);
        // Restores the stored choice by finding its code in codes, which has the same order as the
        // adapter.
        fromSpinner.setSelection(codes.indexOf(AppData.getInstance().getSelectedCurrencyFrom()));

        toAdapter = new ArrayAdapter<>(this, R.layout.currency_dropdown_item, currencies);
        toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                AppData.getInstance().setSelectedCurrencyTo(codes.get(position));
                updateResult();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        toSpinner.setAdapter(toAdapter);
        toSpinner.setSelection(codes.indexOf(AppData.getInstance().getSelectedCurrencyTo()));

        // Recomputes on every edit; only afterTextChanged does any work.
        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateResult();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the two stored codes, moves both spinners to match, and recomputes.
                String tempString = AppData.getInstance().getSelectedCurrencyTo();
                AppData.getInstance().setSelectedCurrencyTo(AppData.getInstance().getSelectedCurrencyFrom());
                AppData.getInstance().setSelectedCurrencyFrom(tempString);
                fromSpinner.setSelection(codes.indexOf(AppData.getInstance().getSelectedCurrencyFrom()));
                toSpinner.setSelection(codes.indexOf(AppData.getInstance().getSelectedCurrencyTo()));
                updateResult();
            }
        });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Records this screen as the last page, adding the node id when one was given.
        if (currentLanguage == null) {
            AppPreferences.instance.setLastPageId("class:.CurrencyConverterActivity");
        } else {
            AppPreferences.instance.setLastPageId("class:.CurrencyConverterActivity" + ":nodeId:" + currentLanguage);
        }
    }

    /**
     * Closes a visible service list first; otherwise it finishes using the move_back animations.
     */
    @Override
    public final void onBackPressed() {
        FrameLayout serviceListFrameLayout = (FrameLayout) findViewById(R.id.serviceListContainer);
        if (serviceListFragment != null && serviceListFragment.getView() != null &&
                serviceListFragment.getView().getVisibility() == View.VISIBLE &&
                serviceListFrameLayout != null) {
            hideServiceList();
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }

    /**
     * The rates share a common base: amount / fromRate gives base units, and multiplying by toRate
     * gives the target amount. E.g. 10 with from-rate 2 and to-rate 3 gives 10 / 2 * 3 = 15.
     * Returns 0 when either code is missing from the table or the target rate is 0.
     */
    public final double convert(double amount, String from, String to) {
        double res = 0;
        if (rates.containsKey(from) && rates.containsKey(to)) {
            if (Double.parseDouble(rates.get(to).get("rate")) != 0) {
                double base = amount / Double.parseDouble(rates.get(from).get("rate"));
                res = base * Double.parseDouble(rates.get(to).get("rate"));
            }
        }
        return res;
    }

    /**
     * An empty or non-numeric amount shows 0.00. Results are formatted to two decimals using the
     * default locale.
     */
    public final void updateResult() {
        try {
            double amount = Double.parseDouble(amountField.getText().toString());
            double result = convert(amount, AppData.getInstance().getSelectedCurrencyFrom(),
                    AppData.getInstance().getSelectedCurrencyTo());

            resultView.setText(String.format("%.2f", result));
        } catch (NumberFormatException ignored) {
            resultView.setText(String.format("%.2f", 0.0));
        }
    }
}
