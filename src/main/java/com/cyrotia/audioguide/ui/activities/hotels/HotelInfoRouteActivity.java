/*
 * Shows a set of points of interest on the route map, narrows them with a tag filter and a search
 * word, and records audio clips that are saved as map comments. Filter choices live in the shared
 * AppData singleton, either in one global list or in a FilterWrapper per nodeId. The fields
 * selectedKeys, changedKeys, filterOptions, searchWord and intersectMode hold the popup's working
 * state. onCreate reads the intent and arms the recorder, and onStart rebuilds the point list, may
 * preselect "sight", wires the toolbar and may start a help tour. updatePois, applyFilters and
 * applyFilterResults each turn the selection into a set of POI ids, then redraw the map or report
 * a count.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.FilterWrapper;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.couch.CommentHelper;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.RouteActivity;
import com.cyrotia.audioguide.ui.components.MapControl;
import com.cyrotia.audioguide.ui.components.VtmMapViewAdapter;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.mobile.LatLng;

import audio.AudioRecorder;
import app.callbacks.RouteMapFragment;
import events.EventSubscriber;
import app.hotels.filter.FilterItem;
import app.hotels.filter.FilterOption;
import app.hotels.filter.FullScreenFilterPopup;
import app.hotels.filter.FullScreenFilterPopup2;
import app.hotels.filter.FullScreenItemClickListener;
import app.hotels.filter.ToolbarPopupMenu;
import app.poi.PoiItem;
import app.settings.AppPreferences;
import app.state.AppState;
import app.tasks2.ResultMessage;
import app.tasks2.StartTime;
import app.tasks2.TaskLoadPointThumbsForMap;
import app.tooltip.TooltipBuilder;
import app.tooltip.TooltipView;
import app.ui.adapter.FilterListAdapter;
import logging.Logger2;

import java.util.TimeZone;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.text.similarity.LevenshteinDistance;

/**
 * Relies on state inherited from RouteActivity, among them mapFragment, searchButton,
 * routesButton, calcRouteButton, bottomBarLayoutMode, layoutTier, noFilter and displayMetrics.
 * Several helper listeners and runnables are constructed with this activity as an argument.
 */
public class HotelInfoRouteActivity extends RouteActivity {

	public static final int DEFAULT_INDEX = 0;

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Set to this activity in the pendingRefresh branch of updatePois before the background thread
	 * starts. runItemOnUi and the zoom step post their work through it, so it must be non-null by
	 * then.
	 */
	public HotelInfoRouteActivity uiActivity;

	/**
	 * When non-empty, filters and the search word are stored per node in
	 * AppData.getMapOfNodeFilters() under this key. When null or empty, the global map filter list
	 * and the global search word are used instead.
	 */
	public String nodeId;
	/**
	 * Points shown when no filter is active. onStart fills it only when ownsPoiList is true;
	 * otherwise it stays null and the fallbacks read poiIds through AppData.getPOIs instead.
	 */
	public ArrayList<PoiItem> poiList;
	/**
	 * A single target point from the intent. The list building and the initial filter logic in
	 * onStart run only while this is null.
	 */
	public String poiId;
	/**
	 * Ids from the intent extra poiList, or an empty list that onStart refills when that extra is
	 * absent. It also narrows the tag index built in getFilterItems.
	 */
	public ArrayList<String> poiIds;

	/**
	 * Selected flags of the sub-filter children, captured when a chip's arrow opens the sub-filter
	 * popup, in the same order as fullScreenPopup.items.
	 */
	public ArrayList<Boolean> previousStates;

	/**
	 * True when no poiList extra was supplied; this activity then clears and rebuilds poiIds and
	 * poiList on every onStart.
	 */
	public boolean ownsPoiList = false;
	/**
	 * Raised in onSaved when a recording became a POI and the microphone bitmap is available. The
	 * same callback checks and clears it at its end to run the drop-marker animation.
	 */
	public boolean recordedPending = false;

	public AudioRecorder audioRecorder;

	public CardView soundRecorderCard;
	public ImageView recordStartImage;
	public ImageView recordStopImage;
	public Chronometer recordChronometer;
	public ImageButton recordIndicator;
	public ImageView closeRecorderImage;

	/**
	 * Reset to 0 at creation and again after a quick search-word task finishes.
	 */
	public StartTime startTime;
	/**
	 * Where the last recording was pinned; the animation step in onSaved reuses it to centre the
	 * map.
	 */
	public LatLng recordLocation = null;

	/**
	 * Requests a one-time default selection on a fresh start. onCreate sets it only when there is
	 * no list, no poiId and no saved state and the activity is not a JournalPlaybackActivity.
	 * onStart clears it after its first check.
	 */
	public boolean needsInitialFilter = false;
	/**
	 * When true, updatePois redraws markers on a background thread and then zooms. onStart resets
	 * it before deciding what to draw, and updatePois clears it after use.
	 */
	public boolean pendingRefresh = false;

	public ArrayList<HelpItem> helpItems;

	public ToolbarPopupMenu settingsPopup;
	public FullScreenFilterPopup2 filterPopup;
	public FullScreenFilterPopup fullScreenPopup;
	public boolean filterPopupShown;
	public android.widget.PopupWindow currentPopup;
	/**
	 * Key of the chip whose sub-filter popup is open. While it is non-null, clicks on other arrows
	 * are ignored; cancelSubFilter sets it back to null.
	 */
	public String openSubFilterKey = null;
	public boolean initialFilterApplied = false;

	/**
	 * Keys of selected top-level options in chip order. refreshSelectedChips appends newly
	 * selected keys and uses the list to keep the order of chips it already knows.
	 */
	public ArrayList<String> selectedKeys;
	/**
	 * Keys added together with selectedKeys in setFilterSelected and removed with them; the
	 * clear-all action empties it.
	 */
	public HashSet<String> changedKeys;
	/**
	 * Options shown in the filter popup, iterated by applyFilters, applyFilterResults,
	 * setFilterSelected and refreshSelectedChips. An option with children counts through its
	 * selected children rather than through its own flag.
	 */
	public ArrayList<FilterOption> filterOptions;
	/**
	 * Search text the popup methods filter by; onAsyncTaskResult reloads it from AppData. It must
	 * be non-null before applyFilters or applyFilterResults run, since both call isEmpty on it.
	 */
	public String searchWord;
	/**
	 * False combines the tag sets of selected options as a union, true as an intersection;
	 * intersectOrUnionObjects toggles it.
	 */
	public boolean intersectMode;

	/**
	 * Reacts only to the result message of the quick search-word task; other messages are handled
	 * by the parent alone. The word is reloaded from the node's FilterWrapper when nodeId is set,
	 * else from the global map search word. The filter is then reapplied by the same layout rule
	 * as the other popup actions.
	 */
	@Override
	@EventSubscriber
	public void onAsyncTaskResult(ResultMessage event) {
		super.onAsyncTaskResult(event);
		String message = event.text;
		if (message.equals("Executed TaskHandleQuickClickOnSearchWord")) {
			searchWord = (nodeId != null && !nodeId.isEmpty()) ?
					AppData.getInstance().getMapOfNodeFilters().get(nodeId).getSearchWord() :
					AppData.getInstance().getMapSearchWordFilter();

			// Layout mode 0, or mode 1 in portrait (orientation 1), only recounts and updates the
			// popup through applyFilters. Every other layout redraws the map markers through
			// applyFilterResults and shows its count. searchWord, intersectOrUnionObjects,
			// setFilterSelected and the clear-all action use the same rule.
			if (bottomBarLayoutMode == 0 || (bottomBarLayoutMode == 1 && getResources().getConfiguration().orientation == 1)) {
				applyFilters(false);
			} else {
				int[] result = applyFilterResults();
				filterPopup.countView.setText("" + result[0]);
				filterPopup.filterState.notifyDataSetChanged();
			}
			startTime.millis = 0;
		}
	}
	
