/*
 * Shows a web page from the intent's url in one WebView and can swap to a second WebView that
 * holds terms HTML. onCreate sizes the layout from display density, styles the toolbar and
 * configures the main WebView. The terms view opens from the popup menu (menuToggle then
 * onTermsPressed) or from a page link containing "agbs". Either way it sets the static terms flag,
 * swaps visibility and starts a GreenDescriptionThread. fillDescription loads the fetched HTML
 * into the second view. onBackPressed undoes these steps in reverse: terms view first, then
 * WebView history, then closing the activity.
 */
package com.cyrotia.audioguide.ui.activities.green;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.components.hotels.BottomToolbar;

import base.ActivityBase;

import app.hotels.filter.MenuItemData;
import app.hotels.filter.ToolbarPopupMenu;
import app.settings.AppPreferences;

import logging.Logger2;

public class GreenWebActivity extends ActivityBase {

    /**
     * Toolbar button edge in dp (45 or 80). The layout listener also reads it to subtract the
     * toolbar from the web container height.
     */
    public float buttonSizeInDp;
    public static final String KEY_URL = "key_url";
    /**
     * Static, so the value outlives a single activity instance. onCreate resets it only on a fresh
     * launch, so a recreated activity returns to whichever view was showing.
     */
    private static boolean isTermsAtTheMoment = false;
    public ToolbarPopupMenu popup;
    private ImageView menu;
    RelativeLayout spinnerRL;
    
    private static final String TAG = "WebActivity";
    private WebView mWebView;
    private WebView mWebView2;
    private FrameLayout mWebContainer;
    /**
     * Screen tier chosen in onCreate: 0 for phones, 1 when both sides exceed 500dp, 2 when both
     * reach 800dp. It scales popup items and title text.
     */
    private int size = 0;

