/*
 * Drives the entry screen that shows a hotel card and a destination card, each with its own image
 * rotation, plus offline-download controls for both. Handlers bound to the main looper run
 * self-rescheduling runnables: slideRunnable steps the hotel image through hotelNodes and
 * refreshRunnable steps the city caption slides in captionSlides. Both stop rescheduling once
 * onPause or onStop clears their enabling flags. Data arrives asynchronously: onCreate may start a
 * polling timer, and onDataUpdated, once the shared AppData container is filled, resolves deep
 * links, starts downloads or updates and opens pending pages, then builds the slideshows and may
 * offer the download dialog. Download state lives in the preference maps citiesViewMode and
 * hotelsLoad, whose values are "online" or a percentage string, and the load-or-remove methods
 * read them to choose between cancelling, deleting and starting a download.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import androidx.cardview.widget.CardView;
import app.callbacks.MapShowListener;
import app.callbacks.MultiClickListener;
import app.dialog.AlertDialogBuilder;
import app.poi.PoiItem;
import app.settings.AppPreferences;
import app.state.AppState;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.download.DMDownloadManager;
import com.cyrotia.audioguide.data.download.IDownload;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.PoiViewType;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import logging.Logger2;
import util.StringConcat;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.HandlerThread;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import app.tasks.UiTaskRunnable;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.json.PoiDocWrapper;
import com.cyrotia.audioguide.ui.activities.WebActivityForHtmlCustomNode;
import com.cyrotia.mtg.model.json.DestinationInfoDoc;
import java.util.Objects;
import android.graphics.Color;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Collections;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import utils.Strings;
import android.view.animation.AnimationUtils;
import androidx.fragment.app.FragmentManager;
import com.cyrotia.audioguide.data.ResourceType;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.providers.RemoteUrlAccessProvider;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.trncic.library.DottedProgressBar;
import app.imageloader.BitmapDecoder;
import java.io.InputStream;
import app.location.LocationTracker;
import imagerequest.CachedMediaStream;
import android.annotation.SuppressLint;
import app.ui.support.BooleanHolder;
import player.PoiPlayer;
import util.PathUtils;
import util.StringConcat;
import android.os.SystemClock;
import app.ads.AdsManager;
import com.cyrotia.audioguide.ui.activities.NotificationActivity;
import com.cyrotia.audioguide.workers.SubscribeWorkerHotelSystemMessages;
import com.cyrotia.mtg.model.json.HotelInfoDoc;
import java.util.Random;
import util.ThreadLocalHolder;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import com.google.gson.Gson;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;



/**
 * Implements ViewSwitcher.ViewFactory so makeView supplies the ImageView children of the image
 * switchers, and MapShowListener so showOnMap can open the map. Most screen state lives in public
 * fields, and several helper listeners are built with this activity as their argument.
 */
public class HotelInfoHotelAndCityEnterActivity extends TaskFragmentActivity implements ViewSwitcher.ViewFactory, MapShowListener {

    /**
     * Value holder for one city caption slide, built by showCityImage and read by
     * advanceCaptionSlide and updatePreviousSlide.
     */
    public static final class CityCaptionSlide {
        public String cityName;
        public String cityId;
        public String caption;

        /**
         * Arguments are stored in declared order. showCityImage passes the node id as n, the
         * chosen media file name (or null) as id and the title as c, so cityId ends up holding an
         * image file name, which is the key looked up in cityMediaUrls.
         */
        public CityCaptionSlide(String n, String id, String c) {
            this.cityName = n;
            this.cityId = id;
            this.caption = c;
        }
    }

    /**
     * When false, cancelHotelDownload does nothing and openServicesIfLoaded only shows a wait
     * toast instead of opening services. Being static, the value is shared by every instance of
     * this activity.
     */
    public static boolean couchService = true;
    /**
     * Destination id shown in the upper card by showCityInUpperView, or null after
     * showHotelInUpperView. Being static, it outlives any single activity instance.
     */
    public static String currentCaption;
    public CardView cityCardView;
    public TextView hotelSmallTitle;
    public TextView cityNameText2;
    public boolean banner;
    public boolean containImage;
    public boolean hotelLayoutInitialized;
    public boolean showedDialog;
    public RelativeLayout photoLayout;
    public float maxTextWidth;
    public CardView cityCard;
    public CardView cityCard2;
    /**
     * Layout switch: many branches treat the value 2 as the mode with secondary small titles and
     * images, which the start-page Javadoc calls tablet mode, and any other value as the default
     * layout.
     */
    public int layoutMode;
    public RelativeLayout cityTextLayout;
    public CardView citiesSwitchCard;
    public CardView citySmallLogoCard;
    public CardView cityInfoCardUpper;
    public ImageView hotelSecondaryImage;
    public ImageView citySecondaryImage;
    public String navigationGoal;
    public TextView captionView;
    public LinearLayout arrowLayout;
    public TextView cityNameText;
    public ImageSwitcher mainImageSwitcher;
    public ImageSwitcher secondImageSwitcher;
    public ImageSwitcher thirdImageSwitcher;
    public ImageView backgroundImageView;
    public AppUpdateManager appUpdateManager;
    public FrameLayout containerFrame;
    public InstallStateListener2 updateStateListener;
    public Timer refreshTimer;
    public boolean isPaused;
    public Calendar currentCalendar;
    public boolean isPartnerHotel;
    /**
     * When true, the city header, the background image, the city title and the download dialog
     * work are skipped, and advanceCaptionSlide joins caption words with spaces instead of line
     * breaks.
     */
    public boolean backgroundLoadDisabled;
    public boolean containerImageLoaded;
    public GestureDetector cityGestureDetector;
    public boolean screenInitialized;
    public GestureDetector hotelGestureDetector;
    public Animation fadeAnimation;
    public Animation moveOutAnimation;
    public Animation inAnimation;
    public Animation moveOutLeftAnimation;
    /**
     * Nodes shown by the hotel image slideshow. startImageSlideshow rebuilds the list with the
     * root node first, and slideCounter indexes into it.
     */
    public ArrayList<Node> hotelNodes;
    public ArrayList<CityCaptionSlide> captionSlides;
    public boolean imagesLoaded = false;
    public boolean autoSlideEnabled = false;
    public boolean cityViewLoaded = false;
    public boolean slideShowStarted = false;
    public int slideCounter = 0;
    public int currentSlide = 0;
    /**
     * Delay in milliseconds between hotel image steps. It stays -1 until startImageSlideshow sets
     * it from the poi's image interval.
     */
    public int imageSlideDelay = -1;
    /**
     * Delay in milliseconds between city caption slides. showCityImage sets it and never lets it
     * fall below 5000.
     */
    public int cityRefreshDelay = -1;
    public int thirdSlideDelay = -1;
    public boolean hotelListReady = false;
    public boolean cityImageLoading = false;
    public boolean thirdSlideEnabled = false;
    public boolean skipNextSlide = false;
    public boolean skipNextRefresh = false;
    public long lastActionTime = 0L;
    public boolean pendingRefresh = false;
    public boolean pendingUpdateCheck = false;

    /**
     * Maps a hotel id to the node id that openServicesIfLoaded passes to the services screen.
     * showCityImage also checks whether the hotel id is a key here when deciding to skip the
     * caption on short or landscape screens.
     */
    public final HashMap<String, String> loadedCityKeys = new HashMap<>();
    /**
     * Posts to the main looper, so the slide runnable may touch views directly.
     */
    public final Handler slideHandler = new Handler(Looper.getMainLooper());
    public final Runnable slideRunnable = new Runnable() {
        @Override
        public final void run() {
            // hotelListReady is the on/off switch. onPause and onStop clear it, so the next tick
            // removes pending copies instead of rescheduling.
            if (hotelListReady) {
                // skipNextSlide lets one tick pass without a step while the cycle keeps running.
                if (skipNextSlide) {
                    skipNextSlide = false;
                } else {
                    showNextImage(HotelInfoHotelAndCityEnterActivity.this);
                }
                // Removing pending copies before posting keeps a single queued instance on this
                // handler, even if the runnable was posted from somewhere else as well.
                slideHandler.removeCallbacks(slideRunnable);
                slideHandler.postDelayed(this, imageSlideDelay);
                return;
            }
            slideHandler.removeCallbacks(slideRunnable);
        }
    };

