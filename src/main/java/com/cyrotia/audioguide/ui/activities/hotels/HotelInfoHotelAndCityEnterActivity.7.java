package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.ads.AdsManager;
import androidx.cardview.widget.CardView;
import app.callbacks.MapShowListener;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.NotificationActivity;
import com.cyrotia.audioguide.workers.SubscribeWorkerHotelSystemMessages;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.json.HotelInfoDoc;
import app.dialog.AlertDialogBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import logging.Logger2;
import app.settings.AppPreferences;
import app.state.AppState;
import util.ThreadLocalHolder;

public class HotelInfoHotelAndCityEnterActivity extends com.cyrotia.audioguide.ui.activities.hotels.TaskFragmentActivity implements ViewSwitcher.ViewFactory, MapShowListener {
    /**
     * This flag is static, so it is shared by every instance of this activity and survives the
     * relaunch done in openFDP.
     */
    public static boolean couchJsonReady = true;
    public TextView captionView;
    public RelativeLayout captionContainer;
    public FrameLayout containerFrame;
    public ImageSwitcher mainImageSwitcher;
    public ImageSwitcher secondImageSwitcher;
    public ImageSwitcher thirdImageSwitcher;
    public static String currentCaption;
    public CardView cityCard;
    public CardView cityInfoCardUpper;
    public CardView citySmallLogoCard;
    public CardView cityCardSecondary;
    public CardView citiesSwitchCard;
    public boolean hotelLayoutInitialized;
    public boolean cardHidden;
    public boolean isPartnerHotel;

    public Animation fadeAnimation, moveOutAnimation;
    public ArrayList<CityCaptionSlide> captionSlides;
    public boolean autoSlideEnabled = false;
    public boolean cityViewSwitched = false;
    public boolean cityMapPending = false;
    public int slideCounter = 0;
    public int currentSlide = 0;
    public float captionMaxWidth;
    public InstallStateListener2 cityDownloadHelper;
    public boolean backgroundLoadDisabled;
    public boolean cityLoadInProgress = false;
    public Timer refreshTimer2;
    public boolean returnToCitiesList;
    public boolean remindersPending = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds one caption slide: a display name, the id used as the key in cityMediaUrls, and the
     * caption text.
     */
    public static final class CityCaptionSlide {
        public String cityName;
        public String cityId;
        public String caption;

        public CityCaptionSlide(String cityName, String cityId, String caption) {
            this.cityName = cityName;
            this.cityId = cityId;
            this.caption = caption;
        }
    }

    public void openFDP (View v) {
        // Hotel switching is refused until the current container has finished loading.
        // onDataUpdated sets the flag back to true.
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
                // partnerData is a "@@"-separated record: 0 name, 1 language, 2 password, 3 image,
                // 5 city id. A record with fewer than six parts throws here, which ends the method
                // with a toast.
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

            // Offline, the switch is allowed only if storage holds a .sqlite file whose name
            // contains "hotel_<id>_<language>" (for example, "hotel_42_en"), and hotelsLoad marks
            // that hotel as "100". A partial download is treated like no download.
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
            // The previous hotel's container, destination, filters, update handler and ads state
            // are cleared before the new hotel's preferences are written. This keeps the refresh
            // task from mixing old and new data.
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
            AppDataRefreshTask appDataTask = AppDataRefreshTask.instance;
            // The refresh task runs on its own HandlerThread, named with ten random lowercase
            // letters, so loading stays off the main thread.
            HandlerThread handlerThread = new HandlerThread(randomLetters());
            handlerThread.start();
            Handler myhandler = new Handler(handlerThread.getLooper());
            myhandler.post(appDataTask);
            AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());
            Intent intent = new Intent(this, HotelInfoHotelAndCityEnterActivity.class);
            // Relaunching this activity with NEW_TASK and CLEAR_TASK drops the whole back stack.
            // The extras tell the new instance to fetch the full JSON and reset the last page id.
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

