/*
 * Lists ILabelledImage entries as rows, each with a thumbnail, the entry name and a click listener
 * that reports the entry id to the ViewTextCallback held by the adapter. The constructor reads the
 * display metrics once, keeping the density for padding and using the screen size to choose
 * columnCount.
 */
package app.ui.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

import java.util.List;

public final class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder> {

    public List<ILabelledImage> images;
    public ViewTextCallback listener;
    /**
     * A value of 0 means a single column; only the constructor sets it, and only to 2.
     */
    public int columnCount = 0;
    public float density;

    public final class ImageViewHolder extends RecyclerView.ViewHolder{
        final ImageListAdapter adapter = ImageListAdapter.this;
        public LinearLayout container;
        public ImageView imageView;
        public TextView titleView;

        public ImageViewHolder(View itemView){
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.item);
            imageView = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.itemTitle);
        }
    }

    public ImageListAdapter(List<ILabelledImage> images, ViewTextCallback listener, int columnCount) {
        this.images = images;
        this.listener = listener;
        density = AGApplication.context.getResources().getDisplayMetrics().density;

        // Pixels divided by density give dp. At density 2.0 a 1600 by 1800 pixel screen is 800 by
        // 900 dp and gets 2 columns, while 1600 by 1500 pixels is 750 dp high and keeps 0.
        int pixelsWidth = AGApplication.context.getResources().getDisplayMetrics().widthPixels;
        int pixelsHeight = AGApplication.context.getResources().getDisplayMetrics().heightPixels;
        // Screens of at least 800dp in both directions get two columns
        if (pixelsWidth / density >= 800 && pixelsHeight / density >= 800)
        {
            this.columnCount = 2;
        }
    }

    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.map_hotels_filters_full_screen_item, parent, false);
        return new ImageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        ILabelledImage fla = (ILabelledImage) images.get(position);
        // Horizontal padding of 2dp is converted to pixels and truncated, so density 2.75 gives
        // 5.5, which is set as 5.
        holder.container.setPadding((int)(2 * density), 0, (int)(2 * density), 0);

        int width = -1;
        int height = -1;

        if (columnCount == 0) {
            width = 64;
            height = 64;
        }

        Drawable logo = null;

        // The special id uses a bundled drawable. Every other entry looks up a thumbnail by image
        // name with each "-mobile" replaced by "-thumb", so "tower-mobile.png" is requested as
        // "tower-thumb.png".
        if (fla.getId().equals("userThisDayComments")) {
            holder.imageView.setImageResource(R.drawable.walking_man_128_orange);
        } else {
            logo = AppData.getInstance().getImageByName(fla.getImg().replace("-mobile", "-thumb"), holder.imageView);
            holder.imageView.setImageDrawable(logo);
        }

        holder.titleView.setText(fla.getName());

        // The listener keeps the holder and this entry, and reads the callback from the adapter
        // only when clicked.
        LabelledImageClickListener listener = new LabelledImageClickListener(holder, fla);
        holder.container.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
