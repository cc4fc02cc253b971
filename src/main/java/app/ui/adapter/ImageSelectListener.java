/*
 * On tap, toggles one filter image's id in the adapter's shared selection list and switches its
 * checkbox look to match. It then reports the id to the adapter's callback when one is set.
 */
package app.ui.adapter;

import android.view.View;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

public final class ImageSelectListener implements View.OnClickListener {
    public final FilterImageAdapter.FilterImageViewHolder holder;
    public final ILabelledImage image;

    public ImageSelectListener(FilterImageAdapter.FilterImageViewHolder holder, ILabelledImage image) {
        this.holder = holder;
        this.image = image;
    }

    @Override
    public void onClick(View view) {
        // The checkbox and the list change together, so the shown state matches selectedIds
        // without a rebind.
        if (holder.outer.selectedIds.contains(image.getId())) {
            holder.checkbox.setBackgroundResource(R.drawable.ic_background_square);
            holder.outer.selectedIds.remove(image.getId());
        } else {
            holder.checkbox.setBackgroundResource(R.drawable.ic_background_square_2);
            holder.outer.selectedIds.add(image.getId());
        }
        if (holder.outer.hotelCallback != null) {
            holder.outer.hotelCallback.onViewTextChosen(view, image.getId());
        }
    }
}
