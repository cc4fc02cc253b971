/*
 * Shows a node's POIs, or the user's favorites, in a RecyclerView grid and narrows them with a
 * tag-based filter popup and a text search. onStart loads allPois and calls applyFilters, which
 * turns the selected FilterItems and the search word into filteredPois. It then rebuilds
 * displayItems (spacer, matches, optional headers), in distance order when a location is known.
 * Filter trees, search words, counts and distance orders are kept in the AppData singleton, keyed
 * by currentLanguage when it is set and in global fields otherwise, so they outlive this activity.
 * Typing in the popup's search field goes through a debounced background task whose ResultMessage
 * runs applyFilters again, and distance labels are shared with PoiGridAdapter2 through
 * distanceTexts.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.FilterWrapper;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.couch.UserCacheDb;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.components.DistancePoiNotificationView;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.ActionLog;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.contact.Contact;

import app.poi.PoiItem;
import app.hotels.filter.FilterItem;
import app.hotels.filter.HotelFilterPopup;
import app.hotels.filter.FilterPopupMenu;
import app.settings.AppPreferences;
import app.callbacks.PanelStateListener;
import app.callbacks.MapShowListener;
import app.callbacks.IconProvider;
import app.tasks2.ResultMessage;
import app.tasks2.StartTime;
import app.tasks2.TaskClosePopup;
import app.tasks2.TaskHandleQuickClickOnSearchWord;
import app.state.AppState;
import app.location.LocationTracker;
import app.ui.support.DistanceChangeListener;
import app.ui.adapter.PoiGridAdapter2;
import events.EventSubscriber;
import logging.Logger2;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class HotelInfoPOIStaticGridActivity extends AGActionBarActivity implements
		ViewTextCallback, PanelStateListener, MapShowListener, IconProvider {

	/**
	 * Rows bound to poiAdapter; applyFilters and the sorting methods always rebuild it with a
	 * spacer row first. In favorites mode onStart makes it the very same list object as allPois,
	 * so clearing it would also empty allPois.
	 */
	public ArrayList displayItems = new ArrayList<>();

	/**
	 * POI id to distance label such as "2km 345m", written by storeDistanceText and passed to
	 * PoiGridAdapter2 both at construction and on distance changes.
	 */
	public HashMap distanceTexts = new HashMap<>();

	/**
	 * Shared across instances; used in onCreate to draw the characters of randomToken.
	 */
	public static SecureRandom random = new SecureRandom();
	/**
	 * Per-instance token that updateDistances stores in AppData next to the cached distance order;
	 * applyFilters recomputes distances when the stored token differs, i.e. when the cache was
	 * written by another instance.
	 */
	public String randomToken;

	public String activityTitle = null;
	public RecyclerView poiRecyclerView;
	public PoiGridAdapter2 poiAdapter;
	/**
	 * Ids to show: from the poiList extra, from the favorites, or filled in onStart from the
	 * node's own POI ids; while it is null, onStart creates no adapter.
	 */
	public ArrayList<String> poiIdList;
	public GridLayoutManager gridLayoutManager;
	/**
	 * First visible position saved in onStop and scrolled to again after applyFilters in onStart.
	 */
	public int scrollPosition;
	public int columnCount;
	public Node node;
	public boolean circleLayout = false;
	public boolean galleryLayout = false;
	public int gradientColor = 0xFF616261;
	public int fontColor = Color.WHITE;
	public int backgroundColor = 0xFFE0E0E0;
	public boolean startedBySearch = false;
	public String gridDisplayMode;

	/**
	 * Search text restored from the node's FilterWrapper in gallery layout and put into the search
	 * field in onCreate.
	 */
	public String searchText;

	/**
	 * Ids of allPois, rebuilt in onStart; getFilterItems reads it, so it must be filled before any
	 * filter method runs.
	 */
	public ArrayList poiIds;
	public ArrayList filteredPois;
	public List<PoiItem> allPois;

	/**
	 * Re-entrancy guard for applyFilters, searchPois and clearSearch; released at the end of
	 * applyFilters and when a TaskRefreshStaticFilteredPOIs result arrives.
	 */
	public boolean searchInProgress = false;

	public CardView showOnMapButton;
	public HotelFilterPopup filterPopup;

	public boolean favoritesMode = false;

	/**
	 * Unit suffixes appended by storeDistanceText, read once for the current locale when the
	 * activity is constructed.
	 */
	public String kmUnit = ResourceProvider.getStringForCurrentLocale(R.string.distance_km);
	public String meterUnit = ResourceProvider.getStringForCurrentLocale(R.string.distance_m);
	/**
	 * Single buffer reused by storeDistanceText for every label; it is emptied at the start of
	 * each call.
	 */
	public StringBuilder distanceBuilder = new StringBuilder();
	/**
	 * Selection flags of a submenu's children captured when it opens, in the same order as
	 * popupMenu.items.
	 */
	public ArrayList expandedStates;
	/**
	 * Its millis holds the time of the last search edit, or 0 when no search task is pending;
	 * created in onCreate and reset to 0 by showFilterPopup and after each task result.
	 */
	public StartTime searchDebouncer;
	public DistancePoiNotificationView distanceNotificationView;
	/**
	 * Set by clearFilter so the search task started by emptying the search field does not run
	 * applyFilters a second time.
	 */
	public boolean skipNextSearch;

	/**
	 * Builds one price-level FilterItem: parent becomes its key and level its nodeId suffix, e.g.
	 * level 3 gives nodeId "coin_3". tags may be null when the price index has no entry for that
	 * level.
	 */
	public final FilterItem createPriceFilter(String parent, int level, List<String> tags) {
		FilterItem priceFilter = new FilterItem();
		priceFilter.key = parent;
		priceFilter.nodeId = "coin_" + level;
		priceFilter.priority = 100;
		priceFilter.size = 200;
		priceFilter.tags = tags;
		return priceFilter;
	}

	/**
	 * Appends one FilterItem per child tag of mainFilterTag to the stored filter list (the
	 * currentLanguage FilterWrapper, or the global map filter when currentLanguage is null) and
	 * returns that list. Child tags without a dictionary node id, or whose node is not found, are
	 * skipped, and nothing is added while AppData has no destination. Grandchild tags become the
	 * item's children, which the popup opens as a submenu.
	 */
	public final List<FilterItem> buildFilterTree(PoiTagIndex mainFilterTag, String currentLanguage) {
		if (!mainFilterTag.getChildTags().isEmpty()) {
			for (String childTagKey : mainFilterTag.getChildTags().keySet()) {
				PoiTagIndex childTag = mainFilterTag.getChildTags().get(childTagKey);
				if (childTag.getDictionaryNodeId() == null)
					continue;
				Node dicNode = AppData.getInstance().getNodeById(childTag.getDictionaryNodeId());
				if (AppData.getInstance().getDestination() != null && dicNode != null) {
					FilterItem childFilter = new FilterItem();
					childFilter.nodeId = childTag.getDictionaryNodeId();
					// Price-category tags are marked hidden; applyFilters and the popup then treat
					// them like items with price parents.
					childFilter.hidden = childTag.isPriceCategory();
					// A price index gives the item five parents for levels 1 to 5, each holding
					// that level's POI ids; applyFilters reads them by position, so the first
					// parent is level "1".
					if (childTag.getPriceCategoryIndex() != null) {
						childFilter.parents = new ArrayList<>();
						for (int i = 1; i < 6; i++) {
							childFilter.parents.add(this.createPriceFilter(childTagKey, i,
									(childTag.getPriceCategoryIndex() != null && childTag.getPriceCategoryIndex().get(i) != null ?
											new ArrayList<>((Collection) childTag.getPriceCategoryIndex().get(i)) : null)));
						}
					}
					childFilter.label = dicNode.getName();
					childFilter.key = childTagKey;
					// tags are the POI ids this filter selects when it is chosen without any price
					// level.
					childFilter.tags = new ArrayList<>(childTag.getPoiIds());
					for (String grandChildKey : childTag.getChildTags().keySet()) {
						PoiTagIndex grandChildTag = childTag.getChildTags().get(grandChildKey);
						// Grandchildren whose dictionary node is not found are left out; unlike
						// the child level, no separate null check on the id is made.
						Node grandChildNode = AppData.getInstance().getNodeById(grandChildTag.getDictionaryNodeId());
						if (grandChildNode == null)
							continue;
						FilterItem grandChildFilter = new FilterItem();
						grandChildFilter.nodeId = grandChildTag.getDictionaryNodeId();
						grandChildFilter.label = grandChildNode.getName();
						grandChildFilter.key = grandChildKey;
						grandChildFilter.tags = new ArrayList<>(grandChildTag.getPoiIds());
						((ArrayList) childFilter.getChildren()).add(grandChildFilter);
					}
					(!(currentLanguage == null) ? AppData.getInstance().getMapOfNodeFilters()
							.get(currentLanguage).getListOfItems() : AppData.getInstance().getMapFilter()).add(childFilter);
				}
			}
		}
		// Returns the same list the items were appended to, so callers see every item added so
		// far, not only this call's.
		return !(currentLanguage == null) ? AppData.getInstance().getMapOfNodeFilters()
				.get(currentLanguage).getListOfItems() : AppData.getInstance().getMapFilter();
	}

	/**
	 * Returns the stored filter list, building it on first use when the list is empty, poiIds is
	 * non-empty and filterable is set. With a currentLanguage the list lives in that key's
	 * FilterWrapper, created here if missing; otherwise in AppData's map filter. Because the built
	 * list is stored, the selection flags the popup sets on its items persist across calls and
	 * visits.
	 */
	public final List<FilterItem> getFilterItems() {
		if (this.currentLanguage != null && !this.currentLanguage.isEmpty()) {
			if (AppData.getInstance().getMapOfNodeFilters() == null) {
				AppData.getInstance().setMapOfNodeFilters(new HashMap<>());
			}
			if (AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage) == null) {
				AppData.getInstance().getMapOfNodeFilters()
						.put(this.currentLanguage, new FilterWrapper());
			}
			if (AppData.getInstance().getMapOfNodeFilters()
					.get(this.currentLanguage).getListOfItems() == null) {
				AppData.getInstance().getMapOfNodeFilters()
						.get(this.currentLanguage).setListOfItems(new ArrayList<>());
			}
			// Builds only while the list is empty; a filled list is returned as is, so it is never
			// rebuilt for the same key.
			if (AppData.getInstance().getMapOfNodeFilters()
					.get(this.currentLanguage).getListOfItems().isEmpty()
					&& !this.poiIds.isEmpty() && filterable) {
				try {
					// Narrows the object returned by clone() to this screen's POIs, so
					// filterByPoiIds and reduceTreeLevels are not applied to the cached index
					// itself.
					PoiTagIndex rootTag = (PoiTagIndex) AppData.getInstance().getFilterPoiCache().clone();
					Set<String> poiIdSet = new HashSet(this.poiIds);
					rootTag.filterByPoiIds(poiIdSet);
					// When the node's own tag is a price category, its price item is added first,
					// before buildFilterTree appends the other items.
					if (this.node != null) {
						PoiTagIndex childTag = rootTag.getChildTagRecursive(this.node.getKey());
						if (childTag != null && childTag.isPriceCategory()) {
							this.addPriceCategoryFilter(childTag);
						}
					}
					// Tree levels are reduced before building, so buildFilterTree's two levels
					// (items and children) are taken from the reduced tree.
					rootTag.reduceTreeLevels();
					this.buildFilterTree(rootTag, this.currentLanguage);
				} catch (CloneNotSupportedException clone) {
					clone.printStackTrace();
				}
			}
			return ((FilterWrapper) AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage)).getListOfItems();
		}
		// Without currentLanguage the global list is created if null and built only while it is
		// empty; the price-category item is never added on this path.
		if ((AppData.getInstance().getMapFilter() == null || AppData.getInstance().getMapFilter().isEmpty())) {
			if (AppData.getInstance().getMapFilter() == null) {
				AppData.getInstance().setMapFilter(new ArrayList<>());
			}
			if (!this.poiIds.isEmpty() && filterable) {
				try {
					PoiTagIndex rootTag = (PoiTagIndex) AppData.getInstance().getFilterPoiCache().clone();
					Set<String> poiIdSet = new HashSet(this.poiIds);
					rootTag.filterByPoiIds(poiIdSet);
					rootTag.reduceTreeLevels();
					this.buildFilterTree(rootTag, null);
				} catch (CloneNotSupportedException clone) {
					clone.printStackTrace();
				}
			}
		}
		return AppData.getInstance().getMapFilter();
	}

	/**
	 * Returns the stored search word for the current scope, first creating the FilterWrapper and
	 * turning a null word into "", so callers never receive null.
	 */
	public final String getSearchWord3() {
		if (this.currentLanguage != null && !this.currentLanguage.isEmpty()) {
			if (AppData.getInstance().getMapOfNodeFilters() == null) {
				AppData.getInstance().setMapOfNodeFilters(new HashMap<>());
			}
			if (AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage) == null) {
				AppData.getInstance().getMapOfNodeFilters()
						.put(this.currentLanguage, new FilterWrapper());
			}
			if (AppData.getInstance().getMapOfNodeFilters()
					.get(this.currentLanguage).getSearchWord() == null) {
				AppData.getInstance().getMapOfNodeFilters()
						.get(this.currentLanguage).setSearchWord("");
			}
			return ((FilterWrapper) AppData.getInstance().getMapOfNodeFilters()
					.get(this.currentLanguage)).getSearchWord();
		}
		if (AppData.getInstance().getMapSearchWordFilter() == null) {
			AppData.getInstance().setMapSearchWordFilter("");
		}
		return AppData.getInstance().getMapSearchWordFilter();
	}

	/**
	 * Recomputes filteredPois from the selected filters and the search word, then rebuilds
	 * displayItems. Selected items and children add POI ids to selectionSet; selected price levels
	 * go into levelSelection, with each level's ids in mapLevelIds. A POI passes when it is in
	 * selectionSet (or in allPois if nothing is selected), lies in at least one selected level
	 * when any level is chosen, and its title, or its city followed by street, contains the search
	 * word ignoring case. isHit records that a filter or search is active.
	 */
	public final void applyFilters() {
		Set<String> selectionSet = new HashSet();
		String searchWord = "";
		// Returns at once while a run is in progress; the flag is released near the end of this
		// method.
		if (searchInProgress) return;
		searchInProgress = true;
		if (this.currentLanguage != null && !this.currentLanguage.isEmpty()) {
			if (AppData.getInstance().getMapOfNodeFilters() != null && ((FilterWrapper) AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage)) != null &&
					((FilterWrapper) AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage)).getSearchWord() != null) {
				searchWord = ((FilterWrapper) AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage)).getSearchWord();
			}
		} else if (AppData.getInstance().getMapSearchWordFilter() != null) {
			searchWord = AppData.getInstance().getMapSearchWordFilter();
		}

		boolean isHit = false;
		ArrayList<String> levelSelection = new ArrayList();
		Map<String, Set<String>> mapLevelIds = new HashMap();

		// getFilterItems may build and store the filter tree on this first access.
		for (FilterItem filterItem : this.getFilterItems()) {
			if (this.currentLanguage != null) {
				// Regular selected item; the price-category item, recognised by its key, is
				// handled in the block below.
				if (filterItem.selected && !filterItem.key.equals(this.currentLanguage + "_pricecategory")) {
					Set<String> selectedSet = null;
					// For an item with price parents, the union of its selected parents' tags
					// replaces its own tags; with no parent selected, selectedSet stays null and
					// the item's full tags are used. Example: parents 2 and 4 selected keep only
					// the ids of levels 2 and 4.
					if (filterItem.hidden || filterItem.parents != null && filterItem.parents.size() > 0) {
						int level = 1;
						for (FilterItem parent : filterItem.parents) {
							if (parent.selected) {
								if (selectedSet == null) {
									selectedSet = new HashSet();
								}

								if (parent.tags != null) {
									selectedSet.addAll(parent.tags);
								}
							}

							// Every parent's tags join mapLevelIds whether or not that parent is
							// selected, so level "2" collects the level-2 ids of all price items.
							if (parent.tags != null) {
								if (mapLevelIds.get(String.valueOf(level)) == null) {
									mapLevelIds.put(String.valueOf(level), new HashSet(parent.tags));
								} else {
									((Set) mapLevelIds.get(String.valueOf(level))).addAll(parent.tags);
								}
							}
							level++;
						}
					}

					if (selectedSet == null) {
						selectionSet.addAll(filterItem.tags);
					} else {
						selectionSet.addAll(selectedSet);
					}
					isHit = true;
				}

				// The price-category item turns its selected parents into level names ("1" to "5")
				// in levelSelection and merges their ids into mapLevelIds.
				if (filterItem.key.equals(this.currentLanguage + "_pricecategory")) {
					int level = 1;
					for (FilterItem parent : filterItem.parents) {
						if (parent.selected) {
							levelSelection.add(String.valueOf(level));
							if (parent.tags != null) {
								if (mapLevelIds.get(String.valueOf(level)) == null) {
									mapLevelIds.put(String.valueOf(level), new HashSet(parent.tags));
								} else {
									((Set) mapLevelIds.get(String.valueOf(level))).addAll(parent.tags);
								}
							}
						}
						level++;
					}
				}
			}

			// Selected children add their tags on both scopes, with or without currentLanguage.
			for (FilterItem item : (ArrayList<FilterItem>) filterItem.getChildren()) {
				if (item.selected) {
					selectionSet.addAll(item.tags);
					isHit = true;
				}
			}
		}

		if (this.filteredPois == null) {
			this.filteredPois = new ArrayList();
		}

		// filteredPois is emptied and refilled on every run; populateResults and the sorted branch
		// read it afterwards.
		this.filteredPois.clear();
		StringBuilder sb = new StringBuilder();
		// Some filter is selected: only the collected ids are candidates.
		if (selectionSet.size() > 0) {
			int hitCount = 0;
			for (String hitKey : selectionSet) {
				// With price levels chosen, an id must be in at least one selected level's set,
				// e.g. levelSelection ["1","3"] keeps ids found in level 1 or level 3 and skips
				// the rest.
				if (levelSelection.size() > 0) {
					boolean isSelected = false;
					for (String level : levelSelection) {
						if (mapLevelIds.get(level) != null && ((Set) mapLevelIds.get(level)).contains(hitKey)) {
							isSelected = true;
							break;
						}
					}

					if (!isSelected) {
						continue;
					}
				}

				PoiItem item = AppData.getInstance().getAGPoiById(hitKey);
				if (item != null) {
					// An empty search word accepts every candidate; otherwise the title,
					// lowercased with the configuration locale, must contain the lowercased word.
					if (searchWord.isEmpty() || item.getTitle() != null && item.getTitle()
							.toLowerCase(this.getResources().getConfiguration().locale).contains(searchWord.toLowerCase())) {
						this.filteredPois.add(item);
					} else {
						// No title match: city and street are joined without a separator and
						// searched, e.g. city "A" and street "B" are searched as "AB"; a missing
						// part, a blank result or one containing "null" skips the POI.
						if (item.getContact() == null) {
							continue;
						}
						Contact poiContact = item.getContact();
						if (poiContact.getCity() == null || poiContact.getStreet() == null) {
							continue;
						}
						try {
							sb.delete(0, sb.length());
							sb.append(poiContact.getCity());
							sb.append(poiContact.getStreet());
							if (sb.toString().trim().isEmpty() || sb.toString().trim().contains("null")
									|| !sb.toString().toLowerCase(this.getResources().getConfiguration().locale)
									.contains(searchWord.toLowerCase())) {
								continue;
							}
							this.filteredPois.add(item);
						} catch (Exception e) {
							continue;
						}
					}
					// hitCount counts only POIs actually added to filteredPois, since every
					// rejected path continues before this line.
					++hitCount;
				}
			}

			// The popup's count shows the number of matches of this run.
			if (this.filterPopup != null && this.filterPopup.countView != null) {
				this.filterPopup.countView.setText(String.valueOf(hitCount));
			}
		} else {
			// No filter is selected: candidates are all of allPois.
			int hitCount;
			// Nothing active: filteredPois stays empty and the count is the full POI number; the
			// display code then lists every POI.
			if (searchWord.isEmpty() && levelSelection.size() <= 0) {
				hitCount = this.allPois.size();
			} else {
				hitCount = 0;
				// Search word or price levels only: each POI must pass the level test and then the
				// title or city-plus-street test.
				for (PoiItem current : this.allPois) {
					boolean isSelected = false;
					if (levelSelection.size() > 0) {
						for (String level : levelSelection) {
							if (mapLevelIds.get(level) != null && ((Set) mapLevelIds.get(level)).contains(current.getId())) {
								isSelected = true;
								break;
							}
						}

						if (!isSelected) {
							continue;
						}
					}

					if (current.getTitle() != null && current.getTitle().toLowerCase(this.getResources().getConfiguration().locale).contains(searchWord.toLowerCase())) {
						this.filteredPois.add(current);
					} else if (current.getContact() != null) {
						Contact contact = current.getContact();
						if (contact.getCity() == null || contact.getStreet() == null) {
							continue;
						}
						try {
							sb.delete(0, sb.length());
							sb.append(contact.getCity());
							sb.append(contact.getStreet());
							if (sb.toString().trim().isEmpty() || sb.toString().trim().contains("null")
									|| !sb.toString().toLowerCase(this.getResources().getConfiguration().locale)
									.contains(searchWord.toLowerCase())) {
								continue;
							}
							this.filteredPois.add(current);
						} catch (Exception e) {
							continue;
						}
					} else if (!isSelected) {
						continue;
					}

					++hitCount;
				}

				// A search or a price level counts as an active filter even when nothing matched.
				isHit = true;
			}

			if (this.filterPopup != null && this.filterPopup.countView != null) {
				this.filterPopup.countView.setText(String.valueOf(hitCount));
			}
		}

		// Index 1, the no-results text, is the only entry used below and in populateResults.
		String[] headerTexts = new String[]{this.getResources().getString(R.string.search_results), this.getResources().getString(R.string.search_no_results), this.getResources().getString(R.string.out_of_search_results)};

		// displayItems is rebuilt from scratch, starting with the spacer row, and the adapter is
		// told before rows are inserted.
		this.displayItems.clear();
		this.displayItems.add(this.createSpacerPoi());
		if (this.poiAdapter != null) {
			this.poiAdapter.notifyDataSetChanged();
		}
		// Cached order from updateDistances: distance key mapped to an index into allPois, read
		// from the same scope as the filters.
		Map<Integer, Integer> sortedDistanceMap = null;
		if (this.currentLanguage != null && !this.currentLanguage.isEmpty()) {
			if (AppData.getInstance().getMapOfNodeFilters() != null && AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage) != null) {
				sortedDistanceMap = ((FilterWrapper) AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage)).getSortedDistanceMap();
			}
		} else {
			sortedDistanceMap = AppData.getInstance().getSortedDistanceMap();
		}

		LatLng oldDistanceLocation = AppData.getInstance().getLastUserLocation();
		LatLng currentLoc = AppData.getInstance().getDistanceLocation();
		String oldToken = AppData.getInstance().getRandomToken();
		if (currentLoc != null) {
			// Recomputes the order when there is none, when no previous location is stored, when
			// another instance wrote the cache (token mismatch), or when the haversine distance to
			// the stored location exceeds 100, e.g. 150 recomputes while 80 reuses the cache.
			if (sortedDistanceMap == null || oldDistanceLocation == null || oldToken == null || !oldToken.equals(this.randomToken) || (int) HotelCacheUtil.haversineDistance(oldDistanceLocation.getLat(), oldDistanceLocation.getLng(), currentLoc.getLat(), currentLoc.getLng()) > 100) {
				this.distanceTexts.clear();
				this.updateDistances(currentLoc);
			}

			// Read again because updateDistances may have replaced the stored map.
			sortedDistanceMap = null;
			if (this.currentLanguage != null && !this.currentLanguage.isEmpty()) {
				if (AppData.getInstance().getMapOfNodeFilters() != null && AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage) != null) {
					sortedDistanceMap = ((FilterWrapper) AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage)).getSortedDistanceMap();
				}
			} else {
				sortedDistanceMap = AppData.getInstance().getSortedDistanceMap();
			}

			// No cached order: rows are added in allPois order instead.
			if (sortedDistanceMap == null) {
				this.populateResults(isHit, headerTexts);
			} else {
				ArrayList<PoiItem> sortedPoiListInside = new ArrayList();
				ArrayList<PoiItem> sortedPoiListOutside = new ArrayList();

				// TreeMap iteration gives allPois indexes by ascending distance; each POI is
				// wrapped in a new PoiItem and sorted inside or outside by whether the original
				// item is in filteredPois. Failures are logged and the POI is skipped.
				for (Map.Entry<Integer, Integer> kv : sortedDistanceMap.entrySet()) {
					Integer indexx = kv.getValue();

					try {
						PoiItem child = new PoiItem(allPois.get(indexx.intValue()));
						if (this.filteredPois.contains(allPois.get(indexx))) {
							sortedPoiListInside.add(child);
						} else {
							sortedPoiListOutside.add(child);
						}
					} catch (Exception e) {
						Logger2.error("HotelInfoPOIStaticGridActivity", "Exception!!!", e);
					}
				}

				// Matches come first; with none, an active filter gets the no-results header
				// instead.
				if (!this.filteredPois.isEmpty()) {
					for (PoiItem inner : sortedPoiListInside) {
						this.displayItems.add(inner);
						if (this.poiAdapter != null) {
							this.poiAdapter.notifyItemInserted(this.displayItems.size() - 1);
						}
					}
				} else if (isHit) {
					PoiItem header = this.createHeaderPoi(headerTexts[1]);
					this.displayItems.add(header);
					if (this.poiAdapter != null) {
						this.poiAdapter.notifyItemInserted(this.displayItems.size() - 1);
					}
				}

				// Only when no filter is active are the non-matching POIs added, so the plain view
				// lists every POI by distance.
				if (!isHit) {
					for (PoiItem inner : sortedPoiListOutside) {
						this.displayItems.add(inner);
						if (this.poiAdapter != null) {
							this.poiAdapter.notifyItemInserted(this.displayItems.size() - 1);
						}
					}
				}

				// With a subdestination, sortBySubdestination rebuilds the list; otherwise
				// web-type rows move after the others, each group keeping its distance order.
				if (AppData.getInstance().getCurrentSubdestinationId() != null) {
					this.sortBySubdestination();
				} else {
					ArrayList<PoiItem> sortNoWeb = new ArrayList();
					ArrayList<PoiItem> sortWeb = new ArrayList();

					for (PoiItem inner : (ArrayList<PoiItem>) this.displayItems) {
						if (inner.getViewType().equals(PoiViewType.web)) {
							sortWeb.add(inner);
						} else {
							sortNoWeb.add(inner);
						}
					}

					this.displayItems.clear();
					this.displayItems.add(this.createSpacerPoi());
					this.displayItems.addAll(sortNoWeb);
					this.displayItems.addAll(sortWeb);
				}

				// Second pass: rows of category 5 move to the end behind an empty header row; with
				// none, no header is added.
				ArrayList<PoiItem> sortNoWeb = new ArrayList();
				ArrayList<PoiItem> sortWeb = new ArrayList();

				for (PoiItem inner : (ArrayList<PoiItem>) this.displayItems) {
					if (inner.getCategory() == 5) {
						sortWeb.add(inner);
					} else {
						sortNoWeb.add(inner);
					}
				}

				this.displayItems.clear();
				this.displayItems.add(this.createSpacerPoi());
				this.displayItems.addAll(sortNoWeb);

				if (!sortWeb.isEmpty()) {
					this.displayItems.add(this.createHeaderPoi(""));
					this.displayItems.addAll(sortWeb);
				}
			}
		} else {
			this.populateResults(isHit, headerTexts);
		}

		// Released before the UI updates below, so a task result or search may start a new run
		// from here on.
		this.searchInProgress = false;
		// The popup's clear button and count are visible only while a filter or search is active.
		if (this.filterPopup != null && this.filterPopup.clearButton != null) {
			if (isHit) {
				this.filterPopup.clearButton.setVisibility(View.VISIBLE);
			} else {
				this.filterPopup.clearButton.setVisibility(View.GONE);
			}
		}

		if (this.filterPopup != null && this.filterPopup.countView != null) {
			if (isHit) {
				this.filterPopup.countView.setVisibility(View.VISIBLE);
			} else {
				this.filterPopup.countView.setVisibility(View.INVISIBLE);
			}
		}

		// Stays true only if no display row has a location; decides the map button below.
		boolean anyHit = true;
		// In gallery layout the node's more-info link is appended as a final row with defaultType
		// 6, which the span lookup gives the full width.
		if (this.galleryLayout && this.poiIdList != null && this.node != null && this.node.getMoreInfoLink() != null && this.node.getMoreInfoLinkTitle() != null) {
			String title = this.node.getMoreInfoLinkTitle();
			Poi moreInfoPoi = new Poi();
			moreInfoPoi.setTitle(title);
			LatLng latLng = new LatLng(1.0D, 1.0D);
			moreInfoPoi.setLocation(latLng);
			PoiItem moreInfoItem = new PoiItem(moreInfoPoi);
			moreInfoItem.defaultType = 6;
			this.displayItems.add(moreInfoItem);
			if (this.poiAdapter != null) {
				this.poiAdapter.notifyItemInserted(this.displayItems.size() - 1);
			}
		}

		CardView poiRef = this.showOnMapButton;
		Iterator poiIterator = this.displayItems.iterator();

		while (poiIterator.hasNext()) {
			PoiItem item = (PoiItem) poiIterator.next();
			if (item.latLng != null) {
				anyHit = false;
				break;
			}
		}

		// The map button is hidden when no row in displayItems has a non-null latLng.
		poiRef.setVisibility(anyHit ? View.GONE : View.VISIBLE);
		// Button visibility has just changed, so the weights of the bottom bar are recomputed.
		this.updateMapButtonLayout();
	}

	/**
	 * Creates a new HotelFilterPopup anchored at view, fills it from getFilterItems, restores the
	 * stored search word and count, and wires selection, search and dismiss listeners. Each call
	 * replaces filterPopup, and the listeners reach the popup through that field.
	 */
	public final void showFilterPopup(View view) {
		int tabletMode = this.getResources().getInteger(R.integer.tablet);
		String set;
		if (this.galleryLayout) {
			// The two constructor calls differ only in the last argument, which is galleryLayout.
			this.filterPopup = new HotelFilterPopup(this, tabletMode, this.getFilterItems().size(), AppData.getInstance().getFilterViewPresentation(), true);
		} else {
			this.filterPopup = new HotelFilterPopup(this, tabletMode, this.getFilterItems().size(), AppData.getInstance().getFilterViewPresentation(), false);
		}

		boolean anyHit = true;
		boolean anyHit2 = false;

		// Non-price items go to the item grid, and selected ones with price parents also to
		// putItem; the price-category item, recognised by its key, goes to putItem only.
		for (FilterItem filterItem : this.getFilterItems()) {
			if (!filterItem.key.equals(this.currentLanguage + "_pricecategory")) {
				this.filterPopup.addItem(filterItem);
				if (filterItem.selected) {
					if (filterItem.parents != null && filterItem.parents.size() > 0) {
						this.filterPopup.putItem(filterItem);
					}
				}
			} else {
				this.filterPopup.putItem(filterItem);
			}

			// For items with children only the children's selection counts toward anyHit2;
			// childless items count their own flag.
			if (((ArrayList) filterItem.getChildren()).size() > 0) {
				for (FilterItem filterItem2 : (ArrayList<FilterItem>) filterItem.getChildren()) {
					if (filterItem2.selected) {
						anyHit2 = true;
					}
				}
				continue;
			}

			if (filterItem.selected) {
				anyHit2 = true;
			}
		}

		this.filterPopup.searchField.setText(this.getSearchWord3());
		// A non-empty search word alone makes anyHit true; otherwise it depends on a selected
		// filter.
		if (this.getSearchWord3().isEmpty()) {
			anyHit = anyHit2;
		}

		// The stored count is shown only when something is active and a count was saved on the
		// last dismiss.
		this.filterPopup.countView.setVisibility(View.INVISIBLE);
		set = null;
		if (this.currentLanguage == null || this.currentLanguage.isEmpty()) {
			set = AppData.getInstance().getMapPOIFiltered();
		} else if (AppData.getInstance().getMapOfNodeFilters() != null && AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage) != null) {
			set = ((FilterWrapper) AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage)).getNbrPOIFiltered();
		}

		if (anyHit && set != null) {
			this.filterPopup.countView.setVisibility(View.VISIBLE);
			this.filterPopup.countView.setText(set);
		}

		this.filterPopup.listener = new HotelFilterPopup.FilterListener() {
			@Override
			public final void onItemSelected(final FilterItem selectedItem, Rect rect) {
				HotelInfoPOIStaticGridActivity.this.filterPopup.titleView.setText(selectedItem.label);
				// An item with children opens a FilterPopupMenu listing them; a childless item is
				// toggled directly.
				if (((ArrayList) selectedItem.getChildren()).size() > 0) {
					int screenSize = HotelInfoPOIStaticGridActivity.this.getResources().getInteger(R.integer.tablet);
					FilterPopupMenu popupMenu = new FilterPopupMenu(HotelInfoPOIStaticGridActivity.this, selectedItem.label, screenSize);
					if (HotelInfoPOIStaticGridActivity.this.expandedStates != null) {
						HotelInfoPOIStaticGridActivity.this.expandedStates.clear();
					} else {
						HotelInfoPOIStaticGridActivity.this.expandedStates = new ArrayList();
					}

					// The menu's clear button is shown only when at least one child is already
					// selected.
					popupMenu.clearButton.setVisibility(View.GONE);

					for (FilterItem item : (ArrayList<FilterItem>) selectedItem.getChildren()) {
						// Rows are 50 dp tall in pixels, e.g. density 2.0 gives 100.
						item.size = (int) (popupMenu.density * 50.0F);
						item.color = 0;
						popupMenu.items.add(item);
						HotelInfoPOIStaticGridActivity.this.expandedStates.add(Boolean.valueOf(item.selected));
						if (item.selected) {
							popupMenu.clearButton.setVisibility(View.VISIBLE);
						}
					}

					popupMenu.listener = new ItemToggleListener(selectedItem, popupMenu);
					popupMenu.selectAllButton.setOnClickListener(new ToggleAllFiltersListener(selectedItem, popupMenu));
					popupMenu.okButton.setOnClickListener(new FilterPopupCloseListener(popupMenu));
					popupMenu.clearButton.setOnClickListener(new ClearAllFiltersListener(selectedItem, popupMenu));
					int orientation = HotelInfoPOIStaticGridActivity.this.getResources().getConfiguration().orientation;
					popupMenu.showAtAnchor(view, rect);
					// PoiGridDismissListener receives the parent item when the submenu is
					// dismissed.
					popupMenu.popup.setOnDismissListener(new PoiGridDismissListener(HotelInfoPOIStaticGridActivity.this, selectedItem));
				} else {
					// Items with price parents, and hidden ones, are also added to or removed from
					// the popup's filterMap and filterKeys by key.
					if (selectedItem.selected) {
						selectedItem.selected = false;
						if (selectedItem.hidden || selectedItem.parents != null && selectedItem.parents.size() > 0) {
							HotelInfoPOIStaticGridActivity.this.filterPopup.filterMap.remove(selectedItem.key);
							HotelInfoPOIStaticGridActivity.this.filterPopup.filterKeys.remove(selectedItem.key);
						}
					} else {
						selectedItem.selected = true;
						if (selectedItem.hidden || selectedItem.parents != null && selectedItem.parents.size() > 0) {
							HotelInfoPOIStaticGridActivity.this.filterPopup.putItem(selectedItem);
						}
					}

					// Adapters are set again after notifying so the grids redraw the new selection
					// state.
					HotelInfoPOIStaticGridActivity.this.filterPopup.itemAdapter.notifyDataSetChanged();
					HotelInfoPOIStaticGridActivity.this.filterPopup.itemsGrid.setAdapter(HotelInfoPOIStaticGridActivity.this.filterPopup.itemAdapter);
					if (selectedItem.hidden || selectedItem.parents != null && selectedItem.parents.size() > 0) {
						HotelInfoPOIStaticGridActivity.this.filterPopup.priceAdapter.notifyDataSetChanged();
						HotelInfoPOIStaticGridActivity.this.filterPopup.priceGrid.setAdapter(HotelInfoPOIStaticGridActivity.this.filterPopup.priceAdapter);
					}

					// Each toggle re-runs the filter at once, which also updates the count.
					HotelInfoPOIStaticGridActivity.this.applyFilters();
				}
			}

			@Override
			public final void onFilterChanged() {
				HotelInfoPOIStaticGridActivity.this.applyFilters();
			}
		};
		// 0 means no search task is pending, so the first edit in this popup starts one.
		this.searchDebouncer.millis = 0L;
		this.filterPopup.searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit stamps millis; only the edit that finds 0 starts
				// TaskHandleQuickClickOnSearchWord. Later edits just move the timestamp until
				// onAsyncTaskResult resets it to 0, so at most one such task is started at a time.
				long nowMillis = (new Date()).getTime();
				long lastMillis = HotelInfoPOIStaticGridActivity.this.searchDebouncer.millis;
				HotelInfoPOIStaticGridActivity.this.searchDebouncer.millis = nowMillis;
				if (lastMillis == 0L) {
					(new TaskHandleQuickClickOnSearchWord(HotelInfoPOIStaticGridActivity.this.searchDebouncer, HotelInfoPOIStaticGridActivity.this.currentLanguage, HotelInfoPOIStaticGridActivity.this.filterPopup.searchField.getText())).execute();
				}
			}
		});
		this.filterPopup.showAtAnchor(view, tabletMode);
		// On dismiss the trimmed search text and the shown count are stored for the current scope,
		// which the next showFilterPopup restores, and the filter icon in progressDialog is set
		// from isExpanded.
		this.filterPopup.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (HotelInfoPOIStaticGridActivity.this.currentLanguage != null && !HotelInfoPOIStaticGridActivity.this.currentLanguage.isEmpty()) {
					if (AppData.getInstance().getMapOfNodeFilters() == null) {
						AppData.getInstance().setMapOfNodeFilters(new HashMap<>());
					}

					if (AppData.getInstance().getMapOfNodeFilters().get(HotelInfoPOIStaticGridActivity.this.currentLanguage) == null) {
						AppData.getInstance().getMapOfNodeFilters().put(HotelInfoPOIStaticGridActivity.this.currentLanguage, new FilterWrapper());
					}
					FilterWrapper filterWrapper = AppData.getInstance().getMapOfNodeFilters().get(HotelInfoPOIStaticGridActivity.this.currentLanguage);

					if (filterWrapper != null) {
						filterWrapper.setSearchWord(HotelInfoPOIStaticGridActivity.this.filterPopup.searchField.getText().toString().trim());
						filterWrapper.setNbrPOIFiltered(HotelInfoPOIStaticGridActivity.this.filterPopup.countView.getText().toString().trim());
					}

				} else {
					AppData.getInstance().setMapSearchWordFilter(HotelInfoPOIStaticGridActivity.this.filterPopup.searchField.getText().toString().trim());
					AppData.getInstance().setMapPOIFiltered(HotelInfoPOIStaticGridActivity.this.filterPopup.countView.getText().toString().trim());
				}
				if (HotelInfoPOIStaticGridActivity.this.progressDialog != null) {
					HotelInfoPOIStaticGridActivity.this.progressDialog.setItemIcon(1, HotelInfoPOIStaticGridActivity.this.isExpanded() ? R.drawable.filter_128_gold_complete : R.drawable.filter_128_gold_empty);
					HotelInfoPOIStaticGridActivity.this.progressDialog.adapter.notifyDataSetChanged();
					HotelInfoPOIStaticGridActivity.this.progressDialog.gridView.setAdapter(HotelInfoPOIStaticGridActivity.this.progressDialog.adapter);
				}

			}
		});
		// The clear button follows anyHit computed above.
		if (this.filterPopup.clearButton != null) {
			if (anyHit) {
				this.filterPopup.clearButton.setVisibility(View.VISIBLE);
			} else {
				this.filterPopup.clearButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rebuilds displayItems as spacer, then non-web rows of the current subdestination, then its
	 * web rows, each keeping its order. A row belongs when its subdestination node id equals the
	 * node's id or, when it has none, when its poi's destination id equals the node location's
	 * destination id. Returns without change when the node is not found.
	 */
	public final void sortBySubdestination() {
		ArrayList<PoiItem> sortSubNormal = new ArrayList();
		ArrayList<PoiItem> sortNoSubNormal = new ArrayList();
		ArrayList<PoiItem> sortSubWeb = new ArrayList();
		ArrayList<PoiItem> sortNoSubWeb = new ArrayList();
		Node end = AppData.getInstance().getNodeById(AppData.getInstance().getCurrentSubdestinationId());
		if (end == null) return;

		for (PoiItem item : (ArrayList<PoiItem>) this.displayItems) {
			boolean selected = false;
			if (item.getSubDestinationNodeId() != null && !item.getSubDestinationNodeId().isEmpty()) {
				selected = item.getSubDestinationNodeId().equals(end.getId());
			} else if (end.getLocation().getDestinationId() != null) {
				selected = end.getLocation().getDestinationId().equals(item.poi.getDestinationId());
			}

			if (selected) {
				if (PoiViewType.web.equals(item.getViewType())) {
					sortSubWeb.add(item);
				} else {
					sortSubNormal.add(item);
				}
			} else if (PoiViewType.web.equals(item.getViewType())) {
				sortNoSubWeb.add(item);
			} else {
				sortNoSubNormal.add(item);
			}
		}

		String endName = end.getName();
		if (end.getLocation() != null && end.getLocation().getName() != null && !end.getLocation().getName().isEmpty()) {
			endName = end.getLocation().getName();
		}
		this.displayItems.clear();
		this.displayItems.add(this.createSpacerPoi());
		this.displayItems.addAll(sortSubNormal);
		this.displayItems.addAll(sortSubWeb);

	}

	/**
	 * Resolves gallery colors from the node, falling back to the base getters; a value
	 * Color.parseColor rejects leaves that field's previous color. Preference override colors win
	 * when both are set. Returns the tablet logo, else the destination's first logo key (or the
	 * stored destination image) with "mobile" replaced by "tablet", else a plain backgroundColor
	 * drawable.
	 */
	@Override
	public final Drawable getIcon() {
		String backgroundColorText = this.node != null && this.node.getGalleryBGColor() != null
				? this.node.getGalleryBGColor() : this.getBackgroundColor();
		String fontColorText = this.node != null && this.node.getGalleryFontColor() != null
				? this.node.getGalleryFontColor() : this.getFontColor();
		String gradientColorText = this.node != null && this.node.getGalleryGradientBGColor() != null
				? this.node.getGalleryGradientBGColor() : this.getGradientBackgroundColor();

		try {
			this.backgroundColor = Color.parseColor(backgroundColorText);
		} catch (Exception ignored) {
		}

		try {
			this.fontColor = Color.parseColor(fontColorText);
		} catch (Exception ignored) {
		}

		try {
			this.gradientColor = Color.parseColor(gradientColorText);
		} catch (Exception ignored) {
		}

		// Both override colors must be present; they then replace the gradient and font colors.
		if (AppPreferences.instance.getOverwriteDestColorText() != null && AppPreferences.instance.getOverwriteDestColor() != null) {
			this.gradientColor = Color.parseColor(AppPreferences.instance.getOverwriteDestColor());
			this.fontColor = Color.parseColor(AppPreferences.instance.getOverwriteDestColorText());
		}

		Drawable logoDrawable = this.loadTabletLogo();
		if (logoDrawable != null) {
			return logoDrawable;
		} else {
			String key = null;
			// With a destination that has logos only the first key is used; without a destination
			// or logo array, the destination image stored in preferences is tried.
			if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getLogo() != null) {
				String[] keys = AppData.getInstance().getDestination().getLogo();
				if (keys != null && keys.length > 0) {
					key = keys[0];
				}
			} else {
				key = AppPreferences.instance.getDestinationImage();
			}

			Drawable destinationBG = null;
			// Empty keys and the text "null" fall through to the color drawable.
			if (key != null && !key.isEmpty() && !key.equals("null")) {
				key = key.replace("mobile", "tablet");
				destinationBG = AppData.getInstance().getBackgroundImageByName(key, null, null, true, true, true, false);
			}

			return destinationBG != null ? destinationBG : new ColorDrawable(this.backgroundColor);
		}
	}

	/**
	 * Deselects every item, child and price parent, empties the search word in the popup and in
	 * the stored state, clears the popup's price selection and re-runs applyFilters. The outer
	 * loop ends on its first pass through the return.
	 */
	public void clearFilter(View view) {
		Iterator filterIterator = this.getFilterItems().iterator();

		while (true) {
			FilterItem itempop;
			while (filterIterator.hasNext()) {
				itempop = (FilterItem) filterIterator.next();
				Iterator Iterator;
				FilterItem item;
				if (((ArrayList) itempop.getChildren()).size() > 0) {
					Iterator = ((ArrayList) itempop.getChildren()).iterator();

					while (Iterator.hasNext()) {
						item = (FilterItem) Iterator.next();
						item.selected = false;
					}
				}

				if (itempop.parents != null && itempop.parents.size() > 0) {
					Iterator = itempop.parents.iterator();

					while (Iterator.hasNext()) {
						item = (FilterItem) Iterator.next();
						item.selected = false;
					}
				}

				itempop.selected = false;
			}

			// Must be set before setText("") below: that edit can start the search task, and its
			// result would otherwise run applyFilters again after the direct call at the end.
			this.skipNextSearch = true;

			this.filterPopup.searchField.setText("");
			if (this.currentLanguage == null || this.currentLanguage.isEmpty()) {
				AppData.getInstance().setMapSearchWordFilter("");
			} else if (AppData.getInstance().getMapOfNodeFilters() != null && AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage) != null) {
				if (((FilterWrapper) AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage)).getSearchWord() != null) {
					((FilterWrapper) AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage)).setSearchWord("");
				}
			}

			// Both are emptied so the price grid no longer lists the deselected levels.
			if (this.filterPopup.filterMap != null) {
				this.filterPopup.filterMap.clear();
			}

			if (this.filterPopup.filterKeys != null) {
				this.filterPopup.filterKeys.clear();
			}

			this.filterPopup.priceTitleView.setVisibility(View.GONE);
			this.filterPopup.itemAdapter.notifyDataSetChanged();
			this.filterPopup.itemsGrid.setAdapter(this.filterPopup.itemAdapter);
			this.filterPopup.priceAdapter.notifyDataSetChanged();
			this.filterPopup.priceGrid.setAdapter(this.filterPopup.priceAdapter);
			// Recomputes the grid and count with everything cleared.
			this.applyFilters();
			return;
		}
	}

	/**
	 * Reports whether any filter is active: true at once for a non-empty search word; otherwise
	 * true when a child (for items with children) or a childless item is selected. Drives the gold
	 * filter icon in progressDialog.
	 */
	@Override
	public final boolean isExpanded() {
		boolean containsActiveFilters = true;
		String searchWord = this.getSearchWord3();
		if (searchWord == null || searchWord.isEmpty()) {
			containsActiveFilters = false;
			for (FilterItem item : this.getFilterItems()) {
				if (containsActiveFilters) {
					break;
				}

				if (item.getChildren().size() > 0) {
					for (FilterItem childItem : item.getChildren()) {
						if (childItem.selected) {
							containsActiveFilters = true;
						}
					}
					continue;
				}

				if (item.selected) {
					containsActiveFilters = true;
				}
			}
			return containsActiveFilters;
		}
		return containsActiveFilters;
	}

	/**
	 * Opens the tapped POI, ignoring taps within 1000 ms of the last accepted one
	 * (elapsedRealtime). In favorites mode a POI that FavoritesHelper reports as a user favorite
	 * opens on FastMapActivity; other POIs open the web, business or standard detail activity by
	 * view type.
	 */
	@Override
	public final void onViewTextChosen(View v, String poiId) {
		long clickTime = SystemClock.elapsedRealtime();
		if (clickTime - lastActionTime > 1000L) {
			lastActionTime = clickTime;
			Intent intent = null;
			PoiItem data = null;
			Bundle bundle = new Bundle();
			if (this.favoritesMode) {
				bundle.putBoolean("my_points_key", true);
				if (FavoritesHelper.isUserFavorite(poiId)) {

					String destinationId = AppPreferences.instance.getDestinationIdOrNull();
					// Offline, the map opens only when citiesViewMode maps the destination id to
					// "100"; otherwise a toast is shown and nothing opens.
					if (destinationId != null && !AppState.isConnectionUsable()) {
						HashMap<String, String> destinationsViewMode = (HashMap) AppPreferences.instance.getJsonMap("citiesViewMode");
						if (destinationsViewMode.get(destinationId) == null || !destinationsViewMode.get(destinationId).equals("100")) {
							AGActionBarActivity.showToast(this.getResources().getString(R.string.network_unavailable));
							return;
						}
					}

					bundle.putString("poiId", poiId);
					bundle.putInt("key_route_id", 0);
					intent = new Intent(this, FastMapActivity.class);
					intent.putExtras(bundle);
					this.startActivity(intent);
					return;
				}

				data = AppData.getInstance().getPoiById(poiId);
			} else {
				data = AppData.getInstance().getPoiById(poiId);
			}

			// An id with no POI in AppData opens nothing, but the tap still counts for the 1000 ms
			// rule.
			if (data != null) {
				PoiViewType type = data.getViewType();
				if (type != null && type.equals(PoiViewType.web)) {
					intent = new Intent(this, HotelInfoPOIHtmlOfflineActivity.class);
				} else if (type != null && type.equals(PoiViewType.business)) {
					intent = new Intent(this, HotelInfoPOIBusinessActivity.class);
				} else {
					intent = new Intent(this, HotelInfoPOIActivity.class);
				}

				bundle.putString("poiId", poiId);
				if (this.node != null) {
					bundle.putString("activityTitle", this.node.getName());
				}

				bundle.putString("backgroundNodeId", this.backgroundNodeId);
				if (this.favoritesMode) {
					bundle.putBoolean("my_points_key", true);
				}

				intent.putExtras(bundle);
				this.startActivity(intent);
				this.overridePendingTransition(R.anim.move_in, R.anim.move_out);
			}
		}
	}

	/**
	 * Reacts to task results by their text; other messages are left to the base class.
	 */
	@Override
	@EventSubscriber
	public void onAsyncTaskResult(ResultMessage resultMessage) {
		super.onAsyncTaskResult(resultMessage);
		if (resultMessage.text.equals("Executed TaskRefreshStaticFilteredPOIs")) {
			this.searchInProgress = false;
		} else if (resultMessage.text.equals("Executed TaskHandleQuickClickOnSearchWord")) {
			// Search task finished: run the filter unless clearFilter asked to skip this one
			// result, then reset millis so the next edit starts a new task.
			if (!this.skipNextSearch) {
				this.applyFilters();
			} else {
				this.skipNextSearch = false;
			}
			this.searchDebouncer.millis = 0L;
		}
	}

	/**
	 * Reads the intent extras to choose favorites, gallery, circle or plain layout, then sets up
	 * the search field, the service list fragment, the random token and the grid layout manager.
	 * allPois and the adapter are created later, in onStart.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AGActionBarActivity.displayMetrics = this.getResources().getDisplayMetrics();

		// Filters are off unless set elsewhere; both getFilterItems paths build nothing while this
		// is false.
		filterable = false;
		this.searchInProgress = false;
		// Location updates are requested every 60000 ms.
		LocationTracker.instance.restartLocationUpdates(60000L);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			this.gridDisplayMode = extras.getString("poiGridDisplay", null);
			// Favorites mode uses the gallery layout without filters, and takes its ids from the
			// favorites' keys.
			if (extras.getBoolean("my_points_key")) {
				this.favoritesMode = true;
				this.galleryLayout = true;
				filterable = false;
				this.poiIdList = new ArrayList<>(FavoritesHelper.getFavoritePois().keySet());
				// currentLanguage is set from the nodeId extra and is used below to look up the
				// node and as the key of the stored filter state.
				this.currentLanguage = extras.getString("nodeId");
				if (this.currentLanguage != null) {
					this.node = AppData.getInstance().getNodeById(this.currentLanguage);
					if (this.node != null) {
						this.activityTitle = this.node.getName();
					}
				}

				FavoritesHelper.loadFavoritesContainer();
			} else {
				this.activityTitle = extras.getString("activityTitle");
				this.currentLanguage = extras.getString("nodeId");
				this.startedBySearch = extras.getBoolean("startedBySearch");
				if (this.currentLanguage != null) {
					this.node = AppData.getInstance().getNodeById(this.currentLanguage);
					if (this.node != null) {
						this.activityTitle = this.node.getName();
						// A "GALLERY" node gets a FilterWrapper keyed by its id, with a null
						// search word turned into "", and its search text is restored; "ROND"
						// selects the circle layout.
						if ("GALLERY".equals(this.node.getLview())) {
							this.galleryLayout = true;
							if (AppData.getInstance().getMapOfNodeFilters() == null) {
								AppData.getInstance().setMapOfNodeFilters(new HashMap<>());
							}

							if (AppData.getInstance().getMapOfNodeFilters().get(this.node.getId()) == null) {
								AppData.getInstance().getMapOfNodeFilters().put(this.node.getId(), new FilterWrapper());
							}

							FilterWrapper filterWrapper = AppData.getInstance().getMapOfNodeFilters().get(this.node.getId());
							if (filterWrapper != null) {
								if (filterWrapper.getSearchWord() == null) {
									filterWrapper.setSearchWord("");
								}

								this.searchText = filterWrapper.getSearchWord();
							}
						} else if ("ROND".equals(this.node.getLview())) {
							this.circleLayout = true;
						}
					}

					// Opening a node is recorded as an action log entry in the user cache.
					ActionLog logAction = new ActionLog();
					logAction.setDate((new Date()).getTime());
					logAction.setObjecttype(ActionLog.ObjectType.Node);
					logAction.setObjectAction(ActionLog.ObjectAction.Open);
					logAction.setObjectId(this.currentLanguage);
					UserCacheDb.getInstance(this).saveActionLog(logAction);
				}

				// The poiList extra may be absent; onStart then falls back to the node's POI ids.
				this.poiIdList = extras.getStringArrayList("poiList");
			}
		}

		this.setContentView(R.layout.activity_hotel_poi_recycle_grid_static_nd);
		this.distanceNotificationView = (DistancePoiNotificationView) this.findViewById(R.id.distanceNotificationView);
		// When the distance reference changes, labels are recomputed and the adapter gets the
		// label map and redraws.
		this.distanceNotificationView.setDistancePoiChangeListener(new DistanceChangeListener() {
			@Override
			public final void onDistancePoiChanged() {
				HotelInfoPOIStaticGridActivity.this.distanceTexts.clear();
				HotelInfoPOIStaticGridActivity.this.updateDistances(AppData.getInstance().getDistanceLocation());
				HotelInfoPOIStaticGridActivity.this.poiAdapter.distances = HotelInfoPOIStaticGridActivity.this.distanceTexts;
				HotelInfoPOIStaticGridActivity.this.poiAdapter.notifyDataSetChanged();
			}
		});
		this.distanceNotificationView.refresh();
		// In layout mode 2 a visible notification is 60 dp tall with full width (-1 is
		// MATCH_PARENT) and margins of counter on three sides.
		if (AGActionBarActivity.layoutMode == 2 && this.distanceNotificationView.getVisibility() == View.VISIBLE) {
			int height = (int) (AGActionBarActivity.displayMetrics.density * 60.0F);
			if (AGActionBarActivity.layoutMode == 2) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
				params.leftMargin = AGActionBarActivity.counter;
				params.bottomMargin = AGActionBarActivity.counter;
				params.topMargin = AGActionBarActivity.counter;
				params.rightMargin = 0;
				this.distanceNotificationView.mainLayout.setLayoutParams(params);
			}
		}

		this.showOnMapButton = (CardView) this.findViewById(R.id.buttonShowOnMapCV);
		this.adjustMapButton();
		this.updateMapButtonLayout();
		if (this.galleryLayout) {
			RelativeLayout searchViewRL = (RelativeLayout) this.findViewById(R.id.simpleSearchViewRL);
			// The search row is hidden in favorites mode but still wired below.
			searchViewRL.setVisibility(this.favoritesMode ? View.GONE : View.VISIBLE);
			EditText searchView = (EditText) this.findViewById(R.id.simpleSearchView);
			searchView.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					ImageView iconView = (ImageView) HotelInfoPOIStaticGridActivity.this.findViewById(R.id.clear_icon);
					// The clear icon is shown only while the field has text.
					iconView.setVisibility(searchView.getText().length() == 0 ? View.GONE : View.VISIBLE);
				}
			});
			// clearSearch sets this flag so the next gallery screen starts with an empty search;
			// it is consumed once here.
			if (AppData.getInstance().isClearSearch()) {
				this.searchText = "";
				AppData.getInstance().setClearSearch(false);
			}

			searchView.setText(this.searchText);
			searchView.setOnFocusChangeListener(new FocusClearNameListener(searchView));
			searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// 6 is EditorInfo.IME_ACTION_DONE; Done runs searchPois and consumes the
					// event, other actions pass through.
					if (actionId == 6) {
						HotelInfoPOIStaticGridActivity.this.searchPois(v);
						return true;
					} else {
						return false;
					}
				}
			});
		}

		// On a fresh start the retained fragment is added under tag "777" only if the cache file
		// is non-empty or the network is usable; otherwise isCallEnabled is cleared. After
		// recreation the fragment is looked up by that tag and re-linked to this activity.
		if (savedInstanceState == null) {
			File serviceCacheFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
			if ((serviceCacheFile.exists() && serviceCacheFile.length() != 0L) || AppState.isConnectionUsable()) {
				ServicesListFragment fragment = new ServicesListFragment();
				this.serviceListFragment = fragment;
				fragment.activity = this;
				fragment.setRetainInstance(true);
				this.serviceListFragment.cacheFile = serviceCacheFile;
				FragmentManager fragmentManager = this.getSupportFragmentManager();
				androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add(R.id.serviceListContainer, this.serviceListFragment, "777");
				fragmentTransaction.commit();
			} else {
				isCallEnabled = false;
			}
		} else {
			try {
				ServicesListFragment fragment = (ServicesListFragment) this.getSupportFragmentManager().findFragmentByTag("777");
				this.serviceListFragment = fragment;
				if (fragment != null) {
					fragment.activity = this;
				}
			} catch (Exception ignored) {
			}
		}

		isPaused = false;
		isRecording = AppData.getInstance().isShowPlay();
		this.setupToolbar(this.activityTitle != null ? this.activityTitle : this.getResources().getString(R.string.attractions));
		// Five characters drawn with SecureRandom from the 35-character alphabet below, e.g.
		// "a3k0z".
		StringBuilder randomString = new StringBuilder();
		String randomChars = "0123456789abcdefghiklmnopqrstuvwxyz";

		for (int i = 0; i < 5; i++) {
			randomString.append(randomChars.charAt(random.nextInt(randomChars.length())));
		}
		this.randomToken = randomString.toString();
		int width = AGActionBarActivity.displayMetrics.widthPixels;
		// Circle and plain layouts read their column counts from resources; gallery computes it
		// from the screen metrics.
		this.columnCount = 1;
		if (this.circleLayout) {
			this.columnCount = this.getResources().getInteger(R.integer.cirle_list_column_number);
		} else if (this.galleryLayout) {
			this.columnCount = this.computeGridMetrics().columnCount;
		} else {
			this.columnCount = this.getResources().getInteger(R.integer.normal_list_column_number);
		}

		this.poiRecyclerView = (RecyclerView) this.findViewById(R.id.poiGridRecyclerView);
		this.poiRecyclerView.setNestedScrollingEnabled(false);
		this.gridLayoutManager = new GridLayoutManager(this, this.columnCount);
		this.gridLayoutManager.setSmoothScrollbarEnabled(true);
		Iterator Iterator = this.displayItems.iterator();
		while (Iterator.hasNext()) {
			PoiItem poiItem = (PoiItem) Iterator.next();
			poiItem.defaultType = 3;
		}
		// header, "more info" and spacer rows take the full row width
		this.gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				if (position >= HotelInfoPOIStaticGridActivity.this.displayItems.size()) {
					return 1;
				} else if (((PoiItem) HotelInfoPOIStaticGridActivity.this.displayItems.get(position)).getCategory() != 1 && ((PoiItem) HotelInfoPOIStaticGridActivity.this.displayItems.get(position)).getCategory() != 6 && ((PoiItem) HotelInfoPOIStaticGridActivity.this.displayItems.get(position)).getCategory() != 8) {
					// In gallery layout rows of category 4 span two columns; all other rows take
					// one.
					return HotelInfoPOIStaticGridActivity.this.galleryLayout && ((PoiItem) HotelInfoPOIStaticGridActivity.this.displayItems.get(position)).getCategory() == 4 ? 2 : 1;
				} else {
					return HotelInfoPOIStaticGridActivity.this.columnCount;
				}
			}
		});
		this.poiRecyclerView.setLayoutManager(this.gridLayoutManager);
		// Created here because showFilterPopup and the search task read its millis.
		this.searchDebouncer = new StartTime();
		this.searchDebouncer.millis = 0L;
	}

	/**
	 * Remembers this node as the last page, e.g. "node:" followed by the id.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (this.currentLanguage != null) {
			AppPreferences.instance.setLastPageId("node:" + this.currentLanguage);
		}

	}

	/**
	 * Reloads the POIs on every start, builds a new adapter, and in non-favorites mode re-runs the
	 * filter and restores the scroll position.
	 */
	@Override
	public final void onStart() {
		super.onStart();
		if (!this.favoritesMode) {
			this.allPois = new ArrayList<>();
			// Uses poiIdList when set; otherwise fills poiIdList from the node's POI ids and uses
			// them when non-empty; with neither, all destination POIs are used and poiIdList may
			// stay null.
			if (this.poiIdList != null || this.node != null && !(this.poiIdList = new ArrayList<>(this.node.getPoiIds())).isEmpty()) {
				this.allPois = AppData.getInstance().getDestAGPOIsShrunk(this.poiIdList);
			} else {
				this.allPois = AppData.getInstance().getDestAGPOIs();
			}

			this.poiIds = new ArrayList();

			for (PoiItem value : this.allPois) {
				this.poiIds.add(value.getId());
			}
		} else {
			this.allPois = new ArrayList<>(FavoritesHelper.getFavoritePois().values());
			// displayItems becomes the same list as allPois, so applyFilters, which clears
			// displayItems, is not run in favorites mode.
			this.displayItems = (ArrayList) this.allPois;
			this.distanceTexts.clear();
			this.updateDistances(AppData.getInstance().getDistanceLocation());
		}

		// Columns come from onCreate, not from the fresh metrics.
		AGActionBarActivity.GridMetrics gridMetrics = this.computeGridMetrics();
		gridMetrics.columnCount = this.columnCount;
		// Tells the adapter whether the node has a more-info link with a title.
		boolean q = this.node != null && this.node.getMoreInfoLink() != null && this.node.getMoreInfoLinkTitle() != null;
		if (this.poiIdList != null) {
			LinearLayout backGroundLayout = (LinearLayout) this.findViewById(R.id.backgroundImageLL);
			ImageView backgroundImage = (ImageView) this.findViewById(R.id.activityBackground);
			if (backGroundLayout != null && backgroundImage != null) {
				backgroundImage.setAlpha(1.0F);
			}

			// A new adapter is created on each start, over the current displayItems and
			// distanceTexts.
			this.poiAdapter = new PoiGridAdapter2(this, this.displayItems, gridMetrics, this.distanceTexts, this.gradientColor, this.fontColor, q, this.gridDisplayMode);
			this.poiRecyclerView.setAdapter(this.poiAdapter);
			this.poiRecyclerView.setPadding(AGActionBarActivity.counter / 2, 0, AGActionBarActivity.counter / 2, 0);
			if (AGActionBarActivity.layoutMode == 0) {
				RelativeLayout searchViewRL = (RelativeLayout) this.findViewById(R.id.simpleSearchViewRL);
				ViewGroup.LayoutParams lp = searchViewRL.getLayoutParams();
				lp.height = (int) (AGActionBarActivity.displayMetrics.density * 40.0F);
			}
		}

		if (!this.favoritesMode) {
			// Filter first so the rows exist before scrolling to the position saved in onStop.
			this.applyFilters();
			this.gridLayoutManager.scrollToPosition(this.scrollPosition);
			if (this.progressDialog != null) {
				this.progressDialog.setItemIcon(1, this.isExpanded() ? R.drawable.filter_128_gold_complete : R.drawable.filter_128_gold_empty);
				this.progressDialog.adapter.notifyDataSetChanged();
				this.progressDialog.gridView.setAdapter(this.progressDialog.adapter);
			}

		}
	}

	/**
	 * Returns to the calling map when launched with mapGrid; otherwise opens FastMapActivity for
	 * the node with the ids of every current display row, under the same offline rule as
	 * onViewTextChosen.
	 */
	@Override
	public void showOnMap(View v) {
		boolean mapGrid = this.getIntent().getBooleanExtra("mapGrid", false);
		if (mapGrid) {
			onBackPressed();
		} else {
			if (!AppState.isConnectionUsable()) {
				String destinationId = AppPreferences.instance.getDestinationIdOrNull();
				Map<String, String> destinationsViewMode = AppPreferences.instance.getJsonMap("citiesViewMode");
				if (destinationId != null) {
					HashMap<String, String> viewModes = (HashMap) destinationsViewMode;
					if (viewModes.get(destinationId) == null || !viewModes.get(destinationId).equals("100")) {
						AGActionBarActivity.showToast(this.getResources().getString(R.string.network_unavailable));
						return;
					}
				}
			}

			Intent intent = new Intent(this, FastMapActivity.class);
			Bundle bundle = new Bundle();
			if (this.searchItemMode) {
				bundle.putBoolean("search_item", true);
			}

			// The selected POI is cleared so the map zooms to the list rather than to an earlier
			// selection.
			AppData.getInstance().setSelectedPoiId(null);
			bundle.putBoolean("zoomToPoi", true);
			bundle.putInt("key_route_id", 0);
			bundle.putString("nodeId", this.currentLanguage);
			Node node = AppData.getInstance().getNodeById(this.currentLanguage);
			bundle.putString("activityTitle", node.getName());
			bundle.putBoolean("fromGrid", true);
			if (node instanceof NodeDocWrapper && ((NodeDocWrapper) node).getMapClustering()) {
				bundle.putBoolean("map_clustering_key", true);
			}

			if (this.favoritesMode) {
				bundle.putBoolean("my_points_key", true);
			}

			ArrayList<String> poiIds = new ArrayList();
			Iterator poiItemIterator = this.displayItems.iterator();

			while (poiItemIterator.hasNext()) {
				PoiItem poiItem = (PoiItem) poiItemIterator.next();
				poiIds.add(poiItem.getId());
			}

			bundle.putStringArrayList("poiList", poiIds);
			// The map is told not to offer filters when this screen had none.
			if (!filterable) {
				bundle.putBoolean("no_filter", true);
			}

			intent.putExtras(bundle);
			this.startActivity(intent);
		}
	}

	/**
	 * Computes each POI's distance to latLng, stores its label through storeDistanceText, and
	 * stores a distance → allPois-index order as a TreeMap together with the location and
	 * randomToken that applyFilters checks. A null allPois clears the stored order, location and
	 * token.
	 */
	public final void updateDistances(LatLng latLng) {
		int index;
		if (this.allPois != null) {
			Map<Integer, Integer> distancedPoiMap = new HashMap<>();
			index = 0;
			for (PoiItem poiItem : this.allPois) {
				if (poiItem == null) {
					continue;
				}
				// Stays -1 when there is no location or the computation throws, so such POIs sort
				// first.
				int distance = -1;
				if (latLng != null) {
					try {
						double exactDistance = HotelCacheUtil.haversineDistance(poiItem.latLng.getLat(), poiItem.latLng.getLng(), latLng.getLat(), latLng.getLng());
						distance = (int) exactDistance;
						// Truncated distances of 0 are labelled as 1, giving "1" plus the metre
						// unit instead of an empty label.
						if (distance == 0) {
							exactDistance = 1.0;
						}
						// fill distance for cell
						try {
							this.storeDistanceText(poiItem, exactDistance);
						} catch (Exception ignored) {}
					} catch (Exception ignored) {}
				}
				// Key 0 is used as 1.
				if (distance == 0) {
					distance = 1;
				}
				if (distancedPoiMap.containsKey(distance)) {
					// look for a free slot among the next distances; give up after 30 tries
					boolean found = false;
					// Candidates are the taken key and the next 29; e.g. three POIs at 250 get
					// keys 250, 251 and 252. A POI whose 30 candidates are all taken gets no
					// entry, so the sorted lists in applyFilters leave it out.
					int i = 0;
					while (i < 30) {
						if (!distancedPoiMap.containsKey(distance)) {
							found = true;
							break;
						} else {
							distance++;
							i++;
						}
					}
					if (found) {
						distancedPoiMap.put(distance, index);
					}
				} else {
					distancedPoiMap.put(distance, index);
				}
				index++;
			}
			// store sorted ids map in cache
			if (this.currentLanguage != null && !this.currentLanguage.isEmpty()) {
				if (AppData.getInstance().getMapOfNodeFilters() == null) {
					AppData.getInstance().setMapOfNodeFilters(new HashMap<>());
				}
				if (AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage) == null) {
					AppData.getInstance().getMapOfNodeFilters().put(this.currentLanguage, new FilterWrapper());
				}
				// TreeMap keeps the keys ascending, which is the order applyFilters walks.
				AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage).setSortedDistanceMap(new TreeMap<>(distancedPoiMap));
			} else {
				AppData.getInstance().setSortedDistanceMap(new TreeMap<>(distancedPoiMap));
			}
			AppData.getInstance().setLastUserLocation(latLng);
			AppData.getInstance().setRandomToken(this.randomToken);
		} else {
			if (this.currentLanguage != null && !this.currentLanguage.isEmpty()) {
				if (AppData.getInstance().getMapOfNodeFilters() == null) {
					AppData.getInstance().setMapOfNodeFilters(new HashMap<>());
				}
				if (AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage) == null) {
					AppData.getInstance().getMapOfNodeFilters().put(this.currentLanguage, new FilterWrapper());
				}
				AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage).setSortedDistanceMap(null);
			} else {
				AppData.getInstance().setSortedDistanceMap(null);
			}
			AppData.getInstance().setLastUserLocation(null);
			AppData.getInstance().setRandomToken(null);
		}
	}

	/**
	 * Adds the hidden price-category item keyed currentLanguage + "_pricecategory" with five level
	 * parents; applyFilters and showFilterPopup recognise it by that key. Requires the list for
	 * currentLanguage to exist, as getFilterItems ensures before calling it.
	 */
	public final void addPriceCategoryFilter(PoiTagIndex mainFilterTag) {
		FilterItem childFilter = new FilterItem();
		childFilter.nodeId = mainFilterTag.getDictionaryNodeId();
		childFilter.hidden = mainFilterTag.isPriceCategory();
		childFilter.parents = new ArrayList<>();
		for (int i = 1; i < 6; i++) {
			childFilter.parents.add(createPriceFilter((currentLanguage + "_pricecategory"), i,
					((mainFilterTag.getPriceCategoryIndex() != null && mainFilterTag.getPriceCategoryIndex().get(i) != null) ?
							new ArrayList<>((Collection) mainFilterTag.getPriceCategoryIndex().get(i)) : null)));
		}
		childFilter.key = (currentLanguage + "_pricecategory");

		(currentLanguage == null ? AppData.getInstance().getMapFilter()
				: AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).getListOfItems()).add(childFilter);
	}

	/**
	 * Header rows have defaultType 1 and a placeholder location of (1, 1).
	 */
	public final PoiItem createHeaderPoi(String headerLabel) {
		Poi spacer = new Poi();
		spacer.setTitle(headerLabel);
		LatLng latLng = new LatLng(1.0D, 1.0D);
		spacer.setLocation(latLng);
		PoiItem poiItem = new PoiItem(spacer);
		poiItem.defaultType = 1;
		return poiItem;
	}

	/**
	 * The spacer row has defaultType 8 and no title.
	 */
	public final PoiItem createSpacerPoi() {
		Poi newPoi = new Poi();
		LatLng latLng = new LatLng(1.0D, 1.0D);
		newPoi.setLocation(latLng);
		PoiItem poiItem = new PoiItem(newPoi);
		poiItem.defaultType = 8;
		return poiItem;
	}

	/**
	 * Appends to displayItems without distance sorting: filteredPois first, or the no-results
	 * header when q (a filter is active) and nothing matched; POIs outside filteredPois follow
	 * only when q is false. Each append notifies the adapter, then subdestination sorting may
	 * rebuild the list.
	 */
	public final void populateResults(boolean q, String[] strings) {
		PoiItem item;
		Iterator poiIterator;
		PoiItem poiItem;
		if (!this.filteredPois.isEmpty()) {
			poiIterator = this.filteredPois.iterator();

			while (poiIterator.hasNext()) {
				poiItem = (PoiItem) poiIterator.next();
				if (poiItem != null) {
					this.displayItems.add(poiItem);
					if (this.poiAdapter != null) {
						this.poiAdapter.notifyItemInserted(this.displayItems.size() - 1);
					}
				}
			}
		} else if (q) {
			item = this.createHeaderPoi(strings[1]);
			this.displayItems.add(item);
			if (this.poiAdapter != null) {
				this.poiAdapter.notifyItemInserted(this.displayItems.size() - 1);
			}
		}

		if (this.allPois != null) {
			poiIterator = this.allPois.iterator();

			while (poiIterator.hasNext()) {
				poiItem = (PoiItem) poiIterator.next();
				if (!this.filteredPois.contains(poiItem) && !q) {
					this.displayItems.add(poiItem);
					if (this.poiAdapter != null) {
						this.poiAdapter.notifyItemInserted(this.displayItems.size() - 1);
					}
				}
			}
		}

		if (AppData.getInstance().getCurrentSubdestinationId() != null) {
			this.sortBySubdestination();
		}
	}

	/**
	 * Splits the distance into whole thousands and the remainder, treating it as metres: 2345.7
	 * gives "2" + kmUnit + " 345" + meterUnit, 1000 gives "2"-style "1" + kmUnit + " " with no
	 * metre part, and values under 1 give an empty label.
	 */
	public final void storeDistanceText(PoiItem poiItem, double distance) {
		this.distanceBuilder.delete(0, this.distanceBuilder.length());
		int km = (int) (distance / 1000.0D);
		int meters = (int) (distance % 1000.0D);
		if (km > 0) {
			this.distanceBuilder.append(km);
			this.distanceBuilder.append(this.kmUnit);
			this.distanceBuilder.append(" ");
		}

		if (meters > 0) {
			this.distanceBuilder.append(meters);
			this.distanceBuilder.append(this.meterUnit);
		}

		this.distanceTexts.put(poiItem.getId(), this.distanceBuilder.toString());
	}

	/**
	 * Ignored while filtering runs. Empties the field and marks the search for clearing, then
	 * either leaves the screen (when opened by search) or re-runs the search with empty text.
	 */
	public void clearSearch(View view) {
		if (this.searchInProgress) return;
		EditText searchView = (EditText) this.findViewById(R.id.simpleSearchView);
		searchView.setText("");
		AppData.getInstance().setClearSearch(true);
		if (this.startedBySearch) {
			this.onBackPressed();
		} else {
			this.searchPois(view);
		}

	}

	/**
	 * Opens the filter popup at the stored anchor and closes progressDialog through
	 * TaskClosePopup.
	 */
	@Override
	public final void collapse() {
		this.showFilterPopup(this.filterAnchorView);
		(new TaskClosePopup(this.progressDialog)).execute();
	}

	public void hideFilter(View view) {
		if (this.filterPopup != null) {
			this.filterPopup.popupWindow.dismiss();
		}

	}

	/**
	 * A visible service list is hidden first; only otherwise does back leave the screen with the
	 * back animation.
	 */
	@Override
	public final void onBackPressed() {
		FrameLayout slideLayout = (FrameLayout) this.findViewById(R.id.serviceListContainer);
		if (this.serviceListFragment != null && this.serviceListFragment.getView() != null && this.serviceListFragment.getView().getVisibility() == View.VISIBLE && slideLayout != null) {
			this.hideServiceList();
		} else {
			super.onBackPressed();
			this.overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
		}

	}

	/**
	 * The first visible position is saved for onStart to restore.
	 */
	@Override
	public final void onStop() {
		super.onStop();
		if (this.gridLayoutManager != null) {
			this.scrollPosition = this.gridLayoutManager.findFirstVisibleItemPosition();
		}

	}

	/**
	 * Ignored while filtering runs. Hides the keyboard, stores the trimmed text as
	 * currentLanguage's search word, creating the stored state if needed, and re-runs
	 * applyFilters.
	 */
	public void searchPois(View view) {
		if (!this.searchInProgress) {
			EditText searchView = (EditText) this.findViewById(R.id.simpleSearchView);
			String text = searchView.getText().toString().trim();
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			searchView.clearFocus();
			if (AppData.getInstance().getMapOfNodeFilters() == null) {
				AppData.getInstance().setMapOfNodeFilters(new HashMap<>());
			}

			if (AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage) == null) {
				AppData.getInstance().getMapOfNodeFilters().put(this.currentLanguage, new FilterWrapper());
			}

			if (AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage).getSearchWord() == null) {
				AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage).setSearchWord("");
			}

			AppData.getInstance().getMapOfNodeFilters().get(this.currentLanguage).setSearchWord(text);
			this.applyFilters();
		}
	}

	/**
	 * Plays the shared alpha animation on the button, then opens the map.
	 */
	public void showOnMapOrAnimation(View v) {
		v.startAnimation(AGActionBarActivity.alphaAnimation);
		this.showOnMap(v);
	}

	/**
	 * Closes the popup, toggles the stored presentation between "grid" and "list" (any other value
	 * becomes "grid") and reopens the popup in the new style.
	 */
	public void switchFilterView(View view) {
		if (this.filterPopup != null) {
			this.filterPopup.popupWindow.dismiss();
			String viewType = AppData.getInstance().getFilterViewPresentation();
			if (viewType.equals("grid")) {
				AppData.getInstance().setFilterViewPresentation("list");
			} else {
				AppData.getInstance().setFilterViewPresentation("grid");
			}

			this.showFilterPopup(this.filterAnchorView);
		}

	}

	/**
	 * Only layout mode 2 is handled: with the map button gone the notification fills the row with
	 * counter margins; with the notification gone the button takes weight 1; in portrait
	 * (orientation 1) with both shown they share 0.6 and 0.4. Landscape with both visible keeps
	 * the current weights.
	 */
	public final void updateMapButtonLayout() {
		if (AGActionBarActivity.layoutMode == 2 && this.distanceNotificationView != null) {
			LinearLayout.LayoutParams lp;
			if (this.showOnMapButton.getVisibility() == View.GONE) {
				lp = (LinearLayout.LayoutParams) this.distanceNotificationView.getLayoutParams();
				lp.weight = 1.0F;
				ViewGroup.LayoutParams params = distanceNotificationView.getLayoutParams();
				if (params instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
					marginParams.leftMargin = AGActionBarActivity.counter;
					marginParams.topMargin = AGActionBarActivity.counter;
					marginParams.rightMargin = AGActionBarActivity.counter;
					marginParams.bottomMargin = AGActionBarActivity.counter;
					distanceNotificationView.requestLayout();
				}

			} else {
				if (this.distanceNotificationView.getVisibility() == View.GONE) {
					lp = (LinearLayout.LayoutParams) this.showOnMapButton.getLayoutParams();
					lp.weight = 1.0F;
				} else if (this.getResources().getConfiguration().orientation == 1) {
					lp = (LinearLayout.LayoutParams) this.distanceNotificationView.getLayoutParams();
					lp.weight = 0.6F;
					lp = (LinearLayout.LayoutParams) this.showOnMapButton.getLayoutParams();
					lp.weight = 0.4F;
				}

			}
		}
	}
}