	/**
	 * Before super.onCreate, a thumbnail loading task starts when the image cache is empty.
	 * Offline it runs only if the stored citiesViewMode value for the current destination is
	 * "100". Any exception in that step is swallowed so it cannot stop creation. After the parent
	 * has built the layout, intent extras are read, view references are taken and the audio
	 * recorder is configured and started.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		try{
			int size = AppData.getInstance().getImagesFromCacheSize();
			if(size==0){
				Map<String, String> map = AppPreferences.instance.getJsonMap("citiesViewMode");
				boolean showImages = true;

				// Offline example: with no entry for the destination, or an entry other than
				// "100", showImages becomes false and no task starts. Online the task starts.
				if(!AppState.isConnectionUsable()){
					if(map.get(AppPreferences.instance.getDestinationId())==null ||
						!map.get(AppPreferences.instance.getDestinationId()).equals("100")){
						showImages = false;
					}
				}

				if(showImages) {
					TaskLoadPointThumbsForMap task = new TaskLoadPointThumbsForMap();
					task.execute();
				}
			}
		} catch(Exception ee){
		}
	
		// Set before super.onCreate, so the flag is already true while the parent's onCreate runs.
		super.oncreate = true;
		super.onCreate(savedInstanceState);

		poiId = getIntent().getStringExtra("poiId");
		nodeId = getIntent().getStringExtra("nodeId");
		poiIds = getIntent().getStringArrayListExtra("poiList");

		selectedKeys = new ArrayList<>();
		changedKeys = new HashSet<>();

		// No list in the intent: this activity owns the lists and onStart fills them. The default
		// filter is requested only on a first creation with no single target point.
		if(poiIds == null) {
			ownsPoiList = true;
			poiIds = new ArrayList<>();
			poiList = new ArrayList<>();

			if (poiId == null && savedInstanceState == null) {
				needsInitialFilter = !(this instanceof JournalPlaybackActivity);
			}
		}

		startTime = new StartTime();
		startTime.millis = 0;
		
		soundRecorderCard = (CardView) findViewById(R.id.soundRecorder);
		recordStartImage = (ImageView) findViewById(R.id.recordStartImage);
		recordStopImage = (ImageView) findViewById(R.id.recordStopImage);
		recordChronometer = (Chronometer) findViewById(R.id.recordProgress);
		recordIndicator = (ImageButton) findViewById(R.id.recordIndicator);
		// Stays disabled until the recorder's onStart callback enables it; onSaved and onReset
		// disable it again.
		recordIndicator.setEnabled(false);
		closeRecorderImage = (ImageView) findViewById(R.id.closeSoundRecorder);
		closeRecorderImage.setImageResource(R.drawable.ic_cancel_white);
	    
	    // The listener below is attached before audioRecorder.start() is called, so it is in place
	    // when start() runs.
	    audioRecorder = new AudioRecorder(this, recordStartImage, recordStopImage, null);
	    audioRecorder.listener = new AudioRecorder.RecorderListener(){

			// Runs when a recording is saved. It resets the recorder UI and turns the file into a
			// comment POI pinned at the last known location, or at the map centre when there is
			// none. It then adds the marker and records the POI id in the global
			// "userThisDayComments" filter item. A failed save shows a toast instead.
			@Override
			public void onSaved() {
				
				recordChronometer.stop();
				recordIndicator.setEnabled(false);
				soundRecorderCard.setVisibility(View.GONE);
				recordChronometer.setText("00:00");
				  
				if(audioRecorder.outputPath != null){
					File file = new File(audioRecorder.outputPath);
					// Cast to BitmapDrawable, so the mic drawable must be a bitmap resource. The
					// bitmap serves both as the animated marker icon and as the condition for
					// recordedPending.
					Bitmap iconBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.mic_144_blue)).getBitmap();
					
		    		Comment.CommentMimeType type = Comment.CommentMimeType.AUDIO;
		    		String description = null;
		    		
		    		// Tracking mode is read before the marker is created and written back after
		    		// the marker work, so the user's follow setting is restored.
		    		TrackingMode trackingMode = mapFragment.mapView.getUserLocationTrackingMode();
		    		
		    		// The map centre is the fallback; a known last location from AppState replaces
		    		// it.
		    		recordLocation = mapFragment.mapView.getMapCenter();
		    	    		    	
		    		LatLng imLoc = AppState.instance.getLastLocation();
		    		if(imLoc!=null){
		    			recordLocation = new LatLng(imLoc.getLat(), imLoc.getLng());
		    		}
		    		
		    		// A null result from saveMarker means the comment was not stored, which leads
		    		// to the failure toast below.
		    		Comment savedComment = CommentHelper.saveMarker(recordLocation, file, type, description);
		    		PoiItem poiItem = savedComment != null ? new PoiItem(CommentHelper.convertToPoi(savedComment)) : null;
		        	if(poiItem!=null){

						if(iconBitmap!=null) {
							recordedPending = true;
						}

		        		RouteMapFragment fragment = mapFragment;
		        		MapControl mapView = fragment.mapView;
		    			
		    			fragment.createPoiMarker(mapView, poiItem, false);
		    			
		    			mapView.invalidate();
		    			
		    			// A failure while building the marker icon is ignored, so the tracking
		    			// mode and the filter item are still updated.
		    			try{
		    				
		    				mapFragment.animatedMarker.setImageDrawable(ResourceProvider.getInstance().provideDrawableSignForMarker(iconBitmap, HotelInfoRouteActivity.this, 0, 5));
		    			
		    			} catch(Exception ee){
		    				
		    			}
		    			
		            	mapFragment.mapView.setUserLocationTrackingMode(trackingMode);
		            	
		            	// Runs only when the global filter list exists. If no
		            	// "userThisDayComments" item is found, a selected one carrying just this
		            	// POI id is inserted at index 0. Otherwise the new id is appended to the
		            	// tags of the item at index 0.
		            	if(AppData.getInstance().getMapFilter()!=null){
		            		FilterItem filterItem = new FilterItem(); 
		            		filterItem.key = "userThisDayComments";
			            	if(!AppData.getInstance().getMapFilter().contains(filterItem)){
			            		filterItem.selected = true;
			            		filterItem.nodeId = null;
			            		filterItem.label = getResources().getString(R.string.my_files); 
			            		ArrayList<String> filterTags = new ArrayList<>();
			            		filterTags.add(poiItem.getId());
			            		filterItem.tags = filterTags;
			            		AppData.getInstance().getMapFilter().add(0, filterItem);
			            	} else {
			            		AppData.getInstance().getMapFilter().get(0).tags.add(poiItem.getId());		            		
			            	}
		            	}

		            } else {
		        		AGActionBarActivity.showToast(getResources().getString(R.string.save_comment_failed));
		        	}

				}
				// Drop animation: tracking is switched off so the map can be centred on the
				// recording, the position is saved, and the animated marker shrinks.
				// RouteHideAnimationListener receives the previous tracking mode. Clearing the
				// flag first keeps the animation to one run per saved recording.
				if(recordedPending) {
					recordedPending = false;

					TrackingMode trackingMode = mapFragment.mapView.getUserLocationTrackingMode();
					mapFragment.mapView.setUserLocationTrackingMode(TrackingMode.NONE);
					if (recordLocation != null) {
						mapFragment.mapView.setMapCenter(recordLocation);
						((VtmMapViewAdapter) mapFragment.mapView).saveMapPosition();
					}
					mapFragment.animatedMarker.setVisibility(View.VISIBLE);

					Animation shrink = AnimationUtils.loadAnimation(HotelInfoRouteActivity.this, R.anim.shrink);
					shrink.setAnimationListener(new RouteHideAnimationListener(HotelInfoRouteActivity.this, trackingMode));
					mapFragment.animatedMarker.startAnimation(shrink);
				}

			}

			// Resets the recorder UI the same way onSaved does, without saving anything.
			@Override
			public void onReset() {
				recordChronometer.stop();
				recordIndicator.setEnabled(false);
				soundRecorderCard.setVisibility(View.GONE);
				recordChronometer.setText("00:00");
			}

			// Each recording gets a new file under <storage>/comments named <current millis>.mp4,
			// and mkdirs creates the folder when needed. The chronometer base is set to the
			// current elapsed realtime, so it counts from 00:00.
			@Override
			public void onStart() {
				Long tsLong = (new Date()).getTime();
				String dirFS = File.separator;
				String dirAudioFile = AppState.getStoragePath() + dirFS + "comments";
				File dir = new File(dirAudioFile);
				dir.mkdirs();
				String fileName = dirAudioFile + dirFS + tsLong + ".mp4";
				
				audioRecorder.outputPath = fileName;
				
				recordChronometer.setBase(SystemClock.elapsedRealtime());
				recordChronometer.start();
				recordIndicator.setEnabled(true);
			}
	    };
	    audioRecorder.start();
	    
	    // The close icon passes true to setRecordingActive, whereas onPause passes false.
	    closeRecorderImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(audioRecorder!=null){
					audioRecorder.setRecordingActive(true);
				}
			}
		});
	    
	}

	/**
	 * In list mode, an owned list is rebuilt for the current UTC day, then the initial filter
	 * decision is made and markers are drawn through updatePois. Toolbar touch listeners are
	 * attached on every start. The help tour runs only while the was_geo_map_help_shown preference
	 * is false and the intent did not open personal routes, points or plans.
	 */
	@Override
	public void onStart(){
		super.onStart();
		if(poiId == null){ // if no poiId - we have POI List
			if (ownsPoiList) {
				poiIds.clear();
				poiList.clear();

				// time is 12:00 UTC of today (see getDayStartMillis), so a window under 43,200,000
				// ms (12 hours) on either side covers the current UTC day. Example: an id equal to
				// time minus 43,199,999 is kept. One at time minus 43,200,000, the day's midnight
				// itself, is left out because the test is strict.
				long time = getDayStartMillis(new Date().getTime());
				for (PoiItem poi : AppData.getInstance().getPOIs(true)) {
					if (poi != null) {
						if (poi.isUserDefined()) {
							// User-defined POI ids are parsed as millisecond timestamps, so they
							// must be numeric. Only today's user POIs that are not listed in
							// getUserPOIsMinusTemporal are kept; other POIs are kept unless they
							// are in that minus set.
							long timestamp = Long.parseLong(poi.getId());
							if(Math.abs(time-timestamp) < 43200000L &&
								!AppData.getInstance().getUserPOIsMinusTemporal().contains(poi.getId())){
								poiIds.add(poi.getId());
								poiList.add(poi);
							}
						} else if (!AppData.getInstance().getUserPOIsMinusTemporal().contains(poi.getId())) {
							poiIds.add(poi.getId());
							poiList.add(poi);
						}
					}
				}

				// Temporarily added user POIs are merged in if they are from today, not excluded
				// and not already listed. Any one that fails this test but already appears in
				// poiIds is removed from the plus set instead.
				List<PoiItem> markersToRemove = new ArrayList<PoiItem>();
				for (PoiItem poi : AppData.getInstance().getUserPOIsPlusTemporal()) {
					long timestamp = Long.parseLong(poi.getId());
					if (Math.abs(time - timestamp) < 43200000L &&
							!AppData.getInstance().getUserPOIsMinusTemporal().contains(poi.getId()) &&
							!poiIds.contains(poi.getId())) {
						poiIds.add(poi.getId());
						poiList.add(poi);
					} else {
						if (poiIds.contains(poi.getId())) {
							markersToRemove.add(poi);
						}
					}
				}
				if (!markersToRemove.isEmpty()) {
					AppData.getInstance().getUserPOIsPlusTemporal().removeAll(markersToRemove);
				}
			}

			// Reset so updatePois takes the direct drawing path, unless the sight preselection
			// below asks for the background refresh.
			pendingRefresh = false;
			if(!noFilter){
				boolean shouldUpdate = true;
				// On a start with needsInitialFilter, drawing here is held back unless a search
				// word, a selected item or a selected child already exists. Otherwise the sight
				// block further down selects a default and draws.
				if (needsInitialFilter && searchButton != null) {
					shouldUpdate = false;

					// A local copy that shadows the field; getSearchWord also creates empty
					// storage for the word when it is missing.
					String searchWord = getSearchWord();
					boolean activeFilter = !searchWord.isEmpty();

					if(!activeFilter){
						for (FilterItem item : getFilterItems()) {
							if (item.selected) {
								activeFilter = true;
								break;
							} else {
								for (FilterItem sub : item.getChildren()) {
									if (sub.selected) {
										activeFilter = true;
										break;
									}
								}
							}
							if (activeFilter) break;
						}
					}
					if(activeFilter){
						shouldUpdate = true;
					}
				}

				if(shouldUpdate) {
					updatePois();
				}
			}
			
		}

		// Listeners are set on every onStart, and setting them again replaces the earlier ones.
		Button homeButton = (Button) findViewById(R.id.toolbar_button_home);
		homeButton.setOnTouchListener(new GoHomeTouchListener(this));
		
		Button backButton = (Button) findViewById(R.id.toolbar_button_back);
		backButton.setOnTouchListener(new RouteTouchListener(this));
		Button settingsButton = (Button) findViewById(R.id.toolbar_button_settings);
		settingsButton.setOnTouchListener(new RouteMenuTouchListener(this));
		Button helpButton = (Button) findViewById(R.id.toolbar_button_help);
		helpButton.setOnTouchListener(new RouteClearTouchListener(this));

		// With needsInitialFilter set, the scan stops at the first item that is selected or has a
		// selected child. Only when none is found and a "sight" item exists is that item selected:
		// its children if it has any, else itself. pendingRefresh is then raised and updatePois
		// draws through the background path.
		if(searchButton!=null){
			searchButton.setOnTouchListener(new RouteFilterTouchListener(this));

			if (needsInitialFilter) {
				// Перевірка, чи є активний фільтр
				FilterItem sightItem = null;
				boolean hasActiveFilter = false;

				for (FilterItem item : getFilterItems()) {
					if (item.key.equals("sight")) {
						sightItem = item;
					}
					if (item.selected) {
						hasActiveFilter = true;
						break;
					} else {
						for (FilterItem sub : item.getChildren()) {
							if (sub.selected) {
								hasActiveFilter = true;
								break;
							}
						}
					}
					if (hasActiveFilter) break;
				}

				// Якщо нічого не обрано — виділяємо sight
				if (!hasActiveFilter && sightItem != null) {
					pendingRefresh = true;
					if (!selectedKeys.contains(sightItem.key)) {
						if (sightItem.getChildren().size() > 0) {
							for (FilterItem child : sightItem.getChildren()) {
								child.selected = true;
							}
						} else {
							sightItem.selected = true;
						}
						selectedKeys.add(sightItem.key);
					}

					updatePois();

				}
				// Скидаємо прапорець — більше не треба
				needsInitialFilter = false;
				initialFilterApplied = false;
			}
		}

		// When all three map buttons are gone, the whole controls panel is hidden.
		if(searchButton.getVisibility() == View.GONE &&
				routesButton.getVisibility() == View.GONE &&
				calcRouteButton.getVisibility() == View.GONE){

			((LinearLayout)findViewById(R.id.map_controls_panel_layout)).setVisibility(View.GONE);

		}

		// The flag is committed before the tour starts, so the tour is not shown again even if it
		// is interrupted. Intents for my routes, my points or the my_plans background node skip
		// the tour without setting the flag.
		if(!AppPreferences.instance.prefs.getBoolean("was_geo_map_help_shown", false)) {
			String backgroundNodeId = getIntent().getStringExtra("backgroundNodeId");
			if (!getIntent().getBooleanExtra("my_routes_key", false) &&
					!getIntent().getBooleanExtra("my_points_key", false) &&
					(backgroundNodeId == null || !backgroundNodeId.equals("my_plans"))) {

				AppPreferences.instance.prefs.edit().putBoolean("was_geo_map_help_shown", true).commit();

				initHelpItems();
				showHelpItem(0);
			}
		}
	}