    public void showCityInUpperView (View v) {
        citySmallLogoCard.setVisibility(View.GONE);
        cityInfoCardUpper.setVisibility(View.VISIBLE);
        cityCardSecondary.setVisibility(View.GONE);
        cityCard.setVisibility(View.VISIBLE);
        // currentCaption is static and becomes null when no destination is set.
        currentCaption = AppPreferences.instance.getDestinationIdOrNull();
    }

    public final void onDataUpdated() {
        // Both outcomes, the error dialog and the success path, run under this object's monitor,
        // so overlapping update callbacks are handled one after another.
        synchronized (this) {
            if (AppData.getInstance().getContainerUpdateStatus() == AppData.ContainerUpdateStatus.ERROR) {
                if (refreshTimer2 != null) refreshTimer2.cancel();
                refreshTimer2 = null;
                Dialog dialog = AlertDialogBuilder.InstanceHolder.instance.buildFromResourceIds(this,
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
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }

                    AppPreferences.getInstance().getHotelId();
                    FirebaseService.contextStatus.set(0);
                    if (AppPreferences.getInstance().getHotelId() != null) {
                        // The alter-mode map is read, changed and written back under
                        // partnerModeLock, so other holders of that lock never see a half-applied
                        // transition.
                        synchronized (FirebaseService.partnerModeLock) {
                            HashMap<String, String> partnerModes = (HashMap<String, String>) AppPreferences.getInstance().getJsonMap("partnersInAlterMode");
                            String partnerId = AppPreferences.getInstance().getHotelId();
                            // Alter-mode handshake per partner: state_1 moves to state_2 only if
                            // enableAlterMode succeeds, and state_3 moves to state_0 only if
                            // disableAlterMode succeeds. After either change the activity restarts
                            // in a fresh task. If the switch fails, the stored state is left as it
                            // was and normal handling continues.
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
                    // Status 3 is consumed here by resetting it to 0. The notification screen
                    // opens only when there are stored notifications; otherwise processing falls
                    // through to the common tail.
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
                        if (AppData.getInstance().getNodeIdFromLink() != null) {
                            String nodeId = AppData.getInstance().getNodeIdFromLink();
                            // A node deep link is consumed once goToService handles it or the node
                            // opens. An unknown node id falls through, and the link is cleared in
                            // the common tail below.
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
                                // "hotel_location" is a reserved id that opens the map zoomed to
                                // the hotel instead of looking up a POI.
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
                    // Pending deep links are cleared here so that a later data update does not
                    // open them again.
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
                        if (connectionUsable) {
                            citiesMode =(HashMap<String, String>) AppPreferences.getInstance().getJsonMap("citiesViewMode");
                            String cityMode = citiesMode.get(cDestId);
                            // A city mode other than "online" or "100" means the city map is only
                            // partly downloaded, so its download timer is restarted.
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
                                // A hotel download still below "100" is cancelled once the
                                // container is ready.
                                if (hotelMetrics.get(hotel_id) != null &&  !hotelMetrics.get(hotel_id).equals("100")) cancelHotelDownload();
                            }
                            SystemClock.uptimeMillis();
                            // Redirect priority: pending reminders first, then the last opened
                            // page, then a return to the cities list. Each redirect ends the
                            // method.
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
                        else {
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
                        // Only the first requested target is tried, in the order: services, root
                        // page, slideshow, menu. The method ends only if the opener reports
                        // success.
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
                        // The hotel card and start page are wired once per instance. Later updates
                        // skip this block.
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
                            // Because && binds tighter than ||, this returns when offline, when
                            // background loading is enabled and the offline-download dialog was
                            // shown, or when page content cannot be refreshed. On the first run
                            // the maps are read fresh, because the locals stay null when offline.
                            if (!connectionUsable || !backgroundLoadDisabled && showOfflineDownloadDialog(AppPreferences.getInstance().getJsonMap("citiesViewMode"), AppPreferences.getInstance().getJsonMap("hotelsLoad")) || !canRefreshPageContent()) return;
                        } else {
                            // When offline, citiesMode and hotelMetrics are still null, but
                            // !connectionUsable short-circuits first, so the null maps never reach
                            // showOfflineDownloadDialog.
                            if (!connectionUsable || !backgroundLoadDisabled && showOfflineDownloadDialog(citiesMode, hotelMetrics) || !canRefreshPageContent()) return;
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
     * A non-group view yields a one-element list; a group with no children yields an empty list.
     * For a group, the group itself is added before each child's result.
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

    public final String randomLetters() {
        Random r = new Random();
        char[] cs = new char[10];
        // nextFloat is in [0, 1), so the offset stays below 26 and every character falls between
        // 'a' and 'z'.
        for (int i = 0; i< 10; i+=1 ) cs[i] = (char) ('a' + r.nextFloat() * ('z' - 'a' + 1));
        return new String(cs);
    }

    /**
     * cardHidden limits hiding to once per activity instance.
     */
    public final void hideCardOnce() {
        if (cardHidden) return;
        cardHidden = true;
        hideCard();
    }

    /**
     * The bottom bar is rebuilt only when the hotel has a non-empty share node id and the invite
     * view exists but is not yet visible.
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

    public final void advanceCaptionSlide() {
        if (secondImageSwitcher == null) return;
        // The slide index wraps to 0 after the last slide. captionSlides must be non-null and
        // non-empty, since get(next) runs outside the try and would throw.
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
                        // The resource name is the city's media URL prefix followed by the city
                        // id. For example, prefix "img/" and id "7" give "img/7".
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
                                // Words are joined with spaces when backgroundLoadDisabled is set,
                                // and otherwise with newlines, giving one word per line. iLong
                                // keeps the first word of maximal length, because the comparison
                                // is strict.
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
                        // fontSizeMode indexes three-entry arrays here and below, so it must be 0,
                        // 1 or 2.
                        float textSize = sizes[AGActionBarActivity.fontSizeMode];
                        // short captions get a font size that fits their longest word
                        if (split.length<4) {
                            int[] subtractedWidth = new int[] {
                                    (int)(32 * AGActionBarActivity.displayMetrics.density),
                                    (int)(40 * AGActionBarActivity.displayMetrics.density),
                                    (int)(60 * AGActionBarActivity.displayMetrics.density)
                            };
                            // The pixel width available to the longest word is the caption width
                            // in dp converted to pixels, minus a margin that grows with font mode.
                            // For example, at density 2 with captionMaxWidth 200 in mode 1, this
                            // gives 400 - 80 = 320 px.
                            int allowedWidth = (int)(captionMaxWidth * AGActionBarActivity.displayMetrics.density) - subtractedWidth[AGActionBarActivity.fontSizeMode];
                            float[] ss = {10, 12, 14};
                            Paint paint = new Paint();
                            int s;
                            // This shrinks the text by 2 per step until the longest word fits or
                            // the per-mode floor in ss is reached. Mode 0 goes 16, 14, 12, 10 and
                            // stops by s=3; mode 2 goes from 22 down to 14 and stops by s=4. The
                            // limit of 100 steps is therefore never reached.
                            for (s=0; s<100; s+=1) {
                                textSize = sizes[AGActionBarActivity.fontSizeMode] - 2.0f * s;
                                paint.setTextSize(AGActionBarActivity.displayMetrics.density * textSize);
                                caption = iLong >=0 ? split[iLong] : "";
                                if ((int) paint.measureText(caption) <= allowedWidth || textSize <= ss[AGActionBarActivity.fontSizeMode]) break;
                            }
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
                        // currentSlide advances only when the slide's city has a media entry, even
                        // if no drawable came back. A slide without an entry is retried on the
                        // next call.
                        currentSlide = next;
                    }
                }
            } catch (Exception e) {
                Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
            }
        }
    }


}