    /**
     * Builds a new popup on every call, and swaps the icon to the close image only if its tag
     * still reads "menu_icon".
     */
    public void menuToggle(View view) {
        if (menu != null && menu.getTag() != null && String.valueOf(menu.getTag()).equals("menu_icon")) {
            menu.setTag("menue_close_icon");
            menu.setImageResource(R.drawable.menu_close_icon);
        }
        popup = new ToolbarPopupMenu(this, size, true, R.layout.layout_toolbar_grey_popup_menu, this.menu);
        // The item's size grows 10 per tier, so tiers 0, 1 and 2 give 50, 60 and 70.
        popup.addStringItem(20, R.string.hotel_info_terms_2, R.drawable.ic_terms_wrapper, 50 + size * 10, 50 + size * 10, 0);

        popup.itemClickListener = new ToolbarPopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItemData menuItem, View v) {
                // Only the terms item (order 20) reacts. The listener still reports every click as
                // handled by returning true.
                if (menuItem.order == 20) {
                    menuItem.gravity = R.color.color_very_light_gray;
                    // refresh popup gridView
                    popup.adapter.notifyDataSetChanged();
                    // Re-setting the adapter redraws the grid before the popup closes and the
                    // terms view opens.
                    popup.gridView.setAdapter(popup.adapter);

                    if (popup.popupWindow != null) {
                        popup.popupWindow.dismiss();
                    }

                    onTermsPressed(v);
                }

                return true;
            }
        };

        popup.showAtAnchor(view, size,
                getResources().getConfiguration().orientation, R.color.color_white_true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_3);

        mWebContainer = (FrameLayout)findViewById(R.id.web_container);
        mWebView = (WebView)findViewById(R.id.webView);
        mWebView2 = (WebView)findViewById(R.id.webView2);

        // A null bundle means a fresh launch rather than recreation, so any terms state left from
        // an earlier instance is dropped.
        if(savedInstanceState == null) isTermsAtTheMoment = false;

        if (isTermsAtTheMoment) {
            mWebView.setVisibility(View.GONE);
            mWebView2.setVisibility(View.VISIBLE);
        } else {
            mWebView.setVisibility(View.VISIBLE);
            mWebView2.setVisibility(View.GONE);
        }

        try {

            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            float widthInDp = displaymetrics.widthPixels / (displaymetrics.density);
            float heightInDp = displaymetrics.heightPixels / (displaymetrics.density);

            int marginDp = 5;
            buttonSizeInDp = 45;
            // Example: 1080x1920 px at density 3 is 360x640 dp, so tier 0 keeps a 45dp button and
            // 5dp margin. 1600x2560 px at density 2 is 800x1280 dp, which gives tier 2 with 80dp
            // buttons.
            if (widthInDp >= 800 && heightInDp >= 800) {
                marginDp = 26;
                buttonSizeInDp = 80;
                size = 2;

            } else if (widthInDp > 500 && heightInDp > 500) {
                marginDp = 26;
                buttonSizeInDp = 80;
                size = 1;
            }

            // Leaves room for the toolbar: in the 1080x1920 example, 1920 - 45*3 = 1785 px of web
            // height. The same params object goes to both the container and the WebView.
            int height = displaymetrics.heightPixels - (int)(buttonSizeInDp * displaymetrics.density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            mWebContainer.setLayoutParams(params);
            mWebView.setLayoutParams(params);

            // Registered after buttonSizeInDp is set, because the listener reads it on every
            // layout pass.
            setListenerToRootView();

            BottomToolbar bar = (BottomToolbar)findViewById(R.id.bottom_toolbar);
            if (bar != null)
                bar.setVisibility(View.GONE);

            TextView title = (TextView)findViewById(R.id.toolbar_title);

            Intent intent = getIntent();
            String url = intent.getStringExtra(KEY_URL);
            if (url == null) {
                url = "https://partner-site.example";
            }

            if (title != null) {
                // Trims the query for display only: "host/page?lang=en" shows as "host/page". A
                // '?' at index 0 is left in place because n must be above 0.
                int n = url.lastIndexOf("?");
                if (n > 0) {
                    url = url.substring(0, n);
                }
                title.setText(url);

                ViewGroup.LayoutParams titleParams = title.getLayoutParams();
                // The title takes 70% of the screen width, for example 756 px on a 1080 px screen.
                titleParams.width = (int)(displaymetrics.widthPixels * 0.7f);
                if (size == 2) {
                    title.setTextSize(28);
                } else if (size == 1) {
                    title.setTextSize(24);
                } else {
                    title.setTextSize(20);
                }
            }

            LinearLayout ll;
            ll = (LinearLayout)findViewById(R.id.buttonsMenuLL);
            if (ll != null) {
                ll.setVisibility(View.VISIBLE);
                ll.setBackgroundResource(R.drawable.ripple_effect_bar);
            }
            ll = (LinearLayout)findViewById(R.id.homeLL);
            if (ll != null) {
                ll.setVisibility(View.VISIBLE);
                ll.setBackgroundResource(R.drawable.ripple_effect_bar);
            }
            ll = (LinearLayout)findViewById(R.id.back_toolbarLL);
            if (ll != null) {
                ll.setVisibility(View.VISIBLE);
                ll.setBackgroundResource(R.drawable.ripple_effect_bar);
            }

            // Only tiers 1 and 2 resize the three toolbar icons. At density 2 a 26dp margin is 52
            // px, so the back icon gets 52 px side and 46 px vertical padding after the 0.9 factor
            // truncates.
            if (buttonSizeInDp > 45) {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        (int)(buttonSizeInDp * displaymetrics.density),
                        (int)(buttonSizeInDp * displaymetrics.density));
                int margin = (int)(marginDp * displaymetrics.density);

                ImageView imageView = (ImageView)findViewById(R.id.back_toolbar);
                if (imageView != null) {
                    imageView.setLayoutParams(llp);
                    imageView.setPadding(
                            margin, (int)(margin * 0.9f),
                            margin, (int)(margin * 0.9f));
                }
                imageView = (ImageView)findViewById(R.id.home);
                if (imageView != null) {
                    imageView.setLayoutParams(llp);
                    imageView.setPadding(
                            (int)(margin * 0.9f), (int)(margin * 0.8f),
                            (int)(margin * 0.9f), (int)(margin * 0.8f));
                }
                imageView = (ImageView)findViewById(R.id.buttonsMenu);
                if (imageView != null) {
                    imageView.setLayoutParams(llp);
                    imageView.setPadding(
                            (int)(margin * 0.9f), (int)(margin * 0.8f),
                            (int)(margin * 0.9f), (int)(margin * 0.8f));
                }
            }

            spinnerRL = (RelativeLayout)findViewById(R.id.spinnerRL);
            if (spinnerRL != null)
                spinnerRL.setVisibility(View.VISIBLE);

            // Routes link clicks through shouldOverrideUrlLoading2 and hides the loading spinner
            // once a page finishes.
            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return shouldOverrideUrlLoading2(view, request.getUrl().toString());
                }

                private boolean shouldOverrideUrlLoading2(WebView view, String url) {

                    // Play Store links, matched without regard to case, go to an external
                    // ACTION_VIEW activity and return true, so the WebView does not load them.
                    if (url.toLowerCase().contains("play.google.com")) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            ((Activity)view.getContext()).startActivity(i);
                            return true;
                        } catch (android.content.ActivityNotFoundException anfe) {
                            // If no activity can take the intent, a store address rebuilt from the
                            // link's host and query is loaded inside this WebView instead.
                            Uri uri = Uri.parse(url);
                            view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                        }
                        return false;
                    }

                    // This match is case-sensitive. A link containing "agbs" opens the terms view
                    // with that exact address instead of navigating.
                    if (url.contains("agbs")) {
                        onTermsPressedAtTheBottomOfPage(url);
                        return true;
                    }
                    // Returning false lets the WebView load every other link itself.
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (spinnerRL != null)
                        spinnerRL.setVisibility(View.GONE);
                }
            };

            // The main page gets JavaScript, DOM storage, media autoplay, mixed content and
            // third-party cookies. fillDescription turns most of these off for the terms view.
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.setWebViewClient(webViewClient);

            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess( true );
            settings.setJavaScriptCanOpenWindowsAutomatically(true);

            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort (true);

            CookieManager cookieManager = CookieManager.getInstance();
            setAcceptCookiesNewApi(cookieManager);
            cookieManager.setAcceptCookie(true);

            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

            settings.setDomStorageEnabled(true);

            // Read again because the earlier url was cut at '?' for the title, and the page needs
            // its full address with the query.
            url = intent.getStringExtra(KEY_URL);
            mWebView.loadUrl(url);

            // After recreation in terms mode, the terms HTML is fetched again, because the new
            // second WebView starts empty.
            if (isTermsAtTheMoment) {
                if (spinnerRL != null)
                    spinnerRL.setVisibility(View.VISIBLE);
                String languageCode = AppPreferences.instance.getCurrentLanguage();
                // Only "de" and "ru" get their own upper-case suffix ("DE", "RU"). Every other
                // language falls back to "EN".
                url = "https://partner-site.example/agbs/agb_" + (languageCode.equals("de") || languageCode.equals("ru") ? languageCode.toUpperCase() : "EN") + ".html";
                setTermsAndConditionsFromServerAsync(url);
            }

        } catch (Exception e) {
            String msg = getResources().getString(R.string.something_went_wrong);
            AGActionBarActivity.showToast(msg);
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Uses popup without a null check, so it depends on menuToggle having built one. If terms are
     * already shown or the connection is unusable, it only closes the popup.
     */
    public void onTermsPressed(View view) {
        if (isTermsAtTheMoment) {
            popup.popupWindow.dismiss();
            return;
        }

        if (!app.state.AppState.isConnectionUsable()) {
            String msg = this.getResources().getString(R.string.network_unavailable);
            AGActionBarActivity.showToast(msg);
            popup.popupWindow.dismiss();
            return;
        }

        isTermsAtTheMoment = true;
        mWebView.setVisibility(View.GONE);
        mWebView2.setVisibility(View.VISIBLE);
        if (spinnerRL != null)
            spinnerRL.setVisibility(View.VISIBLE);
        String languageCode = AppPreferences.instance.getCurrentLanguage();
        String url = "https://partner-site.example/agbs/agb_" + (languageCode.equals("de") || languageCode.equals("ru") ? languageCode.toUpperCase() : "EN") + ".html";
        setTermsAndConditionsFromServerAsync(url);
    }

    /**
     * Null or empty HTML returns early and leaves the second WebView as it was.
     */
    final void fillDescription(String htmlString) {
        if (htmlString == null || htmlString.isEmpty()) {
            return;
        }

        WebSettings settings = mWebView2.getSettings();
        // Turns off caching, storage, geolocation, form saving and JavaScript, so the terms HTML
        // renders as static content.
        settings.setAppCacheEnabled(false);

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setGeolocationEnabled(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(false);

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        float widthInDp = displaymetrics.widthPixels / (displaymetrics.density);
        float heightInDp = displaymetrics.heightPixels / (displaymetrics.density);
        int fontSize = 18;
        // Uses only the 500dp threshold: a 360x640 dp phone gets 18 and anything larger on both
        // sides gets 24.
        if (widthInDp > 500 && heightInDp > 500) {
            fontSize = 24;
        }
        settings.setDefaultFontSize(fontSize);

        // The charset appears in the MIME type as well as in the encoding argument, so UTF-8 text
        // in the terms renders correctly.
        mWebView2.loadData(htmlString, "text/html; charset=utf-8", "utf-8");
    }

    /**
     * Same switch as onTermsPressed, but it fetches the clicked link as given and has no popup to
     * close.
     */
    private void onTermsPressedAtTheBottomOfPage(String url) {
        if (isTermsAtTheMoment) {
            // do nothing
            return;
        }

        if (!app.state.AppState.isConnectionUsable()) {
            String msg = this.getResources().getString(R.string.network_unavailable);
            AGActionBarActivity.showToast(msg);
            return;
        }

        isTermsAtTheMoment = true;
        mWebView.setVisibility(View.GONE);
        mWebView2.setVisibility(View.VISIBLE);
        if (spinnerRL != null)
            spinnerRL.setVisibility(View.VISIBLE);

        setTermsAndConditionsFromServerAsync(url);
    }

    /**
     * setAcceptThirdPartyCookies exists only from API 21. The annotation silences the lint warning
     * for that call.
     */
    @SuppressLint("NewApi")
    private void setAcceptCookiesNewApi(CookieManager cookieManager) {
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);
    }

    /**
     * Each layout pass resizes the container and WebView from the root view's current height
     * rather than the display height. This way the web area follows changes such as a keyboard
     * shrinking the window.
     */
    private void setListenerToRootView() {
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                        // Example: a 1700 px root at density 3 with a 45dp toolbar leaves 1700 -
                        // 135 = 1565 px.
                        int height = activityRootView.getHeight() - (int)(buttonSizeInDp * displaymetrics.density);

                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                        mWebContainer.setLayoutParams(params);
                        mWebView.setLayoutParams(params);
                    }
                });
    }

    /**
     * The url goes to a new GreenDescriptionThread that is started right away, so whatever the
     * thread does with the address runs off the calling thread.
     */
    private void setTermsAndConditionsFromServerAsync(String url) {
        GreenDescriptionThread thread = new GreenDescriptionThread(this, url, this);
        thread.start();
    }

    public void closeActivity() {
        if (spinnerRL != null)
            spinnerRL.setVisibility(View.GONE);

        // Calls the superclass directly, because this class's onBackPressed override would route
        // back here and never close.
        super.onBackPressed();
    }

    public void goHome(View view) {
        Intent intent = new Intent(this, GreenLaunchPageActivity.class);
        // CLEAR_TOP reuses an existing launch page instance and removes the activities above it.
        // finish() then also removes this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void levelUp(View view) {
        onBackPressed();
    }

    /**
     * Back steps out in order: leave the terms view, else go back in page history, else close the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (isTermsAtTheMoment) {
            isTermsAtTheMoment = false;
            mWebView.setVisibility(View.VISIBLE);
            mWebView2.setVisibility(View.GONE);
        } else if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            closeActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the container's children before destroying the WebView, so the destroyed view is
        // already detached from the layout.
        if (mWebContainer != null && mWebView != null) {
            mWebContainer.removeAllViews();
            mWebView.destroy();
        }
    }
}
