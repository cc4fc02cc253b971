package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManager;
import app.callbacks.MapShowListener;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceType;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.providers.RemoteUrlAccessProvider;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.trncic.library.DottedProgressBar;
import app.imageloader.BitmapDecoder;
import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import app.location.LocationTracker;
import logging.Logger2;
import media.CachedMediaStream;
import app.settings.AppPreferences;
import app.state.AppState;

/**
 * Start screen for a hotel and its city. It picks one of two layouts from the stored partner data,
 * hosts the services list fragment, builds views for its image switchers and handles places
 * request results.
 */
public class HotelInfoHotelAndCityEnterActivity extends TaskFragmentActivity
        implements ViewSwitcher.ViewFactory, MapShowListener {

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
    public String goal;
    public TextView hotelTitleSmallTV;
    public LinearLayout paddingLL;
    public TextView hotelTitleTV;

    public ImageSwitcher imageSwitcher;
    public ImageSwitcher imageSwitcher2;
    public ImageSwitcher imageSwitcher3;

    public ImageView hotelLogoIV;
    public FrameLayout frameSplashImage;
    public HotelCityEnterController cityEnterController;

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

    public boolean isCityGuideLaunching = false;
    public boolean startCityAppInstall = false;
    public boolean wasSelfProtectionWarningArrived = false;

    // Hotel ids that show the special banner
    public final HashMap<String, String> hashMapAllTheSpecialBannerProducts = new HashMap<>();
    /**
     * Posts to this handler run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean refreshBasesImmediately = false;

    @Override
    public final void onBackPressed() {
        // An open services list is closed first and takes the whole back press.
        FrameLayout serviceListContainer = findViewById(R.id.serviceListContainer);
        if (serviceListFragment != null && serviceListFragment.getView() != null && serviceListFragment.getView().getVisibility() == View.VISIBLE && serviceListContainer != null) {
            hideServiceList();
            return;
        }
        if (AppData.getInstance().getReturnToCityInfo() == null) {
            if (LocationTracker.instance != null) {
                LocationTracker locationTracker = LocationTracker.instance;
                try {
                    // Failures here are ignored so the activity finishes in any case.
                    locationTracker.locationClient.removeLocationUpdates(locationTracker.locationCallback);
                } catch (Exception e) {
                }
            }
            this.finish();
        } else {
            // isCityGuideLaunching is set only when the connection is usable. Offline, every back
            // press starts the multi-city activity again; online, only the first one does.
            if (!isCityGuideLaunching) {
                if (AppState.isConnectionUsable()) {
                    isCityGuideLaunching = true;
                }
                // The selected currency is reset before switching to another city.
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

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.isLoading = false;

        int currentOrientation = getResources().getConfiguration().orientation;

        AGActionBarActivity.displayMetrics = getResources().getDisplayMetrics();

        Bundle extras = getIntent().getExtras();
        layoutVersion = 1;

        // getDestinationId is dereferenced here and must not be null, while the hotel city id
        // below may be null.
        isSpecialCityDestination = AppPreferences.instance.getDestinationId().equals("6013cb190c0ab3a3829adfdc");
        isSpecialCityHotel = "6013cb190c0ab3a3829adfdc".equals(AppPreferences.instance.getHotelCityId());

        isAPartner = false;
        if (AppPreferences.instance.getHotelId() != null) {
            Map<String, String> mapPartnersDB = AppPreferences.instance.getJsonMap("partnersData");
            String hotelIdCurrent = AppPreferences.instance.getHotelId();
            String dateAndLayoutAndPartnerString = mapPartnersDB.get(hotelIdCurrent);
            if (dateAndLayoutAndPartnerString != null) {
                productConfigTime = Calendar.getInstance();
                generalLoadFailed = false;
                // Each partner entry is one string of fields joined by "@@"; field 7 holds the
                // layout and field 8 the partner flag. An entry with only 8 fields still sets the
                // layout from field 7, but reading field 8 throws, so isAPartner stays false and
                // generalLoadFailed is set. String.split drops trailing empty fields, so empty
                // fields at the end count as missing.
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
                    // A special destination always gets layout 2, whatever field 7 says.
                    layoutVersion = 2;
                }
            }
        }

        // The layout must be set before any of the findViewById calls below.
        if (layoutVersion == 2) {
            setContentView(R.layout.activity_hotel_city_enter_2);
        } else {
            setContentView(R.layout.activity_hotel_city_enter);
        }

        // Clearing the return target when it names the current destination makes back finish this
        // screen instead of reopening the same city.
        if (AppData.getInstance().getReturnToCityInfo() != null) {
            if (AppData.getInstance().getReturnToCityInfo().cityId != null && AppData.getInstance().getReturnToCityInfo().cityId.equals(AppPreferences.instance.getDestinationId())) {
                AppData.getInstance().setReturnToCityInfo(null);
            }
        }

        // Only a fresh start adds the services list fragment. After recreation the retained
        // instance is found again by tag "777" and its activity field is pointed at this instance,
        // since it still holds the destroyed one. The tag used when adding must stay equal to this
        // lookup.
        if (savedInstanceState == null) {
            File cacheCitiesFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            // The list is offered when a non-empty cache file exists or the connection is usable.
            // Otherwise no fragment is made and calls are turned off.
            if ((cacheCitiesFile.exists() && cacheCitiesFile.length() != 0) || AppState.isConnectionUsable()) {
                ServicesListFragment fragment = new ServicesListFragment();
                serviceListFragment = fragment;
                fragment.activity = this;
                fragment.setRetainInstance(true);
                serviceListFragment.cacheFile = cacheCitiesFile;
                FragmentManager fragmentManager = getSupportFragmentManager();
                BackStackRecord fragmentTransaction = new BackStackRecord(fragmentManager);
                fragmentTransaction.doAddOp(R.id.serviceListContainer, serviceListFragment, "777", 1);
                fragmentTransaction.d();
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

        if (layoutVersion == 2) {
            if (paddingLL != null) paddingLL.setVisibility(View.GONE);

            cityLogoSmallCV.setVisibility(View.VISIBLE);
            hotelLogoSmallCV.setVisibility(View.GONE);
            cityAndHotelCV.setVisibility(View.VISIBLE);
            cityLayoutCV.setVisibility(View.GONE);

            // Orientation 2 is landscape. The small container is then 80% of the screen height,
            // e.g. 864 px for a screen 1080 px tall.
            if (getResources().getConfiguration().orientation == 2) {
                cityAndHotelContainerSmall.getLayoutParams().width = (int) (AGActionBarActivity.displayMetrics.heightPixels * 0.8f);
            }
        }

        imageSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher);
        if (!isAPartner) {
            imageSwitcher.setFactory(this);
        } else {
            ImageView backPicImg = (ImageView) findViewById(R.id.backPictureIV);
            if (backPicImg != null) {
                try {
                    String currentHotelImage = AppPreferences.instance.getHotelImage();
                    if (currentHotelImage != null && !currentHotelImage.isEmpty()) {
                        // The background picture name comes from the hotel image by swapping
                        // "-mobile" or "-tablet" for "-bg", e.g. "lobby-tablet.jpg" becomes
                        // "lobby-bg.jpg".
                        currentHotelImage = currentHotelImage.replace("-mobile", "-bg");
                        currentHotelImage = currentHotelImage.replace("-tablet", "-bg");
                        RemoteUrlAccessProvider remoteUrlAccessProvider = new RemoteUrlAccessProvider();
                        InputStream imageInputStream = remoteUrlAccessProvider.getInputStreamFromImageCache(ResourceType.Media, currentHotelImage, new ImageView(this));
                        // A CachedMediaStream result is loaded through AppData.getImageByName with
                        // the empty drawable as placeholder; any other stream is decoded here.
                        // Failures are only logged, and the picture view is still shown.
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
        // The second and third switchers exist only in some layouts, hence the null checks.
        if (imageSwitcher2 != null) imageSwitcher2.setFactory(this);

        imageSwitcher3 = (ImageSwitcher) findViewById(R.id.imageSwitcher3);
        if (imageSwitcher3 != null) imageSwitcher3.setFactory(this);

        imageTitleCardView = (CardView) findViewById(R.id.imageTitleCV);

        if (imageTitleCardView != null) {
            imageTitleCardView.setVisibility(View.GONE);
            imageTitleCardView.setCardBackgroundColor(getResources().getColor(R.color.color_city_enter_default));
            imageTitleTextView = (TextView) findViewById(R.id.imageTitleText);
        }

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

        // Unlike the optional switchers, these offline bar views are used without null checks, so
        // both layouts must contain them.
        cityOfflineBarLL = (LinearLayout) findViewById(R.id.cityOfflineLL);
        cityOfflineBarText = (TextView) findViewById(R.id.cityOfflineText2);
        cityOfflineBarText.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));

        cityOfflineBarImg = (ImageView) findViewById(R.id.cityOfflineImg2);
        partnerOfflineBarLL = (LinearLayout) findViewById(R.id.partnerOfflineLL);
        partnerOfflineBarTV = (TextView) findViewById(R.id.partnerOfflineText2);
        partnerOfflineBarTV.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));

        partnerOfflineBarImg = (ImageView) findViewById(R.id.partnerOfflineImg2);

        frameSplashImage = (FrameLayout) findViewById(R.id.splashImageFrame);

        if (frameSplashImage != null) {
            frameSplashImage.setVisibility(View.GONE);

            if (AppData.getInstance().isSplashForMainPage()) {
                frameSplashImage.setVisibility(View.VISIBLE);
                ImageView splashImg = (ImageView) findViewById(R.id.splashImage);
                // In portrait the splash takes a share of the screen width: 0.5 for bottom bar
                // modes other than 1 and 2, 0.4 for mode 1, 0.3 for mode 2. Its height is 1.42
                // times that width. In landscape it uses the screen height instead, with shares
                // 0.4, 0.3 and 0.2, and is square. Example: 1080 px wide in mode 0 gives 540 x 766
                // px; landscape with 1080 px height in mode 2 gives 216 x 216 px.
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

                ((DottedProgressBar) findViewById(R.id.progress)).a();
            }
        }

        dataLoaded = false;
        goal = null;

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
        // The display sizes are in pixels and are turned into dp here. Example: 1080 x 1920 px at
        // density 3.0 is 360 x 640 dp, so the margin is 6 dp = 18 px, while a screen 320 dp wide
        // gets 10 dp. Bottom bar modes 1 and 2 override the small-screen check.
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
        if (hotelId == null) {
            cityAndHotelCV.setVisibility(View.GONE);
            if (currentOrientation == 2) {
                // With no hotel only the city card is shown. In landscape the margins go on the
                // horizontal cityLayoutLL_H with weight 1, and the card fills it with no margins.
                // In portrait the card itself carries the margins.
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
            hashMapAllTheSpecialBannerProducts.put("5cfa9f6e0c0a6a24c382bf97", "5d7be8bc45ffd5e4947b0a27");
            hashMapAllTheSpecialBannerProducts.put("5fa3d1cd0c0a775010ef6991", "5fe79c374eb30a4d2ce4d687");
            hashMapAllTheSpecialBannerProducts.put("5fa3d7970c0a775010ef69b4", "5f1bd73dd3e81fa0e95054d2");

            CardView cardViewForSpecialBanner = (CardView) findViewById(R.id.specialBannerCV);

            // The banner appears only for hotel ids among the map keys; the map values are not
            // read here.
            if (cardViewForSpecialBanner != null && hashMapAllTheSpecialBannerProducts.containsKey(hotelId)) {
                cardViewForSpecialBanner.setVisibility(View.VISIBLE);

                // Landscape splits the column into 0.25 for the banner and 0.75 for the city card.
                // Portrait uses 0.14 banner, 0.46 city and 0.4 hotel card, which sum to 1.0.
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

        if (extras != null) {
            if (layoutVersion == 2) {
                // Read only in layout 2; otherwise it stays false.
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
            // The full data fetch is polled by ScheduledRefreshTask, first after 300 ms and then
            // every 1000 ms, with the spinner shown and runUpdateIfRequired cleared. If the
            // container was already updated, onDataUpdated runs only on a fresh start, so a
            // recreation does not repeat it.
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
                // Without the fetch flag the regular update check runs and runUpdateIfRequired is
                // set again. Being static, the flag carries over to later instances.
                runUpdateIfRequired = true;
                checkAppUpdate();
            }
        } else {
            // With no extras only push permission is requested, and no update check runs.
            ensurePushPermission();
        }

        if (goal != null) {
            return;
        }
        // isNodeOpen is set only when no goal was passed.
        isNodeOpen = true;
    }

    @Override
    public final void onPostExecute(Object result, String taskName) {
        ResponseHolder dataHolder = (ResponseHolder) result;

        // A result counts only with no response code and a non-null response; anything else is
        // dropped without notice. taskName must not be null.
        if (dataHolder != null && dataHolder.getResponseCode() == null && dataHolder.getResponse() != null) {

            if (taskName.equals("placesRequest")) {
                try {
                    // The cities info is stamped with the current language before it is stored. A
                    // response of another type fails the cast and is only logged.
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
                    // The header is refreshed only if the new list still contains the current
                    // destination.
                    if (AppData.getInstance().getCityInfoById(AppPreferences.instance.getDestinationId()) != null) {
                        updateCityHeader();
                    }
                } catch (Exception e) {
                    Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                }
            }
        }
    }

}
