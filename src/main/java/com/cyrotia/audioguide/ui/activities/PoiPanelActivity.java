/*
 * Hosts a sliding-up details panel for one point of interest, plus a POI list, a navigation arrow
 * and a scrollable row of category icons. showPoi fills the panel from a PoiItem: texts, favourite
 * state, audio or TTS controls, images and video thumbnails, filter icons and board info. Buttons
 * in the panel send CodeMessageResult events through the RouteController singleton.
 * RouteController results switch between the audio and TTS players, and PoiPlayer state changes
 * refresh the play button. Back presses step the list and the panel down one level at a time. The
 * selected POI, button visibility, list visibility and arrow state are saved and then restored by
 * showing the POI again.
 */
package com.cyrotia.audioguide.ui.activities;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;


import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserCacheDb;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.components.ArrowPanel;
import com.cyrotia.audioguide.ui.components.AudioPlayerView;
import com.cyrotia.audioguide.ui.components.StatefulArrowView;
import com.cyrotia.audioguide.ui.components.TTSPlayerView;
import com.cyrotia.audioguide.ui.components.hotels.DetailsView;
import com.cyrotia.audioguide.ui.components.hotels.InfoView;
import com.cyrotia.model.VideoFile;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.HtmlInstructions;
import com.cyrotia.mtg.model.mobile.contact.Contact;

import app.callbacks.IconProvider;
import app.poi.PoiItem;
import app.hotels.filter.FilterItem;
import app.settings.AppPreferences;
import app.ads.AdsManager;
import app.player.PlayerController;
import app.playlist.PoiTrack;
import app.player.RouteController;
import app.state.AppState;
import app.location.LocationTracker;
import app.ui.support.LinkClickMethod;
import messages.MessageHelper;
import adapters.PoiListAdapter;
import player.PoiPlayer;
import events2.Callback;
import events2.CancelledResult;
import events2.CodeMessageResult;
import events2.DirectionsStepResult;
import events2.ErrorResult;
import events2.Event3;
import events2.RouteModeResult;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Activity that owns the list, the arrow panel and one PoiDetailsPanel, and acts as the touch
 * listener for the icon-row scroll arrows.
 */
public class PoiPanelActivity extends AGActionBarActivity implements View.OnTouchListener, IconProvider {
    /**
     * Moves tracker data into the user database and hides the list if it is shown with at least
     * one POI. It then takes the panel straight to HIDDEN and leaves through the base back
     * handling, so the steps in the onBackPressed override are skipped.
     */
    public void exitActivity() {
        UserCacheDb.getInstance(this).moveTrackerDataToUserDb();
        boolean isListViewShown = poiListView.getVisibility() == View.VISIBLE;
        // With poiCount at 0 the list is left as it is, even when it is visible.
        if ( isListViewShown && poiCount > 0){
            hidePoiList();
        }
        switch ( poiPanel.slidingPanel.getPanelState() ) {
            case HIDDEN :
                break;
            default:
                // There is no break here, so ANCHORED or EXPANDED is first set to COLLAPSED and
                // then falls into the COLLAPSED case, ending HIDDEN in a single call.
                poiPanel.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            case COLLAPSED :
                poiPanel.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                break;
        }
        // Calls the superclass back handling directly, not this class's override, so the activity
        // exits instead of stepping the panel down.
        super.onBackPressed();
        AppState.instance.networkFlag = true;
    }

    /**
     * Replaces the list contents with pois after AdsManager has marked ads in them. It records the
     * count that the back handlers check, so an empty list gives poiCount 0.
     */
    public final void updatePoiList(List<PoiItem> pois) {
        AdsManager.getInstance().updateMarkedAds(pois);
        poiCount = pois.size();
        supportInvalidateOptionsMenu();
        // The adapter is cleared before addAll so entries from the previous list do not stay in
        // front of the new ones.
        poiListAdapter.clear();
        poiListAdapter.addAll(pois);
        poiListAdapter.notifyDataSetChanged();
    }

    public final void hidePoiList() {
        poiListView.setVisibility(View.GONE);
    }

    /**
     * Inner class, so it reads and writes the activity's audioPanel, bottomBarLayoutMode,
     * displayMetrics and imageTapped, and uses getResources and findViewById. The sliding panel's
     * layout must be inflated before construction, because every view is looked up in the
     * constructor.
     */
    public final class PoiDetailsPanel {
        public androidx.fragment.app.FragmentActivity activity;
        public SlidingUpPanelLayout slidingPanel;
        public LayoutInflater inflater;

        public View expander;
        public LinearLayout imagesList;
        public TextView titleView;
        public TextView shortDescriptionView;
        public TextView longDescriptionView;
        public DetailsView detailsView;
        public HorizontalScrollView imagesScroll;
        public ScrollView descriptionScroll;
        public View dragView;
        public ImageButton prevButton;
        public ImageButton nextButton;
        public ImageButton ttsToggleButton;
        public ImageButton infoButton;
        public ImageButton playPauseButton;
        public AudioPlayerView audioPlayer;
        public ImageButton favoriteButton;
        /**
         * Number of icon views filled by the last addIconsRecursive walk. showPoi resets it to 0
         * before each walk, and it never goes past 30, the length of the array showPoi passes.
         */
        public int imageSlotCount = 0;
        /**
         * Pixel width of one icon including its margins. showPoi sets it and multiplies it by
         * imageSlotCount to decide whether the scroll arrows are needed.
         */
        public int imageSlotWidth;
        public LinearLayout iconsPanel;
        public InfoView infoView;
        public TTSPlayerView ttsPlayer;
        /**
         * Id of the POI last passed to showPoi. onSaveInstanceState stores it under "selectedPoi"
         * so onRestoreInstanceState can show that POI again.
         */
        public String selectedPoiId;

