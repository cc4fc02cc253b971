/*
 * Panel for setting up a transit route: start and end points, departure date and time, which
 * transport modes are allowed, then the list of candidate itineraries and the legs of a chosen
 * one. All lasting state lives in the AppData singleton: start time, mode bitmask, start and end
 * points and markers, the current plan and the open flags. The view reads and writes that state
 * and asks the hosting FastMapActivity to recalculate or redraw. The context must therefore be a
 * FastMapActivity, or the casts in the handlers fail. show wires the date, time and point
 * controls, then either requests a route or displays the stored plan. setPlan fills the route
 * list, and picking an itinerary goes through ItinerarySelectionHandler to showItinerary, which
 * swaps the route list for the leg list.
 */
package com.cyrotia.audioguide.ui.components;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.transport.Itinerary;
import com.cyrotia.audioguide.data.transport.Plan;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import app.ui.adapter.ItineraryListAdapter;
import app.ui.adapter.LegListAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.ui.support.TransportDateListener;
import app.ui.support.TransportTimeListener;

import callbacks.ItinerarySelectionListener;
import callbacks.LegSelectionListener;

public class TransportSettingsView extends LinearLayout {
    /**
     * The constructor's context, kept so handlers can cast it to FastMapActivity; inflating this
     * view in any other context makes those clicks throw ClassCastException.
     */
    public Context host;
    public ImageView fromIcon;
    public ImageView toIcon;
    public ImageView swapIcon;
    public TextView dateText;
    public TextView timeText;
    public ImageView editDateIcon;
    public ImageView editTimeIcon;
    public ImageView updateTimeIcon;
    public Button busButton;
    public Button tramButton;
    public Button trainButton;
    public Button subwayButton;
    public Button boatButton;
    public Button funicularButton;
    public Button wheelchairButton;
    public ImageView closeButton;
    public RecyclerView routesRecyclerView;
    public RecyclerView detailsView;
    /**
     * Working copy of the chosen departure time that the pickers open at; it is reloaded from
     * AppData in the constructor and in show, so AppData stays the stored value.
     */
    public final Calendar startCalendar = Calendar.getInstance();

    static public final int ROUTE_NONE = 0;

