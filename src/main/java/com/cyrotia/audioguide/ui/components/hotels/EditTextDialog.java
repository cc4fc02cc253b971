/*
 * Inline input panel that collects a text value, and optionally a map point, a duration and a
 * travel mode, then hands the result to caller-supplied listeners. Callers configure it with the
 * setters and setCurrentAction, then open it with show2. While the action is 10 or 11, accept,
 * acting as a MarkerFilter, records the given coordinates or the marker's POI or tracker and draws
 * a marker. With POI search on, typing filters a suggestion list whose picks arrive through
 * onViewTextChosen. Save, cancel, the tick, Enter and a Back key-down all end in onSaveClicked,
 * which calls a listener and then reset, so listeners must read getText, getLat, getLng and getPoi
 * before returning.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.poi.PoiItem;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.model.Way;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Tracker;

import app.util.ResourceIds;

import app.callbacks.MarkerFilter;

import app.ui.adapter.LabelledImageAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.hotels.filter.EditTextTimeSetListener;

import app.imageloader.BitmapDecoder;

public class EditTextDialog extends LinearLayout implements MarkerFilter, ViewTextCallback {
	public View.OnClickListener cancelListener;
	public View.OnClickListener saveListener;
	public boolean active;
	public TextInputLayout inputLayout;
	public TextInputEditText editText;
	public Button saveButton;
	public Button cancelButton;
	public Button timingButton;
	public FrameLayout textFrame;
	public ImageButton footButton;
	public ImageButton carButton;
	public ImageButton busButton;
	public String text;
	public View.OnClickListener poiClickListener;
	/**
	 * Selected point; reset sets both to -1, and onSaveClicked treats -1, -1 with no poi as no
	 * point chosen yet.
	 */
	public double lat = 0.0;
	public double lng = 0.0;
	public PoiItem poi = null;
	/**
	 * Duration in milliseconds, shown formatted in timingText and split into hours and minutes for
	 * the time picker.
	 */
	public long duration;
	public Marker marker = null;
	public AGActionBarActivity activity = null;
	public Way.WTYPE wayType;
	/**
	 * Chooses the green pin anchored at its bottom centre over the red place icon in showMarker.
	 */
	public boolean pinMarker;
	public boolean poiSearch = false;
	public TextView timingText;
	public RecyclerView poiList;
	/**
	 * Backing list for the suggestion adapter; each filter pass replaces it with the filtered
	 * result, so later keystrokes narrow the previous matches.
	 */
	public List<PoiItem> pois = new ArrayList<>();
	public LinearLayoutManager layoutManager;
	public LabelledImageAdapter adapter;
	public ImageView tick;
	/**
	 * Mode set by setCurrentAction; only 10 and 11 make accept record points and make
	 * onSaveClicked require one.
	 */
	public int currentAction;
	public String hintText;
	public String defaultText;

	/**
	 * Ignored unless the action is 10 or 11. A POI marker yields the POI and its own coordinates,
	 * a Tracker marker yields the marker's point, and a marker holding anything else changes
	 * nothing. With no marker the given coordinates are taken and a marker is drawn there. The
	 * hint shows the title or "lat, lng" only while the field is empty, so typed text wins.
	 * Returns true in every case.
	 */
	@Override
	public final boolean accept(LatLng latLng, Marker marker) {
		if(currentAction==11 || currentAction==10) {
			if(marker != null) {
                if(marker.getRelatedObject() instanceof PoiItem){
					poi = (PoiItem)marker.getRelatedObject();
					if (editText.getText().toString().isEmpty()){
						editText.setHint(poi.getTitle());
					}
					lat = poi.latLng.getLat();
					lng = poi.latLng.getLng();
                }else{
                    if(marker.getRelatedObject() instanceof Tracker){
                        Tracker tracker = (Tracker)marker.getRelatedObject();
                        if (editText.getText().toString().isEmpty()){
                            editText.setHint(tracker.getTitle());
                        }
						lat = marker.getPoint().getLat();
						lng = marker.getPoint().getLng();
                    }else{
                        return true;
                    }
                }
			} else {
				if (editText.getText().toString().isEmpty()){
					editText.setHint(latLng.getLat() + ", " + latLng.getLng());
				}
				lat = latLng.getLat();
				lng = latLng.getLng();
				showMarker();
			}
		}
		return true;
	}

	/**
	 * Takes the current marker off the map and redraws the map; the field itself is kept, so reset
	 * clears it afterwards.
	 */
	public final void removeMarker(){
		if(marker!=null && activity instanceof FastMapActivity) {
			((FastMapActivity)activity).mapView.removeMarker(marker);
			((FastMapActivity)activity).mapView.invalidate();
		}
	}

	/**
	 * Replaces any earlier marker with one at lat, lng. Pin mode uses the green pin anchored at
	 * bottom centre; otherwise the place icon is wrapped so it can be tinted red and is anchored
	 * at its lower-left corner. The marker is kept in the field so removeMarker can find it later.
	 */
	public final void showMarker(){
		removeMarker();
		Marker marker = new Marker(new LatLng(lat, lng));
		marker.setAnchor(new PointF(0, 0));
		Drawable drawableMarker;
		Marker.HotspotPlace hp;
		if (pinMarker) {
			drawableMarker = this.getResources().getDrawable(R.drawable.ic_pin_green_wrapper);
			hp = Marker.HotspotPlace.BOTTOM_CENTER;
		} else {
			drawableMarker = DrawableCompat.wrap(this.getResources().getDrawable(R.drawable.ic_place_24dp));
			drawableMarker.setTint(this.getResources().getColor(R.color.color_red));
			hp = Marker.HotspotPlace.LOWER_LEFT_CORNER;
		}
		marker.setHotspot(hp);
		marker.setMarker(drawableMarker);
		this.marker = marker;
		if(activity instanceof FastMapActivity) {
			((FastMapActivity) activity).mapView.addMarker(marker);
			((FastMapActivity) activity).mapView.invalidate();
		}
	}

	/**
	 * Returns the panel to its closed state: hidden, no longer the app's position selector,
	 * coordinates at the -1 sentinel, no POI or marker, empty text, timing and travel-mode buttons
	 * hidden, and the soft keyboard dismissed when an activity is known.
	 */
	public final void reset(){
		this.setVisibility(View.GONE);
		AppData.getInstance().setPositionSelector(null);
		lat = -1;
		lng = -1;
		poi = null;
		removeMarker();
		marker = null;
		this.editText.setText("");
		setTimingButtonVisible(false);
		setWayTypesVisible(false);
		if (activity!=null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = activity.getCurrentFocus();
			if (view != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	public EditTextDialog(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.edit_text_dialog_layout, this);
		// In the layout editor only the inflated layout is shown; the lookups and listeners below
		// are skipped.
		if (this.isInEditMode()) {
			return;
		}
		this.inputLayout = (TextInputLayout) findViewById(R.id.textInputLayout);
		this.editText = (TextInputEditText) findViewById(R.id.editText);
		this.cancelButton = (Button) findViewById(R.id.editTextCancel);
		this.saveButton = (Button) findViewById(R.id.editTextSave);
		this.timingButton = (Button) findViewById(R.id.editTextSetTiming);
		this.textFrame = (FrameLayout) findViewById(R.id.textFrame);
		this.footButton = (ImageButton) findViewById(R.id.wayTypeFoot);
		this.carButton = (ImageButton) findViewById(R.id.wayTypeCar);
		this.busButton = (ImageButton) findViewById(R.id.wayTypeBus);
		this.timingText = (TextView) findViewById(R.id.editTextSetTimingTime);
		this.poiList = (RecyclerView) findViewById(R.id.poiListRecyclerView);
		this.tick = (ImageView) findViewById(R.id.tick);
		this.layoutManager = new LinearLayoutManager(context);
		// The dialog is passed as the ViewTextCallback, so picking a row lands in
		// onViewTextChosen.
		this.adapter = new LabelledImageAdapter(context, pois, R.layout.poi_grid_item, this);
		this.poiList.setLayoutManager(layoutManager);
		this.poiList.setAdapter(adapter);
		// Enter both labels the IME action and is compared as the action id, so pressing it saves
		// the text as the save button does.
		this.editText.setImeActionLabel(getContext().getString(R.string.save), KeyEvent.KEYCODE_ENTER);
		this.editText.setOnEditorActionListener((textView, actionId, keyEvent) ->{
			boolean handled = false;
			if(actionId == KeyEvent.KEYCODE_ENTER) {
				onSaveClicked(textView);
				handled = true;
			}
			return handled;
		});
		this.editText.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable editable) {
				// The tick acts as a save shortcut and shows only while there is text.
				tick.setVisibility(editable.length()==0? GONE : VISIBLE );
				if(!poiSearch){
					return;
				}
				if (editable.toString().isEmpty()) {
					poiList.setVisibility(GONE);
				}else {
					// Filters the previous matches first; if that leaves nothing, it filters again
					// with null in place of the list. A fresh adapter with the small row layout
					// replaces the old one each time.
					pois = ResourceIds.filterPois(editable.toString(), pois);
					if (pois == null || pois.isEmpty()) {
						pois = ResourceIds.filterPois(editable.toString(), null);
					}
					if (pois == null || pois.isEmpty()) {
						poiList.setVisibility(GONE);
					} else {
						adapter = new LabelledImageAdapter(context, pois, R.layout.poi_grid_item_small, EditTextDialog.this);
						poiList.setAdapter(adapter);
						poiList.setVisibility(VISIBLE);
					}
				}
			}
		});
		// Cancel, save and tick all go through onSaveClicked; cancel is handed to the caller's
		// cancelListener, save and tick to its saveListener.
		this.cancelButton.setOnClickListener(view -> onSaveClicked(view));
		this.saveButton.setOnClickListener(view -> onSaveClicked(view));
		this.tick.setOnClickListener(view -> onSaveClicked(view));
		// The picker starts at the current duration split into hours and leftover minutes:
		// 5,400,000 ms gives 1 hour and 90 - 60 = 30 minutes. It runs in 24-hour mode and reports
		// to EditTextTimeSetListener.
		this.timingButton.setOnClickListener(view -> new TimePickerDialog(
				EditTextDialog.this.activity,
				TimePickerDialog.THEME_HOLO_LIGHT,
				new EditTextTimeSetListener(this),
				(int)TimeUnit.MILLISECONDS.toHours(duration),
				(int)TimeUnit.MILLISECONDS.toMinutes(duration-TimeUnit.HOURS.toMillis(TimeUnit.MILLISECONDS.toHours(duration))),
				true
		).show());
		this.footButton.setOnClickListener(view -> setCurrentWayType(Way.WTYPE.foot));
		this.carButton.setOnClickListener(view -> setCurrentWayType(Way.WTYPE.car));
		this.busButton.setOnClickListener(view -> setCurrentWayType(Way.WTYPE.bus));
		// reset runs before activity is assigned, so here it skips hiding the keyboard.
		reset();
		// For any other context activity stays null, which turns off the map marker calls and the
		// point tip.
		if(context instanceof AGActionBarActivity){
			activity = (AGActionBarActivity)context;
		}
	}

	/**
	 * Builds text from the field, falling back to the hint, which may hold a POI or tracker title,
	 * coordinates or the default text.
	 */
	public final void onSaveClicked(View view) {
		text = this.editText.getText().toString();
		if(text.isEmpty() && this.editText.getHint()!=null){
			text = this.editText.getHint().toString();
		}
		// In the point-picking actions, no POI and coordinates still at -1 mean nothing was
		// chosen: a tip shows for 1000 ms and the panel stays open with its state intact.
		if ((currentAction==11 || currentAction==10) && poi==null && lat==-1 && lng==-1){
            if(activity!=null) {
                activity.showDialogWithTimeout(1000, activity.getString(R.string.planning_tool_select_point_tip));
            }
		}else {
			// The listener must be set, and runs before reset so it can still read text, lat, lng
			// and poi.
			View.OnClickListener listener = view == this.cancelButton || this.saveListener == null
					? this.cancelListener : this.saveListener;
			listener.onClick(view);
			reset();
			setActive(false);
		}
	}

	public Way.WTYPE getCurrentWayType() {
		return wayType;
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

	public PoiItem getPoi() {
		return this.poi;
	}

	public String getText() {
		return text;
	}

	/**
	 * Opens the panel with title as the input layout hint and marks it active. When the text frame
	 * is visible it uses activity to raise the keyboard, so the view must then have been created
	 * from an AGActionBarActivity.
	 */
	public final void show2(String title) {
		setActive(true);
		this.hintText = title;
		inputLayout.setHint(title);
		setVisibility(View.VISIBLE);

		// focus and show keyboard only when the text frame is shown
		if (this.textFrame.getVisibility() == VISIBLE) {
			editText.setFocusable(true);
			editText.requestFocus();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, 0);
			// Back released while the panel is visible is reported to poiClickListener as a click
			// on the cancel button, then the panel resets; this exit does not go through
			// onSaveClicked.
			editText.setOnKeyListener((v, keyCode, event) -> {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK && EditTextDialog.this.getVisibility() == VISIBLE && poiClickListener != null && cancelButton != null) {
						poiClickListener.onClick(cancelButton);
						reset();
						return true;
					}
				}
				return false;
			});
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Build.VERSION.SDK is the API level as a string. Only the first Back press, not
		// auto-repeats, is consumed; it goes to onSaveClicked with a null view, which therefore
		// selects saveListener unless that is unset.
		int versionNumber = Integer.parseInt(Build.VERSION.SDK);
		if (versionNumber > 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onSaveClicked(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			this.setVisibility(bundle.getBoolean("visibility") ? View.VISIBLE : View.GONE);
			this.setLat(bundle.getDouble( "lat"));
			this.setLng(bundle.getDouble( "lng"));
			// poiId is written only when a POI was set.
			this.setPoi(AppData.getInstance().getPoiById( bundle.getString("poiId")));
			this.setDuration(bundle.getLong( "duration"));
			this.hintText = bundle.getString( "txtthint");
			if (this.hintText!=null) inputLayout.setHint(hintText);
			this.defaultText = bundle.getString( "defaultText");
			if (this.defaultText!=null) editText.setHint(defaultText);
			this.setText(bundle.getString("txt"));
			state = bundle.getParcelable("superState");
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	public final Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("superState", super.onSaveInstanceState());
		bundle.putBoolean("visibility", getVisibility()==VISIBLE);
		bundle.putDouble("lat", lat);
		bundle.putDouble("lng", lng);
		if (poi!=null) {
			bundle.putString("poiId", poi.getId());
		}
		bundle.putLong("duration", duration);
		if (hintText!=null) {
			bundle.putString("txtthint", hintText);
		}
		if (defaultText!=null) {
			bundle.putString("defaultText", defaultText);
		}
		bundle.putString("txt", editText.getText().toString());
		return bundle;
	}

	public void setActive(boolean isActivated) {
		this.active = isActivated;
	}

	/**
	 * Clears all three travel-mode buttons, then selects the one matching the new type, so at most
	 * one stays selected.
	 */
	public void setCurrentWayType(Way.WTYPE wType) {
		wayType = wType;
		footButton.setSelected(false);
		carButton.setSelected(false);
		busButton.setSelected(false);
		if(wayType.equals(Way.WTYPE.foot)) {
			footButton.setSelected(true);
		}else if(wayType.equals(Way.WTYPE.car)){
			carButton.setSelected(true);
		}else if(wayType.equals(Way.WTYPE.bus)){
			busButton.setSelected(true);
		}
	}

	public void setDefaultText(String defaultText){
		this.defaultText = defaultText;
		this.editText.setHint(defaultText);
	}

	/**
	 * Also refreshes timingText, keeping the shown label in step with the stored value.
	 */
	public void setDuration(long duration) {
		this.duration = duration;
		this.timingText.setText(BitmapDecoder.formatDuration(duration));
	}

	public void setLat(double lati) {
		lat = lati;
	}

	public void setLng(double longi) {
		lng = longi;
	}

	public void setPinMarker(boolean pinMarker){
		this.pinMarker=pinMarker;
	}

	public void setPoi(PoiItem poii) {
		this.poi = poii;
	}

	public void setPoiSearch(boolean isPoiSearch){
		this.poiSearch = isPoiSearch;
	}

	public void setText(String text2) {
		this.text = text2;
		this.editText.setText(text2);
	}

	public void setTextEditVisible(boolean isVisible) {
		this.textFrame.setVisibility(isVisible?VISIBLE:GONE);
	}

	public void setTimingButtonText(String text2) {
		this.timingButton.setText(text2);
	}

	public void setTimingButtonVisible(boolean isVisible) {
		this.timingButton.setVisibility(isVisible?VISIBLE:GONE);
	}

	public void setWayTypesVisible(boolean isVisible) {
		footButton.setVisibility(isVisible?VISIBLE:GONE);
		carButton.setVisibility(isVisible?VISIBLE:GONE);
		busButton.setVisibility(isVisible?VISIBLE:GONE);
	}

	/**
	 * Acts on the map only inside a FastMapActivity: both 10 and 11 register this view as the
	 * app's position selector, which reset clears again; 10 also centres the map on the current
	 * lat, lng and draws a marker there, so set the point before calling it.
	 */
	public void setCurrentAction(int currentAction) {
		this.currentAction = currentAction;
		if(activity instanceof FastMapActivity){
			if(currentAction==11){
				AppData.getInstance().setPositionSelector(this);
			}else if(currentAction==10){
				AppData.getInstance().setPositionSelector(this);
				((FastMapActivity)activity).mapView.setMapCenter(new LatLng(lat, lng));
				showMarker();
			}
		}
	}

	@Override
	public final void onViewTextChosen(View widget, String itemId) {
		poi = AppData.getInstance().getPoiById(itemId);
		this.editText.setText(poi.getTitle());
		if (editText.getText().toString().isEmpty()){
			editText.setHint(poi.getTitle());
		}
		lat = poi.latLng.getLat();
		lng = poi.latLng.getLng();
		this.poiList.setVisibility(GONE);
	}
}