	/**
	 * Returns noon, not midnight, of the UTC date that contains x: the hour is set to 12 and the
	 * smaller fields to 0. Example: x = 1,000,000,000 ms lies in UTC day 11 after the epoch, whose
	 * start is 950,400,000, so the result is 993,600,000. Callers pair this value with a 12-hour
	 * window to cover the whole day.
	 */
	public final Long getDayStartMillis(long x){
		Calendar clndr = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		clndr.setTimeInMillis(x);
		clndr.setTimeZone(TimeZone.getTimeZone("UTC"));
		clndr.set(Calendar.HOUR_OF_DAY, 12);
		clndr.set(Calendar.MINUTE, 0);
		clndr.set(Calendar.SECOND, 0);
		clndr.set(Calendar.MILLISECOND, 0);
		return clndr.getTimeInMillis();
	}

	public final void setFilterShown(boolean shown) {
		filterPopupShown = shown;
	}

	public void showNotebook(View view){
    }
	
	/**
	 * Dismisses the settings popup when one has been created and does nothing otherwise.
	 */
	public void hideSettings(View view){
		if(settingsPopup!=null) {
			settingsPopup.popupWindow.dismiss();
		}
	}

	/**
	 * Only empties the text field; the filter is not reapplied here.
	 */
	public void clearSearch(View view){
		filterPopup.searchField.setText("");
	}

	/**
	 * Reapplies filters with the current searchWord field value by the usual layout rule; it does
	 * not read the text field itself.
	 */
	public void searchWord(View view){
		if(bottomBarLayoutMode == 0 || (bottomBarLayoutMode == 1 && getResources().getConfiguration().orientation == 1)){
			applyFilters(false);
		} else {
			int[] result = applyFilterResults();
			filterPopup.countView.setText("" + result[0]);
			filterPopup.filterState.notifyDataSetChanged();
		}
	}
	
	/**
	 * Toggles between union and intersection. The active label is drawn at full opacity and the
	 * other at half, and the icon is turned 180 degrees for intersection. The new mode is applied
	 * at once.
	 */
	public void intersectOrUnionObjects(View view){
		if(intersectMode){
			filterPopup.intersectLabel.setAlpha(0.5f);
			filterPopup.unionLabel.setAlpha(1f);
			filterPopup.intersectOrUnionIcon.setRotation(0);
			intersectMode = false;
		} else {
			filterPopup.intersectLabel.setAlpha(1f);
			filterPopup.unionLabel.setAlpha(0.5f);
			filterPopup.intersectOrUnionIcon.setRotation(180);
			intersectMode = true;
		}
		
		if(bottomBarLayoutMode == 0 || (bottomBarLayoutMode == 1 && getResources().getConfiguration().orientation == 1)){
			applyFilters(false);
		} else {
			int[] result = applyFilterResults();
			filterPopup.countView.setText("" + result[0]);
			filterPopup.filterState.notifyDataSetChanged();
		}
	}
	
	public void hideFilter(View view){
		if(filterPopup!=null){

			filterPopup.popupWindow.dismiss();
		}
	}
	
	/**
	 * Clears openSubFilterKey so another chip's arrow can open its sub-filter, hides the shade and
	 * closes the popup. An arrow click must have created fullScreenPopup first.
	 */
	public void cancelSubFilter(View view){

		openSubFilterKey = null;
		if(filterPopup!=null) {
			filterPopup.shade.setVisibility(View.GONE);
		}
		fullScreenPopup.popup.dismiss();
	}
	
	/**
	 * Builds a price-level helper item. The priority argument only shapes nodeId (priority 3 gives
	 * "coin_3"), while priority and size are fixed at 100 and 200. tags may be null when that
	 * level has no points.
	 */
	public final FilterItem createHidedItem(String key, int priority, List<String> poiList){
		FilterItem filterItem = new FilterItem();
    	filterItem.key = key;
    	filterItem.nodeId = "coin_" + priority;
    	filterItem.priority = 100;
		filterItem.size = 200;
    	filterItem.tags = poiList;
		
		return filterItem;
	}

	/**
	 * Adds one hidden item keyed nodeId + "_pricecategory" whose parents list holds five helper
	 * items, one per price level from 1 to 5, each with that level's POI ids or null. The
	 * collection loops skip a selected item with this key. The item goes to the global list when
	 * nodeId is null, else to the node's list.
	 */
	public final void addPriceCategoryFilter(PoiTagIndex smallerIndex){
		FilterItem hiddenItem = new FilterItem();
		hiddenItem.nodeId = smallerIndex.getDictionaryNodeId();
		hiddenItem.hidden = smallerIndex.isPriceCategory();
		hiddenItem.parents = new ArrayList<>();

		for(int priority=1; priority<6; priority++) {
			if (smallerIndex.getPriceCategoryIndex() != null && smallerIndex.getPriceCategoryIndex().get(priority) != null) {
				hiddenItem.parents.add(createHidedItem(nodeId + "_pricecategory", priority, new ArrayList<>(smallerIndex.getPriceCategoryIndex().get(priority))));
			} else {
				hiddenItem.parents.add(createHidedItem(nodeId + "_pricecategory", priority, null));
			}
		}

		hiddenItem.key = nodeId + "_pricecategory";
		List<FilterItem> l = nodeId == null ?
				AppData.getInstance().getMapFilter() : AppData.getInstance().getMapOfNodeFilters().get(nodeId).getListOfItems();
		l.add(hiddenItem);
	}

	/**
	 * Turns each child tag of the index into a filter item carrying that child's POI ids and its
	 * dictionary node name as label. A child with a price index also gets five price-level helper
	 * items, and its own children become one level of sub-items; deeper levels are not added.
	 * Items go to the node's list when parentNodeId is set, otherwise to the global list after the
	 * "my files" item for today.
	 */
	public final void addTagFilters(PoiTagIndex smallerIndex, String parentNodeId) {

		if (parentNodeId == null || parentNodeId.isEmpty()) {
			addEmptyCategoryFilter();
		}

		if (!smallerIndex.getChildTags().isEmpty()) {

			for (String key : smallerIndex.getChildTags().keySet()) {

				PoiTagIndex subIndex = smallerIndex.getChildTags().get(key);
				FilterItem filterItem = new FilterItem();
				filterItem.nodeId = subIndex.getDictionaryNodeId();

				if (subIndex.getPriceCategoryIndex() != null) {
					filterItem.parents = new ArrayList<>();
					for(int priority=1; priority<6; priority++) {
						if (subIndex.getPriceCategoryIndex() != null && subIndex.getPriceCategoryIndex().get(priority) != null) {
							filterItem.parents.add(createHidedItem(key, priority,
									new ArrayList<>(subIndex.getPriceCategoryIndex().get(priority))));
						} else {
							filterItem.parents.add(createHidedItem(key, priority, null));
						}
					}
				}

				filterItem.label = AppData.getInstance().getNodeById(subIndex.getDictionaryNodeId()).getName();
				filterItem.key = key;
				ArrayList<String> filterTags = new ArrayList<>(subIndex.getPoiIds());
				filterItem.tags = filterTags;

				for (String subKey : subIndex.getChildTags().keySet()) {
					PoiTagIndex subSubIndex = subIndex.getChildTags().get(subKey);

					FilterItem subFilterItem = new FilterItem();
					subFilterItem.nodeId = subSubIndex.getDictionaryNodeId();
					subFilterItem.label = AppData.getInstance().getNodeById(subSubIndex.getDictionaryNodeId()).getName();
					subFilterItem.key = subKey;
					ArrayList<String> subFilterTags = new ArrayList<>(subSubIndex.getPoiIds());
					subFilterItem.tags = subFilterTags;

					filterItem.getChildren().add(subFilterItem);
				}

				if (parentNodeId != null && !parentNodeId.isEmpty()) {
					AppData.getInstance().getMapOfNodeFilters().get(parentNodeId).getListOfItems().add(filterItem);
				} else {
					AppData.getInstance().getMapFilter().add(filterItem);
				}
			}
		}

	}

