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

public class HotelInfoHotelAndCityEnterActivity extends TaskFragmentActivity implements ViewSwitcher.ViewFactory, MapShowListener {

    public static final class CityCaptionSlide {
        public String cityName;
        public String cityId;
        public String caption;

        public CityCaptionSlide(String n, String id, String c) {
            this.cityName = n;
            this.cityId = id;
            this.caption = c;
        }
    }

    /**
     * When false, download cancellation is skipped and the services screen shows a wait toast
     * instead of opening.
     */
    public static boolean couchService = true;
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
    public UpdateStateListener updateStateListener;
    public Timer refreshTimer;
    public boolean isPaused;
    public Calendar currentCalendar;
    public boolean isPartnerHotel;
    public boolean backgroundLoadDisabled;
    public boolean containerImageLoaded;
    public GestureDetector cityGestureDetector;
    public boolean screenInitialized;
    public GestureDetector hotelGestureDetector;
    public Animation fadeAnimation;
    public Animation moveOutAnimation;
    public Animation inAnimation;
    public Animation moveOutLeftAnimation;
    public ArrayList<Node> hotelNodes;
    public ArrayList<CityCaptionSlide> captionSlides;
    public boolean imagesLoaded = false;
    public boolean autoSlideEnabled = false;
    public boolean cityViewLoaded = false;
    public boolean slideShowStarted = false;
    public int slideCounter = 0;
    public int currentSlide = 0;
    public int imageSlideDelay = -1;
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
     * Maps a hotel id to the node id passed to the services screen as "nodeId".
     */
    public final HashMap<String, String> loadedCityKeys = new HashMap<>();
    public final Handler slideHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every imageSlideDelay ms for as long as hotelListReady is true.
     * skipNextSlide lets exactly one tick pass without changing the image. Removing callbacks
     * before each post keeps at most one pending run.
     */
    public final Runnable slideRunnable = new Runnable() {
        @Override
        public final void run() {
            if (hotelListReady) {
                if (skipNextSlide) {
                    skipNextSlide = false;
                } else {
                    showNextImage(HotelInfoHotelAndCityEnterActivity.this);
                }
                slideHandler.removeCallbacks(slideRunnable);
                // A Handler treats a negative delay as 0, so imageSlideDelay (initially -1) must
                // be set before the first post, or this reruns on every pass of the main loop.
                slideHandler.postDelayed(this, imageSlideDelay);
                return;
            }
            slideHandler.removeCallbacks(slideRunnable);
        }
    };