    public TransportSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.host = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout with this view as parent, so the child ids looked up below belong to
        // this panel.
        inflater.inflate(R.layout.layout_transport_settings_view, this);
        // In the layout editor it stops after inflating, so no child lookups, listeners or AppData
        // access run there.
        if ( isInEditMode() )
            return;
        fromIcon = findViewById(R.id.from);
        toIcon = findViewById(R.id.to);
        swapIcon = findViewById(R.id.swap);
        dateText = findViewById(R.id.date);
        editDateIcon = findViewById(R.id.editDateIcon);
        timeText = findViewById(R.id.time);
        editTimeIcon = findViewById(R.id.editTimeIcon);
        updateTimeIcon = findViewById(R.id.updateTimeIcon);
        Button walkButton = findViewById(R.id.transport_button_walk);
        busButton = findViewById(R.id.transport_button_bus);
        tramButton = findViewById(R.id.transport_button_tram);
        trainButton = findViewById(R.id.transport_button_train);
        subwayButton = findViewById(R.id.transport_button_subway);
        boatButton = findViewById(R.id.transport_button_boat);
        funicularButton = findViewById(R.id.transport_button_funicular);
        wheelchairButton = findViewById(R.id.transport_button_wheelchair);
        closeButton = findViewById(R.id.closeButton);
        routesRecyclerView = findViewById(R.id.transportRoutesRecyclerView);
        detailsView = findViewById(R.id.currentRouteRecyclerView);
        // The pickers read this startCalendar in the default zone, which matches the zone
        // refreshDateTime uses.
        startCalendar.setTimeZone(TimeZone.getDefault());
        // Consumes touches that reach the panel itself, so they are not passed on to whatever lies
        // behind it.
        setOnTouchListener(new TouchBlocker());
        // The close button steps back one level: with the leg list showing it returns to the route
        // list, otherwise it hides the whole panel.
        closeButton.setOnClickListener(view -> {
            if (detailsView.getVisibility() == VISIBLE) {
                closeDetails();
            } else {
                hide();
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        routesRecyclerView.setLayoutManager(manager);
        detailsView.setLayoutManager(new LinearLayoutManager(getContext()));

        // A stored start time of 0 means none is set, so it defaults to now plus 15 minutes and
        // saves that; for example, opening at 10:00 sets and stores 10:15.
        if (AppData.getInstance().getTransportStartTime() != 0)
            startCalendar.setTimeInMillis(AppData.getInstance().getTransportStartTime());
        else {
            startCalendar.setTime(new Date());
            startCalendar.add(Calendar.MINUTE, 15);
            AppData.getInstance().setTransportStartTimeUTC(startCalendar.getTimeInMillis());
        }

        // Each mode button flips its own bit in the stored flags with XOR: bus 4, tram 8, train
        // 0x10, subway 0x20, funicular 0x40, boat 0x80, wheelchair 0x200. For example, flags 0x0C
        // become 0x08 after a bus press, and a second press restores 0x0C. It then refreshes the
        // button look and recalculates the route.
        busButton.setOnClickListener(view -> {
            int current = AppData.getInstance().getTransportFlags();
            current ^= 4;
            AppData.getInstance().setTransportFlags(current);
            updateModeButtons();
            ((FastMapActivity) host).calculateTransportRoute();
        });

        tramButton.setOnClickListener(view -> {
            int current = AppData.getInstance().getTransportFlags();
            current ^= 8;
            AppData.getInstance().setTransportFlags(current);
            updateModeButtons();
            ((FastMapActivity) host).calculateTransportRoute();
        });

        trainButton.setOnClickListener(view -> {
            int current = AppData.getInstance().getTransportFlags();
            current ^= 0x10;
            AppData.getInstance().setTransportFlags(current);
            updateModeButtons();
            ((FastMapActivity) host).calculateTransportRoute();
        });

        subwayButton.setOnClickListener(view -> {
            int current = AppData.getInstance().getTransportFlags();
            current ^= 0x20;
            AppData.getInstance().setTransportFlags(current);
            updateModeButtons();
            ((FastMapActivity) host).calculateTransportRoute();
        });

        boatButton.setOnClickListener(view -> {
            int current = AppData.getInstance().getTransportFlags();
            current ^= 0x80;
            AppData.getInstance().setTransportFlags(current);
            updateModeButtons();
            ((FastMapActivity) host).calculateTransportRoute();
        });

        funicularButton.setOnClickListener(view -> {
            int current = AppData.getInstance().getTransportFlags();
            current ^= 0x40;
            AppData.getInstance().setTransportFlags(current);
            updateModeButtons();
            ((FastMapActivity) host).calculateTransportRoute();
        });

        wheelchairButton.setOnClickListener(view -> {
            int current = AppData.getInstance().getTransportFlags();
            current ^= 0x200;
            AppData.getInstance().setTransportFlags(current);
            updateModeButtons();
            ((FastMapActivity) host).calculateTransportRoute();
        });

        // Sets each button's starting alpha from the stored flags before any click.
        updateModeButtons();
    }

    /**
     * Clears the details-open flag and takes the panel out of layout with GONE, not just making it
     * invisible.
     */
    public final void hide() {
        AppData.getInstance().setTransportDetailsOpen(false);
        this.setVisibility(View.GONE);
    }

    /**
     * Clears the route-open flag and shows the route list in place of the leg list; show and
     * setPlan both call it, so each starts at list level.
     */
    public final void closeDetails() {
        AppData.getInstance().setTransportRouteOpen(false);
        detailsView.setVisibility(GONE);
        routesRecyclerView.setVisibility(VISIBLE);
    }

    public final void show() {
        AppData.getInstance().setTransportDetailsOpen(true);
        closeDetails();
        // Reloads the start time because it may have been changed since construction, and applies
        // the same now-plus-15-minutes default when none is stored.
        if (AppData.getInstance().getTransportStartTime() != 0)
            startCalendar.setTimeInMillis(AppData.getInstance().getTransportStartTime());
        else {
            startCalendar.setTime(new Date());
            startCalendar.add(Calendar.MINUTE, 15);
            AppData.getInstance().setTransportStartTimeUTC(startCalendar.getTimeInMillis());
        }
        // These listeners are reassigned on every show; each call replaces the previous one, so
        // repeated shows do not stack handlers.
        this.timeText.setOnClickListener(view -> showTimePicker(this));
        this.editTimeIcon.setOnClickListener(view -> showTimePicker(this));
        this.dateText.setOnClickListener(view -> showDatePicker(this));
        this.editDateIcon.setOnClickListener(view -> showDatePicker(this));
        // Resets the departure to now plus 15 minutes, stores it, redraws the date and time
        // labels, then recalculates the route.
        this.updateTimeIcon.setOnClickListener(view -> {
            startCalendar.setTime(new Date());
            startCalendar.add(Calendar.MINUTE, 15);
            AppData.getInstance().setTransportStartTimeUTC(startCalendar.getTimeInMillis());
            refreshDateTime();
            ((FastMapActivity) this.host).calculateTransportRoute();
        });
        // The from and to icons pass 0 and 1 to showTransportMenu and hide this panel.
        this.fromIcon.setOnClickListener(view -> {
            ((FastMapActivity) this.host).showTransportMenu(0);
            hide();
        });
        this.toIcon.setOnClickListener(view -> {
            ((FastMapActivity) this.host).showTransportMenu(1);
            hide();
        });
        // Swap start and end points together with their markers, then recalculate
        this.swapIcon.setOnClickListener(view -> {
            FastMapActivity activity = (FastMapActivity) this.host;
            // The end values are saved in locals first because each setter overwrites one side
            // before the other side is read; points and markers are swapped together so each
            // marker stays with its point.
            LatLng transportEndPoint = AppData.getInstance().getTransportEndPoint();
            AppData.getInstance().setTransportEndPoint(AppData.getInstance().getTransportStartPoint());
            AppData.getInstance().setTransportStartPoint(transportEndPoint);
            Marker transportEndMarker = AppData.getInstance().getTransportEndMarker();
            AppData.getInstance().setTransportEndMarker(AppData.getInstance().getTransportStartMarker());
            AppData.getInstance().setTransportStartMarker(transportEndMarker);
            activity.calculateTransportRoute();
        });
        // refreshDateTime reads the time stored in AppData, so it must run after the start time
        // has been stored above.
        refreshDateTime();
        setVisibility(View.VISIBLE);

        // A route is requested only when no plan is stored and both points are set; otherwise the
        // stored plan is shown, and a null plan then just hides the route list.
        if (AppData.getInstance().getTransportPlan() == null && AppData.getInstance().getTransportStartPoint() != null && AppData.getInstance().getTransportEndPoint() != null)
            ((FastMapActivity) this.host).calculateTransportRoute();
        else setPlan(AppData.getInstance().getTransportPlan());
    }

    /**
     * Enabled modes are drawn at full alpha and disabled ones at 0.25; for example, flags 0x14
     * show bus and train at full strength and the rest faded.
     */
    public final void updateModeButtons() {
        int current = AppData.getInstance().getTransportFlags();
        busButton.setAlpha((current & 4) == 4 ? 1.0f : 0.25f);
        tramButton.setAlpha((current & 8) == 8 ? 1.0f : 0.25f);
        trainButton.setAlpha((current & 0x10) == 0x10 ? 1.0f : 0.25f);
        subwayButton.setAlpha((current & 0x20) == 0x20 ? 1.0f : 0.25f);
        boatButton.setAlpha((current & 0x80) == 0x80 ? 1.0f : 0.25f);
        funicularButton.setAlpha((current & 0x40) == 0x40 ? 1.0f : 0.25f);
        wheelchairButton.setAlpha((current & 0x200) == 0x200 ? 1.0f : 0.25f);
    }

    /**
     * Reads the stored start time rather than the startCalendar. It formats in the system zone with the
     * locale's short date and time styles.
     */
    public final void refreshDateTime() {
        ZonedDateTime transportTime = Instant.ofEpochMilli(AppData.getInstance().getTransportStartTime()).atZone(ZoneId.systemDefault());
        // Despite its name, dateTimeFormatter holds a time-only format, so timeText gets only the
        // time and dateText only the date.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);
        dateText.setText(transportTime.format(dateFormatter));
        timeText.setText(transportTime.format(dateTimeFormatter));
    }

    /**
     * Marks the route as open and clears the current leg before asking the activity to draw the
     * itinerary's legs, then swaps the route list for a fresh leg list.
     */
    public final void showItinerary(Itinerary itinerary) {
        AppData.getInstance().setTransportRouteOpen(true);
        AppData.getInstance().setCurrentLeg(null);
        ((FastMapActivity)host).drawItineraryLegs();
        routesRecyclerView.setVisibility(GONE);
        final LegListAdapter adapter = new LegListAdapter(host, itinerary.getLegs(),
                new LegSelectionListener() {});
        detailsView.setAdapter(adapter);
        detailsView.setVisibility(VISIBLE);
    }

    /**
     * Stores the plan first, even when it is null, then resets to list level; a null plan leaves
     * the route list hidden and no adapter is set.
     */
    public void setPlan(Plan plan) {
        AppData.getInstance().setTransportPlan(plan);
        closeDetails();
        routesRecyclerView.setVisibility(plan == null ? GONE : VISIBLE);
        if (plan == null)
            return;
        // Builds a new adapter for each plan, with a handler that routes each selection back to
        // showItinerary on this view.
        final ItineraryListAdapter adapter = new ItineraryListAdapter(getContext(),
                plan.getItineraries(),
                new ItinerarySelectionHandler(this));
        routesRecyclerView.setAdapter(adapter);
    }

    /**
     * Opens in 24-hour mode at the startCalendar's hour and minute. TransportTimeListener handles the
     * result.
     */
    public static void showTimePicker(TransportSettingsView view) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(view.getContext(), 3, new TransportTimeListener(view), view.startCalendar.get(Calendar.HOUR_OF_DAY), view.startCalendar.get(Calendar.MINUTE), true);
        timePickerDialog.show();
    }

    public static void showDatePicker(TransportSettingsView view) {
        // Opens at startCalendar's year, zero-based month and day, the same month numbering
        // DatePickerDialog uses; TransportDateListener gets the view to handle the result.
        DatePickerDialog datePickerDialog = new DatePickerDialog(view.getContext(), new TransportDateListener(view), view.startCalendar.get(Calendar.YEAR), view.startCalendar.get(Calendar.MONTH), view.startCalendar.get(Calendar.DAY_OF_MONTH));
        // Shows a startCalendar grid instead of spinners.
        datePickerDialog.getDatePicker().setCalendarViewShown(true);
        datePickerDialog.getDatePicker().setSpinnersShown(false);
        datePickerDialog.show();
    }

    /**
     * Shows the legs of the itinerary picked in the route list of settingsView.
     */
    public static final class ItinerarySelectionHandler implements ItinerarySelectionListener {
        /**
         * The panel that receives each selection; one handler is made per adapter built in
         * setPlan.
         */
        public final TransportSettingsView settingsView;

        public ItinerarySelectionHandler(TransportSettingsView settingsView) {
            this.settingsView = settingsView;
        }

        @Override
        public void onSelectionChanged(Itinerary itinerary) {
            settingsView.showItinerary(itinerary);
        }
    }
}
