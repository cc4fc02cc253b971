/*
 * Shows the planning journals for the current destination as a list and runs the dialogs that add
 * and edit those journals, their notes and their route points. The constructor inflates the
 * layout, wires the buttons and dialog listeners, then calls SyncRequests.cloneJournals. The
 * loaded journals arrive through the main-thread handler, which sorts them into plans, routes and
 * the static fawJournal and reopens the journal stored under "current_journal_id". Each edit takes
 * two steps: addJournal, editJournal or addNote sets currentAction and currentJournal, and the
 * text dialog's save listener then calls commitAction, which acts on that code, stores the result,
 * resets the code and reopens the editor. showPlans and showTitle switch between list mode and
 * dialog mode, and the instance-state methods save and rebuild that mode.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.RouteActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoMarker;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPlanningActivity;
import com.cyrotia.model.Journal;
import com.cyrotia.model.ObjBox;
import com.cyrotia.mtg.model.mobile.Tracker;

import app.ui.adapter.JournalAdapter;
import app.objects.ObjectDatabase;
import app.objects.SyncRequests;
import app.objects.SyncTask;
import app.settings.AppPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class PlanningView extends LinearLayout implements HotelInfoMarker {

    /**
     * Holds this view itself, because inflate with a parent returns the parent. Its background is
     * switched between white and transparent as the dialogs open and close.
     */
    public View rootView;
    public RecyclerView recyclerView;
    public GridLayoutManager layoutManager;
    /**
     * Reads the plans list directly, so every change to plans must be followed by a notify call on
     * this adapter.
     */
    public JournalAdapter adapter;
    public View plusButton;
    public View plusButtonCenter;
    public TextView titleText;
    public LinearLayout toolbarLayout;
    public LinearLayout buttonsLayout;
    public ImageView backArrow;
    public TextView dayNumber;
    public ImageButton editTextClear;
    public EditTextDialog editTextDialog;
    public EditDayDialog editDayDialog;
    /**
     * Code of the pending edit, read by commitAction: 1 and 2 rename a plan, 4 edits a note, 5
     * adds a note, 8 refreshes a row, 10 edits a route point and 11 adds a route point. -1 means
     * nothing is pending.
     */
    public int currentAction = -1;
    // состояние
    public boolean active;
    /**
     * String resource last passed to showTitle. It is saved with the instance state and shown
     * again on restore.
     */
    public int titleResId;

    /**
     * Static, so every PlanningView shares it. It holds the free map points. Their time stamps,
     * written as strings, act as the ids that route-point trackers keep in objectId. The handler
     * fills it from loaded data, and commitAction creates it when it is still null.
     */
    public static Journal fawJournal;

    /**
     * Only journals of type plan, in load order. Their position plus one is the day number shown
     * in the day dialog.
     */
    public ArrayList<Journal> plans = new ArrayList<>();
    /** The journal whose deletion is being confirmed. */
    public Journal journalToDelete;
    /**
     * Journals of type route from the last load. The handler refills this list, and nothing else
     * in this class reads it.
     */
    public ArrayList<Journal> routes = new ArrayList<>();
    /**
     * True while list mode is shown. It is saved and decides which mode onRestoreInstanceState
     * rebuilds.
     */
    public boolean plansVisible = false;
    /**
     * Set only when the context is a HotelInfoPlanningActivity. While it is null, the back arrow
     * does nothing and the header sizing is skipped.
     */
    public HotelInfoPlanningActivity hotelActivity = null;
    /**
     * The journal that the pending action targets. showPlans clears it, and showEditor then falls
     * back to the list.
     */
    public Journal currentJournal;
    /**
     * The tracker that codes 4 and 10 edit in place. On restore it is found again by matching its
     * time stamp.
     */
    public Tracker currentTracker;


    /**
     * Message codes for the handler. GETJOURNALS.id is passed as the message code to
     * cloneJournals, and handleMessage checks for it.
     */
    public enum JournalMessage {
        GETJOURNALS(1);

        public final int id;

        JournalMessage(int id){
            this.id = id;
        }
    }

    public EditTextDialog getEditTextDialog(){
        return editTextDialog;
    }

    /**
     * Receives the asynchronous journal load on the main looper.
     */
    public Handler handler;

    /**
     * Builds the view, wires it up and starts the first journal load. Changes to the list
     * therefore arrive later, through the handler.
     */
    public PlanningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.layout_planning, this);

        // защита от превьюера андроид студио
        if (isInEditMode()) return;

        // Consuming every touch keeps taps from passing through this panel to the views beneath
        // it.
        rootView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        if (context instanceof HotelInfoPlanningActivity){
            hotelActivity = (HotelInfoPlanningActivity) context;
        }
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        editTextDialog = (EditTextDialog) findViewById(R.id.editTextDialog);
        editDayDialog = (EditDayDialog) findViewById(R.id.newDayDialog);
        titleText = (TextView) findViewById(R.id.toolbarTitle);
        toolbarLayout = (LinearLayout)findViewById(R.id.toolbarLayout);
        buttonsLayout = (LinearLayout)findViewById(R.id.buttonsLayout);

        // A span count of 1 gives a single-column list.
        layoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter and this view share the same plans list object.
        adapter = new JournalAdapter(plans, this);
        recyclerView.setAdapter(adapter);

        plusButton = findViewById(R.id.plusButton);
        // Both plus buttons call addJournal. updatePlusButtons shows one or the other depending on
        // whether plans is empty.
        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addJournal();
            }
        });

        plusButtonCenter = findViewById(R.id.plusButtonCenter);
        plusButtonCenter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addJournal();
            }
        });

        backArrow = (ImageView) findViewById(R.id.toolbarBackArrow);
        TextView cityTitle = (TextView) findViewById(R.id.cityTitle);
        cityTitle.setText(AppPreferences.instance.getRealDestinationName());
        TextView toolbarEditTextView = (TextView) findViewById(R.id.toolbarEditTextView);
        editTextClear = (ImageButton) findViewById(R.id.toolbarEditTextClear);
        RelativeLayout toolbarTextFrame = (RelativeLayout) findViewById(R.id.toolbarTextFrame);

        dayNumber = (TextView) findViewById(R.id.toolbarDayNumber);

        if (hotelActivity != null){
            float density = hotelActivity.density;
            DisplayMetrics metrics = hotelActivity.getResources().getDisplayMetrics();
            // Used only when the activity's header is taller than 45 dp. For example, a 56 dp
            // header at display density 2 makes the back arrow a 112 × 112 px square.
            int headerHeightPx = (int)(hotelActivity.headerHeightDp * metrics.density);
            if (hotelActivity.headerHeightDp > 45){
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(headerHeightPx, headerHeightPx);
                // Padding is the activity's density field times the display density. For example,
                // 10 × 2 gives 20 px on the left and right and (int)(20 × 0.9) = 18 px on the top
                // and bottom.
                int paddingPx = (int)(density * metrics.density);
                backArrow.setLayoutParams(params);
                backArrow.setPadding(paddingPx, (int)(paddingPx * 0.9f), paddingPx, (int)(paddingPx * 0.9f));
            }
        }

        // Both branches end in showPlans. With a journal open, the day dialog is reset and then
        // the list is shown again and currentJournal is cleared.
        dayNumber.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentJournal == null) {
                    showPlans();
                } else {
                    // показать редактор Дня поездки
                    editDayDialog.reset();
                }
                showPlans();
            }
        });

        // Hands the back arrow to the activity's own back handling.
        backArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hotelActivity != null) {
                    hotelActivity.onBackPressed();
                }
            }

        });

        // Save applies the pending action and returns to the day editor. The order matters,
        // because commitAction needs currentJournal, which showEditor reads.
        editTextDialog.saveListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                commitAction(PlanningView.this);
                showEditor();
            }
        };
        // Cancel only returns to the editor and leaves currentAction as it is. After a restore,
        // these listeners are replaced with ones that also commit.
        editTextDialog.cancelListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditor();
            }
        };

        // The day dialog's close button has no effect until onRestoreInstanceState installs a
        // committing listener.
        editDayDialog.closeListener = new EmptyClickListener();

        // Messages are handled on the main looper, so list and view updates run on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                int id = msg.what;
                SyncTask task = (SyncTask) msg.obj;
                // Other message codes, and messages without a SyncTask, are ignored. A task
                // without a box leaves the lists unchanged.
                if (id == JournalMessage.GETJOURNALS.id && task != null) {
                    if (task.box != null)
                    {
                        ArrayList<Journal> journals = new ArrayList<>();
                        // Collects the journal of each box and skips boxes that carry no journal.
                        if (task.box.getObjects() != null && task.box.getObjects().size() > 0) {
                            for(ObjBox album: task.box.getObjects()){
                                if (album.getJournal() == null)continue;
                                journals.add(album.getJournal());
                            }
                        }

                        // Clearing first makes a repeated load replace the lists instead of adding
                        // duplicates to them.
                        plans.clear();
                        routes.clear();

                        // Journals with no type, or with a type other than plan, faw or route, are
                        // dropped.
                        for (Journal journal: journals){
                            if (journal.getJtype() == null) continue;
                            if (journal.getJtype().equals(Journal.JTYPE.plan)){
                                plans.add(journal);
                            } else if (journal.getJtype().equals(Journal.JTYPE.faw)){
                                // If several faw journals arrive, the last one wins.
                                fawJournal = journal;
                            } else if (journal.getJtype().equals(Journal.JTYPE.route)){
                                routes.add(journal);
                            }
                        }

                        // Refreshes the whole list, because plans was rebuilt wholesale.
                        adapter.notifyDataSetChanged();

                        // addJournal and editJournal store this id. Matching it here reopens the
                        // same plan in the editor after a reload. With no match, the list stays as
                        // it is.
                        String currentJournalId = AppPreferences.instance.prefs.getString("current_journal_id", "none");
                        Journal toEdit = null;
                        if (plans != null){
                            for (Journal journal: plans){
                                if (journal.getId().equals(currentJournalId)){
                                    toEdit = journal;
                                    break;
                                }
                            }
                        }
                        if (toEdit != null){
                            editJournal(toEdit);
                        }
                        updatePlusButtons();
                    }
                }

            }


        };

        SyncRequests.SyncScope sourceMode = SyncRequests.SyncScope.LOC_REM;
        // Starts the load for the current destination. The result comes back to the handler under
        // GETJOURNALS.id.
        SyncRequests.cloneJournals(handler, JournalMessage.GETJOURNALS.id, AppPreferences.instance.getDestinationId());

        setBackgroundColor(context.getResources().getColor(R.color.color_white_true));
    }



    /**
     * Does not add a new plan per call: reuses the first plan and creates a "my notes" plan only
     * when the list is empty. The title becomes nb_day plus journal_day_number + 1, e.g. stored 2
     * gives day 3. Ends by clicking addNoteText so the note editor opens at once.
     */
    public void addJournal(){
        // commitAction handles code 2 in the same branch as code 1, through saveNotesJournal. That
        // call sets the title to my_notes, replacing the day title assigned below.
        currentAction = 2;
        showTitle(R.string.nb_add_journal);
        // The number is one more than the plan count. For example, with one plan already listed
        // the dialog shows 2, even though that first plan is the one reused.
        editDayDialog.setNumber(plans.size() + 1);
        int currentDayNumber = plans.size();
        String defaultText = getResources().getString(R.string.nb_day) + " " + (AppPreferences.instance.prefs.getInt("journal_day_number", 0) + 1);
        editDayDialog.setDefaultText(defaultText);

        Journal currentPlan = plans.isEmpty()? null: plans.get(0);
        // createJournal has already stored the new plan. Inserting it into plans and notifying the
        // adapter makes it appear in the list.
        if (currentPlan == null){
            currentPlan = createJournal(Journal.JTYPE.plan, getResources().getString(R.string.my_notes));
            plans.add(currentPlan);
            adapter.notifyItemInserted(plans.indexOf(currentPlan));
        }

        rootView.setBackgroundColor(0);
        updatePlusButtons();
        currentJournal = currentPlan;
        currentPlan.setTitle(getResources().getString(R.string.nb_day) + " " + (AppPreferences.instance.prefs.getInt("journal_day_number", 0) + 1));
        // Stored so that the next load through the handler reopens this plan.
        AppPreferences.instance.prefs.edit().putString(
                "current_journal_id", currentJournal.getId()).apply();
        editDayDialog.bindJournal(currentJournal, this);
        rootView.setBackgroundColor(getResources().getColor(R.color.color_white_true));
        editDayDialog.showWithHint(getResources().getString(R.string.add_journal_page_hint));
        // Simulates a tap on the dialog's note button, so adding a day goes straight into note
        // entry.
        editDayDialog.addNoteText.performClick();
    }

    /**
     * Makes a journal of the given type and title, tied to the current destination, and stores it
     * through putObjectNoStamp before returning it. The caller decides which list, if any, holds
     * it.
     */
    public Journal createJournal(Journal.JTYPE type, String text){
        Journal journal = UserDb.getNewJournal();
        journal.setJtype(type);
        journal.setTitle(text);
        journal.setDestinationId(AppPreferences.instance.getDestinationId());
        ObjectDatabase.instance.putObjectNoStamp(journal);
        return journal;
    }
    
    /**
     * Opens the day dialog for an existing plan with code 1. Its id is stored so that a reload
     * reopens it.
     */
    public void editJournal(Journal journal){
        currentJournal = journal;
        AppPreferences.instance.prefs.edit().putString(
                "current_journal_id", currentJournal.getId()).apply();
        currentAction = 1;
        showTitle(R.string.nb_edit_journal);
        editDayDialog.setPoiSearch(false);
        rootView.setBackgroundColor(getResources().getColor(R.color.color_white_true));
        editDayDialog.setGravity(Gravity.TOP);
        editDayDialog.bindJournal(currentJournal, this);
        // The number shown is the list position plus one. For example, the third plan shows 3, and
        // a journal that is not in plans shows 0.
        editDayDialog.setNumber(plans.indexOf(currentJournal) + 1);
        int index = plans.indexOf(currentJournal);
        editDayDialog.showWithHint(getResources().getString(R.string.edit_journal_page_hint));
    }

    /**
     * Commit step for codes 1 and 2. Whatever was typed, the title becomes my_notes. The journal
     * is then stored and its row refreshed.
     */
    public void saveNotesJournal(Journal journal){
        String title = getResources().getString(R.string.my_notes);
        journal.setTitle(title);
        ObjectDatabase.instance.putObjectNoStamp(journal);
        adapter.notifyItemChanged(plans.indexOf(journal));
        rootView.setBackgroundColor(0);
    }

    /**
     * Time stamp 0 marks a tracker as new. It is given the current time in milliseconds and
     * appended to the journal. A tracker with a non-zero time is taken to be in the list already,
     * so only the journal is saved.
     */
    public void addTracker(Journal journal, Tracker tracker){
        String journalId = journal.getId();
        long trackerId = tracker.getTime();
        Tracker.TYPE type = tracker.getType();

        // The stamp doubles as the tracker's id. Route points keep it as a string in objectId, and
        // state restore matches on it.
        if (tracker.getTime() == 0){
            tracker.setTime(System.currentTimeMillis());
            journal.getTrackersList().add(tracker);
        }
        ObjectDatabase.instance.putObjectNoStamp(journal);
    }

    /**
     * Reopens the day dialog for currentJournal after a commit or cancel. With no journal set, it
     * shows the plan list instead.
     */
    public void showEditor(){
        Journal currentPlan = currentJournal;
        if (currentPlan == null){
            if (currentPlan == null) {
                showPlans();
            } else {
                // показать редактор Дня поездки
                editDayDialog.reset();
            }

            return;
        }
        // показать редактор Дня поездки
        editDayDialog.setPoiSearch(false);
        rootView.setBackgroundColor(getResources().getColor(R.color.color_white_true));
        editDayDialog.setGravity(Gravity.TOP);
        editDayDialog.setNumber(plans.indexOf(currentJournal) + 1);
        int index = plans.indexOf(currentJournal);
        editDayDialog.bindJournal(currentPlan, this);
        editDayDialog.showWithHint(getResources().getString(R.string.edit_journal_page_hint));
    }

    public void setActive(boolean active){
        this.active = active;
    }

    /**
     * Prepares code 5, so the save listener appends the dialog's text to this journal as a note
     * tracker.
     */
    public void addNote(Journal journal) {
        currentJournal = journal;
        currentAction = 5;
        showTitle(R.string.nb_add_note);
        editTextDialog.setCurrentAction(currentAction);
        editTextDialog.setPoiSearch(false);
        rootView.setBackgroundColor(getResources().getColor(R.color.color_white_true));
        editTextDialog.setGravity(Gravity.TOP);
        editTextDialog.show2(getResources().getString(R.string.planning_tool_type_text));
    }

    /**
     * Switches to list mode. It hides both dialogs, shows the list and the buttons, and titles the
     * toolbar with the destination name. Clearing currentJournal makes showEditor fall back here.
     */
    public void showPlans(){
        editTextDialog.setVisibility(GONE);
        editDayDialog.setVisibility(GONE);
        setBackgroundColor(getContext().getResources().getColor(R.color.color_white_true));
        buttonsLayout.setVisibility(VISIBLE);
        recyclerView.setVisibility(VISIBLE);
        titleText.setText(AppPreferences.instance.getRealDestinationName());
        plansVisible = true;
        updatePlusButtons();
        currentJournal = null;
        editTextClear.setVisibility(GONE);
    }

    /**
     * Switches to dialog mode. It hides the list, the buttons and the toolbar, and records the
     * title so it can be saved.
     */
    public void showTitle(int resId){
        setBackgroundColor(0);
        editTextClear.setVisibility(GONE);
        titleResId = resId;
        buttonsLayout.setVisibility(GONE);
        recyclerView.setVisibility(GONE);
        toolbarLayout.setVisibility(GONE);
        // setText throws for a resource id that does not resolve, for example a bad value from
        // restored state. The exception is caught and dropped, so the switch to dialog mode still
        // completes.
        try {
            titleText.setText(titleResId);
        } catch (Exception e){
            e.toString();
        }
        plansVisible = false;
    }

    /**
     * Applies the pending action chosen by currentAction, using the dialog's text, point of
     * interest and coordinates. Trackers are stored through addTracker, and the affected plan row
     * is refreshed. Codes with no case change nothing but are still reset to -1 at the end.
     */
    public static void commitAction(PlanningView self){
        switch (self.currentAction){
            // Adding a route point: the new tracker points either at the chosen point of interest
            // or at a new free point stored in fawJournal.
            case 11:
                // добавить точку маршрута
                Journal journal = self.currentJournal;
                Tracker tracker = new Tracker();
                tracker.setType(Tracker.TYPE.faw);
                tracker.setTitle(self.editTextDialog.getText());
                String trackerId;
                // A chosen point of interest supplies the id directly. Otherwise the dialog's
                // latitude and longitude become a new free point.
                if (self.editTextDialog.getPoi() != null){
                    trackerId = self.editTextDialog.getPoi().getId();
                } else {
                    Tracker pointTracker = new Tracker();
                    pointTracker.setType(Tracker.TYPE.faw);
                    pointTracker.setTitle(self.editTextDialog.getText());
                    pointTracker.setLat(self.editTextDialog.getLat());
                    pointTracker.setLng(self.editTextDialog.getLng());
                    if (PlanningView.fawJournal == null) {
                        PlanningView.fawJournal = self.createJournal(Journal.JTYPE.faw, "faw");
                    }
                    self.addTracker(PlanningView.fawJournal, pointTracker);
                    // This read must come after addTracker, which sets the time. For example, a
                    // point stamped 12345 gives objectId "12345"; read before that call, it would
                    // give "0".
                    trackerId = "" + pointTracker.getTime();
                }
                tracker.setObjectId(trackerId);
                self.addTracker(journal, tracker);
                // Removes the route markers and, in a RouteActivity, reloads the journals, so the
                // map shows the new point.
                self.removeRouteMarkers();
                int index = self.plans.indexOf(journal);
                self.adapter.notifyItemChanged(index);
                self.rootView.setBackgroundColor(self.getResources().getColor(R.color.color_white_true));
                break;
            // Editing a route point: the title always changes. The location changes either to a
            // new point of interest or to a free point in fawJournal.
            case 10:
                // редактировать точку маршрута
                journal = self.currentJournal;
                tracker = self.currentTracker;
                tracker.setTitle(self.editTextDialog.getText());
                if (self.editTextDialog.getPoi() != null){
                    tracker.setObjectId(self.editTextDialog.getPoi().getId());
                } else {
                    if (PlanningView.fawJournal == null) {
                        PlanningView.fawJournal = self.createJournal(Journal.JTYPE.faw, "faw");
                    }
                    Journal fawJournal = PlanningView.fawJournal;
                    String trackerIdString = tracker.getObjectId();
                    Tracker trackerMatch = null;
                    Objects.toString(fawJournal);
                    // Finds the free point whose time stamp, as a string, equals the tracker's
                    // objectId. If none matches, a new point is made, and addTracker appends it
                    // because its time is 0.
                    for (Tracker localTracker : fawJournal.getTrackersList()) {
                        trackerId = "" + localTracker.getTime();
                        if (trackerId.equals(trackerIdString)) {
                            trackerMatch = localTracker;
                            break;
                        }
                    }
                    if (trackerMatch == null) {
                        trackerMatch = new Tracker();
                        trackerMatch.setType(Tracker.TYPE.faw);
                    }
                    trackerMatch.setLat(self.editTextDialog.getLat());
                    trackerMatch.setLng(self.editTextDialog.getLng());
                    self.addTracker(PlanningView.fawJournal, trackerMatch);
                }
                self.addTracker(journal, tracker);
                self.removeRouteMarkers();
                index = self.plans.indexOf(journal);
                self.editDayDialog.reloadNotes();
                self.adapter.notifyItemChanged(index);
                break;
            // Adding a note: a new note tracker with the typed text is appended to currentJournal.
            case 5:
                // добавить заметку
                journal = self.currentJournal;
                tracker = new Tracker();
                tracker.setType(Tracker.TYPE.note);
                tracker.setTitle(self.editTextDialog.getText());
                self.addTracker(journal, tracker);
                index = self.plans.indexOf(journal);
                self.adapter.notifyItemChanged(index);
                self.rootView.setBackgroundColor(0);
                break;
            case 1:
            case 2:
                // редактировать имя плана
                journal = self.currentJournal;
                self.saveNotesJournal(journal);
                break;
            // Editing a note: the current tracker's title changes in place. addTracker then only
            // saves the journal, because the tracker already has a time.
            case 4:
                // редактировать заметку
                journal = self.currentJournal;
                tracker = self.currentTracker;
                tracker.setTitle(self.editTextDialog.getText());
                self.addTracker(journal, tracker);
                index = self.plans.indexOf(journal);
                self.editDayDialog.reloadNotes();
                self.adapter.notifyItemChanged(index);
                self.rootView.setBackgroundColor(0);
                break;
            // Adding a track: this case only refreshes the plan's row.
            case 8:
                // добавить трек
                journal = self.currentJournal;
                index = self.plans.indexOf(journal);
                self.adapter.notifyItemChanged(index);
                break;
        }
        // Resetting here means a second save with no new entry method does nothing.
        self.currentAction = -1;
    }

    /**
     * Exactly one plus button is visible: the corner one when plans exist, the centre one when the
     * list is empty.
     */
    public void updatePlusButtons(){
        plusButton.setVisibility(plans.isEmpty()? GONE: VISIBLE);
        plusButtonCenter.setVisibility(!plans.isEmpty()? GONE: VISIBLE);
        boolean hasPlans = !plans.isEmpty();
        // An empty list inside a HotelInfoPlanningActivity also shows a long help toast.
        if (!hasPlans && hotelActivity instanceof HotelInfoPlanningActivity){
            Toast.makeText(AGApplication.appContext, R.string.my_notes_help, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the mode, the title, the pending code, and the ids of the current journal and tracker
     * into a Bundle, under the keys that onRestoreInstanceState reads.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        //begin boilerplate code that allows parent classes to save state
        Parcelable superState = super.onSaveInstanceState();
        Bundle ss = new Bundle();
        ss.putParcelable("superState", superState);
        ss.putBoolean("visibility",  (getVisibility() == VISIBLE));
        ss.putBoolean("plansVisibility",  plansVisible);
        ss.putInt("currentTitleResId", titleResId);
        ss.putInt("currentAction", currentAction);
        // The journal id and the tracker time are written only when set. The tracker is identified
        // by its time stamp.
        if (currentJournal != null) ss.putString("currentJournalId", currentJournal.getId());
        if (currentTracker != null) ss.putLong("currentTrackerId", currentTracker.getTime());
        ss.putInt("currentAction", currentAction);
        return ss;
        //end
    }

    /**
     * Rebuilds the saved mode, reloads the current journal and tracker from ObjectDatabase, and
     * installs listeners that commit on save, cancel and close.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        //begin boilerplate code so parent classes can restore state
        if(!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle ss = (Bundle)state;
        Parcelable superState = ss.getParcelable("superState");
        super.onRestoreInstanceState(superState);
        //end

        setVisibility(ss.getBoolean("visibility")?VISIBLE:GONE);
        plansVisible = ss.getBoolean("plansVisibility");
        titleResId = ss.getInt("currentTitleResId");
        if (plansVisible){
            showPlans();
        } else {
            // A saved id of 0 means no title was recorded, so R.string.plans is shown instead.
            if (titleResId == 0) titleResId = R.string.plans;
            showTitle(titleResId);
        }
        currentAction = ss.getInt("currentAction");
        // The journal is reloaded from the database by id instead of being held in the Bundle.
        currentJournal = ObjectDatabase.instance.loadObject(ss.getString("currentJournalId"), Journal.class);
        if (currentJournal != null) {
            // A missing key reads as 0. The tracker with this time stamp becomes currentTracker
            // again.
            Long tracker = ss.getLong("currentTrackerId");
            for (Tracker candidate : currentJournal.getTrackersList()) {
                if (candidate.getTime() == tracker) {
                    currentTracker = candidate;
                    break;
                }
            }
        }
        // These listeners are set again after the mode is rebuilt. Unlike the constructor's,
        // cancel and close also run commitAction.
        editTextDialog.saveListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                commitAction(PlanningView.this);
                showEditor();
            }
        };
        editTextDialog.cancelListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                commitAction(PlanningView.this);
                showEditor();
            }
        };
        editDayDialog.closeListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                commitAction(PlanningView.this);
                showEditor();
            }
        };
    }

    /**
     * Applies only when the host is a RouteActivity. It drops every route marker from the map,
     * then reloads the planning journals so the markers reflect the saved trackers.
     */
    public void removeRouteMarkers(){
        if (getContext() instanceof RouteActivity){
            RouteActivity ra = (RouteActivity)getContext();
            // Removing through the iterator empties routeMarkers during the loop without a
            // concurrent-modification error.
            Iterator<Marker> iterator = ra.routeMarkers.iterator();
            while(iterator.hasNext()){
                Marker marker = iterator.next();
                ra.mapFragment.mapView.removeMarker(marker);
                iterator.remove();
            }
            ra.loadPlanningJournals();
        }
    }

}