    public final Handler imageHandler = new Handler(Looper.getMainLooper());
    /**
     * Same self-rescheduling loop for the caption slides, driven by cityImageLoading and
     * cityRefreshDelay (also initially -1). skipNextRefresh skips one advance.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            if (cityImageLoading) {
                if (skipNextRefresh) {
                    skipNextRefresh = false;
                } else {
                    advanceCaptionSlide();
                }
                imageHandler.removeCallbacks(refreshRunnable);
                imageHandler.postDelayed(this, cityRefreshDelay);
                return;
            }
            imageHandler.removeCallbacks(refreshRunnable);
        }
    };

    /**
     * Runs only while thirdSlideEnabled is set. Each run is spaced by thirdSlideDelay.
     */
    public final Handler thirdSlideHandler = new Handler(Looper.getMainLooper());
    public final Runnable thirdSlideRunnable = new Runnable() {
        @Override
        public final void run() {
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
    public volatile int taskCounter = 0;
    public boolean updateFlowStarted = false;

    /**
     * Steps back one slide, wrapping from the first slot to the last: slideCounter 0 with 5 nodes
     * gives index 4. hotelNodes must be set, because the wrap is computed before the try block.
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
            // When the hotel has a root node, slot 0 always shows the hotel image from preferences
            // rather than node 0's own image, and the city card is hidden while it shows.
            if (AppData.getInstance().getHotelInfo() != null &&
                    AppData.getInstance().getHotelInfo().getRootNodeId() != null  &&
                    index == 0) {

                String hotelImage = AppPreferences.instance.getHotelImage();
                if (hotelImage != null && !hotelImage.isEmpty()) {
                    if (act.cityCardView != null) {
                        act.cityCardView.setVisibility(View.GONE);
                    }

                    // Every "mobile" in the stored name is replaced by "tablet" before lookup.
                    String imgName = hotelImage.replace("mobile", "tablet");
                    drawable = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(imgName, act.mainImageSwitcher,
                            0, 0, act, "", null, null, 0f);

                    if (drawable != null) {
                        act.mainImageSwitcher.setImageDrawable(drawable);
                    }
                }
            } else {
                // Otherwise the image key is element 2 of the node's main images, falling back to
                // element 2 of its first image entry. The URL is the mapped prefix followed by the
                // key, so prefix "p/" and key "k.jpg" give "p/k.jpg". A key missing from
                // hotelMediaUrls leaves imageUrl null.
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

                if (drawable != null) {
                    act.mainImageSwitcher.setImageDrawable(drawable);
                }
            }


            // slideCounter moves only after the load is attempted, so an exception above leaves it
            // unchanged and the same slot is tried again next time.
            act.slideCounter = index;
        } catch (Exception e) {
            Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
        }
    }

    /**
     * Steps forward one slide, wrapping past the last node back to 0. With an empty list, index 0
     * still shows the hotel image when a root node exists; otherwise get(0) throws and the
     * exception is logged.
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
            // Forward and backward moves use different animation pairs, so each direction keeps
            // its own look.
            act.mainImageSwitcher.setInAnimation(act.fadeAnimation);
            act.mainImageSwitcher.setOutAnimation(act.moveOutAnimation);

            Drawable drawable;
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
     * Needs a usable connection. Otherwise it only shows a toast and changes nothing.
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
        // The hotel's polling timer is cancelled before its entry and progress are removed, so no
        // further tick can write a percentage back.
        final Timer t = (Timer) AppData.getInstance().getCheckDlsTimerForHotel2().get(key);
        if (t != null) {
            t.cancel();
            AppData.getInstance().getCheckDlsTimerForHotel2().remove(key);
        }
        AppData.getInstance().getHotelsPercents().remove(key);

        if (cancelDownloadIcon != null) {
            cancelDownloadIcon.setImageResource(R.drawable.cancel);
        }
        // Polling restarts after the hotel's entries have been cleared.
        AppData.getInstance().startTimerForHotel();
        refreshLoadingState();
    }



    /**
     * Returns false only while the yes/no dialog is awaiting an answer. Owners already listed as
     * enabled or disabled, missing push support, or no usable connection all return true without
     * asking.
     */
    public final boolean ensurePushPermission() {
        if (AppPreferences.instance.getHotelId() != null &&
                AppData.getInstance().getHotelInfo() != null &&
                AppData.getInstance().getHotelInfo().isPushEnabled()) {
            final String id = AppPreferences.instance.getHotelId();
            if (!AppPreferences.instance.getDisPushOwners().contains(id) &&
                    !AppPreferences.instance.getEnPushOwners().contains(id) &&
                    AppState.isConnectionUsable()) {
                // Owners on the must-be list are subscribed without a prompt.
                if (AppPreferences.instance.getMustBePushOwners().contains(id)) {
                    FirebaseService.enqueueSubscribeWorker();
                    return true;
                } else {
                    String msg = getString(R.string.receive_notifications_question) + " " + AppPreferences.instance.getHotelName();
                    AlertDialogBuilder.InstanceHolder.instance.buildWithTwoButtons(this, "", msg,
                            getString(R.string.answer_yes), getString(R.string.answer_no),
                            new PushPermissionClickListener(this), new HotelCityEnterClickListener(this), R.layout.alert_dialog_3).show();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * lastPageId has the form "type:id" or, for "class", "class:name:key:value". A value missing
     * its colon, or a null value, throws on parts[1] or split; this is caught and the method
     * returns false.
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
                    // Only a four-part link carries an extra. "true" and "false" become Booleans
                    // and anything else stays a String, so "class:X:k:true" gives {k=true}.
                    if (parts.length == 4) {
                        if (parts[3].equals("true")) {
                            map.put(parts[2], true);
                        } else if (parts[3].equals("false")) {
                            map.put(parts[2], false);
                        } else {
                            map.put(parts[2], parts[3]);
                        }
                    }
                    // A "class" link always reports success, with an empty map when the link is
                    // not four parts long.
                    openActivityNode(parts[1], map);
                    return true;

                case "service":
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
     * Free space and media size are in MiB (1048576 bytes). The media size falls back to 200 if
     * the container or destination is unavailable.
     */
    public final void checkStorageAndDownload(String cityId) {
        // free storage and expected media size, in megabytes
        final long sizeMb = (int) (new File(AppState.getStoragePath()).getFreeSpace() / 1048576f);
        long sizeMediaMb = 200;
        try {
            sizeMediaMb = (int) (AppData.getInstance().getContainer().destination.getMediaSize() / 1048576f);
        } catch (Exception ignored) {}

        // At least 20 MiB must remain after the media. With 1000 free and 300 media the download
        // starts; with 310 free the first warning shows (0 to 19 left); with 250 free the second
        // warning shows (negative).
        if (sizeMb - sizeMediaMb >= 20) {
            final Map<String, String> citiesViewMode = AppPreferences.instance.getJsonMap("citiesViewMode");
            // This is the same object as citiesViewMode, so the edits below are what putJsonMap
            // stores. The cast requires getJsonMap to return a HashMap.
            final HashMap<String, String> map = (HashMap<String, String>) citiesViewMode;
            boolean validPercent = false;
            if (map.get(cityId) != null) {
                try {
                    Integer.parseInt(map.get(cityId));
                    validPercent = true;
                } catch (Exception ignored) {}
            }
            // A missing or non-numeric percentage is reset to "0", so the format calls below
            // always receive a number string.
            if (!validPercent) {
                map.put(cityId, "0");
            }
            AppPreferences.instance.putJsonMap(citiesViewMode, "citiesViewMode");
            final String perc = map.get(cityId);
            downloadStateIcon.setImageResource(R.drawable.cancel);
            String loadedPercent = String.format(getString(R.string.loaded_percent), perc);
            if (perc.equals("100")) {
                loadedPercent = String.format(getString(R.string.loaded_percent_2), "");
                downloadStateIcon.setImageResource(R.drawable.delete2);
            }
            final String finalPercValue = StringConcat.concat(loadedPercent, "%");
            downloadPercentText.setText(finalPercValue);
            // At "100" this replaces the text set above, dropping the "%" suffix.
            if (perc.equals("100")) {
                downloadPercentText.setText(loadedPercent);
            }
            downloadPercentText.invalidate();
            AppData.getInstance().startTimerForCityMap(cityId, AppPreferences.instance.getDestinationLanguage());
            refreshLoadingState();
        } else {
            String msg;
            AlertDialogBuilder b = AlertDialogBuilder.InstanceHolder.instance;
            String title = getString(R.string.memory_check);
            String trueButton = getString(android.R.string.cancel);
            DialogInterface.OnClickListener listener;
            if (sizeMb - sizeMediaMb >= 0) {
                msg = getString(R.string.memory_check_result_no_ok_1, sizeMediaMb, StringConcat.concatNumber("", sizeMb));
                listener = MultiClickListener.THIRD_INSTANCE;
            } else {
                msg = getString(R.string.memory_check_result_no_ok_2, sizeMediaMb, StringConcat.concatNumber("", sizeMb));
                listener = DialogClickListener.FIRST;
            }
            final Dialog d = b.buildWithPositive(this, title, msg, trueButton, listener);
            d.setCanceledOnTouchOutside(false);
            d.show();
        }
    }

    /**
     * Acts only when the hotel id maps to a node id in loadedCityKeys. Returns true only when the
     * services screen is started.
     */
    public final boolean openServicesIfLoaded() {
        boolean result = false;

        final String hotelId = AppPreferences.instance.getHotelId();
        if (hotelId != null && loadedCityKeys.get(hotelId) != null) {
            if (isDataIncomplete()) {
                long now = System.currentTimeMillis();
                // If data is still incomplete and the container fill began more than 6 minutes ago
                // (360000 ms), the activity is replaced by a fresh start page. A zero timestamp
                // means the fill never started, and no restart happens.
                if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0 && now - AppPreferences.instance.getLastTimeStartFillAppContainer() > 6 * 60 * 1000) {
                    final Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return false;
                }
            }
            if (!couchService) {
                remindersPending = false;
                pendingCityView = false;
                pendingBackPress = false;
                waitingForLoad = true;
                AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            } else {
                // autoSlideEnabled acts as a one-shot guard, so services open once until it is
                // cleared elsewhere.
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
     * The interrupt flag is set before the city's entry is dropped from citiesViewMode and
     * persisted.
     */
    public final void deleteCityOffline(View view, String cityId, Map<String, String> map) {
        AppData.getInstance().isInterruptLoading.put(cityId, Boolean.TRUE);
        map.remove(cityId);
        AppPreferences.instance.putJsonMap(map, "citiesViewMode");
        // Only siblings under the clicked view's parent are updated. They are matched by id name,
        // which appears in View.toString when resources are available.
        for (View child : collectViews((View) view.getParent())) {
            if (child instanceof TextView && child.toString().contains("cityOfflineText")) {
                ((TextView) child).setText(getString(R.string.load_for_offline_2));
            } else if (child instanceof ImageView && child.toString().contains("cityOfflineImg")) {
                ((ImageView) child).setImageResource(R.drawable.download1);
            } else {
                continue;
            }
            child.invalidate();
        }

        final ArrayList<String> urls = new ArrayList<>();
        urls.add(cityId);
        DMDownloadManager.getInstance().cleanSystemDM(urls, ".sqlite");
        // Iterator.remove deletes entries during the scan without a
        // ConcurrentModificationException. Any download whose key or value text contains cityId as
        // a substring is removed.
        final Iterator<Map.Entry<String, IDownload>> i = DMDownloadManager.getInstance().getDownloads().entrySet().iterator();

        while (i.hasNext()) {
            final Map.Entry<String, IDownload> e = i.next();
            if (e.getValue().toString().contains(cityId) || e.getKey().contains(cityId)) {
                i.remove();
            }
        }

        AGActionBarActivity.showToast(getResources().getString(R.string.delete_content_success));
    }
}
