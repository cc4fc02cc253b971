/*
 * Shows labelled filter images, each with a thumbnail, a name and a checkbox whose look reflects
 * whether the image's id is in a selection list. The adapter binds each row and attaches an
 * ImageSelectListener. That listener reaches back through the holder's outer reference to toggle
 * the id in selectedIds and report it to hotelCallback. The selection list is the one handed to
 * the constructor, so the caller sees every change made to it in place.
 */
package app.ui.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

import java.util.ArrayList;
import java.util.List;

public final class FilterImageAdapter extends RecyclerView.Adapter<FilterImageAdapter.FilterImageViewHolder> {
    public List<ILabelledImage> images = new ArrayList<ILabelledImage>();
    /**
     * Ids of checked images. They are read on every bind and changed by ImageSelectListener, so
     * this list must not be null.
     */
    public ArrayList<String> selectedIds;
    public ViewTextCallback hotelCallback;

    public FilterImageAdapter(List<ILabelledImage> images, ViewTextCallback callback, ArrayList<String> selectedIds) {
        this.images = images;
        this.hotelCallback = callback;
        this.selectedIds = selectedIds;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so one view type is enough.
        return 0;
    }

    @NonNull
    @Override
    public FilterImageAdapter.FilterImageViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.map_hotels_filters_full_screen_sub_item, parent, false);
        return new FilterImageAdapter.FilterImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final FilterImageAdapter.FilterImageViewHolder holder, int position) {
        ILabelledImage image = images.get(position);

        String imagePath = image.getImg();

        // Thumbnails are looked up under the image name with "-mobile" swapped for "-thumb", e.g.
        // "a-mobile.jpg" becomes "a-thumb.jpg". Names without "-mobile" pass through unchanged.
        imagePath = imagePath.replace("-mobile", "-thumb");
        Drawable imageFile = AppData.getInstance().getImageByName(imagePath, holder.image);
        holder.image.setImageDrawable(imageFile);
        holder.nameText.setText(image.getName());
        // The checkbox look is set on every bind because holders are recycled and may still show
        // another row's state.
        if (selectedIds.contains(image.getId())) {
            holder.checkbox.setBackgroundResource(R.drawable.ic_background_square_2);
        } else {
            holder.checkbox.setBackgroundResource(R.drawable.ic_background_square);
        }

        // A fresh listener on each bind ties the click to this row's current image rather than to
        // whichever image the holder showed before.
        ImageSelectListener listener = new ImageSelectListener(holder, image);
        holder.itemRoot.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public final class FilterImageViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout itemRoot;
        public ImageView image;
        public TextView nameText;
        public ImageView checkbox;
        // lets listeners outside the adapter reach its state
        final FilterImageAdapter outer = FilterImageAdapter.this;

        public FilterImageViewHolder(View view) {
            super(view);
            this.itemRoot = view.findViewById(R.id.item);
            this.image = view.findViewById(R.id.icon);
            this.nameText = view.findViewById(R.id.title);
            this.checkbox = view.findViewById(R.id.checkbox);
        }
    }
}
