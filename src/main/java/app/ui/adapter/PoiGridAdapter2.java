/*
 * A RecyclerView adapter that lays out PoiItem entries in a grid whose column count and column
 * width come from a GridMetrics. An item's category is its view type. Together with connectivity
 * read at construction and a per-city compact mode from preferences, it decides the layout, which
 * views PoiViewHolder finds and sizes, and how onBindViewHolder fills them: info text, a
 * no-network banner, an underlined footer, or a card with title, distance, video icon, id and
 * image. Card images come from local storage in compact mode, from the network through Glide when
 * online, and otherwise a blank gray placeholder. Clicks reach the activity through
 * ViewTextCallback, or for the footer may open the node's more-info link.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.imageloader.BitmapDecoder;
import app.poi.PoiItem;
import app.settings.AppPreferences;
import app.state.AppState;
import logging.Logger;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIStaticGridActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.mtg.model.mobile.Poi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Poi Grid adapter
 */
public final class PoiGridAdapter2 extends RecyclerView.Adapter {
	public final Activity activity;
	/**
	 * Position of the first regular card bound, -1 until one is bound. Cards within columnCount
	 * positions of it get a top margin.
	 */
	public int firstPosition;
	public final List<PoiItem> items;
	public final AGActionBarActivity.GridMetrics sizes;
	public int layoutId;
	public final int textColor;
	public final int backgroundColor;
	public final boolean footerEnabled;
	/**
	 * Reused for every MAPONLY address and cleared before each use.
	 */
	public final StringBuilder addressBuilder;
	/**
	 * Connectivity is sampled once here, so later changes do not alter layouts or image sources
	 * for this adapter.
	 */
	public final boolean online;
	/**
	 * True when the saved view mode for the current destination is "100". Compact mode changes
	 * layout choice, card height and the image source.
	 */
	public boolean compactMode;
	public final String mode;
	public final DisplayMetrics metrics;
	/**
	 * Distance text keyed by item id. When the map is null, distance views are left as the layout
	 * defines them.
	 */
	public Map<String, String> distances;

	public PoiGridAdapter2(Activity activity,
						   List<PoiItem> items,
						   AGActionBarActivity.GridMetrics sizes,
						   Map<String, String> distances,
						   int boxColor,
						   int textColor,
						   boolean footerEnabled,
						   String mode) {
		super();
		this.items = items;
		this.sizes = sizes;
        layoutId = R.layout.grid_item_nd;
        this.distances = distances;
        this.activity = activity;
        this.backgroundColor = boxColor;
        this.textColor = textColor;
        this.footerEnabled = footerEnabled;
        this.mode = mode;
        this.online = AppState.isConnectionUsable();
        this.compactMode = false;

		String cityId = AppPreferences.instance.getDestinationId();
		HashMap<String, String> cityLocationModes = (HashMap<String, String>) AppPreferences.instance.getJsonMap("citiesViewMode");
		// A destination with no saved mode leaves compactMode false.
		if (cityLocationModes.get(cityId) != null) {
			String checkedLocationsMode = cityLocationModes.get(cityId);
			if (checkedLocationsMode.equals("100")) {
				this.compactMode = true;
			}
		}

        addressBuilder = new StringBuilder();
        metrics = activity.getResources().getDisplayMetrics();
		firstPosition = -1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = null;
		int layoutResourceId = 0;

		if (viewType == 5) {
			layoutInflater = LayoutInflater.from(parent.getContext());
			layoutResourceId = R.layout.poi_grid_item_mosaic_no_money_2;
        } else {
			// Category 7 always uses the web mosaic, and so does any category other than 8 or 6
			// while offline and not compact; for example, offline and not compact, category 2 gets
			// the web mosaic, while online it gets layoutId.
			if (viewType == 7 || (viewType != 8 && viewType != 6 && this.online == false && this.compactMode == false)) {
				layoutInflater = LayoutInflater.from(parent.getContext());
				layoutResourceId = R.layout.poi_grid_item_mosaic_web;
			} else {
				layoutInflater = LayoutInflater.from(parent.getContext());
				layoutResourceId = layoutId;
			}
        }
		View view = layoutInflater.inflate(layoutResourceId, parent, false);

		// The holder receives the same viewType so it looks up views that exist in the inflated
		// layout.
		RecyclerView.ViewHolder viewHolder = new PoiGridAdapter2.PoiViewHolder(view, viewType, sizes);
		return viewHolder;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).getCategory();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		PoiGridAdapter2.PoiViewHolder poiViewHolder = (PoiGridAdapter2.PoiViewHolder) holder;
        PoiItem item = items.get(position);
		try {
			// Clears the previous image first, so a recycled holder does not keep an old picture
			// while the new one loads.
			poiViewHolder.cleanup();
			// Default margins are half of counter on each side and a full counter below; the
			// category branches below may override them.
			ViewGroup.LayoutParams layoutParams = poiViewHolder.cardView.getLayoutParams();
			if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutParams;

				mlp.leftMargin = AGActionBarActivity.counter/2;
				mlp.topMargin = 0;
				mlp.rightMargin = AGActionBarActivity.counter/2;
				mlp.bottomMargin = AGActionBarActivity.counter;

				poiViewHolder.cardView.requestLayout();
			}
			poiViewHolder.item = item;

