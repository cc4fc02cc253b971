/*
 * Shows a web page in a WebView built at runtime, with a services list fragment next to it and
 * extra handling for the partner admin site. onCreate reads the title, address and zoom and
 * toolbar options from the intent extras, attaches the fragment, creates the WebView and loads the
 * page. PageWebViewClient then steers link clicks, the loading spinner and the page height. For
 * the partner site, background HandlerThreads start polling after 30 seconds, and leaving the
 * screen goes through closeActivity, which may show a dialog or hand off to a background task
 * instead of closing. The static methods fetch the download history, merge the first hotel into
 * the stored partnersData map and pick out a single partner's ids.
 */
package com.cyrotia.audioguide.ui.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolder;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageLoadPartnerActivity;
import com.cyrotia.audioguide.workers.SubscribeWorkerUserMessages;
import com.cyrotia.mtg.model.hotel.DeviceForm;
import com.cyrotia.mtg.model.misc.QRCodeData;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.callbacks.ActivityClickListener;
import app.callbacks.ConstantClickListener;
import app.callbacks.DownloadHistoryPoller;
import app.callbacks.HidCidPollingTask;
import app.callbacks.TaskRunnable;
import app.callbacks.WebDismissListener;
import app.dialog.AlertDialogBuilder;
import app.settings.AppPreferences;
import app.state.AppState;
import logging.Logger2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class WebActivity2 extends AGActionBarActivity
{
    /** a dialog of this screen is showing; the page runs in full screen */
    public boolean isDialogShowing = false;
    public boolean isFullscreen = false;

    /**
     * Reacts to navigation on the WebView: it blocks links into the partner app, shows and hides
     * the spinner, and sizes the page after each new URL finishes loading.
     */
    public final class PageWebViewClient extends WebViewClient
    {
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest)
        {
            // Returning true means the activity handled the URL and the WebView must not load it;
            // false lets the WebView load it.
            boolean value;

            // With no view or request there is nothing to check, so the WebView is left to do its
            // default loading.
            if(view == null || webResourceRequest == null)
            {
                value = false;
            }
            else
            {
                try
                {
                    String url = webResourceRequest.getUrl().toString();

                    // A link to the partner app's own deep-link prefix, or to the store page of
                    // that app, is not loaded; a toast tells the user they are already in the app.
                    if(url.startsWith("https://partnerhub.example/app?p_") ||
                       (url.contains("play.google.com/store/apps") && url.contains("com.example.partnerhub")))
                    {
                        AGActionBarActivity.showToast(getResources().getString(R.string.you_are_already_in_app));
                        value = true;
                    }
                    else
                    {
                        // Links to this one host still load in the WebView, but the spinner is
                        // shown first; onPageFinished hides it again once a new URL finishes.
                        if(url.startsWith("https://ecoapp.example"))
                        {
                            RelativeLayout spinnerRL = (RelativeLayout) WebActivity2.this.findViewById(R.id.spinnerRL);

                            if(spinnerRL != null)
                            {
                                spinnerRL.setVisibility(View.VISIBLE);
                            }
                        }

                        value = false;
                    }
                }
                catch(Exception ignored)
                {
                    // Any failure while reading or checking the URL falls back to normal loading
                    // rather than blocking navigation.
                    value = false;
                }
            }

            return value;
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // A certificate error cancels the load instead of proceeding, so pages with a bad
            // certificate are not shown.
            if(handler != null)
            {
                handler.cancel();
            }
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // Without a URL, lastUrl and the layout are left unchanged, and the base class is not
            // called.
            if(url == null)
            {
                return;
            }

            // Layout, spinner and polling work runs only when the finished URL differs from the
            // previous one. lastUrl starts as a single space, so the first real page always
            // passes.
            if(!lastUrl.equals(url))
            {
                // Registration, login and password-reset pages never start the history poll.
                if(!url.contains("register/cp") && !url.contains("auth/cp") && !url.contains("forget/password"))
                {
                    // The poll starts at most once: it needs the partner site, no earlier handler
                    // in partnersHandler, and no stored hidAndCid pair.
                    if(isPartnerSite && partnersHandler == null && AppPreferences.instance.getStringPreference("hidAndCid") == null)
                    {
                        String randomString = AppData.getInstance().getRandomString();
                        AppData.getInstance().setLastThreadName(randomString);
                        HandlerThread handlerThread = new HandlerThread(randomString + "_getPartnersHistoryFromServer");
                        handlerThread.start();
                        partnersHandler = new Handler(handlerThread.getLooper());
                        // The task runs on the new thread's looper 30,000 ms later and receives
                        // the thread so it can handle it from there.
                        partnersHandler.postDelayed(new HidCidPollingTask(WebActivity2.this, handlerThread), 1000 * 30);
                    }
                }

                // In bottom bar mode 2 the page is 32 px shorter than the display; for example, a
                // 1920 px display gives a 1888 px page. In every other mode it is the full display
                // height.
                if(bottomBarLayoutMode == 2)
                {
                    view.getLayoutParams().height = getResources().getDisplayMetrics().heightPixels - 32;
                }
                else
                {
                    view.getLayoutParams().height = getResources().getDisplayMetrics().heightPixels;
                }

                // Changing the LayoutParams height has no effect until a new layout pass is
                // requested.
                view.requestLayout();

                RelativeLayout spinnerRL = (RelativeLayout) WebActivity2.this.findViewById(R.id.spinnerRL);

                if(spinnerRL != null)
                {
                    spinnerRL.setVisibility(View.GONE);
                }
            }

            // lastUrl is updated on every finished page, even a repeated one, so only a change of
            // URL triggers the block above.
            lastUrl = url;

            super.onPageFinished(view, url);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Unlike the back button, this skips the WebView's own history: the partner site goes through
     * closeActivity, and any other site leaves at once.
     */
    public void closeWebActivity(View view)
    {
        if(isPartnerSite)
        {
            closeActivity();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Routed through onBackPressed, so it steps back in the web history first.
     */
    public void goBack(View view)
    {
        onBackPressed();
    }

    public void noAction(View view) {    }

    /**
     * The flag is set before leaving so that any code reading skipCloseDialog sees it already set.
     */
    public final void exitWithoutConfirm()
    {
        skipCloseDialog = true;
        super.onBackPressed();
    }

    public static final int NO_FLAGS = 0;
    /**
     * The WebView's pending file-chooser callback, kept from onShowFileChooser until
     * onActivityResult answers it; at most one is held at a time.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public WebView webView;
    public FrameLayout container;
    public boolean hideToolbar = false;
    /**
     * True only when the start address contains the partner admin host; it switches back handling
     * to closeActivity.
     */
    public boolean isPartnerSite = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // Reset before super.onCreate so that nothing run during base setup sees a value from an
        // earlier instance.
        isDialogShowing = false;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser_2);

        // Instance state is reset here rather than carried over; partnerCount is set again only
        // when stored partner data and login data exist.
        isFullscreen = false;
        isPartnerSite = false;
        activity = WebActivity2.this;
        skipCloseDialog = false;
        partnerCount = 0;
        container = (FrameLayout) findViewById(R.id.web_container);
        String title = getString(R.string.external_web_link);
        boolean disableZoom = false;
        String url = "";
        Bundle bundle = getIntent().getExtras();

        // Without extras, the page uses the default title, an empty address, zoom enabled and a
        // visible toolbar.
        if(bundle != null)
        {
            title = bundle.getString("title", title);
            url = bundle.getString("key_url", "");
            disableZoom = bundle.getBoolean("key_no_zoom", false);
            hideToolbar = bundle.getBoolean("key_hide_toolbar", false);
            buttonsMenuVisible = false;
            isFullscreen = false;
            backgroundMusicStopped = false;

            // Only the partner admin site sets up the partner-history poll and the partner-aware
            // closing path.
            if(url.contains("admin.partnerhub.example"))
            {
                isPartnerSite = true;

                @SuppressWarnings("unchecked")
                HashMap<String, String> partnersData = (HashMap<String, String>) AppPreferences.instance.getJsonMap("partnersData");

                // Polling is scheduled only if partners are already stored or a hidAndCid pair is
                // waiting, and only if a token and a user id both exist.
                if(!partnersData.isEmpty() || AppPreferences.instance.getStringPreference("hidAndCid") != null)
                {
                    if(!HotelInfoPreferences.getToken().isEmpty() && !HotelInfoPreferences.getUserId().isEmpty())
                    {
                        // The number of stored partners when the screen opens; closeActivity later
                        // compares downloadCount against this baseline.
                        partnerCount = partnersData.size();

                        // Checks the partner download history on a background thread after 30 seconds
                        String randomString = AppData.getInstance().getRandomString();
                        AppData.getInstance().setLastThreadName(randomString);
                        HandlerThread handlerThread = new HandlerThread(randomString + "_getPartnersHistoryFromServer");
                        handlerThread.start();
                        // This handler is local, so the partnersHandler field checked in
                        // onPageFinished is not set here.
                        Handler partnersHandler = new Handler(handlerThread.getLooper());
                        partnersHandler.postDelayed(new DownloadHistoryPoller(WebActivity2.this, handlerThread, partnersHandler), 1000 * 30);
                    }
                }
            }
        }

        // On a fresh start the fragment is created; after recreation, the retained fragment is
        // looked up again by the same tag.
        if(savedInstanceState == null)
        {
            File serviceFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");

            // The services list is added when a non-empty cache file exists, or when the network
            // is usable even without a cache.
            if(serviceFile.exists() && serviceFile.length() != 0 || AppState.isConnectionUsable())
            {
                ServicesListFragment fragment = new ServicesListFragment();
                serviceListFragment = fragment;
                fragment.activity = WebActivity2.this;
                // The fragment survives recreation of the activity, which is why the restore
                // branch only has to reattach it.
                fragment.setRetainInstance(true);
                serviceListFragment.cacheFile = serviceFile;
                FragmentManager fragmentManager = getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The tag "777" must match the findFragmentByTag lookup below, or the fragment is
                // lost after recreation.
                transaction.add(R.id.serviceListContainer, serviceListFragment, "777");
                transaction.commit();
            }
            else
            {
                isCallEnabled = false;
            }
        }
        else
        {
            try
            {
                // The retained fragment still points at the destroyed activity, so its activity
                // field is reset to this one. A missing fragment throws in requireNonNull, and the
                // error is ignored.
                serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                Objects.requireNonNull(serviceListFragment).activity = WebActivity2.this;
            }
            catch(Exception ignored) {    }
        }

        setupToolbar(title);

        if(hideToolbar)
        {
            View bottomToolbar = findViewById(R.id.bottom_toolbar);

            if(bottomToolbar != null)
            {
                bottomToolbar.setVisibility(View.GONE);
            }
        }

        // With no usable connection no WebView is created and webView stays null; onBackPressed,
        // onResume and onDestroy all check for that.
        if(AppState.isConnectionUsable())
        {
            webView = new WebView(WebActivity2.this);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            webView.getSettings().setDomStorageEnabled(true);

            // With zoom allowed, the page is fitted to the screen width and the built-in zoom
            // controls are enabled.
            if(!disableZoom)
            {
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setBuiltInZoomControls(true);
            }
            else
            {
                // With zoom disabled, the top bar is hidden and the separate back and close
                // buttons are shown instead.
                View bar = findViewById(R.id.bar);

                if(bar != null)
                {
                    bar.setVisibility(View.GONE);
                }

                LinearLayout arrowBackAndCloseLL = findViewById(R.id.arrow_back_and_close_LL);

                if(arrowBackAndCloseLL != null)
                {
                    arrowBackAndCloseLL.setVisibility(View.VISIBLE);
                }
            }

            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new PageWebViewClient());
            webView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
                {
                    // An unanswered earlier request is first answered with null, so the WebView is
                    // not left waiting on it before the new callback replaces it.
                    if(WebActivity2.this.filePathCallback != null)
                    {
                        WebActivity2.this.filePathCallback.onReceiveValue(null);
                        WebActivity2.this.filePathCallback = null;
                    }

                    WebActivity2.this.filePathCallback = filePathCallback;
                    Intent intent = fileChooserParams.createIntent();

                    try
                    {
                        // Request code 100 is the one onActivityResult checks to route the chosen
                        // files back.
                        startActivityForResult(intent, 100);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        // With no app able to pick files, the callback is dropped and false tells
                        // the WebView that no chooser opened.
                        WebActivity2.this.filePathCallback = null;
                        Toast.makeText(AGApplication.appContext, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();

                        return false;
                    }

                    return true;
                }
            });
            container.addView(webView);

            if((Uri.parse(url).getScheme()) == null)
            {
                url = "https://" + url;
            }

            webView.loadUrl(url);

            // The spinner is shown for every site except the partner admin site; onPageFinished
            // hides it once the first page finishes.
            if(!url.contains("admin.partnerhub.example"))
            {
                RelativeLayout spinnerRL = (RelativeLayout) findViewById(R.id.spinnerRL);

                if(spinnerRL != null)
                {
                    spinnerRL.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
        }
    }

    /**
     * Set to this instance in onCreate.
     */
    public WebActivity2 activity;
    /**
     * Set by exitWithoutConfirm just before leaving. It is volatile so that a value written on
     * another thread is seen here.
     */
    public volatile boolean skipCloseDialog;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for the file chooser started in onShowFileChooser are handled; a result
        // that arrives after the callback was cleared is ignored.
        if (requestCode == 100)
        {
            if (filePathCallback == null)
            {
                return;
            }

            // parseResult turns the result code and intent into the array of chosen file URIs. The
            // callback is then cleared so that it is answered only once.
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        }
    }

    /**
     * Starts as a single space so that the first finished page never equals it.
     */
    public String lastUrl = " ";
    /**
     * Volatile, so a value written by a background task is visible to closeActivity on the main
     * thread.
     */
    public volatile int downloadCount;
    public int partnerCount;

    /**
     * Decides how to leave the partner site. A stored hidAndCid pair shows an info dialog; more
     * downloads than stored partners shows a favorites dialog; with a network and a token a
     * background task runs; otherwise the screen closes at once.
     */
    public final void closeActivity()
    {
        String hidAndCid = AppPreferences.instance.getStringPreference("hidAndCid");

        // A waiting hidAndCid pair takes priority over the download-count check.
        if(hidAndCid != null)
        {
            try
            {
                AlertDialogBuilder alertDialogBuilder = AlertDialogBuilder.instance;

                Dialog dialog = alertDialogBuilder.buildWithPositive(WebActivity2.this,
                                                                      getString(R.string.information),
                                                                      getString(R.string.new_infopartner),
                                                                     getString(R.string.dialog_ok),
                                                                     new EmptyClickListener());
                dialog.setOnDismissListener(new EmptyDismissListener());
                // The partner start page opens only from the cancel listener, which Android calls
                // on cancel (for example, back or a tap outside the dialog), not on a plain
                // dismiss.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // The pair is stored as "partner@@destination"; for example, "P1@@D7"
                        // gives partnerId "P1" and destinationId "D7". A value with no "@@" makes
                        // index 1 throw.
                        String destinationId = AppPreferences.instance.getStringPreference("hidAndCid").split("@@")[1];
                        String partnerId = AppPreferences.instance.getStringPreference("hidAndCid").split("@@")[0];

                        Intent intent = new Intent(AGApplication.appContext, HotelInfoStartPageLoadPartnerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("heightOfWelcomeLL", 0);
                        bundle.putString("destinationIdFromWebLink", destinationId);
                        bundle.putString("partnerIdFromWebLink", partnerId);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                        // The pair is cleared only after the new screen starts, so the next close
                        // no longer takes this branch.
                        AppPreferences.instance.setString("hidAndCid", null);
                    }
                });
                // Returning right after show keeps the screen open behind the dialog; only a
                // failure to build it falls through to the back press below.
                dialog.setCancelable(true);
                dialog.show();

                return;
            }
            catch(Exception | Error e)
            {
                Logger2.error(WebActivity2.class.getSimpleName(), "Exception!!!", e);
            }

            super.onBackPressed();

            return;
        }

        // Counts are compared with the baseline from onCreate. With partnerCount 2 and
        // downloadCount 3 the dialog shows; with 2 and 2, or with either count at zero, the code
        // goes to the else branch.
        if(downloadCount > 0 && partnerCount > 0 && downloadCount > partnerCount)
        {
            int layout;

            // The vertical button layout is used only in bottom bar mode 0 in portrait; every
            // other case uses the standard layout.
            if(bottomBarLayoutMode == 0 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                layout = R.layout.alert_dialog_vertical_2;
            }
            else
            {
                layout = R.layout.alert_dialog;
            }

            AlertDialogBuilder alertDialogBuilder = AlertDialogBuilder.instance;

            Dialog dialog = alertDialogBuilder.buildWithTwoButtons(WebActivity2.this,
                                                                   "",
                                                                   getString(R.string.partner_recognized),
                                                                   getString(R.string.open_favorites),
                                                                   getString(R.string.cancel),
                                                                   new ActivityClickListener(WebActivity2.this, 0),
                                                                   ConstantClickListener.WEB_INSTANCE,
                                                                   layout);
            // Touching outside cannot close this dialog; only its buttons or back can.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new WebDismissListener(WebActivity2.this));
            dialog.show();
        }
        else
        {
            // The spinner stays visible while TaskRunnable runs on its own HandlerThread.
            // Returning here leaves the screen open, so the task receives the activity, the
            // spinner and the thread.
            if(AppState.isConnectionUsable() && !HotelInfoPreferences.getToken().isEmpty())
            {
                RelativeLayout spinnerRL = (RelativeLayout) WebActivity2.this.findViewById(R.id.spinnerRL);

                if(spinnerRL != null)
                {
                    spinnerRL.setVisibility(View.VISIBLE);
                }

                String threadName = AppData.getInstance().getRandomString();
                HandlerThread handlerThread = new HandlerThread(threadName + "_closeWebActivity2");
                handlerThread.start();
                Handler handler = new Handler(handlerThread.getLooper());
                handler.post(new TaskRunnable(WebActivity2.this, spinnerRL, handlerThread, 0));

                return;
            }

            // With no network or no token, the screen closes immediately.
            super.onBackPressed();
        }
    }

    /**
     * Returns a two-element array (the partner key and field 5 of its stored entry) when exactly
     * one partner results, or null otherwise or on any error. It uses the network request helper
     * directly and returns the response.
     */
    public static String[] loadDownloadPartners()
    {
        try
        {
            // With no token or no user id, the device registers anonymously first. If there is no
            // device id either, the method returns null.
            if(HotelInfoPreferences.getToken().isEmpty() || HotelInfoPreferences.getUserId().isEmpty())
            {
                String deviceId = AppState.getDeviceId();

                if(deviceId != null)
                {
                    DeviceForm deviceForm = new DeviceForm(deviceId);
                    ResponseHolder<TokenHolder> responseHolder = HttpRequestHelper.sendHttpRequest("https://backend.travelapp.example/rest/auth/registerAnonym",
                                                                                                     deviceForm,
                                                                                                     TokenHolder.class);

                    // The new token and user id are stored before they are used, so later calls
                    // take the history branch instead of registering again.
                    HotelInfoPreferences.storeToken(responseHolder.getResponse().getToken());
                    HotelInfoPreferences.storeUserId(responseHolder.getResponse().getUserId());

                    try
                    {
                        // A failure to queue the message worker is swallowed, so it cannot stop
                        // the partner result from being returned.
                        FirebaseService.enqueueWorker(SubscribeWorkerUserMessages.class);
                    }
                    catch(Exception e)
                    {
                        e.toString();
                    }

                    return getSinglePartnerInfo(responseHolder.getResponse().getDownloadPartners());
                }
            }
            else
            {
                // The stored token is set on the helper before the request, and the current app
                // language is sent as a header.
                HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                HashMap<String, String> headers = new HashMap<>();
                headers.put("language", AppPreferences.instance.getCurrentLanguage());
                ResponseHolder<QRCodeData> responseHolder = HttpRequestHelper.sendHttpRequest("https://backend.travelapp.example/rest/auth/getDownloadHistory",
                                                                                                   headers,
                                                                                                   QRCodeData.class);
                return parseDownloadPartners(responseHolder);
            }
        }
        catch(Exception e)
        {
            Logger2.error(WebActivity2.class.getSimpleName(), "Exception!!!", e);
        }

        // Reached on any exception, or when no device id was available for registration.
        return null;
    }

    /**
     * Copies only the non-null fields of the response into a new holder, so missing fields keep
     * the holder's defaults. A null holder or null response throws, is logged, and gives null.
     */
    public static String[] parseDownloadPartners(ResponseHolder<QRCodeData> responseHolder)
    {
        try
        {
            QRCodeData qrCodeData = responseHolder.getResponse();
            QRResponseDataHolder qrResponseDataHolder = new QRResponseDataHolder();

            if(qrCodeData.getDownloadPartnerHistory() != null)
            {
                qrResponseDataHolder.setDownloadPartnerHistory(qrCodeData.getDownloadPartnerHistory());
            }

            if(qrCodeData.getFirstHotelId() != null)
            {
                qrResponseDataHolder.setFirstHotelId(qrCodeData.getFirstHotelId());
            }

            if(qrCodeData.getFirstHotelName() != null)
            {
                qrResponseDataHolder.setFirstHotelName(qrCodeData.getFirstHotelName());
            }

            if(qrCodeData.getFirstHotelImage() != null)
            {
                qrResponseDataHolder.setFirstHotelImage(qrCodeData.getFirstHotelImage());
            }

            if(qrCodeData.getFirstHotelDestinationId() != null)
            {
                qrResponseDataHolder.setFirstHotelDestinationId(qrCodeData.getFirstHotelDestinationId());
            }

            if(qrCodeData.getFirstHotelLanguage() != null)
            {
                qrResponseDataHolder.setFirstHotelLanguage(qrCodeData.getFirstHotelLanguage());
            }

            if(qrCodeData.getFirstHotelStartpageViewType() != null)
            {
                qrResponseDataHolder.setFirstHotelStartpageViewType(qrCodeData.getFirstHotelStartpageViewType());
            }

            if(qrCodeData.getFirstHotelGalleryFontColor() != null)
            {
                qrResponseDataHolder.setFirstHotelGalleryFontColor(qrCodeData.getFirstHotelGalleryFontColor());
            }

            if(qrCodeData.getFirstHotelGradientBGColor() != null)
            {
                qrResponseDataHolder.setFirstHotelGradientBGColor(qrCodeData.getFirstHotelGradientBGColor());
            }

            return getSinglePartnerInfo(qrResponseDataHolder);
        }
        catch(Exception e)
        {
            Logger2.error(WebActivity2.class.getSimpleName(), "Exception!!!", e);
        }

        return null;
    }

    /**
     * Starts from the map returned by collectPartnersData and adds the first hotel from the
     * response when its id, name, image, language and destination are all non-empty. The result is
     * returned whether or not anything was added.
     */
    public static Map<String, String> collectPartnersData2(QRResponseDataHolder responseDataHolder)
    {
        Map<String, String> partnersMap = AGActionBarActivity.collectPartnersData(responseDataHolder);

        String hotelId = responseDataHolder.getFirstHotelId();
        String hotelName = responseDataHolder.getFirstHotelName();
        String imageUrl = responseDataHolder.getFirstHotelImage();
        String destinationId = responseDataHolder.getFirstHotelDestinationId();
        String language = responseDataHolder.getFirstHotelLanguage();
        String startpageViewType = responseDataHolder.getFirstHotelStartpageViewType();

        if(hotelId != null && !hotelId.isEmpty() && hotelName != null && !hotelName.isEmpty() && imageUrl != null
           && !imageUrl.isEmpty() && language != null && !language.isEmpty() &&
           destinationId != null && !destinationId.isEmpty())
        {
            // A hotel already in the map keeps its stored entry; only new ids are written, and
            // only then are both maps saved.
            if(partnersMap.get(hotelId) == null)
            {
                String timeStamp = System.currentTimeMillis() + "";

                // Fields joined by "@@": 0 name, 1 hotel language, 2 a fixed digit string, 3 image
                // URL, 4 time stamp, 5 destination id, 6 app language, 7 start page view type. A
                // null view type is written as the text "null".
                partnersMap.put(hotelId, hotelName + "@@" +
                        language + "@@" +
                        "0123456789" +
                        "@@" + imageUrl + "@@" + timeStamp +
                        "@@" + destinationId + "@@" +
                        AppPreferences.instance.getCurrentLanguage() + "@@" + startpageViewType);

                @SuppressWarnings("unchecked")
                Map<String, String> removedPartners = (Map<String, String>) AppPreferences.instance.getJsonMap("removedPartners");
                // A newly added hotel is taken off the removedPartners list, so it counts as a
                // current partner again.
                removedPartners.remove(hotelId);
                AppPreferences.instance.putJsonMap(removedPartners, "removedPartners");
                AppPreferences.instance.putJsonMap(partnersMap, "partnersData");
            }

            // The first download partner is set whenever the first hotel's fields are valid, even
            // if the hotel was already stored. The colors below are saved only when present.
            AppPreferences.instance.setFirstDownloadPartner(hotelId);

            String fontColor = responseDataHolder.getFirstHotelGalleryFontColor();

            if(fontColor != null)
            {
                AppPreferences.instance.setFirstDownloadPartnerFontColor(fontColor);
            }

            String bg1 = responseDataHolder.getFirstHotelGradientBGColor();

            if(bg1 != null)
            {
                AppPreferences.instance.setFirstDownloadPartnerBgColor(bg1);
            }
        }

        return partnersMap;
    }

    /**
     * Returns {map key, field 5 of its value} only when the download history is non-empty and the
     * merged map holds exactly one entry. With two partners, for example, the result is null.
     */
    public static String[] getSinglePartnerInfo(QRResponseDataHolder dataHolder)
    {
        try
        {
            if(dataHolder != null && dataHolder.getDownloadPartnerHistory() != null)
            {
                if(!dataHolder.getDownloadPartnerHistory().isEmpty())
                {
                    Map<String, String> partnersMap = collectPartnersData2(dataHolder);

                    if(partnersMap.size() == 1)
                    {
                        String destinationId = (String) partnersMap.keySet().toArray()[0];
                        String partnerInfo = (String) partnersMap.values().toArray()[0];

                        if(partnerInfo != null)
                        {
                            String[] array = partnerInfo.split("@@");

                            // A stored value with fewer than six "@@" fields throws here; the
                            // exception is caught and logged, and null is returned.
                            if(array[5] != null)
                            {
                                return new String[]{destinationId, array[5]};
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            Logger2.error(WebActivity2.class.getSimpleName(), "Exception!!!", e);
        }

        return null;
    }

    @Override
    public final void onBackPressed()
    {
        // Back first walks the WebView's history. Only on the first page does it close, through
        // closeActivity for the partner site or through the default back press otherwise.
        if(webView != null && webView.canGoBack())
        {
            webView.goBack();

            return;
        }

        if(isPartnerSite)
        {
            closeActivity();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        // The WebView is removed from its container before it is destroyed, so the view tree no
        // longer holds it. Nothing is done when no WebView was ever created.
        if(container != null)
        {
            if(webView != null)
            {
                container.removeAllViews();
                webView.destroy();
            }
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        if(webView != null)
        {
            // Each resume resets the page to the full display height, without the 32 px cut that
            // onPageFinished applies in bottom bar mode 2.
            webView.getLayoutParams().height = getResources().getDisplayMetrics().heightPixels;
            webView.requestLayout();
        }
    }

    /**
     * Set only by onPageFinished when it starts the hidAndCid poll; while it is non-null no second
     * poll is started.
     */
    public Handler partnersHandler;
}
