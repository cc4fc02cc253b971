/*
 * Opens and closes the sub-filter panel for one parent tag inside a FilterViewFast. Opening builds
 * the tag's children keyed by node id and loads their items from the database. It then preselects
 * either the subset saved for this parent or all children. Finally it installs an adapter callback
 * and a select-all handler. Both keep the shared AppData state, the selected-items panel and the
 * filter view's item list in step. That shared state is the selected tags plus the map from parent
 * id to chosen child subset. A click while the panel is open acts as pressing OK. Every click then
 * rebinds the OK card.
 */
package app.ui.support;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.audioguide.ui.components.FilterViewFast;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.misc.TagIndex;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

import app.ui.adapter.FilterImageAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TagExpandClick implements View.OnClickListener {

    public final FilterViewFast filterView;
    public final ImageView expandIcon;
    public final PoiTagIndex tagIndex;
    public final RelativeLayout childContainer;
    public final ImageView childIcon;

    public TagExpandClick(FilterViewFast filterView, ImageView expandIcon, PoiTagIndex tagIndex, RelativeLayout childContainer, ImageView childIcon) {
        this.filterView = filterView;
        this.expandIcon = expandIcon;
        this.tagIndex = tagIndex;
        this.childContainer = childContainer;
        this.childIcon = childIcon;
    }

    @Override
    public final void onClick(View view) {
        // A visible sub-filter recycler is the open state. Clicking again closes it through the OK
        // card's current listener and turns the arrow back.
        if (filterView.subFilterRecycler.getVisibility() == View.VISIBLE) {
            filterView.okButtonCard.performClick();
            expandIcon.setRotation(0);
        } else {
            expandIcon.setRotation(180);

            Map<String, TagIndex> indexes;
            Map<String, PoiTagIndex> childTags = tagIndex.getChildTags();
            // Maps each child's node id to the child. The same ids serve as database keys and as
            // the adapter's selection values, and the inner listeners use this map later.
            indexes = new HashMap<>();

            ArrayList<PoiTagIndex> childList = new ArrayList<>(childTags.values());
			indexes.clear();
			// If two children share a node id, only the last one is kept.
			for (PoiTagIndex t : childList) {
				indexes.put(t.getDictionaryNodeId(), t);
			}

			// poisFull's size is compared later with the selection size to detect that every child
			// is selected.
			ArrayList<ILabelledImage> poisFull = GlobalSearchHelper.getFromDbsByIds(new ArrayList<>(indexes.keySet()));
			final ArrayList<String> selectedIds = new ArrayList<>();
            // A saved non-empty subset means an earlier partial choice. Otherwise every child
            // counts as selected, so three children with no saved subset preselect all three ids.
            Set<PoiTagIndex> subidx = AppData.getInstance().getSubTagIndexMap().get(tagIndex.getDictionaryNodeId());
            if (subidx != null && !subidx.isEmpty()) {
                for (PoiTagIndex i : subidx) {
                    selectedIds.add(i.getDictionaryNodeId());
                }
            } else {
                selectedIds.addAll(indexes.keySet());
            }
			// Each toggle reconciles the shared state from the adapter's selectedIds as they stand
			// when the callback runs.
			filterView.filterImageAdapter = new FilterImageAdapter(poisFull, new ViewTextCallback() {
                @Override
                public final void onViewTextChosen(View view, String name) {
                    // With nothing selected, the parent tag leaves the selection and its chip is
                    // removed. The parent item also goes back into the filtered list in name order
                    // if it is absent, and the adapter is told the index where it landed.
                    if (filterView.filterImageAdapter.selectedIds.isEmpty()) {
                        AppData.getInstance().getSubTagIndexMap().remove(tagIndex.getDictionaryNodeId());
                        AppData.getInstance().getSelectedTags().remove(tagIndex);
                        filterView.selectedItemsPanel.removeView(childContainer);
                        ILabelledImage localInstance = (ILabelledImage) filterView.poiById.get(tagIndex.getDictionaryNodeId());
                        if (! filterView.filteredPois.contains(localInstance)) {
                            filterView.filteredPois.add(localInstance);
                            Collections.sort(filterView.filteredPois, filterView.nameComparator);
                            filterView.imageAdapter.notifyItemInserted(filterView.filteredPois.indexOf(localInstance));
                        }
                    } else {
                        // Set.add returns true only on the first add, so the chip is appended and
                        // the strip's scroll animated only then.
                        if (AppData.getInstance().getSelectedTags().add(tagIndex)) {
                            filterView.selectedItemsPanel.addView(childContainer);
                            ObjectAnimator animation = ObjectAnimator.ofInt(filterView.scrollView, "scrollX", 9000);
                            animation.start();
                        }
                        // Selecting every loaded child is stored as no subset, the same as a
                        // whole-tag selection, and the partial marker is hidden. For example, 2 of
                        // 3 selected stores a two-element set and shows the marker.
                        if (filterView.filterImageAdapter.selectedIds.size() == poisFull.size()) {
                            AppData.getInstance().getSubTagIndexMap().remove(tagIndex.getDictionaryNodeId());
                            childIcon.setVisibility(View.INVISIBLE);
                        } else {
                            Set<PoiTagIndex> newSet = new HashSet<>();
                            for (String nid : filterView.filterImageAdapter.selectedIds) {
                                // Ids are mapped back to child tags through indexes, so an id
                                // missing from it would add null to the set.
                                newSet.add((PoiTagIndex) indexes.get(nid));
                            }
                            AppData.getInstance().getSubTagIndexMap().put(tagIndex.getDictionaryNodeId(), newSet);
                            childIcon.setVisibility(View.VISIBLE);
                            childIcon.bringToFront();
                        }
                    }
                    // Runs after the shared state changes, so the latch, the select-all icon and
                    // the filter all see the new selection.
                    filterView.updateLatchVisibility();
                    FilterViewFast.updateSelectAllIcon(filterView, tagIndex);
                    filterView.applyFilter();
                }
            }, selectedIds);
            filterView.subFilterRecycler.setAdapter(filterView.filterImageAdapter);

            // Rebound on every open, so it acts on this parent tag and this click's indexes.
            filterView.selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Clears the selection and the saved subset first. The branch then either
                    // deselects the whole tag, if it was selected, or selects every child id and
                    // adds the tag.
                    filterView.filterImageAdapter.selectedIds.clear();
                    AppData.getInstance().getSubTagIndexMap().remove(tagIndex.getDictionaryNodeId());
                    childIcon.setVisibility(View.INVISIBLE);
                    ILabelledImage localInstance;
                    if (AppData.getInstance().getSelectedTags().contains(tagIndex)) {
                        AppData.getInstance().getSelectedTags().remove(tagIndex);
                        filterView.selectedItemsPanel.removeView(childContainer);
                        localInstance = (ILabelledImage) filterView.poiById.get(tagIndex.getDictionaryNodeId());
                        if (! filterView.filteredPois.contains(localInstance)) {
                            filterView.filteredPois.add(localInstance);
                            Collections.sort(filterView.filteredPois, filterView.nameComparator);
                            filterView.imageAdapter.notifyItemInserted(filterView.filteredPois.indexOf(localInstance));
                        }
                    } else {
                        filterView.filterImageAdapter.selectedIds.addAll(indexes.keySet());
                        AppData.getInstance().getSelectedTags().add(tagIndex);
                        filterView.selectedItemsPanel.addView(childContainer);
                        localInstance = (ILabelledImage) filterView.poiById.get(tagIndex.getDictionaryNodeId());
                        filterView.imageAdapter.notifyItemInserted(filterView.filteredPois.indexOf(localInstance));
                    }
                    // The whole sub-list is redrawn because many selection marks can change at
                    // once.
                    filterView.filterImageAdapter.notifyDataSetChanged();
                    filterView.updateLatchVisibility();
                    FilterViewFast.updateSelectAllIcon(filterView, tagIndex);
                    filterView.applyFilter();
                }
            });
			// Shows the sub-list, the select-all row and the OK card in place of the main filter
			// list.
			filterView.subFilterRecycler.setVisibility(View.VISIBLE);
            filterView.selectAllLayout.setVisibility(View.VISIBLE);
			filterView.okButtonCard.setVisibility(View.VISIBLE);
			filterView.filterRecycler.setVisibility(View.GONE);
            FilterViewFast.updateSelectAllIcon(filterView, tagIndex);
		}
        
		// Rebound on every click, including the closing one, so OK resets the arrow belonging to
		// this listener.
		filterView.okButtonCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                expandIcon.setRotation(0);
                FilterViewFast.resetSubFilterViews(filterView);
            }
        });
    }
}
