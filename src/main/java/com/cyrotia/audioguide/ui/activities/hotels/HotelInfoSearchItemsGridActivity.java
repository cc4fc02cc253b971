/*
 * Shows global search results for the "search_word" extra in a RecyclerView grid and routes each
 * tap by its kind: node, POI or header. onCreate runs the search into items, and onStart builds
 * the grid and adapter over that same list, so every insert or removal in items must be followed
 * by the matching adapter notification, as expandHeader and the collapse branch do. Type 1 headers
 * expand and collapse their children in place, while type 0 headers and showOnMap send POIs to
 * FastMapActivity. Node and POI taps within one second of the last accepted one are ignored.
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

import app.callbacks.IconProvider;
import app.callbacks.MapShowListener;
import app.poi.PoiItem;
import app.settings.AppPreferences;
import app.state.AppState;
import app.ads.AdsManager;
import app.player.RouteController;
import app.ui.adapter.GlobalSearchAdapter;
import events2.TextResult;
import player.PlaybackController;
import player.PlayerQueue;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.json.GlobalSearchHeader;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.json.PoiDocWrapper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.cyrotia.mtg.model.mobile.Poi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotelInfoSearchItemsGridActivity extends AGActionBarActivity
		implements LabelledImageCallback, MapShowListener, IconProvider {

	public int spanCount = 1;

	public RecyclerView recyclerView;

	public String nodeId;

	public GlobalSearchAdapter adapter;

	public GridLayoutManager gridLayoutManager;

	public ArrayList<ILabelledImage> items;

	public DisplayMetrics displayMetrics4;

	public String searchWord;

	public TextView noResultsText;

	public ImageView noResultsImage;

	/**
	 * These defaults let onCreate and onStart run when no extras arrive.
	 */
	public HotelInfoSearchItemsGridActivity() {
		super();
		searchWord = "";
		items = new ArrayList<ILabelledImage>();
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isCityNode = false;
		isPaused = false;
		setContentView(R.layout.search_items_recycle_grid);

		// DisplayMetrics
		displayMetrics4 = getResources().getDisplayMetrics();

		// EXTRAS
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			final String title = bundle.getString("activityTitle");
			nodeId = bundle.getString("nodeId");
			searchWord = bundle.getString("search_word");
			final String destinationId = bundle.getString("destinationId");
		}

		// NO RESULTS ALERT
		noResultsText = (TextView) findViewById(R.id.no_results_text);
		noResultsImage = (ImageView) findViewById(R.id.no_results_image);
		// getString can return null, so the search runs only for a non-empty word; otherwise items
		// stays empty and the no-results text and image are shown.
		if (searchWord != null && !searchWord.isEmpty()) {
			items = GlobalSearchHelper.searchHotelsFirst(searchWord, nodeId);
		}
		noResultsText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		noResultsImage.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);

		// Cleared here; each selection sets it again from the tapped item's database name.
		AppData.getInstance().setCurrentSearchDbPath(null);

		String _title = "";
		_title = getResources().getString(R.string.results_for) + ": "
				+ searchWord;
		if (_title == null) {
			_title = "";
		}
		setupToolbar(_title);
	}

	@Override
	public final void onStart() {
		super.onStart();

		// Grid metrics, the layout manager and the adapter are rebuilt on every onStart, all
		// reusing the same items list.
		final AGActionBarActivity.GridMetrics gridMetrics = this.computeGridMetrics();
		spanCount = gridMetrics.columnCount;

		// RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.poiGridRecyclerView);
		recyclerView.setNestedScrollingEnabled(false);

		// Side padding is 2 dp plus half of AGActionBarActivity.counter and bottom padding is
		// eight times counter; at density 3, pad2 is 6 px.
		final int pad2 = (int) (2 * displayMetrics4.density);
		recyclerView.setPadding(pad2 + (AGActionBarActivity.counter / 2), 0, pad2
				+ (AGActionBarActivity.counter / 2), AGActionBarActivity.counter * 8);

		gridLayoutManager = new GridLayoutManager(this, spanCount);
		gridLayoutManager.setSpanSizeLookup(new SearchItemsSpanSizeLookup(this));
		recyclerView.setLayoutManager(gridLayoutManager);

		adapter = new GlobalSearchAdapter(this, items, gridMetrics, this);
		recyclerView.setAdapter(adapter);

		// A result made of a single header is expanded at once so its children show without a tap.
		if ((items.size() == 1)
				&& (items.get(0) instanceof GlobalSearchHeader)) {
			// Get first header.
			final GlobalSearchHeader header = (GlobalSearchHeader) items.get(0);
			expandHeader(header);
		}
	}

	/**
	 * Inserts the header's children right after it: a header at position 2 with 4 children puts
	 * them at 3 to 6, and the adapter is told of the header change and of that inserted range. The
	 * header must already be in items.
	 */
	public final void expandHeader(final GlobalSearchHeader header) {
		// Expand view
		header.setExpanded(true);
		final int position = items.indexOf(header);
		items.addAll(position + 1, header.getChildItems());
		adapter.notifyItemChanged(position);
		adapter.notifyItemRangeInserted(position + 1, header.getChildItems()
				.size());
	}

	/**
	 * While offline the map opens only if the saved view mode for the current destination is
	 * "100"; with no destination id it opens anyway. Passing null makes openMapWithItems use every
	 * current result.
	 */
	@Override
	public void showOnMap(final View view) {
		// Do not allow to show map when network is disabled
		if (!AppState.isConnectionUsable()) {
			final String destinationId = AppPreferences.instance
					.getDestinationIdOrNull();
			final Map<String, String> viewModesJson = AppPreferences
					.instance.getJsonMap("citiesViewMode");
			if (destinationId != null) {
				if (viewModesJson.get(destinationId) == null
						|| !viewModesJson.get(destinationId).equals("100")) {
					showToast(getResources().getString(
							R.string.network_unavailable));
					return;
				}
			}
		}
		openMapWithItems(view, null);
	}

	public void showOnMapOrAnimation(final View view) {
		view.startAnimation(alphaAnimation);
		this.showOnMap(view);
	}

	@Override
	public final void onLabelledImageSelected(final View view, final String id,
			final String name, final ILabelledImage item) {
		if (name.equals("node")) {
			AppData.getInstance().setCurrentSearchDbPath(
					((NodeDocWrapper) item).getDatabaseName());

			// With elapsedRealtime, a tap at 1500 ms after one accepted at 1000 ms is dropped,
			// while one at 2100 ms goes through and becomes the new reference time.
			final long currentTime = SystemClock.elapsedRealtime();
			if (currentTime - lastActionTime > 1000) {
				lastActionTime = currentTime;
				// An id known to AdsManager opens ad details before any node lookup.
				if (AdsManager.getInstance().findAdById(id) != null) {
					openAdDetails(id);
				} else if ((id != null) && !id.isEmpty()) {
					Node node = AppData.getInstance().getNodeById(id);
					if (node != null) {
						if (node.getLocation() != null) {
							AppData.getInstance().setCurrentSubdestinationId(
									id);
						}
						final HashMap<String, Object> params4 = new HashMap<String, Object>();
						final HashMap<String, Object> params5 = new HashMap<String, Object>();
						if (node.getParams() == null) {
							node.setParams(params5);
						}
						// Attachment nodes open HotelInfoInformationActivity at document "0";
						// other nodes go through openNode after the background node is set.
						if (node.isFromAttachment()) {
							params4.put("nodeId", node.getId());
							params4.put("documentNumber", "0");
							params4.put("activityTitle", node.getName());
							openActivityNode(".hotels.HotelInfoInformationActivity", params4);
						} else {
							setBackgroundNodeId(node);
							// The offers root is swapped for AdsManager's offers node only when a
							// current subdestination exists and differs from the tapped id.
							if (node.getId().equals(
									AppData.getInstance().getOffersRootNodeId())
									&& AppData.getInstance()
											.getCurrentSubdestinationId() != null
									&& !AppData.getInstance()
											.getCurrentSubdestinationId()
											.equals(id)) {
								// 'Offers' root node selected: use the offers
								// node instead
								node = AdsManager.getInstance().createOffersNode(node);
							}
							openNode(node);
						}
					}
				}
			}
		} else if (name.equals("poi")) {
			AppData.getInstance().setCurrentSearchDbPath(
					((PoiDocWrapper) item).getDatabaseName());

			final long currentTime = SystemClock.elapsedRealtime();
			if (currentTime - lastActionTime > 1000) {
				lastActionTime = currentTime;
				final Bundle bundle = new Bundle();

				// Check for a known POI first
				PoiItem poiItem = AppData.getInstance().getPoiById(id);
				// A POI already known to AppData is preferred; otherwise the search result itself
				// is wrapped and the bundle gets the search_item flag.
				if (poiItem == null) {
					// Wrap the POI from the search results
					poiItem = new PoiItem((Poi) item);
					bundle.putBoolean("search_item", true);
				}

				// Define POI view type
				PoiViewType viewType = poiItem.getViewType();
				Intent intent;
				// The web view type opens the offline HTML screen and business opens the business
				// screen; anything else, including null, opens the plain POI screen.
				if ((viewType != null) && (viewType.equals(PoiViewType.web))) {
					intent = new Intent(HotelInfoSearchItemsGridActivity.this,
							HotelInfoPOIHtmlOfflineActivity.class);
				} else if ((viewType != null)
						&& viewType.equals(PoiViewType.business)) {
					intent = new Intent(HotelInfoSearchItemsGridActivity.this,
							HotelInfoPOIBusinessActivity.class);
				} else {
					intent = new Intent(HotelInfoSearchItemsGridActivity.this,
							HotelInfoPOIActivity.class);
				}
				bundle.putString("poiId", id);
				bundle.putString("backgroundNodeId", backgroundNodeId);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} else if (name.equals("header")) {
			// Prepare search database
			AppData.getInstance().setCurrentSearchDbPath(
					((GlobalSearchHeader) item).getDatabaseName());

			// Open selected category
			final List<ILabelledImage> headerChildItems = ((GlobalSearchHeader) item)
					.getChildItems();
			final int type = ((GlobalSearchHeader) item).getHeaderType();
			// Type 0 sends the children to the map, type 1 toggles expansion, and other types do
			// nothing.
			if (type == 0) {
				// Show child items on the map
				if ((headerChildItems != null) && !headerChildItems.isEmpty()) {
					openMapWithItems(view, headerChildItems);
				}
			} else if (type == 1) {
				// Toggle expanded state
				if (((GlobalSearchHeader) item).isExpanded()) {
					// Collapse view
					((GlobalSearchHeader) item).setExpanded(false);
					// Collapse relies on the children sitting directly after the header, as
					// expandHeader put them, so removal from position + 1 with the child count
					// matches the change to items.
					final int position = items.indexOf(item);
					items.removeAll(((GlobalSearchHeader) item)
							.getChildItems());
					adapter.notifyItemChanged(position);
					adapter.notifyItemRangeRemoved(position + 1,
							((GlobalSearchHeader) item).getChildItems().size());
				} else {
					// Expand view
					expandHeader((GlobalSearchHeader) item);
				}
			}
		}

		// The transition is applied after every branch, including those that start nothing.
		HotelInfoSearchItemsGridActivity.this.overridePendingTransition(
				R.anim.move_in, R.anim.move_out);
	}

	public final void openMapWithItems(final View view,
			final List<? extends ILabelledImage> items) {
		// START Очистка очереди плеера
		PlayerQueue.getInstance().clearEntries();
		PlaybackController.getInstance().skipCurrent();
		// END Очистка очереди плеера
		final Intent intent = new Intent(
				HotelInfoSearchItemsGridActivity.this, FastMapActivity.class);
		final Bundle bundle = new Bundle();
		final ArrayList<String> poiList = new ArrayList<String>();
		// Only Poi items yield ids; if none do, the poiList extra is left out.
		for (final ILabelledImage item : items == null ? this.items : items) {
			if (item instanceof Poi) {
				poiList.add(item.getId());
			}
		}
		if (!poiList.isEmpty()) {
			bundle.putStringArrayList("poiList", poiList);
		}
		// The online map is forced on when the network is connected; nothing here turns it back
		// off.
		if (!AppData.getInstance().isForceOnlineMap()
				&& AppState.instance.isNetworkConnected()) {
			AppData.getInstance().setForceOnlineMap(true);
		}
		bundle.putBoolean("search_item", true);
		bundle.putBoolean("zoomToPoi", true);
		bundle.putInt("key_route_id", 0);
		intent.putExtras(bundle);
		startActivity(intent);
		RouteController.getInstance().dispatchEvent(new TextResult());
	}

	@Override
	public final Drawable getIcon() {
		// A drawable is returned only on firstRun; running out of memory while loading it yields
		// null instead.
		if (firstRun) {
			try {
				return getResources().getDrawable(R.drawable.journal_background);
			} catch (final OutOfMemoryError e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
	}

}