        public PoiDetailsPanel(androidx.fragment.app.FragmentActivity owner, SlidingUpPanelLayout sp) {
            activity = owner;
            slidingPanel = sp;
            inflater = LayoutInflater.from(owner);


            // The title view is found inside the header layout, not directly under the sliding
            // panel.
            titleView = (TextView) ((LinearLayout) slidingPanel.findViewById(R.id.header)).findViewById(R.id.textHeaderView);
            expander = slidingPanel.findViewById(R.id.expander);
            dragView = slidingPanel.findViewById(R.id.dragView);
            shortDescriptionView = (TextView) slidingPanel.findViewById(R.id.htmlDescription);
            longDescriptionView = (TextView) slidingPanel.findViewById(R.id.htmlLongDescription);
            detailsView = (DetailsView) slidingPanel.findViewById(R.id.details);
            imagesScroll = (HorizontalScrollView) slidingPanel.findViewById(R.id.imageslScrollView);
            imagesList = (LinearLayout) slidingPanel.findViewById(R.id.imagesList);
            prevButton = (ImageButton) slidingPanel.findViewById(R.id.prevPoi);
            prevButton.setImageResource(R.drawable.ic_prev_poi);
            playPauseButton = (ImageButton) slidingPanel.findViewById(R.id.audioPlay);
            // Starts with the pause icon. updatePlayButton below then sets the icon that matches
            // the player state when the player is playing, paused or free.
            playPauseButton.setImageResource(R.drawable.ic_pause_24px_wrapper);
            favoriteButton = (ImageButton) slidingPanel.findViewById(R.id.favoriteButton);
            iconsPanel = (LinearLayout) slidingPanel.findViewById(R.id.iconsLLPanel);
            nextButton = (ImageButton) slidingPanel.findViewById(R.id.nextPoi);
            nextButton.setImageResource(R.drawable.ic_next_poi);


            audioPlayer = (AudioPlayerView) slidingPanel.findViewById(R.id.audioPlayer);


            // Fully transparent backgrounds, so the panel's own background shows behind both
            // description texts.
            shortDescriptionView.setBackgroundColor(0x00000000);
            longDescriptionView.setBackgroundColor(0x00000000);
            // Assigns the activity's audioPanel field. updatePlayButton and showPoi both change
            // its visibility, so this has to happen before either of them runs.
            audioPanel = (LinearLayout) slidingPanel.findViewById(R.id.audioPanel);
            ttsToggleButton = (ImageButton) slidingPanel.findViewById(R.id.toggleTts);
            nextButton.setImageResource(R.drawable.ic_human);
            infoButton = (ImageButton) slidingPanel.findViewById(R.id.infoButton);
            infoButton.setImageResource(android.R.drawable.ic_dialog_info);
            infoView = slidingPanel.findViewById(R.id.info);
            descriptionScroll = (ScrollView) slidingPanel.findViewById(R.id.descriptionScrollView);
            ttsPlayer = (TTSPlayerView) slidingPanel.findViewById(R.id.ttsPlayer);
            slidingPanel.addPanelSlideListener(new SlideListener());

            // The toggle first shows the play icon. It then clears the controller queue when the
            // audio player is on screen, or skips the current item when the TTS player is.
            ttsToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_24px_wrapper);
                    if (audioPlayer.isShown()) {
                        PlayerController.instance.clearQueue();
                    } else if (ttsPlayer.isShown()) {
                        PlayerController.instance.skipCurrent();
                    }
                }
            });

            // The listener fields are declared further down, but Java runs instance field
            // initializers before the constructor body, so both are non-null here. ErrorResult
            // events bring back the audio player and CancelledResult events bring back the TTS
            // player.
            RouteController.getInstance().addListener(ErrorResult.class, humanModeListener);
            RouteController.getInstance().addListener(CancelledResult.class, robotModeListener);

            // Runs after audioPanel is assigned above, because a playing PoiPlayer makes it set
            // that panel's visibility.
            updatePlayButton();
            playPauseButton.setOnClickListener(new PlayPauseClickListener());
            PoiPlayer.instance.getStateListeners().add(playbackListener);

            // Second slide listener, which keeps the expander as tall as the part of dragView that
            // has slid out of view.
            slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                    // Once collapsed, the expander's height goes back to 0, so no blank space is
                    // left under the header.
                    if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED)
                        expander.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
                }

                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    // the expander takes up the part of the drag view that is scrolled out of sight
                    Rect r = new Rect();
                    dragView.getLocalVisibleRect(r);
                    // Full height minus visible height. For example, a 400 px dragView whose
                    // visible rect runs from 0 to 250 gives px = 150, and the expander grows to
                    // 150 px.
                    int px = dragView.getHeight() - (r.bottom - r.top);
                    expander.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px));
                }
            });
        }

        /**
         * Gives the enclosing activity to anonymous listeners, where this refers to the listener,
         * for use as a Context or as the touch listener.
         */
        final PoiPanelActivity outer() {return PoiPanelActivity.this;}
        /**
         * Added to PoiPlayer's state listeners in the constructor, so each player state change
         * refreshes the play button icon.
         */
        public PoiPlayer.StateChangeListener playbackListener = new PoiPlayer.StateChangeListener() {
            @Override
            public void onStateChanged() {
                updatePlayButton();
            }
        };

        /**
         * Registered only for ErrorResult, which makes the cast safe for events routed by class.
         * It hides the TTS player, shows the audio player and sets the toggle icon to ic_human.
         */
        public Callback humanModeListener = new Callback() {
            @Override
            public void onEvent(Event3 event) {
                ErrorResult error = (ErrorResult) event;
                ttsPlayer.setVisibility(View.GONE);
                audioPlayer.setVisibility(View.VISIBLE);
                ttsToggleButton.setImageResource(R.drawable.ic_human);
            }
        };

        /**
         * Registered only for CancelledResult. It does the reverse of humanModeListener: it shows
         * the TTS player and sets the toggle icon to ic_robot.
         */
        public Callback robotModeListener = new Callback() {
            @Override
            public void onEvent(Event3 event) {
                CancelledResult cancelled = (CancelledResult) event;
                audioPlayer.setVisibility(View.GONE);
                ttsPlayer.setVisibility(View.VISIBLE);
                ttsToggleButton.setImageResource(R.drawable.ic_robot);
            }
        };

        /**
         * Adds the icons of all filter items that contain the POI to the icons panel, walking the filter tree recursively.
         * At most 30 icons are added.
         */
        public final void addIconsRecursive(List<FilterItem> items, ImageView[] images, PoiItem poi, LinearLayout.LayoutParams params) {
            // Indices run from 0 to 29. This check stops recursive calls made after the cap is
            // reached, and the check inside the loop stops the remaining siblings.
            if (imageSlotCount > 29) return;

            for (FilterItem f : items) {

                if (imageSlotCount > 29)
                    break;

                // getFilterMenuItems fills tags with POI ids, so a match means the POI is in this
                // category. A POI tagged in both a parent and a child category gets one icon for
                // each.
                if (f.tags.contains(poi.getId())) {
                    images[imageSlotCount] = new ImageView(activity);
                    Drawable imageBitmap = f.loadImage(images[imageSlotCount], null);
                    images[imageSlotCount].setImageDrawable(imageBitmap);
                    // For an untitled POI, the panel title becomes the label of the matching
                    // category. Each later match overwrites it, so the last match in walk order
                    // wins.
                    if (poi.getTitle() == null || poi.getTitle().isEmpty()) {
                        setTitle(f.label);
                    }

                    // The label is stored as the tag so the click handler can show it without
                    // keeping a reference to the FilterItem.
                    images[imageSlotCount].setTag(f.label);
                    images[imageSlotCount].setLayoutParams(params);

                    // Post-increment: the listener is attached to the view just filled, and only
                    // then does the count advance to the next free slot.
                    images[imageSlotCount++].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The toast is created with the label text, centred, and then its view
                            // is replaced by the toast_1 layout, whose text view shows the same
                            // label.
                            Toast toast = Toast.makeText(activity, v.getTag().toString(), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0 ,0);

                            Context context = outer();

                            // LAYOUT_INFLATER_SERVICE is a static constant reached through an
                            // instance, so this is the same as Context.LAYOUT_INFLATER_SERVICE.
                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.getApplicationContext().LAYOUT_INFLATER_SERVICE);
                            View toastView = inflater.inflate(R.layout.toast_1, null);
                            TextView toastText = (TextView) toastView.findViewById(R.id.toast1);
                            toastText.setText(v.getTag().toString());
                            toast.setView(toastView);

                            toast.show();
                        }
                    });

                }

                // Recursion runs for every category, matched or not, so children of a category
                // that lacks the POI are still searched.
                addIconsRecursive(f.getChildren(), images, poi, params);
            }
        }
        /**
         * Acts on PoiPlayer's state. When playing, it pauses PoiPlayer and stops the controller's
         * player. When paused, it resumes PoiPlayer and also the controller's player if that is
         * paused. When free, it resumes the controller's player only if its current track is a
         * PoiTrack with a non-empty queue. Each path ends by refreshing the icon.
         */
        private final class PlayPauseClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                PoiPlayer poiPlayer = PoiPlayer.instance;

                if (poiPlayer.isPlaying()) {
                    poiPlayer.togglePause();
                    PlayerController.instance.stopIfPlaying();
                } else if (poiPlayer.isPaused()) {
                    poiPlayer.togglePauseOrPlay();
                    PlayerController playerController = PlayerController.instance;
                    if (playerController.hasPlayer() && playerController.getPlayer().isPaused()) {
                        playerController.getPlayer().resume();
                    }
                } else if (poiPlayer.isFree()) {
                    PlayerController playerController = PlayerController.instance;
                    // The PoiTrack cast depends on isPoiTrack having passed first, which the
                    // short-circuit && ensures.
                    if (playerController.isPoiTrack(playerController.getCurrentTrack()) && !((PoiTrack) playerController.getCurrentTrack()).queue.isEmpty())
                        playerController.getPlayer().resume();
                }

                updatePlayButton();
            }
        }

        private final class SlideListener implements SlidingUpPanelLayout.PanelSlideListener {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {}

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {}
        }

        /**
         * Font size in sp: 26 for bottomBarLayoutMode 2 and 24 for mode 1. In any other mode it is
         * 19 for titles over 30 characters in portrait and 22 otherwise. Example: mode 0,
         * portrait, 35-character title gives 19; the same title in landscape gives 22.
         */
        public final void setTitle(CharSequence title) {
            int size = 22;


            if (bottomBarLayoutMode == 2) {
                size = 26;
            } else if (bottomBarLayoutMode == 1) {
                size = 24;
            } else if (title.length() > 30 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                size = 19;
            }

            titleView.setTextSize(size);
            titleView.setText(title);
        }

        /**
         * Rebuilds the whole panel for poi in a fixed order: favourite, texts, contact details,
         * player controls, media, category icons, board info, then prev/next. Last, it raises the
         * panel to slideTo if needed, scrolls the description to the top and shows the audio panel
         * only while PoiPlayer plays.
         */
        public final void showPoi(final PoiItem poi, final SlidingUpPanelLayout.PanelState slideTo, final boolean prevVisible, final boolean nextVisible) {
            selectedPoiId = poi.getId();

            boolean isFavorite = FavoritesHelper.isFavorite(selectedPoiId);
            favoriteButton.setImageResource(isFavorite ? R.drawable.ic_star_24px_wrapper : R.drawable.ic_star_border_24px_wrapper);
            // The listener checks the favourite store on every click instead of using isFavorite
            // from above, so repeated taps keep toggling correctly.
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FavoritesHelper.isFavorite(poi.getId())) {
                        FavoritesHelper.removeFavorite(poi.getId());
                        favoriteButton.setImageResource(R.drawable.ic_star_border_24px_wrapper);
                    } else {
                        FavoritesHelper.addFavorite(poi.getId());
                        favoriteButton.setImageResource(R.drawable.ic_star_24px_wrapper);
                    }
                }
            });

            // Hidden first and shown again at the end of showPoi only if PoiPlayer is playing.
            audioPanel.setVisibility(View.GONE);

            setTitle(poi.getTitle());
            CharSequence body = poi.getBodyText();
            if (body != null && !body.toString().isEmpty()) {
                shortDescriptionView.setVisibility(View.VISIBLE);
                shortDescriptionView.setLinksClickable(true);
                // The shared LinkClickMethod.instance gets this activity through a static field,
                // which is set before the movement method is attached.
                LinkClickMethod.context = outer();
                shortDescriptionView.setMovementMethod(LinkClickMethod.instance);
                shortDescriptionView.setText(body);
                shortDescriptionView.setTextColor(Color.WHITE);
                shortDescriptionView.setLinkTextColor(getResources().getColor(R.color.color_blue_true));
            } else {
                shortDescriptionView.setVisibility(View.GONE);
                // Clearing the hidden view keeps the previous POI's text from lingering in it.
                shortDescriptionView.setText("");
            }

            String bodyLong = poi.poi.getBodyLong();
            CharSequence fmtBodyLong;
            if (bodyLong != null) {
                // The long body is parsed as HTML and passed through PoiItem.trimTrailing. A null
                // body becomes "", which hides the view below.
                fmtBodyLong = PoiItem.trimTrailing(Html.fromHtml(bodyLong));
            } else {
                fmtBodyLong = "";
            }
            if (fmtBodyLong != null && !fmtBodyLong.toString().isEmpty()) {
                longDescriptionView.setVisibility(View.VISIBLE);
                longDescriptionView.setLinksClickable(true);
                LinkClickMethod.context = outer();
                longDescriptionView.setMovementMethod(LinkClickMethod.instance);
                longDescriptionView.setText(fmtBodyLong);
                longDescriptionView.setTextColor(Color.WHITE);
                longDescriptionView.setLinkTextColor(getResources().getColor(R.color.color_blue_true));
            } else {
                longDescriptionView.setVisibility(View.GONE);
                longDescriptionView.setText("");
            }

            Contact contact = poi.getContact();
            if (contact !=null && detailsView != null) {
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setInfo(contact);
            }
            else detailsView.setVisibility(View.GONE);

            // Player
            View audioPlayer = this.audioPlayer;
            View ttsPlayer = this.ttsPlayer;
            View playButton = this.playPauseButton;
            // For destination language "ar", the audio player, TTS player and play button are all
            // hidden, whatever the POI's view type.
            if (AppPreferences.instance.getDestinationLanguage().equals("ar")) {
                ttsPlayer.setVisibility(View.GONE);
                audioPlayer.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            }
            else {
                // The audio view type controls the play button. Audio files decide which player
                // may show: with files and audio type the audio player shows, with no files and
                // audio type the TTS player shows, and with any other type neither shows. The TTS
                // toggle is hidden in every branch.
                PoiViewType viewType = poi.getViewType();

                if (viewType != null && viewType.equals(PoiViewType.audio)) {
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.GONE);
                }

                if (poi.getAudioFiles() != null && poi.getAudioFiles().size() != 0) {

                    if (viewType != null && viewType.equals(PoiViewType.audio)) {
                        audioPlayer.setVisibility(View.VISIBLE);
                    } else {
                        audioPlayer.setVisibility(View.GONE);
                    }

                    ttsPlayer.setVisibility(View.GONE);
                    ttsToggleButton.setVisibility(View.GONE);
                    ttsToggleButton.setImageResource(R.drawable.ic_human);
                } else {
                    if (viewType != null && viewType.equals(PoiViewType.audio)) {
                        ttsPlayer.setVisibility(View.VISIBLE);
                    } else {
                        ttsPlayer.setVisibility(View.GONE);
                    }
                    audioPlayer.setVisibility(View.GONE);
                    ttsToggleButton.setVisibility(View.GONE);
                }
            }

            List<Drawable[]> images = new ArrayList<>();
            List<Drawable> videos = new LinkedList<>();
            List<String> imagesInfo = new ArrayList<>();
            Map<String, String> viewModes = null;
            viewModes = AppPreferences.instance.getJsonMap("citiesViewMode");
            AppState state = AppState.instance;
            boolean noImageFlag;
            // Offline, media is skipped when the destination has no stored view mode or its mode
            // is "online". With a usable connection, noImageFlag is false and media is loaded.
            if (!AppState.isConnectionUsable()) {
                String destinationId = AppPreferences.instance.getDestinationId();
                noImageFlag = viewModes.get(destinationId) == null ||
                        viewModes.get(AppPreferences.instance.getDestinationId()).equals("online");
            } else {
                noImageFlag = false;
            }

            if (!noImageFlag) {
                // Each element is an array of drawables indexed by ImageFilter ordinal. Only the
                // MOBILE entry is shown below.
                images = AppData.getInstance().getImages(poi, AppData.ImageFilter.MOBILE, Integer.MAX_VALUE);
                imagesInfo = AppData.getInstance().getImageInfos(poi);
                for (VideoFile file : poi.getVideoFiles()) {
                    videos.add(AppData.getInstance().getVideoThumbnail(file.getThumbnail()));
                }
            }

            // One listener is shared by all images and video thumbnails. It sends "poiId:index"
            // with code 4, so the third item of POI "p7" sends "p7:2", and it sets imageTapped
            // first.
            final View.OnClickListener imageClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = poi.getId() + ":" + v.getTag();
                    imageTapped = true;
                    RouteController.getInstance().dispatchEvent(new CodeMessageResult(4, tag));
                }
            };
            // Removes the previous POI's image views before new ones are added, so entries do not
            // pile up across calls.
            clearImages();
            if (noImageFlag) {
                imagesScroll.setVisibility(View.GONE);
            } else {
                imagesScroll.setVisibility(View.VISIBLE);
                // The strip is reset to its start so a newly shown POI does not open part-way
                // scrolled.
                imagesScroll.scrollTo(0, 0);
            }
            int imgIndex = 0;
            if (images != null) {
                for (Drawable[] imgs : images) {
                    View v = inflater.inflate(R.layout.poi_image_list_item, null);
                    View info = v.findViewById(R.id.information);
                    // imagesInfo is read in step with images by imgIndex. The info icon appears
                    // only when that image has a message.
                    final String infoMessage = imagesInfo.get(imgIndex);
                    if (info != null && infoMessage != null) {
                        info.setVisibility(View.VISIBLE);
                        info.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MessageHelper.showToast(outer(), infoMessage);
                            }
                        });
                    }
                    ImageView imageView = (ImageView) v.findViewById(R.id.picture);
                    // In layout mode 0, a lone image with no videos in portrait is stretched to
                    // the full screen width. The scroll view, list, frame and image all get
                    // displayMetrics.widthPixels, and the image uses FIT_XY.
                    if (bottomBarLayoutMode == 0) {
                        if (images.size() == 1 && videos.isEmpty() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            LinearLayout.LayoutParams imagesScrollLayout = new LinearLayout.LayoutParams(displayMetrics.widthPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
                            imagesScroll.setLayoutParams(imagesScrollLayout);

                            FrameLayout.LayoutParams layoutImagesList = new FrameLayout.LayoutParams(displayMetrics.widthPixels, FrameLayout.LayoutParams.WRAP_CONTENT);
                            imagesList.setLayoutParams(layoutImagesList);

                            LinearLayout.LayoutParams layoutFrame1 = new LinearLayout.LayoutParams(displayMetrics.widthPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
                            FrameLayout frameLayout = (FrameLayout)v.findViewById(R.id.pictureFL);
                            frameLayout.setPadding(0, 0, 0, 0);
                            frameLayout.setLayoutParams(layoutFrame1);

                            FrameLayout.LayoutParams layoutFrame = new FrameLayout.LayoutParams(displayMetrics.widthPixels, FrameLayout.LayoutParams.WRAP_CONTENT);
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageView.setLayoutParams(layoutFrame);
                        }
                    }
                    // Only the MOBILE variant of each image set is displayed.
                    imageView.setImageDrawable(imgs[AppData.ImageFilter.MOBILE.ordinal()]);

                    // View.setForeground exists only from API 23 (M), so the ripple foreground is
                    // added only on those devices.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        imageView.setClickable(true);
                        imageView.setFocusable(true);
                        imageView.setForeground(getResources().getDrawable(R.drawable.ripple_effect_4, null));
                    }
                    // Images take tags 0, 1, 2 and so on, and video thumbnails continue the count.
                    // With two images and one video, the video's tag is 2.
                    imageView.setTag(imgIndex++);
                    imageView.setOnClickListener(imageClickListener);
                    v.findViewById(R.id.videoIcon).setVisibility(View.GONE);
                    imagesList.addView(v);
                }
                // The drawables are now held by the image views, so the list is no longer needed.
                images.clear();
            }
            // Video thumbnails come after the images and show the video icon overlay. They have no
            // info icon.
            for (Drawable img : videos) {
                View v = inflater.inflate(R.layout.poi_image_list_item, null);
                ImageView imageView = (ImageView) v.findViewById(R.id.picture);
                imageView.setImageDrawable(img);
                imageView.setTag(imgIndex++);
                imageView.setOnClickListener(imageClickListener);
                v.findViewById(R.id.videoIcon).setVisibility(View.VISIBLE);
                imagesList.addView(v);
            }
            videos.clear();

            String poiId = poi.getId();

            // The wrapper is looked up in the activity's layout, not inside the sliding panel.
            RelativeLayout iconsPanelWrapper = (RelativeLayout) findViewById(R.id.iconsLLPanelWrapper);
            if (noImageFlag) {
                iconsPanelWrapper.setVisibility(View.GONE);
            } else {
                // Icons of the filter categories this POI belongs to
                iconsPanel.removeAllViews();
                iconsPanel.removeAllViewsInLayout();
                // 30 slots, matching the cap inside addIconsRecursive.
                ImageView[] imageViews = new ImageView[30];
                LinearLayout.LayoutParams imageLayout = null;
                int margin;
                if (bottomBarLayoutMode == 0) {
                    // Mode 0 uses icons one third of slider_image_height, with a margin of one
                    // eighth of that on each side. If the dimension is 240 px, h = 80, margin = 10
                    // and the slot width is 100. Other modes use half (120), margin 20 split 10
                    // per side, so the slot width is 140.
                    int h = (int) ((AGApplication.instance.getResources()).getDimension(R.dimen.slider_image_height) / 3.0f);
                    margin = h / 8;
                    imageLayout = new LinearLayout.LayoutParams(h, h);
                    imageLayout.leftMargin = margin;
                    imageLayout.rightMargin = margin;
                    imageSlotWidth = margin*2 + h;
                } else {
                    int h = (int) ((AGApplication.instance.getResources()).getDimension(R.dimen.slider_image_height) / 2.0f);
                    margin = h / 6;
                    imageLayout = new LinearLayout.LayoutParams(h, h);
                    imageLayout.rightMargin = margin / 2;
                    imageLayout.leftMargin = margin / 2;
                    imageSlotWidth = margin + h;
                }
                LinearLayout.LayoutParams iconsPanelLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Top margin is twice the margin: 20 px or 40 px in the example above.
                iconsPanelLayout.topMargin = margin * 2;
                iconsPanelWrapper.setLayoutParams(iconsPanelLayout);

                // Reset before the walk so icons from the previous POI are not counted or added
                // again.
                imageSlotCount = 0;
                addIconsRecursive(getFilterMenuItems(), imageViews, poi, imageLayout);

                // Only the slots filled by the walk are added. If addView throws for one icon,
                // that icon is skipped and the loop goes on.
                for (int i = 0 ; i < imageSlotCount ; i++) {
                    try {
                        iconsPanel.addView(imageViews[i]);
                    }
                    catch (Exception e) {
                    }
                }
                // show the scroll arrows only when the icons don't fit the screen
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Icons are compared with the screen width minus 20 dp on each side. On a 1080 px
                // screen at density 3 that leaves 960. Ten 100 px slots (1000) show the arrows;
                // nine (900) hide them. A tie also shows them.
                int width = metrics.widthPixels;
                int panelWidth = imageSlotWidth * (imageSlotCount);
                int padding = 20;
                width = width - (int)(metrics.density * padding*2);
                ImageView leftArrow = (ImageView) findViewById(R.id.iconsLLPanelLeftArrow);
                ImageView rightArrow = (ImageView) findViewById(R.id.iconsLLPanelRightArrow);
                int goneVisibility = width > panelWidth ? View.GONE : View.VISIBLE;
                leftArrow.setVisibility(goneVisibility);
                rightArrow.setVisibility(goneVisibility);

                // The same arrow views are given the activity as touch listener. Its onTouch
                // scrolls the icon row while an arrow is held down.
                View leftArrowView = (ImageView) outer().findViewById(R.id.iconsLLPanelLeftArrow);
                View rightArrowView = (ImageView) outer().findViewById(R.id.iconsLLPanelRightArrow);
                leftArrowView.setOnTouchListener(outer());
                rightArrowView.setOnTouchListener(outer());
            }

            // A non-empty board is parsed as HTML into infoView, and the info button is shown.
            // Otherwise both are hidden and the info text is emptied.
            String board = poi.getBoard();
            if (board != null && !board.isEmpty()) {
                infoButton.setVisibility(View.VISIBLE);
                this.infoView.setInfo(Html.fromHtml(board));
                this.infoView.setVisibility(View.VISIBLE);
            } else {
                infoButton.setVisibility(View.GONE);
                infoView.setVisibility(View.GONE);
                infoView.setInfo("");
            }

            prevButton.setVisibility(prevVisible ? View.VISIBLE : View.GONE);
            nextButton.setVisibility(nextVisible ? View.VISIBLE : View.GONE);

            // New listeners are set on every call so each one carries the POI currently shown.
            nextButton.setOnClickListener(new NextPoiClickListener(poi));
            prevButton.setOnClickListener(new PrevPoiClickListener(poi));

            // The panel moves only when its current state comes before slideTo in PanelState's
            // declaration order, so showPoi never sets a state that comes earlier.
            if (slidingPanel.getPanelState().ordinal() < slideTo.ordinal()) {
                slidingPanel.setPanelState(slideTo);
            }

            descriptionScroll.scrollTo(0, 0);

            if (PoiPlayer.instance.isPlaying()) {
                audioPanel.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Sends CODE_NEXT_POI_REQUEST with the id of the POI that was shown when the listener was
         * set.
         */
        final class NextPoiClickListener implements View.OnClickListener {

            private PoiItem poi;

            NextPoiClickListener(PoiItem p) {this.poi = p;}

            @Override
            public void onClick(final View view) {
                RouteController.getInstance().dispatchEvent(new CodeMessageResult(CodeMessageResult.CODE_NEXT_POI_REQUEST, poi.getId()));
            }
        }

        /**
         * Sends CODE_PREV_POI_REQUEST with the id of the POI that was shown when the listener was
         * set.
         */
        final class PrevPoiClickListener implements View.OnClickListener {

            private PoiItem poi;

            PrevPoiClickListener(PoiItem p) {this.poi = p;}

            @Override
            public void onClick(final View view) {
                RouteController.getInstance().dispatchEvent(new CodeMessageResult(CodeMessageResult.CODE_PREV_POI_REQUEST, poi.getId()));
            }
        }

        /**
         * Detaches each item's drawable and drops its drawing cache before removing the views, so
         * the image views stop referencing the drawables.
         */
        public final void clearImages() {
            for (int i = 0; i < imagesList.getChildCount(); ++i) {
                View v = imagesList.getChildAt(i);
                ImageView imageView = (ImageView) v.findViewById(R.id.picture);
                imageView.setImageDrawable(null);
                imageView.destroyDrawingCache();
            }
            imagesList.removeAllViews();
        }

        /**
         * Playing sets the pause icon and shows the audio panel. Free or paused sets the play
         * icon. Any other state leaves the icon as it is, and this method never hides the audio
         * panel.
         */
        public final void updatePlayButton() {
            if (PoiPlayer.instance.isPlaying()) {
                playPauseButton.setImageResource(R.drawable.ic_pause_24px_wrapper);
                audioPanel.setVisibility(View.VISIBLE);
            } else if (PoiPlayer.instance.isFree() || PoiPlayer.instance.isPaused()) {
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_24px_wrapper);
            }
        }
    }

    public PoiDetailsPanel poiPanel;
    public ListView poiListView;
    public PoiListAdapter poiListAdapter;
    public LinearLayout audioPanel;
    /**
     * Set to true by the image click listener in showPoi just before the image event is sent.
     */
    public boolean imageTapped;
    public StatefulArrowView arrowPanel;
    /**
     * True from the first ACTION_DOWN on an arrow until ACTION_UP, so a second press cannot start
     * another animator.
     */
    public boolean touchScrolling;
    /**
     * The running icon scroll animation. It is cancelled and set to null on ACTION_UP.
     */
    public ObjectAnimator scrollAnimator;

    /**
     * Moves tracker data on every press, then steps down one level. A visible list with POIs is
     * hidden first. After that the panel state decides: ANCHORED or EXPANDED goes to COLLAPSED,
     * COLLAPSED goes to HIDDEN, and HIDDEN leaves the activity and sets networkFlag. From EXPANDED
     * with no list, that takes three presses.
     */
    @Override
    public void onBackPressed() {
        UserCacheDb.getInstance(this).moveTrackerDataToUserDb();
        boolean isListViewShown = poiListView.getVisibility() == View.VISIBLE;
        if ( isListViewShown && poiCount > 0){
            hidePoiList();
            arrowPanel.getState();
        }
        else {
            switch ( poiPanel.slidingPanel.getPanelState() ) {
                case HIDDEN:
                    super.onBackPressed();
                    AppState.instance.networkFlag = true;
                    break;
                case COLLAPSED:
                    poiPanel.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    break;
                default:
                    poiPanel.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }
    }

    /**
     * Size of the last list given to updatePoiList. Both back handlers hide the list only when
     * this is above 0.
     */
    public int poiCount = 0;
    public SlidingUpPanelLayout.PanelState savedPanelState = null;
    public PanelStateListener panelStateListener = new PanelStateListener();
    public Callback trackingListener = new Callback() {
        @Override
        public void onEvent(Event3 event) {
            RouteModeResult mode = (RouteModeResult) event;
        }
    };
    /**
     * Turns a directions step into an arrow state from its instruction and direction codes. Codes
     * 1 and 5 give forward. Codes 2, 3 and 4 give left or right, hard left or right, and slight
     * left or right by direction code. Any other combination, or a step with no instructions,
     * gives hidden. For example, instruction 3 with direction 32 gives hard_right.
     */
    public Callback instructionListener = new Callback() {
        @Override
        public void onEvent(Event3 event) {
            DirectionsStepResult dir = (DirectionsStepResult) event;
            HtmlInstructions instr = dir.step.getHtmlInstructions();
            ArrowPanel.ArrowDirection direction = ArrowPanel.ArrowDirection.hidden;
            // direction code 48 is left, 32 is right
            if (instr != null) {
                switch (instr.getInstructionCode()) {
                    case 1 :
                        direction = ArrowPanel.ArrowDirection.forward;
                        break;
                    case 2 :
                        switch (instr.getDirectionCode()) {
                            case 48:
                                direction = ArrowPanel.ArrowDirection.left;
                                break;
                            case 32:
                                direction = ArrowPanel.ArrowDirection.right;
                                break;
                        }
                        break;
                    case 3 :
                        switch (instr.getDirectionCode()) {
                            case 48:
                                direction = ArrowPanel.ArrowDirection.hard_left;
                                break;
                            case 32:
                                direction = ArrowPanel.ArrowDirection.hard_right;
                                break;
                        }
                        break;
                    case 4:
                        switch (instr.getDirectionCode()) {
                            case 48:
                                direction = ArrowPanel.ArrowDirection.slight_left;
                                break;
                            case 32:
                                direction = ArrowPanel.ArrowDirection.slight_right;
                                break;
                        }
                        break;
                    case 5:
                        direction = ArrowPanel.ArrowDirection.forward;
                        break;
                }
            }
            setArrowState(direction);
        }
    };

    public final class PanelStateListener implements SlidingUpPanelLayout.PanelSlideListener {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {}

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {}
    }

    /**
     * Shows the saved POI again, ANCHORED, with the saved prev/next visibility. It then restores
     * the list's visibility and the arrow state that onSaveInstanceState wrote.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String selectedPoi = savedInstanceState.getString("selectedPoi");
        if (selectedPoi != null) {
            final PoiItem poi = AppData.getInstance().getPoiById(selectedPoi);
            boolean prevVisible = savedInstanceState.getBoolean("prevVisible");
            boolean nextVisible = savedInstanceState.getBoolean("nextVisible");
            poiPanel.showPoi(poi, SlidingUpPanelLayout.PanelState.ANCHORED, prevVisible, nextVisible);
        }
        // GONE is the default, so a missing key hides the list.
        if ( savedInstanceState.getInt("poiListVisibility",View.GONE)==View.GONE ){
            poiListView.setVisibility(View.GONE);
        }
        else if ( savedInstanceState.getInt("poiListVisibility",View.GONE)==View.VISIBLE ){
            poiListView.setVisibility(View.VISIBLE);
        }
        else if ( savedInstanceState.getInt("poiListVisibility",View.GONE)==View.INVISIBLE ){
            poiListView.setVisibility(View.INVISIBLE);
        }

        // The stored string comes from ArrowDirection.name() in onSaveInstanceState, so valueOf
        // maps it back to the same constant.
        ArrowPanel.ArrowDirection arrowDirection = ArrowPanel.ArrowDirection.valueOf(savedInstanceState.getString("arrowState"));
        setArrowState(arrowDirection);
    }

    /**
     * Returns null when there is no activityBackground view or isEnabled is false. Otherwise it
     * tries loadTabletLogo. Next it tries a tablet variant of the destination's first logo URL, or
     * of the preferences image when the destination or its logo is missing. Failing both, it
     * returns a fixed-colour ColorDrawable.
     */
    @Override
    public final Drawable getIcon() {
        View v = findViewById(R.id.activityBackground);
        if (v != null && isEnabled) {
            ImageView imageView = (ImageView) v;
            imageView.setAlpha(1f);
            Drawable tabletPic = loadTabletLogo();
            if (tabletPic != null) {
                return tabletPic;
            }
            String pic = null;
            if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getLogo() != null) {
                String[] urls = AppData.getInstance().getDestination().getLogo();
                if (urls != null && urls.length > 0) {
                    pic = urls[0];
                }
            } else {
                pic = AppPreferences.instance.getDestinationImage();
            }
            // Skips null, empty and the literal text "null" before trying to load an image.
            if (pic != null && !pic.isEmpty() && !pic.equals("null")) {
                // Every "mobile" in the name becomes "tablet": "city_mobile.jpg" becomes
                // "city_tablet.jpg".
                String pic_tablet = pic.replace("mobile", "tablet");
                tabletPic = AppData.getInstance().getBackgroundImageByName(pic_tablet, null, null, true, true, true, false);
            }
            if (tabletPic != null) {
                return tabletPic;
            }
            return new ColorDrawable(0xBB606060);
        }
        return null;
    }

    /**
     * The keys written here are the ones onRestoreInstanceState reads back. routeName is written
     * only when a route is selected.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("selectedPoi", poiPanel.selectedPoiId);
        outState.putBoolean("prevVisible", poiPanel.prevButton.getVisibility() == View.VISIBLE);
        outState.putBoolean("nextVisible", poiPanel.nextButton.getVisibility() == View.VISIBLE);
        outState.putInt("poiListVisibility", poiListView.getVisibility());
        if (AppData.getInstance().getSelectedRoute() != null) {
            outState.putString("routeName", AppData.getInstance().getSelectedRoute().getName());
        }
        outState.putString("arrowState", arrowPanel.getState().name());
    }

    @Override
    public void onResume() {
        // The initialized flag is set before the superclass resume runs, and onPause clears it
        // again.
        AppState.instance.initialized = true;

        if (AppData.getInstance().isRecordingJournal()) {
            // Location updates are restarted with 5000L only while a journal is being recorded.
            LocationTracker.instance.restartLocationUpdates(5000L);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        AppState.instance.initialized = false;
        AppData.getInstance().isRecordingJournal();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds the FilterItem tree depth-first to match the PoiTagIndex tree. Each child gets its
     * node id, the destination node's name as label, its token as key and a copy of its POI ids as
     * tags. A child's own children are filled in before it is attached to its parent.
     */
    public final void addFilterChildren(FilterItem filter, PoiTagIndex index) {
        for (String token : index.getChildTags().keySet()) {
            PoiTagIndex child = index.getChildTags().get(token);
            FilterItem filterChild = new FilterItem();
            filterChild.nodeId = child.getDictionaryNodeId();
            filterChild.label = AppData.getInstance().getDestination().getNodeById(child.getDictionaryNodeId()).getName();
            filterChild.key = token;
            filterChild.tags = new ArrayList<>(child.getPoiIds());
            addFilterChildren(filterChild, child);
            filter.getChildren().add(filterChild);
        }
    }

    /**
     * Builds the top-level filter list once and caches it in AppData. The empty list is stored
     * before building, so a root with no child tags leaves an empty list that later calls return
     * without rebuilding.
     */
    public final List<FilterItem> getFilterMenuItems() {
        if (AppData.getInstance().getListOfAllPossibleFilterMenuItems() == null) {
            AppData.getInstance().setListOfAllPossibleFilterMenuItems(new ArrayList<FilterItem>());
            PoiTagIndex rootCache = AppData.getInstance().getFilterPoiCache();
            if (!rootCache.getChildTags().isEmpty()) {
                for (String token : rootCache.getChildTags().keySet()) {
                    PoiTagIndex index = rootCache.getChildTags().get(token);
                    FilterItem filter = new FilterItem();
                    filter.nodeId = index.getDictionaryNodeId();
                    filter.label = AppData.getInstance().getDestination().getNodeById(index.getDictionaryNodeId()).getName();
                    filter.key = token;
                    filter.tags = new ArrayList<>(index.getPoiIds());
                    addFilterChildren(filter, index);
                    AppData.getInstance().getListOfAllPossibleFilterMenuItems().add(filter);
                }
            }
        }
        return AppData.getInstance().getListOfAllPossibleFilterMenuItems();
    }

    /**
     * Press on the arrow tagged "ipla" animates scrollX toward -3000 over 3000 ms; "ipra" animates
     * toward +3000. Release cancels the animation, so scrolling lasts only while the arrow is
     * held. Returning true consumes every event.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent e) {
        HorizontalScrollView iconsScrollPoiPanel = (HorizontalScrollView) findViewById(R.id.iconsHorScrollView);
        switch (e.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (!touchScrolling) {
                    if (view.getTag().equals("ipla")) {
                        scrollAnimator = ObjectAnimator.ofInt(iconsScrollPoiPanel, "scrollX", -3000);
                        scrollAnimator.setDuration(3000);
                        scrollAnimator.start();
                    } else if (view.getTag().equals("ipra")) {
                        scrollAnimator = ObjectAnimator.ofInt(iconsScrollPoiPanel, "scrollX", +3000);
                        scrollAnimator.setDuration(3000);
                        scrollAnimator.start();
                    }
                    touchScrolling = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (scrollAnimator != null) {
                    scrollAnimator.cancel();
                    scrollAnimator = null;
                }
                view.invalidate();
                touchScrolling = false;
                break;
        }
        return true;
    }

    public final void setArrowState(ArrowPanel.ArrowDirection direction) {
        arrowPanel.setState(direction);
    }

    @SuppressLint("NewApi")
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns false, so this activity handles no menu item itself.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
