package support;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.audioguide.ui.components.FilterViewFast;
import com.cyrotia.mtg.model.misc.PoiTagIndex;

/**
 * A tap on a tag in the map filter's tag grid: selects the tag with that dictionary node id, or
 * deselects it when it is already chosen, then rebuilds the chips and reruns the filter.
 */
public final class TagSelectListener implements ViewTextCallback {
    public final FilterViewFast filterView;

    public TagSelectListener(FilterViewFast filterView) {
        this.filterView = filterView;
    }

    @Override
    public void onViewTextChosen(View view, String tagId) {
        PoiTagIndex root = AppData.getInstance().getFilterPoiCache();
        if (root == null || tagId == null) {
            return;
        }
        PoiTagIndex tag = root.getChildTags().get(tagId);
        if (tag == null) {
            return;
        }
        if (!AppData.getInstance().getSelectedTags().add(tag)) {
            AppData.getInstance().getSelectedTags().remove(tag);
            AppData.getInstance().getSubTagIndexMap().remove(tag.getDictionaryNodeId());
        }
        filterView.rebuildSelectedTags();
        filterView.updateLatchVisibility();
        filterView.applyFilter();
    }
}
