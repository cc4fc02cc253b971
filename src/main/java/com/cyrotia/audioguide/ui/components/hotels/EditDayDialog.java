/*
 * Runs an in-screen panel for editing one day of a plan: day number, destination title, a POI
 * list, the day's notes from a `Journal`, a timing picker and foot, car or bus travel-type
 * buttons. It holds the working state (location, chosen POI, day number, duration in ms, travel
 * type) that callers read through the getters. The constructor wires the listeners and ends hidden
 * through `reset`. Callers are expected to call `bindJournal` before `showWithHint` or any note
 * action, since those use `journal` directly, and to set `closeListener` before any dismissal.
 * Cancel, save, the day label and the note-add controls all go through `onDialogDismissed`, which
 * notifies `closeListener` and then clears the state with `reset`.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.poi.PoiItem;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPlanningActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoMarker;
import com.cyrotia.model.Journal;
import com.cyrotia.model.Way;

import app.ui.adapter.DayPlanAdapter;
import app.ui.adapter.LabelledImageAdapter;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.settings.AppPreferences;

import app.hotels.filter.EditDayTimeSetListener;

import app.imageloader.BitmapDecoder;

public class EditDayDialog extends LinearLayout implements ViewTextCallback {

    /**
     * Set only when the context is a `HotelInfoPlanningActivity`; it is the time picker's context
     * and is used to hide the soft keyboard in `reset`.
     */
    public HotelInfoPlanningActivity planningActivity = null;
	
	public RecyclerView notesRecyclerView;

	/**
	 * -1.0 for both coordinates after `reset` marks "no location chosen"; they are filled from the
	 * POI picked in the list.
	 */
	public double lat;
	public double lng;

	public PoiItem poi = null;

	public int number = 0;
	
	/**
	 * Length of time in milliseconds, shown in `timingTimeView` and split into hours and minutes
	 * for the time picker.
	 */
	public long duration;
	
	public Way.WTYPE wayType;

    public String defaultText;

	public boolean active;
	
	public Button cancelButton;
	public Button saveButton;
	public Button timingButton;
	public ImageButton footButton;
	public ImageButton carButton;
	public ImageButton busButton;
	
	public TextView timingTimeView;

    public RecyclerView poiRecyclerView;

    public ArrayList poiList = new ArrayList();

	public LabelledImageAdapter poiAdapter;

    public TextView dayNumberView;
	public TextView addNoteText;
	public ImageView addNoteImage;

	public View plusButton;
	public RelativeLayout addNotesLayout;
	public DayPlanAdapter notesAdapter;

	/**
	 * Cast to `PlanningView` when a note is added, so it must be one for those clicks to work.
	 */
	public HotelInfoMarker planningListener;
	public Journal journal;

    /**
     * Called first on every dismissal and must be set before one happens.
     */
    public View.OnClickListener closeListener;

	public EditDayDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflate the layout into this viewgroup.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.edit_day_dialog_layout, this);

		if (isInEditMode()) {
			return;
		}

        // Returning false does not consume the touch, so it still reaches normal handling.
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

		cancelButton = (Button) findViewById(R.id.editTextCancel);
		saveButton = (Button) findViewById(R.id.editTextSave);
		timingButton = (Button) findViewById(R.id.editTextSetTiming);
		footButton = (ImageButton) findViewById(R.id.wayTypeFoot);
		carButton = (ImageButton) findViewById(R.id.wayTypeCar);
		busButton = (ImageButton) findViewById(R.id.wayTypeBus);
		timingTimeView = (TextView) findViewById(R.id.editTextSetTimingTime);

		poiRecyclerView = (RecyclerView) findViewById(R.id.poiListRecyclerView);

        dayNumberView = (TextView) findViewById(R.id.dayNumber);
		
		addNoteText = (TextView) findViewById(R.id.addNoteText);
		addNoteImage = (ImageView) findViewById(R.id.addNoteImage);

		addNotesLayout = (RelativeLayout) findViewById(R.id.addNotesLayout);
		plusButton = findViewById(R.id.plusButton);

		TextView cityTitle = (TextView) findViewById(R.id.cityTitle);
		cityTitle.setText(AppPreferences.instance.getRealDestinationName());

		// The context must be an `Activity` for these casts.
		LinearLayoutManager layoutManager = new LinearLayoutManager((Activity) context);
		poiAdapter = new LabelledImageAdapter((Activity) context, poiList, R.layout.poi_grid_item, this);

		poiRecyclerView.setLayoutManager(layoutManager);
		poiRecyclerView.setAdapter(poiAdapter);

		notesRecyclerView = (RecyclerView) findViewById(R.id.notesListRecyclerView);
		LinearLayoutManager llm = new LinearLayoutManager((Activity) context);
		notesRecyclerView.setLayoutManager(llm);

		plusButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Entering add-notes mode also performs a click on `addNoteText`, which dismisses
				// the panel and asks the planning view to add a note.
				setAddNotesModeEnabled(true);
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onDialogDismissed(v);
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onDialogDismissed(v);
			}
		});

		timingButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Initial hour is the whole hours in `duration` and the minute is the remainder,
				// e.g. 5,400,000 ms gives 1 h and (5,400,000 − 3,600,000) ms = 30 min. The last
				// argument selects a 24-hour picker.
				final TimePickerDialog timePicker = new TimePickerDialog(planningActivity,
						TimePickerDialog.THEME_HOLO_LIGHT,
						new EditDayTimeSetListener(EditDayDialog.this), (int) TimeUnit.MILLISECONDS.toHours(duration),
						(int) TimeUnit.MILLISECONDS.toMinutes(duration - TimeUnit.HOURS.toMillis(TimeUnit.MILLISECONDS.toHours(duration))),
						true);
				timePicker.show();
			}
		});
		
		footButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setCurrentWayType(Way.WTYPE.foot);
			}
		});
		
		carButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setCurrentWayType(Way.WTYPE.car);
			}
		});
		
		busButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setCurrentWayType(Way.WTYPE.bus);
			}
		});

		// Runs before `planningActivity` is assigned, so the keyboard-hiding branch of `reset` is
		// skipped during construction.
		reset();

        if (context instanceof HotelInfoPlanningActivity) {
            planningActivity = (HotelInfoPlanningActivity)context;
        }

        dayNumberView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onDialogDismissed(v);
			}
		});
		
		addNoteText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// `reset` does not clear `journal`, so the journal is still available to `addNote`
				// after the dismissal.
				onDialogDismissed(v);
				((PlanningView) planningListener).addNote(journal);
			}
		});

		addNoteImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onDialogDismissed(v);
				((PlanningView) planningListener).addNote(journal);
			}
		});

    }

	/**
	 * Hides the panel and clears the location, POI and number fields, plus the position selector
	 * in `AppData`. Duration, travel type, default text and journal are kept. `number` is set
	 * directly, so the day label keeps its old text until `setNumber` runs.
	 */
	public final void reset() {
		setVisibility(GONE);
		AppData.getInstance().setPositionSelector(null);
		lat = -1.0;
		lng = -1.0;
		poi = null;
		number = 0;
		setTimingButtonVisible(false);
		setWayTypesVisible(false);
		
		if (planningActivity != null) {
			View focusView = planningActivity.getCurrentFocus();
			if (focusView != null) {

				InputMethodManager imm = (InputMethodManager) planningActivity
						.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Called from the POI adapter with the chosen id. The lookup must return a POI, because its
	 * coordinates are read at once; the list is hidden after a choice.
	 */
	@Override
	public final void onViewTextChosen(View view, String chosenPoiId) {
        poi = AppData.getInstance().getPoiById(chosenPoiId);
        lat = poi.latLng.getLat();
        lng = poi.latLng.getLng();
		poiRecyclerView.setVisibility(GONE);
	}

	/**
	 * Needs `journal` bound first. The hint toast appears only when the journal has no trackers
	 * and the context was a planning activity, since `instanceof` is false for null.
	 */
	public final void showWithHint(String hint) {
        setVisibility(EditDayDialog.VISIBLE);
        setActive(true);
        if (journal.getTrackersList().isEmpty()) {
            if (planningActivity instanceof HotelInfoPlanningActivity) {
                Toast.makeText(AGApplication.appContext, R.string.my_notes_help, Toast.LENGTH_LONG).show();
            }
			
		}
	}

	/**
	 * true shows the add-note controls and hides the notes list and the plus button; false does
	 * the reverse. `bindJournal` always ends in false mode.
	 */
	private void setAddNotesModeEnabled(boolean enabled) {
		addNotesLayout.setVisibility(enabled ? VISIBLE : GONE);
		notesRecyclerView.setVisibility(enabled ? GONE : VISIBLE);
		plusButton.setVisibility(enabled ? GONE : VISIBLE);

		if (enabled) {
			addNoteText.performClick();
		}
	}

	public void setAdditionLayout(boolean additionEnabled) {

	}

    public void setPoiSearch(boolean isEnabled) {
    }

	/**
	 * Rebuilds the notes adapter from the currently bound journal and listener.
	 */
	public final void reloadNotes() {
		bindJournal(journal, planningListener);
	}

    /**
     * Saves visibility, coordinates and duration always, and the POI id and default text only when
     * they are non-null. Travel type and day number are not saved.
     */
    @Override
    public final Parcelable onSaveInstanceState() {
        //begin boilerplate code that allows parent classes to save state
        Parcelable superState = super.onSaveInstanceState();
        Bundle ss = new Bundle();
        ss.putParcelable("superState", superState);
        //end

        ss.putBoolean("visibility", getVisibility() == View.VISIBLE);
        ss.putDouble("lat", lat);
        ss.putDouble("lng", lng);
        if (poi != null) {
            ss.putString("poiId", poi.getId());
        }
        ss.putLong("duration", duration);
        if (defaultText != null) {
            ss.putString("defaultText", defaultText);
        }

        return ss;
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // When no POI id was saved, `getString` yields null and that is what `getPoiById`
        // receives. `setDuration` also refreshes the timing text. Any state that is not a `Bundle`
        // goes to the superclass unchanged.
        if(state instanceof Bundle) { //implicit null check
            Bundle ss = (Bundle) state;
            this.setVisibility(ss.getBoolean("visibility") ? View.VISIBLE : View.GONE);
            this.setLat(ss.getDouble("lat"));
            this.setLng(ss.getDouble("lng"));
            this.setPoi(AppData.getInstance().getPoiById(ss.getString("poiId")));
            this.setDuration(ss.getLong("duration"));
            state = ss.getParcelable("superState");
        }
        //begin boilerplate code so parent classes can restore state
        super.onRestoreInstanceState(state);
        //end
    }

	public Way.WTYPE getCurrentWayType() {
		return wayType;
	}


	public String getDefaultText() {
        return defaultText;
    }


    public long getDuration() {
		return duration;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public int getNumber() {
		return number;
	}

	public PoiItem getPoi() {
		return poi;
	}

    public String getText() {
        return null;
    }

	/**
	 * `closeListener` runs before `reset`, so it still sees the chosen POI, location and number
	 * before they are cleared.
	 */
	public final void onDialogDismissed(View view) {
        closeListener.onClick(view);
        reset();
        setActive(false);
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Clears all three selections and then selects the matching button. `wayType` must be
	 * non-null, or `equals` throws.
	 */
	public void setCurrentWayType(Way.WTYPE wayType) {
		this.wayType = wayType;
		footButton.setSelected(false);
		carButton.setSelected(false);
		busButton.setSelected(false);
		if (wayType.equals(Way.WTYPE.foot)) {
			footButton.setSelected(true);
		}
		if (wayType.equals(Way.WTYPE.car)) {
			carButton.setSelected(true);
		}
		if (wayType.equals(Way.WTYPE.bus)) {
			busButton.setSelected(true);
		}
	}

	public void setDefaultText(String text) {
        this.defaultText = text;
    }

    public void setDuration(long duration) {
		this.duration = duration;
		timingTimeView.setText(BitmapDecoder.formatDuration(duration));
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	/**
	 * Unlike `reset`, this also updates the visible day label, e.g. 3 shows "3".
	 */
	public void setNumber(int number) {
		this.number = number;
		dayNumberView.setText(number + "");
	}

	public void setPoi(PoiItem poi) {
		this.poi = poi;
	}

	public void setTimingButtonText(String text) {
		timingButton.setText(text);
	}
	
	public void setTimingButtonVisible(boolean isVisible) {
		timingButton.setVisibility(isVisible ? VISIBLE : GONE);
	}
	
	public void setWayTypesVisible(boolean isVisible) {
		footButton.setVisibility(isVisible ? VISIBLE : GONE);
		carButton.setVisibility(isVisible ? VISIBLE : GONE);
		busButton.setVisibility(isVisible ? VISIBLE : GONE);
	}

	/**
	 * Stores the journal and listener that the note actions and `reloadNotes` use, builds a new
	 * notes adapter each time, and leaves add-notes mode.
	 */
	public final void bindJournal(Journal journal, HotelInfoMarker planningListener) {
		this.planningListener = planningListener;
		this.journal = journal;
		notesAdapter = new DayPlanAdapter(journal, planningListener);
		notesRecyclerView.setAdapter(notesAdapter);
		notesAdapter.notifyDataSetChanged();
		setAddNotesModeEnabled(false);
	}
}