			if (item.getCategory() == 1) {
				poiViewHolder.infoItemView.setText(item.getTitle());
			} else if (item.getCategory() == 8) {
				ViewGroup.LayoutParams cardLayoutParams = poiViewHolder.cardView.getLayoutParams();
				if (cardLayoutParams instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) cardLayoutParams;

					mlp.leftMargin = AGActionBarActivity.counter/2;
					mlp.topMargin = 0;
					mlp.rightMargin = AGActionBarActivity.counter/2;
				}
				// The no-network banner shows only as the first item while offline and not
				// compact; in every other case the card is hidden and collapsed to zero height.
				if (position == 0 && this.online == false &&  this.compactMode == false) {
					poiViewHolder.cardView.setVisibility(View.VISIBLE);
					poiViewHolder.noNetworkLayout.setVisibility(View.VISIBLE);
					poiViewHolder.noNetworkText.setText(activity.getResources().getString(R.string.no_internet));
					poiViewHolder.noNetworkText.setShadowLayer(10, 5, 5, activity.getResources().getColor(R.color.color_black));
					poiViewHolder.cardView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					if (cardLayoutParams instanceof ViewGroup.MarginLayoutParams) {
						ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) cardLayoutParams;
						mlp.topMargin = AGActionBarActivity.counter*2;
						mlp.bottomMargin = AGActionBarActivity.counter*2;
					}
				} else {
					poiViewHolder.cardView.setVisibility(View.GONE);
					poiViewHolder.noNetworkLayout.setVisibility(View.GONE);
					poiViewHolder.cardView.getLayoutParams().height = 0;
                    if (cardLayoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) cardLayoutParams;
                        mlp.bottomMargin = 0;
                    }
				}
				poiViewHolder.cardView.requestLayout();

			} else if (item.getCategory() == 6 && footerEnabled) {
				SpannableString content = new SpannableString(item.getTitle());
				// Underlines the whole title.
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				poiViewHolder.footerText.setText(content);
			} else {
				// reset the top margin
				if (firstPosition == -1) {
					firstPosition = position;
				}
				// For example, with columnCount 3 and the first card at position 1, positions 1 to
				// 3 get counter as top margin, but only when online or in compact mode.
				if (firstPosition > -1 && position < (firstPosition+sizes.columnCount)) {
					if (layoutParams instanceof ViewGroup.MarginLayoutParams && (this.online == true || compactMode == true)) {
						ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutParams;
						mlp.topMargin = AGActionBarActivity.counter;
					}
				}

				boolean distanceEnabled = false;
				if (distances != null) {
					String distance = distances.get(item.getId());
					// A distance is shown for any category except 5, when its text is non-empty
					// and the layout has a distance view.
					if (poiViewHolder.item.getCategory() != 5 && distance != null && !distance.isEmpty() && poiViewHolder.distanceView != null) {
						distanceEnabled = true;
						poiViewHolder.distanceView.setVisibility(View.VISIBLE);
						String distanceText = activity.getString(R.string.distance_caption)+"\n"+distance.trim();
						poiViewHolder.distanceView.setText(distanceText);
						// In bottom bar modes 1 and 2, for distance-enabled holders, a two-word
						// distance such as "1.2 km" is split onto two lines under the caption.
						if (AGActionBarActivity.bottomBarLayoutMode == 1 ||
								AGActionBarActivity.bottomBarLayoutMode == 2) {
							if (poiViewHolder.distanceEnabled) {
								String tokens[] = distance.trim().split(" ");
								if (tokens != null && tokens.length == 2) {
									distance = tokens[0]+"\n"+tokens[1];
									distanceText = activity.getString(R.string.distance_caption)+"\n"+distance;
									poiViewHolder.distanceView.setText(distanceText);
								}
							}
						}
					} else {
						distanceEnabled = false;
						if (poiViewHolder.distanceView != null) {
							poiViewHolder.distanceView.setVisibility(View.GONE);
						}
					}
				}

				String title = item.getTitle();
				if (poiViewHolder.distanceEnabled) {
					// In MAPONLY mode a distance-enabled card shows "city, street" instead of the
					// name, unless the built text is blank or contains "null". Any exception while
					// reading the contact keeps the name.
					if (mode != null && mode.equals("MAPONLY")) {
						// we are trying to not show POI names but an address instead
						try {
							addressBuilder.delete(0, addressBuilder.length());
							addressBuilder.append(item.getContact().getCity());
							addressBuilder.append(", ");
							addressBuilder.append(item.getContact().getStreet());
							if (!addressBuilder.toString().trim().isEmpty() && !addressBuilder.toString().trim().contains("null")) {
								title = addressBuilder.toString();
							}
						} catch (Exception e) {

						}
					}
				}

				String tmpTitle = StringEscapeUtils.unescapeJava(title.trim());
				title = tmpTitle;

				poiViewHolder.titleView.setText(title);
				poiViewHolder.titleView.setBackgroundColor(backgroundColor);
				poiViewHolder.titleView.setTextColor(textColor);

				// When the card layout supports a distance but none is shown, the title gets
				// horizontal padding from services_pad_start.
				if (!distanceEnabled && poiViewHolder.distanceEnabled) {
					int padding = activity.getResources().getDimensionPixelSize(R.dimen.services_pad_start);
					poiViewHolder.titleView.setPadding(padding, 0, padding, 0);
				}

				if (poiViewHolder.videoIcon != null) {
					if (item.poi != null && item.poi.getVideoUrl() != null && !item.poi.getVideoUrl().isEmpty()) {
						poiViewHolder.videoIcon.setVisibility(View.VISIBLE);
					} else {
						poiViewHolder.videoIcon.setVisibility(View.GONE);
					}
					// The icon is visible only when the POI has a non-empty video URL; its
					// drawable is tinted with the adapter's text color.
					poiViewHolder.videoIcon.setOnClickListener(new VideoClickListener(poiViewHolder, item));
					Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_videocam_wrapper, null);
					androidx.core.graphics.drawable.DrawableCompat.wrap(drawable);
					drawable.setTint(textColor);
					poiViewHolder.videoIcon.setImageDrawable(drawable);
				}

				// adjust id view with source POI
				String itemId = item.getId()+"-"+item.poi.getDeviceId();

				// The id shown is the item id and device id joined by "-", for example "42" and
				// "A1" give "42-A1", or just the item id when the device id is null or empty.
				if (item.poi.getDeviceId() == null || (item.poi.getDeviceId() != null && item.poi.getDeviceId().isEmpty())) {
					itemId = item.getId();
					poiViewHolder.poiIdView.setText(itemId);
				} else {
					poiViewHolder.poiIdView.setText(itemId);
				}
				poiViewHolder.poiIdView.setTag("Pos" + item.getId());

				AppDataContainer container = AppData.getInstance().getContainer();
				String path = null;

				// When the main-photos array has exactly three entries, the third is the key into
				// cityMediaUrls, and the mapped prefix plus that key forms the path. Otherwise the
				// item's own image URL is used.
				if (container != null && item.poi != null) {
					String[] photos = item.poi.getMainPhotos();
					if (photos != null) {
						if (photos.length == 3) {
							if (container.cityMediaUrls != null) {
								if (container.cityMediaUrls.containsKey(photos[2])) {
									String imgUrl = container.cityMediaUrls.get(photos[2])+photos[2];
									path = imgUrl;
								}
							}
						}
					}
				}
                if (path == null) {
                    path = item.getImageUrl();
                }

				// Everything before the first "city" is dropped, for example "/data/city/x.jpg"
				// becomes "city/x.jpg".
				if (path != null && path.contains("city")) {
					int index = path.indexOf("city");
					path = path.substring(index);
				}

				if (path != null) {
					if (poiViewHolder.imageView != null) {
						// In compact mode, AppData supplies the image from local storage with an
						// empty drawable as fallback. Online, Glide loads it center-cropped with a
						// spinner placeholder. Offline, a light gray empty image is shown.
						if (compactMode) {
							Drawable emptyDr = activity.getResources().getDrawable(R.drawable.empty, null);
							Drawable drawable = AppData.getInstance().getImageByName(path, poiViewHolder.imageView, activity, emptyDr, false);
							if (drawable != null) {
								poiViewHolder.imageView.setImageDrawable(drawable);
							}
						} else if (online) {
							com.bumptech.glide.RequestManager findViewById = com.bumptech.glide.Glide.with(activity);
							String imageUrl = null;
							imageUrl = "https://media.example/pub"+path;
							((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) findViewById.load(imageUrl).centerCrop())
									.placeholder(R.drawable.spinner_frame_transparent)).into(poiViewHolder.imageView);
						} else {
							poiViewHolder.imageView.setBackgroundColor(activity.getResources().getColor(com.stfalcon.chatkit.R.color.color_light_gray_transparent));
							poiViewHolder.imageView.setImageResource(R.drawable.empty);
						}
					}
					if (poiViewHolder.informationView != null) {
						// Hidden by default; shown with a click listener only when AppData has
						// info for this image path.
						poiViewHolder.informationView.setVisibility(View.GONE);
						String imageInfo = AppData.getInstance().getImageInfoByName(path);
						if (imageInfo != null) {
							poiViewHolder.informationView.setVisibility(View.VISIBLE);
							poiViewHolder.informationView.setOnClickListener(new ImageInfoClickListener(activity, imageInfo));
						}
					}
				} else if (poiViewHolder.imageView != null) {
					poiViewHolder.imageView.setImageResource(R.drawable.spinner_frame_transparent);
				}
			}
		} catch (Exception e) {
			// Any exception while binding is logged, and the holder keeps whatever was set before
			// it.
			Logger.error("HotelInfoPoiStaticGridAdapterND", "Exception!!!", e);
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}


    /**
     * Finds the views shared by all layouts, then sets up the rest by viewType; fields used only
     * by other types stay null.
     */
    public final class PoiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public final PoiGridAdapter2 outer = PoiGridAdapter2.this;
		public ImageView imageView;
		public ImageView videoIcon;
		public PoiItem item;
		public TextView titleView;
		public TextView infoItemView;
		public TextView noNetworkText;
		public final TextView poiIdView;
		public boolean distanceEnabled;
		public RelativeLayout noNetworkLayout;
		public LinearLayout footerLayout;
		public TextView footerText;
		public TextView distanceView;
		public CardView cardView;
		public final TextView informationView;

		public PoiViewHolder(View poiViewHolder, int viewType, AGActionBarActivity.GridMetrics sizes) {
			super(poiViewHolder);
			distanceEnabled = false;
			cardView = (CardView) poiViewHolder.findViewById(R.id.card_view_outer);
			titleView = (TextView) poiViewHolder.findViewById(R.id.title);
			distanceView = (TextView) poiViewHolder.findViewById(R.id.distanceToPoi);
			poiIdView = (TextView) poiViewHolder.findViewById(R.id.poiId);
			imageView = (ImageView) poiViewHolder.findViewById(R.id.picture);
			informationView = (TextView) poiViewHolder.findViewById(R.id.information);
            videoIcon = (ImageView) poiViewHolder.findViewById(R.id.videoIcon);

			// Info, no-network and footer rows are full-width wrap-content rows without elevation,
			// and the picture and title are hidden.
			if (viewType == 1) {
				infoItemView = (TextView) poiViewHolder.findViewById(R.id.infoItem);
				infoItemView.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.GONE);
				titleView.setVisibility(View.GONE);
				cardView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				cardView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				cardView.setCardElevation(0);
			} else if (viewType == 8) {
				noNetworkLayout = (RelativeLayout) poiViewHolder.findViewById(R.id.noNetworkItem_RL);
				noNetworkLayout.setVisibility(View.VISIBLE);
				noNetworkText = (TextView) poiViewHolder.findViewById(R.id.noNetworkItem);
				imageView.setVisibility(View.GONE);
				titleView.setVisibility(View.GONE);
				cardView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				cardView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				cardView.setCardElevation(0);
			} else if (viewType == 6 && footerEnabled){
				footerLayout = (LinearLayout) poiViewHolder.findViewById(R.id.footerLL);
				footerLayout.setVisibility(View.VISIBLE);
				footerText = (TextView) poiViewHolder.findViewById(R.id.footer);
				imageView.setVisibility(View.GONE);
				titleView.setVisibility(View.GONE);
				cardView.setCardElevation(0);
				cardView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				cardView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				footerLayout.setOnClickListener(this);
			} else {
				// Regular cards take the column width. Category 7 sizes the item view itself to
				// 0.3 of that width, or 0.23 in bottom bar mode 0, and enables distance. Online or
				// compact cards use 0.70, so 500 px wide gives 350 px. Offline non-compact cards
				// use the smaller ratio and enable distance.
				int screenWidth = (int) sizes.columnWidth;
				cardView.getLayoutParams().width = screenWidth;
				cardView.setOnClickListener(this);
				cardView.setClickable(true);
				if (viewType == 7) {
					distanceEnabled = true;
					float k = 0.3f;
					if (AGActionBarActivity.bottomBarLayoutMode == 0) {
						k = 0.23f;
					}
					poiViewHolder.getLayoutParams().height = (int) (screenWidth * k);
					cardView.setForeground(activity.getResources().getDrawable(com.stfalcon.chatkit.R.drawable.ripple_effect_4, null));
				} else if (online || compactMode) {
					float k = 0.70f;
					cardView.getLayoutParams().height = (int) (sizes.columnWidth * k);
					cardView.setForeground(activity.getResources().getDrawable(com.stfalcon.chatkit.R.drawable.ripple_effect_4, null));
				} else {
					float k = 0.3f;
					if (AGActionBarActivity.bottomBarLayoutMode == 0) {
						k = 0.23f;
					}
					distanceEnabled = true;
					cardView.getLayoutParams().height = (int) (sizes.columnWidth * k);
					cardView.setForeground(activity.getResources().getDrawable(com.stfalcon.chatkit.R.drawable.ripple_effect_4, null));
				}

			}
			// Title text shrinks to 14 sp when each column is under 270 dp, for example 411 dp
			// over 2 columns is 205.
			int screenWidth = (int) (metrics.widthPixels / metrics.density);
			int columns = (int) sizes.columnCount;
			if (screenWidth / columns < 270) {
				titleView.setTextSize(14);
			}
		}

		/**
		 * Clears the resource, drawable and URI so no earlier image remains on a recycled holder.
		 */
		public void cleanup() {
			if (imageView != null) {
				imageView.setImageResource(0);
				imageView.setImageDrawable(null);
				imageView.setImageURI(null);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View view) {
			Context context = view.getContext();
			// A footer click is recognized by "footer" appearing in the view's toString, and only
			// when this holder has a footer text view.
			if ((view.toString().contains("footer")) && footerText != null) {
				// Outside HotelInfoPOIStaticGridActivity, a footer click is reported like any card
				// click.
				if (!(context instanceof HotelInfoPOIStaticGridActivity)) {
					((ViewTextCallback) context).onViewTextChosen(view, item.getId());
					return;
				}
				footerText.setTextColor(activity.getResources().getColor(R.color.color_violet));
			    HotelInfoPOIStaticGridActivity context2 = (HotelInfoPOIStaticGridActivity) context;
				Objects.requireNonNull(context2);
				// When online, the node's more-info link opens in WebActivity if useEmbededBrowser
				// accepts it, or otherwise through an ACTION_VIEW intent; when offline, a toast is
				// shown instead.
				if (AppState.isConnectionUsable()) {
				    Intent intent;
				    if (AppData.useEmbededBrowser(context2.node.getMoreInfoLink())) {
				        intent = new Intent(context2, WebActivity.class);
						intent.putExtra("key_url", context2.node.getMoreInfoLink());
				    } else {
				        intent = new Intent("android.intent.action.VIEW", BitmapDecoder.parseUri(context2.node.getMoreInfoLink()));
				    }
				    context2.startActivity(intent);
					context2.overridePendingTransition(R.anim.move_in, R.anim.move_out);
				    return;
				}
				AGActionBarActivity.showToast(context2.getResources().getString(R.string.network_unavailable));
				return;
			}
			((ViewTextCallback) context).onViewTextChosen(view, item.getId());
		}
	}

}