	// adds the "my files" item for the comments attached today
	private void addEmptyCategoryFilter() {
		// dayStart is 12:00 UTC of today, and this value is what getCommentIdsByDateAttachNotNull
		// receives. Without a database or without comment ids no item is added, so the "my files"
		// chip appears only when today's comments exist.
		long dayStart = getDayStartMillis(new Date().getTime());

		if (UserDb.getInstance(AGApplication.instance) == null){
			return;
		}

		List<String> commentIds = UserDb.getInstance(AGApplication.instance).
				getCommentIdsByDateAttachNotNull(dayStart);

		if (commentIds == null || commentIds.isEmpty()) {
			return;
		}
		FilterItem filterItem = new FilterItem();
		filterItem.nodeId = null;
		filterItem.label = getResources().getString(R.string.my_files);
		filterItem.key = "userThisDayComments";
		filterItem.tags = commentIds;
		AppData.getInstance().getMapFilter().add(filterItem);
	}

	/**
	 * Builds one chip in filterPopup.selectedPanel from an outer RelativeLayout 60 dp tall and an
	 * inner bordered LinearLayout 40 dp tall aligned to its bottom. The chip also holds a red dot,
	 * an optional arrow, the label and a cross. Each size is dp times density times scale; density
	 * 2 and scale 1.5 give 180 px for the 60 dp box and 12 px of padding. Returns true only when
	 * the option has children, which is when the arrow is added.
	 */
	public final boolean addFilterChip(float scale, final FilterOption item){

		final float unscaledDensity = displayMetrics.density;

		RelativeLayout relativeLayout = new RelativeLayout(HotelInfoRouteActivity.this);
		int chipPadding = (int) (4*unscaledDensity*scale);
		relativeLayout.setPadding(chipPadding, chipPadding, (int)(0*unscaledDensity*scale), chipPadding);
		int px1 = (int) (60*unscaledDensity*scale);
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, px1);
		int px1a = (int) (4*unscaledDensity*scale);
		int px1b = (int) (0*unscaledDensity*scale);
		llParams.setMargins(px1a, px1b, px1b, px1b);
		relativeLayout.setLayoutParams(llParams);

