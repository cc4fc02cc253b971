/*
 * Shows one day's journal of user comments, photos and videos for a destination as a grid,
 * optionally narrowed to one device. onCreate reads the intent extras, builds the title and
 * toolbar, attaches the services list fragment and may start the first-run help tips, then calls
 * loadJournalItems, which fills poiItems and binds a JournalGridAdapter. Item taps open
 * SlideShowCommentActivity with the ordered id list. The item menu either deletes a comment
 * through UserDb and restarts HotelInfoPOIGridActivity, or opens the shared EditPanelLight. When a
 * recording is pending, onStart runs a CommentPollingRunnable on a two-thread executor, and
 * onDestroy shuts that executor down.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.graphhopper.util.Helper;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserCacheDb;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.data.sqllite.CommentDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.components.hotels.EditPanelLight;
import com.cyrotia.mtg.model.mobile.ActionLog;
import app.ui.adapter.JournalGridAdapter;
import app.callbacks.MapShowListener;
import app.dialog.AlertDialogBuilder;
import app.hotels.filter.FilterItem;
import app.hotels.filter.MenuItemData;
import app.hotels.filter.ToolbarPopupMenu;
import logging.Logger2;
import app.poi.PoiItem;
import app.settings.AppPreferences;
import app.state.AppState;
import util.StringConcat;
import app.ui.support.TriStateImages;
import app.tooltip.TooltipBuilder;
import app.tooltip.TooltipView;
import util.PathUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HotelInfoPOICommentsGridActivity extends AGActionBarActivity implements ViewTextCallback, MapShowListener {

    private static final String LOGCAT_TAG = "HotelInfoPOICommentsGridActivity";

    public static final int DEFAULT_POSITION = 0;

    /**
     * TriStateImages entries in display order; showHelpTip reads each one's mode as a view id,
     * lowIndex and highIndex as title and text string ids, and entries indexed by
     * bottomBarLayoutMode as an Integer[] of gravity, width and height.
     */
    public ArrayList helpHints;

    public ToolbarPopupMenu popupMenu;
    public ExecutorService executor;
    public JournalGridAdapter adapter;
    public EditPanelLight editPanel;
    public String activityTitle = null;
    public ArrayList<String> poiList;
    public String journalYear;
    public String journalMonth;
    /**
     * UTC day key of the journal shown, as compared with UserDb.getDateInUTC; zero means no day,
     * which sends showOnMap to the map instead of playback.
     */
    public volatile long userPoiDate;
    /**
     * One-based position of an item to open at once in the slideshow; 0 and the marker 10000 mean
     * none.
     */
    public int deleteCommentPosition;
    public String destinationId;
    /**
     * One-shot request, consumed and reset by loadJournalItems, to scroll the grid to its last
     * item.
     */
    public boolean scrollToEnd;
    /**
     * When non-null, loadJournalItems keeps only this device's items, and it is passed on to the
     * slideshow and playback screens.
     */
    public String deviceId;
    public List<PoiItem> poiItems;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_journal_recycle_grid);

        // All setup, including loading the grid, happens only when extras are present; without
        // them the layout stays empty.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null){
            deleteCommentPosition = bundle.getInt("deleteCommentPosition");
            userPoiDate = bundle.getLong("userPoiDate");
            activityTitle = bundle.getString("activityTitle");
            journalYear = bundle.getString("jurnal_year");
            journalMonth = bundle.getString("journal_month");
            destinationId = bundle.getString("destinationId");
            deviceId = bundle.getString("deviceId");
            scrollToEnd = bundle.getBoolean("scrollToEnd", false);
            String nodeId = bundle.getString("nodeId");
            if(nodeId != null){
                // A node id takes priority over any passed title: the node's name becomes the
                // title and an Open action for that node is written to the user cache.
                activityTitle = AppData.getInstance().getNodeById(nodeId).getName();
                ActionLog al = new ActionLog();
                al.setDate(new Date().getTime());
                al.setObjecttype(ActionLog.ObjectType.Node);
                al.setObjectAction(ActionLog.ObjectAction.Open);
                al.setObjectId(nodeId);
                UserCacheDb.getInstance(this).saveActionLog(al);
            }
            poiList = bundle.getStringArrayList("poiList");
            // A date title is built only when no title came from the extras or the node, formatted
            // in the app's current language as day, short month, year and short weekday.
            if(userPoiDate != 0 && activityTitle == null) {
                Locale currentLocale = Helper.getLocale(AppPreferences.instance.getCurrentLanguage());
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy, E", currentLocale);
                activityTitle = sdf.format(new Date(userPoiDate));
            }

            isPaused = true;

            // A fresh start adds a new retained fragment under tag "777". After recreation the
            // retained instance is found by that tag and its activity reference is pointed at this
            // new instance. If it is absent, the resulting exception is caught and
            // serviceListFragment stays null.
            if (savedInstanceState == null) {
                File cacheFile = new File(PathUtils.join(new StringBuilder().append(AppState.getStoragePath()), File.separator, "servicesCache.json"));

                // By operator precedence this reads as (non-empty cache file) OR usable
                // connection; either one is enough to build the services list.
                if (cacheFile.exists() && (cacheFile.length() != 0) || AppState.isConnectionUsable()) {
                    serviceListFragment = new ServicesListFragment();
                    serviceListFragment.activity = this;
                    serviceListFragment.setRetainInstance(true);
                    serviceListFragment.cacheFile = cacheFile;
                    FragmentManager fm = getSupportFragmentManager();
                    fm.beginTransaction().add(R.id.serviceListContainer, serviceListFragment, "777").commit();
                } else {
                    // With neither a cached services file nor a connection, calling is turned off
                    // instead of adding the fragment.
                    isCallEnabled = false;
                }
            } else {
                try {
                    FragmentManager fm = getSupportFragmentManager();
                    serviceListFragment = (ServicesListFragment) fm.findFragmentByTag("777");
                    serviceListFragment.activity = this;
                } catch (Exception ex) {
                }
            }

            setupToolbar(activityTitle == null ? getResources().getString(R.string.city_services_jourlal) : activityTitle);

            // FAB
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.rightBottomButtonFAB);
            if(fab != null) {
                fab.setVisibility(View.VISIBLE);
                fab.setIcon(R.drawable.play_128_grey);
            }
            // The play button stays visible only when this journal belongs to the destination
            // currently selected in preferences; otherwise it is hidden and isPaused is reset to
            // false.
            if(!AppPreferences.instance.getDestinationId().equals(this.destinationId)){
                isPaused = false;
                fab = (FloatingActionButton) findViewById(R.id.rightBottomButtonFAB);
                if(fab != null) {
                    fab.setVisibility(View.GONE);
                }
            }

            // Hints are built only once per instance, so a later pass keeps the existing list and
            // its order: photo, video, audio.
            if(helpHints == null || helpHints.isEmpty()) {
                helpHints = new ArrayList();
                // photo
                helpHints.add(new TriStateImages(R.id.comment_photo_button, 26, 22, 32, new int[][]{{0, -3}, {0, -5}, {0, -3}}, R.string.geo_map_photo_help_title, R.string.geo_map_photo_help_text));
                // video
                helpHints.add(new TriStateImages(R.id.comment_video_button, 26, 22, 32, new int[][]{{0, -3}, {0, -6}, {0, -3}}, R.string.geo_map_video_help_title, R.string.geo_map_video_help_text));
                // audio
                helpHints.add(new TriStateImages(R.id.comment_audio_button, 26, 22, 32, new int[][]{{0, -3}, {0, -2}, {0, 0}}, R.string.geo_map_audio_help_title, R.string.geo_map_audio_help_text));
            }

            if( !AppPreferences.instance.prefs.getBoolean("was_journal_help_shown", false) ) {
                // The flag is committed before the first tip is shown, so the tips start on their
                // own only once; runJournalHelp replays them on demand.
                AppPreferences.instance.prefs.edit().putBoolean("was_journal_help_shown", true).commit();
                showHelpTip(0);
            }

            loadJournalItems();
        }
    }

    /**
     * Shows the help tip at index and then moves forward one tip at a time. An index outside the
     * list ends the chain. A button that is missing, gone or invisible, or any exception, skips
     * straight to index + 1.
     */
    public final void showHelpTip(final int index) {
        if(helpHints != null && index > -1 && index < helpHints.size()) {
            try {
                View hView = findViewById(((TriStateImages) helpHints.get(index)).mode);
                if(hView != null && hView.getVisibility() != View.GONE && hView.getVisibility() != View.INVISIBLE) {
                    // Text sizes depend on the bottom bar mode: 0 gives 20/16, 1 gives 22/18, and
                    // any other mode keeps 24/20.
                    int titleTextSize = 24;
                    int mainTextSize = 20;
                    if(bottomBarLayoutMode == 0){
                        titleTextSize = 20;
                        mainTextSize = 16;
                    }else if(bottomBarLayoutMode == 1){
                        titleTextSize = 22;
                        mainTextSize = 18;
                    }
                    float scale = displayMetrics.density;
                    int gravity = ((Integer[])((TriStateImages) helpHints.get(index)).entries.get(bottomBarLayoutMode))[0];
                    // Width and height are stored in dp and scaled by density; for example, an
                    // entry of 30 at density 2.0 gives 60 px.
                    int tw = (int)(((Integer[])((TriStateImages) helpHints.get(index)).entries.get(bottomBarLayoutMode))[1] * scale);
                    int th = (int)(((Integer[])((TriStateImages) helpHints.get(index)).entries.get(bottomBarLayoutMode))[2] * scale);
                    TooltipBuilder builder = TooltipBuilder.create(hView, getString(((TriStateImages) helpHints.get(index)).lowIndex), getString(((TriStateImages) helpHints.get(index)).highIndex), tw, th);
                    builder.backgroundColor = R.color.color_blue_true;
                    builder.applyDefaults();
                    builder.textColor = R.color.color_white_true;
                    builder.setTitleSize(titleTextSize);
                    builder.titleColor = R.color.color_white_true;
                    builder.setTypeface(Typeface.SANS_SERIF);
                    builder.setTextSize(mainTextSize);
                    builder.borderColor = R.color.color_white_true;
                    builder.outsideTouchable = true;
                    builder.showArrow = false;
                    builder.dismissOnTap = true;
                    builder.animated = true;
                    builder.gravity = gravity;

                    TooltipView.TooltipListener ttl = new TooltipView.TooltipListener() {

                        @Override
                        public void onDismissed(TooltipView tooltip, boolean fromUser) {
                            tooltip.dismiss(true);
                            // A tip the user dismissed ends the sequence; any other dismissal
                            // moves on to the next hint.
                            if(!fromUser) {
                                showHelpTip(index + 1);
                            }
                        }
                    };
                    TooltipView.show(this, builder, ttl);
                } else {
                    showHelpTip(index + 1);
                }
            } catch(Exception ex) {
                Logger2.error(LOGCAT_TAG, "Exception!!!", ex);
                showHelpTip(index + 1);
            }
        }
    }

    /**
     * Builds the per-item menu anchored on the tapped item's view. The anchor is passed on to
     * delete or edit, which find the item's id by walking up from it.
     */
    public void itemMenu(final View anchor){
        popupMenu = new ToolbarPopupMenu(this, bottomBarLayoutMode, true, R.layout.layout_toolbar_grey_popup_menu, null);
        // Row height grows by 10 per bottom bar mode: 50 for mode 0, 60 for mode 1, 70 for mode 2.
        int itemh = 50 + bottomBarLayoutMode * 10;

        popupMenu.addStringItem(2, R.string.delete, R.drawable.delete2, itemh, itemh, 0);
        popupMenu.addStringItem(7, R.string.rename, R.drawable.pencil_red, itemh, itemh, 0);
        popupMenu.addStringItem(8, R.string.comment, R.drawable.speech_bubble_128, itemh, itemh, 0);

        popupMenu.itemClickListener = new ToolbarPopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItemData item, View view) {
                // The menu order values identify the actions: 2 deletes, 7 edits the title (panel
                // mode 0) and 8 edits the note (panel mode 1). Any other order is still reported
                // as handled.
                switch (item.order) {
                    // delete item
                    case 2:
                        popupMenu.popupWindow.dismiss();
                        deleteComment(anchor);
                        return true;
                    case 7:
                        popupMenu.popupWindow.dismiss();
                        showEditPanel(HotelInfoPOICommentsGridActivity.this, anchor, 0);
                        return true;
                    case 8:
                        popupMenu.popupWindow.dismiss();
                        showEditPanel(HotelInfoPOICommentsGridActivity.this, anchor, 1);
                        return true;
                }

                return true;
            }
        };

        popupMenu.showAtAnchor(anchor, bottomBarLayoutMode, getResources().getConfiguration().orientation, R.color.color_white_true);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdown stops new polling tasks from being accepted but lets one already running
        // finish.
        if(executor != null){
            executor.shutdown();
        }
        // Records the day grid screen, not this one, as the last page.
        AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoPOIGridActivity");
    }

    /**
     * Asks for confirmation, then deletes the comment behind the tapped item. The "no" button does
     * nothing, and outside taps are ignored.
     */
    public void deleteComment(final View view) {

        Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, getString(R.string.about_comment_delete),
                getString(R.string.are_you_sure),
                getString(R.string.answer_yes),
                getString(R.string.answer_no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing happens on "yes" if the user database is not available.
                        if(UserDb.getInstance(null) != null) {
                            long commentId = 0;
                            try {
                                // The comment id is read from a sibling TextView under the tapped
                                // view's grandparent, picked because its toString text contains
                                // "poiId".
                                ViewGroup vg = (ViewGroup) view.getParent().getParent();
                                TextView cidtv = null;
                                for (int i = 0; i < vg.getChildCount(); i++) {
                                    View childAt = vg.getChildAt(i);
                                    if (childAt instanceof TextView && childAt.toString().contains("poiId")) {
                                        cidtv = (TextView) childAt;
                                        break;
                                    }
                                }
                                if (cidtv != null && cidtv.getText() != null) {
                                    String cids = cidtv.getText().toString();
                                    String[] cidParts;
                                    // For text with one dash, the part before it is the id; for
                                    // example, "1712-Title" gives 1712. Text with more than one
                                    // dash leaves commentId at 0. Text without a dash must parse
                                    // as a whole number, and a failure to parse shows the failure
                                    // toast.
                                    if (cids.contains("-")) {
                                        cidParts = cids.split("-");
                                        if (cidParts.length == 2) {
                                            commentId = Long.parseLong(cidParts[0].trim());
                                        }
                                    } else {
                                        commentId = Long.parseLong(cids);
                                    }
                                }
                            } catch (Exception ex) {
                                Logger2.error(LOGCAT_TAG, "Exception!!!", ex);
                                AGActionBarActivity.showToast(getResources().getString(R.string.failed_delete_comment));
                                return;
                            }

                            // The call must return three elements. Element 0 is the comment's UTC
                            // day key and must be non-empty, and element 2 is compared with
                            // comment device ids below. Any other result ends with the failure
                            // toast.
                            final String[] uidCidOversion = UserDb.getInstance(null).setCommentAsUserDeleted(commentId, destinationId);
                            if (uidCidOversion == null || uidCidOversion.length != 3 || uidCidOversion[0] == null || uidCidOversion[0].isEmpty()) {
                                AGActionBarActivity.showToast(getResources().getString(R.string.failed_delete_comment));
                                return;
                            }
                            String sId = StringConcat.concat("", commentId);
                            // The id is added to the temporary removal set only once, so repeated
                            // deletes do not add duplicates.
                            if (!AppData.getInstance().getUserPOIsMinusTemporal().contains(sId)) {
                                AppData.getInstance().getUserPOIsMinusTemporal().add(sId);
                            }
                            long userUTCDate = Long.parseLong(uidCidOversion[0]);
                            // The map filter is adjusted only for a comment from today. Once no
                            // comments are left for that day the whole "userThisDayComments"
                            // filter is removed; otherwise only this id is removed from the tags
                            // of the filter's first entry.
                            if (AppData.getInstance().getMapFilter() != null && isToday(userUTCDate)) {
                                FilterItem f = new FilterItem();
                                f.key = "userThisDayComments";
                                if (AppData.getInstance().getMapFilter().contains(f)) {
                                    if (UserDb.getInstance(null).getCommentIdsByDate(userUTCDate).isEmpty()) {
                                        AppData.getInstance().getMapFilter().remove(f);
                                    } else {
                                        // remove the deleted comment from jornal filtering map
                                        ((FilterItem) AppData.getInstance().getMapFilter().get(0)).tags.remove(sId);
                                    }
                                }
                            }
                            // delete the day multimedia documents as well
                            if (uidCidOversion[2] != null) {
                                // Day documents are removed only when no remaining, non-deleted
                                // comment of that device on that day has a mime type, that is, no
                                // media is left.
                                boolean reset = true;
                                // Comments are grouped under a header key made of the destination
                                // id, an underscore and the day key.
                                List<Comment> cl = CommentDB.getInstance().getAllCommentsForHeader(destinationId + "_" + userUTCDate);
                                for (Comment c : cl) {
                                    if (c.getDeviceId().equals(uidCidOversion[2]) && !c.isDeletedByUser() && c.getMimeType() != null) {
                                        // this day contains multimedia files
                                        reset = false;
                                        break;
                                    }
                                }
                                if (reset) {
                                    UserDb.getInstance(null).deleteDayDocuments(userUTCDate, uidCidOversion[2], destinationId);
                                }
                            }

                            AGActionBarActivity.showToast(getResources().getString(R.string.complete_delete_comment));
                            // refresh view
                            audioRecordingStarting = false;
                            Intent intent = new Intent(HotelInfoPOICommentsGridActivity.this, HotelInfoPOIGridActivity.class);
                            // CLEAR_TOP returns to an existing day grid instead of stacking a new
                            // one on top of this finished screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Bundle bundle = new Bundle();
                            // 10000 is the marker that makes loadJournalItems skip opening the
                            // slideshow.
                            bundle.putInt("deleteCommentPosition", 10000);
                            bundle.putLong("userPoiDate", userUTCDate);
                            bundle.putString("jurnal_year", journalYear);
                            bundle.putString("journal_month", journalMonth);
                            bundle.putString("destinationId", destinationId);
                            // The title and device are passed under the keys "t1" and "d1", not
                            // the keys this activity reads.
                            bundle.putString("t1", activityTitle);
                            bundle.putString("d1", deviceId);
                            intent.putExtras(bundle);
                            HotelInfoPOICommentsGridActivity.this.startActivity(intent);
                            HotelInfoPOICommentsGridActivity.this.finish();
                        }

                        }
                    },
                    new NoOpClickListener(),
                R.layout.alert_dialog_3);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Compares the given day key with today's key from UserDb.getDateInUTC; it is false when the
     * user database has not been set up.
     */
    public final boolean isToday(long userUTCDate){
        if(UserDb.getInstance(AGApplication.context) == null){
            return false;
        }else{
            if(UserDb.getDateInUTC(new Date().getTime()).longValue() == userUTCDate){
                return true;
            }
        }
        return false;
    }

    /**
     * Set once a comment made while this grid was open turned out to belong to a later day than
     * the one shown.
     */
    public volatile boolean expired;

    /**
     * True when the UTC day key (as from UserDb.getDateInUTC) lies before today's, so a comment
     * made now does not belong to that day.
     */
    public final boolean isExpired(long date) {
        return date < UserDb.getDateInUTC(new Date().getTime()).longValue();
    }

    /**
     * Static, so the item's activity is passed in. Reads the item id and its grid position from
     * the "poiId" and "positionNbr" sibling TextViews, parsing the id the same way as
     * deleteComment, then opens the edit panel in mode 0 (title) or mode 1 (note).
     */
    public static void showEditPanel(HotelInfoPOICommentsGridActivity activity, final View view, final int mode) {
        String pid = null;
        int position = -1;
        // Without a user database no panel is shown.
        if(UserDb.getInstance(null) == null){
            return;
        }
        try {
            ViewGroup vg = (ViewGroup) view.getParent().getParent();
            TextView ptv = null;
            TextView ttv = null;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View childAt = vg.getChildAt(i);
                if (childAt instanceof TextView && ((TextView) childAt).toString().contains("poiId")) {
                    ptv = (TextView) childAt;
                } else if (childAt instanceof TextView && ((TextView) childAt).toString().contains("positionNbr")) {
                    ttv = (TextView) childAt;
                }
            }
            if (ptv != null && ptv.getText() != null) {
                String ps = ptv.getText().toString();
                if (ps.contains("-")) {
                    String[] ptitleParts = ps.split("-");
                    if (ptitleParts.length == 2) {
                        pid = ptitleParts[0].trim();
                    }
                } else {
                    pid = ptv.getText().toString();
                }
            }
            if (ttv != null && (ttv.getText() != null)) {
                position = Integer.parseInt(ttv.getText().toString());
            }
        } catch (Exception ex) {
            Logger2.error(LOGCAT_TAG, "Exception!!!", ex);
            AGActionBarActivity.showToast(activity.getResources().getString(R.string.failed_delete_comment));
            return;
        }
        // Both an id and a position of at least 0 are needed; the position indexes poiItems, so it
        // must match the order the adapter was given.
        if (pid == null || position <= -1) {
            AGActionBarActivity.showToast(activity.getResources().getString(R.string.failed_delete_comment));
            return;
        }
        if (mode == 0) {
            // display panel for photo title editing
            activity.editPanel.setVisibility(View.VISIBLE);
            activity.editPanel.notePanel.setVisibility(View.GONE);
            activity.editPanel.titlePanel.setVisibility(View.VISIBLE);
            // 0xFF0080FF is an opaque ARGB blue.
            activity.editPanel.titlePanel.setBackgroundColor(0xFF0080FF);
            // editPanel is looked up in loadJournalItems, so that method must have run before any
            // edit.
            activity.editPanel.init(activity.poiItems.get(position), 0, pid, position);
        }
        if (mode == 1) {
            // display panel for comment editing
            activity.editPanel.setVisibility(View.VISIBLE);
            activity.editPanel.notePanel.setVisibility(View.VISIBLE);
            activity.editPanel.notePanel.setBackgroundColor(0xFF0080FF);
            activity.editPanel.titlePanel.setVisibility(View.GONE);
            activity.editPanel.init(activity.poiItems.get(position), 1, pid, position);
        }
    }

    /**
     * Hides the edit panel only; onBackPressed calls it with null.
     */
    public void cancel(View view){
        editPanel.setVisibility(View.GONE);
    }

    @Override
    public final void onViewTextChosen(final View view, final String poiId) {
        // ignore repeated taps within a second
        long actionTime = SystemClock.elapsedRealtime();
        // Taps closer than 1000 ms to the last accepted one are ignored; for example, taps at 5000
        // and 5800 ms open the slideshow once.
        if ((actionTime - lastActionTime) > 1000) {
            lastActionTime = actionTime;

            if(poiItems == null || poiItems.isEmpty())
                return;
            // The whole ordered id list is passed so the slideshow can page through the day; the
            // index stays -1 if poiId is not in the list.
            int index = -1;
            ArrayList<String> pList = new ArrayList();
            for(int i = 0; i < poiItems.size(); i++){
                PoiItem item = poiItems.get(i);
                pList.add(item.getId());
                if(poiId.equals(item.getId())){
                    index = i;
                }
            }

            Intent intent = new Intent(this, SlideShowCommentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_IMAGEINDEX", index);
            bundle.putStringArrayList("poiList", pList);
            bundle.putString("jurnal_year", journalYear);
            bundle.putString("journal_month", journalMonth);
            bundle.putString("deviceId", deviceId);
            bundle.putString("destinationId", destinationId);
            bundle.putString("activityTitle", activityTitle);
            intent.putExtras(bundle);
            HotelInfoPOICommentsGridActivity.this.startActivity(intent);
            HotelInfoPOICommentsGridActivity.this.overridePendingTransition(R.anim.move_in, R.anim.move_out);
        }
    }

    public void linkToWeb(View view) {
        AppState.isConnectionUsable();
    }

    @Override
    public final void onBackPressed() {
        FrameLayout serviveListContainer = (FrameLayout) this.findViewById(R.id.serviceListContainer);
        // Back closes one layer at a time: first a visible services list, then a visible edit
        // panel, and only then the screen itself, with the reverse slide animation.
        if (serviceListFragment != null && serviceListFragment.getView() != null && serviceListFragment.getView().getVisibility() == View.VISIBLE && serviveListContainer != null) {
            this.hideServiceList();
            return;
        }
        if(editPanel != null && editPanel.getVisibility() == View.VISIBLE){
            this.cancel(null);
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A pending recording starts a polling task; the two-thread pool is created lazily and
        // reused across starts.
        if(audioRecordingStarting){
            if(executor == null){
                executor = Executors.newFixedThreadPool(2);
            }
            executor.execute(new CommentPollingRunnable(this));
        }
    }

    /**
     * A comment just made for the day shown: the grid is reloaded and scrolled to its end, where
     * the new comment stands. The slot is cleared so the next poll does not find it again.
     */
    public final void openCommentGrid(Comment comment) {
        AppData.getInstance().setJustMadeComment(null);
        // Clearing the flag stops the next onStart from starting another poll.
        audioRecordingStarting = false;
        scrollToEnd = true;
        loadJournalItems();
    }

    /**
     * Rebuilds poiItems and a new adapter each time. This runs from onCreate and again when a new
     * comment arrives, and it may also open the slideshow at a requested position.
     */
    public final void loadJournalItems() {

        // With a device id, only that device's items for the day are loaded; without one, all of
        // the day's items for the destination are loaded.
        poiItems = deviceId != null ? AppData.getInstance().getUserPOIByDateAndDeviceId(userPoiDate, deviceId, destinationId) :
                AppData.getInstance().getUserPOIByDate(userPoiDate, destinationId);

        String commentsFolder = PathUtils.join(new StringBuilder().append(AppState.getStoragePath()), File.separator, "comments");
        ListIterator<PoiItem> it = poiItems.listIterator();
        while (it.hasNext()) {
            PoiItem item = it.next();
            // An id ending in "000" with no photo sets is taken as a video comment. It is dropped
            // unless comments/<id>.mp4 exists and is non-empty; for example, id "1712000" needs
            // "1712000.mp4".
            if (item.getId().endsWith("000") && item.getPhotoSets().isEmpty()) {
                // this is video comment
                String cvideoName = item.getId() + ".mp4";
                String cvPath = PathUtils.join(new StringBuilder(commentsFolder), File.separator, cvideoName);
                File cvf = new File(cvPath);
                if (!cvf.exists() || cvf.length() == 0) {
                    it.remove();
                }
            }
        }
        // The position is one-based: 3 opens index 2, and a position past the end falls back to 0.
        // 0 and the marker 10000 open nothing.
        if (deleteCommentPosition > 0 && deleteCommentPosition != 10000) {
            int index = deleteCommentPosition - 1;
            if (index >= poiItems.size()) {
                index = 0;
            }
            // Removing the extra keeps a later read of this intent from opening the slideshow
            // again.
            this.getIntent().removeExtra("deleteCommentPosition");
            Intent intent = new Intent(HotelInfoPOICommentsGridActivity.this, SlideShowCommentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_IMAGEINDEX", index);
            ArrayList<String> pList = new ArrayList();
            for (PoiItem item : poiItems) {
                pList.add(item.getId());
            }
            bundle.putStringArrayList("poiList", pList);
            bundle.putString("jurnal_year", journalYear);
            bundle.putString("journal_month", journalMonth);
            bundle.putString("deviceId", deviceId);
            bundle.putString("destinationId", destinationId);
            bundle.putString("activityTitle", activityTitle);
            intent.putExtras(bundle);
            HotelInfoPOICommentsGridActivity.this.startActivity(intent);
        }

        AGActionBarActivity.GridMetrics metrics = computeGridMetrics();
        int columnCount = metrics.columnCount;

        RecyclerView recycler = (RecyclerView) this.findViewById(R.id.journalGridRecyclerView);
        recycler.setVisibility(View.VISIBLE);
        recycler.setNestedScrollingEnabled(false);
        // Half of counter is put on each side; for example, counter 16 gives 8 px of left and
        // right padding.
        recycler.setPadding(counter / 2,0,counter / 2,0);
        GridLayoutManager lm = new GridLayoutManager(this, columnCount);
        recycler.setLayoutManager(lm);

        editPanel = (EditPanelLight) this.findViewById(R.id.editPanelLight);

        adapter = new JournalGridAdapter(this, poiItems, false, displayMetrics.density, metrics, destinationId, bottomBarLayoutMode);
        recycler.setAdapter(adapter);

        if(scrollToEnd){
            // Scrolls to the last item, where openCommentGrid expects the new comment to be. The
            // flag is then reset so later reloads keep their position.
            lm.scrollToPosition(poiItems.size() - 1);
            scrollToEnd = false;
        }
    }

    @Override
    public void showOnMap(View view) {
        // A journal with a day opens the animated playback for that day and device; without a day,
        // the plain map is shown.
        if(userPoiDate != 0){
            Intent intent = new Intent(this, JournalPlaybackActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("userPoiDate", userPoiDate);
            bundle.putString("deviceId", deviceId);
            intent.putExtras(bundle);
            startActivity(intent);
        }else {
            showOnMapWithoutAnimation(view);
        }

    }

    public void showOnMapWithoutAnimation(View view) {
        // Offline, the map opens only when the current destination's "citiesViewMode" entry is
        // "100" or when no destination is selected. The local destinationId comes from preferences
        // and hides the field of the same name.
        if(!AppState.isConnectionUsable()){
            String destinationId = AppPreferences.instance.getDestinationIdOrNull();
            Map<String, String> cvm = AppPreferences.instance.getJsonMap("citiesViewMode");
            if(destinationId != null && (cvm.get(destinationId) == null || !cvm.get(destinationId).equals("100"))) {
                AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                return;
            }
        }

        Intent intent = new Intent(this, FastMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("zoomToPoi", true);
        bundle.putInt("key_route_id", 0);
        // poiList is the list received in the extras, not the ids of the items currently shown.
        bundle.putStringArrayList("poiList", poiList);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Starts the help tips from the first one, whatever the first-run flag says.
     */
    public void runJournalHelp(View view) {
        showHelpTip(0);
    }
}
