/*
 * A RecyclerView adapter that shows a list of AdsBanner items as a grid. The constructor picks a
 * column count from the screen width in dp. Each banner's priority is its view type, and three
 * places branch on that same value: onCreateViewHolder picks the layout, BannerViewHolder looks up
 * that layout's views, and onBindViewHolder fills them. Clicks pass the banner's campaignId to the
 * hosting context through ViewTextCallback.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdsBanner;
import app.ads.AdsManager;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;

import java.util.List;

public final class BannerGridAdapter extends RecyclerView.Adapter {
	/**
	 * Grid column count, from 2 to 5, fixed in the constructor. onBindViewHolder uses it to shrink
	 * caption text, and BannerViewHolder uses it to size type-9 cards.
	 */
	public int columns;
	public List<AdsBanner> items;
	public DisplayMetrics metrics;
	/**
	 * Screen width in density-independent pixels, for example 1080 px at density 3.0 gives 360 dp.
	 */
	public float screenWidthDp;

	@SuppressWarnings("deprecation")
	public BannerGridAdapter(List<AdsBanner> items) {
		super();
		this.columns = 2;
		this.items = items;
		metrics = AGApplication.instance.getResources().getDisplayMetrics();
		screenWidthDp = metrics.widthPixels / metrics.density;
		// The thresholds are checked in ascending order, so the last one passed wins: 360 dp keeps
		// 2 columns, 600 dp gives 3, 1000 dp gives 4 and 1400 dp gives 5.
		if (screenWidthDp > 500) {
			columns = 3;
		}
		if (screenWidthDp > 900) {
			columns = 4;
		}
		if (screenWidthDp > 1300) {
			columns = 5;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = null;
		// Priorities 1, 8 and 9 each have their own layout, and any other value falls back to the
		// hotel banner list item.
		if (viewType == 1) {
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
			view = layoutInflater.inflate(R.layout.banner_grid_item_info, parent, false);
		} else if (viewType == 8) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poi_grid_item, parent, false);
		} else if (viewType == 9) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_nd, parent, false);
		} else {
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
			view = layoutInflater.inflate(R.layout.hotel_info_banners_list_item, parent, false);
		}
		RecyclerView.ViewHolder viewHolder = new BannerViewHolder(view, viewType);
		return viewHolder;
	}

	@SuppressWarnings("deprecation")
	@Override
	public int getItemViewType(int position) {
		// Priority doubles as the view type, so creation, view lookup and binding all branch on
		// the same number.
		return items.get(position).priority;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		BannerViewHolder bannerViewHolder = (BannerViewHolder) holder;
		// Stored on the holder so onClick can report this banner's campaignId; a recycled holder
		// gets its item replaced here.
		bannerViewHolder.item = items.get(position);

		if (bannerViewHolder.item.priority == 1) {
			bannerViewHolder.titleView.setText(bannerViewHolder.item.name);
		} else if (bannerViewHolder.item.priority == 8) {
			bannerViewHolder.titleView.setText(bannerViewHolder.item.name);
			// When no drawable is found for the campaign, binding stops here and the image view
			// keeps whatever it held.
			Drawable drawable = AppData.getInstance().getBannerAdById(bannerViewHolder.item.campaignId);
			if (drawable == null) {
				return;
			}
			bannerViewHolder.imageView.setImageDrawable(drawable);
		} else if (bannerViewHolder.item.priority == 9) {
			// Type-9 cards get zero side and bottom margins and a top margin of
			// AGActionBarActivity.counter; requestLayout applies the changed params.
			ViewGroup.LayoutParams params = bannerViewHolder.cardView.getLayoutParams();
			if (params instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
				mlp.leftMargin = 0;
				mlp.topMargin = AGActionBarActivity.counter;
				mlp.rightMargin = 0;
				mlp.bottomMargin = 0;

				bannerViewHolder.cardView.requestLayout();
			}
			String newPoiName = bannerViewHolder.item.name;
			// When the banner has no name, the location names that AdsManager holds for the
			// campaign are used instead.
			if (newPoiName == null) {
				newPoiName = AdsManager.getInstance().getAdLocationNames(bannerViewHolder.item.campaignId);
			}

			com.bumptech.glide.RequestManager findViewById = com.bumptech.glide.Glide.with(AGApplication.instance);
			// The banner's img path is appended to a fixed base, and Glide loads it center-cropped
			// with a spinner frame shown until it arrives.
			String imageUrl = "https://media.example/pub/"+bannerViewHolder.item.img;

			findViewById.load(imageUrl).centerCrop()
					.placeholder(R.drawable.spinner_frame_transparent).into(bannerViewHolder.posterView);
			bannerViewHolder.infoView.setTextColor(Color.WHITE);
			bannerViewHolder.infoView.setBackgroundColor(AGApplication.instance.getResources().getColor(R.color.color_blue_poi_top));
			bannerViewHolder.infoView.setMaxLines(2);
			// Converts 8 dp to pixels, for example 24 px at density 3.0.
			int paddingPx = (int) (8 * metrics.density);
			bannerViewHolder.infoView.setPadding(paddingPx, 0, paddingPx, 0);
			// A name that is null, empty or contains "::" hides the caption with INVISIBLE, so it
			// still takes its space.
			if (newPoiName == null || newPoiName.contains("::") || newPoiName.isEmpty()) {
				bannerViewHolder.infoView.setVisibility(View.INVISIBLE);
			} else {
				bannerViewHolder.infoView.setVisibility(View.VISIBLE);
				bannerViewHolder.infoView.setText(newPoiName);
				bannerViewHolder.infoView.setMaxLines(1);
				// Compares the per-column width in dp; for example 800 dp over 3 columns is about
				// 266, which is below 270, so the text drops to 14 sp.
				if (screenWidthDp/columns < 270) {
					bannerViewHolder.infoView.setTextSize(14);
				}
			}
			bannerViewHolder.idView.setText(bannerViewHolder.item.campaignId);
			bannerViewHolder.idView.setTag("Pos" + bannerViewHolder.item.campaignId);
		} else {
			Drawable drawable = AppData.getInstance().getBannerAdById(bannerViewHolder.item.campaignId);
			if (drawable == null) {
				return;
			}
			bannerViewHolder.imageView.setImageDrawable(drawable);
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Finds only the views that exist in the layout for its viewType, so fields meant for other
	 * types stay null.
	 */
	public final class BannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public ImageView imageView;
		public AdsBanner item;
		public CardView cardView;
		public ImageView posterView;
		public TextView infoView;
		public TextView idView;
		public TextView titleView;

		public BannerViewHolder(View itemView, int viewType) {
			super(itemView);
			// Info rows get only a title view and no click listener.
			if (viewType == 1) {
				titleView = itemView.findViewById(R.id.infoItem);
				return;
			} else if (viewType == 8) {
				titleView = itemView.findViewById(R.id.title);
			} else if (viewType == 9) {
				cardView = (CardView) itemView.findViewById(R.id.card_view_outer);
				infoView = (TextView) itemView.findViewById(R.id.title);
				if (cardView != null) {
					cardView.setOnClickListener(this);
				}
				idView = (TextView) itemView.findViewById(R.id.poiId);
				posterView = (ImageView) itemView.findViewById(R.id.picture);
				// For example 1080 px wide, a counter of 24 and 2 columns gives (1056 / 2) - 24 =
				// 504 px wide and a 70 % height of 352 px.
				int screenWidth = (int) ((metrics.widthPixels - AGActionBarActivity.counter) / (float) columns) - AGActionBarActivity.counter;

				if (cardView != null) {
					cardView.getLayoutParams().width = screenWidth;
					cardView.getLayoutParams().height = (int) (screenWidth * 0.70f);
					cardView.setForeground(cardView.getContext().getResources().getDrawable(R.drawable.ripple_effect_4));
					cardView.setClickable(true);
					cardView.setOnClickListener(this);
				}
				return;
			}
			// Type 8 and any unlisted type reach here; both use the picture view and make the
			// whole item clickable.
			imageView = itemView.findViewById(R.id.picture);
			itemView.setOnClickListener(this);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View view) {
			// The view's context must implement ViewTextCallback, or this cast throws
			// ClassCastException.
			ViewTextCallback hotelInfoActivity = (ViewTextCallback) view.getContext();
			hotelInfoActivity.onViewTextChosen(view, item.campaignId);
		}
	}
}