		LinearLayout filterLayout = new LinearLayout(HotelInfoRouteActivity.this);
		filterLayout.setGravity(Gravity.CENTER);
		filterLayout.setBackground(AGApplication.instance.getResources().getDrawable(R.drawable.border_show_button_2));
		filterLayout.setPadding(chipPadding, chipPadding, chipPadding, chipPadding);
		int px2 = (int) (40*unscaledDensity*scale);
		RelativeLayout.LayoutParams filterLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, px2);
		filterLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		filterLayout.setLayoutParams(filterLayoutParams);

		ImageView redDot = new ImageView(HotelInfoRouteActivity.this);
		redDot.setImageResource(R.drawable.red_circle);

		int dotSize = (int) (12*unscaledDensity*scale);
		RelativeLayout.LayoutParams testParams = new RelativeLayout.LayoutParams(dotSize, dotSize);
		int dotMargin = (int) (14*unscaledDensity*scale);
		testParams.setMargins(dotMargin, (int)(7*unscaledDensity*scale), 0, 0);
		redDot.setLayoutParams(testParams);
		redDot.setVisibility(View.INVISIBLE);

		relativeLayout.addView(redDot);

		boolean isHiddenKey = false;

		// Options with children get an arrow that opens a popup listing those children, while the
		// chip itself stands for the whole group.
		if(item.getChildren()!=null &&
				item.getChildren().size()>0) {

			final ImageView arrowButton = new ImageView(HotelInfoRouteActivity.this);
			arrowButton.setImageResource(R.drawable.green_arrow);

			int arrowPadding = (int) (10*unscaledDensity*scale);
			arrowButton.setPadding(arrowPadding, arrowPadding, arrowPadding, arrowPadding);
			int px3 = (int) (32*unscaledDensity*scale);
			arrowButton.setLayoutParams(new LinearLayout.LayoutParams(px3, px3));

			filterLayout.addView(arrowButton);

			arrowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View ignore) {

					// Only one sub-filter popup at a time: openSubFilterKey is set at the end of
					// this handler and cleared by cancelSubFilter.
					if (openSubFilterKey != null) {
						return;
					}
					arrowButton.setRotation(180);
					View anchor = searchButton;

					// A new popup is created on each click, and previousStates is refilled with
					// each child's selected flag in list order, giving a snapshot taken when the
					// popup opens.
					fullScreenPopup = new FullScreenFilterPopup(HotelInfoRouteActivity.this, layoutTier);

					if(previousStates!=null) {
						previousStates.clear();
					} else {
						previousStates = new ArrayList<>();
					}

					for (FilterOption child : item.getChildren()) {
						fullScreenPopup.items.add(child);
						previousStates.add(child.selected);
					}

					fullScreenPopup.listener = new RouteHotelCallback(HotelInfoRouteActivity.this, item);

					fullScreenPopup.selectAllLayout.setOnClickListener(
							new RouteToggleAllClickListener(HotelInfoRouteActivity.this, item)
					);

					fullScreenPopup.okCard.setOnClickListener(
							new RouteHotelConfirmClickListener(HotelInfoRouteActivity.this, item)
					);

					fullScreenPopup.popup.setOnDismissListener(
							new RoutePopupDismissListener2(HotelInfoRouteActivity.this, arrowButton, item)
					);

					int orientation = getResources().getConfiguration().orientation;
					// Sizing depends on fullScreenPopup.limit and on orientation (1 portrait, 2
					// landscape), and -1 as width or height means MATCH_PARENT. Nothing is shown
					// when there are no children or no search button.
					if (fullScreenPopup.items.size() != 0 && anchor != null) {
						anchor.getLocationOnScreen(new int[2]);
						fullScreenPopup.popup.setOutsideTouchable(false);
						fullScreenPopup.popup.setFocusable(false);
						fullScreenPopup.popup.setAnimationStyle(android.R.style.Animation_Translucent);
						int height = -1;
						// Limit 2 gives a right-aligned box 540 dp wide and 248 dp from the top,
						// with a content height of 142 dp plus 62 dp per child. At density 2 with
						// 5 children that is 284 + 5 x 124 = 904 px; the portrait cap is 1800 -
						// 496 = 1304 px, so the popup is 904 px tall. In landscape it takes the
						// content height only when that fits the screen, else stays -1.
						if (fullScreenPopup.limit == 2) {
							float density = fullScreenPopup.density;
							fullScreenPopup.topOffset = (int) (248 * density);
							int width = (int) (540 * density);
							int contentHeight = (int) (density * 142);
							for (int i = 0; i < fullScreenPopup.items.size(); i++) {
								contentHeight += (int) (fullScreenPopup.density * 62);
							}
							if (orientation == 1) {
								height = (int) (fullScreenPopup.density * 900) - fullScreenPopup.topOffset;
								if (height >= contentHeight) {
									height = contentHeight;
								}
							} else if (fullScreenPopup.screenHeight >= contentHeight) {
								height = contentHeight;
							}
							int x = fullScreenPopup.screenWidth - width;
							fullScreenPopup.popup.setHeight(height);
							fullScreenPopup.popup.setWidth(width);
							fullScreenPopup.popup.showAtLocation(anchor, 0, x, fullScreenPopup.topOffset);
						} else if (fullScreenPopup.limit == 1) {
							int contentHeight = (int) (fullScreenPopup.density * 142);
							for (int i = 0; i < fullScreenPopup.items.size(); i++) {
								contentHeight += (int) (fullScreenPopup.density * 62);
							}
							if (orientation == 2) {
								int width = fullScreenPopup.screenHeight;
								fullScreenPopup.popup.setWidth(width);
								fullScreenPopup.popup.setHeight(fullScreenPopup.screenHeight >= contentHeight ? contentHeight : height);
								fullScreenPopup.popup.showAtLocation(anchor, 0, fullScreenPopup.screenWidth - width, 0);
							} else {
								fullScreenPopup.topOffset = (int) (fullScreenPopup.density * 248);
								fullScreenPopup.popup.setWidth(-1);
								int available = fullScreenPopup.screenHeight - fullScreenPopup.topOffset;
								if (contentHeight >= available) {
									fullScreenPopup.popup.setHeight(available);
								} else {
									fullScreenPopup.popup.setHeight(contentHeight);
								}
								fullScreenPopup.popup.showAtLocation(anchor, 0, 0, fullScreenPopup.topOffset);
							}
						} else {
							// Other limits use 118 dp plus 52 dp per child. Landscape takes the
							// right half of the screen and falls back to -1 when the content is
							// taller than the screen; portrait starts 186 dp down and is cut to
							// the remaining height.
							int contentHeight = (int) (fullScreenPopup.density * 118);
							for (int i = 0; i < fullScreenPopup.items.size(); i++) {
								contentHeight += (int) (fullScreenPopup.density * 52);
							}
							if (orientation == 2) {
								fullScreenPopup.popup.setWidth(fullScreenPopup.screenWidth / 2);
								if (contentHeight < fullScreenPopup.screenHeight) {
									fullScreenPopup.popup.setHeight(contentHeight);
								} else {
									fullScreenPopup.popup.setHeight(-1);
								}
								fullScreenPopup.popup.showAtLocation(anchor, 0, fullScreenPopup.screenWidth / 2, 0);
							} else {
								fullScreenPopup.topOffset = (int) (fullScreenPopup.density * 186);
								fullScreenPopup.popup.setWidth(-1);
								int available = fullScreenPopup.screenHeight - fullScreenPopup.topOffset;
								if (contentHeight >= available) {
									fullScreenPopup.popup.setHeight(available);
								} else {
									fullScreenPopup.popup.setHeight(contentHeight);
								}
								fullScreenPopup.popup.showAtLocation(anchor, 0, 0, fullScreenPopup.topOffset);
							}
						}
						// The adapter and the item click listener are attached after the popup is
						// shown, on the same popup object.
						fullScreenPopup.adapter = fullScreenPopup.new FullScreenItemAdapter(fullScreenPopup.context, fullScreenPopup.items);
						fullScreenPopup.listView.setAdapter(fullScreenPopup.adapter);
						fullScreenPopup.listView.setOnItemClickListener(new FullScreenItemClickListener(fullScreenPopup));
					}

					// Marks this group as open and makes the main filter popup's shade visible
					// until cancelSubFilter hides it.
					openSubFilterKey = item.key;
					if(filterPopup!=null) {
						filterPopup.shade.setVisibility(View.VISIBLE);
					}

				}
			});

			isHiddenKey = true;

		}

		// Creating TextView Label
		TextView textView = new TextView(HotelInfoRouteActivity.this);
		textView.setTextColor(getResources().getColor(R.color.colorPrimary2));
		textView.setTextSize(14);


		if (bottomBarLayoutMode == 1) {
			// larger set size
			textView.setTextSize(18);
		}

		if (bottomBarLayoutMode == 2) {
			// even larger set size
			textView.setTextSize(20);
		}
		textView.setMaxLines(2);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

		textView.setText(item.label);
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, px2);
		// Chips with an arrow get no left text padding, since the arrow already pads that side.
		if(item.getChildren()!=null &&
				item.getChildren().size()>0) {
			textView.setPadding(0, 0, (int) (10*unscaledDensity*scale), chipPadding);
		} else {
			textView.setPadding((int) (10*unscaledDensity*scale), 0, (int) (10*unscaledDensity*scale), chipPadding);
		}
		textView.setLayoutParams(textViewParams);
		textView.setGravity(Gravity.CENTER);
		filterLayout.addView(textView);

		relativeLayout.addView(filterLayout);

		ImageView cancelButton = new ImageView(HotelInfoRouteActivity.this);
		cancelButton.setImageResource(R.drawable.filter_cross);

		cancelButton.setPadding((int) (16*unscaledDensity*scale), 0, 0, (int)(16*unscaledDensity*scale));
		// The inner layout gets a generated id so the cross can use ALIGN_RIGHT against it and sit
		// at its right edge.
		int id = View.generateViewId();
		filterLayout.setId(id);

		RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(px2, px2);
		cancelParams.addRule(RelativeLayout.ALIGN_RIGHT, id);
		cancelButton.setLayoutParams(cancelParams);

		// The cross deselects the whole option through setFilterSelected, which reapplies the
		// filter and rebuilds the chips.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFilterSelected(item, false);
			}
		});

		relativeLayout.addView(cancelButton);

		// The red dot marks a group where at least one child is unselected; when all children are
		// selected it stays invisible.
		if(item.getChildren()!=null &&
				item.getChildren().size()>0) {
			boolean allChildrenSelected = true;

			for (FilterOption child : item.getChildren()) {
				if (!child.selected) {
					allChildrenSelected = false;
					break;
				}
			}

			if (!allChildrenSelected) {
				redDot.setVisibility(View.VISIBLE);
				redDot.bringToFront();
			}
		}

		// filterPopup must already exist, since the chip is added to its selectedPanel.
		filterPopup.selectedPanel.addView(relativeLayout);

		return isHiddenKey;
	}

	/**
	 * Returns the live filter list for this screen and creates storage on demand. The list is
	 * built from AppData's cached tag index the first time it is found empty while poiIds has
	 * entries, for the node's FilterWrapper or for the shared global list. filterByPoiIds and
	 * reduceTreeLevels run on a clone rather than on the cached object. If poiIds is empty the
	 * list stays empty, and the build is tried again on the next call.
	 */
	public final List<FilterItem> getFilterItems(){
		if(nodeId != null && !nodeId.isEmpty()){
			Map<String, FilterWrapper> nodeFilters = AppData.getInstance().getMapOfNodeFilters();
			if(nodeFilters == null){
				AppData.getInstance().setMapOfNodeFilters(new HashMap<>());
				nodeFilters = AppData.getInstance().getMapOfNodeFilters();
			}
			if(nodeFilters.get(nodeId) == null){
				nodeFilters.put(nodeId, new FilterWrapper());
			}
			if(nodeFilters.get(nodeId).getListOfItems() == null){
				nodeFilters.get(nodeId).setListOfItems(new ArrayList<>());
			}
			if(nodeFilters.get(nodeId).getListOfItems().isEmpty() && !poiIds.isEmpty()){
				try {
					PoiTagIndex requiredIndex = (PoiTagIndex) AppData.getInstance().getFilterPoiCache().clone();
					requiredIndex.filterByPoiIds(new HashSet<>(poiIds));
					// In node mode the subtree for the node's key is checked first; if it is a
					// price category, its hidden price item is added ahead of the tag items.
					PoiTagIndex smallerIndex = requiredIndex.getChildTagRecursive(AppData.getInstance().getNodeById(nodeId).getKey());
					if(smallerIndex != null && smallerIndex.isPriceCategory()){
						addPriceCategoryFilter(smallerIndex);
					}
					requiredIndex.reduceTreeLevels();
					addTagFilters(requiredIndex, nodeId);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
			return nodeFilters.get(nodeId).getListOfItems();
		}

		if(AppData.getInstance().getMapFilter() == null || AppData.getInstance().getMapFilter().isEmpty()){
			if(AppData.getInstance().getMapFilter() == null){
				AppData.getInstance().setMapFilter(new ArrayList<>());
			}
			if(!poiIds.isEmpty()){
				try {
					PoiTagIndex requiredIndex = (PoiTagIndex) AppData.getInstance().getFilterPoiCache().clone();
					requiredIndex.filterByPoiIds(new HashSet<>(poiIds));
					requiredIndex.reduceTreeLevels();
					addTagFilters(requiredIndex, null);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		}
		return AppData.getInstance().getMapFilter();

	}

	/**
	 * Never returns null: missing storage is created with an empty word, in the node's
	 * FilterWrapper when nodeId is set, else as the global search word.
	 */
	public final String getSearchWord(){
		String searchword = "";
		if(nodeId == null || nodeId.isEmpty()){
			if(AppData.getInstance().getMapSearchWordFilter() == null){
				AppData.getInstance().setMapSearchWordFilter("");
			}
			searchword = AppData.getInstance().getMapSearchWordFilter();
		} else {
			if(AppData.getInstance().getMapOfNodeFilters() == null){
				AppData.getInstance().setMapOfNodeFilters(new HashMap<>());
			}
			if(AppData.getInstance().getMapOfNodeFilters().get(nodeId) == null){
				AppData.getInstance().getMapOfNodeFilters().put(nodeId, new FilterWrapper());
			}
			if(AppData.getInstance().getMapOfNodeFilters().get(nodeId).getSearchWord() == null){
				AppData.getInstance().getMapOfNodeFilters().get(nodeId).setSearchWord("");
			}
			searchword = AppData.getInstance().getMapOfNodeFilters().get(nodeId).getSearchWord();
		}

		return searchword;

	}

	/**
	 * Selecting moves the key from the adapter's visible set to its highlighted set. Once per key,
	 * it marks the children selected (or the option itself when it has none) and records the key.
	 * Deselecting clears the option and its children, drops its keys and removes it from the
	 * popup. Both paths end by reapplying the filter with the chips refreshed.
	 */
	public final void setFilterSelected(FilterOption item, boolean select){

		if(select) {

			FilterListAdapter filterState = filterPopup.filterState;
			filterState.visibleKeys.remove(item.key);
			filterState.highlightedKeys.add(item.key);

			if (!selectedKeys.contains(item.key)) {
				if (item.getChildren().size() > 0) {
					for (FilterOption child : item.getChildren()) {
						child.selected = true;
					}
				} else {
					item.selected = true;
				}
				selectedKeys.add(item.key);
				changedKeys.add(item.key);
			}
		} else {

			// In special mode the last remaining "sight" selection may not be removed. The loop
			// counts options that are selected or have a selected child and stops once the count
			// passes 1. Example: only "sight" itself selected gives count 1 with
			// foundSightCategory true, so a toast is shown and nothing changes. With "sight" and
			// one other option the count reaches 2 and the removal goes ahead.
			if (AppData.getInstance().isMapFilterInSpecialMode()) {
				int foundCount = 0;
				boolean foundSightCategory = false;

				for (FilterOption fo : filterOptions) {
					boolean noChildren = true;
					if (!fo.selected) {
						noChildren = false;
						for (FilterOption foC : fo.getChildren()) {
							if (foC.selected) {
								noChildren = true;
								break;
							} else {
								noChildren = false;
							}
						}

						if (noChildren) {
							foundCount = foundCount + 1;
						}
					} else {
						foundCount = foundCount +1;
						if(fo.key.equals("sight")){
							foundSightCategory = true;
						}
					}

					if(foundCount > 1){
						break;
					}
				}
				if(foundCount == 1 && foundSightCategory){
					Toast.makeText(this, "Filter is in special mode. You cannot remove 'Sight' category ", Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// item is null when this is called from the clear-all action in special mode; then
			// only the reapply below runs.
			if (item != null) {
				item.selected = false;

				for (FilterOption child : item.getChildren()) {
					child.selected = false;
				}

				selectedKeys.remove(item.key);
				changedKeys.remove(item.key);

				filterPopup.removeFilter(item.key);
			}
		}

		int[] result;
		if(bottomBarLayoutMode == 0 || (bottomBarLayoutMode == 1 && getResources().getConfiguration().orientation == 1)){
			applyFilters(true);
		} else {
			result = applyFilterResults();
			filterPopup.countView.setText(""+result[0]);
			refreshSelectedChips();
			filterPopup.filterState.notifyDataSetChanged();
		}
	}

	/**
	 * Recomputes the match count for the popup without touching the map. Selected leaf options
	 * other than the price-category key, and selected children, each contribute their tag ids.
	 * Union example: tags {1,2,3} and {2,3,4} give 4 ids. In intersect mode the first contributor
	 * seeds the set and later ones keep only shared ids, giving {2,3}; once the intersection is
	 * empty it stays empty, so the loops stop early.
	 */
	public final void applyFilters(boolean pRefreshSelectedChips){
		String searchword = searchWord;

		List<FilterOption> filterItems = filterOptions;

		HashSet<String> filterIds = new HashSet<>();
		boolean activeFilter = false;

		if (!intersectMode) {
			for(FilterOption item: filterItems){
				if(item!=null) {
					if (item.selected && item.getChildren().isEmpty() && !item.key.equals(nodeId + "_pricecategory")) {
						filterIds.addAll(item.tags);
						activeFilter = true;
					}

					for (FilterOption child : item.getChildren()) {
						if (child != null && child.selected) {
							filterIds.addAll(child.tags);
							activeFilter = true;
						}
					}
				}
			}
		} else {
			boolean firstItem = true;
			for(FilterOption item: filterItems){

				if(item!=null) {
					if (item.selected && item.getChildren().isEmpty() && !item.key.equals(nodeId + "_pricecategory")) {

						if (firstItem) {
							filterIds.addAll(item.tags);
							firstItem = false;
							activeFilter = true;
						} else {
							filterIds.retainAll(item.tags);
							activeFilter = true;
							if (filterIds.isEmpty()) {
								break;
							}
						}
					}

					if (!item.getChildren().isEmpty()) {
						for (FilterOption child : item.getChildren()) {
							if (child != null && child.selected) {
								if (firstItem) {
									filterIds.addAll(child.tags);
									firstItem = false;
									activeFilter = true;
								} else {
									filterIds.retainAll(child.tags);
									activeFilter = true;
									if (filterIds.isEmpty()) {
										break;
									}
								}
							}
						}
					}
				}
			}
		}

		//special mode
		if (AppData.getInstance().isMapFilterInSpecialMode()) {
			// In special mode an empty selection is not allowed. "sight" is selected, its ids are
			// added and it is highlighted, and the adapter's visible keys are rebuilt from every
			// item key that is not highlighted.
			if (!activeFilter) {
				for (FilterOption fo : filterItems) {
					if (fo != null && fo.key.equals("sight")) {
						fo.selected = true;
						filterIds.addAll(fo.tags);
						FilterListAdapter filterState = filterPopup.filterState;
						filterState.highlightedKeys.add(fo.key);
						filterState.visibleKeys.clear();
						for (FilterOption option : filterState.items) {
							String key = new String(option.key);
							if (!filterState.highlightedKeys.contains(key)) {
								filterState.visibleKeys.add(key);
							}
						}
						activeFilter = true;
						break;
					}
				}
			}
		}

		int resultCount;

		// Count rules: matched ids are counted directly, or by howManyMatch when a word is set,
		// and an active filter with no ids gives 0. With no filter, poiList is counted (through
		// matchesSearchWord when a word is set), or poiIds when poiList is null.
		if(filterIds.size()>0){
			if(searchword.isEmpty()) {
				resultCount = filterIds.size();
			} else {
				resultCount = AppData.getInstance().howManyMatch(searchword, filterIds);
			}
		} else if(activeFilter) {
			resultCount = 0;
		} else if(poiList != null){
			if(searchword.isEmpty()) {
				resultCount = poiList.size();
			} else {
				resultCount = 0;
				for (PoiItem poi : poiList) {
					if (matchesSearchWord(poi, searchword)) {
						resultCount++;
					}
				}
			}
		} else if(searchword.isEmpty()) {
			resultCount = poiIds.size();
		} else {
			resultCount = AppData.getInstance().howManyMatch(searchword, poiIds);
		}

		// With no filter and no word the displayed count is 0 rather than the total; result[1] is
		// 1 when a filter is active.
		int[] result = {!activeFilter && searchword.isEmpty() ? 0 : resultCount, 0};
		if(activeFilter){
			result[1] = 1;
		}
		filterPopup.countView.setText("" + result[0]);

		if(pRefreshSelectedChips) {
			refreshSelectedChips();
		}
		filterPopup.filterState.notifyDataSetChanged();
	}

	/**
	 * Applies the stored filter state to the map. In node mode the word and the latch flag come
	 * from the node's FilterWrapper; in global mode the global word is used with union, and the
	 * popup's intersectMode field is not read. Matched POIs, or the unfiltered list when nothing
	 * is active, become mapFragment's candidates, and an active filter matching no ids yields no
	 * POIs. A toast reports the count when a filter or a word is active.
	 */
	public final void updatePois(){
		String searchword = "";
		boolean latchIsIntersect;
		if(nodeId != null && !nodeId.isEmpty()){
			if(AppData.getInstance().getMapOfNodeFilters() != null &&
					AppData.getInstance().getMapOfNodeFilters().get(nodeId) != null){
				latchIsIntersect = AppData.getInstance().getMapOfNodeFilters().get(nodeId).isLatchIsIntersect();
				if(AppData.getInstance().getMapOfNodeFilters().get(nodeId).getSearchWord() != null){
					searchword = AppData.getInstance().getMapOfNodeFilters().get(nodeId).getSearchWord();
				}
			} else {
				latchIsIntersect = false;
			}
		} else {
			if(AppData.getInstance().getMapSearchWordFilter() != null){
				searchword = AppData.getInstance().getMapSearchWordFilter();
			}
			latchIsIntersect = false;
		}

		HashSet<String> filterIds = new HashSet<>();
		boolean activeFilter = false;

		// Each pass calls getFilterItems, which also builds the list the first time it is empty.
		if (!latchIsIntersect) {
			for(FilterItem item: getFilterItems()){
				if (item != null && item.selected && item.getChildren().isEmpty() && !item.key.equals(nodeId + "_pricecategory")) {
					filterIds.addAll(item.tags);
					activeFilter = true;
				}
				for (FilterItem child : item.getChildren()) {
					if (child != null && child.selected) {
						filterIds.addAll(child.tags);
						activeFilter = true;
					}
				}
			}
		} else {
			boolean firstItem = true;
			for(FilterItem item: getFilterItems()){
				if(item!=null) {
					if (item.selected && item.getChildren().isEmpty() && !item.key.equals(nodeId + "_pricecategory")) {
						if (firstItem) {
							filterIds.addAll(item.tags);
							firstItem = false;
							activeFilter = true;
						} else {
							filterIds.retainAll(item.tags);
							activeFilter = true;
							if (filterIds.isEmpty()) {
								break;
							}
						}
					}
					if (!item.getChildren().isEmpty()) {
						for (FilterItem child : item.getChildren()) {
							if (child != null && child.selected) {
								if (firstItem) {
									filterIds.addAll(child.tags);
									firstItem = false;
									activeFilter = true;
								} else {
									filterIds.retainAll(child.tags);
									activeFilter = true;
									if (filterIds.isEmpty()) {
										break;
									}
								}
							}
						}
					}
				}
			}
		}

		//special mode
		if (AppData.getInstance().isMapFilterInSpecialMode() && !activeFilter) {
			// Special mode falls back to "sight" here too, setting its selected flag in the stored
			// filter list, but without touching the popup adapter.
			for (FilterItem fi : getFilterItems()) {
				if (fi != null && fi.key.equals("sight")) {
					fi.selected = true;
					filterIds.addAll(fi.tags);
					activeFilter = true;
					break;
				}
			}
		}

		ArrayList<PoiItem> pois = new ArrayList<>();
		int resultCount = 0;

		// Matched ids are resolved through AppData.getPOIs and then narrowed by the search word.
		if(filterIds.size()>0){
			for (PoiItem poi : AppData.getInstance().getPOIs(filterIds)) {
				if (matchesSearchWord(poi, searchword)) {
					pois.add(poi);
					resultCount++;
				}
			}
		} else if(!activeFilter) {
			if (poiList != null) {
				for (PoiItem poi : poiList) {
					if (matchesSearchWord(poi, searchword)) {
						pois.add(poi);
						resultCount++;
					}
				}
			} else {
				for (Object item : AppData.getInstance().getPOIs(poiIds)) {
					PoiItem poi = (PoiItem) item;
					if (matchesSearchWord(poi, searchword)) {
						pois.add(poi);
						resultCount++;
					}
				}
			}
		}

		// The marker of the last tapped point is hidden and the tap is cleared before the new
		// candidates are set, and clearSelectionIfMissing is checked against the new list.
		String lastTappedPoiId = mapFragment.lastTappedPoiId;
		if(lastTappedPoiId!=null){
			mapFragment.hideMarkerById(lastTappedPoiId);
		}
		mapFragment.lastTappedPoiId = null;
		mapFragment.candidatePois = pois;
		mapFragment.clearSelectionIfMissing(pois);

		// Background path: markers are cleared, then a thread posts one RouteItemRunnable per
		// shown POI (moveMarker false) and then one per other POI (moveMarker true). The zoom task
		// and an invalidate follow. shownPois is a copy, so the thread does not see later changes
		// to pois, and pendingRefresh is cleared as soon as the thread starts.
		if (pendingRefresh) {
			uiActivity = this;
			final List<PoiItem> shownPois = new ArrayList<>(pois);
			mapFragment.clearMarkers(mapFragment.mapView);
			mapFragment.updateHotelMarker();
			new Thread() {
				@Override
				public void run() {
					// getPOIs(false) is read on this worker thread, and removeAll leaves only the
					// points that are not in the shown set.
					ArrayList<PoiItem> otherPois = new ArrayList<>(AppData.getInstance().getPOIs(false));
					otherPois.removeAll(shownPois);
					for (int i = 0; i < shownPois.size(); i++) {
						try {
							runItemOnUi(HotelInfoRouteActivity.this, i, shownPois, false);
						} catch (Exception e) {
							e.getMessage();
						}
					}
					for (int i = 0; i < otherPois.size(); i++) {
						try {
							runItemOnUi(HotelInfoRouteActivity.this, i, otherPois, true);
						} catch (Exception e) {
							e.getMessage();
						}
					}
					HotelInfoRouteActivity activity = HotelInfoRouteActivity.this;
					// Synchronising on the activity matches runItemOnUi, so every post happens
					// under the same lock.
					synchronized (activity) {
						try {
							activity.uiActivity.runOnUiThread(new HotelRouteZoomTask(activity, shownPois));
						} catch (Exception e) {
							Logger2.error("HotelInfoRouteActivity", "Exception!!!", e);
						}
					}
					HotelInfoRouteActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mapFragment.mapView.invalidate();
						}
					});
				}
			}.start();
			pendingRefresh = false;
		} else {
			// Direct path: the matched POIs are drawn at once on the calling thread.
			mapFragment.showPois(mapFragment.mapView, pois);
			mapFragment.updateHotelMarker();
		}

		// #filters: message that X items have been found
		if(activeFilter || !searchword.isEmpty()) {
			String message = getString(R.string.found) + " " +
					getString(R.string.objects) + " " + resultCount;
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Redraws every marker for the popup's state and returns {count, activeFlag}. In favorites
	 * mode only favorites are drawn and {favorite count, 0} is returned. Otherwise ids are
	 * collected from filterOptions with intersectMode as in applyFilters and favorites are merged
	 * into the matches. Each point in the full list then gets its normal icon or the empty
	 * drawable, and a toast reports the count.
	 */
	public final int[] applyFilterResults(){

		boolean favoritesMode = AppData.getInstance().isFavoritesMode();
		if(favoritesMode){
			mapFragment.clearMarkers(mapFragment.mapView);

			ArrayList<PoiItem> pois = new ArrayList<>(FavoritesHelper.getFavoritePois().values());

			mapFragment.showPois(mapFragment.mapView, pois);

			mapFragment.updateHotelMarker();

			int[] result = new int[] {pois.size(), 0};
			return result;
		}

		HashSet<String> filterIds = new HashSet<>();
		boolean activeFilter = false;

		if (!intersectMode) {
			for(FilterOption item: filterOptions){
				if (item != null && item.selected && item.getChildren().isEmpty() && !item.key.equals(nodeId + "_pricecategory")) {
					filterIds.addAll(item.tags);
					activeFilter = true;
				}
				for (FilterOption child : item.getChildren()) {
					if (child != null && child.selected) {
						filterIds.addAll(child.tags);
						activeFilter = true;
					}
				}
			}
		} else {
			boolean firstItem = true;
			for(FilterOption item: filterOptions){
				if(item!=null) {
					if (item.selected && item.getChildren().isEmpty() && !item.key.equals(nodeId + "_pricecategory")) {
						if (firstItem) {
							filterIds.addAll(item.tags);
							firstItem = false;
							activeFilter = true;
						} else {
							filterIds.retainAll(item.tags);
							activeFilter = true;
							if (filterIds.isEmpty()) {
								break;
							}
						}
					}
					if (!item.getChildren().isEmpty()) {
						for (FilterOption child : item.getChildren()) {
							if (child != null && child.selected) {
								if (firstItem) {
									filterIds.addAll(child.tags);
									firstItem = false;
									activeFilter = true;
								} else {
									filterIds.retainAll(child.tags);
									activeFilter = true;
									if (filterIds.isEmpty()) {
										break;
									}
								}
							}
						}
					}
				}
			}
		}

		//special mode
		if (AppData.getInstance().isMapFilterInSpecialMode()) {
			// The same "sight" fallback as in applyFilters, but the adapter's highlighted and
			// visible keys are left alone here.
			if (!activeFilter) {
				for (FilterOption fo : filterOptions) {
					if (fo != null && fo.key.equals("sight")) {
						fo.selected = true;
						filterIds.addAll(fo.tags);
						activeFilter = true;
						break;
					}
				}
			}
		}

		ArrayList<PoiItem> pois = new ArrayList<>();
		int resultCount = 0;

		if(filterIds.size()>0){
			for (PoiItem poi : AppData.getInstance().getPOIs(filterIds)) {
				if (matchesSearchWord(poi, searchWord)) {
					pois.add(poi);
					resultCount++;
				}
			}
		} else if(!activeFilter) {
			if (poiList != null) {
				for (PoiItem poi : poiList) {
					if (matchesSearchWord(poi, searchWord)) {
						pois.add(poi);
						resultCount++;
					}
				}
			} else {
				for (Object item : AppData.getInstance().getPOIs(poiIds)) {
					PoiItem poi = (PoiItem) item;
					if (matchesSearchWord(poi, searchWord)) {
						pois.add(poi);
						resultCount++;
					}
				}
			}
		}

		if(mapFragment.lastTappedPoiId!=null){
			mapFragment.hideMarkerById(mapFragment.lastTappedPoiId);
		}
		mapFragment.lastTappedPoiId = null;

		// Favorites are merged through a HashSet, so duplicates under PoiItem equality disappear
		// and the list order is not kept.
		ArrayList<PoiItem> favs = new ArrayList<>(FavoritesHelper.getFavoritePois().values());
		HashSet<PoiItem> mergeSet = new HashSet<>();
		mergeSet.addAll(pois);
		mergeSet.addAll(favs);
		pois.clear();
		pois.addAll(mergeSet);

		mapFragment.candidatePois = pois;
		mapFragment.clearSelectionIfMissing(pois);

		MapControl mapView = mapFragment.mapView;
		List<PoiItem> allPois = poiList;
		mapFragment.clearMarkers(mapView);

		// A zoom level below 15.9 counts as low zoom. For example 15.8 picks icon mode 3 for
		// matched points and 16 picks mode 0, while the selected point uses mode 2 at any zoom.
		mapFragment.lowZoom = mapView.getZoomLevel() < 15.9;

		if (allPois == null) {
			// Without an owned poiList, the full set from AppData.getPOIs(false) is the list of
			// markers to lay out.
			allPois = new ArrayList<>(AppData.getInstance().getPOIs(false));
		}

		// tiny mode - fewer POIs than the whole list, so they are shown as normal markers
		boolean tinyMode = pois.size()<allPois.size();
		// Matched points get a visible icon and are clusterable only when clustering is on; they
		// are stored in mapFragment.markers by POI id.
		if(tinyMode){

			for(int i=0; i<pois.size(); i++) {
				PoiItem poiItem = pois.get(i);
				Marker markerPart = mapFragment.markers.get(poiItem);
				if (markerPart == null) {
					markerPart = new Marker(poiItem.latLng);
					markerPart.setRelatedObject(poiItem);
				}

				int iconMode;
				// Check if poi is selected
				if (mapFragment.selectedPoiId != null && mapFragment.selectedPoiId.equals(poiItem.getId())) {
					iconMode = mapFragment.resolveIconMode(2);
				} else if (!mapFragment.lowZoom) {
					iconMode = mapFragment.resolveIconMode(0);
				} else {
					iconMode = mapFragment.resolveIconMode(3);
				}

				markerPart.setMarker(ResourceProvider.getInstance().provideDrawableSignForMarker(poiItem, mapFragment.getActivity(), iconMode));
				markerPart.setAnchor(new PointF(0.0f, 0.0f));
				markerPart.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
				markerPart.setClusterable(!poiItem.markerHidden && mapFragment.clusteringEnabled);

				mapFragment.markers.put(poiItem.getId(), markerPart);
				mapView.addMarker(markerPart);
			}
		}

		// Each point in allPois is first marked visible. Except for matched points already drawn
		// in tiny mode, it then gets the empty drawable and markerHidden = true unless it is the
		// selected point. When tinyMode is false, this loop covers matched points as well.
		for(int i=0; i<allPois.size(); i++){
			PoiItem poiItem = allPois.get(i);
			poiItem.markerHidden = false;

			if(tinyMode && pois.contains(poiItem)){
				continue;
			}

			Marker markerPart = mapFragment.markers.get(poiItem);
			if (markerPart == null) {
				markerPart = new Marker(poiItem.latLng);
				markerPart.setRelatedObject(poiItem);
			}

			Drawable markerIcon;
			// Check if poi is selected
			if (mapFragment.selectedPoiId != null && mapFragment.selectedPoiId.equals(poiItem.getId())) {
				markerIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(poiItem, mapFragment.getActivity(), mapFragment.resolveIconMode(2));
			} else {
				poiItem.markerHidden = true;
				markerIcon = mapFragment.getResources().getDrawable(R.drawable.empty);
			}

			markerPart.setMarker(markerIcon);
			markerPart.setAnchor(new PointF(0.0f, 0.0f));
			markerPart.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
			markerPart.setClusterable(!poiItem.markerHidden && mapFragment.clusteringEnabled);

			mapFragment.markers.put(poiItem.getId(), markerPart);
			mapView.addMarker(markerPart);
		}

		// The calculated route's end marker, when one exists, is added back after clearMarkers.
		if (AppData.getInstance().getCalculatedRouteEndMarker() != null) {
			mapView.addMarker(AppData.getInstance().getCalculatedRouteEndMarker());
		}

		mapView.invalidate();

		mapFragment.updateHotelMarker();

		// With no filter and no word the reported count is 0.
		if(!activeFilter && searchWord.isEmpty()) {
			resultCount = 0;
		}

		String message = getString(R.string.found) + " " +
				getString(R.string.objects) + " " + resultCount;
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

		int[] result = {resultCount, 0};
		if(activeFilter){
			result[1] = 1;
		}
		return result;
	}

	// true if the search word is empty or the trimmed POI title matches it
	private boolean matchesSearchWord(PoiItem poi, String word) {
		// Example: "bus" is only tested as a substring, while "river" (5 letters) or "old bridge"
		// also go through matchesWords. The title is lower-cased with the configuration locale and
		// the word with the default one. A space at index 0 does not enable fuzzy matching,
		// because indexOf must return more than 0.
		if (word.isEmpty()) {
			return true;
		}
		if (poi.getTitle() == null || poi.getTitle().trim().isEmpty()) {
			return false;
		}
		String title = poi.getTitle().trim().toLowerCase(getResources().getConfiguration().locale);
		if (title.contains(word.toLowerCase())) {
			return true;
		}
		// fuzzy matching only for several words or words longer than four letters
		return (word.indexOf(" ") > 0 || word.length() > 4) && matchesWords(word.toLowerCase(), title);
	}

	// counts words of the query found in the title, allowing more typos for longer words
	public final boolean matchesWords(String query, String title) {
		// The required number of hits is the smaller of the two word counts. Each matching pair of
		// words counts, so one query word matching two title words counts twice. Words under 5
		// letters must be equal, 5 to 7 letters allow an edit distance of 1, 8 to 10 allow 2, and
		// longer words allow 3. Example: query "river bridge" against title "rivr bridge" gets 2
		// hits ("river" vs "rivr" at distance 1, "bridge" exact) and returns true.
		String[] searchWords = query.split(" ");
		String[] titleWords = title.split(" ");
		int minFoundIterations = Math.min(searchWords.length, titleWords.length);
		int foundIterations = 0;

		for (int i = 0; i < searchWords.length; i++) {
			int typoLen = searchWords[i].length();

			for (int j = 0; j < titleWords.length; j++) {
				boolean matches;
				if (typoLen < 5) {
					matches = searchWords[i].equals(titleWords[j]);
				} else if (typoLen <= 7) {
					matches = LevenshteinDistance.getDefaultInstance().apply(searchWords[i], titleWords[j]) < 2;
				} else if (typoLen <= 10) {
					matches = LevenshteinDistance.getDefaultInstance().apply(searchWords[i], titleWords[j]) < 3;
				} else {
					matches = LevenshteinDistance.getDefaultInstance().apply(searchWords[i], titleWords[j]) < 4;
				}
				if (matches && ++foundIterations >= minFoundIterations) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Rebuilds the chip row from filterOptions. Options already in selectedKeys are held back and
	 * drawn afterwards in selectedKeys order. Newly selected leaves, and parents with a selected
	 * child, are appended to selectedKeys and drawn first. A leaf key left in selectedKeys after
	 * its option was deselected gets no chip. Chips are scaled by 1.5 in layout modes above 0.
	 */
	public final void refreshSelectedChips() {
		float scale = 1;
		if(bottomBarLayoutMode>0){
			scale = 1.5f;
		}

		int activeFilters = 0;
		boolean anyHidden = false;

		filterPopup.selectedPanel.removeAllViews();
		HashMap<String, FilterOption> restoreIndex = new HashMap<>();
		for (FilterOption option: filterOptions) {
			if ((option.selected && option.getChildren().size()==0) ||
					option.getChildren().size()>0) {
				if(selectedKeys.contains(option.key)){
					restoreIndex.put(option.key, option);
				} else if(option.selected && option.getChildren().size() == 0){
					selectedKeys.add(option.key);
					addFilterChip(scale, option);
					activeFilters++;
				} else if (option.getChildren().size() > 0) {
					for (FilterOption child : option.getChildren()) {
						if (child.selected) {
							selectedKeys.add(option.key);
							addFilterChip(scale, option);
							activeFilters++;
							anyHidden = true;
							break;
						}
					}
				}
			}
		}

		// When any chip is restored here, anyHidden becomes the value returned for the last
		// restored chip, replacing what the first pass set.
		for(String key : selectedKeys){
			FilterOption option = restoreIndex.get(key);
			if(option!=null){
				anyHidden = addFilterChip(scale, option);
				activeFilters++;
			}
		}

		// The trailing clear icon is 50 dp, or 60 dp in layout modes above 0, and acts only when
		// more than one chip exists. With a single chip it is invisible but still takes its space.
		if (activeFilters > 0) {

			int dpHeightCross = (int) (50*displayMetrics.density);

			if(bottomBarLayoutMode>0){
				dpHeightCross = (int) (60*displayMetrics.density);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					dpHeightCross, dpHeightCross);
			final ImageView cancelIcon = new ImageView(HotelInfoRouteActivity.this);
			cancelIcon.setImageResource(R.drawable.clear_icon);

			int padding = (int) (14*displayMetrics.density);
			cancelIcon.setPadding(padding, padding, padding, padding);
			cancelIcon.setLayoutParams(layoutParams);


			if (activeFilters > 1) {
				cancelIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						proceedButtonClick();
					}

					// Clears every selection and the adapter's highlights and makes all item keys
					// visible again. In special mode the reapply goes through
					// setFilterSelected(null, false), where the empty selection passes the sight
					// guard and the reapply step selects "sight" again.
					private void proceedButtonClick() {
						selectedKeys.clear();
						changedKeys.clear();

						for (FilterOption option: filterOptions) {
							option.selected=false;
							if(option.getChildren().size()>0){
								for(FilterOption child: option.getChildren()){
									child.selected = false;
								}
							}
						}

						FilterListAdapter filterState = filterPopup.filterState;
						filterState.highlightedKeys.clear();
						filterState.visibleKeys.clear();
						for (FilterOption fi : filterState.items) {
							String key = new String(fi.key);
							filterState.visibleKeys.add(key);
						}

						if (AppData.getInstance().isMapFilterInSpecialMode()) {
							setFilterSelected(null, false);
						} else {

							if (bottomBarLayoutMode == 0 || (bottomBarLayoutMode == 1 && getResources().getConfiguration().orientation == 1)){
								applyFilters(true);
							} else {
								int[] result = applyFilterResults();
								filterPopup.countView.setText("" + result[0]);
								refreshSelectedChips();
								filterPopup.filterState.notifyDataSetChanged();
							}

						}
					}
				});
			} else {
				cancelIcon.setVisibility(View.INVISIBLE);
			}

			filterPopup.selectedPanel.addView(cancelIcon);

		}

		// The latch row shows when there is more than one chip or a group chip, and the animation
		// moves selectedScroll toward its right end.
		if (activeFilters > 1 || anyHidden) {
			filterPopup.latchLayout.setVisibility(View.VISIBLE);
			ObjectAnimator.ofInt(filterPopup.selectedScroll, "scrollX", 9000).start();
		} else {
			filterPopup.latchLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onStop() {
		super.onStop();
	}

	/**
	 * Posts one RouteItemRunnable for the item at index in poisCollection to the UI thread of
	 * uiActivity, holding the activity's lock while posting. The worker thread in updatePois calls
	 * it, so uiActivity must be set first. Exceptions are logged rather than thrown.
	 */
	public static void runItemOnUi(HotelInfoRouteActivity mainInstance, int index, final List<PoiItem> poisCollection, final boolean moveMarker){
		synchronized (mainInstance) {
			try{
				mainInstance.uiActivity.runOnUiThread(new RouteItemRunnable(mainInstance, poisCollection, index, moveMarker));
			} catch(Exception ee){
				Logger2.error("HotelInfoRouteActivity", "Exception!!!", ee);
			}
		}
	}

	/**
	 * Passes false to setRecordingActive before the parent pauses.
	 */
	@Override
	public final void onPause() {
		if(audioRecorder!=null){
			audioRecorder.setRecordingActive(false);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * One step of the help tour: the view it points to, its title and text resources, and for each
	 * layout mode from 0 to 2 an array that showHelpItem reads as {gravity, x offset dp, y offset
	 * dp}.
	 */
	public final class HelpItem{
		public int id;
		public int titleRes;
		public int textRes;
		public HashMap<Integer, Integer[]> sizes;

		/**
		 * x, y and offset become element 0 of the entries for modes 0, 1 and 2, and coordset rows
		 * 0 to 2 give each mode's two offsets. Example: row {0, 2} for mode 1 with y = 28 yields
		 * {28, 0, 2}. coordset needs three rows of at least two values.
		 */
		public HelpItem(int id, int x, int y, int offset, int[][] coordset, int titleResId, int textResId){
			this.id = id;
			this.titleRes = titleResId;
			this.textRes = textResId;
			sizes = new HashMap<>();
			sizes.put(0, new Integer[]{x, coordset[0][0], coordset[0][1]});
			sizes.put(1, new Integer[]{y, coordset[1][0], coordset[1][1]});
			sizes.put(2, new Integer[]{offset, coordset[2][0], coordset[2][1]});
		}
	}

	/**
	 * Builds the tour only once, and the list order is the order in which the tooltips appear. The
	 * favorites step reuses the crowds offsets.
	 */
	public final void initHelpItems(){

		if(helpItems!=null && !helpItems.isEmpty()) {
			return;
		}

		helpItems = new ArrayList<>();

		// search
		int[][] searchSet = new int[][]{{0, 1}, {0, 1 + 1}, {0, 1 + 1}};
		helpItems.add(new HelpItem(R.id.toolbar_button_search, 28, 28, 38,
				searchSet, R.string.geo_map_filter_help_title, R.string.geo_map_filter_help_text));

		// routes
		int[][] routesSet = new int[][]{{0, 5}, {0, 5+1}, {0, 3}};
		helpItems.add(new HelpItem(R.id.toolbar_button_routes, 28, 28, 38,
				routesSet, R.string.geo_map_tours_help_title, R.string.geo_map_tours_help_text));
		// calc route
		int[][] routeSet = new int[][]{{0, 5}, {0, 5}, {0, 5+1}};
		helpItems.add(new HelpItem(R.id.toolbar_button_calc_route, 28, 28, 42,
				routeSet, R.string.geo_map_route_help_title, R.string.geo_map_route_help_text));

		int[][] followMeSet = new int[][]{{0, 2}, {0, 5+1}, {0, 2}};
		helpItems.add(new HelpItem(R.id.toolbar_button_followme, 28, 30, 48,
				followMeSet, R.string.geo_map_my_position_help_title, R.string.geo_map_my_position_help_text));

		//crowds
		int[][] crowdMeSet = new int[][]{{0, 0}, {0, 1 - 1}, {0, 0}};
		helpItems.add(new HelpItem(R.id.toolbar_button_crowds, 28, 28, 42,
				crowdMeSet, R.string.geo_map_crowds_help_title, R.string.geo_map_crowds_help_text));

		//favorites
		helpItems.add(new HelpItem(R.id.toolbar_button_favorites, 28, 28, 42,
				crowdMeSet, R.string.geo_map_favorites_help_title, R.string.geo_map_favorites_help_text));

		// settings
		int[][] settingsSet = new int[][]{{0, 3}, {0, 3}, {0, 0}};
		helpItems.add(new HelpItem(R.id.toolbar_button_settings, 28, 30, 42,
				settingsSet, R.string.geo_map_settings_help_title, R.string.geo_map_settings_help_text));

		// zoom out
		int[][] zoomoutSet = new int[][]{{0, 0}, {0, 0}, {0, 0}};
		helpItems.add(new HelpItem(R.id.zoomControls2_out, 18, 18, 28,
				zoomoutSet, R.string.geo_map_zoom_help_title, R.string.geo_map_zoom_help_text));

		// zoom in
		int[][] zoominSet = new int[][]{{0, 0}, {0, 0}, {0, 0}};
		helpItems.add(new HelpItem(R.id.zoomControls2_in, 18, 18, 28,
				zoominSet, R.string.geo_map_zoom_help_title, R.string.geo_map_zoom_help_text));

	}

	/**
	 * Shows the tooltip at index and, when it is dismissed by a normal click, the next one. Views
	 * that are missing, gone or invisible are skipped by recursing to the next index, and an index
	 * outside the list ends the tour. Errors are logged and the next step is tried.
	 */
	public final void showHelpItem(final int index){
		if(helpItems == null || index<=-1 || index>=helpItems.size()){
			return;
		}

		try {
			View view = findViewById(helpItems.get(index).id);

			if (view == null || view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE) {
				showHelpItem(index+1);
			} else {
				final HelpItem helpData = helpItems.get(index);

				// Text sizes are 20/16 in mode 0, 22/18 in mode 1, and 24/20 otherwise.
				int bigTextSize = 24;
				int smallTextSize = 20;
				if(bottomBarLayoutMode==1) {
					bigTextSize = 22;
					smallTextSize = 18;
				} else if(bottomBarLayoutMode==0) {
					bigTextSize = 20;
					smallTextSize = 16;
				}

				final float dp = displayMetrics.density;
				// sizes holds only keys 0 to 2, so bottomBarLayoutMode must be one of them.
				// Offsets are converted from dp with the display density, so 6 dp at density 2
				// gives 12 px.
				int gravity = helpData.sizes.get(bottomBarLayoutMode)[0];
				int offsetX = helpData.sizes.get(bottomBarLayoutMode)[1];
				int offsetY = helpData.sizes.get(bottomBarLayoutMode)[2];

				TooltipBuilder builder = TooltipBuilder.create(view, getString(helpData.titleRes), getString(helpData.textRes), (int)(offsetX*dp), (int)(dp*offsetY));
				builder.backgroundColor = R.color.color_blue_true;
				builder.applyDefaults();
				builder.titleColor = R.color.color_white_true;
				builder.setTitleSize(bigTextSize);
				builder.textColor = R.color.color_white_true;
				builder.setTypeface(Typeface.SANS_SERIF);
				builder.setTextSize(smallTextSize);
				builder.subtextColor = R.color.color_white_true;
				builder.roundedCorners = true;
				// The tooltip is not cancelable while shown, and the listener makes it cancelable
				// on dismissal. A miss click stops the chain instead of advancing it.
				builder.cancelable = false;
				builder.fullWidth = true;
				builder.arrowVisible = true;
				builder.gravity = gravity;

				TooltipView.show(this, builder, new TooltipView.TooltipListener() {
					@Override
					public void onDismissed(TooltipView toast, boolean missClick) {
						toast.setCancelable(true);
						if(missClick){
							return;
						}
						showHelpItem(index+1);

					}
				});

			}

		} catch(Exception ee){
			Logger2.error("HotelInfoRouteActivity", "Exception!!!", ee);
			showHelpItem(index+1);
		}
	}
}
