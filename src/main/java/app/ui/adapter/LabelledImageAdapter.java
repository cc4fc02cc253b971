/*
 * RecyclerView adapter for ILabelledImage items, each shown with an image, a title, a clickable
 * cell and an optional delete button. onBindViewHolder loads the image through AppData, wires the
 * cell click to the holder and the delete click to a PoiClickListener. It then styles the row
 * either as the special plusRoute item or as a normal entry. Clicks on a cell report the item id
 * to the given ViewTextCallback, or to the view's context when none was given.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelSelectionListener;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

import java.util.List;

public final class LabelledImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    /**
     * Row layout; both constructors set it, and onCreateViewHolder falls back to poi_grid_item
     * only if it is later set to null.
     */
    public Integer layoutResId = null;
    /**
     * Click callback; when null, clicks go to the view's context, which must then implement
     * ViewTextCallback or the cast fails.
     */
    public ViewTextCallback activity = null;
    public List<? extends ILabelledImage> items;

    public LabelledImageAdapter(Context context, List<? extends ILabelledImage> items) {
        this.context = context;
        this.items = items;
        this.layoutResId = R.layout.labeled_image_wide_item;
    }

    public LabelledImageAdapter(Context context, List<? extends ILabelledImage> items, int layoutResId, ViewTextCallback activity) {
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Context context = this.context;
        ((LabelledImageHolder) holder).setItem(items.get(position));

        // The picture is shown only when both the picture view and the drawable exist.
        Drawable drawable = AppData.getInstance().getImageByName(((LabelledImageHolder) holder).getItem().getImg(), ((LabelledImageHolder) holder).getPictureView());

        if (((LabelledImageHolder) holder).getPictureView()!=null && drawable!=null) {
            ((LabelledImageHolder) holder).getPictureView().setImageDrawable(drawable);
            ((LabelledImageHolder) holder).getPictureView().setVisibility(View.VISIBLE);
        }
        if (((LabelledImageHolder) holder).getTitleView()!=null){
            ((LabelledImageHolder) holder).getTitleView().setText(((LabelledImageHolder) holder).getItem().getName());
        }

        if (((LabelledImageHolder) holder).getCellView()!=null){
            ((LabelledImageHolder) holder).getCellView().setOnClickListener((LabelledImageHolder) holder);
        }

        // The delete button gets a PoiClickListener only when the callback is a
        // HotelSelectionListener; otherwise any listener set on it earlier stays.
        View deleteBtn = ((LabelledImageHolder) holder).getDeleteButton();
        if (deleteBtn!=null
                && ((LabelledImageHolder) holder).getItem()!=null){
            if (activity instanceof HotelSelectionListener){
                deleteBtn.setOnClickListener(new PoiClickListener((LabelledImageHolder) holder));
            }
        }

        // The item with id plusRoute, when all four views exist, is styled as an add action: blue
        // card, white title, add icon and no delete button.
        if (((LabelledImageHolder) holder).getDeleteButton()!=null &&
                ((LabelledImageHolder) holder).getPictureView()!=null &&
                ((LabelledImageHolder) holder).getCellView()!=null &&
                ((LabelledImageHolder) holder).getTitleView()!=null &&
                ((LabelledImageHolder) holder).getItem() !=null &&
                "plusRoute".equals(((LabelledImageHolder) holder).getItem().getId())
                ){
            if (((LabelledImageHolder) holder).getCellView() instanceof CardView) {
                ((CardView) ((LabelledImageHolder) holder).getCellView()).setCardBackgroundColor(context.getResources().getColor(R.color.color_blue));
            }
            ((LabelledImageHolder) holder).getTitleView().setTextColor(context.getResources().getColor(R.color.color_white_true));
            ((LabelledImageHolder) holder).getPictureView().setImageResource(R.drawable.ic_add_white_24dp);
            ((LabelledImageHolder) holder).getDeleteButton().setVisibility(View.GONE);
        } else {
            // Every other row is reset to a white card, black title, the route wrapper icon, which
            // replaces the image loaded above, and a visible delete button, so recycled holders
            // lose the plusRoute look; this branch expects title and picture views in the layout.
            if (((LabelledImageHolder) holder).getCellView()!=null) {
                if (((LabelledImageHolder) holder).getCellView() instanceof CardView) {
                    ((CardView) ((LabelledImageHolder) holder).getCellView()).setCardBackgroundColor(context.getResources().getColor(R.color.color_white_true));
                }
            }
            ((LabelledImageHolder) holder).getTitleView().setTextColor(context.getResources().getColor(R.color.color_black));
            ((LabelledImageHolder) holder).getPictureView().setImageResource(R.drawable.ic_fav_create_route_wrapper);
            if (((LabelledImageHolder) holder).getDeleteButton()!=null) {
                ((LabelledImageHolder) holder).getDeleteButton().setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (layoutResId!=null) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(layoutResId, viewGroup, false);

            viewHolder = new LabelledImageHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.poi_grid_item, viewGroup, false);

            viewHolder = new LabelledImageHolder(itemView);
        }
        return viewHolder;
    }

    /**
     * Holds one row's views, each looked up by id and so null when the layout lacks it, plus the
     * item bound most recently.
     */
    public final class LabelledImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /** The enclosing adapter, for the holder's click listeners. */
        public final LabelledImageAdapter adapter = LabelledImageAdapter.this;
        public View cellView;
        public ImageView pictureView;
        public TextView titleView;
        public ImageView deleteButton;
        public ILabelledImage item;

        public View getCellView() {
            return cellView;
        }

        public ImageView getPictureView() {
            return pictureView;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public ImageView getDeleteButton() {
            return deleteButton;
        }

        public ILabelledImage getItem() {
            return item;
        }

        public LabelledImageHolder(View itemView) {
            super(itemView);
            cellView = itemView.findViewById(R.id.cellPoi);
            //noinspection ResourceType
            titleView = (TextView) itemView.findViewById(R.id.title);
            pictureView = (ImageView) itemView.findViewById(R.id.picture);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete);
        }

        @Override
        public void onClick(View view) {
            // falls back to the hosting context when no callback was given
            ViewTextCallback callback = activity!=null ? activity : (ViewTextCallback) view.getContext();
            // item is assigned in onBindViewHolder before the click listener is attached, so it is
            // the row's current item.
            callback.onViewTextChosen(view, item.getId());

        }

        public void setItem(ILabelledImage item) {
            this.item = item;
        }
    }

}
