/*
 * Shows one point of interest as a web page: the header gets the POI title, and the page URL comes
 * from the first link in the POI body. With a usable connection, the URL loads live in a WebView
 * with JavaScript, storage and geolocation enabled, and GeolocationChromeClient limits geolocation
 * to that page's origin. Without a connection, a cached page.jpg from the POI's cache folder is
 * shown as an image, or the WebView is hidden when that file is missing. Rating goes through a
 * dialog backed by RatingHelper, and the map button opens FastMapActivity for the same POI.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.rating.RatingHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.components.RateView;
import com.cyrotia.audioguide.ui.components.RatingIconView;

import app.callbacks.IconProvider;
import app.callbacks.MapShowListener;
import app.dialog.AlertDialogBuilder;
import app.poi.PoiItem;
import app.settings.AppPreferences;
import app.state.AppState;
import util.FileNameSuffixes;

import java.io.File;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

public class HotelInfoPOIHtmlOfflineActivity extends AGActionBarActivity implements MapShowListener, IconProvider {
    public String activityTitle = "";
    public String poiId;
    public RateView rateView;
    public RatingIconView ratingIcon;
    /**
     * Stays empty when no POI matches poiId, since it is only assigned inside that branch of
     * onCreate.
     */
    public String pageUrl = "";
    public WebView webView;
    /**
     * Offline gesture state, read and written by the touch listener: 0 means reset, 1 means finger
     * down after a lift, 2 means lifted, and 3 means moving after a 1.
     */
    public int touchState;

    @Override
    public final void onCreate(Bundle bundle) {
        isPaused = true;
        super.onCreate(bundle);
        setContentView(R.layout.activity_hotel_poi_html);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.poiId = extras.getString("poiId");
            this.activityTitle = extras.getString("activityTitle");
        }
        ImageView imageView = (ImageView) findViewById(R.id.activityBackground);
        if (imageView != null) {
            imageView.setBackgroundColor(getResources().getColor(R.color.color_white_true));
        }
        TextView textView = (TextView) findViewById(R.id.textHeader);
        PoiItem poiById = AppData.getInstance().getPoiById(this.poiId);
        if (poiById != null) {
            // Converts 12dp of header padding to pixels, e.g. density 2.0 gives 24. Layout modes 2
            // and 1 then replace it with larger text and padding; other modes keep 12dp with 22sp
            // text.
            int padding = (int) (displayMetrics.density * 12.0f);
            textView.setPadding(padding, padding, 0, padding);
            int i = bottomBarLayoutMode;
            if (i == 2) {
                textView.setTextSize(26.0f);
                float f = displayMetrics.density;
                textView.setPadding((int) (22.0f * f), (int) (22.0f * f), (int) (f * 8.0f), (int) (f * 26.0f));
            } else if (i == 1) {
                textView.setTextSize(24.0f);
                float f2 = displayMetrics.density;
                int i2 = (int) (14.0f * f2);
                textView.setPadding(i2, i2, (int) (f2 * 6.0f), i2);
            } else {
                textView.setTextSize(22.0f);
            }
            // Titles may carry Java-style escapes, so they are unescaped after trimming.
            textView.setText(StringEscapeUtils.unescapeJava(poiById.getTitle().trim()));
            String body = poiById.getBody();
            Spanned fromHtml = Html.fromHtml(body);
            // The first link in the body is the page to show; otherwise the body itself is used as the URL.
            URLSpan[] uRLSpanArr = (URLSpan[]) new SpannableStringBuilder(fromHtml).getSpans(0, fromHtml.length(), URLSpan.class);
            if (uRLSpanArr.length != 0) {
                this.pageUrl = uRLSpanArr[0].getURL();
            } else {
                this.pageUrl = body;
            }
        }
        // Per-POI cache folder under the app storage path, ending in a separator; only the offline
        // branch reads it.
        String str = AppState.getStoragePath() + File.separator + "cache" + File.separator + this.poiId + File.separator;
        this.webView = (WebView) findViewById(R.id.webView);
        RatingIconView ratingIconView = (RatingIconView) findViewById(R.id.ratingIcon);
        this.ratingIcon = ratingIconView;
        ratingIconView.setRating(RatingHelper.getRating(this.poiId));
        ScrollView scrollView = (ScrollView) findViewById(R.id.webViewScroll);
        if (AppState.isConnectionUsable()) {
            WebSettings settings = this.webView.getSettings();
            settings.setAppCacheEnabled(true);
            settings.setAppCachePath(getApplicationContext().getCacheDir().getPath());
            // LOAD_CACHE_ELSE_NETWORK serves cached resources even when stale and goes to the
            // network only for ones not cached.
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            settings.setDatabaseEnabled(true);
            settings.setGeolocationDatabasePath(AppState.getStoragePath());
            settings.setDomStorageEnabled(true);
            settings.setGeolocationEnabled(true);
            settings.setSaveFormData(true);
            settings.setUserAgentString("Android");
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setDefaultFontSize(16);
            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
                    // http and https links stay in this WebView, and any other scheme is handed to
                    // an ACTION_VIEW intent. Returning true in both cases stops WebView from also
                    // loading the URL itself.
                    if (str.startsWith("http")) {
                        HotelInfoPOIHtmlOfflineActivity.this.webView.loadUrl(str);
                        return true;
                    }
                    HotelInfoPOIHtmlOfflineActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
                    return true;
                }
            };
            Toast.makeText(this, (int) R.string.wait_for_load, Toast.LENGTH_LONG).show();
            this.webView.setWebViewClient(webViewClient);
            this.webView.setWebChromeClient(new GeolocationChromeClient(this.pageUrl));
            DisplayMetrics displayMetrics2 = getResources().getDisplayMetrics();
            DisplayMetrics displayMetrics3 = displayMetrics2;
            // Width and height are converted to dp, and the larger font is used only when both
            // exceed 500dp. For example, 1600x2560px at density 2 is 800x1280dp and gets 20, while
            // 1080x2340px at density 2.75 is about 393dp wide and stays at 16.
            float f3 = (float) displayMetrics2.widthPixels;
            float f4 = displayMetrics3.density;
            float f5 = ((float) displayMetrics3.heightPixels) / f4;
            if (f3 / f4 <= 500.0f || f5 <= 500.0f) {
                settings.setDefaultFontSize(16);
            } else {
                settings.setDefaultFontSize(20);
            }
            this.webView.loadUrl(this.pageUrl);
        } else {
            // Wide viewport plus overview mode zooms out so the cached image fits the screen
            // width.
            this.webView.getSettings().setUseWideViewPort(true);
            this.webView.getSettings().setLoadWithOverviewMode(true);
            if (!new File(FileNameSuffixes.join(str, File.separator, "page.jpg")).exists()) {
                this.webView.setVisibility(View.GONE);
                // The toolbar is set here because the return below skips the setupToolbar call at
                // the end of onCreate.
                setupToolbar(this.activityTitle);
                Toast.makeText(this, (int) R.string.network_unavailable, Toast.LENGTH_LONG).show();
                return;
            }
            this.webView.loadUrl("file:///" + str + File.separator + "page.jpg");
            this.webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View view, MotionEvent motionEvent) {
                    HotelInfoPOIHtmlOfflineActivity hotelInfoPOIHtmlOfflineActivity;
                    int action = motionEvent.getAction();
                    if (action != 0) {
                        if (action == 1) {
                            HotelInfoPOIHtmlOfflineActivity hotelInfoPOIHtmlOfflineActivity2 = HotelInfoPOIHtmlOfflineActivity.this;
                            if (hotelInfoPOIHtmlOfflineActivity2.touchState != 3) {
                                HotelInfoPOIHtmlOfflineActivity.this.touchState = 2;
                                Toast.makeText(hotelInfoPOIHtmlOfflineActivity2, (int) R.string.network_unavailable, Toast.LENGTH_LONG).show();
                                return false;
                            } else if (hotelInfoPOIHtmlOfflineActivity2.touchState == 3) {
                                HotelInfoPOIHtmlOfflineActivity.this.touchState = 2;
                                return false;
                            } else {
                                hotelInfoPOIHtmlOfflineActivity = HotelInfoPOIHtmlOfflineActivity.this;
                            }
                        } else if (action == 2) {
                            hotelInfoPOIHtmlOfflineActivity = HotelInfoPOIHtmlOfflineActivity.this;
                            int i = hotelInfoPOIHtmlOfflineActivity.touchState;
                            if (i == 1 || i == 3) {
                                HotelInfoPOIHtmlOfflineActivity.this.touchState = 3;
                                return false;
                            }
                        } else {
                            hotelInfoPOIHtmlOfflineActivity = HotelInfoPOIHtmlOfflineActivity.this;
                        }
                    } else {
                        hotelInfoPOIHtmlOfflineActivity = HotelInfoPOIHtmlOfflineActivity.this;
                        if (hotelInfoPOIHtmlOfflineActivity.touchState == 2) {
                            HotelInfoPOIHtmlOfflineActivity.this.touchState = 1;
                            return false;
                        }
                    }
                    // Any other action, or a down or move not matched above, resets the state to
                    // 0.
                    hotelInfoPOIHtmlOfflineActivity.touchState = 0;
                    return false;
                }
            });
        }
        setupToolbar(this.activityTitle);
    }

    @Override
    public final Drawable getIcon() {
        // No icon is supplied for this screen.
        return null;
    }

    @Override
    public final void onBackPressed() {
        // Back first walks the WebView history, so links followed inside the page are undone one
        // by one before the activity closes.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }

    /**
     * Builds the rating dialog, presets its RateView to the stored rating and shows it. On the
     * positive button, the chosen rating is saved through RatingHelper and the header icon is
     * reloaded from storage.
     */
    public void onRatePressed(View view) {
        Dialog rateDialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, "", getString(R.string.please_rate), getString(R.string.rate_it), getString(R.string.text_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                HotelInfoPOIHtmlOfflineActivity hotelInfoPOIHtmlOfflineActivity = HotelInfoPOIHtmlOfflineActivity.this;
                if (hotelInfoPOIHtmlOfflineActivity.rateView != null) {
                    RatingHelper.setRating(hotelInfoPOIHtmlOfflineActivity.poiId, HotelInfoPOIHtmlOfflineActivity.this.rateView.getRating());
                    HotelInfoPOIHtmlOfflineActivity.this.ratingIcon.setRating(RatingHelper.getRating(HotelInfoPOIHtmlOfflineActivity.this.poiId));
                }
            }
        }, null, R.layout.alert_dialog_rate_it);
        RateView rateView2 = (RateView) rateDialog.findViewById(R.id.rateView);
        // Kept in the field because the click listener reads the rating from it after the dialog
        // is shown.
        this.rateView = rateView2;
        rateView2.setRating(RatingHelper.getRating(this.poiId));
        rateDialog.show();
    }

    @Override
    public final void onRestart() {
        super.onRestart();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public void showOnMap(View view) {
        if (!AppState.isConnectionUsable()) {
            String destinationIdOrNull = AppPreferences.instance.getDestinationIdOrNull();
            Map<String, String> citiesViewMode = AppPreferences.instance.getJsonMap("citiesViewMode");
            // Offline, the map opens only when the current city's view mode is "100".
            if (destinationIdOrNull != null) {
                if (citiesViewMode.get(destinationIdOrNull) == null || !citiesViewMode.get(destinationIdOrNull).equals("100")) {
                    showToast(getResources().getString(R.string.network_unavailable));
                    return;
                }
            }
        }
        Intent intent = new Intent(this, FastMapActivity.class);
        Bundle bundle = new Bundle();
        // isExpanded adds the search_item flag; the route id is always 0, and the POI id is passed
        // under poiId.
        if (this.isExpanded) {
            bundle.putBoolean("search_item", true);
        }
        bundle.putInt("key_route_id", 0);
        bundle.putString("poiId", this.poiId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Ignores a null view. Otherwise it clears animationEnabled, plays the shared alpha animation
     * on the tapped view and then runs showOnMap.
     */
    public void showOnMapOrAnimation(View view) {
        if (view != null) {
            this.animationEnabled = false;
            view.startAnimation(alphaAnimation);
            showOnMap(view);
        }
    }
}
