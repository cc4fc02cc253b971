/*
 * Shows the user's journal as a drill-down grid, with a favourites mode and an intro screen that
 * can replace the grid. The levels go from cities to years, then months, then days. onCreate reads
 * the intent extras into fields, builds a title and attaches the retained services-list fragment.
 * It then either lays out the intro or calls reloadJournal, which fills poiList for the current
 * level and binds it to a GridLayoutManager and a JournalGridAdapter. Taps arrive in
 * onViewTextChosen and open a deeper instance of this activity or a day's comments grid, while
 * itemMenu's popup acts on the dayDate and poiDeviceId it parses from the tapped item. showOnMap
 * sets reloadOnResume so onStart rebuilds the grid on return; onStart instead queues a polling
 * task while the shared audioRecordingStarting flag is set.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.couch.UserCacheDb;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.components.hotels.EditPanelLight;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.ActionLog;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.ui.adapter.JournalGridAdapter;
import app.callbacks.IconProvider;
import app.callbacks.MapShowListener;
import app.dialog.AlertDialogBuilder;
import events2.TextResult;
import app.state.AppState;
import logging.Logger2;
import app.hotels.filter.FilterItem;
import app.hotels.filter.MenuItemData;
import app.hotels.filter.ToolbarPopupMenu;
import player.PlaybackController;
import player.PlayerQueue;
import app.poi.PoiItem;
import app.player.RouteController;
import app.settings.AppBootstrap;
import app.settings.AppPreferences;
import app.ui.support.TriStateImages;
import app.sync.JournalLinkTask;
import app.tooltip.TooltipBuilder;
import app.tooltip.TooltipView;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements ViewTextCallback so grid taps reach onViewTextChosen, MapShowListener for showOnMap
 * and IconProvider for getIcon.
 */
