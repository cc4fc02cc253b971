package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.cardview.widget.CardView;

import app.dialog.AlertDialogFactory;
import app.callbacks.MapShowListener;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.gson.Gson;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.WebActivityForHtmlCustomNode;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import logging.Logger2;
import app.settings.AppPreferences;
import app.state.AppState;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class HotelInfoHotelAndCityEnterActivity extends TaskFragmentActivity implements ViewSwitcher.ViewFactory, MapShowListener {

    public CardView cityCard;
    public CardView cityInfoCardUpper;
    public LinearLayout arrowLayout;

    public CardView cityCardSecondary;
    public CardView citySmallLogoCard;

    public RelativeLayout captionContainer;

    public FrameLayout containerFrame;

    public TextView captionView;

    public float captionMaxWidth;

    public static String currentCaption;
    public ImageSwitcher mainImageSwitcher;
    public ImageSwitcher secondImageSwitcher;

    public Animation inAnimation;
    public Animation moveOutLeftAnimation;
    public Animation fadeAnimation;

    public ArrayList<CityCaptionSlide> captionSlides;

    public boolean autoSlideEnabled = false;
    public int slideCounter = 0;
    public int currentSlide = 0;

    public String navigationGoal;

    public boolean hotelListReady = false;

    public boolean cityViewLoaded;

    public AppUpdateManager appUpdateManager;
    public InstallStateListener2 cityDownloadHelper;

    public boolean cityImageLoading = false;

    public boolean downloadWatchRunning = false;

    public boolean cardHidden;

    // set when the user switches slides by hand
    public boolean skipNextRefresh = false;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final class CityCaptionSlide {

        public String cityName;
        public String cityId;
        public String caption;

        public CityCaptionSlide(String cityNameParam, String cityIdParam, String captionParam) {
            cityName = cityNameParam;
            cityId = cityIdParam;
            caption = captionParam;
        }
    }

    /**
     * Clearing these flags makes the next start reload the hotel list, city view and image state;
     * the spinner is hidden so it is not left showing.
     */
    @Override
    public final void onStop() {
        super.onStop();
        hotelListReady = false;
        cityImageLoading = false;
        downloadWatchRunning = false;
        cityViewLoaded = false;
        cardHidden = false;

        RelativeLayout spinner = findViewById(R.id.spinnerRL);

        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }

    }

    /**
     * Consumes clicks so they do not reach views underneath.
     */
    public void noAction(View view) {
        // dummy, prevent clickthrough
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Same reset as onStop, so returning from the background starts from a clean state.
     */
    @Override
    public final void onPause() {
        super.onPause();
        hotelListReady = false;
        cityImageLoading = false;
        downloadWatchRunning = false;
        cityViewLoaded = false;
        cardHidden = false;
    }

    @Override
    public void showOnMap(View v) {
        v.startAnimation(alphaAnimation);
        openMap();
    }

    /**
     * Switcher images fill the frame, cropped, on a white background.
     */
    @Override
    public final View makeView() {
        final ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        imageView.setBackgroundColor(this.getResources().getColor(R.color.color_white_true));

        return imageView;
    }

    public final void updatePreviousSlide() {

        if (secondImageSwitcher == null) {
            return;
        }

        // Steps back one slide, wrapping from the first slide to the last. captionSlides must not
        // be empty.
        int reverseSlide = currentSlide - 1;

        if (reverseSlide < 0) {
            reverseSlide = captionSlides.size() - 1;
        }

        secondImageSwitcher.setInAnimation(inAnimation);
        secondImageSwitcher.setOutAnimation(moveOutLeftAnimation);

        CityCaptionSlide slideData = captionSlides.get(reverseSlide);

        final AppDataContainer appData = AppData.getInstance().getContainer();

        try {

            // Without a media URL for the city, the method returns and currentSlide is left
            // unchanged.
            if (appData == null || appData.cityMediaUrls == null || !appData.cityMediaUrls.containsKey(slideData.cityId)) {
                return;
            }

            // The image resource id is the base media URL with the city id appended.
            String tempImageResourceId = (appData.cityMediaUrls != null && appData.cityMediaUrls.containsKey(slideData.cityId) ? appData.cityMediaUrls.get(slideData.cityId) + slideData.cityId : null);

            // Splits on single spaces, so repeated spaces yield empty words.
            String[] splitCaption = slideData.caption.trim().split(" ");

            // one word per line; remember the widest word
            int maxLength = 0;
            int widestWordIndex = 0;
            StringBuilder correctedCaption = new StringBuilder();

            for (int i = 0; i < splitCaption.length; i++) {
                if (i > 0) {
                    correctedCaption.append("\n");
                }

                correctedCaption.append(splitCaption[i].trim());

                if (splitCaption[i].trim().length() > maxLength) {
                    maxLength = splitCaption[i].trim().length();
                    widestWordIndex = i;
                }
            }

            float textSize;

            // Every per-mode array here is indexed by bottomBarLayoutMode, which must be 0, 1 or
            // 2.
            float font_sizesSlide[] = {16.0f, 20.0f, 22.0f};

            textSize = font_sizesSlide[bottomBarLayoutMode];

            String oneLineCaption = "";

            // Sizing runs only for captions of fewer than four words; longer captions leave
            // oneLineCaption empty, so an empty caption is shown.
            if (splitCaption.length < 4) {

                // Padding is twice the per-side value in pixels; at density 2 in mode 0 this is 32
                // + 32 = 64 px.
                int[] padding = new int[]{(int) (displayMetrics.density * 16.0f + displayMetrics.density * 16.0f), (int) (displayMetrics.density * 20.0f + displayMetrics.density * 20.0f), (int) (displayMetrics.density * 30.0f + displayMetrics.density * 30.0f)};

                // captionMaxWidth is in dp and is converted to pixels before the padding is taken
                // off.
                int realWidth = (int) (captionMaxWidth * displayMetrics.density) - padding[bottomBarLayoutMode];

                float min_font_sizes[] = {10.0f, 12.0f, 14.0f};

                Paint textPaint = new Paint();

                // shrink the font until the widest word fits or the minimum size is reached
                for (float textModifier = 0; textModifier < 100.f; textModifier++) {

                    textSize = font_sizesSlide[bottomBarLayoutMode] - (0.25f * textModifier * 8.0f);

                    float newTestTextSize = textSize * displayMetrics.density;

                    textPaint.setTextSize(newTestTextSize);

                    int textWidth = (int) textPaint.measureText(splitCaption[widestWordIndex]);

                    // Stops at the minimum size even if the widest word still does not fit.
                    if (textWidth <= realWidth || textSize <= min_font_sizes[bottomBarLayoutMode]) {
                        oneLineCaption = correctedCaption.toString();
                        break;
                    }
                }
            }

            Drawable drToRight = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(tempImageResourceId, secondImageSwitcher, 0, 0, this, oneLineCaption, captionView, captionContainer, textSize);
            if (drToRight != null) {
                secondImageSwitcher.setImageDrawable(drToRight);

                SpannableString spanned = new SpannableString(oneLineCaption);
                spanned.setSpan(new UnderlineSpan(), 0, spanned.length(), 0);

                captionView.setText(spanned);

                captionView.setTextSize(textSize);

                // show the caption container if it was hidden
                if (captionContainer.getVisibility() == View.GONE) {
                    captionContainer.setVisibility(View.VISIBLE);
                    captionContainer.invalidate();
                }

            }

            // currentSlide moves even when no drawable was returned, as long as the city has a
            // media URL.
            currentSlide = reverseSlide;

        } catch (Exception ex) {
            Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
        }
    }

    /**
     * Picks a size from a per-mode box width. Mode 0: 20 sp, 18 sp if the text is wider than 172
     * dp, 16 sp if wider than 1.8 × 172 dp. The second check overrides the first.
     */
    public final void fitTextSize(TextView tv, String text) {

        float customWidth = 172.0f * displayMetrics.density;

        if (bottomBarLayoutMode == 1) {
            customWidth = 266.0f * displayMetrics.density;
        } else if (bottomBarLayoutMode == 2) {
            customWidth = 324.0f * displayMetrics.density;
        }

        Paint textPaint = new Paint();

        float textSize = 0;

        float font_sizes[] = {20.0f, 30.0f, 32.0f};

        textSize = font_sizes[(bottomBarLayoutMode)];

        textPaint.setTextSize(textSize * displayMetrics.density);
        float textWidth = textPaint.measureText(text);

        if (textWidth > 1.0f * customWidth) {
            textSize = font_sizes[bottomBarLayoutMode] - 2.0f;
        }

        if (textWidth > 1.8f * customWidth) {
            textSize = font_sizes[bottomBarLayoutMode] - 4.0f;
        }

        tv.setTextSize(textSize);
    }

    /**
     * Sets skipNextRefresh only after switching, so the switch itself is not skipped.
     */
    public void prevSlide(View v) {
        updatePreviousSlide();
        skipNextRefresh = true;
    }

    public void nextSlide(View v) {
        advanceCaptionSlide();
        skipNextRefresh = true;
    }

    /**
     * Downloads the destination list and caches it in a local file.
     */
    public static final class CitiesDownloadTask extends AGAsyncTask {

        @Override
        public final Object doInBackground(Object[] params) {
            String language = AppPreferences.instance.getCurrentLanguage();

            StringBuilder url = new StringBuilder().append("https://tours.example/rest/datapub/mobdestinations/").append(language);

            ResponseHolder<CitiesContainer> httpResponse = HttpRequestHelper.sendHttpRequestForCities(url.toString(), (String) params[0]);

            if (httpResponse != null) {

                CitiesContainer cities = httpResponse.getResponse();

                // Serializing and writing under CITIES_MONITOR keeps the cache file from being
                // written while another holder of the monitor uses it.
                synchronized (AppData.CITIES_MONITOR) {

                    String json = new Gson().toJson(cities);

                    final String storagePath = AppState.getStoragePath();

                    File filePlaces = new File(storagePath + File.separator + "placesCache.json");

                    BufferedWriter bufferedWriter;
                    try {
                        // FileWriter replaces any previous cache; a write failure is only logged
                        // and the response is still returned.
                        bufferedWriter = new BufferedWriter(new FileWriter(filePlaces));
                        bufferedWriter.write(json);
                        bufferedWriter.close();
                    } catch (IOException ex) {
                        Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    }

                }

            }

            // May be null when the request gave no response; no cache is written in that case.
            return httpResponse;
        }
    }

    public void showHotelInUpperView(View v) {
        citySmallLogoCard.setVisibility(View.VISIBLE);
        cityInfoCardUpper.setVisibility(View.GONE);
        cityCardSecondary.setVisibility(View.VISIBLE);
        cityCard.setVisibility(View.GONE);
        // currentCaption is static, so clearing it affects every instance.
        currentCaption = null;
    }

    /**
     * node supplies the activity title for videos opened from this page.
     */
    public final class HotelWebViewClient extends WebViewClient {

        public final Node node;

        public HotelWebViewClient(Node param) {
            super();
            node = param;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            view.evaluateJavascript(
                    "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String html) {

                        }
                    });

            // Adds an "each" helper to Object.prototype and attaches a click listener to every
            // anchor on the page once loading finishes.
            view.loadUrl("javascript: Object.prototype.each = function (fn, bind) {\n" +
                    "                console.log(bind);\n" +
                    "                for (var i = 0; i < this.length; i++) {\n" +
                    "                    if (i in this) {\n" +
                    "                        fn.call(bind, this[i], i, this);\n" +
                    "                    }\n" +
                    "                }\n" +
                    "            };\n" +
                    "\n" +
                    "            var _addListener = document.addEventListener || document.attachEvent,\n" +
                    "                _eventClick = window.addEventListener ? 'click' : 'onclick';\n" +
                    "\n" +
                    "            var elements = document.getElementsByTagName(\"a\");\n" +
                    "\n" +
                    "            elements.each(function (el) {\n" +
                    "               _addListener.call(el, _eventClick, function () {\n" +
                    "               const href = el.getAttribute('href'); \n" +
                    "                }, false);\n" +
                    "            })");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Any SSL error cancels the load, so pages with certificate problems are never shown.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            if (handler != null) {
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            if (view == null || request == null) {
                return false;
            }

            String url = request.getUrl().toString();

            try {

                long currentActionTime = SystemClock.elapsedRealtime();

                // 1 second debounce
                if (currentActionTime - HotelInfoHotelAndCityEnterActivity.this.lastActionTime > 1000) {
                    HotelInfoHotelAndCityEnterActivity.this.lastActionTime = currentActionTime;

                    String tempUrl = url.toLowerCase();
                    String[] urlParts = tempUrl.split("_");
                    int partCount = urlParts.length;

                    // check if it is actually a in-app node link, then go there...
                    if (partCount > 1 && urlParts[partCount - 2].equals("node")) {

                        String nodeId = urlParts[(partCount - 1)];

                        // is it a valid node id?
                        Node nodeExists = AppData.getInstance().getNodeById(nodeId);

                        if (nodeExists != null) {

                            Intent getIntent = null;

                            if (nodeExists.getType().equals(IHotelNode.NODE_TYPE.INFO.name())) {
                                // info pages from an attachment open their first document
                                if (nodeExists.isFromAttachment()) {

                                    HashMap<String, Object> extras = new HashMap<>();
                                    extras.put("nodeId", nodeExists.getId());
                                    extras.put("documentNumber", "0");
                                    extras.put("activityTitle", nodeExists.getName());

                                    openActivityNode(".hotels.HotelInfoInformationActivity", extras);

                                    return true;
                                } else {
                                    getIntent = new Intent(HotelInfoHotelAndCityEnterActivity.this, HotelInfoInformationActivity.class);
                                }

                            } else if (nodeExists.getType().equals(IHotelNode.NODE_TYPE.CUSTOM.name())) {
                                getIntent = new Intent(HotelInfoHotelAndCityEnterActivity.this, WebActivityForHtmlCustomNode.class);
                            }

                            // Node types other than INFO and CUSTOM fall through to openNode.
                            if (getIntent != null) {
                                getIntent.putExtra("nodeId", nodeId);
                                startActivity(getIntent);
                            } else {
                                openNode(nodeExists);

                            }

                            return true;
                        }
                    }

                    // The recipient is the path part of the mailto URL. Any failure, including no
                    // app to handle the intent, shows the no-email toast.
                    if (url.toLowerCase().contains("mailto:")) {

                        try {

                            URL getUrl;

                            getUrl = new URL(url);

                            String address = getUrl.getPath();
                            final String[] recipients = {address};

                            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);

                            startActivity(emailIntent);

                        } catch (Exception ex) {
                            showToast(getResources().getString(R.string.no_email_app_text));
                        }


                        return true;
                    }

                    Intent getIntent;
                    // The in-app viewer is tried first; if starting it throws, the PDF goes to any
                    // app that can view the URL.
                    if (url.toLowerCase().contains(".pdf")) {
                        try {
                            getIntent = new Intent(HotelInfoHotelAndCityEnterActivity.this, HotelInfoPdfViewActivity.class);
                            getIntent.putExtra("urlForPdf", url);
                            getIntent.putExtra("isHotelItem", true);
                            startActivity(getIntent);
                        } catch (Exception ex) {
                            Intent generalPdfIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(generalPdfIntent);
                        }

                        return true;

                    } else if (url.toLowerCase().contains(".mp4")) {

                        // The URL is lowercased here, so the stream path passed on is lowercase
                        // too.
                        url = url.toLowerCase();

                        String localPath = null;
                        String fileName = null;
                        String subpath = null;
                        File videoFile = null;

                        fileName = url.toLowerCase().substring(url.toLowerCase().lastIndexOf("/") + 1);

                        final AppDataContainer appData = AppData.getInstance().getContainer();

                        if (appData != null) {

                            // Hotel-wide media are checked before per-language media; the folder
                            // name adds the hotel language only in the second case.
                            if (appData.hotelMediaUrls != null && appData.hotelMediaUrls.containsKey(fileName)) {
                                subpath = "hotel_" + AppPreferences.instance.getHotelId();
                            } else if (appData.hotelLangMediaUrls != null && appData.hotelLangMediaUrls.containsKey(fileName)) {
                                subpath = "hotel_" + AppPreferences.instance.getHotelId() + "_" + AppPreferences.instance.getHotelLanguage();
                            }

                        }

                        if (subpath != null) {
                            localPath = AppState.getStoragePath() + File.separator + subpath + File.separator + fileName;
                            videoFile = new File(localPath);
                        }

                        // local file first:
                        if ((subpath != null) && (videoFile.exists())) {

                            HashMap<String, Object> extras = new HashMap<>();
                            extras.put("videoPath", localPath);
                            extras.put("activityTitle", node.getName());
                            extras.put("isFromHtmlCustomNode", true);

                            openActivityNode(".hotels.SlideShowVideoHelpActivity", extras);

                            overridePendingTransition(R.anim.move_in, R.anim.move_out);

                            // or as a stream?
                        } else if (AppState.isConnectionUsable()) {

                            HashMap<String, Object> extras = new HashMap<>();
                            extras.put("videoPath", url.toLowerCase());
                            extras.put("activityTitle", node.getName());
                            extras.put("isFromHtmlCustomNode", true);

                            openActivityNode(".hotels.SlideShowVideoHelpActivity", extras);

                            overridePendingTransition(R.anim.move_in, R.anim.move_out);


                        } else {
                            showToast(HotelInfoHotelAndCityEnterActivity.this.getString(R.string.network_connection_reqired));
                        }

                        return true;

                    }

                    // All other URLs are handed to an external app rather than loaded in the
                    // WebView.
                    getIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    startActivity(getIntent);
                }

                return true;

            } catch (Exception ex) {
                Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
            }

            // Reached only after an exception; the URL is then opened externally.
            Intent navigate = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(navigate);
            return true;

        }
    }

    public final void dialogForCompleteUpdateAndUnregister() {

        HotelUpdateClickListener updateClickListener = new HotelUpdateClickListener(this);

        Dialog alertDialog = AlertDialogFactory.instance.buildWithPositive(
                this,
                null,
                getString(R.string.update_just_download),
                getString(R.string.restart),
                updateClickListener);

        // Only the dialog's button can close it.
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.show();

        // Stops install-state updates reaching cityDownloadHelper once the dialog is up.
        HotelInfoHotelAndCityEnterActivity.this.unregisterInstallStateUpdListener();
    }

    public void goToHotelServicesActivity(View v) {
        openHotelRootPage();
    }

    public void goToCityServicesActivity(View v) {
        openHotelServices();
    }

    public void clickOnSpecialBanner(View v) {
        openServicesIfLoaded();
    }

    /**
     * Does nothing unless both the manager and the listener exist.
     */
    public final void unregisterInstallStateUpdListener() {
        if (appUpdateManager != null) {
            if (cityDownloadHelper != null) {
                appUpdateManager.unregisterListener(cityDownloadHelper);
            }
        }
    }

}
