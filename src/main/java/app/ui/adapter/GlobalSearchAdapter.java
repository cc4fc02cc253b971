/*
 * Shows a mixed list of search results and section headers in a RecyclerView, one card per
 * ILabelledImage. onCreateViewHolder inflates the row layout and GlobalSearchViewHolder looks up
 * its child views. onBindViewHolder then styles each row as either a GlobalSearchHeader or a
 * regular result, and sizes result cells from GridMetrics when that is set. Clicks reach the
 * holder, which forwards the item with a type string to the LabelledImageCallback if there is one,
 * and otherwise to the hosting context as a ViewTextCallback. Each holder keeps the last item
 * bound to it, so a click always reports what the row currently shows.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.GlobalSearchHeader;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.LabelledImageCallback;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.cyrotia.mtg.model.mobile.Poi;

import java.util.List;

public final class GlobalSearchAdapter extends RecyclerView.Adapter {
	/**
	 * The constructor always sets this to global_search_item; the mosaic and poi grid layouts are
	 * used only if the field is later set to null.
	 */
	public Integer layoutId = null;
	public Context context;
	/**
	 * When this is non-null, onBindViewHolder sizes the picture, title and cell of result rows
	 * from its columnWidth.
	 */
	public AGActionBarActivity.GridMetrics dimensions;
	public List<? extends ILabelledImage> items;
	/**
	 * When this is null, clicks go to the view's context, which must then implement
	 * ViewTextCallback or the cast throws ClassCastException.
	 */
	public LabelledImageCallback itemListener = null;

	public final class GlobalSearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		// The adapter that created this holder
		public final GlobalSearchAdapter adapter = GlobalSearchAdapter.this;
		public View cellView;
		public final CardView cardView;
		public View innerLayout;
		public ILabelledImage item;
		public TextView infoText;
		public TextView infoView;
		public ImageView mapIcon;
		public TextView mapButtonTitle;
		public ImageView pictureView;
		public TextView titleText;

		@Override
		public final void onClick(View view) {
			// The type string is chosen by the item's class, checked in order: "poi", then "node",
			// then "header", and an empty string for any other ILabelledImage.
			if (itemListener != null) {
				String type;
				ILabelledImage labelledImage = item;
				if (labelledImage instanceof Poi) {
					type = "poi";
				} else if (labelledImage instanceof Node) {
					type = "node";
				} else {
					type = labelledImage instanceof GlobalSearchHeader ? "header" : "";
				}
				itemListener.onLabelledImageSelected(view, labelledImage.getId(), type, item);
				return;
			}
			((ViewTextCallback) view.getContext()).onViewTextChosen(view, item.getId());
		}

		public GlobalSearchViewHolder(View view) {
			super(view);
			cardView = (CardView) view.findViewById(R.id.card_view_outer);
			infoText = (TextView) view.findViewById(R.id.infoItem);
			mapIcon = (ImageView) view.findViewById(R.id.mapIcon);
			innerLayout = view.findViewById(R.id.innerLayout);
			cellView = view.findViewById(R.id.cellPoi);
			titleText = (TextView) view.findViewById(R.id.title);
			pictureView = (ImageView) view.findViewById(R.id.picture);
			mapButtonTitle = (TextView) view.findViewById(R.id.mapButtonTitle);
			infoView = (TextView) view.findViewById(R.id.information);
		}
	}

	public GlobalSearchAdapter(Context context, List list, AGActionBarActivity.GridMetrics gridMetrics, LabelledImageCallback labelledImageCallback) {
		this.context = context;
		this.items = list;
		this.layoutId = Integer.valueOf(R.layout.global_search_item);
		this.dimensions = gridMetrics;
		this.itemListener = labelledImageCallback;
	}

	@Override
	public final int getItemCount() {
		return this.items.size();
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		RecyclerView.ViewHolder viewHolder;
		if (this.layoutId != null) {
			// Views are inflated with attachToRoot false so the RecyclerView can attach them
			// itself.
			viewHolder = new GlobalSearchViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(this.layoutId.intValue(), viewGroup, false));
		} else {
			// With no layoutId, the mosaic layout is used when grid metrics exist and the poi grid
			// layout otherwise.
			viewHolder = this.dimensions != null ? new GlobalSearchViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hotel_grid_item_mosaic, viewGroup, false)) : new GlobalSearchViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.poi_grid_item, viewGroup, false));
		}
		return viewHolder;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		GlobalSearchViewHolder searchHolder = (GlobalSearchViewHolder) holder;
		Context ctx = this.context;
		ILabelledImage labelledImage = searchHolder.adapter.items.get(position);
		searchHolder.item = labelledImage;
		// Holders are recycled, so elevation, radius and the map controls are reset to their
		// defaults before either branch below turns parts back on.
		searchHolder.cardView.setCardElevation(this.context.getResources().getDimension(R.dimen.card_elevation));
		searchHolder.cardView.setRadius(this.context.getResources().getDimension(R.dimen.corner_radius));
		// Visibility 8 is View.GONE and 0 is View.VISIBLE.
		searchHolder.mapButtonTitle.setVisibility(8);
		searchHolder.mapIcon.setVisibility(8);
		if (searchHolder.item instanceof GlobalSearchHeader) {
			searchHolder.infoText.setVisibility(0);
			// Header rows take clicks on the whole card, while result rows take them on cellView.
			searchHolder.cardView.setOnClickListener(searchHolder);
			searchHolder.cardView.setCardElevation(0.0f);
			searchHolder.cardView.setRadius(0.0f);
			GlobalSearchHeader globalSearchHeader = (GlobalSearchHeader) searchHolder.item;
			// Header types 0 and 3 get a transparent flat header. Type 1 gets an expand arrow on a
			// gray card, and any other type keeps only the flat card set above.
			if (globalSearchHeader.getHeaderType() != 0 && globalSearchHeader.getHeaderType() != 3) {
				if (globalSearchHeader.getHeaderType() == 1) {
					searchHolder.mapIcon.setVisibility(0);
					// The arrow points up while the header is expanded and down while it is
					// collapsed.
					searchHolder.mapIcon.setImageDrawable(ctx.getResources().getDrawable(globalSearchHeader.isExpanded() ? R.drawable.ic_keyboard_arrow_up_black_48dp : R.drawable.ic_keyboard_arrow_down_black_48dp));
					searchHolder.mapIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(ctx, R.color.color_toolbar_red), PorterDuff.Mode.SRC_IN);
					searchHolder.infoText.setTextAppearance(ctx, R.style.search_header_destination_and_partner);
					searchHolder.cardView.setCardBackgroundColor(ctx.getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border));
				}
			} else {
				searchHolder.cardView.setCardBackgroundColor(ctx.getResources().getColor(R.color.color_transparent));
				searchHolder.cardView.setCardElevation(0.0f);
				// 8388611 is Gravity.START, so header text is start-aligned, while result rows use
				// 17, Gravity.CENTER.
				searchHolder.infoText.setGravity(8388611);
				if (globalSearchHeader.getHeaderType() == 0) {
					searchHolder.infoText.setTextAppearance(ctx, R.style.search_header_pois_and_nodes);
				} else {
					searchHolder.infoText.setTextAppearance(ctx, R.style.search_header_destination_and_partner);
				}
				// The map button and its title appear only when the header has child items.
				if (!globalSearchHeader.getChildItems().isEmpty()) {
					searchHolder.mapIcon.setVisibility(0);
					searchHolder.mapButtonTitle.setVisibility(0);
					searchHolder.mapIcon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.map_button_background));
					// The filter is cleared because a recycled holder may still carry the red tint
					// set for a type 1 header.
					searchHolder.mapIcon.setColorFilter(null);
				}
			}
			// Headers hide the picture and title block and show only infoText with the header's
			// name.
			searchHolder.innerLayout.setVisibility(8);
			searchHolder.infoText.setText(searchHolder.item.getName());
			return;
		}
		searchHolder.infoText.setTextAppearance(ctx, R.style.search_main_item);
		searchHolder.infoText.setVisibility(8);
		searchHolder.innerLayout.setVisibility(0);
		searchHolder.cardView.setCardBackgroundColor(ctx.getResources().getColor(R.color.color_white));
		searchHolder.cardView.setCardElevation(ctx.getResources().getDimension(R.dimen.card_elevation));
		searchHolder.infoText.setGravity(17);
		// The picture is replaced only when a drawable comes back; a null result leaves the
		// picture view as it is.
		Drawable imageByName = AppData.getInstance().getImageByName(searchHolder.item.getImg(), searchHolder.pictureView);
		ImageView pictureView = searchHolder.pictureView;
		if (pictureView != null && imageByName != null) {
			pictureView.setImageDrawable(imageByName);
			searchHolder.pictureView.setVisibility(0);
		}
		TextView titleText = searchHolder.titleText;
		if (titleText != null) {
			titleText.setText(searchHolder.item.getName());
		}
		View cellView = searchHolder.cellView;
		if (cellView != null) {
			cellView.setOnClickListener(searchHolder);
		}
		// The info link appears only when the image has info text, and a click shows that text as
		// a toast.
		String imageInfoByName = AppData.getInstance().getImageInfoByName(searchHolder.item.getImg());
		View infoView = searchHolder.infoView;
		if (infoView != null && imageInfoByName != null) {
			infoView.setVisibility(0);
			searchHolder.infoView.setOnClickListener(new ImageInfoClickListener(ctx, imageInfoByName));
		}
		AGActionBarActivity.GridMetrics gridMetrics = searchHolder.adapter.dimensions;
		if (gridMetrics != null) {
			float columnWidth = gridMetrics.columnWidth;
			int columnWidthInt = (int) columnWidth;
			// The padding is zero, so the cell is exactly as wide as the column.
			int padding = (int) 0.0f;
			int cellWidth = columnWidthInt - padding;
			// Example: columnWidth 200 gives cellWidth 200 and cellHeight 140. The title is 32
			// high (140 × 0.23 = 32.2, truncated), which leaves 108 for the picture.
			int cellHeight = (int) (columnWidth * 0.7f);
			int titleHeight = (int) (((float) cellHeight) * 0.23f);
			searchHolder.titleText.getLayoutParams().width = cellWidth;
			searchHolder.titleText.getLayoutParams().height = titleHeight;
			searchHolder.pictureView.getLayoutParams().width = cellWidth;
			searchHolder.pictureView.getLayoutParams().height = cellHeight - titleHeight;
			searchHolder.cellView.getLayoutParams().width = cellWidth;
			searchHolder.cellView.getLayoutParams().height = cellHeight;
		}
	}
}
