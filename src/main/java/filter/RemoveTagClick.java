package filter;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.components.FilterViewFast;
import com.cyrotia.mtg.model.misc.PoiTagIndex;

import java.util.Collections;

/**
 * The cross on a selected tag chip: drops the tag and its sub-tag choice, puts the tag back into
 * the tag grid in name order, rebuilds the chips and reruns the filter.
 */
public final class RemoveTagClick implements View.OnClickListener {
    public final FilterViewFast filterView;
    public final PoiTagIndex tag;

    public RemoveTagClick(FilterViewFast filterView, PoiTagIndex tag) {
        this.filterView = filterView;
        this.tag = tag;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onClick(View view) {
        AppData.getInstance().getSubTagIndexMap().remove(tag.getDictionaryNodeId());
        AppData.getInstance().getSelectedTags().remove(tag);
        Object item = filterView.poiById.get(tag.getDictionaryNodeId());
        if (item != null && !filterView.filteredPois.contains(item)) {
            filterView.filteredPois.add(item);
            Collections.sort(filterView.filteredPois, filterView.nameComparator);
            if (filterView.filterImageAdapter != null) {
                filterView.filterImageAdapter.notifyDataSetChanged();
            }
        }
        filterView.rebuildSelectedTags();
        filterView.updateLatchVisibility();
        filterView.applyFilter();
    }
}
