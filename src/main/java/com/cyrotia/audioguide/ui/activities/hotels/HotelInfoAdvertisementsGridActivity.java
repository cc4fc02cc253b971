/*
 * Screen that shows advertisement banners from AdsManager in a RecyclerView grid. The banners can
 * be narrowed to the campaign ids in the "advList" extra and to the current special type, and each
 * gets a distance label. A two-level filter tree and a search word narrow the list further. Both
 * are kept in AppData: under a per-node FilterWrapper keyed by currentLanguage when it is set,
 * otherwise in global map fields. updateSearchResults gathers the matching banners and hands them,
 * with displayItems and the adapter, to TaskLoadFilteredPois. onCreate builds the views and
 * searchDebounce, and onStart must then build allItems and campaignIds before the filter tree or a
 * search is used. Typing in the filter panel is debounced through searchDebounce and
 * TaskHandleQuickClickOnSearchWord, whose completion comes back through onAsyncTaskResult.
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.FilterWrapper;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.couch.UserCacheDb;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.components.DistancePoiNotificationView;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.AdsNodeTagIndex;
import com.cyrotia.mtg.model.mobile.ActionLog;
import com.cyrotia.mtg.model.mobile.LatLng;

import app.ads.AdsBanner;
import app.ads.AdsManager;
import app.ui.adapter.PoiGridAdapter;
import app.callbacks.IconProvider;
import app.callbacks.PanelStateListener;
import events.EventSubscriber;
import app.hotels.filter.FilterItem;
import app.hotels.filter.FilterPopupMenu;
import app.hotels.filter.HotelFilterPopup;
import app.ui.support.DistanceChangeListener;
import app.poi.PoiItem;
import app.state.AppState;
import app.tasks2.ResultMessage;
import app.tasks2.StartTime;
import app.tasks2.TaskClosePopup;
import app.tasks2.TaskHandleQuickClickOnSearchWord;
import app.tasks2.TaskLoadFilteredPois;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class HotelInfoAdvertisementsGridActivity extends AGActionBarActivity implements ViewTextCallback, PanelStateListener, IconProvider {
    /**
     * Static and shared by every instance; in this class it only draws the characters of
     * randomTag.
     */
    public static SecureRandom secureRandom = new SecureRandom();
    /**
     * Raw list whose elements are treated as AdsBanner by the span lookup; the same instance goes
     * to the adapter and to each TaskLoadFilteredPois.
     */
    public ArrayList displayItems = new ArrayList<>();
    public PoiGridAdapter adapter;
    public GridLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public DistancePoiNotificationView distanceNotificationView;
    public HashMap<String, Integer> poiDistances = new HashMap<>();
    /**
     * millis holds the time of the last keystroke in the filter search field, and 0 means no
     * debounce task is pending; it is created in onCreate, so showFilterPanel needs onCreate to
     * have run.
     */
    public StartTime searchDebounce;
    public String activityTitle = null;
    /**
     * isCircleList is true only when the "listViewType" extra equals "ROND"; onCreate sets
     * isNormalList to true whenever extras are present, and it starts out true.
     */
    public boolean isCircleList = false;
    public boolean isNormalList = true;

    /**
     * ARGB defaults used until getIcon parses a node's gallery colors; fontColor and gradientColor
     * are passed to the adapter in onStart.
     */
    public int gradientColor = 0xff616261;
    public int fontColor = 0xffffffff;
    public int backgroundColor = 0xffe0e0e0;

    /**
     * Reloaded from AppData at the start of each updateSearchResults and matched as a
     * case-insensitive substring of banner names.
     */
    public String searchWord = "";
    /**
     * Set by clearFilter and consumed by onAsyncTaskResult, so that clearing the field does not
     * run a second search after the direct one.
     */
    public boolean skipNextSearch;
    /**
     * When true, clearAds leaves the screen instead of running an empty search.
     */
    public boolean startedBySearch = false;

    /**
     * One builder shared by all instances and reused for every distance label in onStart, so it is
     * emptied before each label is built.
     */
    public static StringBuilder sb = new StringBuilder();
    /**
     * Unit suffixes are resolved once, when the class is loaded, for the locale active at that
     * moment.
     */
    public static String KM = ResourceProvider.getStringForCurrentLocale(R.string.distance_km);
    public static String M = ResourceProvider.getStringForCurrentLocale(R.string.distance_m);

    /**
     * Written in onStop and applied in onStart after the grid has been laid out.
     */
    public int savedScrollPosition;

    /**
     * Grid span count; items that span a full row use this whole value.
     */
    public int columnCount;

    /**
     * filteredItems is the AdsManager list narrowed by advertIds; allItems is filteredItems
     * further narrowed by speType and is the pool that searches scan.
     */
    public List<AdsBanner> allItems;
    public List<AdsBanner> filteredItems;

    /**
     * Campaign ids as strings from the "advList" extra; null means every banner in AdsManager is
     * shown.
     */
    public ArrayList<String> advertIds;

    /**
     * searchResults is rebuilt on each updateSearchResults call; extraResults is only cleared
     * there.
     */
    public ArrayList searchResults;
    public ArrayList extraResults;

    public HotelFilterPopup filterPanel;
    /**
     * Snapshot of the children's selected flags, taken each time a child submenu opens.
     */
    public ArrayList selectedStates;

    /**
     * Taken from AppData in onCreate; null or "ALL" keeps banners of every type.
     */
    public String speType = null;

    /**
     * Integer campaign ids of allItems, built in onStart; getFilterItems dereferences it when it
     * builds the tree, so onStart must run first.
     */
    public ArrayList campaignIds;
    public static List<AdsBanner> allAdvertsItems = new ArrayList<>();

    /**
     * Five characters drawn from a 35-character alphabet in onCreate.
     */
    public String randomTag;


    /**
     * Recomputes which banners match the selected filter items and the search word, updates the
     * filter panel's count and clear button, and starts the load task that receives the results.
     */
    public final void updateSearchResults() {

        // The search word is read from the node's FilterWrapper or from the global field, matching
        // where the filter panel stores it; if neither holds a word, the previous value of
        // searchWord is kept.
        if (currentLanguage != null && !currentLanguage.isEmpty()) {
            if (AppData.getInstance().getMapOfNodeFilters() != null && AppData.getInstance().getMapOfNodeFilters().get(currentLanguage) != null
                    && AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).getSearchWord() != null) {
                searchWord = AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).getSearchWord();
            }
        } else {
            if (AppData.getInstance().getMapSearchWordFilter() != null)
                searchWord = AppData.getInstance().getMapSearchWordFilter();
        }

        // ids is the union of the campaign ids of every selected item, parents and children alike,
        // and the HashSet drops ids listed twice; for example, parent ids {1,2} and child ids
        // {2,3} give {1,2,3}, whose iteration order is unspecified.
        boolean stateAny = false;
        HashSet<Integer> ids = new HashSet<Integer>();
        for (FilterItem i : getFilterItems()) {
            if (i.selected) {
                ids.addAll(i.ids);
                stateAny = true;
            }
            for (FilterItem j : i.getChildren()) {
                if (j.selected) {
                    ids.addAll(j.ids);
                    stateAny = true;
                }
            }
        }

        // The same list instances are reused and emptied, so the task always receives the current
        // objects.
        if (searchResults == null) {
            searchResults = new ArrayList();
        }

        searchResults.clear();

        if (extraResults == null) {
            extraResults = new ArrayList();
        }

        extraResults.clear();


        // With a selection, only banners whose campaign id is in ids are candidates, and ids that
        // AdsManager cannot resolve are skipped.
        if (ids.size() > 0) {
            int counter = 0;
            for (Integer id : ids) {


                AdsBanner adss = AdsManager.getInstance().findAdById(id.toString());

                if (adss != null) {
                    // Matching is a lowercase substring test; for example, the word "Tow" and the
                    // name "Tower Bridge" compare "tower bridge" with "tow" and keep the banner.
                    if (!searchWord.isEmpty()) {
                        if (adss.name != null) {
                            if (!adss.name.toLowerCase(getResources().getConfiguration().locale).contains(searchWord.toLowerCase())) {
                                continue;

                            }
                        } else {
                            // A banner without a name falls back to its location names; on a match
                            // the names are cached in its name field, and a banner with neither is
                            // dropped while a word is set.
                            String name = AdsManager.getInstance().getAdLocationNames(id.toString());
                            if (name != null) {
                                if (!name.toLowerCase(getResources().getConfiguration().locale).contains(searchWord.toLowerCase())) {
                                    continue;

                                } else {
                                    adss.name = name;
                                }
                            } else {
                                continue;
                            }
                        }

                    }
                    searchResults.add(adss);
                    counter++;
                }
            }

            // The count shown is the number of banners kept, not the number of selected ids.
            if (filterPanel != null) {
                if (filterPanel.countView != null) {
                    filterPanel.countView.setText("" + counter);
                }
            }


        } else {
            // Without any selection, an empty word leaves searchResults empty and the count shows
            // all of allItems, while a non-empty word scans allItems with the same name rules.
            int counter = 0;
            if (searchWord.isEmpty()) {
                counter = allItems.size();
            } else {
                for (AdsBanner b : allItems) {
                    if (b.name != null) {
                        if (!b.name.toLowerCase(getResources().getConfiguration().locale).contains(searchWord.toLowerCase())) {
                            continue;
                        }
                    } else {
                        String name = AdsManager.getInstance().getAdLocationNames(b.campaignId);
                        if (name != null) {
                            if (!name.toLowerCase(getResources().getConfiguration().locale).contains(searchWord.toLowerCase())) {
                                continue;

                            } else {
                                b.name = name;
                            }
                        } else {
                            continue;
                        }
                    }
                    searchResults.add(b);
                    counter++;
                }
                // A search word on its own counts as an active filter, so the task gets stateAny
                // true and the clear button shows.
                stateAny = true;
            }

            if (filterPanel != null) {
                if (filterPanel.countView != null) {
                    filterPanel.countView.setText("" + counter);
                }
            }

        }

        // The task receives the three messages in this order: results, no results, out of search.
        String searchResultMessage = getResources().getString(R.string.search_results);
        String noSearchResultMessage = getResources().getString(R.string.search_no_results);
        String exitSearchMessage = getResources().getString(R.string.out_of_search_results);
        String[] messages = {searchResultMessage, noSearchResultMessage, exitSearchMessage};

        // The task receives stateAny, the shared display list, the adapter and both the full and
        // matched banner lists.
        TaskLoadFilteredPois task = new TaskLoadFilteredPois(stateAny, displayItems, adapter, currentLanguage, allItems, searchResults, messages);
        task.execute();

        // The clear button is shown only while something filters; otherwise GONE removes its space
        // from the layout.
        if (filterPanel != null) {
            if (filterPanel.clearButton != null) {
                if (stateAny) {
                    filterPanel.clearButton.setVisibility(View.VISIBLE);
                } else {
                    filterPanel.clearButton.setVisibility(View.GONE);
                }
            }

        }

        // INVISIBLE hides the count but keeps its space, so the panel layout does not shift.
        if (filterPanel != null) {
            if (filterPanel.countView != null) {
                if (stateAny) {
                    filterPanel.countView.setVisibility(View.VISIBLE);
                } else {
                    filterPanel.countView.setVisibility(View.INVISIBLE);
                }
            }

        }
    }


    /**
     * Builds and shows a fresh filter popup anchored to imgV, fills it from getFilterItems, and
     * wires item toggling, the debounced search field and the persist-on-dismiss step.
     */
    public final void showFilterPanel(final View imgV) {

        // The two constructor calls differ only in the last argument, which mirrors isNormalList.
        if (isNormalList)
            filterPanel = new HotelFilterPopup(this, 0, getFilterItems().size(), AppData.getInstance().getFilterViewPresentation(), true);
        else
            filterPanel = new HotelFilterPopup(this, 0, getFilterItems().size(), AppData.getInstance().getFilterViewPresentation(), false);

        // Here a parent that has children counts as active only through its children, and a leaf
        // counts through its own flag.
        boolean stateAny = false;
        for (FilterItem i : getFilterItems()) {
            filterPanel.addItem(i);
            if (i.getChildren().size() > 0) {
                for (FilterItem j : i.getChildren()) {
                    if (j.selected) {
                        stateAny = true;
                    }
                }
            } else {
                if (i.selected) {
                    stateAny = true;
                }
            }

        }

        // The stored word is set before the TextWatcher is attached, so prefilling does not start
        // a debounce task.
        filterPanel.searchField.setText(getSearchWord2());
        if (getSearchWord2().isEmpty() == false)
            stateAny = true;

        // The count is shown only when something is active and a count was saved by an earlier
        // dismiss.
        filterPanel.countView.setVisibility(View.INVISIBLE);
        String pois = null;

        // The saved count text comes from the same per-node or global store that the dismiss
        // listener writes.
        if (currentLanguage != null && !currentLanguage.isEmpty()) {
            if (AppData.getInstance().getMapOfNodeFilters() != null && AppData.getInstance().getMapOfNodeFilters().get(currentLanguage) != null) {
                pois = AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).getNbrPOIFiltered();
            }
        } else {
            pois = AppData.getInstance().getMapPOIFiltered();
        }

        if (stateAny && pois != null) {
            filterPanel.countView.setVisibility(View.VISIBLE);
            filterPanel.countView.setText(pois);
        }

        // An item with children opens a submenu of those children; a leaf item toggles its own
        // selection and reruns the search.
        filterPanel.listener = new HotelFilterPopup.FilterListener() {
            @Override
            public void onItemSelected(FilterItem item, Rect anchorBounds) {

                filterPanel.titleView.setText(item.label);

                // The panel title is updated to the tapped item's label before the submenu opens.
                if (item.getChildren().size() > 0) {

                    FilterPopupMenu po = new FilterPopupMenu(HotelInfoAdvertisementsGridActivity.this, item.label, 0);

                    if (selectedStates != null) {
                        selectedStates.clear();
                    } else {
                        selectedStates = new ArrayList();
                    }

                    po.clearButton.setVisibility(View.GONE);
                    for (FilterItem i : item.getChildren()) {
                        // Cell size is 50 density-independent pixels in pixels; for example, a
                        // density of 2.0 gives 100.
                        i.size = (int) (po.density * 50);
                        i.priority = 0;
                        po.items.add(i);
                        // selectedStates holds one flag per child, in the same order as po.items.
                        selectedStates.add(i.selected);
                        if (i.selected) {
                            po.clearButton.setVisibility(View.VISIBLE);
                        }
                    }

                    // The submenu's selection, select-all, OK and clear actions are handled by
                    // separate listener classes built on the parent item and the menu.
                    po.listener = new FilterToggleListener(item, po);

                    po.selectAllButton.setOnClickListener(new ToggleAllFiltersAltListener(item, po));

                    po.okButton.setOnClickListener(new FilterPopupDismissListener(po));

                    po.clearButton.setOnClickListener(new ClearSelectionClickListener(item, po));

                    int orientation = getResources().getConfiguration().orientation;

                    po.showAtAnchor(imgV, anchorBounds);

                    // The dismiss listener is attached after the submenu is shown.
                    po.popup.setOnDismissListener(new AdvertisementsGridDismissListener(HotelInfoAdvertisementsGridActivity.this, item));
                } else {
                    // A leaf tap flips its selected flag.
                    if (item.selected) {
                        item.selected = false;
                    } else {
                        item.selected = true;
                    }
                    // Resetting the adapter on the grid makes it redraw the toggled state.
                    filterPanel.itemAdapter.notifyDataSetChanged();
                    filterPanel.itemsGrid.setAdapter(filterPanel.itemAdapter);

                    updateSearchResults();
                }
            }

            @Override
            public void onFilterChanged() {

                updateSearchResults();
            }
        };


        // The stamp is reset before the watcher is attached, so the first keystroke always starts
        // a task.
        searchDebounce.millis = 0;

        // Each change records the current time; a task starts only when the previous stamp was 0,
        // so a burst of keystrokes starts a single task, and onAsyncTaskResult sets the stamp back
        // to 0.
        filterPanel.searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                long current = new Date().getTime();


                long last = searchDebounce.millis;

                searchDebounce.millis = current;

                if (last == 0) {
                    new TaskHandleQuickClickOnSearchWord(searchDebounce, currentLanguage, filterPanel.searchField.getText()).execute();

                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        int orientation = getResources().getConfiguration().orientation;
        filterPanel.showAtAnchor(imgV, 0);
        // On dismiss, the trimmed search text and count text are saved so the next panel can
        // restore them, and the filter icon at index 1 is switched to complete or empty.
        filterPanel.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                // The per-node store is created on demand here, matching getFilterItems.
                if (currentLanguage != null && !currentLanguage.isEmpty()) {
                    if (AppData.getInstance().getMapOfNodeFilters() == null) {
                        AppData.getInstance().setMapOfNodeFilters(new HashMap<String, FilterWrapper>());
                    }
                    if (AppData.getInstance().getMapOfNodeFilters().get(currentLanguage) == null) {
                        AppData.getInstance().getMapOfNodeFilters().put(currentLanguage, new FilterWrapper());
                    }
                    AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).setSearchWord(filterPanel.searchField.getText().toString().trim());
                    AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).setNbrPOIFiltered(filterPanel.countView.getText().toString().trim());
                } else {
                    AppData.getInstance().setMapSearchWordFilter(filterPanel.searchField.getText().toString().trim());
                    AppData.getInstance().setMapPOIFiltered(filterPanel.countView.getText().toString().trim());
                }
                // isExpanded re-reads the saved state, so the icon reflects what was just stored.
                if (progressDialog != null) {
                    if (isExpanded()) {
                        progressDialog.setItemIcon(1, R.drawable.filter_128_gold_complete);
                    } else {
                        progressDialog.setItemIcon(1, R.drawable.filter_128_gold_empty);
                    }

                    progressDialog.adapter.notifyDataSetChanged();
                    progressDialog.gridView.setAdapter(progressDialog.adapter);
                }

            }
        });

        // The initial clear-button visibility follows the state computed from the item flags and
        // the stored word.
        if (filterPanel.clearButton != null) {
            filterPanel.clearButton.setVisibility(stateAny ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resets every selection and the search word, then reruns the search directly.
     */
    public void clearFilter(View view) {

        for (FilterItem i : getFilterItems()) {
            if (i.getChildren().size() > 0) {
                for (FilterItem j : i.getChildren()) {
                    j.selected = false;
                }
            }
            i.selected = false;
        }

        // Set before the field is emptied, because clearing it fires the watcher; the debounce
        // completion then skips its search, since one runs at the end of this method.
        skipNextSearch = true;
        filterPanel.searchField.setText("");

        // The node's word is reset only when a wrapper with a non-null word already exists;
        // otherwise the global field is set to empty.
        if (currentLanguage != null && !currentLanguage.isEmpty()) {
            if (AppData.getInstance().getMapOfNodeFilters() != null && AppData.getInstance().getMapOfNodeFilters().get(currentLanguage) != null
                    && AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).getSearchWord() != null) {
                AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).setSearchWord("");
            }

        } else {
            AppData.getInstance().setMapSearchWordFilter("");
        }

        // Resetting the adapter redraws the cleared flags.
        filterPanel.itemAdapter.notifyDataSetChanged();
        filterPanel.itemsGrid.setAdapter(filterPanel.itemAdapter);

        updateSearchResults();
    }

    public void hideFilter(View view) {
        if (filterPanel != null) {
            filterPanel.popupWindow.dismiss();
        }
    }

    /**
     * Returns the filter tree for the current node or the global one, building it on first use
     * from the cached ad tag index pruned to campaignIds.
     */
    public final List<FilterItem> getFilterItems() {
        // With no node, the build runs only while the global list is still null; once an empty
        // list is set, it is not rebuilt, even if campaignIds was empty at that moment.
        if (currentLanguage == null || currentLanguage.isEmpty()) {
            if (AppData.getInstance().getMapFilter() == null) {
                AppData.getInstance().setMapFilter(new ArrayList<FilterItem>());
                // An empty campaignIds leaves the list empty; a failed clone is only logged and
                // the list is returned as it stands.
                if (!campaignIds.isEmpty()) {
                    try {

                        // The pruning runs on a clone of the cached index rather than on the
                        // cached object itself.
                        AdsNodeTagIndex filterAdValid = (AdsNodeTagIndex) AppData.getInstance().getFilterAdsCache().clone();
                        filterAdValid.filterByCampaignIds(new HashSet<Integer>(campaignIds));
                        filterAdValid.reduceTreeLevels();

                        buildFilterTree(filterAdValid, null);


                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }

                }
            }

            return AppData.getInstance().getMapFilter();
        } else {
            // The node's wrapper and list are created on demand, and the build runs whenever the
            // node's list is empty.
            if (AppData.getInstance().getMapOfNodeFilters() == null) {
                AppData.getInstance().setMapOfNodeFilters(new HashMap<String, FilterWrapper>());
            }
            if (AppData.getInstance().getMapOfNodeFilters().get(currentLanguage) == null) {
                AppData.getInstance().getMapOfNodeFilters().put(currentLanguage, new FilterWrapper());
            }
            if (AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).getListOfItems() == null) {
                AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).setListOfItems(new ArrayList<FilterItem>());
            }
            // Because an empty list triggers a build, a node with no matching tags tries again on
            // each call.
            if (AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).getListOfItems().isEmpty()) {
                if (!campaignIds.isEmpty()) {
                    try {

                        AdsNodeTagIndex filterAdValid = (AdsNodeTagIndex) AppData.getInstance().getFilterAdsCache().clone();
                        filterAdValid.filterByCampaignIds(new HashSet<Integer>(campaignIds));
                        filterAdValid.reduceTreeLevels();

                        buildFilterTree(filterAdValid, currentLanguage);


                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }

                }
            }
            return AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).getListOfItems();
        }

    }

    /**
     * Turns the first two tag levels under filterValidItem into parent items with child items and
     * appends the parents to the list chosen by nodeId; deeper tags are ignored.
     */
    public final List<FilterItem> buildFilterTree(AdsNodeTagIndex filterValidItem, String nodeId) {

        // Items are appended and never cleared, so callers run this only on an empty or new list,
        // which the wrapper for nodeId must already hold.
        if (!filterValidItem.getChildTags().isEmpty()) {
            for (String key : filterValidItem.getChildTags().keySet()) {
                AdsNodeTagIndex validItem = filterValidItem.getChildTags().get(key);

                FilterItem fItem = new FilterItem();

                fItem.nodeId = validItem.getDictionaryNodeId();
                String nodeValue = validItem.getDictionaryNodeId();
                // An id with exactly two dash-separated parts is looked up by its second part; for
                // example, "tag-42" uses "42", while "42" and "a-b-c" are used unchanged.
                String[] values = nodeValue.split("-");
                if (values.length == 2) {
                    nodeValue = values[1];
                }

                fItem.label = AppData.getInstance().getDestination().getNodeById(nodeValue).getName();
                fItem.key = key;
                fItem.ids = new ArrayList<>(validItem.getCampaignIds());

                // Each grandchild tag becomes a child item with its own campaign ids, labelled the
                // same way as the parent.
                for (String keyT2 : validItem.getChildTags().keySet()) {
                    AdsNodeTagIndex validItem2 = validItem.getChildTags().get(keyT2);

                    FilterItem fItemT2 = new FilterItem();

                    fItemT2.nodeId = validItem2.getDictionaryNodeId();
                    nodeValue = validItem2.getDictionaryNodeId();
                    values = nodeValue.split("-");
                    if (values.length == 2) {
                        nodeValue = values[1];
                    }

                    fItemT2.label = AppData.getInstance().getDestination().getNodeById(nodeValue).getName();
                    fItemT2.key = keyT2;
                    fItemT2.ids = new ArrayList<>(validItem2.getCampaignIds());

                    fItem.getChildren().add(fItemT2);
                }

                // A null nodeId selects the global list; otherwise the node's FilterWrapper list
                // is used.
                if (nodeId == null) {
                    AppData.getInstance().getMapFilter().add(fItem);
                } else {
                    AppData.getInstance().getMapOfNodeFilters().get(nodeId).getListOfItems().add(fItem);
                }
            }
        }

        // The returned list is the same instance that was filled.
        if (nodeId == null) {
            return AppData.getInstance().getMapFilter();
        } else {
            return AppData.getInstance().getMapOfNodeFilters().get(nodeId).getListOfItems();
        }

    }


    /**
     * Returns the stored search word for the current node or the global one; it never returns
     * null, because missing containers are created and a null word becomes "".
     */
    public final String getSearchWord2() {

        if (currentLanguage != null && !currentLanguage.isEmpty()) {
            if (AppData.getInstance().getMapOfNodeFilters() == null) {
                AppData.getInstance().setMapOfNodeFilters(new HashMap<String, FilterWrapper>());
            }
            if (AppData.getInstance().getMapOfNodeFilters().get(currentLanguage) == null) {
                AppData.getInstance().getMapOfNodeFilters().put(currentLanguage, new FilterWrapper());
            }
            if (AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).getSearchWord() == null) {
                AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).setSearchWord("");
            }

            return AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).getSearchWord();
        } else {
            if (AppData.getInstance().getMapSearchWordFilter() == null)
                AppData.getInstance().setMapSearchWordFilter("");

            return AppData.getInstance().getMapSearchWordFilter();
        }
    }

    /**
     * For the normal list, resolves background, font and gradient colors from the node's gallery
     * settings or the inherited defaults, and returns the background as a drawable; otherwise it
     * returns null.
     */
    @Override
    public final Drawable getIcon() {
        // A missing node or missing gallery field falls back to the inherited getter for that
        // color.
        if (isNormalList) {
            Node n = AppData.getInstance().getNodeById(currentLanguage);
            String bg = n != null && n.getGalleryBGColor() != null ? n.getGalleryBGColor() : this.getBackgroundColor();

            String fc = n != null && n.getGalleryFontColor() != null ? n.getGalleryFontColor() : this.getFontColor();

            String gb = n != null && n.getGalleryGradientBGColor() != null
                    ? n.getGalleryGradientBGColor() : this.getGradientBackgroundColor();

            // Each color is parsed on its own, so one bad string keeps only that field's previous
            // value; for example, "#FF0000" parses to 0xffff0000.
            try {
                backgroundColor = Color.parseColor(bg);
            } catch (Exception e) {
                // if we can't parse neither default is OK
            }

            try {
                fontColor = Color.parseColor(fc);
            } catch (Exception e) {
                // if we can't parse neither default is OK
            }

            try {
                gradientColor = Color.parseColor(gb);
            } catch (Exception e) {
                // if we can't parse neither default is OK
            }

            // The drawable uses backgroundColor as it stands after parsing, whether the parse
            // succeeded or not.
            return new ColorDrawable(this.backgroundColor);
        } else {
            return null;
        }
    }

    /**
     * Handles the end of a debounce task by running the pending search and re-arming the debounce.
     */
    @Override
    @EventSubscriber
    public void onAsyncTaskResult(ResultMessage msg) {
        super.onAsyncTaskResult(msg);
        // The task is recognised only by an exact text match on its result message.
        if (msg.text.equals("Executed TaskHandleQuickClickOnSearchWord")) {


            // A pending skip set by clearFilter is consumed here instead of running the search.
            if (!skipNextSearch) {
                updateSearchResults();
            } else {
                skipNextSearch = false;
            }

            // Resetting the stamp lets the next keystroke start a new task.
            searchDebounce.millis = 0;
        }

    }

    /**
     * Reads the extras, sets up the search box and services fragment, and builds the grid layout
     * manager; the adapter is created later, in onStart.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayMetrics = getResources().getDisplayMetrics();
        setContentView(R.layout.activity_hotel_poi_recycle_grid_static_nd);
        displayMetrics = getResources().getDisplayMetrics();
        Bundle bundle = getIntent().getExtras();


        // Without extras, the title, node, list type and advertIds keep their defaults.
        if (bundle != null) {
            activityTitle = bundle.getString("activityTitle");
            // currentLanguage is filled from the "nodeId" extra and decides which AppData store is
            // used throughout the activity.
            currentLanguage = bundle.getString("nodeId");
            startedBySearch = bundle.getBoolean("startedBySearch");
            String listViewType = bundle.getString("listViewType");
            isCircleList = "ROND".equals(listViewType);
            isNormalList = true;

            // A known node replaces the title with its name, and each open with a node id saves an
            // Open action log for that node.
            if (currentLanguage != null) {
                Node previouslyNavigatedTo = AppData.getInstance().getNodeById(currentLanguage);
                if (previouslyNavigatedTo != null) {
                    activityTitle = previouslyNavigatedTo.getName();
                    if (previouslyNavigatedTo.getLink() != null && previouslyNavigatedTo.getLink().getParams() != null) {
                        previouslyNavigatedTo.getLink().getParams().get("type").equals("SPE");
                    }
                }

                ActionLog action = new ActionLog();
                action.setDate(new Date().getTime());
                action.setObjecttype(ActionLog.ObjectType.Node);
                action.setObjectAction(ActionLog.ObjectAction.Open);
                if (currentLanguage != null) {
                    action.setObjectId(currentLanguage);
                }
                UserCacheDb.getInstance(this).saveActionLog(action);
            }

            // A null list means onStart shows every banner from AdsManager.
            advertIds = bundle.getStringArrayList("advList");

            speType = AppData.getInstance().getCurrentSpeType();

        }


        // The normal list shows the simple search row and wires its clear icon, focus and Done-key
        // handling.
        if (isNormalList) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.simpleSearchViewRL);
            rl.setVisibility(View.VISIBLE);
            final EditText searchEdit = (EditText) findViewById(R.id.simpleSearchView);

            searchEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // The clear icon is visible only while the field holds text.
                    ImageView clearIcon = (ImageView) findViewById(R.id.clear_icon);
                    clearIcon.setVisibility(searchEdit.getText().length() == 0 ? View.GONE : View.VISIBLE);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });


            // A one-shot flag in AppData empties the word and is reset immediately, so it applies
            // only once.
            if (AppData.getInstance().isClearSearch()) {
                searchWord = "";
                AppData.getInstance().setClearSearch(false);
            }

            searchEdit.setText(searchWord);

            // FocusClearListener empties the field on focus only when it holds exactly "NAME".
            searchEdit.setOnFocusChangeListener(new FocusClearListener(searchEdit));

            // The Done action runs searchAds and returns true to consume the event; other actions
            // fall through to the default handling.
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        searchAds(v);
                        return true;
                    }
                    return false;
                }
            });
        }

        // On first creation the services fragment is added only when a non-empty cache file exists
        // or a connection is usable; otherwise calls are disabled.
        if (savedInstanceState == null) {
            File serviceCache = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            // The && binds tighter than ||, so this reads as (exists and non-empty) or connection
            // usable.
            if (serviceCache.exists() && serviceCache.length() != 0 || AppState.isConnectionUsable()) {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = serviceCache;

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.add(R.id.serviceListContainer, serviceListFragment, "777");
                fragmentTransaction.commit();
            } else {
                isCallEnabled = false;
            }
        } else {
            // After recreation, the retained fragment is found by its "777" tag and rebound to
            // this activity; any failure here is swallowed.
            try {
                serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception e) {

            }
        }

        filterable = true;
        isPaused = false;

        // Falls back to the special offers title when no title was found.
        String title = activityTitle != null ? activityTitle : getResources().getString(R.string.special_offers);

        setupToolbar(title);
        adjustMapButton();
        // The map button is hidden after adjustMapButton has run.
        View mapButton = findViewById(R.id.buttonShowOnMapCV);
        mapButton.setVisibility(View.GONE);

        // This local buffer shadows the static sb field within onCreate.
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < 5; i++) {
            int randomNumber = secureRandom.nextInt(0x23); // 0(inclusive) to 35(exclusive)
            sb.append((String.valueOf("0123456789abcdefghiklmnopqrstuvwxyz".charAt(randomNumber))));
        }

        randomTag = sb.toString();


        int screenWidth = displayMetrics.widthPixels;

        // Circle lists take their column count from a resource, normal lists from
        // computeGridMetrics, and any other list from another resource.
        columnCount = 1;

        if (isCircleList) {
            columnCount = getResources().getInteger(R.integer.cirle_list_column_number);
        } else if (isNormalList) {
            GridMetrics gridMetrics = computeGridMetrics();
            columnCount = gridMetrics.columnCount;
        } else {
            columnCount = getResources().getInteger(R.integer.normal_list_column_number);
        }

        distanceNotificationView = findViewById(R.id.distanceNotificationView);
        distanceNotificationView.setDistancePoiChangeListener(new DistanceChangeListener() {
            @Override
            public void onDistancePoiChanged() {
                poiDistances.clear();
                throw new NullPointerException();
            }
        });

        distanceNotificationView.refresh();
        recyclerView = findViewById(R.id.poiGridRecyclerView);
        recyclerView.setNestedScrollingEnabled(false);

        // columnCount is the total span per row that the span lookup works against.
        layoutManager = new GridLayoutManager(this, columnCount);

        layoutManager.setSmoothScrollbarEnabled(true);

        for (Object b : displayItems) {
            ((AdsBanner) b).priority = 4;
        }

        // Priorities 1 and 6 fill a whole row, priority 4 takes two cells in the normal list, and
        // everything else takes one; for example, with 4 columns a priority-4 banner takes 2
        // cells.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions past the end of displayItems get one cell, so a lookup during a list
                // change does not index out of range.
                if (position >= displayItems.size()) return 1;

                if (((AdsBanner) (displayItems.get(position))).priority == 1 || ((AdsBanner) (displayItems.get(position))).priority == 6) {

                    return columnCount;
                } else if (isNormalList && ((AdsBanner) (displayItems.get(position))).priority == 4) {
                    return 2;

                } else {
                    return 1;
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        // searchDebounce must exist before showFilterPanel or onAsyncTaskResult runs.
        searchDebounce = new StartTime();
        searchDebounce.millis = 0;
    }


    /**
     * Selects the banners to show, computes column width and distance labels, builds the adapter,
     * runs the first search and restores the scroll position.
     */
    @Override
    public final void onStart() {
        super.onStart();

        // Only banners whose campaignId string appears in advertIds are kept, and their order
        // follows AdsManager.ads.
        if (advertIds != null) {
            AdsManager.getInstance();
            ArrayList<AdsBanner> selected = new ArrayList<>();
            for (AdsBanner banner : AdsManager.ads) {
                if (advertIds.contains(banner.campaignId)) {
                    selected.add(banner);
                }
            }
            filteredItems = selected;
        } else {
            AdsManager.getInstance();
            // Without a list, filteredItems is AdsManager.ads itself rather than a copy.
            filteredItems = AdsManager.ads;
        }

        // Half the gutter on each side of the grid.
        recyclerView.setPadding(AGActionBarActivity.counter / 2, 0, AGActionBarActivity.counter / 2, 0);

        // In layout mode 0 the search row is fixed at 40dp; for example, a density of 3 gives 120
        // pixels.
        if (bottomBarLayoutMode == 0) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.simpleSearchViewRL);
            ViewGroup.LayoutParams params = rl.getLayoutParams();
            params.height = (int) (40 * AGActionBarActivity.displayMetrics.density);
        }

        // The total width is the column widths plus (columns + 1) gutters; if that exceeds the
        // screen, the columns shrink to fit.
        float totalWidth = 0;
        int colWidth = 0;

        int resourceId4 = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int navigationBarHeight = 0;
        if (resourceId4 > 0) {
            navigationBarHeight = getResources().getDimensionPixelSize(resourceId4);
        }

        // The metrics keep the span count chosen in onCreate rather than the one
        // computeGridMetrics returns.
        GridMetrics gm = computeGridMetrics();
        gm.columnCount = columnCount;
        totalWidth = gm.columnWidth * gm.columnCount;
        totalWidth += (gm.columnCount + 1) * counter;

        // For example, with 3 columns, a gutter of 16 and a 1080-pixel screen, 1080 - 64 = 1016
        // and integer division gives columns of 338.
        if (totalWidth > AGActionBarActivity.displayMetrics.widthPixels) {
            colWidth = AGActionBarActivity.displayMetrics.widthPixels;
            colWidth = colWidth - (gm.columnCount + 1) * counter;
            gm.columnWidth = colWidth / gm.columnCount;
        }

        // A set type other than "ALL" keeps only banners whose speType equals it.
        List<AdsBanner> validItems = filteredItems;
        if(speType != null && !speType.equals("ALL")) {
            validItems = new ArrayList();
            for(AdsBanner item: filteredItems) {
                if(speType.equals(item.speType))
                    validItems.add(item);
            }
        }


        // allItems becomes the pool for searches, for campaignIds and for the distance map.
        allItems = validItems;

        Map<String,String> distances = new HashMap();

        // Each campaignId must be a decimal integer string, because Integer.parseInt throws on
        // anything else.
        campaignIds = new ArrayList();
        for (AdsBanner b : allItems) {
            campaignIds.add(Integer.parseInt(b.campaignId));
            String dist = null;
            // A landing that is neither null nor "node" is read as a POI id, and the distance is
            // measured to that POI when a distance location is known and the POI is not
            // user-defined.
            if (b.landing != null && !b.landing.equals("node")) {
                PoiItem p = AppData.getInstance().getDestinationPoiById(b.landing);
                if (p != null) {
                    LatLng ppos = AppData.getInstance().getDistanceLocation();
                    if (ppos != null && !p.isUserDefined()) {
                        LatLng latLng = p.latLng;

                        double dd = HotelCacheUtil.haversineDistance(latLng.getLat(), latLng.getLng(), ppos.getLat(), ppos.getLng());
                        // Whole kilometres and leftover metres; for example, 2345.6 gives 2 and
                        // 345, and the label reads "2" + KM + " 345" + M.
                        int km = (int) (dd / 1000);
                        int m = (int)(dd%1000);

                        // The shared builder is emptied before each label; exactly 2000 gives "2"
                        // + KM + " " and under one metre gives an empty label.
                        sb.delete(0, sb.length());
                        sb.append("");
                        if(km > 0) {
                            sb.append(km);
                            sb.append(KM);
                            sb.append(" ");
                        }

                        // Metres are appended only when the remainder is positive.
                        if(m > 0) {
                            sb.append(m);
                            sb.append(M);
                        }

                        dist = sb.toString();
                    }
                }
            } else {

                // Otherwise the label uses the nearest of the banner's target POIs that can be
                // resolved.
                List<String> targetIds = b.getTargetIds();
                List<PoiItem> poiList = new ArrayList<>();
                for(String tid: targetIds) {
                    PoiItem p = AppData.getInstance().getDestinationPoiById(tid);
                    if(p != null) {
                        poiList.add(p);
                    }
                }
                if(!poiList.isEmpty()) {
                    LatLng ppos = AppData.getInstance().getDistanceLocation();
                    if(ppos != null) {
                        // 100000000 is a sentinel, and no label is made unless some POI is closer
                        // than it.
                        double mind = 100000000;
                        for(PoiItem p: poiList) {
                            LatLng latLng = p.latLng;
                            double dd = HotelCacheUtil.haversineDistance(latLng.getLat(), latLng.getLng(), ppos.getLat(), ppos.getLng());
                            if(dd < mind) {
                                mind = dd;
                            }
                        }
                        // The nearest distance is formatted with the same kilometre and metre
                        // rules as above.
                        if(mind < 100000000) {
                            int km = (int) (mind / 1000);
                            int m = (int)(mind%1000);

                            sb.delete(0, sb.length());
                            sb.append("");
                            if(km > 0) {
                                sb.append(km);
                                sb.append(KM);
                                sb.append(" ");
                            }

                            if(m > 0) {
                                sb.append(m);
                                sb.append(M);
                            }

                            dist = sb.toString();
                        }
                    }
                }
            }
            // Banners without a label get no entry, and the map is keyed by campaignId.
            if(dist != null) {
                distances.put(b.campaignId, dist);
            }
        }

        // The adapter receives the display list that updateSearchResults hands to the load task,
        // together with the colors, metrics, distances and type.
        adapter = new PoiGridAdapter(this, displayItems, AGActionBarActivity.displayMetrics.density, fontColor, gradientColor, gm, distances, speType);
        recyclerView.setAdapter(adapter);

        // First search over the freshly built allItems.
        updateSearchResults();

        // Posting defers the scroll until the view processes its queue, after the adapter has been
        // set.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                layoutManager.scrollToPosition(savedScrollPosition);
            }
        });

        // The filter icon at index 1 reflects the current filter state, the same way the dismiss
        // listener updates it.
        if (progressDialog != null) {


            if (isExpanded()) {
                progressDialog.setItemIcon(1, R.drawable.filter_128_gold_complete);
            } else {
                progressDialog.setItemIcon(1, R.drawable.filter_128_gold_empty);
            }

            progressDialog.adapter.notifyDataSetChanged();
            progressDialog.gridView.setAdapter(progressDialog.adapter);
        }

    }

    /**
     * Opens the chosen ad's details, ignoring taps that come within one second of the last
     * accepted one.
     */
    @Override
    public final void onViewTextChosen(View view, String route) {
        long currentTime = SystemClock.elapsedRealtime();
        // For example, with taps at 5000 and 5600, the second is dropped; a tap at 6100 is
        // accepted, because 1100 is greater than 1000.
        boolean acceptAction = currentTime - lastActionTime > 1000; // milliseconds

        if (acceptAction) {
            lastActionTime = currentTime; // update time only if we take the action
            openAdDetails(route);
        }
    }

    /**
     * True when a search word is stored or any filter item is selected, by the same parent and
     * child rule as showFilterPanel; calling it can create AppData entries and build the tree.
     */
    @Override
    public final boolean isExpanded() {

        boolean stateAny = false;

        // getSearchWord2 never returns null; the null test is extra guarding.
        String searchText = getSearchWord2();
        if (searchText != null && !searchText.isEmpty()) {
            stateAny = true;
        } else {
            // The loop stops at the next item once a selection has been found.
            for (FilterItem i : getFilterItems()) {
                if (stateAny) {
                    break;
                }
                if (i.getChildren().size() > 0) {
                    for (FilterItem j : i.getChildren()) {
                        if (j.selected) {
                            stateAny = true;
                        }
                    }
                } else {
                    if (i.selected) {
                        stateAny = true;
                    }
                }
            }
        }

        return stateAny;
    }

    /**
     * Reopens the filter panel at the buttons menu and closes progressDialog through a task.
     */
    @Override
    public final void collapse() {
        showFilterPanel(buttonsMenuLayout);
        TaskClosePopup task = new TaskClosePopup(progressDialog);
        task.execute();
    }

    /**
     * The back transition animation is set after the default back handling.
     */
    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stores the first visible position for onStart to restore.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if (layoutManager != null) {
            savedScrollPosition = layoutManager.findFirstVisibleItemPosition();
        }
    }

    /**
     * Stores the trimmed text of the simple search box as the node's search word and reruns the
     * search.
     */
    public void searchAds(View view) {
        EditText searchEdit = (EditText) findViewById(R.id.simpleSearchView);
        String searchText = searchEdit.getText().toString().trim();

        InputMethodManager inputManager =
                (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden using the window token of the view that triggered the search.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        searchEdit.clearFocus();

        // The word is always written to the per-node map keyed by currentLanguage, creating the
        // map and wrapper on demand.
        if (AppData.getInstance().getMapOfNodeFilters() == null) {
            AppData.getInstance().setMapOfNodeFilters(new HashMap<String, FilterWrapper>());
        }
        if (AppData.getInstance().getMapOfNodeFilters().get(currentLanguage) == null) {
            AppData.getInstance().getMapOfNodeFilters().put(currentLanguage, new FilterWrapper());
        }
        if (AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).getSearchWord() == null) {
            AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).setSearchWord("");
        }
        // updateSearchResults reads the word back from this store.
        AppData.getInstance().getMapOfNodeFilters().get(currentLanguage).setSearchWord(searchText);
        updateSearchResults();
    }

    /**
     * Alias of searchAds.
     */
    public void searchPois(View view) {
        searchAds(view);
    }


    public void setType(View v) {

    }

    /**
     * Empties the search box, then either leaves the screen, when it was opened from a search, or
     * reruns the search with an empty word.
     */
    public void clearAds(View view) {
        EditText searchEdit = (EditText) findViewById(R.id.simpleSearchView);
        searchEdit.setText("");
        // Leaving is chosen only when the "startedBySearch" extra was true.
        if (startedBySearch) {
            onBackPressed();
        } else {
            searchAds(view);
        }
    }

    /**
     * Alias of clearAds.
     */
    public void clearSearch(View view) {
        clearAds(view);
    }


    public void onclickAds(View v) {

    }


    /**
     * Opens FastMapActivity for this node with route id 0 and the advertIds list, which may be
     * null.
     */
    public void showOnMap(View view) {

        Intent mainIntent = new Intent(this, FastMapActivity.class);

        Bundle b = new Bundle();
        b.putInt("key_route_id", 0);
        b.putString("nodeId", currentLanguage);

        b.putStringArrayList("poiList", advertIds);

        // The filter flag is added only while filters are active; otherwise the extra is absent.
        if (isExpanded()) {
            b.putBoolean("isFilterAppliedForNode", true);
        }


        mainIntent.putExtras(b);
        startActivity(mainIntent);
    }

    /**
     * Starts the button's alpha animation and opens the map at once, without waiting for the
     * animation.
     */
    public void showOnMapOrAnimation(View view) {
        view.startAnimation(alphaAnimation);
        showOnMap(view);
    }

    /**
     * Switches the panel between grid and list presentation and rebuilds it; nothing happens while
     * no panel exists.
     */
    public void switchFilterView(View btn) {
        if (filterPanel != null) {
            filterPanel.popupWindow.dismiss();
            // Any value other than "grid" becomes "grid"; the panel is rebuilt because the
            // presentation is passed in when it is constructed.
            if (AppData.getInstance().getFilterViewPresentation().equals("grid")) {
                AppData.getInstance().setFilterViewPresentation("list");
            } else {
                AppData.getInstance().setFilterViewPresentation("grid");
            }
            showFilterPanel(buttonsMenuLayout);
        }

    }

}