    public final Handler imageHandler = new Handler(Looper.getMainLooper());
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            // cityImageLoading gates the caption rotation the same way hotelListReady gates the
            // hotel slides. onPause and onStop clear it.
            if (cityImageLoading) {
                // prevSlide and nextSlide set skipNextRefresh after a manual step, so the timer
                // lets its next tick pass and the chosen slide stays visible for an extra
                // interval.
                if (skipNextRefresh) {
                    skipNextRefresh = false;
                } else {
                    advanceCaptionSlide();
                }
                imageHandler.removeCallbacks(refreshRunnable);
                // Reschedules with cityRefreshDelay, which showCityImage keeps at 5000 ms or more.
                imageHandler.postDelayed(this, cityRefreshDelay);
                return;
            }
            imageHandler.removeCallbacks(refreshRunnable);
        }
    };

    public final Handler thirdSlideHandler = new Handler(Looper.getMainLooper());
    public final Runnable thirdSlideRunnable = new Runnable() {
        @Override
        public final void run() {
            // Follows the same check-then-reschedule pattern, using thirdSlideEnabled and
            // thirdSlideDelay.
            if (thirdSlideEnabled) {
                if (thirdImageSwitcher != null) {
                    throw null;
                }
                thirdSlideHandler.removeCallbacks(thirdSlideRunnable);
                thirdSlideHandler.postDelayed(this, thirdSlideDelay);
                return;
            }
            thirdSlideHandler.removeCallbacks(thirdSlideRunnable);
        }
    };
    /**
     * Declared volatile, so a write from one thread becomes visible to reads on other threads
     * without locking.
     */
    public volatile int taskCounter = 0;
    public boolean updateFlowStarted = false;

    /**
     * Steps the hotel slideshow one image back, wrapping from the first entry to the last: with
     * four nodes and slideCounter 0, the index becomes 3. The backward in and out animations are
     * set before the drawable changes, so the switcher animates in that direction.
     */
    public static void showPreviousImage(HotelInfoHotelAndCityEnterActivity act) {
        if (act.mainImageSwitcher == null) {
            return;
        }

        int index = act.slideCounter - 1;
        if (index < 0) {
            index = act.hotelNodes.size() - 1;
        }

        try {
            act.mainImageSwitcher.setInAnimation(act.inAnimation);
            act.mainImageSwitcher.setOutAnimation(act.moveOutLeftAnimation);


            Drawable drawable;
            // Index 0 is shown as the hotel's own image from the preferences when hotel info has a
            // root node id. This matches startImageSlideshow, which puts that root node first. The
            // stored name has "mobile" replaced by "tablet" before it is requested.
            if (AppData.getInstance().getHotelInfo() != null &&
                    AppData.getInstance().getHotelInfo().getRootNodeId() != null  &&
                    index == 0) {

                String hotelImage = AppPreferences.instance.getHotelImage();
                if (hotelImage != null && !hotelImage.isEmpty()) {
                    // The city card is hidden whenever the hotel's own image is shown.
                    if (act.cityCardView != null) {
                        act.cityCardView.setVisibility(View.GONE);
                    }

                    String imgName = hotelImage.replace("mobile", "tablet");
                    drawable = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(imgName, act.mainImageSwitcher,
                            0, 0, act, "", null, null, 0f);

                    if (drawable != null) {
                        act.mainImageSwitcher.setImageDrawable(drawable);
                    }
                }
            } else {
                String imageUrl = null;
                AppDataContainer jsonContainer = AppData.getInstance().getContainer();
                // Other entries use the third element of the node's main-image array as the media
                // key, or the third element of its first image entry when there are no main
                // images. The URL is the base stored for that key in hotelMediaUrls followed by
                // the key itself.
                Node node = act.hotelNodes.get(index);

                if (node.getMainImages() != null) {
                    if (jsonContainer != null) {
                        String key = node.getMainImages()[2];
                        if (jsonContainer.hotelMediaUrls != null && jsonContainer.hotelMediaUrls.containsKey(key)) {
                            imageUrl = jsonContainer.hotelMediaUrls.get(key) + key;
                        }
                    }
                } else if (jsonContainer != null) {
                    String key = ((String[]) node.getImages().get(0))[2];
                    if (jsonContainer.hotelMediaUrls != null && jsonContainer.hotelMediaUrls.containsKey(key)) {
                        imageUrl = jsonContainer.hotelMediaUrls.get(key) + key;
                    }
                }


                // imageUrl stays null when no container or no URL base is known. The switcher is
                // only updated when a non-null drawable comes back.
                drawable = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(imageUrl, act.mainImageSwitcher,
                        0, 0, act, "", null, null, 0f);

                if (drawable != null) {
                    act.mainImageSwitcher.setImageDrawable(drawable);
                }
            }


            // slideCounter moves only when the body ran without an exception, so a failed load
            // leaves the position unchanged for the next tick.
            act.slideCounter = index;
        } catch (Exception e) {
            Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
        }
    }

    /**
     * Forward counterpart of showPreviousImage, called by slideRunnable on each interval. The
     * index wraps to 0 after the last node: with three nodes, slideCounter 2 becomes 0. It uses
     * the fade in-animation and the move-out animation instead of the backward pair.
     */
    public static void showNextImage(HotelInfoHotelAndCityEnterActivity act) {
        if (act.mainImageSwitcher == null) {
            return;
        }

        int index = act.slideCounter + 1;
        if (index > act.hotelNodes.size() - 1) {
            index = 0;
        }

        try {
            act.mainImageSwitcher.setInAnimation(act.fadeAnimation);
            act.mainImageSwitcher.setOutAnimation(act.moveOutAnimation);

            Drawable drawable;
            // Same rule as the backward step: index 0 shows the hotel's own image when a root node
            // id exists.
            if (AppData.getInstance().getHotelInfo() != null &&
                    AppData.getInstance().getHotelInfo().getRootNodeId() != null  &&
                    index == 0) {

                String hotelImage = AppPreferences.instance.getHotelImage();
                if (hotelImage != null && !hotelImage.isEmpty()) {
                    if (act.cityCardView != null) {
                        act.cityCardView.setVisibility(View.GONE);
                    }

                    String imgName = hotelImage.replace("mobile", "tablet");
                    drawable = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(imgName, act.mainImageSwitcher,
                            0, 0, act, "", null, null, 0f);

                    if (drawable != null) {
                        act.mainImageSwitcher.setImageDrawable(drawable);
                    }
                }
            } else {
                String imageUrl = null;
                AppDataContainer jsonContainer = AppData.getInstance().getContainer();
                Node node = act.hotelNodes.get(index);

                if (node.getMainImages() != null) {
                    if (jsonContainer != null) {
                        String key = node.getMainImages()[2];
                        if (jsonContainer.hotelMediaUrls != null && jsonContainer.hotelMediaUrls.containsKey(key)) {
                            imageUrl = jsonContainer.hotelMediaUrls.get(key) + key;
                        }
                    }
                } else if (jsonContainer != null) {
                    String key = ((String[]) node.getImages().get(0))[2];
                    if (jsonContainer.hotelMediaUrls != null && jsonContainer.hotelMediaUrls.containsKey(key)) {
                        imageUrl = jsonContainer.hotelMediaUrls.get(key) + key;
                    }
                }

                drawable = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(imageUrl, act.mainImageSwitcher,
                        0, 0, act, "", null, null, 0f);

                if (drawable != null && act.mainImageSwitcher != null) {
                    act.mainImageSwitcher.setImageDrawable(drawable);
                }
            }

            act.slideCounter = index;
        } catch (Exception e) {
            Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
        }
    }

    /**
     * Stops the timer that tracks the current hotel's download and drops its stored percentage,
     * then starts the hotel timer again and refreshes the loading indicator. onDataUpdated calls
     * it when the hotelsLoad entry exists and is not "100". It needs a usable connection
     * (otherwise it shows a toast), a hotel id, and couchService set.
     */
    public final void cancelHotelDownload() {
        final boolean networkInternet = AppState.isConnectionUsable();
        if (!networkInternet) {
            AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
            return;
        }

        final String key = AppPreferences.instance.getHotelId();
        if (key == null) return;

        if (!couchService) {
            return;
        }
        // Timers are kept per hotel id in a shared AppData map. Cancelling the timer and removing
        // the entry keeps later lookups from finding the stopped timer.
        final Timer t = (Timer) AppData.getInstance().getCheckDlsTimerForHotel2().get(key);
        if (t != null) {
            t.cancel();
            AppData.getInstance().getCheckDlsTimerForHotel2().remove(key);
        }
        // Drops the cached percentage for this hotel before the timer is restarted.
        AppData.getInstance().getHotelsPercents().remove(key);

        if (cancelDownloadIcon != null) {
            cancelDownloadIcon.setImageResource(R.drawable.cancel);
        }
        AppData.getInstance().startTimerForHotel();
        refreshLoadingState();
    }



    /**
     * Decides whether to ask the user about push notifications for the current hotel. It returns
     * true when no question is needed: the hotel is already in the disabled or enabled owner list,
     * the device is offline, or the hotel must be subscribed, in which case the subscribe worker
     * is enqueued directly. It returns false only after showing the yes/no dialog, whose listeners
     * take over from there.
     */
    public final boolean ensurePushPermission() {
        if (AppPreferences.instance.getHotelId() != null &&
                AppData.getInstance().getHotelInfo() != null &&
                AppData.getInstance().getHotelInfo().isPushEnabled()) {
            final String id = AppPreferences.instance.getHotelId();
            if (!AppPreferences.instance.getDisPushOwners().contains(id) &&
                    !AppPreferences.instance.getEnPushOwners().contains(id) &&
                    AppState.isConnectionUsable()) {
                if (AppPreferences.instance.getMustBePushOwners().contains(id)) {
                    FirebaseService.enqueueSubscribeWorker();
                    return true;
                } else {
                    // The question is the localized prompt followed by a space and the stored
                    // hotel name.
                    String msg = getString(R.string.receive_notifications_question) + " " + AppPreferences.instance.getHotelName();
                    AlertDialogBuilder.instance.buildWithTwoButtons(this, "", msg,
                            getString(R.string.answer_yes), getString(R.string.answer_no),
                            new PushPermissionClickListener(this), new HotelCityEnterClickListener(this), R.layout.alert_dialog_3).show();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reopens the page recorded in lastPageId. The text is split on ':' into a type and an id,
     * with two extra parts for class targets, for example "poi:abc" or "class:Name:flag:true".
     * Returns true when a screen was started and false when the target is unknown or anything
     * throws. A null id, or one without a second part, ends in the catch and gives false.
     */
    public final boolean openLinkTarget() {
        try {
            String lastPageId = AppPreferences.instance.getLastPageId();
            String[] parts = lastPageId.split(":");

            Intent intent;
            Bundle bundle;
            PoiItem poi;
            Node node;
            switch (parts[0]) {
                case "node":
                    // The id offers_generated_node is handled by showOffers rather than looked up
                    // as a node. A false result from showOffers falls through to return false.
                    if (parts[1].equals("offers_generated_node")) {
                        boolean hasOffers = showOffers();
                        if (hasOffers) {
                            return true;
                        }
                    } else {
                        node = AppData.getInstance().getNodeById(parts[1]);
                        if (node != null) {
                            openNode(node);
                            return true;
                        }
                    }
                    break;

                case "poi":
                    bundle = new Bundle();
                    poi = AppData.getInstance().getPoiById(parts[1]);
                    if (poi != null) {
                        PoiViewType viewType = poi.getViewType();
                        // Business-type pois open their own screen. Any other view type, or none,
                        // uses the standard poi screen.
                        if (viewType != null && viewType.equals(PoiViewType.business)) {
                            intent = new Intent(this, HotelInfoPOIBusinessActivity.class);
                        } else {
                            intent = new Intent(this, HotelInfoPOIActivity.class);
                        }
                        bundle.putString("activityTitle", poi.getTitle());
                        bundle.putString("poiId", parts[1]);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        return true;
                    }
                    break;

                case "poionmap":
                    bundle = new Bundle();
                    bundle.putBoolean("my_points_key", true);
                    // Only ids that are in the user's favourites open the map; others fall through
                    // to false.
                    if (FavoritesHelper.isUserFavorite(parts[1])) {
                        bundle.putString("poiId", parts[1]);
                        bundle.putInt("key_route_id", 0);
                        intent = new Intent(this, FastMapActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        return true;
                    }
                    break;

                case "class":
                    final HashMap<String, Object> map = new HashMap<>();
                    // With exactly four parts, the third is the extra key and the fourth its
                    // value. The literal strings "true" and "false" become Booleans and anything
                    // else stays a String, so "class:X:zoom:true" yields {zoom=true}. Any other
                    // part count sends an empty map.
                    if (parts.length == 4) {
                        if (parts[3].equals("true")) {
                            map.put(parts[2], true);
                        } else if (parts[3].equals("false")) {
                            map.put(parts[2], false);
                        } else {
                            map.put(parts[2], parts[3]);
                        }
                    }
                    openActivityNode(parts[1], map);
                    return true;

                case "service":
                    // goToService decides whether the id is a service target; a false result falls
                    // through.
                    if (goToService(parts[1], this)) {
                        return true;
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
        }

        return false;
    }

    /**
     * Starts the offline download of a city's map data after a free-space check, or explains the
     * shortfall in a dialog. Both sizes are whole megabytes, and the media size defaults to 200
     * when the container, destination or size is missing. With 500 MB free and 200 needed, the
     * remainder of 300 clears the 20 MB margin. With 210 free the remainder is 10, which gives the
     * first shortfall text; with 150 free it is -50, which gives the second.
     */
    public final void checkStorageAndDownload(String cityId) {
        // free storage and expected media size, in megabytes
        final long sizeMb = (int) (new File(AppState.getStoragePath()).getFreeSpace() / 1048576f);
        long sizeMediaMb = 200;
        try {
            sizeMediaMb = (int) (AppData.getInstance().getContainer().destination.getMediaSize() / 1048576f);
        } catch (Exception ignored) {}

        if (sizeMb - sizeMediaMb >= 20) {
            // The cast requires getJsonMap to return a HashMap. A missing or non-numeric entry for
            // the city is normalised to "0" before the map is written back, so later
            // Integer.parseInt calls on it succeed.
            final Map<String, String> citiesViewMode = AppPreferences.instance.getJsonMap("citiesViewMode");
            final HashMap<String, String> map = (HashMap<String, String>) citiesViewMode;
            boolean validPercent = false;
            if (map.get(cityId) != null) {
                try {
                    Integer.parseInt(map.get(cityId));
                    validPercent = true;
                } catch (Exception ignored) {}
            }
            if (!validPercent) {
                map.put(cityId, "0");
            }
            AppPreferences.instance.putJsonMap(citiesViewMode, "citiesViewMode");
            final String perc = map.get(cityId);
            // The cancel icon signals a running download. A stored value of exactly "100" switches
            // to the delete icon and the completed wording, which is then shown without the
            // appended percent sign.
            downloadStateIcon.setImageResource(R.drawable.cancel);
            String loadedPercent = String.format(getString(R.string.loaded_percent), perc);
            if (perc.equals("100")) {
                loadedPercent = String.format(getString(R.string.loaded_percent_2), "");
                downloadStateIcon.setImageResource(R.drawable.delete2);
            }
            final String finalPercValue = StringConcat.concat(loadedPercent, "%");
            downloadPercentText.setText(finalPercValue);
            if (perc.equals("100")) {
                downloadPercentText.setText(loadedPercent);
            }
            downloadPercentText.invalidate();
            // Starts the per-city map timer, keyed by city id and destination language, then
            // updates the loading indicator.
            AppData.getInstance().startTimerForCityMap(cityId, AppPreferences.instance.getDestinationLanguage());
            refreshLoadingState();
        } else {
            String msg;
            AlertDialogBuilder b = AlertDialogBuilder.instance;
            String title = getString(R.string.memory_check);
            String trueButton = getString(android.R.string.cancel);
            DialogInterface.OnClickListener listener;
            // A spare amount from 0 to 19 MB uses the first shortfall message with
            // MultiClickListener.THIRD_INSTANCE. A negative remainder uses the second message with
            // DialogClickListener.FIRST.
            if (sizeMb - sizeMediaMb >= 0) {
                msg = getString(R.string.memory_check_result_no_ok_1, sizeMediaMb, StringConcat.concatNumber("", sizeMb));
                listener = MultiClickListener.THIRD_INSTANCE;
            } else {
                msg = getString(R.string.memory_check_result_no_ok_2, sizeMediaMb, StringConcat.concatNumber("", sizeMb));
                listener = DialogClickListener.FIRST;
            }
            final Dialog d = b.buildWithPositive(this, title, msg, trueButton, listener);
            // The dialog can only be closed through its button.
            d.setCanceledOnTouchOutside(false);
            d.show();
        }
    }

    /**
     * Opens the services screen for the node id recorded for the current hotel in loadedCityKeys,
     * and returns true only when that screen was started. If data is incomplete and filling began
     * more than six minutes (360000 ms) ago, it goes back to the start page with
     * FLAG_ACTIVITY_CLEAR_TOP, finishes and returns false.
     */
    public final boolean openServicesIfLoaded() {
        boolean result = false;

        final String hotelId = AppPreferences.instance.getHotelId();
        if (hotelId != null && loadedCityKeys.get(hotelId) != null) {
            if (isDataIncomplete()) {
                long now = System.currentTimeMillis();
                if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0 && now - AppPreferences.instance.getLastTimeStartFillAppContainer() > 6 * 60 * 1000) {
                    final Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return false;
                }
            }
            // While couchService is false, the pending flags are cleared, waitingForLoad is raised
            // and only a wait toast is shown.
            if (!couchService) {
                remindersPending = false;
                pendingCityView = false;
                pendingBackPress = false;
                waitingForLoad = true;
                AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            } else {
                // autoSlideEnabled doubles as a one-shot guard against opening the screen twice.
                // onStart clears it, so the guard lasts until the activity is started again.
                if (!autoSlideEnabled) {
                    autoSlideEnabled = true;
                    remindersPending = false;
                    pendingCityView = false;
                    pendingBackPress = false;
                    launchActivity = null;
                    Intent serviceList = new Intent(this, HotelInfoServicesActivity.class);
                    Bundle b = new Bundle();
                    b.putString("nodeId", loadedCityKeys.get(hotelId));
                    serviceList.putExtras(b);
                    startActivity(serviceList);
                    AppData.getInstance().cacheSights();
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Removes a city's offline content. It flags the city's loading as interrupted and drops it
     * from citiesViewMode so it reads as not downloaded. It then resets the offline button text
     * and icon next to the given view, clears DM files ending in .sqlite for the city, and removes
     * matching download entries. The map passed in is changed and then persisted.
     */
    public final void deleteCityOffline(View view, String cityId, Map<String, String> map) {
        AppData.getInstance().isInterruptLoading.put(cityId, Boolean.TRUE);
        map.remove(cityId);
        AppPreferences.instance.putJsonMap(map, "citiesViewMode");
        // Views are matched by whether their toString text contains the id name; for Android views
        // that text includes the id's resource entry name when one is set. collectViews lists a
        // parent group once per child, but group entries never pass the TextView or ImageView
        // tests.
        for (View child : collectViews((View) view.getParent())) {
            if (child instanceof TextView && child.toString().contains("cityOfflineText")) {
                ((TextView) child).setText(getString(R.string.load_for_offline_2));
            } else if (child instanceof ImageView && child.toString().contains("cityOfflineImg")) {
                ((ImageView) child).setImageResource(R.drawable.download1);
            } else {
                // Views that match neither id are skipped without an invalidate.
                continue;
            }
            child.invalidate();
        }

        final ArrayList<String> urls = new ArrayList<>();
        urls.add(cityId);
        DMDownloadManager.getInstance().cleanSystemDM(urls, ".sqlite");
        // Removal goes through the iterator, so the downloads map can change while it is being
        // walked. An entry goes when its key or the string form of its value contains the city id;
        // matching is by substring.
        final Iterator<Map.Entry<String, IDownload>> i = DMDownloadManager.getInstance().getDownloads().entrySet().iterator();

        while (i.hasNext()) {
            final Map.Entry<String, IDownload> e = i.next();
            if (e.getValue().toString().contains(cityId) || e.getKey().contains(cityId)) {
                i.remove();
            }
        }

        AGActionBarActivity.showToast(getResources().getString(R.string.delete_content_success));
    }

	/**
	 * Box holding captionView over the city image. showCityImage sizes it, and the caption methods
	 * make it visible once a drawable is set.
	 */
	public RelativeLayout captionContainer;

	/**
	 * Set true by onDataUpdated once the container is filled. While it is false,
	 * openHotelServices, openHotelRootPage and openFDP only show a wait toast, and onResume skips
	 * slideshow setup.
	 */
	public static boolean couchJsonReady = true;
	public boolean isPaused2;

	/**
	 * Install-state listener that unregisterInstallStateUpdListener removes from appUpdateManager.
	 */
	public InstallStateListener2 cityDownloadHelper;
	public final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Caption width limit in dp, computed by showCityImage from screen size, layout mode and
	 * bottom bar mode. The caption fitters convert it to pixels.
	 */
	public float captionMaxWidth;

	/**
	 * Counterpart of deleteCityOffline for the hotel download: it removes the id from the
	 * hotelsLoad map, persists the map and resets the partner offline text and icon. It then
	 * clears the same DM files and download entries.
	 */
	public final void deleteCityContent(View view, String cityId, Map<String, String> loadMap) {
		AppData.getInstance().isInterruptLoading.put(cityId, Boolean.TRUE);

		// delete data from DM DB and JSON DB systems
		loadMap.remove(cityId);
		AppPreferences.instance.putJsonMap(loadMap, "hotelsLoad");
		for (View child1 : collectViews((View) view.getParent())) {
			if (child1 instanceof TextView
					&& child1.toString().contains("partnerOfflineText")) {
				TextView tv = (TextView) child1;
				tv.setText(getString(R.string.load_for_offline_2));
				tv.invalidate();
			} else if (child1 instanceof ImageView
					&& child1.toString().contains("partnerOfflineImg")) {
				ImageView imageView = (ImageView) child1;
				imageView.setImageResource(R.drawable.download1);
				imageView.invalidate();
			}
		}

		ArrayList<String> keys = new ArrayList<String>();
		keys.add(cityId);
		DMDownloadManager.getInstance().cleanSystemDM(keys, ".sqlite");
		Map<String, IDownload> downloadsMap = DMDownloadManager.getInstance().getDownloads();
		// Same substring match on key or value string as in deleteCityOffline, with removal
		// through the iterator.
		for (Iterator<Map.Entry<String, IDownload>> it = downloadsMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, IDownload> item = it.next();
			String val = item.getValue().toString();
			if (val.contains(cityId) || item.getKey().contains(cityId)) {
				it.remove();
			}
		}
		AGActionBarActivity.showToast(getResources().getString(R.string.delete_content_success));
	}

	/**
	 * Kicks off the offline load for a city. It makes sure citiesViewMode holds a numeric progress
	 * for the city, marks the city's lite JSON load as not completed, and posts a UiTaskRunnable
	 * (argument 8) on a new HandlerThread. It also switches the city offline button and percent
	 * text to their cancel and 0% states.
	 */
	@SuppressWarnings("unchecked")
	public final void startCityLoad(String cityId, View view) {
		HashMap<String, String> citiesViewList = (HashMap<String, String>) AppPreferences.instance.getJsonMap("citiesViewMode"); // default = 0
		// requireNonNull turns a missing entry into an exception, so the catch writes "0" for both
		// missing and non-numeric values, while an existing number such as "42" is kept.
		try {
			Integer.parseInt(Objects.requireNonNull(citiesViewList.get(cityId)));
		} catch (Exception e) {
			citiesViewList.put(cityId, "0");
		}

		AppPreferences.instance.putJsonMap(citiesViewList, "citiesViewMode");

		JsonRequestHelper.isLoadLiteCompleted.put(cityId, false);

		// initialize thread
		UiTaskRunnable uiRunnable = new UiTaskRunnable(cityId, 8);
		// Each call starts its own thread, named with ten random letters from randomLetters. The
		// runnable runs on that thread's looper, off the main thread.
		HandlerThread myThread = new HandlerThread(randomLetters());
		myThread.start();
		Handler handler = new Handler(myThread.getLooper());

		// run
		handler.post(uiRunnable);

		// view may be null; then only the percent text and the background icon are updated.
		if (view != null) {
			for (View child1 : collectViews((View) view.getParent())) {
				if (child1 instanceof TextView
						&& child1.toString().contains("cityOfflineText")) {
					TextView tv = (TextView) child1;
					tv.setText(getString(R.string.text_button_cancel));
				} else if (child1 instanceof ImageView
						&& child1.toString().contains("cityOfflineImg")) {
					ImageView imageView = (ImageView) child1;
					imageView.setImageResource(R.drawable.cancel);
				}
			}
		}

		if (cityPercentText != null) {
			// Built from the loaded_percent pattern with "0" and a trailing percent sign.
			String percentStr = String.format(getString(R.string.loaded_percent), "0") + "%";
			cityPercentText.setText(percentStr);
			cityPercentText.invalidate();
			if (backgroundImage != null) {
				backgroundImage.setImageResource(R.drawable.cancel);
			}
		}
		refreshLoadingWheel();
	} // startCityLoad

	/**
	 * Builds hotelNodes from the hotel's image node ids and starts slideRunnable, returning true
	 * only when there is something to rotate. It returns false without starting when there is no
	 * hotel id, no poi ("poi_2" in the container's alter mode, "poi" otherwise), a poi that is not
	 * a PoiDocWrapper, or a non-positive image interval. It also returns false when there are no
	 * image node ids or exactly one collected node.
	 */
	public final boolean startImageSlideshow() {
		// hide city image if visible
		if (cityCardView != null) cityCardView.setVisibility(View.GONE);

		String hotelIdOrNull = AppPreferences.instance.getHotelId();
		if (hotelIdOrNull == null) return false;

		AppDataContainer container = AppData.getInstance().getContainer();
		PoiItem poiItem;
		if (container != null && container.isAlterModeForPartner) {
			poiItem = AppData.getInstance().getPoiById("poi_2");
		} else {
			poiItem = AppData.getInstance().getPoiById("poi");
		}
		if (poiItem == null) return false;

		if (!(poiItem.poi instanceof PoiDocWrapper)) return false;

		PoiDocWrapper poiDocWrapper = (PoiDocWrapper) poiItem.poi;

		if (poiDocWrapper.getImageInterval() <= 0) return false;

		if (poiDocWrapper.getImageNodeIds() == null || poiDocWrapper.getImageNodeIds().isEmpty()) return false;

		// The interval is in seconds: an interval of 7 gives 7000 ms between steps.
		imageSlideDelay = 1000 * poiDocWrapper.getImageInterval();

		// reload node list for images
		hotelNodes = new ArrayList<Node>();

		// root node goes first
		if (AppData.getInstance().getHotelInfo().getRootNodeId() != null) {
			// Putting the root node at index 0 lines up with showNextImage and showPreviousImage,
			// which show the hotel's own image for index 0.
			hotelNodes.add(AppData.getInstance().getNodeById(AppData.getInstance().getHotelInfo().getRootNodeId()));
		}

		for (String id : poiDocWrapper.getImageNodeIds().values()) {
			Node node = AppData.getInstance().getNodeById(id);
			// Ids without a known node are skipped, so the list can be shorter than the id map.
			if (node != null)
				hotelNodes.add(node);
		}

		// A single node, such as the root alone, leaves nothing to rotate.
		if (hotelNodes.size() == 1) {
			return false;
		}

		hotelListReady = true;
		// Restarting at 0 means the first timed step shows index 1.
		slideCounter = 0;

		// Removing first keeps a repeated call from leaving two rotation cycles queued.
		slideHandler.removeCallbacks(slideRunnable);
		slideHandler.postDelayed(slideRunnable, imageSlideDelay);

		return true;
	} // startImageSlideshow

	// Open hotel services page
	public final boolean openHotelServices() {
		// Opens the services screen for the current destination, returning true after starting it.
		// It returns false when data is stale (incomplete, with filling started over six minutes
		// ago), in which case the start page is opened but this activity is not finished. It also
		// returns false when couchJsonReady is false (wait toast), when there is no destination
		// id, or when autoSlideEnabled shows a screen was already opened.
		boolean reloadJsonTables = false;
		if (isDataIncomplete()) {
			// The staleness window is 1000*60*6 = 360000 ms, the same six minutes used by the
			// other open and load methods here.
			long currentTime = System.currentTimeMillis();
			if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0
					&& (currentTime - AppPreferences.instance.getLastTimeStartFillAppContainer() > 1000 * 60 * 6)) {
				reloadJsonTables = true;
			}
		}

		if (reloadJsonTables) {
			Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return false;
		}

		// Before the wait toast, destinationsActivity is set and the two other flags are cleared.
		if (!couchJsonReady) {
			hotelAndCityEnterActivity = false;
			destinationsActivityV3 = false;
			destinationsActivity = true;
			AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
			return false;
		}

		String destinationId = AppPreferences.instance.getDestinationIdOrNull();
		if (destinationId != null) {
			if (autoSlideEnabled) {
				return false;
			}

			autoSlideEnabled = true;

			hotelAndCityEnterActivity = false;
			destinationsActivityV3 = false;
			destinationsActivity = false;
			poiInfoActivity = null;

			// open hotel services page, pass destination to it
			Intent intent = new Intent(HotelInfoHotelAndCityEnterActivity.this, HotelInfoServicesActivity.class);
			Bundle bund = new Bundle();
			bund.putString("nodeId", AppPreferences.instance.getDestinationId());
			intent.putExtras(bund);
			startActivity(intent);

			// call cache sights through appData
			AppData.getInstance().cacheSights();

			return true;
		}
		return false;
	}

	// open hotel root screen
	public final boolean openHotelRootPage() {
		// Opens the hotel's root page: a custom HTML node screen when getRootPageCustomNodeId is
		// non-blank, otherwise the services screen for the root node id. It makes the same
		// staleness and readiness checks as openHotelServices, except that the stale case also
		// finishes this activity and the flag raised while waiting is destinationsActivityV3.
		// Returns true only after a screen was started. Without hotel info it shows a timed dialog
		// and returns false.
		boolean reloadJsonTables = false;
		if (isDataIncomplete()) {
			long currentTime = System.currentTimeMillis();
			if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0
					&& (currentTime - AppPreferences.instance.getLastTimeStartFillAppContainer() > 1000 * 60 * 6)) {
				reloadJsonTables = true;
			}
		}
		if (reloadJsonTables) {
			Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return false;
		}
		if (!couchJsonReady) {
			hotelAndCityEnterActivity = false;
			destinationsActivity = false;
			destinationsActivityV3 = true;
			AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
			return false;
		}

		String destinationId = AppPreferences.instance.getHotelId();
		if (destinationId != null) {
			if (autoSlideEnabled) {
				return false;
			}
			autoSlideEnabled = true;

			hotelAndCityEnterActivity = false;
			destinationsActivityV3 = false;
			destinationsActivity = false;
			poiInfoActivity = null;

			// open hotel screen
			if (AppData.getInstance().getHotelInfo() != null && AppPreferences.instance.hasHotel())
			{
				boolean activityOpened = false;
				final String customNodeId = AppData.getInstance().getHotelInfo().getRootPageCustomNodeId();
				// A blank id, such as "  ", counts as absent after trim.
				if (customNodeId != null && !customNodeId.trim().isEmpty()) {
					Intent intent = new Intent(this, WebActivityForHtmlCustomNode.class);
					intent.putExtra("nodeId", customNodeId);
					this.startActivity(intent);
					activityOpened = true;
				}

				if (!activityOpened) {
					HashMap<String, Object> params = new HashMap<>();
					params.put("nodeId", AppData.getInstance().getHotelInfo().getRootNodeId());
					openActivityNode(".hotels.HotelInfoServicesActivity", params);
				}
				// call cache sights through appData
				AppData.getInstance().cacheSights();
				return true;
			} else {
				// call cache sights through appData
				AppData.getInstance().cacheSights();
				// Shows the no_hotel_info text with a timeout argument of 1000 ms.
				showDialogWithTimeout(1000L, getResources().getString(R.string.no_hotel_info));
			}
		}
		return false;
	}

	// City info background image loading
	public final void showCityImage() {

		// Sets up the city caption slideshow once per visible period; cityViewLoaded blocks
		// re-entry until onPause or onStop clears it. The do/while(true) with a final break acts
		// as a block that can be left early, which leaves recentShown false; the code after the
		// loop then only shows the arrow layout in layout mode 2 with background loading enabled.
		// On success it builds captionSlides, computes captionMaxWidth and the slide delay, and
		// shows slide 0. It starts refreshRunnable when there is more than one slide, and finally
		// sizes the caption box.
		if (cityViewLoaded) return;

		cityViewLoaded = true;

		boolean recentShown = false;
		do {
			try {
				if (captionContainer == null) break;
				captionContainer.setVisibility(View.GONE);

				// Outside layout mode 2, when the hotel id is a key in loadedCityKeys, the
				// slideshow is skipped in landscape. In bar mode 0 it is also skipped on screens
				// shorter than 710 dp; for example, 1920 px at density 3 is 640 dp, so such a
				// screen skips it.
				if (layoutMode != 2) {
					String hotelId = AppPreferences.instance.getHotelId();
					int barMode = AGActionBarActivity.bottomBarLayoutMode;
					if (barMode == 0) {
						if (hotelId != null && loadedCityKeys.containsKey(hotelId)) {
							if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
								break;
							}
							DisplayMetrics displayMetrics = AGActionBarActivity.displayMetrics;
							float minHeightDp = 710;
							if (displayMetrics.heightPixels / displayMetrics.density < minHeightDp) {
								break;
							}
						}
					} else if (barMode == 1 && hotelId != null && loadedCityKeys.containsKey(hotelId)
							&& this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						break;
					}
				}

				// Init city load (new data)!!!
				captionSlides = new ArrayList<CityCaptionSlide>();

				// Slides come from destinationInfoDoc. Each imageNodeIds entry maps a short name
				// to a node id, and the image is the short name plus "-tablet.jpg" or
				// "-tablet.png", whichever the images list contains, else null. Titles come from
				// imageNodeTitles under the same short name.
				AppDataContainer container = AppData.getInstance().getContainer();

				try
				{
					DestinationInfoDoc destinationInfoDoc = container.destinationInfoDoc;
					Map<String, String> imageNodeIds = destinationInfoDoc.imageNodeIds;
					Map<String, String> imageNodeTitles = destinationInfoDoc.imageNodeTitles;

					for (Map.Entry<String, String> c : imageNodeIds.entrySet()) {
						String nodeId = c.getValue();
						String shortName = c.getKey();
						String mediaFile;
						String caption;
						try {
							if (container.destinationInfoDoc.images.contains(shortName + "-tablet.jpg")) {
								mediaFile = shortName + "-tablet.jpg";
							} else if (container.destinationInfoDoc.images.contains(shortName + "-tablet.png")) {
								mediaFile = shortName + "-tablet.png";
							} else {
								mediaFile = null;
							}
							caption = imageNodeTitles.get(shortName);
						} catch (Exception e) {
							// An entry whose lookup throws is dropped instead of ending the whole
							// build.
							continue;
						}
						CityCaptionSlide slide = new CityCaptionSlide(
								nodeId,
								mediaFile,
								caption);
						captionSlides.add(slide);
					}
				} catch (Exception e) {
					// A missing destinationInfoDoc or image map is logged and leaves the list
					// empty, which ends setup at the next check.
					Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
				}

				if (captionSlides == null || captionSlides.isEmpty()) break;

				// determine caption max width
				DisplayMetrics displayMetrics = AGActionBarActivity.displayMetrics;
				float heightDp = displayMetrics.heightPixels / displayMetrics.density;
				float widthDp = displayMetrics.widthPixels / displayMetrics.density;
				// Width limit in dp. Layout mode 2 uses half the width in portrait or half the
				// height otherwise, or 100% and 80% of those when background loading is disabled.
				// Other layouts divide by 2.2, 2.4 or 2.8 for bar modes 0, 1 and 2, so a 360 dp
				// wide portrait screen in bar mode 0 gets about 163.6 dp.
				int orientation = this.getResources().getConfiguration().orientation;

				// calculate max width in DP
				if (layoutMode == 2) {
					// Portrait
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						captionMaxWidth = widthDp / 2;
						if (backgroundLoadDisabled) {
							captionMaxWidth = widthDp * 1;
						}
					}
					// Landscape
					else {
						captionMaxWidth = heightDp / 2;
						if (backgroundLoadDisabled) {
							captionMaxWidth = heightDp * 0.8f;
						}
					}
				} else {
					if (AGActionBarActivity.bottomBarLayoutMode == 0) {
						if (orientation != Configuration.ORIENTATION_PORTRAIT) {
							captionMaxWidth = heightDp / 2.2f;
						} else {
							captionMaxWidth = widthDp / 2.2f;
						}
					} else if (AGActionBarActivity.bottomBarLayoutMode == 1) {
						if (orientation != Configuration.ORIENTATION_PORTRAIT) {
							captionMaxWidth = heightDp / 2.4f;
						} else {
							captionMaxWidth = widthDp / 2.4f;
						}
					} else if (AGActionBarActivity.bottomBarLayoutMode == 2) {
						if (orientation != Configuration.ORIENTATION_PORTRAIT) {
							captionMaxWidth = heightDp / 2.8f;
						} else {
							captionMaxWidth = widthDp / 2.8f;
						}
					}
				}

				// Starts at 5000 ms. A missing interval is logged and keeps that value, and the
				// floor below raises smaller values, so an interval of 3 s becomes 5000 ms while 8
				// s gives 8000 ms.
				cityRefreshDelay = 5000;
				try {
					cityRefreshDelay = 1000 * container.destinationInfoDoc.imageInterval;
				} catch (Exception e) {
					Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
				}

				if (cityRefreshDelay < 5000) {
					cityRefreshDelay = 5000;
				}

				// Slide 0 is shown right away, and the timer later continues from currentSlide 0.
				CityCaptionSlide slide = captionSlides.get(0);
				AppDataContainer container2 = AppData.getInstance().getContainer();
				if (container2 != null) {
					try {
						String cityImageName;
						// The image resource name is the URL base for the file name followed by
						// the file name. Without a base, nothing is shown for this slide.
						if (container2.cityMediaUrls != null && container2.cityMediaUrls.containsKey(slide.cityId)) {
							cityImageName = container2.cityMediaUrls.get(slide.cityId) + slide.cityId;
						} else {
							cityImageName = null;
						}
						if (cityImageName != null) {
							String finalCaptionString = "";
							String baseCaptionString = slide.caption;
							// The caption is split on single spaces and rebuilt one word per line,
							// while the index of the longest word is tracked for the width test.
							// For "Old Town Hall" that is "Town" at index 1: ties keep the first
							// word because the comparison is strictly greater.
							String[] cpart = baseCaptionString.trim().split(" ");
							StringBuilder captionStringBuilder = new StringBuilder();
							int longestWordLength = 0;
							int longestWordIndex = 0;
							for (int i = 0; i < cpart.length; i++) {
								if (i > 0) {
									captionStringBuilder.append("\n");
								}
								captionStringBuilder.append(cpart[i].trim());
								if (cpart[i].trim().length() > longestWordLength) {
									longestWordLength = cpart[i].trim().length();
									longestWordIndex = i;
								}
							}
							// Font sizes are in sp and indexed by bottomBarLayoutMode, so that
							// mode has to be 0, 1 or 2; an index outside that range throws, and
							// the surrounding catch logs it.
							final int[] fontSizeArray = {16, 20, 22};
							float fontSize = fontSizeArray[AGActionBarActivity.bottomBarLayoutMode];
							// long captions are not shown
							if (cpart.length < 4) {
								// Captions of four or more words skip this block and leave
								// finalCaptionString empty, so the image is shown without caption
								// text.
								final int[] indentArray = {32, 40, 60};
								// The available width in pixels is captionMaxWidth minus an indent
								// of 32, 40 or 60 dp. For example, 163.6 dp at density 2 is 327
								// px, and minus 64 px that leaves 263 px.
								float realMaxWidth_px = (int) (captionMaxWidth * displayMetrics.density)
										- (int) (indentArray[AGActionBarActivity.bottomBarLayoutMode] * displayMetrics.density);
								final int[] minFontSizeArray = {10, 12, 14};

								Paint paint = new Paint();

								// shrink the font until the longest word fits
								for (int tries = 0; tries < 100; tries++) {
									// Steps down by 2 sp from the base size until the longest word
									// fits the width or the size reaches the floor of 10, 12 or 14
									// sp. In mode 0 the sizes tried are 16, 14, 12 and 10, so at
									// most four passes run and the loop always ends through its
									// break.
									float currentFontSize = fontSizeArray[AGActionBarActivity.bottomBarLayoutMode] - 2 * tries;
									paint.setTextSize(displayMetrics.density * currentFontSize);
									int totalLineWidth = (int) paint.measureText(cpart[longestWordIndex]);
									if (totalLineWidth <= realMaxWidth_px
											|| currentFontSize <= minFontSizeArray[AGActionBarActivity.bottomBarLayoutMode]) {
										fontSize = currentFontSize;
										finalCaptionString = captionStringBuilder.toString();
										break;
									}
								} // for
							}

							// When a drawable is returned, the switcher, the underlined caption
							// and its size are updated, and a hidden container is made visible.
							Drawable d = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(cityImageName,
									secondImageSwitcher, 0, 0, this, finalCaptionString, captionView, captionContainer, fontSize);
							if (d != null) {
								secondImageSwitcher.setImageDrawable(d);
								SpannableString content = new SpannableString(finalCaptionString);
								content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
								captionView.setText(content);
								captionView.setTextSize(fontSize);
								if (captionContainer.getVisibility() == View.GONE) {
									captionContainer.setVisibility(View.VISIBLE);
									captionContainer.invalidate();
								}
							}

							// adapt for night-city
							if (layoutMode == 2) {
								// Layout mode 2 rebalances caption box and city text. With
								// background loading disabled, the caption takes the whole row and
								// the text block is hidden; otherwise the two split the row
								// evenly. The condition reduces to backgroundLoadDisabled alone.
								if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
									if ((backgroundLoadDisabled)
											|| (backgroundLoadDisabled && !isPartnerHotel)) {
										((LinearLayout.LayoutParams) captionContainer.getLayoutParams()).weight = 1.0f;
										((LinearLayout.LayoutParams) cityTextLayout.getLayoutParams()).weight = 0;
										cityTextLayout.setVisibility(View.GONE);
										// Left margin of 6, 10 or 14 dp by bar mode, applied only
										// when the layout params support margins.
										float dpMargin = 6;
										if (AGActionBarActivity.bottomBarLayoutMode == 1) {
											dpMargin = 10;
										} else if (AGActionBarActivity.bottomBarLayoutMode == 2) {
											dpMargin = 14;
										}
										{
											ViewGroup.LayoutParams lp = captionContainer.getLayoutParams();
											if (lp instanceof ViewGroup.MarginLayoutParams) {
												((ViewGroup.MarginLayoutParams) lp).leftMargin = (int) (displayMetrics.density * dpMargin);
												captionContainer.requestLayout();
											}
										}
									} else {
										((LinearLayout.LayoutParams) captionContainer.getLayoutParams()).weight = 0.5f;
										((LinearLayout.LayoutParams) cityTextLayout.getLayoutParams()).weight = 0.5f;
									}
								} else {
									// In landscape the split is by width: the caption gets
									// captionMaxWidth in pixels when background loading is
									// disabled, otherwise caption and text each get half of
									// heightPixels.
									if ((backgroundLoadDisabled)
											|| (backgroundLoadDisabled && !isPartnerHotel)) {
										captionContainer.getLayoutParams().width = (int) (captionMaxWidth * displayMetrics.density);
										cityTextLayout.getLayoutParams().width = 0;
										cityTextLayout.setVisibility(View.GONE);
									} else {
										captionContainer.getLayoutParams().width = displayMetrics.heightPixels / 2;
										cityTextLayout.getLayoutParams().width = displayMetrics.heightPixels / 2;
									}
								}

								captionContainer.invalidate();
								cityTextLayout.invalidate();
							}
						}
					} catch (Exception e) {
						Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
					}
				}

				// Shadow radius 10 with offset 5,5 in black, the same styling used for the other
				// titles on this screen.
				captionView.setShadowLayer(10, 5, 5, this.getResources().getColor(R.color.color_black));

				// cityImageLoading lets refreshRunnable keep rescheduling, and currentSlide 0
				// matches the slide just shown.
				cityImageLoading = true;
				currentSlide = 0;

				// set timer refresh
				if (captionSlides.size() > 1) {
					// With a single slide the timer is never started.
					imageHandler.removeCallbacks(refreshRunnable);
					imageHandler.postDelayed(refreshRunnable, cityRefreshDelay);
				}

				recentShown = true;
			} catch (Exception e) {
				Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
			}
			break;
		} while (true);

		if (!recentShown) {
			if (layoutMode == 2 && !backgroundLoadDisabled) {
				if (arrowLayout != null) {
					arrowLayout.setVisibility(View.VISIBLE);
				}
			}
			return;
		}
		try {
			{
				if (arrowLayout != null) {
					arrowLayout.setVisibility(View.VISIBLE);
				}

				// reinit caption size
				float dMargin = 6;
				if (AGActionBarActivity.bottomBarLayoutMode == 1) {
					dMargin = 10;
				} else if (AGActionBarActivity.bottomBarLayoutMode == 2) {
					dMargin = 14;
				}
				float widthPart;
				float heightPart;
				// Caption box size in dp: width captionMaxWidth and height 70% of it, for example
				// 163.6 by about 114.5 dp. Outside layout mode 2, the box is anchored bottom-end
				// in its frame with a 6, 10 or 14 dp margin on all sides.
				widthPart = captionMaxWidth;
				heightPart = widthPart * 0.7f;

				int orientation = this.getResources().getConfiguration().orientation;
				if (layoutMode != 2) {
					DisplayMetrics displayMetrics = AGActionBarActivity.displayMetrics;
					FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int) (widthPart * displayMetrics.density),
							(int) (heightPart * displayMetrics.density));
					params2.gravity = Gravity.END | Gravity.BOTTOM;
					int margin = (int) (dMargin * AGActionBarActivity.displayMetrics.density);
					params2.setMargins(margin, margin, margin, margin);
					captionContainer.setLayoutParams(params2);
				}

				captionContainer.invalidate();

				// With one slide the arrows stay hidden, since there is nothing to step to.
				if (captionSlides.size() == 1) {
					return;
				}
				ImageView leftArrow = (ImageView) findViewById(R.id.arrow_left);
				ImageView rightArrow = (ImageView) findViewById(R.id.arrow_right);

				leftArrow.setVisibility(View.VISIBLE);
				rightArrow.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
		}
	}
    public static String storedValue;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public String currentValue;

    //cache tick when we updated colors
    public long lastColorUpdateTime = 0L;

    /**
     * Text whose colour updateDestinationColors sets to white or to the hotel's gallery font
     * colour; it may stay null.
     */
    public TextView galleryTextView;

    /** True after setting the city title TV */
    public boolean cityTitleSet = false;


    /**
     * Walks the child nodes recursively and, for every img src that is a hotel media file,
     * replaces that source in the html with the file in the local hotel folder.
     */
    public final void replaceImageSources (org.w3c.dom.Node node, String html, AppDataContainer appDataContainer, String url)
    {
        // Nothing to do for a missing node or missing markup.
        if (node == null || html == null) {return;}

        // any child nodes?
        NodeList nl = node.getChildNodes();
        // Only childless elements are examined as images. A node with children is descended into
        // instead, so an img element that has children is walked but not rewritten.
        for (int i = 0; i < nl.getLength(); i++)
        {
            org.w3c.dom.Node realNode = nl.item(i);
            if (realNode != null)
            {

                // the possible child nodes
                if (realNode.hasChildNodes()) { replaceImageSources(realNode, html, appDataContainer, url); }

                // if html is a <img> tag
                else if (realNode.getNodeName().equals("img"))
                {
                    NamedNodeMap namedNodeMap = realNode.getAttributes();
                    if (namedNodeMap == null) {continue;}
                    int len = namedNodeMap.getLength();
                    for (int j=0; j<len;j++)
                    {
                        try
                        {
                            org.w3c.dom.Node attributeNode = namedNodeMap.item(j);
                            String attribName = attributeNode.getNodeName();
                            String attribValue = attributeNode.getNodeValue();
                            // is any attribute und attrval set and is this the src attribute???
                            if (attribName!=null && attribValue!=null)
                            {
                                if (attribName.equals("src"))
                                {
                                    // The file name is everything after the last '/', or the whole
                                    // value when there is none, so "media/pic.jpg" gives
                                    // "pic.jpg". The hotel-wide media map is checked first and
                                    // maps to folder hotel_<hotelId>; the language media map maps
                                    // to hotel_<hotelId>_<hotelLanguage>.
                                    String replaceWith = null;
                                    String fileName = attribValue.substring(attribValue.lastIndexOf("/")+1);

                                    // is this a hotel image?
                                    if (appDataContainer.hotelMediaUrls != null && appDataContainer.hotelMediaUrls.containsKey(fileName))
                                    {
                                        replaceWith = "hotel_" + AppPreferences.instance.getHotelId();
                                    }
                                    // is this a hotel language image?
                                    else if (appDataContainer.hotelLangMediaUrls != null && appDataContainer.hotelLangMediaUrls.containsKey(fileName))
                                    {
                                        replaceWith = "hotel_" + AppPreferences.instance.getHotelId() + "_" + AppPreferences.instance.getHotelLanguage();
                                    }

                                    // Every occurrence of the src value in the markup is replaced
                                    // by the base url, the folder, "/" and the file name; folder
                                    // hotel_42 and file pic.jpg give the base url followed by
                                    // hotel_42/pic.jpg.
                                    if (replaceWith != null)
                                    {
                                        // search for src="replacethis" and substitute with the path of the local file
                                        html = html.replace(attribValue, url + replaceWith + "/" + fileName);
                                    }
                                }
                            }

                        } catch (Exception e)
                        {
                            // A failing attribute is logged and the loop moves on to the next one.
                            Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                        }
                    }
                }
            }
        }
    }


    /**
     * Updates hotel title in UI
     *
     * @param sizeChanged when true, nothing is done if the stored hotel name is already current
     */
    public final void updateTitle(boolean sizeChanged)
    {
        // No hotel selected means there is no title to show.
        if (AppPreferences.instance.getHotelId() == null)
        {
            return;
        }

        String hotelName = AppPreferences.instance.getHotelName();
        String name;

        AppDataContainer container = AppData.getInstance().getContainer();
        // The container's name wins: a differing non-null name overwrites the stored one. With
        // sizeChanged true and the names already equal, the method returns here. A null stored
        // name is not filled from the container; the partnersData fallback below handles it.
        if (container != null && container.hotelInfo != null)
        {
            name = container.hotelInfo.getName();
            if (hotelName != null && name != null && !name.equals(hotelName))
            {
                // if we have a new hotel name
                AppPreferences.instance.setHotelName(name);
                hotelName = name;

            }
            else if (name != null && name.equals(hotelName))
            {
                // nothing to update!
                if (sizeChanged)
                    return;
            }
        }

        // fall back to the name stored in the partners data
        if (hotelName == null)
        {
            // partnersData values are '@@'-separated records whose first field is the name.
            // Splitting a string without '@@' returns the whole string, so a bare name works too.
            Map<String, String> partnersData = AppPreferences.instance.getJsonMap("partnersData");
            String hotelId = AppPreferences.instance.getHotelId();
            String hotelLine = partnersData.get(hotelId);
            if (hotelLine != null)
            {
                try
                {
                    String[] arr = hotelLine.split("@@");
                    hotelName = arr[0];
                }
                catch (Exception e)
                {
                    // malformed entry: the name stays unset
                }
            }
        }

        if (hotelName != null && !hotelName.trim().isEmpty())
        {
            hotelName = hotelName.trim();

            cityNameText.setText(hotelName);
            if (layoutMode == 2 && hotelSmallTitle != null)
            {
                hotelSmallTitle.setText(hotelName);
                hotelSmallTitle.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
            }

            // The target width is 204, 316 or 404 dp, converted to pixels, for bar modes 0, 1 and
            // 2. The size of 20, 30 or 32 sp drops by 3 when the name is wider than the target and
            // by 6 when it is wider than 1.8 times the target. In mode 0 at density 2 the width is
            // 408 px, so a 500 px name gets 17 sp and an 800 px name 14 sp.
            float widthPortrait = 204 * AGActionBarActivity.displayMetrics.density;

            if (AGActionBarActivity.bottomBarLayoutMode == 1)
            {
                widthPortrait = 316 * AGActionBarActivity.displayMetrics.density;
            }

            if (AGActionBarActivity.bottomBarLayoutMode == 2)
            {
                widthPortrait = 404 * AGActionBarActivity.displayMetrics.density;
            }

            Paint mPaint = new Paint();

            // map to different sizes depending which mode!
            float[] fontSizes = {20,30,32};

            float maxTextSize = fontSizes[AGActionBarActivity.bottomBarLayoutMode];

            // determine best font size
            float textSize = maxTextSize;
            mPaint.setTextSize(textSize * AGActionBarActivity.displayMetrics.density);
            float textWidth = mPaint.measureText(hotelName);
            if (textWidth > widthPortrait*1.0f)
            {
                textSize = fontSizes[AGActionBarActivity.bottomBarLayoutMode]-3;
            }
            if (textWidth > widthPortrait*1.8f)
            {
                textSize = fontSizes[AGActionBarActivity.bottomBarLayoutMode]-6;
            }

            cityNameText.setTextSize(textSize);
            cityNameText.invalidate();

            if (layoutMode == 2)
            {
                if (hotelSmallTitle != null)
                {
                    hotelSmallTitle.invalidate();
                }
            }
        }
    }


    /**
     * Updates gallery text and card view colors and stores the overwrite colors in the preferences.
     * Runs at most once every 3 seconds after a successful update.
     */
    public final synchronized void updateDestinationColors()
    {
        // The window is only renewed by a successful colour update, so calls where no hotel
        // colours apply are never throttled.
        if(System.currentTimeMillis() - lastColorUpdateTime < 3*1000)//do not refresh too frequently
        {
            return;
        }

        // Each run first resets to defaults, with white text and both stored overrides set to
        // null, so colours from an earlier run do not survive when the hotel no longer supplies
        // them.
        if(galleryTextView != null)//reset color if dont know anything about color change
        {
            galleryTextView.setTextColor(Color.WHITE);
        }
        AppDataContainer appDataContainer = AppData.getInstance().getContainer();
        // commit writes synchronously, so the cleared values are stored before any new value
        // below.
        AppPreferences.instance.prefs.edit().putString("overwrite_dest_color_text", null).commit();
        AppPreferences.instance.prefs.edit().putString("overwrite_dest_color", null).commit();
        // text color overwrite
       if(appDataContainer != null && AppPreferences.instance.getHotelId() != null && appDataContainer.hotelInfoDoc != null && appDataContainer.hotelInfoDoc.overwriteDestinationColor)
       {
           // The colours come from the node whose id equals the hotel id, and only when the hotel
           // info doc asks to overwrite destination colours.
           Node hotelNode = AppData.getInstance().getNodeById(AppPreferences.instance.getHotelId());
           if(hotelNode != null)
           {
               if(hotelNode.getGalleryFontColor() != null)
               {
                   AppPreferences.instance.prefs.edit().putString("overwrite_dest_color_text", hotelNode.getGalleryFontColor()).commit();

                   if(galleryTextView != null)
                   {
                       // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB".
                       galleryTextView.setTextColor(Color.parseColor(hotelNode.getGalleryFontColor()));
                   }
               }

               if(hotelNode.getGalleryGradientBGColor() != null)
               {
                   AppPreferences.instance.prefs.edit().putString("overwrite_dest_color", hotelNode.getGalleryGradientBGColor()).commit();

                   if(cityCardView != null)
                   {
                       cityCardView.setCardBackgroundColor(Color.parseColor(hotelNode.getGalleryGradientBGColor()));
                   }
               }

               lastColorUpdateTime = System.currentTimeMillis();

           }
       }
    }


    /**
     * Updates the header with the city name and the country banner, or requests the cities when the
     * current one is not known
     */
    public final void updateCityHeader()
    {
        // With background loading disabled the header is not touched.
        if (backgroundLoadDisabled)
        {
            return;
        }

        City cityInfo = AppData.getInstance().getCityInfoById(AppPreferences.instance.getDestinationId());

        // When the city is unknown, the cached places file is parsed while holding CITIES_MONITOR,
        // the lock CitiesDownloadTask also holds while writing its cache. The lookup is then
        // retried.
        if (cityInfo == null)
        {
            synchronized (AppData.CITIES_MONITOR)
            {
                File mFile = new File(AppState.getDataPath() + File.separator + "placesCache.json");
                if (mFile.exists())
                {
                    try
                    {
                        FileInputStream fileInputStream = new FileInputStream(mFile);
                        AppData.getInstance().setCitiesInfo(ResourceProvider.getInstance().parseJson(fileInputStream, CitiesContainer.class));

                        cityInfo = AppData.getInstance().getCityInfoById(AppPreferences.instance.getDestinationId());
                    }
                    catch (Exception e)
                    {
                        Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                    }
                }
            }
        }

        if (cityInfo != null)
        {
            // screen size in dp
            final float dpWidth = AGActionBarActivity.displayMetrics.widthPixels / AGActionBarActivity.displayMetrics.density;
            final float dpHeight = AGActionBarActivity.displayMetrics.heightPixels / AGActionBarActivity.displayMetrics.density;

            LinearLayout countryBanner = (LinearLayout) findViewById(R.id.countryBanner);
            LinearLayout countryBannerSmall = (LinearLayout) findViewById(R.id.countryBannerSmall);

            // The country banner image path is images/countries/<countryId>.png. The small banner
            // is loaded only in layout mode 2, and it also gets the returned drawable when there
            // is one.
            Drawable hotelImage = AppData.getInstance().getBackgroundImageByName("images/countries/" + cityInfo.getCountryId() + ".png",
                    countryBanner, null, true, true, false);

            if (countryBannerSmall != null && layoutMode == 2)
            {
                AppData.getInstance().getBackgroundImageByName("images/countries/" + cityInfo.getCountryId() + ".png",
                        countryBannerSmall, null, true, true, false);
            }

            if (hotelImage != null)
            {
                countryBanner.setBackground(hotelImage);
                if (countryBannerSmall != null && layoutMode == 2)
                {
                    countryBannerSmall.setBackground(hotelImage);
                }
            }

            // Once a real destination name is stored it is preferred over the city info name;
            // otherwise the trimmed city name is stored for later calls and for onStart.
            String shortCityName = cityInfo.getName().trim();

            if (AppPreferences.instance.getRealDestinationName() != null)
            {
                shortCityName = AppPreferences.instance.getRealDestinationName();
            }
            else
            {
                AppPreferences.instance.setRealDestinationName(shortCityName);
            }

            // Get text view reference and set shadow layer
            TextView cityTitleTV = (TextView) findViewById(R.id.cityTitle);
            cityTitleTV.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));

            cityTitleTV.setText(shortCityName);
            // fitTextSize picks 20, 30 or 32 sp, or a step smaller, depending on how wide the name
            // measures. cityTitleSet tells onStart that the title is already filled.
            fitTextSize(cityTitleTV, shortCityName);
            this.cityTitleSet = true;

            // Screens narrower or shorter than 340 dp allow up to three lines.
            if (dpWidth < 340 || dpHeight < 340)
            {
                cityTitleTV.setMaxLines(3);
            }

            if (layoutMode == 2)
            {
                TextView cityTitleTVSmall = (TextView) findViewById(R.id.cityTitleSmall);
                if (cityTitleTVSmall != null)
                {
                    cityTitleTVSmall.setText(shortCityName);
                    cityTitleTVSmall.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
                }
            }

        }
        else if (AppState.isOnline())
        {
            // request the scanned destinations
            StringBuilder bldr = new StringBuilder();
            // Builds the request body by hand: scanned city keys a and b give
            // {"withDestinationIds": ["a","b"], "getActive":"true"}. Keys are not escaped, so they
            // must not contain quotes.
            bldr.append("{\"withDestinationIds\": [");

            Map<String, String> scannedCities = AppPreferences.instance.getJsonMap("scannedCities");
            int i = 0;
            for (String key : scannedCities.keySet())
            {
                if (i > 0)
                {
                    bldr.append(",");
                }
                bldr.append("\"").append(key).append("\"");
                i++;
            }
            bldr.append("], \"getActive\":\"true\"}");
            CitiesDownloadTask task = new CitiesDownloadTask();
            // The task name placesRequest_2 makes onPostExecute route the result back to this
            // header.
            startTaskSafe(task, bldr.toString(), "placesRequest_2");
        }
    }


    /**
     * Loads the hotel start page into the web container in tablet mode.
     */
    public final synchronized void loadStartPageWebView()
    {
        try
        {
            // Only runs for a hotel in layout mode 2.
            if (AppPreferences.instance.getHotelId() == null || layoutMode != 2)
            {
                return;
            }

            String nodeId = null;
            AppDataContainer appDataContainer = AppData.getInstance().getContainer();
            // The start page node id is read only once AppData reports the container as updated.
            if (AppPreferences.instance.hasHotel() && AppData.getInstance().getHotelInfo() != null && appDataContainer != null && AppData.getInstance().getWasContainerUpdated())
            {
                nodeId = AppData.getInstance().getHotelInfo().getStartPageCustomNodeId();
            }
            if (nodeId == null || nodeId.isEmpty())
                return;

            final FrameLayout webContainer = (FrameLayout) findViewById(R.id.web_container);
            if (webContainer == null)
                return;

            // The container stays hidden while the node is resolved, so any early return below
            // leaves it hidden.
            webContainer.setVisibility(View.GONE);

            // the content has its own title
            FrameLayout hotelTitle = (FrameLayout) findViewById(R.id.hotelTitle_FL);
            if(hotelTitle != null)
                hotelTitle.setVisibility(View.GONE);

            // Looks in memory first, then in the databases by id, taking the first result.
            Node node = AppData.getInstance().getNodeById(nodeId);

            if (node == null)
            {
                // not in memory: look it up in the databases
                try
                {
                    ArrayList<?> list = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(nodeId));
                    if (!list.isEmpty())
                    {
                        node = (Node) list.get(0);
                    }
                }
                catch (Exception e)
                {
                    Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                }
            }

            if(node == null)
            {
                return;
            }

            // web container goes without margin
            CardView hotelCard =  findViewById(R.id.hotelLayoutCV);
            // Zero margins and corner radius let the web content fill the hotel card.
            ViewGroup.LayoutParams layoutParams = hotelCard.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams){
                ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = 0;
                ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = 0;
                ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = 0;
                ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = 0;
                hotelCard.setRadius(0);
                hotelCard.requestLayout();
            }

            webContainer.setVisibility(View.VISIBLE);


            // add webview to layout
            final String HOTEL_SOURCE = "file:///data/data/" + AGApplication.instance.getPackageName() + File.separator + "files/";

            // HOTEL_SOURCE is the app's private files directory, built from the package name;
            // rewritten image sources point into it.
            String mtgNodeHtml = node.getDescription();

            // Offline only: when any entry in the data path is a directory whose path contains
            // "hotel_", the description is parsed and its image sources are rewritten to local
            // files.
            if (!AppState.isOnline())
            {
                // replace image sources recursively when hotel folders were downloaded
                try
                {
                    boolean ok = false;

                    File dir = new File(AppState.getDataPath());
                    if (dir.exists())
                    {
                        try
                        {
                            File[] files = dir.listFiles();
                            for (File folder : Objects.requireNonNull(files))
                            {
                                String fileName = folder.toString();
                                if (fileName.contains("hotel_") && folder.isDirectory())
                                {
                                    ok = true;
                                    break;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                        }
                    }

                    if (ok)
                    {
                        // The description is parsed with an XML parser, so only well-formed markup
                        // gets through; a parse error is logged and loading continues.
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        // entities of the downloaded markup are not expanded
                        factory.setExpandEntityReferences(false);
                        DocumentBuilder builderObj = factory.newDocumentBuilder();
                        Document doc = builderObj.parse(new InputSource(new StringReader(mtgNodeHtml)));
                        org.w3c.dom.Node imported = doc.importNode(doc.getDocumentElement(), true);
                        replaceImageSources(imported, mtgNodeHtml, appDataContainer, HOTEL_SOURCE);
                    }
                }
                catch (Exception e)
                {
                    Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                }
            }

            // A fresh WebView is added to the container on each call, with JavaScript, DOM storage
            // and file access enabled for the page content.
            WebView WebViewInst = new WebView(this);

            WebViewInst.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            WebViewInst.getSettings().setDomStorageEnabled(true);

            WebViewInst.getSettings().setPluginState(WebSettings.PluginState.ON);
            WebViewInst.getSettings().setJavaScriptEnabled(true);
            WebViewInst.getSettings().setAllowFileAccess(true);

            // HotelWebViewClient routes link taps. The node is passed so video screens can use its
            // name as their title.
            WebViewInst.setWebViewClient(new HotelWebViewClient(node));
            WebViewInst.setWebChromeClient(new WebChromeClient());

            webContainer.addView(WebViewInst);

            // A null base URL loads the markup as data, with utf-8 as the declared charset.
            WebViewInst.loadDataWithBaseURL(null, mtgNodeHtml, "text/html", "utf-8", null);
        }
        catch (Exception e)
        {
            Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
        }
    }
    /**
     * Gate for both load-or-remove methods: while it is false they only show a wait toast. Being
     * static, it is shared across instances.
     */
    public static boolean contentReady = true;
    public static String startPageCaption;
    public LinearLayout headerLayout;
    public boolean docLoad = false;
    public boolean partnerDownloaded = false;

    /**
     * Offers to download the offline content of the current city and/or hotel.
     * Returns true when the dialog was shown.
     */
    public final boolean showDownloadDialog(Map<String, String> cityModes, Map<String, String> hotelModes) {
        // A stored "true" under hideDownloadDialog suppresses the offer entirely.
        if ("true".equals(AppPreferences.instance.getString("hideDownloadDialog"))) {
            return false;
        }
        boolean cityOnline;
        // A city is offered when it has no entry in the map or its entry is "online"; a progress
        // value such as "40" is not offered. A null map or a missing destination id means the city
        // is not offered.
        if (cityModes != null) {
            String cityId = AppPreferences.instance.getDestinationId();
            if (cityId != null) {
                if (cityModes.get(cityId) != null) {
                    String mode = cityModes.get(cityId);
                    if (!mode.equals("online")) {
                        cityOnline = false;
                    } else {
                        cityOnline = true;
                    }
                } else {
                    cityOnline = true;
                }
            } else {
                cityOnline = false;
            }
        } else {
            cityOnline = false;
        }
        boolean hotelOnline;
        // The hotel follows the same rule with the hotelsLoad map.
        if (hotelModes != null) {
            String hotelId = AppPreferences.instance.getHotelId();
            if (hotelId != null) {
                String mode = hotelModes.get(hotelId);
                if (mode == null || mode.equals("online")) {
                    hotelOnline = true;
                } else {
                    hotelOnline = false;
                }
            } else {
                hotelOnline = false;
            }
        } else {
            hotelOnline = false;
        }
        if (!cityOnline && !hotelOnline) {
            return false;
        }
        String askedIds = AppPreferences.instance.getString("noMoreAskingForTheseIds");
        if (askedIds != null) {
            String cityId = AppPreferences.instance.getDestinationIdOrNull();
            String hotelId = AppPreferences.instance.getHotelId();
            // && binds tighter than ||, so finding either id in the stored list suppresses the
            // dialog. The check is a substring test on the ';'-joined text.
            if (cityId != null && askedIds.contains(cityId) || hotelId != null && askedIds.contains(hotelId)) {
                return false;
            }
        }
        AlertDialogBuilder builder = AlertDialogBuilder.instance;
        // The names in the dialog read "City, Hotel" when both are offered, otherwise just the
        // one.
        Object[] names = {new StringBuilder().append(cityOnline ? AppPreferences.instance.getDestinationName() : "")
                .append(cityOnline && hotelOnline ? ", " : "")
                .append(hotelOnline ? AppPreferences.instance.getHotelName() : "").toString()};
        Dialog dialog = builder.buildWithTwoButtons(this, "", getString(R.string.download_dialog_text, names),
                getString(R.string.answer_yes),
                getString(R.string.answer_no), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                if (cityOnline && hotelOnline) {
                    // Every yes branch first asks for WRITE_EXTERNAL_STORAGE. A denial only
                    // refreshes the page content, and only when that is allowed.
                    HotelInfoHotelAndCityEnterActivity.this.requestPermissions2(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            new PermissionRequestListener() {
                        @Override
                        public final void onPermissionsDenied() {
                            HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                            if (activity.canRefreshPageContent()) {
                                HotelInfoHotelAndCityEnterActivity.this.refreshPageContent();
                            }
                        }

                        @Override
                        public final void onPermissionsGranted() {
                            HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                            String cityId = AppPreferences.instance.getDestinationId();
                            // sizes below are in megabytes
                            int freeMb = (int) (new File(AppState.getStoragePath()).getFreeSpace() / 1.048576E06F);
                            // The space needed is city plus hotel media in MB, defaulting to 200
                            // and 50 when the sizes are unknown. With 400 MB free and 250 needed,
                            // 150 remains, at least the 20 MB margin, so the confirm dialog
                            // appears. 260 free leaves 10 and shows the first shortfall message;
                            // 200 free leaves -50 and shows the second.
                            int cityMb = 200;
                            try {
                                cityMb = (int) (AppData.getInstance().getCityInfoById(cityId).getMediaSize().intValue()
                                        / 1.048576E06F);
                            } catch (Exception e1) {}
                            int hotelMb = 50;
                            try {
                                hotelMb = (int) ((int) AppData.getInstance().getContainer().hotelInfo.getMediaSize()
                                        / 1.048576E06F);
                            } catch (Exception e1) {}
                            int neededMb = cityMb + hotelMb;
                            int remainingMb = freeMb - neededMb;
                            Dialog dialog;
                            if (remainingMb >= 20) {
                                String string = activity.getString(R.string.memory_check_result_ok,
                                        Integer.valueOf(neededMb), "" + freeMb);
                                // Confirming runs HotelCityCancelListener for the city; the cancel
                                // button only dismisses the dialog.
                                dialog = AlertDialogBuilder.instance.buildWithTwoButtons(activity,
                                        activity.getString(R.string.memory_check),
                                        string, activity.getString(R.string.going_on),
                                        activity.getString(android.R.string.cancel), new HotelCityCancelListener(activity, cityId),
                                        (dialogInterface, button) -> dialogInterface.dismiss(),
                                        R.layout.alert_dialog_3);
                            } else {
                                String string;
                                AlertDialogBuilder dialogBuilder;
                                String title;
                                String cancelText;
                                DialogInterface.OnClickListener cancelListener;
                                if (remainingMb >= 0) {
                                    string = activity.getString(R.string.memory_check_result_no_ok_1,
                                            Integer.valueOf(neededMb), "" + freeMb);
                                    dialogBuilder = AlertDialogBuilder.instance;
                                    title = activity.getString(R.string.memory_check);
                                    cancelText = activity.getString(android.R.string.cancel);
                                    cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                                } else {
                                    string = activity.getString(R.string.memory_check_result_no_ok_2,
                                            Integer.valueOf(neededMb), "" + freeMb);
                                    dialogBuilder = AlertDialogBuilder.instance;
                                    title = activity.getString(R.string.memory_check);
                                    cancelText = activity.getString(android.R.string.cancel);
                                    cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                                }
                                dialog = dialogBuilder.buildWithPositive(activity, title, string, cancelText, cancelListener);
                            }
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    });
                } else if (cityOnline) {
                    HotelInfoHotelAndCityEnterActivity.this.requestPermissions2(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            new PermissionRequestListener() {
                        @Override
                        public final void onPermissionsDenied() {
                            HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                            if (activity.canRefreshPageContent()) {
                                HotelInfoHotelAndCityEnterActivity.this.refreshPageContent();
                            }
                        }

                        @Override
                        public final void onPermissionsGranted() {
                            HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                            // With only the city offered, the same flow as tapping the city
                            // offline bar is used.
                            activity.loadOrRemoveCityOffline(activity.cityOfflineBarLL);
                        }
                    });
                } else {
                    HotelInfoHotelAndCityEnterActivity.this.requestPermissions2(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            new PermissionRequestListener() {
                        @Override
                        public final void onPermissionsDenied() {
                            HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                            if (activity.canRefreshPageContent()) {
                                HotelInfoHotelAndCityEnterActivity.this.refreshPageContent();
                            }
                        }

                        @Override
                        public final void onPermissionsGranted() {
                            HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                            // sizes below are in megabytes
                            int freeMb = (int) (new File(AppState.getStoragePath()).getFreeSpace() / 1.048576E06F);
                            // Hotel-only check: free MB minus hotel media (50 MB when unknown),
                            // against the same 20 MB margin.
                            int hotelMb = 50;
                            try {
                                hotelMb = (int) ((int) AppData.getInstance().getContainer().hotelInfo.getMediaSize()
                                        / 1.048576E06F);
                            } catch (Exception e1) {}
                            int remainingMb = freeMb - hotelMb;
                            Dialog dialog;
                            if (remainingMb >= 20) {
                                String string = activity.getString(R.string.memory_check_result_ok,
                                        Integer.valueOf(hotelMb), "" + freeMb);
                                dialog = AlertDialogBuilder.instance.buildWithTwoButtons(activity,
                                        activity.getString(R.string.memory_check),
                                        string, activity.getString(R.string.going_on),
                                        activity.getString(android.R.string.cancel), new HotelCancelClickListener(activity),
                                        (dialogInterface, button) -> dialogInterface.dismiss(),
                                        R.layout.alert_dialog_3);
                            } else {
                                String string;
                                AlertDialogBuilder dialogBuilder;
                                String title;
                                String cancelText;
                                DialogInterface.OnClickListener cancelListener;
                                if (remainingMb >= 0) {
                                    string = activity.getString(R.string.memory_check_result_no_ok_1,
                                            Integer.valueOf(hotelMb), "" + freeMb);
                                    dialogBuilder = AlertDialogBuilder.instance;
                                    title = activity.getString(R.string.memory_check);
                                    cancelText = activity.getString(android.R.string.cancel);
                                    cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                                } else {
                                    string = activity.getString(R.string.memory_check_result_no_ok_2,
                                            Integer.valueOf(hotelMb), "" + freeMb);
                                    dialogBuilder = AlertDialogBuilder.instance;
                                    title = activity.getString(R.string.memory_check);
                                    cancelText = activity.getString(android.R.string.cancel);
                                    cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                                }
                                dialog = dialogBuilder.buildWithPositive(activity, title, string, cancelText, cancelListener);
                            }
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    });
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                // remember the current ids so the dialog is not offered again for them
                String ids = askedIds;
                // Declining adds each present id to the stored list, with ';' as the separator
                // argument, so the offer is not repeated for them. askedIds is the value read
                // before the dialog opened.
                if (ids == null) {
                    ids = "";
                }
                String cityId = AppPreferences.instance.getDestinationIdOrNull();
                String hotelId = AppPreferences.instance.getHotelId();
                if (cityId != null) {
                    ids = Strings.concat(ids, cityId, ";");
                }
                String newIds = hotelId != null ? Strings.concat(ids, hotelId, ";") : ids;
                AppPreferences.instance.putString("noMoreAskingForTheseIds", newIds);
                HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                if (activity.canRefreshPageContent()) {
                    HotelInfoHotelAndCityEnterActivity.this.refreshPageContent();
                }
            }
        }, R.layout.alert_dialog_checkbox);
        dialog.setOnDismissListener(new DialogDismissListener(dialog));
        dialog.show();
        return true;
    }

    /**
     * Handles a tap on the city offline bar. After the session and readiness checks it stops both
     * per-city download timers and drops the total percentage, then reads the city's progress. A
     * value from 0 to 99 cancels the running load, and 100 or more asks to delete the content. No
     * progress (missing, "online" or non-numeric, all treated as -1) starts a new download after
     * network, permission and free-space checks.
     */
    public void loadOrRemoveCityOffline(View view) {
        if (isSessionTimeoutEnabled()) {
            long currentTimeMillis = System.currentTimeMillis();
            // Sessions paused for more than 360000 ms (six minutes) restart at the start page.
            // 67108864 is the value of Intent.FLAG_ACTIVITY_CLEAR_TOP.
            if (AppPreferences.instance.getLastPauseTime() > 0L && currentTimeMillis - AppPreferences.instance.getLastPauseTime() > 360000L) {
                Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
                intent.setFlags(67108864);
                startActivity(intent);
                finish();
                return;
            }
        }
        if (!contentReady) {
            AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            return;
        }
        String cityId = AppPreferences.instance.getDestinationId();
        // Both timers are cancelled and removed before any branch runs, so even the delete-dialog
        // path stops them.
        Timer timer = (Timer) AppData.getInstance().getCheckDlsTimerForMap2().get(cityId);
        if (timer != null) {
            timer.cancel();
            AppData.getInstance().getCheckDlsTimerForMap2().remove(cityId);
        }
        Timer timer1 = (Timer) AppData.getInstance().getCheckDlsTimer2().get(cityId);
        if (timer1 != null) {
            timer1.cancel();
            AppData.getInstance().getCheckDlsTimer2().remove(cityId);
        }
        AppData.getInstance().getCitiesTotalPercents().remove(cityId);
        Map<String, String> map = AppPreferences.instance.getStringMap("citiesViewMode");
        HashMap<String, String> modes = (HashMap) map;
        // download progress in percent, -1 when the city is in online mode
        int parseInt;
        if (modes.get(cityId) != null) {
            String mode = modes.get(cityId);
            if (!mode.equals("online")) {
                try {
                    String percent = modes.get(cityId);
                    parseInt = Integer.parseInt(percent);
                } catch (Exception e1) {
                    parseInt = -1;
                }
            } else {
                parseInt = -1;
            }
        } else {
            parseInt = -1;
        }
        if (parseInt > -1) {
            if (parseInt < 100) {
                cancelCityLoading(view, cityId, map);
            } else {
                String string = getString(R.string.delete_content);
                Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this,
                        getString(R.string.delete_offline_content), string,
                        getString(R.string.going_on), getString(android.R.string.cancel),
                        new HotelOptionClickListener(this, view, cityId, map),
                        (dialogInterface, button) -> dialogInterface.dismiss(), R.layout.alert_dialog_3);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } else if (!AppState.instance.isNetworkAvailable()) {
            AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
        } else {
            requestPermissions2(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionRequestListener() {
                @Override
                public final void onPermissionsGranted() {
                    HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                    // sizes below are in megabytes
                    int freeMb = (int) (new File(AppState.getStoragePath()).getFreeSpace() / 1.048576E06F);
                    // Free space is checked against the city media (200 MB when unknown): 300 MB
                    // free leaves 100 and shows the confirm dialog, whose listener gets the city
                    // id and the tapped view.
                    int cityMb = 200;
                    try {
                        cityMb = (int) (AppData.getInstance().getCityInfoById(cityId).getMediaSize().intValue() / 1.048576E06F);
                    } catch (Exception e2) {}
                    int remainingMb = freeMb - cityMb;
                    Dialog dialog1;
                    if (remainingMb >= 20) {
                        String string1 = activity.getString(R.string.memory_check_result_ok,
                                Integer.valueOf(cityMb), "" + freeMb);
                        dialog1 = AlertDialogBuilder.instance.buildWithTwoButtons(activity,
                                activity.getString(R.string.memory_check), string1,
                                activity.getString(R.string.going_on),
                                activity.getString(android.R.string.cancel), new HotelCityConfirmListener(activity, cityId, view),
                                (dialogInterface, button) -> dialogInterface.dismiss(),
                                R.layout.alert_dialog_3);
                    } else {
                        String string1;
                        AlertDialogBuilder dialogBuilder;
                        String title;
                        String cancelText;
                        DialogInterface.OnClickListener cancelListener;
                        if (remainingMb >= 0) {
                            string1 = activity.getString(R.string.memory_check_result_no_ok_1,
                                    Integer.valueOf(cityMb), "" + freeMb);
                            dialogBuilder = AlertDialogBuilder.instance;
                            title = activity.getString(R.string.memory_check);
                            cancelText = activity.getString(android.R.string.cancel);
                            cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                        } else {
                            string1 = activity.getString(R.string.memory_check_result_no_ok_2,
                                    Integer.valueOf(cityMb), "" + freeMb);
                            dialogBuilder = AlertDialogBuilder.instance;
                            title = activity.getString(R.string.memory_check);
                            cancelText = activity.getString(android.R.string.cancel);
                            cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                        }
                        dialog1 = dialogBuilder.buildWithPositive(activity, title, string1, cancelText, cancelListener);
                    }
                    dialog1.setCanceledOnTouchOutside(false);
                    dialog1.show();
                }

                // A denied permission leaves everything unchanged.
                @Override
                public final void onPermissionsDenied() {}
            });
        }
    }

    /**
     * Hotel counterpart of loadOrRemoveCityOffline, using the hotelsLoad map and a single hotel
     * timer. Unlike the city variant, it returns at once when there is no hotel id, and any
     * non-numeric value, including "online", counts as -1.
     */
    public void loadOrRemovePartnerOffline(View view) {
        if (isSessionTimeoutEnabled()) {
            long currentTimeMillis = System.currentTimeMillis();
            if (AppPreferences.instance.getLastPauseTime() > 0L && currentTimeMillis - AppPreferences.instance.getLastPauseTime() > 360000L) {
                Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
                intent.setFlags(67108864);
                startActivity(intent);
                finish();
                return;
            }
        }
        String hotelId = AppPreferences.instance.getHotelId();
        if (hotelId == null) {
            return;
        }
        if (!contentReady) {
            AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            return;
        }
        Timer timer = (Timer) AppData.getInstance().getCheckDlsTimerForHotel2().get(hotelId);
        if (timer != null) {
            timer.cancel();
            AppData.getInstance().getCheckDlsTimerForHotel2().remove(hotelId);
        }
        AppData.getInstance().getHotelsPercents().remove(hotelId);
        Map<String, String> map = AppPreferences.instance.getStringMap("hotelsLoad");
        HashMap<String, String> loads = (HashMap) map;
        // download progress in percent, -1 when nothing is loaded
        int parseInt;
        if (loads.get(hotelId) != null) {
            try {
                String percent = loads.get(hotelId);
                parseInt = Integer.parseInt(percent);
            } catch (Exception e1) {
                parseInt = -1;
            }
        } else {
            parseInt = -1;
        }
        if (parseInt > -1) {
            if (parseInt < 100) {
                cancelPartnerLoading(view, hotelId, map);
            } else {
                String string = getString(R.string.delete_content);
                Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this,
                        getString(R.string.delete_offline_content), string,
                        getString(R.string.going_on), getString(android.R.string.cancel),
                        new PartnerContentDeleteListener(this, view, hotelId, map),
                        (dialogInterface, button) -> dialogInterface.dismiss(), R.layout.alert_dialog_3);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } else if (!AppState.instance.isNetworkAvailable()) {
            AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
        } else {
            requestPermissions2(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionRequestListener() {
                @Override
                public final void onPermissionsGranted() {
                    HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                    // sizes below are in megabytes
                    int freeMb = (int) (new File(AppState.getStoragePath()).getFreeSpace() / 1.048576E06F);
                    // Uses long arithmetic. Hotel media defaults to 50 MB, and the same 20 MB
                    // margin decides between the confirm and shortfall dialogs.
                    long hotelMb = 50L;
                    try {
                        hotelMb = (long) (AppData.getInstance().getContainer().hotelInfo.getMediaSize() / 1.048576E06F);
                    } catch (Exception e1) {}
                    long remainingMb = freeMb - hotelMb;
                    Dialog dialog;
                    if (remainingMb >= 20L) {
                        String string = activity.getString(R.string.memory_check_result_ok,
                                Long.valueOf(hotelMb), "" + freeMb);
                        dialog = AlertDialogBuilder.instance.buildWithTwoButtons(activity,
                                activity.getString(R.string.memory_check), string,
                                activity.getString(R.string.going_on),
                                activity.getString(android.R.string.cancel), new HotelCancelClickListener(activity),
                                (dialogInterface, button) -> dialogInterface.dismiss(),
                                R.layout.alert_dialog_3);
                    } else {
                        String string;
                        AlertDialogBuilder dialogBuilder;
                        String title;
                        String cancelText;
                        DialogInterface.OnClickListener cancelListener;
                        if (remainingMb >= 0L) {
                            string = activity.getString(R.string.memory_check_result_no_ok_1,
                                    Long.valueOf(hotelMb), "" + freeMb);
                            dialogBuilder = AlertDialogBuilder.instance;
                            title = activity.getString(R.string.memory_check);
                            cancelText = activity.getString(android.R.string.cancel);
                            cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                        } else {
                            string = activity.getString(R.string.memory_check_result_no_ok_2,
                                    Long.valueOf(hotelMb), "" + freeMb);
                            dialogBuilder = AlertDialogBuilder.instance;
                            title = activity.getString(R.string.memory_check);
                            cancelText = activity.getString(android.R.string.cancel);
                            cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                        }
                        dialog = dialogBuilder.buildWithPositive(activity, title, string, cancelText, cancelListener);
                    }
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }

                @Override
                public final void onPermissionsDenied() {}
            });
        }
    }

    /**
     * Handles two request codes; any other result only reaches the superclass.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 1666 returns the list of available voices in the availableVoices extra, which is
        // stored on AppState.
        if (requestCode == 1666) {
            ArrayList<String> stringArrayListExtra = intent.getStringArrayListExtra("availableVoices");
            AppState state = AppState.instance;
            state.availableVoices = stringArrayListExtra;
        }
        // Request 1002 with result code 0 (RESULT_CANCELED) closes every activity of the affinity
        // and ends the process.
        if (requestCode == 1002 && resultCode == 0) {
            finishAffinity();
            System.exit(0);
        }
    }

    /**
     * Cleared when onCreate starts the polling timer for a full data load, and set when it calls
     * checkAppUpdate instead.
     */
    public static boolean runUpdateIfRequired = true;
    public static String savedValue;

    public CardView imageTitleCardView;
    public TextView imageTitleTextView;
    public TextView citySwitchTV;
    public boolean autoReturnToCitiesList;
    public RelativeLayout citySwitchRL;

    public CardView cityLayoutCV;
    public CardView cityAndHotelCV;

    public int layoutVersion;   // 1 for activity_hotel_city_enter, 2 for activity_hotel_city_enter_2

    public RelativeLayout cityAndHotelContainerSmall;
    public CardView cityLogoSmallCV;
    public CardView hotelLogoSmallCV;
    public CardView citiesSwitchCV;
    public ImageView hotelLogoSmallIV;
    public ImageView cityLogoSmallIV;
    /**
     * Taken from the goal extra; when it is non-null, onCreate returns before setting isNodeOpen.
     */
    public String goal;
    public TextView hotelTitleSmallTV;
    public LinearLayout paddingLL;
    public TextView hotelTitleTV;

    public ImageSwitcher imageSwitcher;
    public ImageSwitcher imageSwitcher2;
    public ImageSwitcher imageSwitcher3;

    public ImageView hotelLogoIV;
    public FrameLayout frameSplashImage;

    /**
     * Runs ScheduledRefreshTask every second after a 300 ms delay while the container is being
     * filled; onCreate creates it lazily.
     */
    public Timer timerObj;

    public boolean generalLoadFailed;
    public Calendar productConfigTime;
    public boolean isSpecialCityDestination;
    public boolean showCityInUpperContainer;
    public boolean isSpecialCityHotel;

    public GestureDetector gestureDetectorCitySwitch;
    public boolean isAPartner;
    public GestureDetector gestureDetectorCitySwitchTablet;

    public Animation animationFlipInForNext;
    public Animation animationFlipOutForNext;
    public Animation animationFlipInForPrevious;
    public Animation animationFlipOutForPrevious;

    /**
     * Guards onBackPressed against launching the multi-city screen twice.
     */
    public boolean isCityGuideLaunching = false;
    public boolean startCityAppInstall = false;
    public boolean wasSelfProtectionWarningArrived = false;

    // Hotel ids that show the special banner
    public final HashMap<String, String> hashMapAllTheSpecialBannerProducts = new HashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean refreshBasesImmediately = false;

    /**
     * Back handling: close the service list, leave the screen, or go back to the city to return
     * to.
     */
    @Override
    public final void onBackPressed() {
        // A visible service list is closed first, and that uses up the back press.
        FrameLayout serviceListContainer = findViewById(R.id.serviceListContainer);
        if (serviceListFragment != null && serviceListFragment.getView() != null && serviceListFragment.getView().getVisibility() == View.VISIBLE && serviceListContainer != null) {
            hideServiceList();
            return;
        }
        // With no city to return to, location updates are stopped before finishing; failures while
        // stopping them are ignored.
        if (AppData.getInstance().getReturnToCityInfo() == null) {
            if (LocationTracker.instance != null) {
                LocationTracker locationTracker = LocationTracker.instance;
                try {
                    locationTracker.locationClient.removeLocationUpdates(locationTracker.locationCallback);
                } catch (Exception e) {
                }
            }
            this.finish();
        } else {
            // The guard is only set when the connection is usable, so back presses while offline
            // can start the screen again.
            if (!isCityGuideLaunching) {
                if (AppState.isConnectionUsable()) {
                    isCityGuideLaunching = true;
                }
                AppData.getInstance().setSelectedCurrencyTo(null);
                Intent cityGuide;
                cityGuide = new Intent(this, HotelInfoStartPageLoadMultiCityActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("cityId", AppData.getInstance().getReturnToCityInfo().cityId);
                bundle.putBoolean("autoReturnToCitiesList", true);
                cityGuide.putExtras(bundle);
                startActivity(cityGuide);
            }
        }
    }

    /**
     * Chooses the layout from the stored partner record, wires views, animations and gestures,
     * sizes cards and the splash, then reads the extras to decide how loading starts.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.isLoading = false;

        int currentOrientation = getResources().getConfiguration().orientation;

        // Display metrics go into a static field that the rest of this class reads for dp
        // conversions.
        AGActionBarActivity.displayMetrics = getResources().getDisplayMetrics();

        Bundle extras = getIntent().getExtras();
        layoutVersion = 1;

        // Both flags compare against the same fixed destination id. A match on the current
        // destination forces layout version 2 below.
        isSpecialCityDestination = AppPreferences.instance.getDestinationId().equals("6013cb190c0ab3a3829adfdc");
        isSpecialCityHotel = "6013cb190c0ab3a3829adfdc".equals(AppPreferences.instance.getHotelCityId());

        isAPartner = false;
        if (AppPreferences.instance.getHotelId() != null) {
            Map<String, String> mapPartnersDB = AppPreferences.instance.getJsonMap("partnersData");
            String hotelIdCurrent = AppPreferences.instance.getHotelId();
            // The partner record is '@@'-separated: field 8 equal to "contain" sets isAPartner,
            // and field 7 equal to "fullpage" selects layout 2. A record too short for either
            // field throws; the exception is logged and generalLoadFailed is set.
            String dateAndLayoutAndPartnerString = mapPartnersDB.get(hotelIdCurrent);
            if (dateAndLayoutAndPartnerString != null) {
                productConfigTime = Calendar.getInstance();
                generalLoadFailed = false;
                String[] splitDateAndLayoutAndPartner = dateAndLayoutAndPartnerString.split("@@");
                try {
                    isAPartner = "contain".equals(splitDateAndLayoutAndPartner[8]);
                } catch (Exception e) {
                    Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                    generalLoadFailed = true;
                }
                if (!isSpecialCityDestination) {
                    try {
                        if (splitDateAndLayoutAndPartner[7].equals("fullpage")) {
                            layoutVersion = 2;
                        }
                    } catch (Exception e) {
                        Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                        generalLoadFailed = true;
                    }
                } else {
                    layoutVersion = 2;
                }
            }
        }

        // The layout has to be set before any of the findViewById calls below.
        if (layoutVersion == 2) {
            setContentView(R.layout.activity_hotel_city_enter_2);
        } else {
            setContentView(R.layout.activity_hotel_city_enter);
        }

        // A pending return to the city that is already the current destination is cleared.
        if (AppData.getInstance().getReturnToCityInfo() != null) {
            if (AppData.getInstance().getReturnToCityInfo().cityId != null && AppData.getInstance().getReturnToCityInfo().cityId.equals(AppPreferences.instance.getDestinationId())) {
                AppData.getInstance().setReturnToCityInfo(null);
            }
        }

        // The services list fragment is created only on first creation, and only when a non-empty
        // servicesCache.json exists or a connection is usable. It is retained and tagged "777", so
        // after recreation it is found by tag and only its activity is rewired. Without cache or
        // connection, isCallEnabled is cleared.
        if (savedInstanceState == null) {
            File cacheCitiesFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            if ((cacheCitiesFile.exists() && cacheCitiesFile.length() != 0) || AppState.isConnectionUsable()) {
                ServicesListFragment fragment = new ServicesListFragment();
                serviceListFragment = fragment;
                fragment.activity = this;
                fragment.setRetainInstance(true);
                serviceListFragment.cacheFile = cacheCitiesFile;
                FragmentManager fragmentManager = getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.serviceListContainer, serviceListFragment, "777");
                fragmentTransaction.commit();
            } else {
                isCallEnabled = false;
            }
        } else {
            try {
                ServicesListFragment fragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                serviceListFragment = fragment;
                if (fragment != null) {
                    fragment.activity = this;
                }
            } catch (Exception e) {
            }
        }
        parentActivity = this;

        setupToolbar(getString(R.string.main_app_host));

        cityLayoutCV = (CardView) findViewById(R.id.cityLayoutCV);
        cityAndHotelCV = (CardView) findViewById(R.id.hotelLayoutCV);

        hotelTitleTV = (TextView) findViewById(R.id.hotelTitle);
        hotelTitleTV.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
        hotelTitleSmallTV = (TextView) findViewById(R.id.hotelTitleSmall);

        hotelLogoIV = (ImageView) findViewById(R.id.cityLogoImage);
        cityLogoSmallIV = (ImageView) findViewById(R.id.cityLogoImageSmall);
        cityLogoSmallCV = (CardView) findViewById(R.id.cityLogoSmallCV);
        citiesSwitchCV = (CardView) findViewById(R.id.citiesSwitchCV);
        hotelLogoSmallCV = (CardView) findViewById(R.id.hotelLogoSmallCV);
        hotelLogoSmallIV = (ImageView) findViewById(R.id.hotelLogoImageSmall);
        paddingLL = (LinearLayout) findViewById(R.id.bottom_small_height_LL);
        cityAndHotelContainerSmall = (RelativeLayout) findViewById(R.id.cityAndHotelContainerSmallRL);

        // Layout 2 hides the padding row and the separate city card and shows the combined card.
        // In landscape (orientation 2) the small container is 80% of heightPixels wide.
        if (layoutVersion == 2) {
            if (paddingLL != null) paddingLL.setVisibility(View.GONE);

            cityLogoSmallCV.setVisibility(View.VISIBLE);
            hotelLogoSmallCV.setVisibility(View.GONE);
            cityAndHotelCV.setVisibility(View.VISIBLE);
            cityLayoutCV.setVisibility(View.GONE);

            if (getResources().getConfiguration().orientation == 2) {
                cityAndHotelContainerSmall.getLayoutParams().width = (int) (AGActionBarActivity.displayMetrics.heightPixels * 0.8f);
            }
        }

        imageSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher);
        // Non-partners get plain ImageViews from makeView. Partners get a background picture whose
        // name has "-mobile" or "-tablet" replaced by "-bg", loaded by name when the cache returns
        // a CachedMediaStream and otherwise decoded from the returned stream, and their switcher
        // uses a different view factory.
        if (!isAPartner) {
            imageSwitcher.setFactory(this);
        } else {
            ImageView backPicImg = (ImageView) findViewById(R.id.backPictureIV);
            if (backPicImg != null) {
                try {
                    String currentHotelImage = AppPreferences.instance.getHotelImage();
                    if (currentHotelImage != null && !currentHotelImage.isEmpty()) {
                        currentHotelImage = currentHotelImage.replace("-mobile", "-bg");
                        currentHotelImage = currentHotelImage.replace("-tablet", "-bg");
                        RemoteUrlAccessProvider remoteUrlAccessProvider = new RemoteUrlAccessProvider();
                        InputStream imageInputStream = remoteUrlAccessProvider.getInputStreamFromImageCache(ResourceType.Media, currentHotelImage, new ImageView(this));
                        if (imageInputStream instanceof CachedMediaStream) {
                            AppData.getInstance().getImageByName(currentHotelImage, backPicImg, this, getResources().getDrawable(R.drawable.empty), true);
                        } else {
                            Drawable backPicDrw = BitmapDecoder.decodeDrawable("", imageInputStream, 0, 0);
                            backPicImg.setImageDrawable(backPicDrw);
                        }
                    }
                } catch (Exception e) {
                    Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                }

                backPicImg.setVisibility(View.VISIBLE);
            }

            LinearLayout backPicLL = (LinearLayout) findViewById(R.id.backPictureShadowLL);
            if (backPicLL != null) backPicLL.setVisibility(View.VISIBLE);
            imageSwitcher.setFactory(new HotelCityImageViewFactory(this));
        }
        citySwitchRL = (RelativeLayout) findViewById(R.id.cityNodesSwitchRL);
        citySwitchTV = (TextView) findViewById(R.id.cityNodesSwitchTV);

        imageSwitcher2 = (ImageSwitcher) findViewById(R.id.imageSwitcher2);
        if (imageSwitcher2 != null) imageSwitcher2.setFactory(this);

        imageSwitcher3 = (ImageSwitcher) findViewById(R.id.imageSwitcher3);
        if (imageSwitcher3 != null) imageSwitcher3.setFactory(this);

        imageTitleCardView = (CardView) findViewById(R.id.imageTitleCV);

        if (imageTitleCardView != null) {
            imageTitleCardView.setVisibility(View.GONE);
            imageTitleCardView.setCardBackgroundColor(getResources().getColor(R.color.color_city_enter_default));
            imageTitleTextView = (TextView) findViewById(R.id.imageTitleText);
        }

        // move_in and move_out are for forward moves, and the _left variants for backward ones.
        animationFlipInForNext = AnimationUtils.loadAnimation(this, R.anim.move_in);
        animationFlipOutForNext = AnimationUtils.loadAnimation(this, R.anim.move_out);
        animationFlipInForPrevious = AnimationUtils.loadAnimation(this, R.anim.move_in_left);
        animationFlipOutForPrevious = AnimationUtils.loadAnimation(this, R.anim.move_out_left);

        gestureDetectorCitySwitch = new GestureDetector(this, new HotelCityGestureListener(this));
        imageSwitcher.setOnTouchListener(new HotelCityEnterTouchListener(this));

        if (imageSwitcher2 != null) {
            gestureDetectorCitySwitchTablet = new GestureDetector(this, new HotelAndCityGestureListener(this));
            imageSwitcher2.setOnTouchListener(new HotelCityEnterSecondTouchListener(this));
        }

        cityOfflineBarLL = (LinearLayout) findViewById(R.id.cityOfflineLL);
        cityOfflineBarText = (TextView) findViewById(R.id.cityOfflineText2);
        cityOfflineBarText.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));

        cityOfflineBarImg = (ImageView) findViewById(R.id.cityOfflineImg2);
        partnerOfflineBarLL = (LinearLayout) findViewById(R.id.partnerOfflineLL);
        partnerOfflineBarTV = (TextView) findViewById(R.id.partnerOfflineText2);
        partnerOfflineBarTV.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));

        partnerOfflineBarImg = (ImageView) findViewById(R.id.partnerOfflineImg2);

        frameSplashImage = (FrameLayout) findViewById(R.id.splashImageFrame);

        // Splash sizing: the width is widthPixels (heightPixels in landscape) times 0.5, 0.4 or
        // 0.3 by bar mode in portrait, or 0.4, 0.3 or 0.2 in landscape. The height is 1.42 times
        // the width in portrait and equal to it in landscape, so a 1080 px wide portrait screen in
        // mode 0 gives 540 by 766 px.
        if (frameSplashImage != null) {
            frameSplashImage.setVisibility(View.GONE);

            if (AppData.getInstance().isSplashForMainPage()) {
                frameSplashImage.setVisibility(View.VISIBLE);
                ImageView splashImg = (ImageView) findViewById(R.id.splashImage);
                float extraSplashReducer = 0.5f;

                if (AGActionBarActivity.bottomBarLayoutMode == 1) {
                    extraSplashReducer = 0.4f;
                }
                if (AGActionBarActivity.bottomBarLayoutMode == 2) {
                    extraSplashReducer = 0.3f;
                }

                int width = AGActionBarActivity.displayMetrics.widthPixels;
                if (currentOrientation == 2) {
                    width = AGActionBarActivity.displayMetrics.heightPixels;

                    if (AGActionBarActivity.bottomBarLayoutMode == 2) {
                        extraSplashReducer = 0.2f;
                    } else if (AGActionBarActivity.bottomBarLayoutMode == 1) {
                        extraSplashReducer = 0.3f;
                    } else {
                        extraSplashReducer = 0.4f;
                    }
                }

                float scaledWidth = width * extraSplashReducer;
                splashImg.getLayoutParams().width = (int) scaledWidth;
                splashImg.getLayoutParams().height = (int) (scaledWidth * 1.42f);

                if (currentOrientation == 2) {
                    splashImg.getLayoutParams().height = splashImg.getLayoutParams().width;
                }

                ((DottedProgressBar) findViewById(R.id.progress)).startProgress();
            }
        }

        dataLoaded = false;
        goal = null;

        // The header is filled early; when the city is unknown and the device is online, a places
        // request is started that refreshes it later.
        updateCityHeader();

        int fivePixels;

        LinearLayout.LayoutParams paramsForHotelAndCityViews;
        float screenWidthDP;
        float screenHeightDP;
        float scaledDensity;

        currentOrientation = getResources().getConfiguration().orientation;

        screenWidthDP = AGActionBarActivity.displayMetrics.widthPixels;
        scaledDensity = AGActionBarActivity.displayMetrics.density;
        screenHeightDP = AGActionBarActivity.displayMetrics.heightPixels;
        // Card margin in pixels: wider on small screens and in bottom bar modes 1 and 2
        fivePixels = (int) (6 * scaledDensity);
        // The margin starts at 6 dp and rises to 10 dp when either side is under 340 dp or in bar
        // mode 1, and to 14 dp in bar mode 2. The mode checks come last, so they win: at density 3
        // that is 18, 30 or 42 px.
        float widthDp = screenWidthDP / scaledDensity;
        float widthHeight = screenHeightDP / scaledDensity;

        if (widthDp < 340 || widthHeight < 340) {
            fivePixels = (int) (10 * scaledDensity);
        }

        if (AGActionBarActivity.bottomBarLayoutMode == 1) {
            fivePixels = (int) (10 * scaledDensity);
        }
        if (AGActionBarActivity.bottomBarLayoutMode == 2) {
            fivePixels = (int) (14 * scaledDensity);
        }

        String hotelId = AppPreferences.instance.getHotelId();
        // Without a hotel, the combined card is hidden and the city card takes the space. In
        // landscape the city row gets weight 1 with margins and the card none; in portrait the
        // card gets the margins.
        if (hotelId == null) {
            cityAndHotelCV.setVisibility(View.GONE);
            if (currentOrientation == 2) {
                paramsForHotelAndCityViews = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                paramsForHotelAndCityViews.weight = 1.0f;
                paramsForHotelAndCityViews.setMargins(fivePixels, fivePixels, fivePixels, fivePixels);

                LinearLayout cityLayoutLL = (LinearLayout) findViewById(R.id.cityLayoutLL_H);
                if (cityLayoutLL != null) cityLayoutLL.setLayoutParams(paramsForHotelAndCityViews);

                paramsForHotelAndCityViews = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                paramsForHotelAndCityViews.weight = 1.0f;
                paramsForHotelAndCityViews.setMargins(0, 0, 0, 0);
            } else {
                paramsForHotelAndCityViews = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                paramsForHotelAndCityViews.weight = 1.0f;
                paramsForHotelAndCityViews.setMargins(fivePixels, fivePixels, fivePixels, fivePixels);
            }
            cityLayoutCV.setLayoutParams(paramsForHotelAndCityViews);
        } else {
            // Fixed ids of hotels that show the special banner; only the keys are checked below.
            hashMapAllTheSpecialBannerProducts.put("5cfa9f6e0c0a6a24c382bf97", "5df869ecdabe34bec65189a1");
            hashMapAllTheSpecialBannerProducts.put("5fa3d1cd0c0a775010ef6991", "5fb38181e87b70bbc7a640ad");
            hashMapAllTheSpecialBannerProducts.put("5fa3d7970c0a775010ef69b4", "5fa94d18b79a7945e436aeca");

            CardView cardViewForSpecialBanner = (CardView) findViewById(R.id.specialBannerCV);

            if (cardViewForSpecialBanner != null && hashMapAllTheSpecialBannerProducts.containsKey(hotelId)) {
                cardViewForSpecialBanner.setVisibility(View.VISIBLE);

                // In landscape the banner and the city card share weights 0.25 and 0.75. In
                // portrait the banner, city and hotel cards take 0.14, 0.46 and 0.4.
                if (currentOrientation == 2) {
                    paramsForHotelAndCityViews = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    paramsForHotelAndCityViews.weight = 0.25f;
                    paramsForHotelAndCityViews.setMargins(0, 0, 0, fivePixels);
                    cardViewForSpecialBanner.setLayoutParams(paramsForHotelAndCityViews);
                    paramsForHotelAndCityViews = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    paramsForHotelAndCityViews.weight = 0.75f;
                    cityLayoutCV.setLayoutParams(paramsForHotelAndCityViews);
                } else {
                    paramsForHotelAndCityViews = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    paramsForHotelAndCityViews.weight = 0.14f;
                    paramsForHotelAndCityViews.setMargins(fivePixels, fivePixels, fivePixels, fivePixels);
                    cardViewForSpecialBanner.setLayoutParams(paramsForHotelAndCityViews);

                    paramsForHotelAndCityViews = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    paramsForHotelAndCityViews.weight = 0.46f;
                    paramsForHotelAndCityViews.setMargins(fivePixels, 0, fivePixels, fivePixels);
                    cityLayoutCV.setLayoutParams(paramsForHotelAndCityViews);

                    paramsForHotelAndCityViews = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    paramsForHotelAndCityViews.weight = 0.4f;
                    paramsForHotelAndCityViews.setMargins(fivePixels, fivePixels, fivePixels, 0);
                    cityAndHotelCV.setLayoutParams(paramsForHotelAndCityViews);
                }

                ImageView imageViewForSpecialBanner = (ImageView) findViewById(R.id.specialBannerIV);

                // One of the banner hotels gets its own banner image resource.
                if (hotelId.equals("5fa3d7970c0a775010ef69b4")) {
                    imageViewForSpecialBanner.setImageResource(R.drawable.victorinox);
                }
            } else {
                if (layoutVersion == 2) {
                    cityAndHotelCV.setVisibility(View.VISIBLE);
                    cityLayoutCV.setVisibility(View.GONE);
                }
            }
        }

        // Extras steer the start: flags are copied into fields, setLastIdToNull clears the
        // recorded last page, and startGetFullCouchJson chooses between polling for the container
        // and handling already-updated data.
        if (extras != null) {
            if (layoutVersion == 2) {
                showCityInUpperContainer = extras.getBoolean("showCityInUpperContainer", false);
            }

            autoReturnToCitiesList = extras.getBoolean("autoReturnToCitiesList", false);
            startCityAppInstall = extras.getBoolean("startCityAppInstall", false);
            refreshBasesImmediately = extras.getBoolean("refreshBasesImmediately", false);
            wasSelfProtectionWarningArrived = extras.getBoolean("wasSelfProtectionWarningArrived", false);

            if (extras.getBoolean("setLastIdToNull", false)) {
                AppPreferences.instance.setLastPageId(null);
            }

            goal = extras.getString("goal");
            // If the container has not been updated yet, a timer polls every 1000 ms starting at
            // 300 ms and the spinner is shown. If it has been updated, onDataUpdated runs
            // directly, but only on first creation.
            if (extras.getBoolean("startGetFullCouchJson", false)) {
                if (!AppData.getInstance().getWasContainerUpdated()) {
                    runUpdateIfRequired = false;
                    if (timerObj == null)
                        timerObj = new Timer();
                    timerObj.schedule(new ScheduledRefreshTask(this), 300, 1000);
                    RelativeLayout imageBusyRL = (RelativeLayout) findViewById(R.id.spinnerRL);
                    if (imageBusyRL != null) {
                        imageBusyRL.setVisibility(View.VISIBLE);
                    }
                } else if (savedInstanceState == null) {
                    onDataUpdated();
                }
            } else {
                runUpdateIfRequired = true;
                checkAppUpdate();
            }
        } else {
            // Without extras, the push question is checked right away.
            ensurePushPermission();
        }

        if (goal != null) {
            return;
        }
        isNodeOpen = true;
    }

    /**
     * Handles the two places requests started from this screen.
     */
    @Override
    public final void onPostExecute(Object result, String taskName) {
        ResponseHolder dataHolder = (ResponseHolder) result;

        // A result counts as usable when it carries a response and no response code.
        if (dataHolder != null && dataHolder.getResponseCode() == null && dataHolder.getResponse() != null) {

            if (taskName.equals("placesRequest")) {
                try {
                    CitiesContainer updatedCitiesInfo = (CitiesContainer) dataHolder.getResponse();
                    updatedCitiesInfo.setLanguage(AppPreferences.instance.getCurrentLanguage());
                    AppData.getInstance().setCitiesInfo(updatedCitiesInfo);
                    hideCard();
                } catch (Exception e) {
                    Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                }
            } else if (taskName.equals("placesRequest_2")) {

                try {
                    CitiesContainer updatedCitiesInfo = (CitiesContainer) dataHolder.getResponse();
                    updatedCitiesInfo.setLanguage(AppPreferences.instance.getCurrentLanguage());
                    AppData.getInstance().setCitiesInfo(updatedCitiesInfo);
                    // The header is refreshed only if the new list knows the destination;
                    // otherwise updateCityHeader would send the same request again.
                    if (AppData.getInstance().getCityInfoById(AppPreferences.instance.getDestinationId()) != null) {
                        updateCityHeader();
                    }
                } catch (Exception e) {
                    Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                }
            }
        }
    }
    /**
     * Update-flow state read in onResume; the value 1 triggers a fresh update-info check.
     */
    public volatile int appUpdateState = 0;

    public boolean flagTwo = false;
    /**
     * Asks onResume to show the city in the upper view in layout mode 2; openServicesIfLoaded
     * clears it.
     */
    public boolean pendingCityView;
    /**
     * Destination id for which layout mode 2 opens the city in the upper view on the next resume.
     */
    public static String pendingCityId;
    public boolean downloadWatchRunning = false;
    /**
     * Keeps hideCard to one call per visible period; onPause and onStop clear it.
     */
    public boolean cardHidden;

    /**
     * Restarts whatever the pause stopped once data is ready, and runs any deferred navigation.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // When appUpdateState is 1, the update info is fetched again and passed to a MultiCallback
        // built with this activity and 3.
        if (appUpdateManager != null && appUpdateState == 1) {
            app.callbacks.MultiCallback appUpdateListener = new app.callbacks.MultiCallback(this, 3);
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateListener);
        }
        // navigationGoal defers a hotel or city navigation until resume. It is cleared before
        // opening, so it runs once.
        if (navigationGoal != null) {
            if (navigationGoal.equals("hotel")) {
                navigationGoal = null;
                openHotelRootPage();
            } else if (navigationGoal.equals("city")) {
                navigationGoal = null;
                openHotelServices();
            }
        }
        isNodeOpen = true;
        // Once data is ready the hotel slideshow starts; if it cannot, the hotel card becomes a
        // clickable ripple card handled by PoiClickListener, and the start page web view is
        // loaded.
        if (couchJsonReady && !hotelLayoutInitialized && mainImageSwitcher != null) {
            hotelListReady = true;
            if (!startImageSlideshow()) {
                CardView hotelLayout = (CardView) findViewById(R.id.hotelLayoutCV);
                hotelLayout.setFocusable(true);
                hotelLayout.setLongClickable(true);
                hotelLayout.setForeground(getResources().getDrawable(R.drawable.ripple_effect_4, null));
                hotelLayout.setOnClickListener(new PoiClickListener(this, 0));
            }
            loadStartPageWebView();
        }
        // The city caption slideshow is set up again after a pause, because onPause cleared
        // cityViewLoaded.
        if (couchJsonReady && !cityViewLoaded && secondImageSwitcher != null) {
            cityImageLoading = true;
            showCityImage();
        }
        if (couchJsonReady && !cardHidden && thirdImageSwitcher != null) {
            downloadWatchRunning = true;
            if (!cardHidden) {
                cardHidden = true;
                hideCard();
            }
        }
        // Layout mode 2 shows the city in the upper view when asked to, or when pendingCityId
        // equals the current destination.
        if (layoutMode == 2
                && (pendingCityView || (pendingCityId != null && AppPreferences.instance.getDestinationId().equals(pendingCityId)))) {
            pendingCityView = false;
            showCityInUpperView(null);
        }
    }

    /**
     * Refreshes the download status, background image, titles and hotel image each time the screen
     * starts, and restarts the screen when the stored partner layout no longer matches.
     */
    @Override
    @SuppressLint("StringFormatInvalid")
    public final void onStart() {
        super.onStart();

        AppPreferences.instance.getHotelId();
        if (AppPreferences.instance.getHotelId() != null) {
            Map<String, String> hotelsData;
            String hotelData;
            // The reference time is five seconds before now. Calendar.after returns false for a
            // null argument, so the check is skipped while currentCalendar is unset.
            Calendar aSecAgo = Calendar.getInstance();
            aSecAgo.add(Calendar.SECOND, -5);
            if (!isPaused2 && aSecAgo.after(currentCalendar)) {
                // reload the page if the partner's page or picture mode no longer matches the current layout
                hotelsData = AppPreferences.instance.getJsonMap("partnersData");
                hotelData = hotelsData.get(AppPreferences.instance.getHotelId());
                if (hotelData != null) {
                    try {
                        String hotelDataSplit[] = hotelData.split("@@");
                        // Restarts without animation when the stored partner record no longer
                        // matches this layout: field 7 is "fullpage" outside mode 2, or "halfpage"
                        // in mode 2, or "contain" in field 8 disagrees with containImage. The
                        // restart carries setLastIdToNull, so onCreate clears the last page id.
                        if (hotelDataSplit[7].equals("fullpage") && layoutMode != 2
                                || hotelDataSplit[7].equals("halfpage") && layoutMode == 2
                                || ("contain".equals(hotelDataSplit[8])
                                && !containImage)
                                || (!"contain".equals(hotelDataSplit[8])
                                && containImage)
                                ) {
                            finish();
                            overridePendingTransition(0, 0);
                            startActivity(getIntent().putExtra("setLastIdToNull", true));
                            overridePendingTransition(0, 0);
                            return;
                        }
                    } catch (Exception e) {
                        Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                    }
                }
            }
        }

        // Resetting autoSlideEnabled re-arms the one-shot guards in openHotelServices,
        // openHotelRootPage and openServicesIfLoaded.
        flagTwo = false;
        autoSlideEnabled = false;
        // Background music and any poi playback stop when this screen starts, and the play bar is
        // hidden.
        if (AppData.getInstance().isBackroundMusicPlaying()) {
            toggleBackgroundMusic();
        }
        if (!PoiPlayer.instance.isFree()) {
            PoiPlayer.instance.stopAll();
        }
        AppData.getInstance().setShowPlay(false);

        LinearLayout playLL = (LinearLayout) findViewById(R.id.playLL);
        playLL.setVisibility(View.GONE);

        // City offline status: a percent value shows the cancel icon and the loaded-percent text,
        // and "100" shows the delete icon and the completed text without a percent sign. "online"
        // or no entry shows the download prompt.
        String destinationId = AppPreferences.instance.getDestinationId();
        Map<String, String> citiesViewMode = AppPreferences.instance.getJsonMap("citiesViewMode");
        if (citiesViewMode.get(destinationId) != null) {
            if (!citiesViewMode.get(destinationId).equals("online")) {
                String percent = citiesViewMode.get(destinationId);
                backgroundImage.setImageResource(R.drawable.cancel);
                String loadedPercentPattern;
                loadedPercentPattern = String.format(ResourceProvider.getStringForCurrentLocale(R.string.loaded_percent), percent);
                if (percent.equals("100")) {
                    loadedPercentPattern = String.format(ResourceProvider.getStringForCurrentLocale(R.string.loaded_percent_2), "");
                    backgroundImage.setImageResource(R.drawable.delete2);
                }
                String percentText = StringConcat.addSuffix(loadedPercentPattern, "%");
                cityPercentText.setText(percentText);
                if (percent.equals("100")) {
                    cityPercentText.setText(loadedPercentPattern);
                }
                cityPercentText.invalidate();
            } else {
                int online = R.string.load_for_offline_2;
                cityPercentText.setText(ResourceProvider.getStringForCurrentLocale(online));
                cityPercentText.invalidate();
                backgroundImage.setImageResource(R.drawable.download1);
            }
        } else {
            int online = R.string.load_for_offline_2;
            cityPercentText.setText(ResourceProvider.getStringForCurrentLocale(online));
            cityPercentText.invalidate();
            backgroundImage.setImageResource(R.drawable.download1);
        }

        // Hotel offline status follows the same rules using hotelsLoad. At "100" the footer is
        // hidden when it exists; otherwise the completed text with a percent sign and the delete
        // icon are shown.
        String hotelId = AppPreferences.instance.getHotelId();
        if (hotelId != null) {
            Map<String, String> hotelsLoad = AppPreferences.instance.getJsonMap("hotelsLoad");
            if (hotelsLoad.get(hotelId) != null && !hotelsLoad.get(hotelId).equals("online")) {
                String percent = hotelsLoad.get(hotelId);
                arrowView.setImageResource(R.drawable.cancel);
                String loadedPercentPattern;
                loadedPercentPattern = String.format(ResourceProvider.getStringForCurrentLocale(R.string.loaded_percent), percent);
                if (percent.equals("100")) {
                    if(footerLayout != null){
                        footerLayout.setVisibility(View.GONE);
                        footerLayout.invalidate();
                    } else {
                        loadedPercentPattern = String.format(ResourceProvider.getStringForCurrentLocale(R.string.loaded_percent_2), percent);
                        arrowView.setImageResource(R.drawable.delete2);
                        arrowView.invalidate();
                        loadedPercentPattern = loadedPercentPattern + "%";
                        titleView.setText(loadedPercentPattern);
                        titleView.invalidate();
                    }
                } else {
                    loadedPercentPattern = StringConcat.addSuffix(loadedPercentPattern, "%");
                    titleView.setText(loadedPercentPattern);
                    titleView.invalidate();
                }
            } else {
                int online = R.string.load_for_offline_2;
                String loadedPercentPattern = ResourceProvider.getStringForCurrentLocale(online);
                titleView.setText(loadedPercentPattern);
                titleView.invalidate();
                arrowView.setImageResource(R.drawable.download1);
                if(footerLayout != null){
                    footerLayout.setVisibility(View.VISIBLE);
                    footerLayout.invalidate();
                    }
            }
        }

        // The background image is taken first from a downloaded city folder: city_<destinationId>
        // under the storage path must contain the logo's file name after "mobile" became "tablet".
        containerImageLoaded = false;
        if (AppData.getInstance().getWasContainerUpdated() && !backgroundLoadDisabled) {
            try {
                String[] urlSource = null;
                String logo = null;
                if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getLogo() != null) {
                    urlSource = AppData.getInstance().getDestination().getLogo();
                    if (urlSource != null && urlSource.length > 0) {
                        logo = urlSource[0];
                    }
                } else {
                    logo = AppPreferences.instance.getDestinationImage();
                }

                if (logo != null && !logo.isEmpty()) {


                    String cityPath = AppState.getStoragePath() + File.separator + "city_" + AppPreferences.instance.getDestinationId();


                        File spezifFolder = new File(cityPath);


                        if (spezifFolder.exists()) {


                            logo = logo.replace("mobile", "tablet");

                            String pictureName = "";
                            int ind = logo.lastIndexOf("/");
                            if (ind > 0) {
                                pictureName = logo.substring(ind + 1);
                            } else {
                                pictureName = logo;
                            }


                            String fullpath = cityPath + File.separator + pictureName;
                            File file = new File(fullpath);
                            if (file.exists() && !file.isDirectory() && file.canRead()) {
                                InputStream inputStream;
                                inputStream = new FileInputStream(file);


                                Drawable dr = BitmapDecoder.decode("", inputStream, 0, 0);
                                if (dr != null && backgroundImageView != null) {
                                    containerImageLoaded = true;
                                    backgroundImageView.setImageDrawable(dr);
                                    if (citySecondaryImage != null && layoutMode == 2) {
                                        citySecondaryImage.setImageDrawable(dr);
                                    }
                                    // Store logotype name
                                    AppPreferences.instance.setDestinationImage(logo);
                                    Map<String, String> citiesData = AppPreferences.instance.getJsonMap("citiesData");
                                    String cityData = citiesData.get(AppPreferences.instance.getDestinationId());
                                    if (cityData != null)
                                        try {
                                            String[] parts = cityData.split("@@");
                                            // citiesData records have six '@@' fields with the
                                            // logo at index 3. The record is rewritten only when
                                            // it has exactly six fields and the logo changed.
                                            if (parts.length == 6 && !logo.equals(parts[3])) {
                                                cityData = parts[0] + "@@" + parts[1] + "@@" + parts[2] + "@@" +
                                                        logo + "@@" + parts[4] + "@@" + parts[5];
                                                citiesData.put(AppPreferences.instance.getDestinationId(), cityData);
                                                AppPreferences.instance.putJsonMap(citiesData, "citiesData");
                                            }
                                        } catch (Exception e) {
                                            Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                                        }

                                }
                            }
                        }
                    }

            } catch (Exception e) {
                Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
            }
        }

        // Fallback when no local file was used: a bare file name that does not contain "city"
        // becomes /city/1/<destinationId>/<name> before "mobile" becomes "tablet". When
        // ufcca.value ends up set, the secondary image is fetched by name; otherwise it reuses the
        // drawable. A bundled drawable is shown when nothing loads.
        if (!containerImageLoaded && !backgroundLoadDisabled) {
            String[] urlSource = null;
            String logo = null;
            if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getLogo() != null) {
                urlSource = AppData.getInstance().getDestination().getLogo();
                if (urlSource != null && urlSource.length > 0) {
                    logo = urlSource[0];
                }
            } else {
                logo = AppPreferences.instance.getDestinationImage();
            }
            Drawable dr = null;
            BooleanHolder ufcca = new BooleanHolder();
            // The literal text "null" is treated like a missing logo.
            if (logo != null && !logo.isEmpty() && !logo.equals("null")) {

                if (logo.lastIndexOf("/") < 0 && !logo.contains("city")) {
                    String dn = AppPreferences.instance.getDestinationId();
                    logo = PathUtils.join(new StringBuilder("/city/1/").append(dn), File.separator, logo);
                }
                logo = logo.replace("mobile", "tablet");
                dr = AppData.getInstance().getBackgroundImageByName2(logo, null, backgroundImageView,
                        true, true, true, ufcca);
            }
            if (dr != null) {
                backgroundImageView.setImageDrawable(dr);
                if (citySecondaryImage != null && layoutMode == 2) {
                    if (ufcca.value) {
                        AppData.getInstance().getBackgroundImageByName(logo, null, citySecondaryImage, false,
                                false, true, false);
                    } else {
                        citySecondaryImage.setImageDrawable(dr);
                    }
                }
                // Store logotype name
                AppPreferences.instance.setDestinationImage(logo);
                Map<String, String> citiesData = AppPreferences.instance.getJsonMap("citiesData");
                String cityData = citiesData.get(AppPreferences.instance.getDestinationId());
                if (cityData != null)
                    try {
                        String[] parts = cityData.split("@@");
                        if (parts.length == 6 && !logo.equals(parts[3])) {
                            cityData = parts[0] + "@@" + parts[1] + "@@" + parts[2] + "@@" +
                                    logo + "@@" + parts[4] + "@@" + parts[5];
                            citiesData.put(AppPreferences.instance.getDestinationId(), cityData);
                            AppPreferences.instance.putJsonMap(citiesData, "citiesData");
                        }
                    } catch (Exception e) {
                        Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                    }


            } else {
                backgroundImageView.setImageResource(R.drawable.manhattan);
                if (citySecondaryImage != null && layoutMode == 2) {
                    citySecondaryImage.setImageResource(R.drawable.manhattan);
                }
            }
        }

        // City title: a stored real name wins over the destination name, and the title view is
        // only written when updateCityHeader has not already set it. Name field 0 of the record is
        // rewritten along with the language fields; field 1 keeps its value when no destination
        // language is stored, and field 5 gets the current language.
        if (!backgroundLoadDisabled) {

            String cityName = null;

            if (AppPreferences.instance.getRealDestinationName() != null) {
                cityName = AppPreferences.instance.getRealDestinationName();
            } else {
                if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getName() != null) {
                    cityName = AppData.getInstance().getDestination().getName();
                }
            }
            if (cityName != null && !cityName.isEmpty()) {
                if (!cityTitleSet) {
                    TextView cityTitle = (TextView) findViewById(R.id.cityTitle);
                    cityTitle.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
                    cityTitle.setText(cityName);
                    fitTextSize(cityTitle, cityName);
                    if (layoutMode == 2) {
                        TextView cityTitleSmall = (TextView) findViewById(R.id.cityTitleSmall);
                        if (cityTitleSmall != null) {
                            cityTitleSmall.setText(cityName);
                            cityTitleSmall.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
                        }
                    }
                }


                AppPreferences.instance.setRealDestinationName(cityName);
                Map<String, String> citiesData = AppPreferences.instance.getJsonMap("citiesData");
                String cityData = citiesData.get(AppPreferences.instance.getDestinationId());
                if (cityData != null)
                    try {
                        String[] parts = cityData.split("@@");
                        if (parts.length == 6 && !cityName.equals(parts[0])) {
                            String language = AppPreferences.instance.getDestinationLanguage();
                            if (language == null) {
                                language = parts[1];
                            }
                            cityData = cityName + "@@" + language + "@@" +
                                    parts[2] + "@@" + parts[3] + "@@" +
                                    parts[4] + "@@" + AppPreferences.instance.getCurrentLanguage();
                            citiesData.put(AppPreferences.instance.getDestinationId(), cityData);
                            AppPreferences.instance.putJsonMap(citiesData, "citiesData");

                        }
                    } catch (Exception e) {
                        Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                    }

            }
        }

        // Hotel part: colours and title come first, then the hotel image from the local
        // hotel_<hotelId> folder. If that fails, the image comes from the image cache or the
        // remote stream, with the spinner drawable as the last resort.
        if (hotelId != null) {
            updateDestinationColors();
            updateTitle(false);
            boolean hotelImageLoaded = false;
            if (AppPreferences.instance.getHotelId() != null && AppPreferences.instance.hasHotel()) {


                try {
                    String hotelPath = AppState.getStoragePath() + File.separator + "hotel_" + AppPreferences.instance.getHotelId();

                        File spezifFolder = new File(hotelPath);
                        if (spezifFolder.exists()) {


                            String hotelImage = AppPreferences.instance.getHotelImage();
                            if (hotelImage != null && !hotelImage.isEmpty()) {
                                hotelImage = hotelImage.replace("mobile", "tablet");

                                String pictureName = "";
                                int ind = hotelImage.lastIndexOf("/");
                                if (ind > 0) {
                                    pictureName = hotelImage.substring(ind + 1);
                                } else {
                                    pictureName = hotelImage;
                                }

                                String fullpath = hotelPath + File.separator + pictureName;
                                File file = new File(fullpath);
                                if (file.exists() && !file.isDirectory() && file.canRead()) {
                                    InputStream inputStream;
                                    inputStream = new FileInputStream(file);


                                    Drawable dr = BitmapDecoder.decode("", inputStream, 0, 0);

                                    if (dr != null) {
                                        mainImageSwitcher.setImageDrawable(dr);
                                        if (layoutMode == 2) {
                                            hotelSecondaryImage.setImageDrawable(dr);
                                        }
                                        hotelImageLoaded = true;
                                    }
                                }
                            }
                        }


                } catch (Exception e) {
                    Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                    hotelImageLoaded = false;
                }
                if (!hotelImageLoaded) {
                    try {
                        String imageName = AppPreferences.instance.getHotelImage();
                        Drawable d = null;
                        if (imageName != null && !imageName.isEmpty()) {
                            imageName = imageName.replace("mobile", "tablet");
                            InputStream stream = null;
                            RemoteUrlAccessProvider RemoteUrlAccessProvider = new RemoteUrlAccessProvider();
                            ImageView imageView = new ImageView(HotelInfoHotelAndCityEnterActivity.this);
                            stream = RemoteUrlAccessProvider.getInputStreamFromImageCache(ResourceType.Media, imageName, imageView);
                            if (stream instanceof CachedMediaStream) {
                                d = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(imageName, mainImageSwitcher, 0, 0, HotelInfoHotelAndCityEnterActivity.this);
                                if (hotelSecondaryImage != null && layoutMode == 2) {
                                    AppData.getInstance().getBackgroundImageByName(imageName, null, hotelSecondaryImage, true,
                                            true, true, false);
                                }
                            } else {
                                d = BitmapDecoder.decode("", stream, 0, 0);
                            }
                        }
                        if (d == null) {
                            d = AppData.getSpinner();
                        }

                        mainImageSwitcher.setImageDrawable(d);
                        if (hotelSecondaryImage != null && layoutMode == 2) {
                            hotelSecondaryImage.setImageDrawable(d);
                        }
                    } catch (Exception e) {
                        Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                    }
                }
            }
        }
        // A slideshow that was already built stays enabled after a restart.
        if (hotelNodes != null) {
            hotelListReady = true;
        }
        // For partner layouts with containImage, the shadow becomes 60% opaque and the picture
        // fully opaque.
        if (containImage) {
            LinearLayout backPictureShadowLL = (LinearLayout) findViewById(R.id.backPictureShadowLL);
            if (backPictureShadowLL != null && backPictureShadowLL.getVisibility() == View.VISIBLE) {
                backPictureShadowLL.setAlpha(0.6f);
            }
            ImageView backPictureIV = (ImageView) findViewById(R.id.backPictureIV);
            if (backPictureIV != null && backPictureIV.getVisibility() == View.VISIBLE) {
                backPictureIV.setAlpha(1.0f);
            }
        }
        // Alpha is reset to fully opaque on every switcher that exists.
        mainImageSwitcher.setAlpha(1.0f);
        if (secondImageSwitcher != null) {
            secondImageSwitcher.setAlpha(1.0f);
        }
        if (thirdImageSwitcher != null) {
            thirdImageSwitcher.setAlpha(1.0f);
        }

        // A poi that arrived by link is saved to favourites and opened on the map with route 0,
        // then cleared so it opens only once.
        if (AppData.getInstance().getFavoritePoiFromLink() != null) {
            PoiItem itemPoi = AppData.getInstance().getFavoritePoiFromLink();
            FavoritesHelper.saveFavoritePoi(itemPoi);
            Bundle b = new Bundle();
            b.putBoolean("my_points_key", true);
            b.putString("poiId", FavoritesHelper.getUserFavorite(itemPoi.getId()).getId());
            b.putInt("key_route_id", 0);
            Intent intent = new Intent(HotelInfoHotelAndCityEnterActivity.this, FastMapActivity.class);
            intent.putExtras(b);
            startActivity(intent);

            AppData.getInstance().setFavoritePoiFromLink(null);
        }
        refreshLoadingWheel();



    }
    public CardView cityCardSecondary;
    public boolean cityViewSwitched = false;
    /**
     * When set, onDataUpdated runs the city storage check instead of a data update.
     */
    public boolean cityMapPending = false;
    /**
     * When set while a data update already exists, onDataUpdated refreshes app data.
     */
    public boolean cityLoadInProgress = false;
    /**
     * Timer that onDataUpdated cancels and clears on both the error path and the success path.
     */
    public Timer refreshTimer2;
    public boolean returnToCitiesList;
    public boolean remindersPending = false;

    /**
     * Switches the app to the partner recorded as first download. The partnersData record supplies
     * name (field 0), language (1), password (2), image (3) and city id (5); a short record shows
     * an error toast. Offline, the switch only goes ahead when a .sqlite file whose name contains
     * hotel_<id>_<language> exists and hotelsLoad says "100". It then clears loaded data, stores
     * the partner in the preferences, starts a data refresh on a new thread and restarts this
     * activity in a cleared task with startGetFullCouchJson.
     */
    public void openFDP (View v) {
        if (!couchJsonReady) {
            AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            return;
        }
        String firstDownload = AppPreferences.instance.getFirstDownloadPartner();
        String partnerData = ((HashMap<String, String>) AppPreferences.instance.getJsonMap("partnersData")).get(firstDownload);
        if (partnerData != null) {
            String language;
            String password;
            String name;
            String image;
            String cityId;
            try {
                String[] dataParts = partnerData.split("@@");
                language = dataParts [1];
                password = dataParts[2];
                name = dataParts[0];
                image = dataParts[3];
                cityId = dataParts[5];
            } catch (Exception e) {
                Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!", e);
                AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                return;
            }

            if (!AppState.isConnectionUsable()) {
                String fileMask = "hotel_" + firstDownload + "_" + language;
                boolean fileExists = false;
                try {
                    File[] files = new File(AppState.getStoragePath()).listFiles();
                    if (files != null) {
                        for (File file : files) {
                            String fileName = file.getName();
                            if (fileName.endsWith(".sqlite") && fileName.contains(fileMask)) {
                                fileExists = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    fileExists = false;
                }
                if (fileExists) {
                    HashMap<String, String> hotelsMode = (HashMap<String, String>) AppPreferences.instance.getJsonMap("hotelsLoad");
                    String perc = hotelsMode.get(firstDownload);
                    if (perc == null || !perc.equals("100")) {
                        AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                        return;
                    }
                } else {
                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                    return;
                }
            }
            // AppData is reset before the new hotel id is stored.
            AppData.getInstance().stopAppDataUpdate();
            AppData.getInstance().setContainer(null);
            AppData.getInstance().setDestination(null);
            AppData.getInstance().setListOfAllPossibleFilterMenuItems(null);
            AppData.getInstance().setMapOfNodeFilters(null);
            AppData.getInstance().setMapFilter(null);
            AppData.getInstance().clearAppDataUpdateHandler();
            AdsManager.reset();
            AppPreferences.instance.setHotelId(firstDownload);
            try {
                FirebaseService.enqueueWorker(SubscribeWorkerHotelSystemMessages.class);
            } catch (Exception e) { e.toString(); }
            AppPreferences.instance.setHotelLanguage(language);
            AppPreferences.instance.setHotelPassword(password);
            AppPreferences.instance.setHotelName(name);
            AppPreferences.instance.setHotelImage(image);
            AppPreferences.instance.setHotelCityId(cityId);
            AppData.getInstance().setWasContainerUpdated(false);
            AppDataRefreshTask appDataTask = AppDataRefreshTask.INSTANCE;
            HandlerThread handlerThread = new HandlerThread(randomLetters());
            handlerThread.start();
            Handler myhandler = new Handler(handlerThread.getLooper());
            myhandler.post(appDataTask);
            // The fill start time feeds the six-minute staleness checks in the open methods.
            AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());
            Intent intent = new Intent(this, HotelInfoHotelAndCityEnterActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every activity in the task, so the
            // restarted screen is the only one left.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("startGetFullCouchJson", true);
            intent.putExtra("setLastIdToNull", true);
            startActivity(intent);
            finish();
            overridePendingTransition(0,0);
        } else {
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    /**
     * Shows the city info card and the big city card in the upper area and hides the small logo
     * and the secondary card; currentCaption records the destination id.
     */
    public void showCityInUpperView (View v) {
        citySmallLogoCard.setVisibility(View.GONE);
        cityInfoCardUpper.setVisibility(View.VISIBLE);
        cityCardSecondary.setVisibility(View.GONE);
        cityCard.setVisibility(View.VISIBLE);
        currentCaption = AppPreferences.instance.getDestinationIdOrNull();
    }

    /**
     * Handles the end of a container fill while holding the activity's lock. An ERROR status stops
     * refreshTimer2 and shows a corrupt-data dialog. Otherwise, once the container and its
     * destination exist, it waits for running sync work and applies partner alter-mode switches,
     * which restart the task. It then resolves, in order: notifications after a finished sync, a
     * node or poi deep link, downloads or data update, reminders, the last page or cities list,
     * and the requested screen. If none of these navigates away, it sets up the slideshows and may
     * show the download dialog or refresh the page.
     */
    public final void onDataUpdated() {
        synchronized (this) {
            if (AppData.getInstance().getContainerUpdateStatus() == AppData.ContainerUpdateStatus.ERROR) {
                if (refreshTimer2 != null) refreshTimer2.cancel();
                refreshTimer2 = null;
                Dialog dialog = AlertDialogBuilder.instance.buildFromResourceIds(this,
                        R.string.attention,
                        R.string.corrupt_data,
                        android.R.string.yes,
                        DialogButtonClickListener.DISMISS_BUTTON
                );
                dialog.show();
                dialog.setOnDismissListener(new HotelDialogDismissListener(this));
            } else if (AppData.getInstance().getWasContainerUpdated() && AppData.getInstance().getContainer() != null && AppData.getInstance().getContainer().destination != null) {
                try {
                    couchJsonReady = true;
                    if (refreshTimer2 != null) refreshTimer2.cancel();
                    refreshTimer2 = null;
                    // wait until a running sync has finished
                    while ((FirebaseService.syncStatus.get() == 1 )||( FirebaseService.contextStatus.get()==1)) {
                        // Sleeps one second per pass on the calling thread while either status is
                        // 1; interruptions are ignored and waiting continues.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }

                    AppPreferences.getInstance().getHotelId();
                    FirebaseService.contextStatus.set(0);
                    if (AppPreferences.getInstance().getHotelId() != null) {
                        synchronized (FirebaseService.partnerModeLock) {
                            HashMap<String, String> partnerModes = (HashMap<String, String>) AppPreferences.getInstance().getJsonMap("partnersInAlterMode");
                            String partnerId = AppPreferences.getInstance().getHotelId();
                            // Alter-mode state per partner: state_1 becomes state_2 when
                            // enableAlterMode succeeds, and state_3 becomes state_0 when
                            // disableAlterMode succeeds. Each switch restarts this screen in a
                            // cleared task and finishes the affinity.
                            if (partnerModes.get(partnerId)!= null && partnerModes.get(partnerId).equals("state_1")) {
                                    if (AGActionBarActivity.enableAlterMode()) {
                                        partnerModes.put(AppPreferences.getInstance().getHotelId(), "state_2");
                                        AppPreferences.getInstance().putJsonMap(partnerModes, "partnersInAlterMode");
                                        Intent intent = getIntent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        overridePendingTransition(0, 0);
                                        startActivity(intent);
                                        overridePendingTransition(0, 0);
                                        FirebaseService.contextStatus.set(0);
                                        finishAffinity();
                                        return;
                                }
                            }
                            else {
                                if (partnerModes.get(partnerId) != null && partnerModes.get(partnerId).equals("state_3")) {
                                    if (AGActionBarActivity.disableAlterMode()) {
                                        partnerModes.put(AppPreferences.getInstance().getHotelId(), "state_0");
                                        AppPreferences.getInstance().putJsonMap(partnerModes, "partnersInAlterMode");
                                        Intent intent = getIntent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        overridePendingTransition(0, 0);
                                        startActivity(intent);
                                        overridePendingTransition(0, 0);
                                        FirebaseService.contextStatus.set(0);
                                        finishAffinity();
                                        return;
                                    }

                                }
                            }
                        }
                    }

                    updateTitle(true);
                    // Sync status 3 is reset to 0, and pending notifications then open the
                    // notification screen instead of this page.
                    if (FirebaseService.syncStatus.get() == 3)  {
                        FirebaseService.syncStatus.set(0);
                        if (!AppPreferences.getInstance().getNotificationsSet().isEmpty()) {
                            Intent intentNotificationStartSp = new Intent(AGApplication.getContext(), NotificationActivity.class);
                            intentNotificationStartSp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intentNotificationStartSp);
                            return;
                        }
                    }
                    else {
                        // A node link goes to a service when goToService accepts it, otherwise to
                        // the node if it is found. An unknown node falls through to normal
                        // handling, where the link id is cleared.
                        if (AppData.getInstance().getNodeIdFromLink() != null) {
                            String nodeId = AppData.getInstance().getNodeIdFromLink();
                            if (goToService(nodeId, this)) AppData.getInstance().setNodeIdFromLink(null);
                            else {
                                Node node = AppData.getInstance().getNodeById(nodeId);
                                if (node != null) {
                                    openNode(node);
                                    AppData.getInstance().setNodeIdFromLink(null);
                                    AppPreferences.getInstance().setLastPageId(null);
                                    AppData.getInstance().setSplashForMainPage(false);
                                    if (containerFrame != null) containerFrame.setVisibility(View.GONE);
                                    return;
                                }
                            }
                        } else {
                            if (AppData.getInstance().getPoiIdFromLink() != null) {
                                // The poi id hotel_location opens the map zoomed to it; other ids
                                // open the poi screen.
                                if (AppData.getInstance().getPoiIdFromLink().equals("hotel_location")) {
                                    HashMap<String, Object> poiData = new HashMap<>();
                                    poiData.put("zoomToPoi", true);
                                    poiData.put("poiId", "hotel_location");
                                    poiData.put("key_route_id", 0);
                                    openActivityNode(".FastMapActivity", poiData);
                                } else {
                                    openPoi(AppData.getInstance().getPoiById(AppData.getInstance().getPoiIdFromLink()));
                                }
                                AppData.getInstance().setPoiIdFromLink(null);
                                AppPreferences.getInstance().setLastPageId(null);
                                AppData.getInstance().setSplashForMainPage(false);
                                if (containerFrame != null) containerFrame.setVisibility(View.GONE);
                                return;
                            }
                        }
                    }
                    try {
                        AppData.getInstance().setNodeIdFromLink(null);
                        AppData.getInstance().setPoiIdFromLink(null);
                        AppData.getInstance().setSplashForMainPage(false);
                        if (containerFrame != null) containerFrame.setVisibility(View.GONE);
                        String cDestId = AppPreferences.getInstance().getDestinationId();
                        refreshBeaconContent();
                        boolean connectionUsable = AppState.isConnectionUsable();
                        HashMap<String, String> citiesMode = null;
                        HashMap<String, String> hotelMetrics = null;
                        // Online: a city with a partial progress value restarts its map timer, a
                        // pending city map runs the storage check, and otherwise a data update is
                        // started, or refreshed when one already exists and a city load is
                        // flagged. A partly loaded hotel has its download restarted through
                        // cancelHotelDownload.
                        if (connectionUsable) {
                            citiesMode =(HashMap<String, String>) AppPreferences.getInstance().getJsonMap("citiesViewMode");
                            String cityMode = citiesMode.get(cDestId);
                            if (cityMode != null && !cityMode.equals("online") && !cityMode.equals("100")) {
                                AppData.getInstance().startTimerForCityMap(cDestId, AppPreferences.getInstance().getDestinationLanguage());
                            } else if (cityMapPending) {
                                checkStorageAndDownload(cDestId);
                            } else {
                                if (!AppData.getInstance().getAppDataUpdate())
                                    AppData.getInstance().startAppDataUpdate();
                                else {
                                    if (cityLoadInProgress) {
                                        AGActionBarActivity.refreshAppData();
                                    }
                                }
                            }
                            String hotel_id = AppPreferences.getInstance().getHotelId();
                            if (hotel_id != null) {
                                hotelMetrics =(HashMap<String, String>) AppPreferences.getInstance().getJsonMap("hotelsLoad");
                                if (hotelMetrics.get(hotel_id) != null &&  !hotelMetrics.get(hotel_id).equals("100")) cancelHotelDownload();
                            }
                            SystemClock.uptimeMillis();
                            if (remindersPending) {
                                remindersPending = false;
                                Intent intent = new Intent(this, HotelInfoSelfProtectionActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("topic", "reminders");
                                bundle.putString("title", getResources().getString(R.string.incoming_reminders));
                                intent.putExtras(bundle);
                                startActivity(intent);
                                return;
                            }
                            // A recorded last page is reopened; if that fails, processing
                            // continues. Without one, returnToCitiesList jumps to the start page.
                            if (AppPreferences.getInstance().getLastPageId() != null) {
                                if (openLinkTarget()) return;
                            } else {
                                if (returnToCitiesList) {
                                    Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("isFromMenu", true);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    return;
                                }
                            }
                        }
                        else {
                            // Offline path: no download handling, only the data update, reminders
                            // and last-page steps.
                            SystemClock.uptimeMillis();
                            if (!AppData.getInstance().getAppDataUpdate())
                                AppData.getInstance().startAppDataUpdate();
                            else {
                                if (cityLoadInProgress) AGActionBarActivity.refreshAppData();
                            }
                            if (remindersPending) {
                                remindersPending = false;
                                Intent intent = new Intent(this, HotelInfoSelfProtectionActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("topic", "reminders");
                                bundle.putString("title", getResources().getString(R.string.incoming_reminders));
                                intent.putExtras(bundle);
                                startActivity(intent);
                                return;
                            }
                            if (AppPreferences.getInstance().getLastPageId() != null) {
                                if (openLinkTarget()) return;
                            } else {
                                if (returnToCitiesList) {
                                    Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("isFromMenu", true);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    return;
                                }
                            }
                        }
                        // Only the first requested kind of screen is tried, and a true result ends
                        // processing.
                        if (cacheLoaded) {
                            if (openHotelServices()) return;
                        } else {
                            if (rootPageRequested) {
                                if (openHotelRootPage()) return;
                            } else {
                                if (slideshowRequested) {
                                    if (startImageSlideshow()) return;
                                } else {
                                    if (menuRequested) {
                                        if (focusedView!=null) menuToggle(focusedView);
                                    }
                                }
                            }
                        }
                        RelativeLayout loadingPanel = (RelativeLayout) findViewById(R.id.spinnerRL);
                        if (loadingPanel != null) loadingPanel.setVisibility(View.GONE);
                        // Hotel card setup runs once per instance through hotelLayoutInitialized;
                        // the click handling is skipped when isHotelCardDisabled.
                        if (!hotelLayoutInitialized && mainImageSwitcher != null) {
                            hotelLayoutInitialized = true;
                            CardView card;
                            if (!isHotelCardDisabled()) {
                                card = (CardView) findViewById(R.id.hotelLayoutCV);
                                card.setFocusable(true);
                                card.setLongClickable(true);
                                card.setForeground(ThreadLocalHolder.getForegroundDrawable(getResources()));
                                card.setOnClickListener(new HotelClickListener(this, 0));
                            }
                            loadStartPageWebView();
                        }
                        if (secondImageSwitcher != null) {
                            showCityImage();
                        }
                        if (thirdImageSwitcher != null) {
                            hideCardOnce();
                        }
                        showBnbToolbar(AppData.getInstance().getContainer());
                        updateInviteVisibility(AppData.getInstance().getContainer());
                        if (!AppPreferences.getInstance().isNetworkPopupShown()) {
                            AppPreferences.getInstance().markNetworkPopupShown();
                            // && binds before ||: processing stops when offline, when the download
                            // dialog was shown, or when page content may not refresh; otherwise
                            // refreshPageContent runs. The first time, fresh preference maps are
                            // read; later the maps read above are used, and a null hotel map only
                            // means the hotel is not offered.
                            if (!connectionUsable || !backgroundLoadDisabled && showDownloadDialog(AppPreferences.getInstance().getJsonMap("citiesViewMode"), AppPreferences.getInstance().getJsonMap("hotelsLoad")) || !canRefreshPageContent()) return;
                        } else {
                            if (!connectionUsable || !backgroundLoadDisabled && showDownloadDialog(citiesMode, hotelMetrics) || !canRefreshPageContent()) return;
                        }
                        refreshPageContent();
                    } catch (Exception e) {
                        Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                    }
                } catch (Exception e) {
                    Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                }
            }
        }
    }

    /**
     * Hides the cities switch card when it exists.
     */
    public final void hideCard() {
        try {
            if (citiesSwitchCard != null && isPartnerHotel) {
                boolean partnerMode = this.backgroundLoadDisabled;
            }
            if (citiesSwitchCard != null) {
                citiesSwitchCard.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
        }
    }

    /**
     * Flattens a view tree for name-based lookups. A view that is not a group gives a list holding
     * itself. A group adds itself followed by the child's collected views for each child, so a
     * group with leaf children c1 and c2 gives [g, c1, g, c2], and a group without children gives
     * an empty list.
     */
    public final ArrayList<View> collectViews(View v) {

        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList result = new ArrayList();

        ViewGroup viewGroup = (ViewGroup) v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View child = viewGroup.getChildAt(i);

            ArrayList viewArrayList = new ArrayList();
            viewArrayList.add(v);
            viewArrayList.addAll(collectViews(child));

            result.addAll(viewArrayList);
        }
        return result;
    }

    /**
     * Ten lowercase letters: nextFloat in [0,1) times 26 gives 0 to just under 26, and the char
     * cast truncates that to an offset from 'a' to 'z'. Used as HandlerThread names.
     */
    public final String randomLetters() {
        Random r = new Random();
        char[] cs = new char[10];
        for (int i = 0; i< 10; i+=1 ) cs[i] = (char) ('a' + r.nextFloat() * ('z' - 'a' + 1));
        return new String(cs);
    }

    /**
     * Calls hideCard at most once until onPause or onStop clears cardHidden.
     */
    public final void hideCardOnce() {
        if (cardHidden) return;
        cardHidden = true;
        hideCard();
    }

    /**
     * Calls updateBottomBar(null) when the hotel info doc names a share node and the invite view
     * exists but is not visible.
     */
    public final void updateInviteVisibility(AppDataContainer container) {
        if (container == null) return;
        HotelInfoDoc hotelInfo = container.hotelInfoDoc;
        if (hotelInfo == null) return;
        String shareNodeId = hotelInfo.shareWithNodeId;
        if (shareNodeId == null || shareNodeId.isEmpty()) return;
        View inviteView = findViewById(R.id.bottom_invite_LL);
        if (inviteView != null && inviteView.getVisibility() != View.VISIBLE) {
                updateBottomBar(null);
        }
    }

    /**
     * Advances the city caption slideshow by one, wrapping after the last slide: with 3 slides,
     * currentSlide 2 goes to 0. It builds the caption like showCityImage, but sizes fonts by
     * AGActionBarActivity.fontSizeMode and joins words with spaces instead of line breaks when
     * background loading is disabled. currentSlide changes only when a media URL base exists for
     * the slide's file name.
     */
    public final void advanceCaptionSlide() {
        if (secondImageSwitcher == null) return;
        int next = currentSlide + 1;
        if (next > captionSlides.size() - 1) next = 0;
        secondImageSwitcher.setInAnimation(fadeAnimation);
        secondImageSwitcher.setOutAnimation(moveOutAnimation);
        CityCaptionSlide slide = captionSlides.get(next);
        AppDataContainer appDataContainer = AppData.getInstance().getContainer();
        if (appDataContainer!=null) {
            try {
                if (appDataContainer.cityMediaUrls != null && appDataContainer.cityMediaUrls.containsKey(slide.cityId)) {
                    String resourceName =null;
                    if (appDataContainer.cityMediaUrls!=null && appDataContainer.cityMediaUrls.containsKey(slide.cityId)) {
                        resourceName = appDataContainer.cityMediaUrls.get(slide.cityId) + slide.cityId;
                    }
                    if (resourceName != null) {
                        String captionString = slide.caption.trim();
                        String[] split = captionString.split(" ");
                        StringBuilder stringBuilder = new StringBuilder();
                        int nLong = 0;
                        int iLong = 0;
                        for (int i = 0; i<split.length; i+=1) {
                            if (i>0) {
                                if (backgroundLoadDisabled) stringBuilder.append(" ");
                                else stringBuilder.append("\n");
                            }
                            stringBuilder.append(split[i].trim());
                            if (split[i].trim().length()>nLong) {
                                nLong = split[i].trim().length();
                                iLong = i;
                            }
                        }
                        String caption = "";
                        float[] sizes = {16, 20, 22};
                        float textSize = sizes[AGActionBarActivity.fontSizeMode];
                        // short captions get a font size that fits their longest word
                        if (split.length<4) {
                            // Captions of four or more words skip this block and keep an empty
                            // caption at the full base size.
                            int[] subtractedWidth = new int[] {
                                    (int)(32 * AGActionBarActivity.displayMetrics.density),
                                    (int)(40 * AGActionBarActivity.displayMetrics.density),
                                    (int)(60 * AGActionBarActivity.displayMetrics.density)
                            };
                            // The allowed width is captionMaxWidth in pixels minus 32, 40 or 60
                            // dp. Sizes step down by 2 sp from 16, 20 or 22, to at most the floor
                            // of 10, 12 or 14.
                            int allowedWidth = (int)(captionMaxWidth * AGActionBarActivity.displayMetrics.density) - subtractedWidth[AGActionBarActivity.fontSizeMode];
                            float[] ss = {10, 12, 14};
                            Paint paint = new Paint();
                            int s;
                            for (s=0; s<100; s+=1) {
                                textSize = sizes[AGActionBarActivity.fontSizeMode] - 2.0f * s;
                                paint.setTextSize(AGActionBarActivity.displayMetrics.density * textSize);
                                caption = iLong >=0 ? split[iLong] : "";
                                if ((int) paint.measureText(caption) <= allowedWidth || textSize <= ss[AGActionBarActivity.fontSizeMode]) break;
                            }
                            // The measured word only served the size test; the full joined caption
                            // is what gets shown.
                            caption = stringBuilder.toString();
                        } else {
                            textSize = sizes[AGActionBarActivity.fontSizeMode];
                        }

                        float finalTextSize = textSize;
                        String finalCaption = caption;
                        Drawable drawable = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(resourceName, secondImageSwitcher, 0, 0, this, finalCaption, captionView, captionContainer, finalTextSize);
                        if (drawable != null) {
                            if (secondImageSwitcher != null) secondImageSwitcher.setImageDrawable(drawable);
                            SpannableString spanString = new SpannableString(finalCaption);
                            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                            if (captionView != null) captionView.setText(spanString);
                            if (captionView != null) captionView.setTextSize(finalTextSize);
                            if (captionContainer!=null && captionContainer.getVisibility() == View.GONE) {
                                captionContainer.setVisibility(View.VISIBLE);
                                captionContainer.invalidate();
                            }
                        }
                        currentSlide = next;
                    }
                }
            } catch (Exception e) {
                Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
            }
        }
    }

    /**
     * Stops both rotations and lets the next start rebuild them.
     */
    @Override
    public final void onStop() {
        super.onStop();
        // Clearing these flags stops both rotation runnables at their next tick and lets onResume
        // and onDataUpdated set the slideshows up again.
        hotelListReady = false;
        cityImageLoading = false;
        downloadWatchRunning = false;
        cityViewLoaded = false;
        cardHidden = false;

        // The loading spinner is hidden when the screen stops.
        RelativeLayout spinner = findViewById(R.id.spinnerRL);

        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }

    }

    public void noAction(View view) {
        // dummy, prevent clickthrough
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Same resets as onStop, so the rotations end as soon as the screen is paused.
        hotelListReady = false;
        cityImageLoading = false;
        downloadWatchRunning = false;
        cityViewLoaded = false;
        cardHidden = false;
    }

    @Override
    public void showOnMap(View v) {
        // Plays alphaAnimation on the tapped view, then opens the map.
        v.startAnimation(alphaAnimation);
        openMap();
    }

    /**
     * ViewFactory callback: ViewSwitcher.setFactory calls it for the switcher's two views, giving
     * full-size centre-cropped images on a white background.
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

    /**
     * Backward counterpart of advanceCaptionSlide: it wraps from slide 0 to the last one (with 3
     * slides, 0 goes to 2), uses the backward animations, and sizes fonts by bottomBarLayoutMode
     * with one word per line. It returns without moving when the slide's file name has no media
     * URL base.
     */
    public final void updatePreviousSlide() {

        if (secondImageSwitcher == null) {
            return;
        }

        int reverseSlide = currentSlide - 1;

        if (reverseSlide < 0) {
            reverseSlide = captionSlides.size() - 1;
        }

        secondImageSwitcher.setInAnimation(inAnimation);
        secondImageSwitcher.setOutAnimation(moveOutLeftAnimation);

        CityCaptionSlide slideData = captionSlides.get(reverseSlide);

        final AppDataContainer appData = AppData.getInstance().getContainer();

        try {

            if (appData == null || appData.cityMediaUrls == null || !appData.cityMediaUrls.containsKey(slideData.cityId)) {
                return;
            }

            String tempImageResourceId = (appData.cityMediaUrls != null && appData.cityMediaUrls.containsKey(slideData.cityId) ? appData.cityMediaUrls.get(slideData.cityId) + slideData.cityId : null);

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

            float font_sizesSlide[] = {16.0f, 20.0f, 22.0f};

            textSize = font_sizesSlide[bottomBarLayoutMode];

            String oneLineCaption = "";

            if (splitCaption.length < 4) {

                // The padding is twice 16, 20 or 30 dp, that is 32, 40 or 60 dp as in the other
                // caption fitters; each step lowers the size by 0.25*8 = 2 sp.
                int[] padding = new int[]{(int) (displayMetrics.density * 16.0f + displayMetrics.density * 16.0f), (int) (displayMetrics.density * 20.0f + displayMetrics.density * 20.0f), (int) (displayMetrics.density * 30.0f + displayMetrics.density * 30.0f)};

                int realWidth = (int) (captionMaxWidth * displayMetrics.density) - padding[bottomBarLayoutMode];

                float min_font_sizes[] = {10.0f, 12.0f, 14.0f};

                Paint textPaint = new Paint();

                // shrink the font until the widest word fits or the minimum size is reached
                for (float textModifier = 0; textModifier < 100.f; textModifier++) {

                    textSize = font_sizesSlide[bottomBarLayoutMode] - (0.25f * textModifier * 8.0f);

                    float newTestTextSize = textSize * displayMetrics.density;

                    textPaint.setTextSize(newTestTextSize);

                    int textWidth = (int) textPaint.measureText(splitCaption[widestWordIndex]);

                    if (textWidth <= realWidth || textSize <= min_font_sizes[bottomBarLayoutMode]) {
                        oneLineCaption = correctedCaption.toString();
                        break;
                    }
                }
            }

            // With four or more words the caption stays empty and the base size is used.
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

            currentSlide = reverseSlide;

        } catch (Exception ex) {
            Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
        }
    }

    /**
     * Sizes a title by measuring it at 20, 30 or 32 sp against 172, 266 or 324 dp for bar modes 0
     * to 2: wider than the limit drops 2 sp, wider than 1.8 times the limit drops 4 sp. In mode 0
     * at density 2 the limit is 344 px, so a 400 px title gets 18 sp and a 700 px one 16 sp.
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
     * Manual step back; skipNextRefresh makes the timer skip its next advance.
     */
    public void prevSlide(View v) {
        updatePreviousSlide();
        skipNextRefresh = true;
    }

    /**
     * Manual step forward, with the same skip of the timer's next advance.
     */
    public void nextSlide(View v) {
        advanceCaptionSlide();
        skipNextRefresh = true;
    }

    /**
     * Downloads the destination list and caches it in a local file.
     */
    public static final class CitiesDownloadTask extends AGAsyncTask {

        /**
         * Requests the destination list for the current language, with params[0] as the request
         * body, then serialises the received container with Gson into placesCache.json under the
         * storage path while holding CITIES_MONITOR. The response holder is returned as it is,
         * null included, for onPostExecute.
         */
        @Override
        public final Object doInBackground(Object[] params) {
            String language = AppPreferences.instance.getCurrentLanguage();

            StringBuilder url = new StringBuilder().append("https://tours.example/rest/datapub/mobdestinations/").append(language);

            ResponseHolder<CitiesContainer> httpResponse = HttpRequestHelper.sendHttpRequestForCities(url.toString(), (String) params[0]);

            if (httpResponse != null) {

                CitiesContainer cities = httpResponse.getResponse();

                synchronized (AppData.CITIES_MONITOR) {

                    String json = new Gson().toJson(cities);

                    final String storagePath = AppState.getStoragePath();

                    File filePlaces = new File(storagePath + File.separator + "placesCache.json");

                    BufferedWriter bufferedWriter;
                    try {
                        // The writer is closed only after a successful write; an IOException is
                        // logged.
                        bufferedWriter = new BufferedWriter(new FileWriter(filePlaces));
                        bufferedWriter.write(json);
                        bufferedWriter.close();
                    } catch (IOException ex) {
                        Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    }

                }

            }

            return httpResponse;
        }
    }

    /**
     * Reverse of showCityInUpperView: the small city logo and secondary card become visible, the
     * upper city cards are hidden, and currentCaption is cleared.
     */
    public void showHotelInUpperView(View v) {
        citySmallLogoCard.setVisibility(View.VISIBLE);
        cityInfoCardUpper.setVisibility(View.GONE);
        cityCardSecondary.setVisibility(View.VISIBLE);
        cityCard.setVisibility(View.GONE);
        currentCaption = null;
    }

    /**
     * Web view client for the start page: after a page loads it injects a link-listener script, it
     * cancels loads that report SSL errors, and it takes over every link tap.
     */
    public final class HotelWebViewClient extends WebViewClient {

        /**
         * Node whose description is loaded; its name becomes the title of the video screen.
         */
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

            // Evaluates a script that returns the page's html element markup; the callback
            // receives that string.
            view.evaluateJavascript(
                    "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String html) {

                        }
                    });

            // Adds an each helper to Object.prototype and attaches a click listener that reads the
            // href of every anchor element. Registration uses addEventListener when it exists,
            // otherwise attachEvent.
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

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            if (handler != null) {
                // cancel stops loading the resource that raised the SSL error.
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // Returning false for missing arguments leaves the load to the web view.
            if (view == null || request == null) {
                return false;
            }

            String url = request.getUrl().toString();

            try {

                // Taps within 1000 ms of the last handled one are swallowed: the method still
                // returns true, so the web view does not load them either. lastActionTime is an
                // activity field, shared by every instance of this client.
                long currentActionTime = SystemClock.elapsedRealtime();

                // 1 second debounce
                if (currentActionTime - HotelInfoHotelAndCityEnterActivity.this.lastActionTime > 1000) {
                    HotelInfoHotelAndCityEnterActivity.this.lastActionTime = currentActionTime;

                    // In-app node links end in "_node_<id>": "app_node_ab12" splits on '_' into
                    // app, node and ab12, giving the id ab12. The URL is lowercased first, so ids
                    // are looked up in lower case.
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

                            // INFO nodes from attachments open the information screen at document
                            // 0, titled with the node name. Other INFO nodes and CUSTOM nodes open
                            // their screens with the nodeId extra, and any other type goes to
                            // openNode.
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

                            if (getIntent != null) {
                                getIntent.putExtra("nodeId", nodeId);
                                startActivity(getIntent);
                            } else {
                                openNode(nodeExists);

                            }

                            return true;
                        }
                    }

                    // mailto links become a SENDTO intent with the URL path as the recipient; a
                    // failure shows the no-email-app toast.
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
                    // PDF links open the internal viewer, with a generic view intent as the
                    // fallback when that fails.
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

                        // Video links: the lowercased file name is looked up in the hotel-wide
                        // media map (folder hotel_<id>), then in the language map
                        // (hotel_<id>_<language>). An existing local copy is played; otherwise the
                        // lowercased URL is streamed when a connection is usable, else a toast is
                        // shown.
                        url = url.toLowerCase();

                        String localPath = null;
                        String fileName = null;
                        String subpath = null;
                        File videoFile = null;

                        fileName = url.toLowerCase().substring(url.toLowerCase().lastIndexOf("/") + 1);

                        final AppDataContainer appData = AppData.getInstance().getContainer();

                        if (appData != null) {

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

                    // Any other link goes to the system as a view intent.
                    getIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    startActivity(getIntent);
                }

                return true;

            } catch (Exception ex) {
                Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
            }

            // An exception while routing falls back to the system view intent.
            Intent navigate = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(navigate);
            return true;

        }
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside, with the update_just_download
     * text and a restart button handled by HotelUpdateClickListener, then unregisters the
     * install-state listener.
     */
    public final void dialogForCompleteUpdateAndUnregister() {

        HotelUpdateClickListener updateClickListener = new HotelUpdateClickListener(this);

        Dialog alertDialog = AlertDialogBuilder.instance.buildWithPositive(
                this,
                null,
                getString(R.string.update_just_download),
                getString(R.string.restart),
                updateClickListener);

        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.show();

        HotelInfoHotelAndCityEnterActivity.this.unregisterInstallStateUpdListener();
    }

    /**
     * Button handler that opens the hotel root page; the boolean result is not used.
     */
    public void goToHotelServicesActivity(View v) {
        openHotelRootPage();
    }

    /**
     * Button handler routed to openHotelServices, which opens services for the destination id.
     */
    public void goToCityServicesActivity(View v) {
        openHotelServices();
    }

    /**
     * Special banner taps open services only when the hotel id is a key in loadedCityKeys.
     */
    public void clickOnSpecialBanner(View v) {
        openServicesIfLoaded();
    }

    /**
     * Removing cityDownloadHelper needs both the update manager and the listener to exist;
     * otherwise nothing happens.
     */
    public final void unregisterInstallStateUpdListener() {
        if (appUpdateManager != null) {
            if (cityDownloadHelper != null) {
                appUpdateManager.unregisterListener(cityDownloadHelper);
            }
        }
    }
}
