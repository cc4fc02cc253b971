/*
 * Shows one point of interest on a hotel-style detail screen: title, short and long descriptions,
 * image and video strip, board text, contact details, attachments, a favorite toggle and audio or
 * text-to-speech playback. onCreate resolves the PoiItem from the "poiId" extra, builds a PoiPanel
 * around the poi_layout views and fills it through PoiPanel.bindPoi. onConfigurationChanged calls
 * bindPoi again, and onResume refreshes the contact and attachment views. The PoiPanel constructor
 * registers listeners with RouteController and PoiPlayer, and onDestroy removes them before
 * dropping the panel. The boolean touchActive is shared by the touch handlers, the lifecycle
 * callbacks and scrollIconsPanel, and decides whether the image strip keeps scrolling on its own.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.DispatchRunnable;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.components.AudioPlayerView;
import com.cyrotia.audioguide.ui.components.ScrollableScrollView;
import com.cyrotia.audioguide.ui.components.TTSPlayerView;
import com.cyrotia.audioguide.ui.components.hotels.DetailsView;
import com.cyrotia.audioguide.ui.components.hotels.InfoView;
import com.cyrotia.audioguide.ui.components.hotels.LoadPartnerButtonView;
import com.cyrotia.audioguide.ui.components.hotels.PdfAttachmentsView;
import com.cyrotia.model.VideoFile;
import com.cyrotia.mtg.model.misc.NamedList;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.contact.Contact;
import app.poi.PoiItem;
import app.callbacks.IconProvider;
import app.callbacks.MapShowListener;
import app.state.AppState;
import app.settings.AppPreferences;
import app.ui.support.LinkClickMethod;
import app.player.PlayerController;
import app.player.RouteController;
import player.PoiPlayer;
import tasks.ActivityUpdateRunnable;
import events2.Callback;
import events2.CancelledResult;
import events2.ErrorResult;
import events2.Event3;
import events2.TextResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HotelInfoPOIActivity extends AGActionBarActivity implements View.OnTouchListener, MapShowListener, IconProvider {
    /**
     * Set to zero in the static block below; openMap passes a literal 0 as "key_route_id" and does
     * not read this constant.
     */
    public static final int DEFAULT_ROUTE_ID;
    /**
     * Set by any arrow touch, any touch on the image strip and by onPause, and cleared only in
     * onResume. While it is true, scrollIconsPanel returns before posting its next step, so the
     * automatic strip scrolling stops.
     */
    public boolean touchActive = false;
    public String poiId3;
    /**
     * Index of the image child that scrollIconsPanel scrolls to next. A value of zero also selects
     * the short 300 ms delay and the 200 ms animation.
     */
    public int scrollStep = 0;
    public LinearLayout iconsPanel;
    public String activityTitle = "";
    /**
     * Shared by scrollIconsPanel and the arrow touch handler; ACTION_UP cancels whichever
     * animation is stored here.
     */
    public ObjectAnimator scrollAnimator;
    public ImageView playButton;
    public TextView headerText;
    /**
     * Read in onPause to decide whether to dispatch a TextResult; onRestart sets it to false.
     */
    public boolean restarted;
    public PoiPanel panel;
    public boolean iconsHidden;
    public PoiItem poi;
    /**
     * Width of one icon slot including its side margins, computed in onCreate from the slider
     * image height.
     */
    public int iconPanelWidth;
    /**
     * Set on the first ACTION_DOWN of an arrow, so that a held arrow starts only one scroll
     * animation until ACTION_UP clears it.
     */
    public boolean arrowPressed;

    static {
        DEFAULT_ROUTE_ID = 0;
    }

    public HotelInfoPOIActivity() {
    }

    @Override
    public void showOnMap(View view) {
        panel.openMap();
    }

    /**
     * A null view is ignored. Otherwise mapOpened is reset and alphaAnimation is played on the
     * tapped view before the map opens; openMap can still refuse to open when offline.
     */
    public void showOnMapOrAnimation(View view) {
        if (view == null) {
            return;
        }
        mapOpened = false;

        view.startAnimation(alphaAnimation);
        panel.openMap();
    }

    public void toggleFavorite(View view) {
        panel.toggleFavorite();
    }

    /**
     * Scrolls the image strip one child at a time and reschedules itself through a
     * DispatchRunnable. Example with three children: steps 0, 1 and 2 animate to each child's left
     * edge, then step 3 finds scrollStep >= 3, animates back to 0 and sets the step back to 0, and
     * the increment leaves it at 1.
     */
    public final void scrollIconsPanel() {

        Handler handler1 = new Handler(Looper.getMainLooper());
        // This check comes before the next post, so once a touch sets touchActive the rescheduling
        // chain ends until something calls this method again.
        if (touchActive) {
            return;
        }
        // The next run is posted before the null checks below, so the chain keeps going even while
        // the panel or its views are missing.
        final DispatchRunnable d = new DispatchRunnable(this, 3);
        handler1.postDelayed(d, scrollStep == 0 ? 300 : 7000);
        if (panel == null) {
            return;
        }
        HorizontalScrollView scroll = panel.imagesScroll;
        if (scroll == null) return;
        // This local variable hides the panel field, which is why the field is reached as
        // this.panel.
        ViewGroup panel = this.panel.imagesList;
        if (panel == null) return;
        int childCount = panel.getChildCount();
        if (scrollStep >= childCount) {
            scrollAnimator = ObjectAnimator.ofInt(scroll, "scrollX", 0);
            scrollStep = 0;
        } else {
            // Scrolls so that the left edge of the current child lines up with the left edge of
            // the strip.
            scrollAnimator = ObjectAnimator.ofInt(scroll, "scrollX", panel.getChildAt(scrollStep).getLeft());
        }
        // The jump back to the start and the first step take 200 ms; every other step glides over
        // 5 s and is followed by a 7 s delay.
        scrollAnimator.setDuration(scrollStep == 0 ? 200 : 5000);
        scrollAnimator.start();
        ++scrollStep;
    }

    /**
     * Returns null when there is no activityBackground view or isEnabled is false. Otherwise it
     * tries, in order, the tablet logo, then a destination image, then a fixed ColorDrawable, so a
     * caller with an enabled background always gets a non-null drawable.
     */
    @Override
    public final Drawable getIcon() {

        Drawable drawable = null;
        ImageView imageView = (ImageView) findViewById(R.id.activityBackground);
        if (imageView != null && isEnabled) {
            imageView.setAlpha(1f);

            Drawable bitmapDrawable = loadTabletLogo();
            if (bitmapDrawable != null) return bitmapDrawable;

            String name;
            // The destination's first logo entry wins. The stored preference image is used only
            // when the destination or its logo array is absent; an empty logo array gives no name
            // at all.
            if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getLogo() != null) {
                String[] images = AppData.getInstance().getDestination().getLogo();
                if (images != null && images.length > 0) {
                    name = images[0];
                } else {
                    name = null;
                }
            } else {
                name = AppPreferences.instance.getDestinationImage();
            }
            // The literal text "null" is rejected as well as null and empty, so a stored
            // placeholder never becomes a lookup.
            if (name != null && !name.isEmpty() && !name.equals("null")) {
                // Every "mobile" substring in the name becomes "tablet", so the lookup targets the
                // tablet image for the same entry.
                name = name.replace("mobile", "tablet");
                drawable = AppData.getInstance().getBackgroundImageByName(name, null, null, true, true, true, false);
            }
            if (drawable != null) {
                bitmapDrawable = drawable;
            }

            if (bitmapDrawable != null) {
                return bitmapDrawable;
            }

            return new ColorDrawable(0xBB606060);
        }
        return null;
    }

    /**
     * Reads "poiId", "activityTitle" and "my_points_key" from the intent. It finds the POI in
     * AppData or, failing that, in the search databases, then builds and binds the PoiPanel and
     * sets up the service list fragment, the icon strip and the play button. With no extras it
     * returns after setContentView, leaving poi and panel null.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_poi);

        CardView cardView = (CardView) findViewById(R.id.buttonShowOnMapCV);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        poiId3 = extras.getString("poiId");
        activityTitle = extras.getString("activityTitle");
        boolean myPoints = extras.getBoolean("my_points_key");
        currentPoiId = poiId3;

        // The in-memory lookup comes first. The search database is queried only when it misses,
        // and only the first matching row is wrapped in a PoiItem.
        poi = AppData.getInstance().getPoiById(poiId3);
        if (poi == null) {
            // try to load from search
            ArrayList<Poi> pois = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(poiId3));
            if (!pois.isEmpty()) {
                poi = new PoiItem(pois.get(0));
            }
        }

        if (cardView != null && poi != null && !poi.isShowOnMap()) {
            cardView.setVisibility(View.GONE);
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.poi_layout);
        panel = new PoiPanel(this, layout, poiId3, poi);
        playButton = (ImageView) findViewById(R.id.audioPlay);
        headerText = (TextView) findViewById(R.id.textHeader);
        isPaused = true;
        // The play button stays visible only for POIs whose view type is audio, and never for the
        // "ar" destination language.
        isDownloading = poi.getViewType() != null && poi.getViewType().equals(PoiViewType.audio);
        if (AppPreferences.instance.getDestinationLanguage().equals("ar")) {
            isDownloading = false;
        }
        if (playButton != null && !isDownloading) {
            playButton.setVisibility(View.GONE);
        }
        isRecording = AppData.getInstance().isShowPlay();

        if (savedInstanceState == null) {
            File cacheFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            // The service list is disabled only when there is neither a non-empty
            // servicesCache.json file nor a usable connection. Either one is enough to create the
            // fragment.
            if ((!cacheFile.exists() || (cacheFile.exists() && (cacheFile.length() == 0))) && !AppState.isConnectionUsable()) {
                isCallEnabled = false;
            } else {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                // The fragment is retained across recreation, so its activity field has to be
                // rebound in the else branch below.
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = cacheFile;
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.serviceListContainer, serviceListFragment, "777");
                fragmentTransaction.commit();
            }
        } else {
            try {
                // On recreation the retained fragment is looked up by the same tag used when it
                // was added; any exception is swallowed and leaves serviceListFragment as returned
                // or null.
                serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                if (serviceListFragment != null) {
                    serviceListFragment.activity = this;
                }
            } catch (Exception e) {
            }
        }

        parentActivity = this;

        setupToolbar(activityTitle);
        SlidingUpPanelLayout.PanelState panelState = SlidingUpPanelLayout.PanelState.ANCHORED;

        PoiPanel.bindPoi(panel, poi);

        Map<String, String> viewMode = AppPreferences.instance.getJsonMap("citiesViewMode");
        // The icons are hidden only when offline and the view mode stored for the current
        // destination is missing or "online"; any other stored mode keeps them while offline.
        iconsHidden = !AppState.isConnectionUsable() &&
                (viewMode.get(AppPreferences.instance.getDestinationId()) == null ||
                        viewMode.get(AppPreferences.instance.getDestinationId()).equals("online"));

        RelativeLayout iconsWrapper = (RelativeLayout) findViewById(R.id.iconsLLPanelWrapper);
        if (!iconsHidden) {

            iconsWrapper.setVisibility(View.VISIBLE);

            iconsPanel = (LinearLayout) findViewById(R.id.iconsLLPanel);
            iconsPanel.removeAllViews();

            LinearLayout.LayoutParams layoutParams;
            int margin;
            // Mode 0 uses icons one third of the slider image height. Example: a slider height of
            // 240 px gives size 80, margin 10 on each side and iconPanelWidth 80 + 20 = 100.
            if (bottomBarLayoutMode == 0) {
                float bitmapSize = AGApplication.instance.getResources().getDimension(R.dimen.slider_image_height);
                int size = (int) (bitmapSize / 3f);
                margin = size / 8;
                layoutParams = new LinearLayout.LayoutParams(size, size);
                layoutParams.leftMargin = margin;
                layoutParams.rightMargin = margin;
                iconPanelWidth = size + 2 * margin;
            } else {
                // Other modes use half the slider height. Example: a slider height of 240 px gives
                // size 120, margin 20 split as 10 per side, and iconPanelWidth 120 + 20 = 140.
                float bitmapSize = AGApplication.instance.getResources().getDimension(R.dimen.slider_image_height);
                int size = (int) (bitmapSize / 2f);
                margin = size / 6;
                layoutParams = new LinearLayout.LayoutParams(size, size);
                layoutParams.leftMargin = layoutParams.rightMargin = margin / 2;
                iconPanelWidth = size + margin;
            }

            iconsWrapper = (RelativeLayout) findViewById(R.id.iconsLLPanelWrapper);
            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The top gap above the icon wrapper is twice the computed margin, so it scales with
            // the icon size chosen above.
            params.topMargin = 2 * margin;
            iconsWrapper.setLayoutParams(params);

            // Each returned element is cast to View and added in list order with the shared layout
            // params.
            List imageLabels = loadTagImages(poi, layoutParams);

            for (int i = 0; i < imageLabels.size(); i++) {
                View imageLabel = (View) imageLabels.get(i);
                iconsPanel.addView(imageLabel);
            }

            updateArrowVisibility();

            final ImageView leftArrow = (ImageView) findViewById(R.id.iconsLLPanelLeftArrow);
            final ImageView rightArrow = (ImageView) findViewById(R.id.iconsLLPanelRightArrow);

            // Both arrows share this activity's onTouch, which tells them apart by their view
            // tags.
            leftArrow.setOnTouchListener(this);
            rightArrow.setOnTouchListener(this);
        } else {
            iconsWrapper.setVisibility(View.GONE);
        }
        adjustMapButton();

        updatePlayButton2();
    }

    /**
     * Undoes what the PoiPanel constructor registered: each event type is removed with the same
     * listener it was added with, and the playback listener is taken off PoiPlayer. It then
     * releases the player views and images and drops the panel.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (iconsPanel != null) {
            iconsPanel.removeAllViews();
        }
        if (panel != null) {
            RouteController.getInstance().removeListener(CancelledResult.class,
                    panel.ttsStartListener);
            RouteController.getInstance().removeListener(ErrorResult.class,
                    panel.audioStartListener);
            PoiPlayer.instance.getStateListeners().remove(panel.playbackListener);
            panel.audioPlayer.unregisterListeners();
            panel.ttsPlayer.unregisterListeners();
            panel.clearImages();
            panel = null;
        }
        // Playback is stopped even when the panel was never built.
        PoiPlayer.instance.stopAll();
        if (poiId3 != null) {
            // Records this screen as the last page, prefixed with "poi:".
            AppPreferences.instance.setLastPageId("poi:" + poiId3);
        }
    }

    /**
     * Dispatches a TextResult only when audio is playing, restarted is false and the screen is on.
     * Setting touchActive afterwards halts the automatic strip scrolling while the activity is
     * paused.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (PoiPlayer.instance.isPlaying() && !restarted &&
                AppState.instance.isScreenOn()) {
            RouteController.getInstance().dispatchEvent(new TextResult());
        }
        touchActive = true;
    }

    /**
     * Refreshes contact and attachment views each time the activity returns, then clears
     * touchActive and posts an ActivityUpdateRunnable to the main thread. It dereferences panel
     * and poi, which onCreate only sets when extras are present.
     */
    @Override
    public final void onResume() {
        super.onResume();
        panel.showContact(poi.getContact());
        panel.showAttachments(poi.poi.getAttachments());
        touchActive = false;

        new Handler(Looper.getMainLooper()).post(new ActivityUpdateRunnable(this, 4));
    }

    /**
     * While the service list fragment's view is visible, back hides the list instead of leaving
     * the screen; otherwise the activity finishes with the reverse slide transition.
     */
    @Override
    public final void onBackPressed() {
        FrameLayout serviceListContainer = (FrameLayout) findViewById(R.id.serviceListContainer);
        if (serviceListFragment != null && serviceListFragment.getView() != null && serviceListFragment.getView().getVisibility() == View.VISIBLE && serviceListContainer != null) {
            hideServiceList();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
        }
    }

    /**
     * Rebinds the POI so sizes that depend on orientation are recomputed, dismisses any open
     * progress popup and refreshes the arrows and the play icon.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupToolbar(null);
        if (poi != null) {
            SlidingUpPanelLayout.PanelState panelState = SlidingUpPanelLayout.PanelState.ANCHORED;
            PoiPanel.bindPoi(panel, poi);
        }
        if (progressDialog != null) {
            progressDialog.popupWindow.dismiss();
        }

        updateArrowVisibility();

        updatePlayButton2();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * Called only when a stopped activity becomes visible again, and it sets restarted back to
     * false before onStart and onResume run.
     */
    @Override
    public final void onRestart() {
        super.onRestart();
        restarted = false;
    }

    /**
     * Handles presses on the strip arrows by animating the icon scroll view's scrollX for 3 s
     * toward one end. ACTION_UP cancels the animation, so the scroll stops where the finger lifts.
     * Every event is consumed, and touchActive is set on each one, which ends the automatic
     * scrolling.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.iconsHorScrollView);
        touchActive = true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!arrowPressed) {
                    // The left arrow targets -3000. HorizontalScrollView clamps scrollX at zero,
                    // so this runs to the start at a fixed pace.
                    if (v.getTag().equals("ipla")) {
                        scrollAnimator = ObjectAnimator.ofInt(hsv, "scrollX", -3000);
                        scrollAnimator.setDuration(3000);
                        scrollAnimator.start();
                    } else if (v.getTag().equals("ipra")) {
                        try {
                            View childAt = hsv.getChildAt(0);
                            // The right target goes 3000 past the content width so the animation
                            // reaches the clamped end before it finishes.
                            scrollAnimator = ObjectAnimator.ofInt(hsv, "scrollX", childAt.getWidth() + 3000);
                        } catch (Exception e) {
                            // If reading the first child fails, the animation falls back to a
                            // fixed target of 3000.
                            scrollAnimator = ObjectAnimator.ofInt(hsv, "scrollX", +3000);
                        }
                        scrollAnimator.setDuration(3000);
                        scrollAnimator.start();
                    }
                    arrowPressed = true;
                }

                return true;

            case MotionEvent.ACTION_UP:
                if (scrollAnimator != null) {
                    scrollAnimator.cancel();
                    scrollAnimator = null;
                }
                v.invalidate();
                arrowPressed = false;
                return true;
        }
        return true;
    }

    /**
     * play1 and play2 both start playback through the panel, so two layout buttons can share the
     * same action.
     */
    public void play1(View view) {
        panel.playAudio();
    }

    public void play2(View view) {
        panel.playAudio();
    }

    /* update visibility of arrow button
     *  according screen width and icons panel width
     */
    public final int updateArrowVisibility() {
        // Available width is the screen width minus 40 dp. Example: 1080 px at density 3 gives
        // 1080 - 120 = 960, which is also the return value.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels - (int) (40 * displayMetrics.density);

        ImageView leftArrow = (ImageView) findViewById(R.id.iconsLLPanelLeftArrow);
        ImageView rightArrow = (ImageView) findViewById(R.id.iconsLLPanelRightArrow);

        int iconsPanelWidth = 0 * iconPanelWidth;
        // Both arrows are hidden when the available width is greater than the computed icon panel
        // width, and both are shown otherwise.
        if (screenWidth > iconsPanelWidth) {
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        }
        return screenWidth;
    }

    /**
     * Syncs the header play button with PoiPlayer: a pause icon while playing, a play icon in any
     * other state.
     */
    public final void updatePlayButton2() {
        if (PoiPlayer.instance.isPlaying()) {
            playButton.setImageResource(R.drawable.ic_pause_24px_wrapper);
        } else {
            playButton.setImageResource(R.drawable.ic_play_arrow_24px_wrapper);
        }
    }

    /**
     * Holds the views of the POI layout and the player listeners for a single POI. It is an inner
     * class, so it reads and writes the activity's fields such as touchActive, playButton and
     * progressDialog.
     */
    public final class PoiPanel {
        public final HotelInfoPOIActivity activity = HotelInfoPOIActivity.this;
        public LinearLayout container;
        public TextView shortDescription;
        public TextView longDescription;
        public ScrollableScrollView descriptionScroll;
        public InfoView infoView;
        public DetailsView detailsView;
        public LoadPartnerButtonView loadPartnerView;
        public PdfAttachmentsView pdfView;
        public HorizontalScrollView imagesScroll;
        public LinearLayout imagesList;
        public AudioPlayerView audioPlayer;
        public TTSPlayerView ttsPlayer;
        public LayoutInflater inflater;
        public PoiItem poi;
        public LinearLayout audioPanel;
        public ImageButton toggleTtsButton;
        public String poiId;
        public boolean imagesHidden;
        public ImageButton favoriteButton;

        /**
         * Looks up the layout views, chooses between the audio and TTS players, and registers
         * three listeners that onDestroy must remove. It also decides whether images are shown and
         * makes both descriptions selectable. The poi argument must be non-null, since its audio
         * files are read here.
         */
        public PoiPanel(FragmentActivity activity,
                        LinearLayout container, String poiId, PoiItem poi) {
            this.container = container;
            this.inflater = LayoutInflater.from(activity);
            this.poiId = poiId;
            this.poi = poi;

            favoriteButton = container.findViewById(R.id.favoriteButton);
            // Favorites marked as user favorites have no toggle. The star icon still reflects the
            // current favorite state.
            if (FavoritesHelper.isUserFavorite(this.poiId)) {
                favoriteButton.setVisibility(View.GONE);
            }
            favoriteButton.setImageResource(FavoritesHelper.isFavorite(this.poiId) ? R.drawable.ic_star_24px_wrapper : R.drawable.ic_star_border_24px_wrapper);

            shortDescription = (TextView) container.findViewById(R.id.htmlDescription);
            // LinkClickMethod keeps its context statically, so each binding points it at this
            // activity before the movement method is attached.
            LinkClickMethod.context = HotelInfoPOIActivity.this;
            shortDescription.setMovementMethod(LinkClickMethod.instance);
            Linkify.addLinks(shortDescription, Linkify.WEB_URLS);
            longDescription = (TextView) container.findViewById(R.id.htmlLongDescription);
            imagesScroll = (HorizontalScrollView) container.findViewById(R.id.imageslScrollView);
            imagesList = (LinearLayout) container.findViewById(R.id.imagesList);
            shortDescription.setBackgroundColor(Color.TRANSPARENT);
            longDescription.setBackgroundColor(Color.TRANSPARENT);
            descriptionScroll = (ScrollableScrollView) container.findViewById(R.id.descriptionScrollView);
            detailsView = (DetailsView) container.findViewById(R.id.details);
            // The partner and attachment views are searched in the whole activity layout, not only
            // inside container.
            loadPartnerView = (LoadPartnerButtonView) findViewById(R.id.loadPartner);
            pdfView = (PdfAttachmentsView) findViewById(R.id.pdfView);
            infoView = (InfoView) container.findViewById(R.id.info);
            audioPanel = (LinearLayout) container.findViewById(R.id.audioPanel);
            audioPlayer = (AudioPlayerView) container.findViewById(R.id.audioPlayer);
            ttsPlayer = (TTSPlayerView) container.findViewById(R.id.ttsPlayer);
            toggleTtsButton = (ImageButton) container.findViewById(R.id.toggleTts);
            // Tapping the toggle clears the player queue when the audio player is shown and skips
            // the current item when the TTS player is shown.
            toggleTtsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (audioPlayer.isShown()) {
                        PlayerController.instance.clearQueue();
                    } else if (ttsPlayer.isShown()) {
                        PlayerController.instance.skipCurrent();
                    }
                }
            });

            // Returns false so the scroll view still handles the gesture; the touch only marks
            // touchActive to stop automatic scrolling.
            imagesScroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    touchActive = true;
                    return false;
                }
            });

            // These registrations stay active until onDestroy removes them with the same event
            // types.
            RouteController.getInstance().addListener(ErrorResult.class, audioStartListener);
            RouteController.getInstance().addListener(CancelledResult.class, ttsStartListener);
            PoiPlayer.instance.getStateListeners().add(this.playbackListener);

            Map<String, String> viewMode = AppPreferences.instance.getJsonMap("citiesViewMode");
            // Uses the same offline rule as iconsHidden in onCreate: images are hidden only when
            // offline and the destination's view mode is missing or "online".
            this.imagesHidden = !AppState.isConnectionUsable() &&
                    (viewMode.get(AppPreferences.instance.getDestinationId()) == null ||
                            viewMode.get(AppPreferences.instance.getDestinationId()).equals("online"));
            if (imagesHidden) {
                imagesScroll.setVisibility(View.GONE);
            } else {
                imagesScroll.setVisibility(View.VISIBLE);
            }
            // The audio panel is only made visible here, never hidden, so an idle player keeps
            // whatever visibility the layout sets.
            if (PoiPlayer.instance.isPlaying()) {
                audioPanel.setVisibility(View.VISIBLE);
            }

            View hiddenPlayer = null;
            View visiblePlayer = null;
            // A POI with at least one audio file gets the audio player; otherwise the TTS player
            // is shown. The toggle button is hidden in both branches.
            if (poi.getAudioFiles() != null && poi.getAudioFiles().size() != 0) {
                visiblePlayer = this.audioPlayer;
                hiddenPlayer = this.ttsPlayer;
                toggleTtsButton.setVisibility(View.GONE);
                toggleTtsButton.setImageResource(R.drawable.ic_human);
            } else {
                hiddenPlayer = this.audioPlayer;
                visiblePlayer = this.ttsPlayer;
                toggleTtsButton.setVisibility(View.GONE);
            }
            visiblePlayer.setVisibility(View.VISIBLE);
            hiddenPlayer.setVisibility(View.GONE);
            shortDescription.setTextIsSelectable(true);
            shortDescription.setFocusable(true);
            shortDescription.setLongClickable(true);


            longDescription.setTextIsSelectable(true);
            longDescription.setFocusable(true);
            longDescription.setLongClickable(true);
        }

        /**
         * Fills the panel from a PoiItem: header, short and long descriptions, contact,
         * attachments, the image and video strip and the board text, each sized by
         * bottomBarLayoutMode. It clears existing strip items first, so calling it again, as
         * onConfigurationChanged does, replaces content rather than appending.
         */
        public static void bindPoi(PoiPanel panel, PoiItem poi) {
            // The displayMetrics field is refreshed on every bind, so later density and width math
            // uses the current configuration.
            displayMetrics = panel.outer().getResources().getDisplayMetrics();
            panel.outer().durationView.setText(panel.outer().activityTitle);
            // Header padding of 12 dp is the default for mode 0. Example: at density 2 it is 24 px
            // on the left, top and bottom, with no right padding.
            int padding = (int) (12 * displayMetrics.density);
            panel.outer().headerText.setPadding(padding, padding, 0, padding);
            int textSize = 22;
            // Mode 2 uses 26 sp text and mode 1 uses 24 sp, each with its own asymmetric padding;
            // any other mode keeps 22 sp.
            if (bottomBarLayoutMode == 2) {
                textSize = 26;
                panel.outer().headerText.setPadding((int) (22 * displayMetrics.density),
                        (int) (22 * displayMetrics.density),
                        (int) (8 * displayMetrics.density),
                        (int) (26 * displayMetrics.density));
            } else if (bottomBarLayoutMode == 1) {
                textSize = 24;
                panel.outer().headerText.setPadding((int) (14 * displayMetrics.density),
                        (int) (14 * displayMetrics.density),
                        (int) (6 * displayMetrics.density),
                        (int) (14 * displayMetrics.density));
            }
            panel.outer().headerText.setTextSize(textSize);

            panel.outer().headerText.setText(poi.getTitle());
            panel.outer().adjustTitleSize();

            CharSequence description = poi.getBodyText();
            // An empty short description is hidden and cleared, so stale text from an earlier bind
            // never shows.
            if (description == null || description.toString().isEmpty()) {
                panel.shortDescription.setVisibility(View.GONE);
                panel.shortDescription.setText("");
            } else {
                // Only modes 1 and 2 override the short description's text size and padding; mode
                // 0 keeps the layout defaults.
                if (bottomBarLayoutMode == 2) {
                    textSize = 22;
                    panel.shortDescription.setTextSize(textSize);
                    int paddingLeft = (int) (24 * displayMetrics.density);
                    int paddingTop = (int) (20 * displayMetrics.density);
                    panel.shortDescription.setPadding(paddingLeft, paddingTop, paddingLeft, 0);
                } else if (bottomBarLayoutMode == 1) {
                    textSize = 20;
                    panel.shortDescription.setTextSize(textSize);
                    int paddingLeft = (int) (20 * displayMetrics.density);
                    panel.shortDescription.setPadding(paddingLeft, paddingLeft, paddingLeft, 0);
                }

                panel.shortDescription.setVisibility(View.VISIBLE);
                panel.shortDescription.setLinksClickable(true);
                LinkClickMethod.context = panel.outer();
                panel.shortDescription.setMovementMethod(LinkClickMethod.instance);
                panel.shortDescription.setText(description);
                panel.shortDescription.setTextColor(Color.WHITE);
                panel.shortDescription.setLinkTextColor(panel.outer().getResources().getColor(R.color.color_blue_true));
            }
            // The long description comes from the raw model as HTML and is rendered as Spanned
            // text.
            String longDescriptionHtml = poi.poi.getBodyLong();
            CharSequence longDescription = "";
            if (longDescriptionHtml != null) {
                // trim trailing lines
                longDescription = PoiItem.trimTrailing(Html.fromHtml(longDescriptionHtml));
            }
            if (longDescription == null || longDescription.toString().isEmpty()) {
                panel.longDescription.setVisibility(View.GONE);
                panel.longDescription.setText("");
            } else {
                if (bottomBarLayoutMode == 2) {
                    panel.longDescription.setTextSize(22);
                } else if (bottomBarLayoutMode == 1) {
                    panel.longDescription.setTextSize(20);
                }
                panel.longDescription.setVisibility(View.VISIBLE);
                panel.longDescription.setLinksClickable(true);
                LinkClickMethod.context = panel.outer();
                panel.longDescription.setMovementMethod(LinkClickMethod.instance);
                panel.longDescription.setText(longDescription);
                panel.longDescription.setTextColor(Color.WHITE);
                panel.longDescription.setLinkTextColor(panel.outer().getResources().getColor(R.color.color_blue_true));
            }

            panel.showContact(poi.getContact());
            panel.showAttachments(poi.poi.getAttachments());


            List<Drawable[]> images = new ArrayList<>();
            List<String> imageBodyList = new ArrayList<>();
            List<Drawable> drawables = new LinkedList<>();

            // With images hidden, the lists stay empty, so the strip loops below add nothing.
            if (!panel.imagesHidden) {
                images = AppData.getInstance().getImages(poi, AppData.ImageFilter.MOBILE, Integer.MAX_VALUE);
                imageBodyList = AppData.getInstance().getImageInfos(poi);
                for (VideoFile videoFile : poi.getVideoFiles()) {
                    Drawable thumbnail = AppData.getInstance().getVideoThumbnail(videoFile.getThumbnail());
                    drawables.add(thumbnail);
                }
            }

            PoiImageSlideShowClickListener slideShowListener = new PoiImageSlideShowClickListener(panel, poi);
            panel.clearImages();
            panel.imagesScroll.scrollTo(0, 0);
            int id = 0;
            // Each image is paired with imageBodyList by the same running index, so the info list
            // must have an entry for every image.
            if (images != null) {
                for (Drawable[] imageElement : images) {
                    View imageView = panel.inflater.inflate(R.layout.poi_image_list_item, null);
                    TextView information = (TextView) imageView.findViewById(R.id.information);
                    String imageInfo = imageBodyList.get(id);
                    // The info label becomes visible only when this image has info text; its click
                    // opens that text through PoiLinkClickListener.
                    if (information != null && imageInfo != null) {
                        information.setVisibility(View.VISIBLE);
                        information.setOnClickListener(new PoiLinkClickListener(panel, imageInfo));
                    }

                    ImageView image = (ImageView) imageView.findViewById(R.id.picture);
                    // A lone image with no videos, in mode 0 and portrait, is stretched to the
                    // full screen width and center-cropped. Any other combination keeps the item
                    // layout's own sizes.
                    if (bottomBarLayoutMode == 0
                            && images.size() == 1 && drawables.isEmpty()) {

                        Configuration currentConfiguration = panel.outer().getResources().getConfiguration();
                        if (currentConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    displayMetrics.widthPixels,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            panel.imagesScroll.setLayoutParams(params);
                            FrameLayout.LayoutParams flparams = new FrameLayout.LayoutParams(
                                    displayMetrics.widthPixels,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            panel.imagesList.setLayoutParams(flparams);
                            params = new LinearLayout.LayoutParams(
                                    displayMetrics.widthPixels,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            FrameLayout frameLayout = (FrameLayout) imageView.findViewById(R.id.pictureFL);
                            frameLayout.setPadding(0, 0, 0, 0);
                            frameLayout.setLayoutParams(params);
                            flparams = new FrameLayout.LayoutParams(
                                    displayMetrics.widthPixels,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            image.setLayoutParams(flparams);
                        }
                    }

                    // Each image element holds variants indexed by ImageFilter ordinal; the MOBILE
                    // variant is displayed.
                    Drawable drawable = imageElement[AppData.ImageFilter.MOBILE.ordinal()];
                    image.setImageDrawable(drawable);
                    // View.setForeground is only called from API 23 (M) upward, so older devices
                    // show no ripple.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        image.setClickable(true);
                        image.setFocusable(true);
                        image.setForeground(panel.outer().getResources().getDrawable(com.stfalcon.chatkit.R.drawable.ripple_effect_4, null));
                    }

                    // The tag and click listener carry the image's position in the strip so the
                    // click can open that image.
                    image.setTag(id);
                    image.setOnClickListener(new PoiImagesClickListener(panel, id));
                    ImageView iconVideo = (ImageView) imageView.findViewById(R.id.videoIcon);
                    iconVideo.setVisibility(View.GONE);
                    panel.imagesList.addView(imageView);
                    ++id;
                }
                images.clear();
            }


            // Video thumbnails continue the id sequence after the images. Example: three images
            // and two videos give image tags 0 to 2 and video tags 3 and 4, all sharing one
            // slideshow listener.
            for (Drawable drawable : drawables) {
                View imageView = panel.inflater.inflate(R.layout.poi_image_list_item, null);
                ImageView image = (ImageView) imageView.findViewById(R.id.picture);
                image.setImageDrawable(drawable);
                image.setTag(id);
                image.setOnClickListener(slideShowListener);
                ImageView iconVideo = (ImageView) imageView.findViewById(R.id.videoIcon);
                iconVideo.setVisibility(View.VISIBLE);
                panel.imagesList.addView(imageView);
                ++id;
            }
            drawables.clear();

            // A null or empty board hides the info view and clears its text.
            if (poi.getBoard() == null || poi.getBoard().isEmpty()) {
                panel.infoView.setVisibility(View.GONE);
                panel.infoView.setInfo("");
            } else {
                panel.infoView.setVisibility(View.VISIBLE);
                // The pattern looks for an opening tag followed later by a closing tag. Example:
                // "Open <b>daily</b>" matches and is rendered as HTML, while "Open daily" is set
                // as plain text.
                Pattern pattern = Pattern.compile("<\\s*.+[^>]*>(.*?)<\\s*/\\s*.+>");
                // "<br />" is normalized first, so both spellings count as line breaks in the
                // contains check.
                String board = poi.getBoard().replace("<br />", "<br/>");
                Matcher matcher = pattern.matcher(board);
                if (matcher.find() || board.contains("<br/>")) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        panel.infoView.setInfo(Html.fromHtml(board, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        panel.infoView.setInfo(Html.fromHtml(board));
                    }
                } else {
                    panel.infoView.setInfo(board);
                }
            }


            // The description scroll resets to the top so a rebind never opens partway down.
            panel.descriptionScroll.scrollTo(0, 0);

        }


        /**
         * Dispatches a TextResult carrying this POI's id, waits one second on the calling thread,
         * then sets the play and dialog icons from PoiPlayer's state. If the player is neither
         * playing, free nor paused, no icon is changed.
         */
        public final void playAudio() {
            RouteController.getInstance().dispatchEvent(new TextResult(poiId));
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            if (PoiPlayer.instance.isPlaying()) {
                if (progressDialog != null) {
                    progressDialog.setItemIcon(2, R.drawable.pause_128_grey);
                    progressDialog.adapter.notifyDataSetChanged(); // will update view
                    // Re-setting the same adapter makes the grid rebuild its cells so the changed
                    // icon at position 2 appears.
                    progressDialog.gridView.setAdapter(progressDialog.adapter);
                }
                playButton.setImageResource(R.drawable.ic_pause_24px_wrapper);
            } else if (PoiPlayer.instance.isFree() || PoiPlayer.instance.isPaused()) {
                if (progressDialog != null) {
                    progressDialog.setItemIcon(2, R.drawable.play_128_grey);
                    progressDialog.adapter.notifyDataSetChanged(); // will update view
                    progressDialog.gridView.setAdapter(progressDialog.adapter);
                }
                playButton.setImageResource(R.drawable.ic_play_arrow_24px_wrapper);
            }
        }

        /**
         * On an ErrorResult event it switches the panel to the audio player and shows the human
         * icon on the toggle.
         */
        public Callback audioStartListener = new Callback() {
            @Override
            public void onEvent(Event3 _event) {
                ErrorResult event = (ErrorResult) _event;
                ttsPlayer.setVisibility(View.GONE);
                audioPlayer.setVisibility(View.VISIBLE);
                toggleTtsButton.setImageResource(R.drawable.ic_human);
            }
        };

        /**
         * On a CancelledResult event it switches the panel to the TTS player and shows the robot
         * icon on the toggle.
         */
        public Callback ttsStartListener = new Callback() {
            @Override
            public void onEvent(Event3 _event) {
                CancelledResult event = (CancelledResult) _event;
                audioPlayer.setVisibility(View.GONE);
                ttsPlayer.setVisibility(View.VISIBLE);
                toggleTtsButton.setImageResource(R.drawable.ic_robot);
            }
        };

        /**
         * Reveals the audio panel once playback starts. It never hides the panel again when
         * playback stops.
         */
        public PoiPlayer.StateChangeListener playbackListener = new PoiPlayer.StateChangeListener() {
            @Override
            public void onStateChanged() {
                if (PoiPlayer.instance.isPlaying()) {
                    audioPanel.setVisibility(View.VISIBLE);
                }
            }
        };

        /**
         * Opens FastMapActivity for this POI with route id 0, adding "search_item" when isExpanded
         * is set. When offline and a destination id is stored, the map opens only if that
         * destination's view mode is "100"; otherwise a network toast is shown and nothing opens.
         */
        public final void openMap() {
            // checks
            if (!AppState.isConnectionUsable()) {
                String currentCityId = AppPreferences.instance.getDestinationIdOrNull();
                Map<String, String> viewMode = AppPreferences.instance.getJsonMap("citiesViewMode");
                // With no stored destination id, the offline check is skipped and the map opens
                // anyway.
                if (currentCityId != null && (viewMode.get(currentCityId) == null ||
                        !viewMode.get(currentCityId).equals("100"))) {
                    AGActionBarActivity.showToast(HotelInfoPOIActivity.this.getResources().
                            getString(R.string.network_unavailable));
                    return;
                }
            }

            Intent mapIntent = new Intent(HotelInfoPOIActivity.this, FastMapActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("key_route_id", 0);

            if (isExpanded) {
                bundle.putBoolean("search_item", true);
            }
            bundle.putString("poiId", poiId);
            mapIntent.putExtras(bundle);
            startActivity(mapIntent);
        }

        /**
         * Clears each picture's drawable and drawing cache before removing the items. Every strip
         * child must contain an R.id.picture view, or the cast and call fail.
         */
        public final void clearImages() {
            int count = imagesList.getChildCount();
            for (int i = 0; i < count; ++i) {
                ImageView image = (ImageView) imagesList.getChildAt(i).findViewById(R.id.picture);
                image.setImageDrawable(null);
                image.destroyDrawingCache();
            }
            imagesList.removeAllViews();
        }

        /**
         * Flips the favorite state by POI id, swaps the star icon to match, and shows a long toast
         * that combines the POI title with the added or removed text.
         */
        public void toggleFavorite() {
            if (FavoritesHelper.isFavorite(poi.getId())) {
                FavoritesHelper.removeFavorite(poi.getId());
                favoriteButton.setImageResource(R.drawable.ic_star_border_24px_wrapper);
                Toast.makeText(outer(), outer().poi.getTitle() + " " + outer().getString(R.string.favorites_toast_text_removed), Toast.LENGTH_LONG).show();
            } else {
                FavoritesHelper.addFavorite(poi.getId());
                favoriteButton.setImageResource(R.drawable.ic_star_24px_wrapper);
                Toast.makeText(outer(), outer().poi.getTitle() + " " + outer().getString(R.string.favorites_toast_text), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * A null or empty attachment list hides the view. Otherwise the attachments are passed on
         * together with the activity's POI id.
         */
        public final void showAttachments(List<NamedList> attachments) {
            if (attachments == null || attachments.isEmpty()) {
                pdfView.setVisibility(View.GONE);
            } else {
                pdfView.setVisibility(View.VISIBLE);
                pdfView.setAttachments(attachments, outer().poi.getId());
            }
        }

        /**
         * Handles a missing DetailsView or LoadPartnerButtonView; a null contact hides whichever
         * of them exists.
         */
        public final void showContact(Contact value) {
            if (value == null || detailsView == null) {
                if (detailsView != null) {
                    detailsView.setVisibility(View.GONE);
                }
            } else {
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setInfo(value);
            }
            if (value == null || loadPartnerView == null) {
                if (loadPartnerView != null) {
                    loadPartnerView.setVisibility(View.GONE);
                }
            } else {
                // With a contact present, only the partner view's info is set; its visibility is
                // left as it was.
                loadPartnerView.setInfo(value);
            }
        }

        /**
         * Gives the static bindPoi and the anonymous listeners a direct reference to the enclosing
         * activity.
         */
        private HotelInfoPOIActivity outer() {
            return HotelInfoPOIActivity.this;
        }
    }

}
