/*
 * Shows a live grid of the items linked to the beacons currently reported by
 * BeaconServiceController, and opens the right screen when one is tapped. onCreate registers a
 * beacon listener and loads every beacon item into the static itemsById map. onStart builds the
 * grid and adapter and then calls refreshItems, which the listener also calls on each beacon
 * change. refreshItems diffs the current items against previousItems and edits displayedItems with
 * matching adapter notifications, so it needs the adapter and the no-results views that onStart
 * and onCreate set up. Taps are routed by item type to a node screen, an ad, a POI detail screen,
 * the map, or a header expand or collapse, while the lifecycle methods set the beacon flags in
 * AppData.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.ads.AdsManager;
import app.callbacks.IconProvider;
import app.callbacks.MapShowListener;
import app.poi.PoiItem;
import app.player.RouteController;
import app.ui.adapter.GridItemAdapter;
import beacon.ActivityCallback;
import beacon.BeaconServiceController;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.json.GlobalSearchHeader;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.json.PoiDocWrapper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.components.hotels.BeaconNodeView;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.cyrotia.mtg.model.mobile.Poi;
import events2.TextResult;
import app.state.AppState;
import player.PlaybackController;
import player.PlayerQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotelInfoBeaconItemsGridActivity extends AGActionBarActivity implements
		LabelledImageCallback, MapShowListener, IconProvider {

	/**
	 * Item set from the last refresh, used as the baseline for the next diff; refreshItems
	 * replaces it with a copy of the new set each time.
	 */
	public ArrayList<ILabelledImage> previousItems = new ArrayList<>();
	/**
	 * Static, so it is shared by all instances; onCreate adds or overwrites entries by id and
	 * nothing here clears it.
	 */
	public static final HashMap<String, ILabelledImage> itemsById = new HashMap<>();
	/**
	 * The adapter's own backing list: every change to it must be followed by the matching notify
	 * call so that adapter positions stay in step.
	 */
	public final ArrayList<ILabelledImage> displayedItems = new ArrayList<>();

	public int columnCount = 1;
	public DisplayMetrics displayMetrics2;
	public RecyclerView poiGridRecyclerView;
	public GridLayoutManager gridLayoutManager;
	public GridItemAdapter gridAdapter;
	public ImageView noResultsImage;
	public TextView noResultsText;
	/**
	 * Only onBeaconsChanged acts. It posts to the UI thread because refreshItems touches views and
	 * the adapter, and the null check covers changes that arrive after onCreate registers the
	 * listener but before onStart creates the adapter.
	 */
	public ActivityCallback beaconListener = new ActivityCallback() {
		@Override
		public final void onBeaconsStarted() {
		}

		@Override
		public final void onBeaconsChanged() {
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					if (gridAdapter != null) refreshItems();
				}
			});
		}

		@Override
		public final void onBeaconsStopped() {
		}

		@Override
		public final void onBeaconsError() {
		}
	};

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so refreshes keep running for the whole
		// activity lifetime, not only while it is visible.
		BeaconServiceController.listeners.add(beaconListener);
		AppData.getInstance().setBeaconsChildActive(false);
		mustSkipAfterTransform = false;
		skipAnimation = false;
		setContentView(R.layout.beacon_items_recycle_grid);
		displayMetrics2 = getResources().getDisplayMetrics();
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			extras.getString("activityTitle");
		}

		final BeaconNodeView beaconNodeView = (BeaconNodeView) findViewById(R.id.beaconNodeView);
		beaconNodeView.setNode("informationassistant");

		noResultsText = (TextView) findViewById(R.id.no_results_text);
		noResultsImage = (ImageView) findViewById(R.id.no_results_image);
		// All beacon items are looked up once; refreshItems only picks from this map, so an id
		// that is not loaded here never appears in the grid.
		for (ILabelledImage labelledImage : GlobalSearchHelper.<ILabelledImage>getFromDbsByIds(AppData.getInstance().getAllBeaconItemIds())) {
			itemsById.put(labelledImage.getId(), labelledImage);
		}
		// Cleared here; each tap handler sets the search database path again for the item it
		// opens.
		AppData.getInstance().setCurrentSearchDbPath(null);
		setupToolbar("");
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		BeaconServiceController.listeners.remove(beaconListener);
		AppData.getInstance().setBeaconsGridActivityRunning(false);
		AppData.getInstance().setBeaconMaintenanceEnabled(false);
	}

	@Override
	public final void onStart() {
		super.onStart();
		// The same metrics object sizes the column count and is passed to the adapter, and both
		// are rebuilt on every start.
		final GridMetrics metrics = computeGridMetrics();
		columnCount = metrics.columnCount;
		poiGridRecyclerView = (RecyclerView) findViewById(R.id.poiGridRecyclerView);
		poiGridRecyclerView.setNestedScrollingEnabled(false);
		((SimpleItemAnimator) poiGridRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
		// Integer arithmetic: for example, density 2.0 and counter 10 give 4 + 10/2 = 9 px on each
		// side.
		int horizontalPadding = (int) (2 * displayMetrics2.density) + counter / 2;
		poiGridRecyclerView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
		gridLayoutManager = new GridLayoutManager(this, columnCount);
		gridLayoutManager.setSpanSizeLookup(new BeaconItemsSpanSizeLookup(this));
		poiGridRecyclerView.setLayoutManager(gridLayoutManager);
		// The adapter receives displayedItems itself, so the edits in refreshItems and in header
		// toggling are exactly what the grid shows.
		gridAdapter = new GridItemAdapter(this, displayedItems, metrics, this);
		poiGridRecyclerView.setAdapter(gridAdapter);
		refreshItems();
		// When the only row is a header, it is expanded at once so that its children show without
		// a tap.
		if (displayedItems.size() == 1 && displayedItems.get(0) instanceof GlobalSearchHeader) {
			expandHeader(((GlobalSearchHeader) displayedItems.get(0)));
		}
	}

	/**
	 * Plays the inherited alphaAnimation on the tapped view, then opens the map for all displayed
	 * items.
	 */
	public void showOnMapOrAnimation(View v) {
		v.startAnimation(alphaAnimation);
		showOnMap(v);
	}

	@Override
	public void showOnMap(View v) {
		openMap(v, null);
	}

	/**
	 * Stops playback, then passes only the ids of Poi entries to the map; headers and nodes are
	 * skipped, and the poiList extra is left out when none remain. A null inputList means
	 * displayedItems is used.
	 */
	public final void openMap(View view, List<? extends ILabelledImage> inputList) {
		PlayerQueue.getInstance().clearEntries();
		PlaybackController.getInstance().skipCurrent();
		Intent mapIntent = new Intent(this, FastMapActivity.class);
		Bundle extras = new Bundle();
		ArrayList<String> poilist = new ArrayList<>();
		for (ILabelledImage item : (inputList == null ? displayedItems : inputList)) {
			if (item instanceof Poi) {
				poilist.add(item.getId());
			}
		}
		if (!poilist.isEmpty()) {
			extras.putStringArrayList("poiList", poilist);
		}
		// The online map is forced when a network is available; nothing here turns the flag back
		// off.
		if (!AppData.getInstance().isForceOnlineMap() && AppState.instance.isNetworkConnected()) {
			AppData.getInstance().setForceOnlineMap(true);
		}
		extras.putBoolean("search_item", true);
		extras.putBoolean("zoomToPoi", true);
		extras.putInt("key_route_id", 0);
		mapIntent.putExtras(extras);
		startActivity(mapIntent);
		RouteController.getInstance().dispatchEvent(new TextResult());
	}

	/**
	 * Rebuilds the shown items from the current beacon names. Each item's distance is the metadata
	 * value of its beacon, so an item listed under two beacons keeps the distance of the last one
	 * visited.
	 */
	public final void refreshItems() {
		HashMap<String, Double> distances = new HashMap<>();
		ArrayList<String> itemIds = new ArrayList<>();
		for (String beaconName : BeaconServiceController.beaconNames) {
			List<String> itemIdsFromBeacon = AppData.getInstance().getItemIdsFromBeacon(beaconName);
			if (itemIdsFromBeacon != null) {
				itemIds.addAll(itemIdsFromBeacon);
				for (String itemId : itemIdsFromBeacon) {
					// A beacon without a metadata entry gives a null distance for its items.
					distances.put(itemId, (Double) BeaconServiceController.metadata.get(beaconName));
				}
			}
		}
		// The distances are swapped in before the notifications below, so rebound cells read the
		// current values.
		gridAdapter.distances = distances;
		ArrayList<ILabelledImage> newItems = new ArrayList<>();
		for (String itemId : itemIds) {
			// Ids with no loaded item are dropped; an id reached through two beacons adds the same
			// item twice.
			if (itemsById.containsKey(itemId)) {
				newItems.add(itemsById.get(itemId));
			}
		}
		// diff against the previous set: new items go to the top, missing ones are removed, current ones are refreshed
		ArrayList<ILabelledImage> addedItems = new ArrayList<>(newItems);
		addedItems.removeAll(previousItems);
		ArrayList<ILabelledImage> removedItems = new ArrayList<>(previousItems);
		removedItems.removeAll(newItems);
		ArrayList<ILabelledImage> refreshedItems = new ArrayList<>(newItems);
		refreshedItems.retainAll(previousItems);
		for (ILabelledImage labelledImage : addedItems) {
			// Every addition goes to position 0, so several items added in one refresh end up in
			// the reverse of their order in newItems.
			displayedItems.add(0, labelledImage);
			gridAdapter.notifyItemInserted(0);
		}
		for (ILabelledImage labelledImage : removedItems) {
			int indexOf = displayedItems.indexOf(labelledImage);
			// indexOf returns -1 for an item that is not displayed, and the check then skips it.
			if (indexOf >= 0 && indexOf < displayedItems.size()) {
				displayedItems.remove(indexOf);
				gridAdapter.notifyItemRemoved(indexOf);
			}
		}
		for (ILabelledImage labelledImage : refreshedItems) {
			int indexOf = displayedItems.indexOf(labelledImage);
			if (indexOf >= 0 && indexOf < displayedItems.size()) {
				gridAdapter.notifyItemChanged(indexOf);
			}
		}
		// The empty-state text and image are shown only while no row is displayed.
		noResultsText.setVisibility(displayedItems.isEmpty() ? View.VISIBLE : View.GONE);
		noResultsImage.setVisibility(displayedItems.isEmpty() ?
				View.VISIBLE :
				View.GONE
		);

		// A fresh copy, so that later edits to newItems' source lists cannot alter the baseline.
		previousItems = new ArrayList<>(newItems);
	}

	/**
	 * Node and POI taps are ignored within 1000 ms of the inherited lastActionTime, while header
	 * taps are not throttled. Whatever branch runs, even a throttled one, the closing transition
	 * is applied and the beacons child flag is set.
	 */
	@Override
	public final void onLabelledImageSelected(View view,
											  String itemId,
											  String type,
											  ILabelledImage labelledImage) {
		if (type.equals("node")) {
			NodeDocWrapper nodeDocWrapper = (NodeDocWrapper) labelledImage;
			// Set before the throttle check, so the path changes even when the tap itself is
			// ignored.
			AppData.getInstance().setCurrentSearchDbPath(nodeDocWrapper.getDatabaseName());
			final long time = SystemClock.elapsedRealtime();
			if (time - lastActionTime > 1000L) {
				lastActionTime = time;
				// An ad with this id takes precedence over a node with the same id.
				if (AdsManager.getInstance().findAdById(itemId) != null) {
					openAdDetails(itemId);
				} else if (itemId != null && !itemId.isEmpty()) {
					Node nodeById = AppData.getInstance().getNodeById(itemId);
					if (nodeById != null) {
						Map<String, Object> itemParams = new HashMap<>();
						// Only nodes with a location become the current subdestination, and this
						// happens before the offers check. For an offers root that has a location,
						// the current id then equals itemId and the node is opened as it is.
						if (nodeById.getLocation() != null) AppData.getInstance().setCurrentSubdestinationId(itemId);
						Map<String, Object> params = new HashMap<>();
						if (nodeById.getParams() == null) {
							nodeById.setParams(params);
						}
						// Attachment nodes open the information screen with document number "0"
						// and the node's name as the title.
						if (nodeById.isFromAttachment()) {
							itemParams.put("nodeId", nodeById.getId());
							itemParams.put("documentNumber", "0");
							itemParams.put("activityTitle", nodeById.getName());
							openActivityNode(".hotels.HotelInfoInformationActivity", itemParams);
						} else {
							setBackgroundNodeId(nodeById);
							//the offers root opened while another subdestination is current gets an offers node created for it
							nodeById = nodeById.getId().equals(AppData.getInstance().getOffersRootNodeId())
									&& AppData.getInstance().getCurrentSubdestinationId() != null
									&& !AppData.getInstance().getCurrentSubdestinationId().equals(itemId) ?
									AdsManager.getInstance().createOffersNode(nodeById) :
									nodeById;
							openNode(nodeById);
						}
					}
				}
			}
		} else if (type.equals("poi")) {
			PoiDocWrapper poiDocWrapper = (PoiDocWrapper) labelledImage;
			AppData.getInstance().setCurrentSearchDbPath(poiDocWrapper.getDatabaseName());
			final long time = SystemClock.elapsedRealtime();
			if (time - lastActionTime > 1000L) {
				lastActionTime = time;
				Intent i;
				Bundle extras = new Bundle();
				// A POI that app data does not know is wrapped from the tapped item and flagged as
				// a search item; this cast requires that item to be a Poi.
				PoiItem poi = AppData.getInstance().getPoiById(itemId);
				if (poi == null) {
					poi = new PoiItem((Poi) labelledImage);
					extras.putBoolean("search_item", true);
				}
				PoiViewType viewType = poi.getViewType();
				// Web and business view types have their own screens; a null or any other type
				// uses the generic POI screen.
				if (viewType != null && viewType.equals(PoiViewType.web)) {
					i = new Intent(this, HotelInfoPOIHtmlOfflineActivity.class);
				} else if (viewType != null && viewType.equals(PoiViewType.business)) {
					i = new Intent(this, HotelInfoPOIBusinessActivity.class);
				} else {
					i = new Intent(this, HotelInfoPOIActivity.class);
				}
				extras.putString("poiId", itemId);
				extras.putString("backgroundNodeId", backgroundNodeId);
				i.putExtras(extras);
				startActivity(i);
			}
		} else if (type.equals("header")) {
			AppData.getInstance().setCurrentSearchDbPath(((GlobalSearchHeader) labelledImage).getDatabaseName());
			final List<ILabelledImage> childItems = ((GlobalSearchHeader) labelledImage).getChildItems();
			// Header type 0 opens the map for its children (only POI ids are passed on), type 1
			// toggles expansion, and any other value does nothing.
			switch (((GlobalSearchHeader) labelledImage).getHeaderType()) {
				case 0:
					if (childItems != null && !childItems.isEmpty()) openMap(view, childItems);
					break;
				case 1:
					if (((GlobalSearchHeader) labelledImage).isExpanded()) {
						((GlobalSearchHeader) labelledImage).setExpanded(false);
						// The index is taken before the children are removed; the removed range
						// assumes the children sit directly after the header, as expandHeader
						// places them.
						final int indexOf = displayedItems.indexOf(labelledImage);
						displayedItems.removeAll(((GlobalSearchHeader) labelledImage).getChildItems());
						gridAdapter.notifyItemChanged(indexOf);
						gridAdapter.notifyItemRangeRemoved(indexOf + 1, ((GlobalSearchHeader) labelledImage).getChildItems().size());
					} else {
						expandHeader(((GlobalSearchHeader) labelledImage));
					}
					break;
			}
		}
		overridePendingTransition(R.anim.move_in, R.anim.move_out);
		AppData.getInstance().setBeaconsChildActive(true);
	}

	/**
	 * Marks the header expanded and inserts its children directly after it. The header must
	 * already be in displayedItems for the children to land in the right place.
	 */
	public final void expandHeader(GlobalSearchHeader labelledImage) {
		labelledImage.setExpanded(true);
		final int indexOf = displayedItems.indexOf(labelledImage);
		displayedItems.addAll(indexOf + 1, labelledImage.getChildItems());
		gridAdapter.notifyItemChanged(indexOf);
		gridAdapter.notifyItemRangeInserted(indexOf + 1, labelledImage.getChildItems().size());
	}

	@Override
	public final Drawable getIcon() {
		Drawable background = null;
		try {
			if (firstRun)
				background = getResources().getDrawable(R.drawable.journal_background);
		} catch (OutOfMemoryError e) {
		}
		return background;
	}

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override public final void onResume() {
		super.onResume();
		// Marks the grid as running and no child as active; the tap handler sets the child flag
		// again when it opens a screen.
		AppData.getInstance().setBeaconsGridActivityRunning(true);
		AppData.getInstance().setBeaconsChildActive(false);
	}

	@Override public final void onStop() {
		super.onStop();
		// Mirrors onDestroy, so the flags are cleared as soon as the activity leaves the screen.
		AppData.getInstance().setBeaconsGridActivityRunning(false);
		AppData.getInstance().setBeaconMaintenanceEnabled(false);
	}

}
