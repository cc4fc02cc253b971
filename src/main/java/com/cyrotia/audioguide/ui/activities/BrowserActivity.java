/*
 * Shows a terms-of-use page in a WebView that is created in code. onCreate requests a title and
 * body as a JSON array over HTTP for the current language. It retries in English when that request
 * fails or returns "null" fields, and otherwise falls back to a terms HTML file bundled in assets.
 * The title and body are wrapped in simple markup, followed by the bundled agreement.htm with a
 * placeholder filled from string resources, and passed to fillDescription. A services-list
 * fragment is attached under a fixed tag, or found again by that tag after recreation, and a back
 * press closes that list before leaving the activity.
 */
package com.cyrotia.audioguide.ui.activities;

import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import app.settings.AppPreferences;
import app.state.AppState;
import logging.Logger2;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.london.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserActivity extends AGActionBarActivity {
    /** the page came with a menu */
    public boolean hasMenu = false;

    /**
     * Built in onCreate and added to webContainer; onDestroy detaches it from the container before
     * destroying it.
     */
    public WebView webView;
    public FrameLayout webContainer;
    /**
     * May be null when the layout has no spinnerRL view, which is why each use checks it first.
     */
    public RelativeLayout spinnerLayout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        isInitialized = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);
        webContainer = (FrameLayout) findViewById(R.id.web_container);
        webView = new WebView(this);
        webContainer.addView(webView);
        spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerRL);

        buttonsMenuVisible = false;
        hasMenu = false;

        // The showMenu extra turns on both the buttons menu and hasMenu; without extras both stay
        // false as reset just above.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("showMenu", false)) {
            buttonsMenuVisible = true;
            hasMenu = true;
        }

        // A fragment is created only on a fresh start; after recreation the retained instance is
        // looked up by its tag instead.
        if (savedInstanceState == null) {
            File file = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            // With a missing or empty cache file, the list fragment is added only when a
            // connection is usable; offline, calling is disabled and no fragment is added.
            if (!file.exists() || file.length() == 0) {
                if (!AppState.isConnectionUsable()) {
                    isCallEnabled = false;
                } else {
                    serviceListFragment = new ServicesListFragment();
                    serviceListFragment.activity = this;
                    // Retained across configuration changes, which lets the recreation branch
                    // below find it by tag.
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
            // If no fragment was added on the first start, the lookup yields null, the dereference
            // throws, that exception is swallowed, and serviceListFragment is left null.
            try {
                serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception ignored) {
            }
        }

        String pageTitle = getResources().getString(R.string.hotel_info_terms_2);
        setupToolbar(pageTitle);
        // Bundled agreement page that is appended after the terms text at the end of onCreate.
        byte[] file = getFileFromAssetsAsByteArray("agreement.htm");
        AppState.isConnectionUsable();

        if (spinnerLayout != null) {
            spinnerLayout.setVisibility(View.VISIBLE);
        }

        boolean errorOccurredWhileLoading = false;

        // Index 0 holds the title and index 1 the body; the empty defaults make the length check
        // below choose the bundled terms when nothing is loaded.
        String[] tacStrings = {"", ""};
        // Permits network and disk access on this thread, because the requests below run
        // synchronously inside onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        StringBuilder jsonStringBuilderForName = new StringBuilder("");
        StringBuilder jsonStringBuilderForDescription = new StringBuilder("");

        // Set when the server returns the literal string "null" for a field; each flag requests an
        // English retry for just that field.
        boolean nameIsEmpty = false;
        boolean descriptionIsEmpty = false;
        // leaving this block early falls through to the bundled terms below
        loading:
        {
            try {
                String selectedLanguage = AppPreferences.instance.getCurrentLanguage();
                String theUrl = "http://app-content.example/rest/site/ldl/" + (selectedLanguage) + "/:legal:agb:useragree";
                URL url = new URL(theUrl);
                HttpURLConnection urlConnection;
                // If the connection for the current language cannot be opened, the English path is
                // tried once; a second failure hides the spinner and leaves the block.
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                } catch (IOException exx) {
                    theUrl = "http://app-content.example/rest/site/ldl/en/:legal:agb:useragree";
                    url = new URL(theUrl);
                    try {
                        urlConnection = (HttpURLConnection) url.openConnection();
                    } catch (IOException exp) {
                        if (spinnerLayout != null) spinnerLayout.setVisibility(View.GONE);
                        break loading;
                    }
                }
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setDoInput(true);
                try {
                    urlConnection.connect();

                    String jsonForDescription;
                    InputStream inputStream = urlConnection.getInputStream();
                    InputStreamReader isw = new InputStreamReader(inputStream);
                    BufferedReader buffreader = new BufferedReader(isw);
                    String readLine;
                    // The whole response is collected line by line, each line followed by a
                    // newline, and then parsed as one JSON array.
                    while ((readLine = buffreader.readLine()) != null) {
                        jsonStringBuilderForName.append(readLine).append("\n");
                    }
                    buffreader.close();

                    jsonForDescription = jsonStringBuilderForName.toString();
                    try {
                        JSONArray jsonArray = new JSONArray(jsonForDescription);

                        // Each element overwrites the one before it, so only the last object's
                        // name and description are kept; an empty array leaves both strings empty.
                        // A missing key makes getString throw, which is caught as ex1 and marks
                        // the load as failed.
                        for (int i2 = 0; i2 < jsonArray.length(); i2++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i2);

                            String name = jsonObject.getString("name");
                            String description = jsonObject.getString("description");

                            if (name.equals("null")) nameIsEmpty = true;
                            if (description.equals("null")) descriptionIsEmpty = true;

                            tacStrings[0] = name;
                            tacStrings[1] = description;
                        }
                    } catch (Exception ex1) {
                        errorOccurredWhileLoading = true;
                        Logger2.error("BrowserActivity", "ex1 on get TAC", ex1);
                    }
                } catch (Exception ex2) {
                    errorOccurredWhileLoading = true;
                    Logger2.error("BrowserActivity", "ex2 on get TAC", ex2);
                }
            } catch (Exception ex3) {
                errorOccurredWhileLoading = true;
                Logger2.error("BrowserActivity", "ex3 on get TAC", ex3);
            }

            try {
                // The English retry runs after any failure or "null" field, but it replaces only
                // the fields that need it. For example, with only nameIsEmpty set, the English
                // title is taken and the localized description stays.
                if (errorOccurredWhileLoading || nameIsEmpty || descriptionIsEmpty) {

                    String theUrl = "http://app-content.example/rest/site/ldl/" + "en" + "/:legal:agb:useragree";
                    URL url = new URL(theUrl);
                    URLConnection urlConnection;
                    try {
                        urlConnection = (HttpURLConnection) url.openConnection();
                    } catch (IOException exp) {
                        if (spinnerLayout != null) spinnerLayout.setVisibility(View.GONE);
                        break loading;
                    }

                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();

                    String jsonForDescription;
                    InputStream inputStream = urlConnection.getInputStream();
                    InputStreamReader isw = new InputStreamReader(inputStream);
                    BufferedReader buffreader = new BufferedReader(isw);
                    String readLine;
                    while ((readLine = buffreader.readLine()) != null) {
                        jsonStringBuilderForDescription.append(readLine).append("\n");
                    }
                    buffreader.close();

                    jsonForDescription = jsonStringBuilderForDescription.toString();
                    JSONArray jsonArray = new JSONArray(jsonForDescription);

                    for (int i2 = 0; i2 < jsonArray.length(); i2++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i2);

                        String name = jsonObject.getString("name");
                        String description = jsonObject.getString("description");

                        if (errorOccurredWhileLoading || nameIsEmpty) {
                            tacStrings[0] = name;
                        }
                        if (errorOccurredWhileLoading || descriptionIsEmpty) {
                            tacStrings[1] = description;
                        }
                    }
                }
            } catch (Exception ex2) {
            }
            // Hides the spinner when the block runs to its end; both early exits hide it
            // themselves before breaking out.
            if (spinnerLayout != null) {
                spinnerLayout.setVisibility(View.GONE);
            }
        }


        // Falls back to bundled terms when the title is empty or the body is shorter than ten
        // characters. For example, a body of "null" (4 characters) triggers the fallback.
        if (tacStrings[0] == null || tacStrings[0].isEmpty() || tacStrings[1] == null || tacStrings[1].length() < 10) {
            String currentLang = AppPreferences.instance.getCurrentLanguage();
            // Tries terms_<language>.html first, then terms_en.html when that is absent and the
            // language is not already English.
            byte[] terms = getFileFromAssetsAsByteArray("terms_" + currentLang + ".html");
            if (terms == null && !currentLang.equalsIgnoreCase("en")) {
                currentLang = "en";
                terms = getFileFromAssetsAsByteArray("terms_" + currentLang + ".html");
            }

            String tacTitle = ResourceProvider.getStringForCurrentLocale(R.string.agreement_terms_title);
            // A blank localized title is replaced by the same string resource in English.
            if (tacTitle.trim().isEmpty()) {
                ResourceProvider t = ResourceProvider.getInstance();
                tacTitle = t.getAnotherLocaleResource(AGApplication.appContext, R.string.agreement_terms_title, Locale.ENGLISH);
            }
            String terms_string = new String(terms);
            tacStrings = new String[]{tacTitle, terms_string};
        }


        // Stays empty if reading the resource throws, so the placeholder is then simply removed
        // from the page.
        String file2String = "";
        try {
            file2String = ResourceProvider.getStringForCurrentLocale(R.string.replacement_string_for_agreement_html);
        } catch (Exception exx) {
            Logger2.error("BrowserActivity", "Exception!!!", exx);
        }
        String theHtml = new String(file).replace("%replace_me_from_resources%", file2String);

        // Result: a bold title, the body in a paragraph, and the agreement page in a final
        // paragraph.
        String part1 = "<b>" + tacStrings[0] + "</b><p>";
        String part2 = tacStrings[1] + "</p><p>";
        String part3 = theHtml + "</p>";
        String fullHtml = part1 + part2 + part3;
        fillDescription(fullHtml);
    }

    /**
     * Returns without loading for null or empty markup. Otherwise it turns off caching, DOM and
     * database storage, geolocation, form saving and JavaScript, and loads the string directly as
     * UTF-8 HTML data.
     */
    public final void fillDescription(String description) {
        if (description == null || description.isEmpty()) {
            return;
        }

        final WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(false);
        webSettings.setDomStorageEnabled(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(false);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Screen size in dp. The font grows from 16 to 20 only when both sides exceed 500 dp: for
        // example, 600x960 dp gets 20, while 360x640 dp stays at 16.
        float dpHeight = dm.heightPixels / dm.density;
        float dpWidth = dm.widthPixels / dm.density;
        int size = 16;
        if (dpWidth > 500 && dpHeight > 500) {
            size = 20;
        }
        webSettings.setDefaultFontSize(size);

        description = "<html><body style=\"background-color:white;\">" + description + "</body></html>";
        webView.loadData(description, "text/html; charset=utf-8", "utf-8");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (webContainer != null && webView != null) {
            webContainer.removeAllViews();
            webView.destroy();
        }

        // Stores this screen as the last page, with the menu state in the id, e.g. ending in
        // "showMenu:true".
        AppPreferences.instance.setLastPageId("class:.BrowserActivity:showMenu:" + buttonsMenuVisible);
    }


    /**
     * Applies the same placeholder substitution as onCreate, using
     * partner_agreement_<language>.htm and falling back to the English file. If neither exists,
     * nothing is loaded, but the spinner is still hidden.
     */
    public final void showPartnerAgreement(byte[] basicFile) {
        byte[] partnerFile = getFileFromAssetsAsByteArray("partner_agreement_" + AppPreferences.instance.getCurrentLanguage() + ".htm");
        if (partnerFile == null) {
            partnerFile = getFileFromAssetsAsByteArray("partner_agreement_en.htm");
        }

        if (partnerFile != null) {
            String file2String = new String(partnerFile);
            String file1String = new String(basicFile).replace("%replace_me_from_resources%", file2String);
            fillDescription(file1String);
        }

        if (spinnerLayout != null) {
            spinnerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A visible service list is closed first; the activity finishes on back only when that list is
     * hidden or absent.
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
    }

    /**
     * Reads a whole asset into a buffer sized by available(). It logs and returns null when the
     * asset cannot be opened or read.
     */
    public final byte[] getFileFromAssetsAsByteArray(String fileName) {
        byte[] bytes = null;
        try {
            InputStream stream = getAssets().open(fileName);
            try {
                bytes = new byte[stream.available()];
                stream.read(bytes);
            } catch (Throwable throwable) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                }
                throw throwable;
            }
            stream.close();
        } catch (IOException ex) {
            Logger2.error("BrowserActivity", "getFileFromAssetsAsByteArray: ", ex);
        }
        return bytes;
    }

    public static final int DEFAULT_MENU_FLAG = 0;
}
