/*
 * Reports a tap on an image row by passing the tapped view and the image id to the adapter's
 * ViewTextCallback. The callback is read at tap time, and if none is set the tap is ignored.
 */
package app.ui.adapter;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

public final class LabelledImageClickListener implements View.OnClickListener {

    public final ImageListAdapter.ImageViewHolder holder;
    public final ILabelledImage image;

    public LabelledImageClickListener(ImageListAdapter.ImageViewHolder holder, ILabelledImage image) {
        this.holder = holder;
        this.image = image;
    }

    @Override
    public void onClick(View v) {
        ViewTextCallback listener = holder.adapter.listener;
        if (listener != null) {
            listener.onViewTextChosen(v, image.getId());
        }
    }

}
