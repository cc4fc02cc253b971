package com.cyrotia.audioguide.ui.activities.hotels;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.cardview.widget.CardView;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.ResourceType;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.providers.RemoteUrlAccessProvider;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.hotel.Node;
import app.callbacks.MapShowListener;
import app.imageloader.BitmapDecoder;
import app.poi.PoiItem;
import app.settings.AppPreferences;
import app.state.AppState;
import app.ui.support.BooleanHolder;
import player.PoiPlayer;
import logging.Logger2;
import paths.PathUtils;
import strings.StringConcat;
import imagecache.CachedMediaStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * This screen shows the hotel and the city of the current destination. It supplies views for its
 * image switchers and reacts to map-show callbacks. The images, titles and offline-load labels are
 * refreshed in onStart, and pending navigation is handled in onResume.
 */
public class HotelInfoHotelAndCityEnterActivity extends TaskFragmentActivity implements ViewSwitcher.ViewFactory, MapShowListener {
    public ImageSwitcher mainImageSwitcher;
    public boolean containerImageLoaded = false;
    public AppUpdateManager appUpdateManager;
    public volatile int appUpdateState = 0;

    public boolean autoSlideEnabled = false;
    public ImageView backgroundImageView;
    public boolean backgroundLoadDisabled;
    public Calendar currentCalendar;

    public boolean flagTwo = false;
    public boolean containImage;

    public static boolean couchJsonReady = true;
    public boolean hotelListReady = false;
    public int layoutMode;
    public FrameLayout containerFrame;
    public boolean hotelLayoutInitialized;
    public boolean cityViewLoaded;
    public boolean pendingCityView;
    public ArrayList<Node> hotelNodes;
    public static String pendingCityId;
    public boolean cityImageLoading = false;
    public String navigationGoal;
    public boolean downloadWatchRunning = false;
    public boolean cardHidden;
    public boolean isPaused2;

    public ImageSwitcher secondImageSwitcher;
    public ImageSwitcher thirdImageSwitcher;
    public LinearLayout arrowLayout;
    public ImageView citySecondaryImage;
    public ImageView hotelSecondaryImage;
    public boolean cityTitleSet = false;