public class HotelInfoPOIGridActivity extends AGActionBarActivity implements ViewTextCallback,
        MapShowListener, IconProvider {

    private static final String TAG = "HotelInfoPOIGridActivity";

    /**
     * Toolbar title; it may come from the extras, be replaced by the node's name, or be built from
     * the destination city, and stays null when none of these applies.
     */
    public String activityTitle = null;
    /**
     * Year and month of the level being shown, kept as strings and later parsed with
     * Integer.valueOf, so they must hold plain digits; null means that level has not been chosen
     * yet.
     */
    public String journalYear;
    public String journalMonth;
    public String nodeId;
    /**
     * Column count of the grid; the span lookup reads it so category 2 and 3 items can fill a
     * whole row.
     */
    public int spanCount = 1;
    public RecyclerView recyclerView;
    public JournalGridAdapter gridAdapter;
    /**
     * Which level poiList holds, set by reloadJournal; onViewTextChosen tests them in the order
     * city, year, month to decide what a tap opens, and a tap with none set opens a day's
     * comments.
     */
    public boolean cityMode = false;
    public boolean yearMode = false;
    public boolean monthMode = false;
    /**
     * Favourites view: poiList comes from FavoritesHelper, and reloadJournal keeps it instead of
     * querying journal levels.
     */
    public boolean myPointsMode = false;

    /**
     * Raw list of PoiItem for the current level; adapter positions, the span lookup and the edit
     * panel's position number all index into it.
     */
    public ArrayList poiList;

    /**
     * City whose journal is shown; null means the top level that lists every city.
     */
    public String destinationId;

    /**
     * These four come from the extras; when set, they make reloadJournal forward to the comments
     * grid of the matching day, passing the comment position along.
     */
    public String savedActivityTitle = null;
    public int deleteCommentPosition;
    public long userPoiDate;
    public String deviceId = null;
    /**
     * When true, the intro layout is shown even after the journal was entered, with its enter
     * button hidden.
     */
    public boolean journalInfo;

    /**
     * Tooltip steps for the photo, video and audio comment buttons, shown one after another by
     * showHelpTips.
     */
    public ArrayList helpTips;

    /**
     * Day and device of the item whose menu was opened last; itemMenu resets and parses them, and
     * the delete, open, web-link and make-public actions read them later.
     */
    public long dayDate = 0;
    public String poiDeviceId = null;
    /**
     * Static, so it outlives this instance: enterJournal sets it before restarting the activity,
     * and the new instance then skips the intro unless journalInfo is set.
     */
    public static boolean journalEntered;

    /**
     * Created lazily in onStart with two threads for the comment polling task, and shut down in
     * onDestroy.
     */
    public ExecutorService executor;
    public EditPanelLight editPanel;
    public ToolbarPopupMenu popupMenu;

    /**
     * With a destinationId, limits the grid to that one city item instead of descending into its
     * years.
     */
    public boolean showSingleCity = false;
    /**
     * Set when leaving for the map so that onStart rebuilds the grid on return; onStart clears it
     * after the reload.
     */
    public boolean reloadOnResume;

    /**
     * Reads the extras, builds the title and attaches the services-list fragment, then either lays
     * out the intro screen or loads the grid; the help tips run at the end, guarded by a stored
     * preference.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_journal_recycle_grid);
        displayMetrics = getResources().getDisplayMetrics();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Favourites mode ignores every other extra and clears firstRun, so the intro branch
            // below is never taken; nodeId must resolve to a node, because its name becomes the
            // title.
            boolean myPointsMode = extras.getBoolean("my_points_key");
            if (myPointsMode) {
                this.myPointsMode = true;
                journalInfo = false;
                firstRun = false;
                poiList = new ArrayList(FavoritesHelper.getFavoritePois().values());
                nodeId = extras.getString("nodeId");
                activityTitle = AppData.getInstance().getNodeById(nodeId).getName();
            } else {
                activityTitle = extras.getString("activityTitle");
                nodeId = extras.getString("nodeId");
                journalYear = extras.getString("jurnal_year");
                journalMonth = extras.getString("journal_month");
                destinationId = extras.getString("destinationId");
                journalInfo = extras.getBoolean("jurnal_info", false);
                showSingleCity = extras.getBoolean("showSingleCity", false);

                // A node id overrides any title from the extras with the node's name, and each
                // such open is written to the user cache as an Open action on that node.
                if (nodeId != null) {
                    activityTitle = AppData.getInstance().getNodeById(nodeId).getName();
                    // log user action
                    ActionLog actionLog = new ActionLog();
                    actionLog.setDate(new Date().getTime());
                    actionLog.setObjecttype(ActionLog.ObjectType.Node);
                    actionLog.setObjectAction(ActionLog.ObjectAction.Open);
                    actionLog.setObjectId(nodeId);
                    UserCacheDb
                            .getInstance(this)
                            .saveActionLog(actionLog);
                }
                // Values for the delete redirect in reloadJournal; missing keys read as 0 or null,
                // which leaves the redirect off.
                deleteCommentPosition = extras.getInt("deleteCommentPosition");
                userPoiDate = extras.getLong("userPoiDate");
                savedActivityTitle = extras.getString("t1");
                deviceId = extras.getString("d1");
            }
        }

        // Title fallback from the destination city. If the city list is not loaded yet, it is
        // parsed from placesCache.json under the shared cities lock and installed in AppData
        // before the lookup is retried; a failed parse is only logged, and the title may stay
        // null.
        if (activityTitle == null && destinationId != null) {
            City destinationCity = AppData.getInstance().getCityInfoById(destinationId);

            if (destinationCity == null) {
                synchronized (AppData.CITIES_MONITOR) {

                    File file = new File(AppState.getStoragePath() + File.separator + "placesCache.json");
                    if (file.exists()) {

                        try {
                            FileInputStream fis = new FileInputStream(file);
                            CitiesContainer cities = ResourceProvider.getInstance().parseJson(fis, CitiesContainer.class);
                            AppData.getInstance().setCitiesInfo(cities);
                            destinationCity = AppData.getInstance().getCityInfoById(destinationId);

                        } catch (Exception e) {
                            Logger2.logError(TAG, "Exception!!!", e);
                        }
                    }
                }
            }

            if (destinationCity != null) {
                String countryCity = destinationCity.getCountryName() + " - " + destinationCity.getName();
                // One fixed id gets the localised unknown-place name; any other city shows as
                // "Country - City", so the title becomes the journal caption followed by, for
                // example, " (France - Paris)".
                String destName = destinationCity.getId().equals("000000000000") ?
                        ResourceProvider.getStringForCurrentLocale(R.string.unknown_place) : countryCity;
                activityTitle = getResources().getString(R.string.city_services_jourlal) + " (" + destName + ")";
            }
        }

        // On a fresh start the retained services fragment is added under tag "777" when
        // servicesCache.json has data or the network is usable. With neither, isCallEnabled is
        // cleared and no fragment is added.
        if (savedInstanceState == null) {
            File cacheFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                if (!AppState.isConnectionUsable()) {
                    isCallEnabled = false;
                } else {
                    serviceListFragment = new ServicesListFragment();
                    serviceListFragment.activity = this;
                    serviceListFragment.setRetainInstance(true);
                    serviceListFragment.cacheFile = cacheFile;
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().add(R.id.serviceListContainer, serviceListFragment, "777").commit();
                }
            } else {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = cacheFile;
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().add(R.id.serviceListContainer, serviceListFragment, "777").commit();
            }
        } else {
            // After recreation the retained fragment is found by its tag and pointed at this new
            // activity; if it was never added, findFragmentByTag returns null and the resulting
            // failure is swallowed.
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                serviceListFragment = (ServicesListFragment) fragmentManager.findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception e) {
                // fragment could not be found
            }
        }

        // Without any title, the generic journal caption is used.
        setupToolbar(activityTitle == null ? getResources().getString(R.string.city_services_jourlal) : activityTitle);

        isPaused = true;

        recyclerView = findViewById(R.id.journalGridRecyclerView);

        // The intro screen replaces the grid on a first run before the journal was entered, or
        // whenever journalInfo asks for it; otherwise the grid is loaded right away and isLocked
        // is set.
        if ((firstRun && !journalEntered) || journalInfo) {
            CardView imageCV = findViewById(R.id.videoImageCV);
            int orientation = getResources().getConfiguration().orientation;
            // Landscape on a larger layout mode uses the two-column horizontal variant. At density
            // 2, p is 48 px: the left column gets 24 px of right padding, and the right column
            // starts 120 px down.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && bottomBarLayoutMode > 0) {
                // the view is in a scroll view for smaller screens
                ScrollView scroll = findViewById(R.id.emptyJournalSV_H);
                scroll.setVisibility(View.VISIBLE);

                View layout = findViewById(R.id.emptyJournalLayout_H);
                int p = (int) (24 * displayMetrics.density);
                layout.setPadding(p, p, p, p);

                layout = findViewById(R.id.emptyJournalLayout_H_Left);
                layout.setPadding(0, 0, p / 2, 0);

                layout = findViewById(R.id.emptyJournalLayout_H_Right);
                layout.setPadding(p / 2, (int) (60 * displayMetrics.density), 0, 0);

                View image = findViewById(R.id.cyroTiaLogo_H);
                image.setPadding(0, 0, p / 2, p / 3);

                TextView text = findViewById(R.id.emptyJournalText_H);
                text.setText(Html.fromHtml(getString(R.string.journal_caption_logged_html)));

                image = findViewById(R.id.videoImage_H);
                // The video preview takes half the width left after three paddings, at a 2.2:1
                // ratio. For example, 1920 px wide with p = 48 gives (1920 - 144) / 2 = 888 px
                // wide and 403 px high.
                int width = (displayMetrics.widthPixels - p * 3) / 2;
                image.getLayoutParams().height = (int) (width / 2.2f);

                // The logo and play images are 120 dp square, and the second play image is that
                // size divided by 2.3, which is 104 px at density 2.
                int size = (int) (120 * displayMetrics.density);
                image = findViewById(R.id.videoImagePB_H);
                image.getLayoutParams().width = size;
                image.getLayoutParams().height = size;

                image = findViewById(R.id.cyroTiaLogo_H);
                image.getLayoutParams().width = size;
                image.getLayoutParams().height = size;

                image = findViewById(R.id.videoImagePB2_H);
                image.getLayoutParams().width = (int) ((float) size / 2.3f);
                image.getLayoutParams().height = (int) ((float) size / 2.3f);
                image.setPadding((int) (5 * displayMetrics.density), 0, 0, (int) (8 * displayMetrics.density));

                text = findViewById(R.id.exampleText_H);
                text.setPadding(0, 0, 0, p / 3);

                TextView btnLogin = findViewById(R.id.loginButton_H);
                TextView btnEnter = findViewById(R.id.enterButton_H);
                btnLogin.setBackgroundResource(R.drawable.ripple_effect);
                btnEnter.setBackgroundResource(R.drawable.ripple_effect);

                // Button padding is 12 dp, or 18 dp in layout mode 2; the login button is shown
                // only on a first run, and the enter button is hidden in journalInfo mode.
                int m = 12;
                if (bottomBarLayoutMode == 2) m = 18;
                p = (int) (m * displayMetrics.density);
                btnLogin.setPadding(p * 2, p, p * 2, p / 2);
                btnEnter.setPadding(p * 2, p / 2, p * 2, p);

                if (!firstRun) {
                    btnLogin.setVisibility(View.GONE);
                }
                if (journalInfo) {
                    btnEnter.setVisibility(View.GONE);
                }
            } else {
                ScrollView scroll = findViewById(R.id.emptyJournalSV);
                scroll.setVisibility(View.VISIBLE);

                // Portrait or small layouts use a base padding of 16, 20 or 24 dp for layout modes
                // 0, 1 and 2, plus 68 dp at the top only in portrait mode 0. At density 3 in mode
                // 0, p is 48 px and the top padding is 48 + 204 = 252 px.
                float ts;
                if (bottomBarLayoutMode == 2) ts = 24.0f;
                else if (bottomBarLayoutMode == 1) ts = 20.0f;
                else ts = 16.0f;
                int p = (int) (ts * displayMetrics.density);
                int topMargin = 0;
                if (orientation == Configuration.ORIENTATION_PORTRAIT && bottomBarLayoutMode == 0) {
                    topMargin = (int) (68 * displayMetrics.density);
                }
                View layout = findViewById(R.id.emptyJournalLayout);
                layout.setPadding(p, p + topMargin, p, p);

                View image = findViewById(R.id.cyroTiaLogo);
                image.setPadding(0, 0, p / 2, p / 2);

                TextView text = findViewById(R.id.emptyJournalText);
                text.setText(Html.fromHtml(getString(R.string.journal_caption_logged_html)));
                text.setPadding(0, 0, 0, p);

                // The preview height keeps a 2.2:1 ratio to the width inside the side paddings:
                // 1080 - 96 = 984 px wide gives a height of 447 px.
                image = findViewById(R.id.videoImage);
                int width = displayMetrics.widthPixels - p * 2;
                image.getLayoutParams().height = (int) (width / 2.2f);

                TextView btnLogin = findViewById(R.id.loginButton);
                TextView btnEnter = findViewById(R.id.enterButton);
                btnLogin.setBackgroundResource(R.drawable.ripple_effect);
                btnEnter.setBackgroundResource(R.drawable.ripple_effect);

                // Larger layout modes enlarge the images and text and give both buttons full-width
                // rows with a 32 dp left margin; the login button also sits 24 dp below the text
                // above it.
                if (bottomBarLayoutMode > 0) {
                    int size = (int) (120 * displayMetrics.density);
                    image = findViewById(R.id.videoImagePB);
                    image.getLayoutParams().width = size;
                    image.getLayoutParams().height = size;

                    image = findViewById(R.id.cyroTiaLogo);
                    image.getLayoutParams().width = size;
                    image.getLayoutParams().height = size;

                    image = findViewById(R.id.videoImagePB2);
                    image.getLayoutParams().width = (int) ((float) size / 2.3f);
                    image.getLayoutParams().height = (int) ((float) size / 2.3f);
                    image.setPadding((int) (5 * displayMetrics.density), 0, 0, (int) (8 * displayMetrics.density));

                    text = findViewById(R.id.cyroTiaLogoText);
                    text.setTextSize(32.0f);

                    text = findViewById(R.id.emptyJournalText);
                    text.setTextSize(20.0f);

                    text = findViewById(R.id.exampleText);
                    text.setTextSize(22.0f);
                    text.setPadding(0, 0, 0, p / 2);

                    btnLogin.setTextSize(28.0f);
                    btnEnter.setTextSize(28.0f);
                    int m = 12;
                    if (bottomBarLayoutMode == 2) m = 18;
                    p = (int) (m * displayMetrics.density);
                    btnLogin.setPadding(p * 2, p, 0, p);
                    btnEnter.setPadding(p * 2, p, 0, p);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins((int) (32 * displayMetrics.density), (int) (24 * displayMetrics.density), 0, 0);
                    btnLogin.setLayoutParams(lp);
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp1.setMargins((int) (32 * displayMetrics.density), 0, 0, 0);
                    btnEnter.setLayoutParams(lp1);
                }

                if (!firstRun) {
                    btnLogin.setVisibility(View.GONE);
                }
                if (journalInfo) {
                    btnEnter.setVisibility(View.GONE);
                }
            }
        } else {
            if (!reloadOnResume) {
                reloadJournal();
            }
            isLocked = true;
        }

        editPanel = findViewById(R.id.editPanelLight);

        // The tips list is built only when it is empty; each step targets one comment button and
        // carries its help title and text.
        if (helpTips == null || helpTips.isEmpty()) {
            helpTips = new ArrayList();
            helpTips.add(new TriStateImages(R.id.comment_photo_button, 24, 24, 24,
                    new int[][]{{0, -3}, {0, -3}, {0, -3}}, R.string.geo_map_photo_help_title, R.string.geo_map_photo_help_text));
            helpTips.add(new TriStateImages(R.id.comment_video_button, 24, 24, 24,
                    new int[][]{{0, -3}, {0, -3}, {0, -3}}, R.string.geo_map_video_help_title, R.string.geo_map_video_help_text));
            helpTips.add(new TriStateImages(R.id.comment_audio_button, 24, 24, 24,
                    new int[][]{{0, -3}, {0, -3}, {0, -3}}, R.string.geo_map_audio_help_title, R.string.geo_map_audio_help_text));
        }

        // The flag is stored before the tips run, so they appear automatically at most once;
        // runJournalHelp can replay them, and favourites mode never starts them automatically.
        boolean wasJournalHelpShown = AppPreferences.instance.prefs.getBoolean("was_journal_help_shown", false);
        if (!wasJournalHelpShown && !myPointsMode) {
            AppPreferences.instance.prefs.edit().putBoolean("was_journal_help_shown", true).commit();
            showHelpTips(0);
        }
    }

    /**
     * Stops the polling executor and records this screen as the last page visited.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (executor != null) executor.shutdown();
        AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoPOIGridActivity");
    }

    /**
     * While the shared audioRecordingStarting flag is set, each start queues a
     * GridCommentPollingRunnable on the two-thread executor. Otherwise a reload requested by
     * showOnMap runs once, and its flag is cleared.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (AGActionBarActivity.audioRecordingStarting) {
            if (executor == null) {
                executor = Executors.newFixedThreadPool(2);
            }
            executor.execute(new GridCommentPollingRunnable(this));
        } else if (reloadOnResume) {
            reloadJournal();
            reloadOnResume = false;
        }
    }

    /**
     * A comment just made from the journal opens its day's comments grid, scrolled to the end
     * where the new comment stands. The slot is cleared so the next poll does not find it again.
     */
    public final void openCommentGrid(Comment comment) {
        AppData.getInstance().setJustMadeComment(null);
        // Clearing the flag keeps onStart from queuing another polling task when this activity
        // comes back.
        audioRecordingStarting = false;
        Intent intent = new Intent(this, HotelInfoPOICommentsGridActivity.class);
        Bundle bundle = new Bundle();
        // The comment time is turned into its UTC day value, the same kind of day value passed as
        // userPoiDate elsewhere in this class.
        bundle.putLong("userPoiDate", UserDb.getDateInUTC(comment.getDate()));
        bundle.putString("destinationId", AppPreferences.instance.getDestinationId());
        bundle.putBoolean("scrollToEnd", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Fills poiList for the current level and rebuilds the grid. Without a destination, every city
     * is listed; with one, a year or month that has only one entry is chosen automatically, so the
     * grid opens at the first level offering more than one choice. isAddQuickResults stays true on
     * every level except the day list.
     */
    public final void reloadJournal() {
        boolean isAddQuickResults = true;
        if (!myPointsMode) {
            // Guards calls made before onCreate has found the grid view.
            if (recyclerView == null) {
                return;
            }
            poiList = new ArrayList();
            if (destinationId == null) {
                cityMode = true;
                poiList.addAll(AppData.getInstance().getUserDestinationsAGPois());
            } else if (showSingleCity) {
                cityMode = true;
                for (PoiItem poi : AppData.getInstance().getUserDestinationsAGPois()) {
                    if (poi.getId().equals(destinationId)) {
                        poiList.add(poi);
                        break;
                    }
                }
            } else {
                // A year passed in the extras skips this query. If the destination has comments in
                // one year only, for example a single item with id "2019", that id becomes
                // journalYear and the months are queried next, instead of showing a one-item grid.
                if (journalYear == null) {
                    List<PoiItem> result = AppData.getInstance().getUserYearsAGPois(destinationId, true);
                    if (result.size() == 1) {
                        journalYear = result.get(0).getId();
                        yearMode = false;
                    } else {
                        poiList.addAll(result);
                        yearMode = true;
                    }
                }
                if (!yearMode) {
                    // Months work the same way: a single month is chosen automatically, and once
                    // both year and month are chosen the grid lists that month's days.
                    if (journalMonth == null) {
                        List<PoiItem> result = AppData.getInstance().getUserMonthsAGPois(destinationId, Integer.valueOf(journalYear), true);
                        if (result.size() == 1) {
                            journalMonth = result.get(0).getId();
                            monthMode = false;
                        } else {
                            poiList.addAll(result);
                            monthMode = true;
                        }
                    }
                }
                if (!yearMode && !monthMode) {
                    poiList.addAll(AppData.getInstance().getUserDateAGPois(destinationId, Integer.valueOf(journalYear), Integer.valueOf(journalMonth), true));
                    isAddQuickResults = false;
                }
            }
            // Delete redirect: when the extras named a comment position above 0 and a day, the
            // item whose id equals that date and whose device id matches is found, and its
            // comments grid is opened with the same values. The extras are then removed from the
            // intent so a recreated activity does not redirect again.
            if (deleteCommentPosition > 0 && userPoiDate > 0) {

                Iterator<Object> iterator = poiList.iterator();
                while (true) {
                    if (iterator.hasNext()) {
                        Object obj = iterator.next();
                        if (((PoiItem) obj).getId() != null && ((PoiItem) obj).getId().equals(String.valueOf(userPoiDate)) && ((PoiItem) obj).poi.getDeviceId().equals(deviceId)) {
                            audioRecordingStarting = false;
                            Intent intent = new Intent(this, HotelInfoPOICommentsGridActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("deleteCommentPosition", deleteCommentPosition);
                            bundle.putLong("userPoiDate", userPoiDate);
                            bundle.putString("jurnal_year", journalYear);
                            bundle.putString("destinationId", destinationId);
                            bundle.putString("journal_month", journalMonth);
                            bundle.putString("activityTitle", savedActivityTitle);
                            bundle.putString("deviceId", deviceId);

                            intent.putExtras(bundle);
                            startActivity(intent);
                            break;
                        }

                    } else break;
                }
                getIntent().removeExtra("deleteCommentPosition");
                getIntent().removeExtra("userPoiDate");
                getIntent().removeExtra("t1");
                getIntent().removeExtra("d1");
            }
        }
        // computeGridMetrics supplies the column count, and half of counter pads each side of the
        // grid.
        GridMetrics gridMetrics = computeGridMetrics();
        spanCount = gridMetrics.columnCount;
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setPadding(counter / 2, 0, counter / 2, 0);
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        // Items of category 2 or 3 span every column, so with 3 columns each takes a whole row,
        // while other items take one cell.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public final int getSpanSize(int position) {

                if (((PoiItem) poiList.get(position)).getCategory() == 2 || ((PoiItem) poiList.get(position)).getCategory() == 3) {
                    return spanCount;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        TextView noFoundTV = findViewById(R.id.no_records_found_TV);
        // The empty-state text shows only when the level has no items.
        noFoundTV.setVisibility(poiList.isEmpty() ? View.VISIBLE : View.GONE);

        gridAdapter = new JournalGridAdapter(this,
                poiList, isAddQuickResults, displayMetrics.density, gridMetrics, destinationId,
                bottomBarLayoutMode);
        recyclerView.setAdapter(gridAdapter);
    }

    /**
     * Offline, the map opens only if the current destination's entry in the stored citiesViewMode
     * map equals "100"; any other value or a missing entry shows the network toast. With no
     * destination set, the map opens anyway. Before leaving, reloadOnResume is set, the player
     * queue is cleared and the current playback is skipped.
     */
    @Override
    public void showOnMap(View view) {

        if (!AppState.isConnectionUsable()) {
            String destinationId = AppPreferences.instance.getDestinationIdOrNull();
            Map<String, String> cityMapViewModes = AppPreferences.instance.getJsonMap("citiesViewMode");
            if (destinationId != null) {
                if (cityMapViewModes.get(destinationId) == null || !cityMapViewModes.get(destinationId).equals("100")) {
                    showToast(getResources().getString(R.string.network_unavailable));
                    return;
                }
            }
        }
        reloadOnResume = true;
        PlayerQueue.getInstance().clearEntries();
        PlaybackController.getInstance().skipCurrent();
        Intent intent = new Intent(this, FastMapActivity.class);
        Bundle data = new Bundle();
        if (isExpanded) data.putBoolean("search_item", true);
        AppData.getInstance().setSelectedPoiId(null);
        Node node = AppData.getInstance().getNodeById(nodeId);
        if (node instanceof NodeDocWrapper && ((NodeDocWrapper) node).getMapClustering()) {
            data.putBoolean("map_clustering_key", true);
        }
        // The map is asked to zoom with route id 0; the selected POI was cleared above, so none is
        // preselected.
        data.putBoolean("zoomToPoi", true);
        data.putInt("key_route_id", 0);
        intent.putExtras(data);
        startActivity(intent);
        RouteController.getInstance().dispatchEvent(new TextResult());
    }

    /**
     * Opens the popup menu for a grid item. The item's day and optional device id are read from a
     * sibling TextView, and the delete, open, rename and comment entries are added only when that
     * yields a day above 0.
     */
    public void itemMenu(View v) {
        if (v == null) {
            return;
        }
        popupMenu = new ToolbarPopupMenu(this,
                bottomBarLayoutMode, true, R.layout.layout_toolbar_grey_popup_menu, null);
        // The icon size grows with the layout mode: 50, 60 or 70 for modes 0, 1 and 2.
        int count = 50 + bottomBarLayoutMode * 10;
        // The item's id TextViews sit beside the button's parent; the one whose toString contains
        // "poiId" carries the id text.
        ViewGroup parent = (ViewGroup) v.getParent().getParent();
        TextView title = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView && child.toString().contains("poiId")) {
                title = (TextView) child;
                break;
            }
        }
        dayDate = 0;
        poiDeviceId = null;
        if (title != null && title.getText() != null) {
            try {
                String id = title.getText().toString();
                // The id text is either "day-device" or just "day": "1700000000000 - dev1" gives
                // dayDate 1700000000000 and poiDeviceId "dev1". Text with more than one dash, or
                // text that fails to parse, leaves dayDate at 0.
                if (id.contains("-")) {
                    String[] s = id.split("-");
                    if (s.length == 2) {
                        dayDate = Long.parseLong(s[0].trim());
                        poiDeviceId = s[1].trim();
                    }
                } else {
                    dayDate = Long.parseLong(title.getText().toString());
                }
            } catch (Exception e) {
                Logger2.logError(TAG, "Exception!!!", e);
            }
        }
        if (dayDate > 0) {

            Drawable deleteDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(getResources().getDrawable(R.drawable.delete2));
            deleteDrawable.setTint(Color.RED);
            popupMenu.addItem(2, popupMenu.context.getString(R.string.delete), deleteDrawable, count, count, 0);
            popupMenu.addStringItem(4, R.string.open, R.drawable.play_red_128, count, count, 0);
            popupMenu.addStringItem(7, R.string.rename, R.drawable.pencil_red, count, count, 0);
            popupMenu.addStringItem(8, R.string.comment, R.drawable.speech_bubble_128, count, count, 0);
        }
        popupMenu.itemClickListener = new ToolbarPopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItemData menuItem, View view) {

                // This method adds only orders 2, 4, 7 and 8; orders 1 and 3 lead to the web link
                // and to the make-public dialog.
                switch (menuItem.order) {
                    case 1:
                        menuItem.gravity = R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();
                        linkToWebFromMenu(HotelInfoPOIGridActivity.this, v);
                        break;
                    case 2:
                        menuItem.gravity = R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();
                        deleteCommentFromMenu(HotelInfoPOIGridActivity.this, v);
                        break;
                    case 3:
                        menuItem.gravity = R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();
                        sendLink(v);
                        break;
                    // Open starts a slideshow of that day's POIs, limited to the device when one
                    // was parsed, playing automatically from the first image.
                    case 4:
                        menuItem.gravity = R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();
                        Bundle data = new Bundle();
                        Intent intent = new Intent(HotelInfoPOIGridActivity.this, SlideShowCommentActivity.class);
                        data.putBoolean("autoPlay", true);
                        data.putString("jurnal_year", journalYear);
                        data.putString("destinationId", destinationId);
                        data.putString("journal_month", journalMonth);
                        List<PoiItem> pois;
                        if (poiDeviceId != null) {
                            pois = AppData.getInstance().getUserPOIByDateAndDeviceId(dayDate, poiDeviceId, destinationId);
                        } else {
                            pois = AppData.getInstance().getUserPOIByDate(dayDate, destinationId);
                        }
                        ArrayList<String> yearIds = new ArrayList<String>();
                        for (int i = 0; i < pois.size(); i++) {
                            yearIds.add(pois.get(i).getId());
                        }
                        data.putInt("KEY_IMAGEINDEX", 0);
                        data.putStringArrayList("poiList", yearIds);
                        intent.putExtras(data);
                        startActivity(intent);
                        overridePendingTransition(R.anim.move_in, R.anim.move_out);
                        break;
                    // Rename and comment share the edit panel: mode 0 shows the title field, and
                    // mode 1 shows the note field.
                    case 7:
                        popupMenu.popupWindow.dismiss();
                        showEditPanel(HotelInfoPOIGridActivity.this, v, 0);
                        break;
                    case 8:
                        popupMenu.popupWindow.dismiss();
                        showEditPanel(HotelInfoPOIGridActivity.this, v, 1);
                        break;
                    default:
                        break;
                }
                return true;
            }
        };

        popupMenu.showAtAnchor(v, bottomBarLayoutMode, getResources().getConfiguration().orientation, R.color.color_white_true);
    }

    /**
     * Asks for confirmation, then deletes the chosen day's documents for that device and
     * destination through UserDb. If the deleted day is today, the map filter's item for today's
     * comments is removed as well. The grid reloads after success or failure, but nothing happens
     * when no UserDb instance exists.
     */
    private void deleteComment(View v) {
        Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, getString(R.string.about_day_delete),
                getString(R.string.are_you_sure),
                getString(R.string.answer_yes),
                getString(R.string.answer_no), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (UserDb.getInstance(null) != null) {
                            if (!UserDb.getInstance(null).deleteDayDocuments(dayDate, poiDeviceId, destinationId)) {
                                showToast(getString(R.string.failed_delete_day));
                            } else {
                                showToast(getString(R.string.complete_delete_comment));

                                if (AppData.getInstance().getMapFilter() != null) {
                                    // Today is matched by comparing the UTC day value of the
                                    // current time with dayDate.
                                    boolean isToday = UserDb.getInstance(AGApplication.context) != null
                                            && UserDb.getDateInUTC(new Date().getTime()).longValue() == dayDate;
                                    if (isToday) {
                                        FilterItem filterItem = new FilterItem();
                                        filterItem.key = "userThisDayComments";
                                        AppData.getInstance().getMapFilter().remove(filterItem);
                                    }
                                }
                            }
                            reloadJournal();
                        }
                    }
                }, new DeleteDialogNoOpListener(), R.layout.alert_dialog_3);

        // Touching outside the dialog does not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Works only online, and offline the call does nothing. The journal's external id is looked up
     * for the destination, day and device, then handed to a new JournalLinkTask.
     */
    private void linkToWeb(View v) {
        if (!AppState.isConnectionUsable()) {
            return;
        } else {
            final UserDb userDb = UserDb.getInstance(this);
            final String journalId = userDb.getJournalExtId(destinationId, String.valueOf(dayDate), poiDeviceId);
            new JournalLinkTask(this, journalId);
        }
    }

    /**
     * Static entry points that the popup menu's listener calls with this activity.
     */
    public static void linkToWebFromMenu(HotelInfoPOIGridActivity activity, View v) {
        activity.linkToWeb(v);
    }

    public static void deleteCommentFromMenu(HotelInfoPOIGridActivity activity, View v) {
        activity.deleteComment(v);
    }

    /**
     * Opens the edit panel on the item behind the tapped menu. The day's sort order and the item's
     * position come from sibling TextViews whose toString contains "groupId" and "positionNbr". A
     * missing value, a non-numeric position or a failed lookup shows the failure toast and leaves
     * the panel closed. The position indexes poiList directly.
     */
    public static void showEditPanel(HotelInfoPOIGridActivity itemPoint, View v, int mode) {
        if (UserDb.getInstance(null) == null) {
            return;
        }
        String daySortOrder = null;
        TextView daySortOrderTV;
        TextView positionNbrTV;
        int positionNumber = -1;
        ViewGroup itemLayout;
        try {
            itemLayout = (ViewGroup) v.getParent().getParent();
            positionNbrTV = null;
            daySortOrderTV = null;
            for (int i = 0; i < itemLayout.getChildCount(); i++) {
                View child = itemLayout.getChildAt(i);
                if (child instanceof TextView && child.toString().contains("groupId")) {
                    daySortOrderTV = (TextView) child;
                } else if (child instanceof TextView && child.toString().contains("positionNbr")) {
                    positionNbrTV = (TextView) child;
                }
            }
            if (daySortOrderTV != null && daySortOrderTV.getText() != null) {
                daySortOrder = daySortOrderTV.getText().toString();
            }
            if (positionNbrTV != null && positionNbrTV.getText() != null) {
                positionNumber = Integer.parseInt(positionNbrTV.getText().toString());
            }
        } catch (Exception e) {
            Logger2.logError(TAG, "Exception!!!", e);
            showToast(itemPoint.getResources().getString(R.string.failed_delete_comment));
            return;
        }
        if (daySortOrder == null || positionNumber <= -1) {
            showToast(itemPoint.getResources().getString(R.string.failed_delete_comment));
            return;
        }
        // Each mode shows one sub-panel, hides the other, and passes the item, mode, sort order
        // and position to init.
        if (mode == 0) {
            itemPoint.editPanel.setVisibility(View.VISIBLE);
            itemPoint.editPanel.notePanel.setVisibility(View.GONE);
            itemPoint.editPanel.titlePanel.setVisibility(View.VISIBLE);
            itemPoint.editPanel.titlePanel.setBackgroundColor(0xff0080ff);
            itemPoint.editPanel.init((PoiItem) itemPoint.poiList.get(positionNumber), 0, daySortOrder, positionNumber);
        }
        if (mode == 1) {
            itemPoint.editPanel.setVisibility(View.VISIBLE);
            itemPoint.editPanel.notePanel.setVisibility(View.VISIBLE);
            itemPoint.editPanel.notePanel.setBackgroundColor(0xff0080ff);
            itemPoint.editPanel.titlePanel.setVisibility(View.GONE);
            itemPoint.editPanel.init((PoiItem) itemPoint.poiList.get(positionNumber), 1, daySortOrder, positionNumber);
        }
    }

    /**
     * Supplies the journal background only on a first run; otherwise it returns null.
     */
    @Override
    public final Drawable getIcon() {
        Drawable background = null;
        if (firstRun) {
            try {
                background = getResources().getDrawable(R.drawable.journal_background);
            } catch (OutOfMemoryError outOfMemoryError) {
                // sometimes image is too big so we won't display it
                background = null;
            }
        }
        return background;
    }

    /**
     * Hides the edit panel; onBackPressed calls it with a null view.
     */
    public void cancel(View v) {
        editPanel.setVisibility(View.GONE);
    }

    /**
     * Marks the journal as entered and restarts this activity with the same intent and no
     * transition, so the new instance loads the grid instead of the intro unless journalInfo is
     * set.
     */
    public void enterJournal(View v) {
        journalEntered = true;
        finish();
        Intent intent = getIntent();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Handles a tap on a grid item, ignoring taps that come within 1000 ms of the last accepted
     * one. nodeData is the tapped item's id: a city id, a year, a month or a day value, depending
     * on the level. The first three open a deeper instance of this activity, and a day opens its
     * comments grid.
     */
    @Override
    public final void onViewTextChosen(View view, String nodeData) {
        long timeMs = SystemClock.elapsedRealtime();
        long delta = timeMs - lastActionTime;
        if (delta > 1000) {
            lastActionTime = timeMs;
            if (nodeData != null) {
                {
                    Bundle data = new Bundle();
                    Intent internalIntent = null;
                    if (cityMode) {
                        audioRecordingStarting = false;
                        internalIntent = new Intent(this, HotelInfoPOIGridActivity.class);
                        data.putString("destinationId", nodeData);
                    } else if (yearMode) {
                        audioRecordingStarting = false;
                        internalIntent = new Intent(this, HotelInfoPOIGridActivity.class);
                        data.putString("jurnal_year", nodeData);
                        data.putString("destinationId", destinationId);
                        data.putString("activityTitle", nodeData);
                    } else if (monthMode) {
                        audioRecordingStarting = false;
                        internalIntent = new Intent(this, HotelInfoPOIGridActivity.class);
                        data.putString("jurnal_year", journalYear);
                        data.putString("destinationId", destinationId);
                        data.putString("journal_month", nodeData);
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, Integer.parseInt(journalYear));
                        cal.set(Calendar.MONTH, Integer.parseInt(nodeData));
                        // For the month title, journalYear "2020" and nodeData "5" set
                        // Calendar.MONTH to 5, which Calendar counts from 0, so "LLLL yyyy" gives
                        // "June 2020" in an English locale.
                        SimpleDateFormat format = new SimpleDateFormat("LLLL yyyy");
                        format.setCalendar(cal);
                        String activityTitle = format.format(cal.getTime());
                        data.putString("activityTitle", activityTitle);
                    } else {
                        audioRecordingStarting = false;
                        internalIntent = new Intent(this, HotelInfoPOICommentsGridActivity.class);
                        data.putLong("userPoiDate", Long.parseLong(nodeData));
                        data.putString("jurnal_year", journalYear);
                        data.putString("destinationId", destinationId);
                        data.putString("journal_month", journalMonth);
                        // The device id is the part after the dash in the item's "poiId" TextView;
                        // a day id without a dash passes no device id.
                        try {
                            ViewGroup parent = (ViewGroup) view;
                            for (int i = 0; i < parent.getChildCount(); i++) {
                                View child = parent.getChildAt(i);
                                if (child instanceof TextView && ((TextView) child).getText() != null && child.toString().contains("poiId")) {
                                    String id = ((TextView) child).getText().toString();
                                    String[] s = id.split("-");
                                    if (s.length == 2) {
                                        data.putString("deviceId", s[1].trim());
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Logger2.logError(TAG, "Exception!!!", e);
                        }
                        // The comments grid's title is the text of the first TextView whose
                        // toString contains "title"; lookup failures are only logged.
                        try {
                            ViewGroup parent = (ViewGroup) view;
                            for (int i = 0; i < parent.getChildCount(); i++) {
                                View child = parent.getChildAt(i);
                                if (child instanceof TextView && ((TextView) child).getText() != null && child.toString().contains("title")) {
                                    data.putString("activityTitle", ((TextView) child).getText().toString());
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Logger2.logError(TAG, "Exception!!!", e);
                        }
                    }
                    internalIntent.putExtras(data);
                    startActivity(internalIntent);
                    overridePendingTransition(R.anim.move_in, R.anim.move_out);
                }
            }
        }
    }

    /**
     * Online, it opens the login screen with register mode off and closes this screen; offline, it
     * only shows a toast.
     */
    public void login(View v) {
        if (AppState.isConnectionUsable()) {
            AppData.getInstance().setRegisterMode(false);
            startActivity(new Intent(this, HotelInfoLoginActivity.class));
            overridePendingTransition(R.anim.move_in, R.anim.move_out);
            finish();
        } else {
            showToast(getResources().getString(R.string.network_unavailable));
        }
    }

    /**
     * Back closes a visible services list first, then the edit panel, and only then leaves with
     * the reverse slide animation.
     */
    @Override
    public final void onBackPressed() {
        FrameLayout serviceListContainer = findViewById(R.id.serviceListContainer);
        if (serviceListFragment != null && serviceListFragment.getView() != null
                && serviceListFragment.getView().getVisibility() == View.VISIBLE && serviceListContainer != null) {
            hideServiceList();
            return;
        } else if (editPanel != null && editPanel.getVisibility() == View.VISIBLE) {
            cancel(null);
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }

    /**
     * Replays the help tips from the first one.
     */
    public void runJournalHelp(View view) {
        showHelpTips(0);
    }

    /**
     * Shows the tip at index and chains to the next: a tip dismissed other than by the user
     * advances to index + 1, while a user dismissal ends the sequence. Targets that are missing,
     * hidden or fail to build are skipped, and an index outside the list ends the chain.
     */
    public final void showHelpTips(final int index) {
        if (helpTips != null && index > -1 && index < helpTips.size()) {
            try {
                final View v = findViewById(((TriStateImages) helpTips.get(index)).mode);
                if (v != null && v.getVisibility() != View.GONE && v.getVisibility() != View.INVISIBLE) {
                    // Text sizes are 20/16 in layout mode 0, 22/18 in mode 1 and 24/20 otherwise.
                    int titleSize = 24;
                    int textSize = 20;
                    if (bottomBarLayoutMode == 1) {
                        titleSize = 22;
                        textSize = 18;
                    } else if (bottomBarLayoutMode == 0) {
                        titleSize = 20;
                        textSize = 16;
                    }
                    float scale = displayMetrics.density;
                    // The entry for the current layout mode holds the gravity and the left and
                    // upward shifts in dp, which are scaled by density: a 10 dp shift at density 2
                    // becomes 20 px.
                    final int position = ((Integer[]) ((TriStateImages) helpTips.get(index)).entries.get(bottomBarLayoutMode))[0];
                    int moveLeft = ((Integer[]) ((TriStateImages) helpTips.get(index)).entries.get(bottomBarLayoutMode))[1];
                    int moveUp = ((Integer[]) ((TriStateImages) helpTips.get(index)).entries.get(bottomBarLayoutMode))[2];
                    TooltipBuilder builder = TooltipBuilder.create(v,
                            getString(((TriStateImages) helpTips.get(index)).lowIndex),
                            getString(((TriStateImages) helpTips.get(index)).highIndex),
                            (int) (moveLeft * scale), (int) (moveUp * scale));
                    builder.backgroundColor = R.color.color_blue_true;
                    builder.applyDefaults();
                    builder.textColor = R.color.color_white_true;
                    builder.setTitleSize(titleSize);
                    builder.iconColor = R.color.color_white_true;
                    builder.setTypeface(Typeface.SANS_SERIF);
                    builder.setTextSize(textSize);
                    builder.borderColor = R.color.color_white_true;
                    builder.dismissOnTouch = true;
                    builder.showArrow = false;
                    builder.roundedCorners = true;
                    builder.shadow = true;
                    builder.gravity = position;
                    TooltipView.show(this, builder, new TooltipView.TooltipListener() {
                        @Override
                        public final void onDismissed(TooltipView tooltip, boolean fromUser) {
                            tooltip.setCancelable(true);
                            if (fromUser) {
                                return;
                            }
                            showHelpTips(index + 1);
                        }
                    });
                } else {
                    showHelpTips(index + 1);
                }
            } catch (Exception e) {
                Logger2.logError(TAG, "Exception!!!", e);
                showHelpTips(index + 1);
            }
        }
    }

    /**
     * After confirmation, it asks the server over HTTP to make the chosen day's journal public. If
     * the reply is 200 with access "pub", it opens a mail composer whose subject is "First Last,
     * City, dd/MM/yyyy" and whose body carries the public journal address.
     */
    public void sendLink(View v) {

        Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, getString(R.string.journal_make_public),
                getString(R.string.are_you_sure),
                getString(R.string.answer_yes),
                getString(R.string.answer_no), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                        String s = HotelInfoPreferences.getFirstName() + " " + HotelInfoPreferences.getLastName();
                        s += ", " + AppData.getInstance().getDestination().getName();
                        s += ", " + format.format(new Date(dayDate));
                        final UserDb userDb = UserDb.getInstance(HotelInfoPOIGridActivity.this);
                        String journalId = userDb.getJournalExtId(destinationId, String.valueOf(dayDate), poiDeviceId);
                        // The stored user token is set on the request helper before the GET
                        // request is sent.
                        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                        ResponseData response = HttpRequestHelper.sendGetRequest("https://portal.example/rest/journal/access/" + journalId + "/pub");
                        // Any other reply, including a null response, ends without opening a mail.
                        boolean success = response != null && response.getCode() == 200 &&
                                (response.getBody().get("access").equals("pub"));
                        if (success) {
                            String url = "https://portal.example/" + AppPreferences.instance.getDestinationLanguage() + "/#/journal/display/" + journalId;
                            String mailto = "mailto: " +
                                    "?subject=" + Uri.encode(s) +
                                    "&body=" + Uri.encode(getString(R.string.journal_mail_body_1)
                                            + " " + AppData.getInstance().getDestination().getName()
                                            + ", " + format.format(new Date(dayDate)) + "\n\n"
                                            + getString(R.string.journal_mail_body_2) + " \n "
                                            + Html.fromHtml("<a href=\\\" " + url + "\">" + url + "</a>"));

                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse(mailto));
                            startActivity(emailIntent);
                        }
                    }
                }, new SendLinkDialogNoOpListener(), R.layout.alert_dialog_3);

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Fades the tapped view with the shared alpha animation, then opens the map.
     */
    public void showOnMapOrAnimation(View view) {
        view.startAnimation(alphaAnimation);
        showOnMap(view);
    }

    /**
     * Plays the journal demo video. It uses the local file when that exists and the help was
     * loaded, and otherwise streams it from the server; each case opens its own slideshow activity
     * by name.
     */
    public void startVideo(View view) {
        HashMap<String, Object> data;
        String activityName;

        if (new File(ResourceProvider.getlocalJournalVideoPath()).exists()
                && AppData.getInstance().getWasJournalHelpLoaded()) {
            data = new HashMap<>();
            data.put("videoPath", ResourceProvider.getlocalJournalVideoPath());
            activityName = ".hotels.SlideShowVideoHelpActivity";
        } else {
            data = new HashMap<>();
            int serverConfig = AppBootstrap.ZERO;
            data.put("videoPath", "https://portal.example/pub/download/journal-demo/mobile.journal_example_640x360.mp4");
            activityName = ".hotels.SlideShowStreamVideoHelpActivity";
        }
        openActivityNode(activityName, data);
        overridePendingTransition(R.anim.move_in, R.anim.move_out);
    }

}
