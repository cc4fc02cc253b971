/*
 * Shows a landing screen for a hotel advertisement, a point of interest or a hotel node, picked
 * from intent extras. onCreate resolves a node, a banner and a POI from those extras and fills the
 * screen from the POI first, else the banner, else the node. Along the way it sets isPaused, which
 * then controls both the map button's visibility and the main layout's top margin. showOnMap hands
 * poiId2 or poiIds to FastMapActivity. onResume reloads the banner's coupons, and onTouch scrolls
 * the horizontal icon strip with an animator for as long as a tagged view is held down.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.MediaPathHelper;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.couch.UserCacheDb;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.components.hotels.CouponView;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.ActionLog;

import app.ads.AdsActionRepository;
import app.ads.AdsBanner;
import app.ads.AdsManager;
import app.callbacks.IconProvider;
import app.callbacks.MapShowListener;
import app.poi.PoiItem;
import app.settings.AppPreferences;
import app.ui.support.LinkClickMethod;
import logging.Logger2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as its own icon provider, map listener, coupon-choice callback and touch listener for the
 * icon strip's scroll views.
 */
public class HotelInfoAdvertisementActivity extends AGActionBarActivity implements View.OnTouchListener, MapShowListener, ViewTextCallback, IconProvider {

    /**
     * Built in code rather than inflated, added to webContainer in onCreate and detached again in
     * onDestroy.
     */
    public TextView descriptionView;
    public FrameLayout webContainer;

    public CouponView couponView;
    public LinearLayout iconsPanel;

    /**
     * Single POI id from the "poiId" extra; when set, it wins over poiIds in showOnMap.
     */
    public String poiId2;
    /**
     * Starts empty but is overwritten by the "poiList" extra, which can be null, and later by the
     * banner's target ids when a banner is shown.
     */
    public ArrayList<String> poiIds;

    public Node node;
    public AdsBanner banner;
    /**
     * Set on ACTION_DOWN in onTouch and cancelled and cleared on ACTION_UP; while scrolling is
     * true, further presses start no new animation.
     */
    public ObjectAnimator scrollAnimator;
    public boolean scrolling;