    @Override
    public final void onResume() {
        super.onResume();
        // The update info is requested only when a manager exists and appUpdateState is 1.
        if (appUpdateManager != null && appUpdateState == 1) {
            com.graphhopper.routing.c_2 appUpdateListener = new com.graphhopper.routing.c_2(this);
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateListener);
        }
        if (navigationGoal != null) {
            if (navigationGoal.equals("hotel")) {
                // The goal is cleared before opening the page, so a later onResume does not open
                // it again.
                navigationGoal = null;
                openHotelRootPage();
            } else if (navigationGoal.equals("city")) {
                navigationGoal = null;
                openHotelServices();
            }
        }
        isNodeOpen = true;
        // The hotel view setup runs only while hotelLayoutInitialized is false and the switcher
        // exists.
        if (couchJsonReady && !hotelLayoutInitialized && mainImageSwitcher != null) {
            hotelListReady = true;
            // If the slideshow does not start, the hotel card itself is made clickable, with a
            // ripple foreground.
            if (!startImageSlideshow()) {
                CardView hotelLayout = (CardView) findViewById(R.id.hotelLayoutCV);
                hotelLayout.setFocusable(true);
                hotelLayout.setLongClickable(true);
                hotelLayout.setForeground(getResources().getDrawable(com.stfalcon.chatkit.R.drawable.ripple_effect_4, null));
                hotelLayout.setOnClickListener(new PoiClickListener(this, 0));
            }
            loadStartPageWebView();
        }
        if (couchJsonReady && !cityViewLoaded && secondImageSwitcher != null) {
            cityImageLoading = true;
            showCityImage();
        }
        if (couchJsonReady && !cardHidden && thirdImageSwitcher != null) {
            downloadWatchRunning = true;
            if (!cardHidden) {
                // cardHidden is set before hideCard, so this block runs at most once while the
                // flag stays true.
                cardHidden = true;
                hideCard();
            }
        }
        // pendingCityId is static and is not cleared here. The city view is shown again on each
        // resume while the current destination equals it.
        if (layoutMode == 2
                && (pendingCityView || (pendingCityId != null && AppPreferences.instance.getDestinationId().equals(pendingCityId)))) {
            pendingCityView = false;
            showCityInUpperView(null);
        }
    }

    /**
     * This method may restart the activity when the stored partner layout no longer matches. It
     * stops audio and fills the offline-load labels for the city and the hotel. It loads the city
     * and hotel images, first from local files and then through the cache, and updates the city
     * title. Last, it opens a favorite POI passed in by link.
     */
    @Override
    @SuppressLint("StringFormatInvalid")
    public final void onStart() {
        super.onStart();

        AppPreferences.instance.getHotelId();
        if (AppPreferences.instance.getHotelId() != null) {
            Map<String, String> hotelsData;
            String hotelData;
            // This is five seconds before now. The layout check runs only if currentCalendar is
            // older than that. Calendar.after returns false for a null argument, so a null
            // currentCalendar never triggers a restart.
            Calendar aSecAgo = Calendar.getInstance();
            aSecAgo.add(Calendar.SECOND, -5);
            if (!isPaused2 && aSecAgo.after(currentCalendar)) {
                // reload the page if the partner's page or picture mode no longer matches the current layout
                hotelsData = AppPreferences.instance.getJsonMap("partnersData");
                hotelData = hotelsData.get(AppPreferences.instance.getHotelId());
                if (hotelData != null) {
                    try {
                        // The partner record is split on "@@". Field 7 holds the page mode and
                        // field 8 the picture mode. A record with fewer than 9 fields throws here.
                        // The catch below only logs it, so onStart goes on without restarting.
                        String hotelDataSplit[] = hotelData.split("@@");
                        // && binds tighter than ||, so this is four separate cases. The activity
                        // restarts when "fullpage" meets a layoutMode other than 2, when
                        // "halfpage" meets layoutMode 2, or when field 8 being "contain" disagrees
                        // with containImage.
                        if (hotelDataSplit[7].equals("fullpage") && layoutMode != 2
                                || hotelDataSplit[7].equals("halfpage") && layoutMode == 2
                                || ("contain".equals(hotelDataSplit[8])
                                && !containImage)
                                || (!"contain".equals(hotelDataSplit[8])
                                && containImage)
                                ) {
                            // The activity restarts itself with the same intent plus
                            // setLastIdToNull. overridePendingTransition(0, 0) follows both finish
                            // and startActivity so that neither shows an animation. The return
                            // skips everything below, since this instance is going away.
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

        flagTwo = false;
        autoSlideEnabled = false;
        // Background music and the POI player are stopped on entry, and the play bar is hidden.
        if (AppData.getInstance().isBackroundMusicPlaying()) {
            toggleBackgroundMusic();
        }
        if (!PoiPlayer.instance.isFree()) {
            PoiPlayer.instance.stopAll();
        }
        AppData.getInstance().setShowPlay(false);

        LinearLayout playLL = (LinearLayout) findViewById(R.id.playLL);
        playLL.setVisibility(View.GONE);

        String destinationId = AppPreferences.instance.getDestinationId();
        Map<String, String> citiesViewMode = AppPreferences.instance.getJsonMap("citiesViewMode");
        // The per-destination value is either "online" or a loaded percentage. "45" shows the
        // loaded_percent text with a "%" suffix and the cancel icon. "100" shows loaded_percent_2
        // without "%" and the delete2 icon. A missing entry is shown the same way as "online".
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
                // For 100 the "%"-suffixed text set just above is replaced.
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

        String hotelId = AppPreferences.instance.getHotelId();
        if (hotelId != null) {
            Map<String, String> hotelsLoad = AppPreferences.instance.getJsonMap("hotelsLoad");
            if (hotelsLoad.get(hotelId) != null && !hotelsLoad.get(hotelId).equals("online")) {
                String percent = hotelsLoad.get(hotelId);
                arrowView.setImageResource(R.drawable.cancel);
                String loadedPercentPattern;
                loadedPercentPattern = String.format(ResourceProvider.getStringForCurrentLocale(R.string.loaded_percent), percent);
                // When the hotel is fully loaded and a footer exists, the footer is only hidden.
                // The title is not written, and the arrow keeps the cancel icon set above.
                if (percent.equals("100")) {
                    if(footerLayout != null){
                        footerLayout.setVisibility(View.GONE);
                        footerLayout.invalidate();
                    } else {
                        // Without a footer, "100" is passed as the format argument and "%" is
                        // appended directly.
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
                // The footer reappears whenever the hotel is not loaded for offline use.
                if(footerLayout != null){
                    footerLayout.setVisibility(View.VISIBLE);
                    footerLayout.invalidate();
                    }
            }
        }

        containerImageLoaded = false;
        // containerImageLoaded is reset first. The fallback below then runs unless this local-file
        // attempt succeeds. The attempt is made only after a container update.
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


                            // Every "mobile" in the name becomes "tablet". The file looked up
                            // locally is the text after the last slash. For example,
                            // "img/mobile/a.jpg" becomes "img/tablet/a.jpg", which gives "a.jpg"
                            // inside the city_<destinationId> folder.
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
                                            // The city record must have exactly 6 "@@" fields, and
                                            // field 3 holds the logo. It is rewritten and saved
                                            // only when the count matches and the logo changed.
                                            // Records of any other length are left as they are.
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

        // This second attempt runs when no local container image was decoded. It uses the cache or
        // remote loader, and uses the stored destination image when no destination object is
        // present.
        if (!containerImageLoaded && !backgroundLoadDisabled) {
            String[] urlSource = null;
            String logo = null;
            if (AppData.getInstance().getDestination() != null && androidx.fragment.app.q_2.i() != null) {
                urlSource = androidx.fragment.app.q_2.i();
                if (urlSource != null && urlSource.length > 0) {
                    logo = urlSource[0];
                }
            } else {
                logo = AppPreferences.instance.getDestinationImage();
            }
            Drawable dr = null;
            BooleanHolder ufcca = new BooleanHolder();
            // The literal text "null" is rejected too, alongside null and empty.
            if (logo != null && !logo.isEmpty() && !logo.equals("null")) {

                // A bare file name, with no slash and no "city" in it, is put under "/city/1/" and
                // the destination id before lookup.
                if (logo.lastIndexOf("/") < 0 && !logo.contains("city")) {
                    String dn = AppPreferences.instance.getDestinationId();
                    logo = PathUtils.join(android.support.v4.media.b_2.f("/city/1/").append(dn), File.separator, logo);
                }
                logo = logo.replace("mobile", "tablet");
                dr = AppData.getInstance().getBackgroundImageByName2(logo, null, backgroundImageView,
                        true, true, true, ufcca);
            }
            if (dr != null) {
                backgroundImageView.setImageDrawable(dr);
                if (citySecondaryImage != null && layoutMode == 2) {
                    // When ufcca comes back set, the secondary city image is requested on its own
                    // rather than sharing the same drawable.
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
                // This fallback drawable is used when no logo name is available or nothing could
                // be loaded.
                backgroundImageView.setImageResource(R.drawable.manhattan);
                if (citySecondaryImage != null && layoutMode == 2) {
                    citySecondaryImage.setImageResource(R.drawable.manhattan);
                }
            }
        }

        if (!backgroundLoadDisabled) {

            String cityName = null;

            // A stored real destination name wins over the destination object. The chosen name is
            // written back to preferences below.
            if (AppPreferences.instance.getRealDestinationName() != null) {
                cityName = AppPreferences.instance.getRealDestinationName();
            } else {
                if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getName() != null) {
                    cityName = AppData.getInstance().getDestination().getName();
                }
            }
            if (cityName != null && !cityName.isEmpty()) {
                // The city titles are only written while cityTitleSet is false.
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
                        // Field 0 holds the city name. When the name changes, field 1 takes the
                        // destination language, falling back to the stored field 1 if that is
                        // null. Field 5 is replaced with the current language, and fields 2 to 4
                        // are kept.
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
                    // Reset so the cache/remote path below runs after any failure in the
                    // local-file path.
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
                            // A cached media stream is handed to ResourceProvider, and the
                            // secondary image is requested separately. Any other stream is decoded
                            // directly.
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
                        // The spinner stands in when nothing could be decoded, so the switcher
                        // never gets a null drawable.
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
        if (hotelNodes != null) {
            hotelListReady = true;
        }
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
        // All switchers are restored to full opacity on every start.
        mainImageSwitcher.setAlpha(1.0f);
        if (secondImageSwitcher != null) {
            secondImageSwitcher.setAlpha(1.0f);
        }
        if (thirdImageSwitcher != null) {
            thirdImageSwitcher.setAlpha(1.0f);
        }

        if (AppData.getInstance().getFavoritePoiFromLink() != null) {
            PoiItem itemPoi = AppData.getInstance().getFavoritePoiFromLink();
            FavoritesHelper.saveFavoritePoi(itemPoi);
            Bundle b = new Bundle();
            b.putBoolean("my_points_key", true);
            // The id comes from the saved favorite, not from the linked item itself.
            b.putString("poiId", FavoritesHelper.getUserFavorite(itemPoi.getId()).getId());
            b.putInt("key_route_id", 0);
            Intent intent = new Intent(HotelInfoHotelAndCityEnterActivity.this, FastMapActivity.class);
            intent.putExtras(b);
            startActivity(intent);

            // Cleared after opening the map, so the linked favorite is handled only once.
            AppData.getInstance().setFavoritePoiFromLink(null);
        }
        refreshLoadingWheel();



    }


}
