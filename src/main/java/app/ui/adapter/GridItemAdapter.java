/*
 * Shows a list of labelled images as grid cards in a RecyclerView, binding each item's name,
 * picture, optional distance and optional image info. Clicks go to the item listener with a type
 * string derived from the item's class, or to the hosting Context when no listener is set. When
 * grid metrics are supplied, each bind resizes the title, picture and cell from the column width.
 * The item list and distance map are read at bind time, so changes show only after the adapter is
 * notified.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.state.AppState;
import com.bumptech.glide.Glide;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.GlobalSearchHeader;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.audioguide.ui.activities.hotels.LabelledImageCallback;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.cyrotia.mtg.model.mobile.Poi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GridItemAdapter extends RecyclerView.Adapter {
    /**
     * Receives clicks when non-null. When it is null, onClick requires the view's Context to
     * implement ViewTextCallback.
     */
    public LabelledImageCallback itemListener = null;
    /**
     * Set to beacon_item by the constructor, so the other two layouts in onCreateViewHolder are
     * used only after this field is set to null.
     */
    public Integer layoutRes = null;
    /**
     * Distances keyed by item id; items without an entry show no distance.
     */
    public Map<String, Double> distances = new HashMap();
    public Context context;
    public List<? extends ILabelledImage> items;
    public AGActionBarActivity.GridMetrics sizing;

    public final class GridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ILabelledImage item;
        public final CardView cardView;
        public TextView infoView;
        public ImageView mapIcon;
        public View innerLayout;
        public View cellView;
        public TextView nameView;
        public ImageView pictureView;
        public TextView mapButtonTitle;
        public TextView informationView;
        public final TextView distanceView;

        @Override
        public final void onClick(View view) {
            if (itemListener != null) {
                // The type string follows the runtime class: a Poi gives poi, a Node gives node, a
                // GlobalSearchHeader gives header, and anything else gives an empty string.
                String itemType = item instanceof Poi ? "poi"
                        : item instanceof Node ? "node" : item instanceof GlobalSearchHeader ? "header" : "";
                itemListener.onLabelledImageSelected(view, this.item.getId(), itemType, this.item);
                return;
            }
            ((ViewTextCallback) view.getContext()).onViewTextChosen(view, this.item.getId());
        }

        public GridViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view_outer);
            infoView = view.findViewById(R.id.infoItem);
            mapIcon = view.findViewById(R.id.mapIcon);
            innerLayout = view.findViewById(R.id.innerLayout);
            cellView = view.findViewById(R.id.cellPoi);
            nameView = view.findViewById(R.id.title);
            pictureView = view.findViewById(R.id.picture);
            mapButtonTitle = view.findViewById(R.id.mapButtonTitle);
            informationView = view.findViewById(R.id.information);
            distanceView = view.findViewById(R.id.distanceToPoi);
        }
    }

    public GridItemAdapter(Context context2, List<? extends ILabelledImage> list, AGActionBarActivity.GridMetrics gridMetrics, LabelledImageCallback labelledImageClickListener) {
        context = context2;
        items = list;
        layoutRes = Integer.valueOf(R.layout.beacon_item);
        sizing = gridMetrics;
        itemListener = labelledImageClickListener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        GridViewHolder gridViewHolder;
        LayoutInflater layoutInflater;
        int i2;
        // With layoutRes null, the layout is the mosaic one when grid metrics exist and the plain
        // grid item otherwise. The view type i is not consulted.
        if (layoutRes != null) {
            gridViewHolder = new GridViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(layoutRes.intValue(), viewGroup, false));
        } else if (sizing != null) {
            layoutInflater = LayoutInflater.from(viewGroup.getContext());
            i2 = R.layout.hotel_grid_item_mosaic;
            gridViewHolder = new GridViewHolder(layoutInflater.inflate(i2, viewGroup, false));
        } else {
            layoutInflater = LayoutInflater.from(viewGroup.getContext());
            i2 = R.layout.poi_grid_item;
            gridViewHolder = new GridViewHolder(layoutInflater.inflate(i2, viewGroup, false));
        }
        return gridViewHolder;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        GridViewHolder gridViewHolder = (GridViewHolder) holder;
        Context context2 = context;
        // Each bind stores the item on the holder, and onClick reads it from there later.
        gridViewHolder.item = items.get(i);
        gridViewHolder.cardView.setCardElevation(context2.getResources().getDimension(R.dimen.card_elevation));
        gridViewHolder.cardView.setRadius(context2.getResources().getDimension(R.dimen.corner_radius));
        // 8 is View.GONE and 0 is View.VISIBLE. The map title and icon are always hidden in this
        // adapter.
        gridViewHolder.mapButtonTitle.setVisibility(8);
        gridViewHolder.mapIcon.setVisibility(8);
        if (distances == null || distances.get(gridViewHolder.item.getId()) == null) {
            gridViewHolder.distanceView.setVisibility(8);
        } else {
            gridViewHolder.distanceView.setVisibility(0);
            // The distance is rounded to a whole number and the distance_m string is appended. For
            // example, 12.6 gives 13 plus the unit, while 0.4 rounds to 0 and shows as <1 plus the
            // unit.
            long round = Math.round(((Double) distances.get(gridViewHolder.item.getId())).doubleValue());
            if (round < 1) {
                StringBuilder text = new StringBuilder("<1");
                text.append(context2.getString(R.string.distance_m));
                gridViewHolder.distanceView.setText(text.toString());
            } else {
                gridViewHolder.distanceView.setText(round + context2.getString(R.string.distance_m));
            }
        }
        gridViewHolder.infoView.setTextAppearance(context2, R.style.search_main_item);
        gridViewHolder.infoView.setVisibility(8);
        gridViewHolder.innerLayout.setVisibility(0);
        gridViewHolder.cardView.setCardBackgroundColor(context2.getResources().getColor(R.color.color_white));
        gridViewHolder.cardView.setCardElevation(context2.getResources().getDimension(R.dimen.card_elevation));
        // 17 is Gravity.CENTER.
        gridViewHolder.infoView.setGravity(17);
        gridViewHolder.item.getImg();
        // The picture is requested only when the connection is usable, with the item's image path
        // appended to a fixed base URL.
        if (AppState.isConnectionUsable()) {
            Glide.with(context2).load("https://images.example/pub" + gridViewHolder.item.getImg()).centerCrop()
                    .placeholder(R.drawable.spinner_frame_transparent).into(gridViewHolder.pictureView);
        }
        if (gridViewHolder.nameView != null) {
            gridViewHolder.nameView.setText(gridViewHolder.item.getName());
        }
        if (gridViewHolder.cellView != null) {
            gridViewHolder.cellView.setOnClickListener(gridViewHolder);
        }
        // The info lookup uses the image name. When info exists and the view is present, tapping
        // the information view shows that text through LinkClickListener.
        String imageInfoByName = AppData.getInstance().getImageInfoByName(gridViewHolder.item.getImg());
        if (gridViewHolder.informationView != null && imageInfoByName != null) {
            gridViewHolder.informationView.setVisibility(0);
            gridViewHolder.informationView.setOnClickListener(new LinkClickListener(context2, imageInfoByName));
        }
        AGActionBarActivity.GridMetrics gridMetrics = sizing;
        if (gridMetrics != null) {
            float f2 = gridMetrics.columnWidth;
            int columnWidth = ((int) f2) - ((int) 0.0f);
            // Cell height is 70% of the column width, the title takes 23% of that, and the picture
            // gets the rest. A width of 300 gives a 210 cell, a 48 title and a 162 picture, each
            // value truncated to int.
            int f3 = (int) (0.7f * f2);
            int f4 = (int) (0.23f * ((float) f3));
            // nameView and cellView are dereferenced here without the null checks used above, so
            // layouts used with grid metrics must contain both.
            gridViewHolder.nameView.getLayoutParams().width = columnWidth;
            gridViewHolder.nameView.getLayoutParams().height = f4;
            gridViewHolder.pictureView.getLayoutParams().width = columnWidth;
            gridViewHolder.pictureView.getLayoutParams().height = f3 - f4;
            gridViewHolder.cellView.getLayoutParams().width = columnWidth;
            gridViewHolder.cellView.getLayoutParams().height = f3;
        }
    }
}