    @Override
    public final Drawable getIcon() {
        ImageView imageView = findViewById(R.id.activityBackground);
        if (imageView != null && isEnabled) {
            imageView.setAlpha(1.0f);
            Drawable dr = loadTabletLogo();
            if (dr != null) {
                return dr;
            }
            String fileName;
            // When a destination is set, only the first element of its logo array is used. An empty
            // array leaves no file name, and the preference is not consulted in that case.
            if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getLogo() != null) {
                String[] bckArgs = AppData.getInstance().getDestination().getLogo();
                if (bckArgs != null && bckArgs.length > 0)
                    fileName = bckArgs[0];
                else
                    fileName = null;
            } else {
                fileName = AppPreferences.instance.getDestinationImage();
            }
            // Rejects null, the empty string and the literal text "null", any of which means no
            // image is configured.
            if (fileName != null && !fileName.isEmpty() && !fileName.equals("null")) {
                // Swaps every occurrence of "mobile" for "tablet", so "bg_mobile.jpg" becomes
                // "bg_tablet.jpg" before the lookup.
                fileName = fileName.replace("mobile", "tablet");
                dr = AppData.getInstance().getBackgroundImageByName(fileName, null, null, true, true, true, false);
                if (dr != null) {
                    return dr;
                }
            }
            // Fallback colour drawable used when no logo or background image could be loaded.
            return new ColorDrawable(0xBB606060);
        }
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hotel_info_advertisement);

        webContainer = findViewById(R.id.web_container);
        descriptionView = new TextView(this);
        descriptionView.setPadding(20, 20, 20, 20);
        descriptionView.setTextColor(getResources().getColor(R.color.color_white_true));
        descriptionView.setLinkTextColor(getResources().getColor(R.color.color_blue_true));
        descriptionView.setTextIsSelectable(true);
        descriptionView.setFocusable(true);
        descriptionView.setLongClickable(true);

        webContainer.addView(descriptionView);

        CardView mapButton = findViewById(R.id.buttonShowOnMapCV);

        iconsPanel = findViewById(R.id.iconsLLPanel);
        ImageView image = findViewById(R.id.hotelInfoAdsImage);
        couponView = findViewById(R.id.couponsView);

        Bundle extras = getIntent().getExtras();
        PoiItem poi = null;
        poiIds = new ArrayList<>();
        if (extras != null) {
            // The "nodeId" extra is stored in currentLanguage, and that same value is the key for
            // the node lookup below.
            currentLanguage = extras.getString("nodeId");
            String adId = extras.getString("adId");
            poiIds = extras.getStringArrayList("poiList");

            poiId2 = extras.getString("poiId");

            node = AppData.getInstance().getNodeById(currentLanguage);
            banner = AdsManager.getInstance().findAdById(adId);

            // currentPoiId mirrors poiId2 so the inherited code sees the same POI.
            currentPoiId = poiId2;
            poi = AppData.getInstance().getPoiById(poiId2);
        }

        //for spes: set spe mark
        if (banner != null && banner.type != null && banner.type.equals("SPE") && banner.speType != null) {
            try {
                View impTV = findViewById(R.id.card_view_spe_type);
                ImageView speTypeImage = findViewById(R.id.speTypeImage);
                TextView speTextView = findViewById(R.id.title);
                int speResId = 0;
                String title = null;
                // An unknown speType matches no case, so speResId stays 0 and none of the sizing
                // or visibility changes below run.
                switch (banner.speType) {
                    case "DISCOUNT": {
                        speResId = AppData.getInstance().getNodeById("offers_discount").getImageId();
                        title = ResourceProvider.getStringForCurrentLocale(R.string.offers_category_discount);
                        speTextView.setText(title);
                        break;
                    }
                    case "ACTION2FOR1": {
                        speResId = AppData.getInstance().getNodeById("offers_action2=1").getImageId();
                        title = ResourceProvider.getStringForCurrentLocale(R.string.offers_category_two_for_one);
                        speTextView.setText(title);
                        break;
                    }
                    case "GIFT": {
                        speResId = AppData.getInstance().getNodeById("offers_present").getImageId();
                        title = ResourceProvider.getStringForCurrentLocale(R.string.offers_category_gifts);
                        speTextView.setText(title);
                        break;
                    }
                    case "ACTION3FOR2": {
                        speResId = AppData.getInstance().getNodeById("offers_action3=2").getImageId();
                        title = ResourceProvider.getStringForCurrentLocale(R.string.offers_category_three_for_two);
                        speTextView.setText(title);
                        break;
                    }
                    case "HAPPYHOUR": {
                        speResId = AppData.getInstance().getNodeById("offers_happy_hour").getImageId();
                        title = ResourceProvider.getStringForCurrentLocale(R.string.offers_category_happy_hour);
                        speTextView.setText(title);
                        break;
                    }
                    case "NEW_OFFER": {
                        speResId = AppData.getInstance().getNodeById("offers_new_offer").getImageId();
                        title = ResourceProvider.getStringForCurrentLocale(R.string.offers_category_new);
                        speTextView.setText(title);
                        break;
                    }
                }
                if (speResId != 0) {
                    speTypeImage.setImageResource(speResId);
                    ViewGroup.LayoutParams speTypeImageParams = speTypeImage.getLayoutParams();
                    // The image gets half the screen width and the label at most a quarter; on a
                    // 1080 px wide screen that is 540 px and 270 px.
                    speTypeImageParams.width = displayMetrics.widthPixels / 2;
                    speTextView.setMaxWidth(displayMetrics.widthPixels / 4);
                    impTV.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = impTV.getLayoutParams();
                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) params).leftMargin = 0;
                        ((ViewGroup.MarginLayoutParams) params).topMargin = counter;
                        ((ViewGroup.MarginLayoutParams) params).rightMargin = 0;
                        ((ViewGroup.MarginLayoutParams) params).bottomMargin = 0;
                    }
                    ViewGroup.LayoutParams textParams = speTextView.getLayoutParams();
                    if (textParams instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) textParams).leftMargin = 0;
                        ((ViewGroup.MarginLayoutParams) textParams).topMargin = (int) (counter * 1.5);
                        ((ViewGroup.MarginLayoutParams) textParams).rightMargin = (int) (counter * 1.5);
                        ((ViewGroup.MarginLayoutParams) textParams).bottomMargin = 0;
                    }
                }
            } catch (Exception e) {
                Logger2.error("HotelInfoAdvertisementActivity", "Exception!!!", e);
            }
        }

        // Content precedence: a resolved POI wins, then a banner, then a node; with none of them
        // the title is empty and the description stays "".
        String description = "";
        String name;
        if (poi != null) {
            name = poi.getTitle();
            description = poi.getBody();
            // The header image is only shown when the POI was reached from an ad, and it uses the
            // banner's image.
            if (banner != null) { //if we came from an ad
                image.setImageDrawable(banner.getImage());
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
            }

            // isPaused true means the map button will be shown and the main layout gets no top
            // margin.
            isPaused = true;

            adjustMapButton();
            iconsPanel.setVisibility(View.GONE);
        } else if (banner != null || node != null) {
            if (banner != null) {
                name = banner.landingTitle;
                // An empty landing title falls back to the banner's plain name.
                if (name.isEmpty()) {
                    name = banner.name;
                }
                description = banner.landingDescription;

                // A non-empty landingUrl takes precedence over the banner's img as the header
                // image.
                if (banner.landingUrl != null && !banner.landingUrl.isEmpty()) {
                    image.setImageDrawable(AppData.getInstance().getImageByName(MediaPathHelper.getFullImagePath(banner.landingUrl), image));
                } else {
                    image.setImageDrawable(AppData.getInstance().getImageByName(MediaPathHelper.getFullImagePath(banner.img), image));
                }

                // Replaces any poiList from the intent, so showOnMap later uses the banner's
                // targets when poiId2 is null.
                poiIds = banner.getTargetIds();
            } else {
                name = node.getName();
                description = node.getDescription();
                // LOCATION nodes enable the map button, and so does any non-null poiIds, even an
                // empty one.
                if (node.getType().equals(IHotelNode.NODE_TYPE.LOCATION.name()) || poiIds != null) {
                    isPaused = true;
                }
                if (AppData.getInstance().checkNodeImage(node)) {
                    // Uses index 2 of the first image entry as the image name, but only after
                    // checkNodeImage approves the node.
                    image.setImageDrawable(AppData.getInstance().getImageByName(node.getImages().get(0)[2], image));
                }
            }
            image.setVisibility(View.VISIBLE);
            // A non-empty target list enables the map button and hides the icon strip.
            if (poiIds != null && !poiIds.isEmpty()) {
                isPaused = true;
                iconsPanel.setVisibility(View.GONE);
            }
        } else {
            name = "";
        }

        // An Open action for the node is logged with the current time whenever a node was
        // resolved, even if a POI or banner supplied the content.
        if ((node != null)) {
            ActionLog actionLog = new ActionLog();
            actionLog.setDate(new Date().getTime());
            actionLog.setObjecttype(ActionLog.ObjectType.Node);
            actionLog.setObjectAction(ActionLog.ObjectAction.Open);
            actionLog.setObjectId(node.getId());

            UserCacheDb.getInstance(this).saveActionLog(actionLog);
        }

        if (description != null && !description.isEmpty()) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float widthPixels = metrics.widthPixels;
            float heightPixels = metrics.heightPixels;
            float scaleFactor = metrics.density;
            float widthDp = widthPixels / scaleFactor;
            float heightDp = heightPixels / scaleFactor;

            // Both screen dimensions must exceed 500 dp for the larger 20 sp text. For example,
            // 1080×1920 px at density 3 is 360×640 dp, which gives 16 sp.
            if (widthDp > 500 && heightDp > 500) {
                descriptionView.setTextSize(20);
            } else {
                descriptionView.setTextSize(16);
            }

            // The description is wrapped in an HTML document and parsed into a Spanned. The
            // legacy-mode overload is used on Android N and later, the older one below it.
            String webString = "<html><body style='margin:0;padding:0'  bgcolor=" + "#F1F1F1" + ">" + description + "</body></html>";
            Spanned spanned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(webString, Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml(webString);
            }
            descriptionView.setLinksClickable(true);
            // The shared LinkClickMethod gets this activity as its static context before it is
            // installed, so link taps in the description are handled through it.
            LinkClickMethod.context = this;
            descriptionView.setMovementMethod(LinkClickMethod.instance);

            descriptionView.setText(spanned);
        }

        setupToolbar(name);

        adjustMapButton();

        // The map button's visibility depends only on the isPaused value built up above.
        mapButton.setVisibility(isPaused? View.VISIBLE : View.GONE);

        LinearLayout mainLL = findViewById(R.id.main_LL);
        ViewGroup.LayoutParams mainLLParams = mainLL.getLayoutParams();
        if (mainLLParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) mainLLParams).leftMargin = counter;
            ((ViewGroup.MarginLayoutParams) mainLLParams).topMargin = isPaused? 0 : counter;
            ((ViewGroup.MarginLayoutParams) mainLLParams).rightMargin = counter;
            ((ViewGroup.MarginLayoutParams) mainLLParams).bottomMargin = counter;
        }

    }

    @Override
    public void showOnMap(View view) {
        mapOpened = false;
        Intent in = new Intent(this, FastMapActivity.class);
        Bundle bundle = new Bundle();
        if (isExpanded) {
            bundle.putBoolean("search_item", true);
        }
        bundle.putBoolean("zoomToPoi", true);
        bundle.putInt("key_route_id", 0);
        if (poiId2 != null) {
            bundle.putString("poiId", poiId2);
        } else if (poiIds != null) {
            bundle.putStringArrayList("poiList", poiIds);
            bundle.putBoolean("no_filter", true);
        }

        in.putExtras(bundle);
        startActivity(in);
    }

    /**
     * Starts the inherited alphaAnimation on the tapped view and opens the map straight away,
     * without waiting for the animation to finish.
     */
    public void showOnMapOrAnimation(View v) {
        v.startAnimation(alphaAnimation);
        showOnMap(v);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Coupons are rebuilt from the repository on every resume, looking up the ad by the
        // banner's campaignId rather than using the banner itself.
        if ((banner != null) && (couponView != null)) {
            couponView.setCoupons(AdsActionRepository.getInstance().getUnusedAdsActionsFor(AdsManager.getInstance().findAdById(banner.campaignId)));
        }
    }

    @Override
    public final void onViewTextChosen(View v, String viewText) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("couponId", viewText);
        openActivityNode(".hotels.HotelInfoCouponActivationActivity", args);
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // Applies the back-navigation transition after the default back handling.
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Detaching the programmatically added description view when the activity is destroyed.
        if ((webContainer != null) && (descriptionView != null)) {
            webContainer.removeAllViews();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        HorizontalScrollView scrollView = findViewById(R.id.iconsHorScrollView);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!scrolling) {
                    if ((v.getTag() != null) && (v.getTag().equals("ipla"))) {
                        scrollAnimator = ObjectAnimator.ofInt(scrollView, "scrollX", -3000);
                        scrollAnimator.setDuration(3000);
                        scrollAnimator.start();
                    } else if ((v.getTag() != null) && (v.getTag().equals("ipra"))) {
                        try {
                            // If the strip has no child, getWidth throws, and a fixed target of
                            // 3000 is used instead.
                            scrollAnimator = ObjectAnimator.ofInt(scrollView, "scrollX", scrollView.getChildAt(0).getWidth() + 3000);
                        } catch (Exception ex) {
                            scrollAnimator = ObjectAnimator.ofInt(scrollView, "scrollX", 3000);
                        }
                        scrollAnimator.setDuration(3000);
                        scrollAnimator.start();
                    }
                    // This is set even for untagged views, so no animation starts until the next
                    // ACTION_UP resets it.
                    scrolling = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releasing the press stops the strip at its current position and makes the next
                // press able to start again.
                if (scrollAnimator != null) {
                    scrollAnimator.cancel();
                    scrollAnimator = null;
                }
                v.invalidate();
                scrolling = false;
                break;
        }
        return true;
    }
}
