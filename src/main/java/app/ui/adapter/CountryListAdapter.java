/*
 * Shows a list of countries in a RecyclerView, one row per entry of the insertion-ordered map,
 * each with a banner image and a title. onBindViewHolder styles each row by the country's dirty
 * flag. A flagged row gets a large white title and a freshly rebuilt set of city tiles, laid out
 * either in one scrolling list or two per row in a table. Tile sizes come from tileSizes, using
 * layoutMode and the display metrics. Each holder's tile click listener restyles the tiles, marks
 * the chosen one and, when the host is a HotelInfoStartPageActivity, tells that activity which
 * city was picked. The activity's autoScrolling and autoScrollClick state also steers which city
 * is selected first.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppPreferences;
import app.ui.support.BooleanHolder;
import app.ui.support.Country;
import logging.Logger2;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class CountryListAdapter extends RecyclerView.Adapter
{
	public final Activity activity;
	/**
	 * Chooses text sizes, tile sizes and margins from 0, 1 or 2. For title sizes any other value
	 * behaves like 0, while tileSizes treats anything but 0 and 1 like 2.
	 */
	public final int layoutMode;
	
	/**
	 * The layout inflated for every view type except 2.
	 */
	public final Integer layoutId;

	/**
	 * Rows follow the map's insertion order, because a row's country is found by its position in
	 * the key set.
	 */
	public final LinkedHashMap<String, Country> countries;
	/**
	 * Shared by every tile click listener and started on the tapped tile view.
	 */
	public Animation fadeAnimation;
	public final DisplayMetrics metrics;
	
	public CountryListAdapter
		(
			Activity activity,
			LinkedHashMap<String, Country> countries,
			int layoutMode
		)
	{
		this.activity = activity;
		this.countries = countries;
		this.layoutId = R.layout.item_country_nd;
		this.metrics = activity.getResources().getDisplayMetrics();
		this.layoutMode = layoutMode;
		this.fadeAnimation = AnimationUtils.loadAnimation(activity, R.anim.alpha);
	}

	@Override
	public final int getItemCount()
	{
		// One row per country; an empty map yields no rows, so onBindViewHolder never takes a
		// modulo by zero.
		return 1 * countries.size();
	}

	@Override
	public final int getItemViewType(int position)
	{
		// Every row reports view type 0, so onCreateViewHolder inflates layoutId and the holder
		// looks up all of its views.
		return 0;
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v;

		if (viewType == 2) // View with MAP-LINK
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city_map_link, parent, false);
		else // simple
			v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

		// For view type 2 the holder returns before looking up its views, leaving every view field
		// null.
		return new CountryViewHolder(v, viewType);
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holderRaw, int position)
	{
		CountryViewHolder holder = (CountryViewHolder)holderRaw;

		final Context context = activity;
		try
		{
			// The position wraps modulo the map size and then indexes the key set's array form;
			// e.g. with 3 countries, position 4 gives index 1, the second key inserted.
			int indexDummy = position % holder.outer().countries.size();
			try
			{
				holder.country = holder.outer().countries.get(holder.outer().countries.keySet().toArray()[indexDummy]);
			}
			catch (Exception ex)
			{
				// A failed lookup is logged and returns early, leaving the recycled row showing
				// whatever it was last bound to.
				Logger2.logException("LabelledImageExtendedRecyclerAdapter", "Exception!!!", ex);
				return;
			}

			// First, reset all values
			if (holder.goToCityLayout != null)
				holder.goToCityLayout.setVisibility(View.GONE);

			// The navigation arrows are hidden only when both exist in the inflated layout.
			if (holder.prevButton != null && holder.nextButton != null)
			{
				holder.prevButton.setVisibility(View.GONE);
				holder.nextButton.setVisibility(View.GONE);
			}
			
			// The tag joins position and country id, e.g. position 4 and id X give "4_X"; the
			// holder's onClick hands this string to the activity.
			holder.countryLayout.setTag(position + "_" + holder.country.countryId);
			
			AppData appData = AppData.getInstance();
			
			// The banner path is built from the country id; a null result leaves the recycled
			// view's previous background in place.
			Drawable mainDrawable = appData.getBackgroundImageByName
			(
				"images/countries/" + holder.country.countryId + ".png", 
				holder.headerBanner, 
				null,
				true,
				true,
				false
			);

			if (mainDrawable != null)
				holder.headerBanner.setBackground(mainDrawable);
		
			holder.headerTitle.setText(holder.country.countryName);

			// A highlighted country gets a white bold title and shows its cities
			if (holder.country.dirty)
			{
				holder.headerTitle.setTextColor(Color.WHITE);

				// Highlighted titles are 18, 28 or 34 by layoutMode.
				float textSize = 18;
				if (holder.outer().layoutMode == 1)
					textSize = 28;
				else if (holder.outer().layoutMode == 2)
					textSize = 34;

				holder.headerTitle.setTextSize(textSize);
				holder.headerTitle.setTypeface(null, Typeface.BOLD);

				if (holder.citiesRow != null)
				{
					holder.citiesRow.setVisibility(View.VISIBLE);
					
					if (holder.imagesScroll != null)
					{
						holder.imagesScroll.setVisibility(View.VISIBLE);

						// Recycled rows still hold tiles from their previous binding, so each
						// picture's drawable is dropped and the container emptied; this keeps
						// tiles from piling up across binds.
						for (int i = 0; i < holder.imagesList.getChildCount(); i++)
						{
							View childView = holder.imagesList.getChildAt(i);
							ImageView il = (ImageView)childView.findViewById(R.id.pictureIV);
							il.setImageDrawable(null);
							il.destroyDrawingCache();
						}
						holder.imagesList.removeAllViews();
					}
					else if (holder.imagesTable != null)
					{
						for (int i = 0; i < holder.imagesTable.getChildCount(); i++)
						{
							LinearLayout ll = (LinearLayout)holder.imagesTable.getChildAt(i);
							for (int j = 0; j < ll.getChildCount(); j++)
							{
								View childView = ll.getChildAt(j);
								ImageView il = (ImageView)childView.findViewById(R.id.pictureIV);
								il.setImageDrawable(null);
								il.destroyDrawingCache();
							}
						} // i

						holder.imagesTable.removeAllViews();
					}

					// Computed once per bind: sizes[0] is the tile text size and sizes[1] the tile
					// width in pixels.
					float [] sizes = tileSizes(holder.outer());

					holder.inflater = LayoutInflater.from(activity);

					int orientation = activity.getResources().getConfiguration().orientation;

					// May be null, in which case the first city counts as preselected.
					String destinationId = AppPreferences.instance.getDestinationIdOrNull();

					for (int i = 0; i < holder.country.cities.size(); i++)
					{
						// In table mode a new row layout is appended at each even index, so city i
						// later lands in row i / 2. Rows after the first get a top margin of 8, 10
						// or 14 dp by layoutMode; e.g. 8 dp at density 3 is 24 px.
						if (holder.imagesList == null && holder.imagesTable != null)
						{
							float dip = 8;

							int layoutMode = holder.outer().layoutMode;
							if (layoutMode == 1)
								dip = 10;
							else if (layoutMode == 2)
								dip = 14;

							// Tiles go two per row
							if ((i + 2) % 2 == 0)
							{
								LinearLayout imagesLL = new LinearLayout(activity);

								LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								if (i >= 2)
									lp4.topMargin = (int)(dip * holder.outer().metrics.density);
								imagesLL.setLayoutParams(lp4);
								
								holder.imagesTable.addView(imagesLL);
							}
						}

						City city = holder.country.cities.get(i);
						// Inflated without a parent, so the item's root layout params are not
						// applied; sizes are set explicitly below.
						View view2 = holder.inflater.inflate(R.layout.city_image_list_item, null);

						CardView mainCardView = (CardView)view2.findViewById(R.id.main_CV);
						LinearLayout containerLL = (LinearLayout)view2.findViewById(R.id.city_containerLL);

						// In list mode only the first tile's padding is cleared. In table mode
						// every tile's padding is cleared, and the left tile of each row (even
						// index) gets a right margin of 8, 10 or 14 dp as the gap to its
						// neighbour.
						if (i == 0 && holder.imagesList != null)
							containerLL.setPadding(0, 0, 0, 0);
						else if (holder.imagesTable != null)
						{
							containerLL.setPadding(0, 0, 0, 0);

							float dip = 14;

							int layoutMode = holder.outer().layoutMode;
							if (layoutMode == 1)
								dip = 10;
							else if (layoutMode != 2)
								dip = 8;
							
							if ((i + 2) % 2 == 0) // no margin
							{
								LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								lp4.rightMargin = (int)(dip * holder.outer().metrics.density);
								containerLL.setLayoutParams(lp4);
							}
							containerLL.requestLayout();
						}

						TextView tvCityName = (TextView)view2.findViewById(R.id.city_nameTV);
						tvCityName.setText(city.getName());
						tvCityName.setTextSize(sizes[0]);

						ImageView pictureIV = (ImageView)view2.findViewById(R.id.pictureIV);
						pictureIV.setOnClickListener(holder.tileClickListener);
						// The city id tag is how tileClickListener finds the tapped city.
						pictureIV.setTag(city.getId());

						LinearLayout.LayoutParams lp5;
						// Portrait tiles are sizes[1] wide and half as tall; e.g. layoutMode 0 on
						// a 1080 px screen at density 3 gives (1080 - 72) / 2 = 504, so 504 by 252
						// px. Landscape tiles are sizes[1] times density tall and twice that wide.
						if (orientation == Configuration.ORIENTATION_PORTRAIT)
						{
							lp5 = new LinearLayout.LayoutParams
							(
								(int)sizes[1],
								(int)(sizes[1] * 0.5f)
							);
						}
						else
						{
							lp5 = new LinearLayout.LayoutParams
							(
								(int)(sizes[1] * holder.outer().metrics.density / 0.5f),
								(int)(sizes[1] * holder.outer().metrics.density)
							);
						}
						pictureIV.setLayoutParams(lp5);
						
						String imageUrl = city.getLogo();
						if (imageUrl != null && !imageUrl.isEmpty())
						{
							// Filled in by the loader; its value picks the "notLoaded" or "loaded"
							// tag, which is set only when a drawable comes back.
							BooleanHolder loadImageNumber = new BooleanHolder();
							Drawable mainDrawable2 = AppData.getInstance().getBackgroundImageByName2
							(
								imageUrl,
								null,
								pictureIV,
								true,
								true,
								true,
								loadImageNumber
							);
							
							if (mainDrawable2 != null)
							{
								pictureIV.setImageDrawable(mainDrawable2);
								pictureIV.setTag(R.integer.load_image_number, (loadImageNumber.value ? "notLoaded" : "loaded"));
							}
						}

						LinearLayout imagesLL = null;
						if (holder.imagesList != null)
						{
							imagesLL = holder.imagesList;
							imagesLL.addView(view2);
						}
						else
						{
							// Row i / 2 was created at the even index before it; if that row is
							// missing, the tile is not added.
							int index = i / 2;
							imagesLL = (LinearLayout)holder.imagesTable.getChildAt(index);
							if (imagesLL != null)
								imagesLL.addView(view2);
						}
						
						ImageView contourIV = (ImageView)view2.findViewById(R.id.white_contur_IV);
						float tileHeight = activity.getResources().getDimension(R.dimen.tile_height);
						// The contour is as wide as the picture and as tall as the picture plus
						// the tile_height dimension, and stays hidden until its city is selected.
						FrameLayout.LayoutParams lpW = new FrameLayout.LayoutParams((int)sizes[1], (int)(sizes[1] * 0.5f) + ((int)tileHeight));
						contourIV.setLayoutParams(lpW);
						contourIV.setVisibility(View.GONE);
						
						// Mark the preselected city unless the activity is auto-scrolling
						if (activity instanceof HotelInfoStartPageActivity)
						{
							HotelInfoStartPageActivity act = (HotelInfoStartPageActivity)activity;

							// A city is preselected when it matches the saved destination id, or
							// when it is the first city and none is saved. Preselection is skipped
							// while the activity is auto-scrolling or when the row has no
							// go-to-city layout.
							if 
							(
								!act.autoScrolling
							 && 
									(
										(destinationId == null && i == 0) 
									|| 
										(destinationId != null && destinationId.equals(city.getId()))
									)
							&& holder.goToCityLayout != null
							)								
							{
								tvCityName.setTypeface(null, Typeface.BOLD);
								tvCityName.setTextSize(sizes[0] + 2);
								tvCityName.invalidate();
							
								contourIV.setVisibility(View.VISIBLE);

								act.loadMainImage(city.getLogo());

								if (holder.goToCityText != null)
								{
									String cityName = city.getName();
									String cityId = city.getId();
									
									holder.goToCityText.setText(cityName);
									holder.goToCityLayout.setTag(cityId);

									// Names over 24 characters get the smaller size. In mode 0 the
									// label is also capped at screen width minus 60 dp, e.g. 1080
									// - 180 = 900 px at density 3; mode 2 keeps its current size.
									if (holder.outer().layoutMode == 0)
									{
										int lenLim = 24;
										textSize = cityName.length() > lenLim ? 22 : 32;
										holder.goToCityText.setTextSize(textSize);

										DisplayMetrics metrics = holder.outer().metrics;
										int w = metrics.widthPixels;
										
										int wDelta = (int)(40 * metrics.density + 20 * metrics.density); 

										holder.goToCityText.setMaxWidth(w - wDelta);
									}	
									else if (holder.outer().layoutMode == 1)
									{
										int lenLim = 24;
										textSize = cityName.length() > lenLim ? 28 : 38;
										holder.goToCityText.setTextSize(textSize);
									}	
								}

								// Tagged here as well, so the layout carries the city id even when
								// the row has no go-to-city text view.
								holder.goToCityLayout.setTag(city.getId());
							}
						}
					} // for i
					
					if (activity instanceof HotelInfoStartPageActivity)
					{
						HotelInfoStartPageActivity act = (HotelInfoStartPageActivity)activity;
						// Clears the activity's autoScrollClick flag if it was set, once per bind
						// of a highlighted row.
						act.autoScrollClick.compareAndSet(true, false);
					}
				}
			}
			else // NOT HIGHLIGHTED
			{
				// Unhighlighted rows get a gray, normal-weight title of 16, 24 or 28 by layoutMode
				// and hide their city row. Its old tiles stay until the row is next highlighted.
				holder.headerTitle.setTextColor(context.getResources().getColor(R.color.color_very_light_gray_2));

				float textSize = 16;
				int layoutMode = holder.outer().layoutMode;
				if (layoutMode == 1)
					textSize = 24;
				else if (layoutMode == 2)
					textSize = 28;

				holder.headerTitle.setTextSize(textSize);
				holder.headerTitle.setTypeface(null, Typeface.NORMAL);

				if (holder.citiesRow != null)
					holder.citiesRow.setVisibility(View.GONE);
			}
		}
		catch (Exception ex)
		{
			// Any other failure while binding is logged and swallowed, so the list keeps
			// rendering, though this row may be left partly updated.
			Logger2.logException("LabelledImageExtendedRecyclerAdapter", "Exception!", ex);
		}
	}

	// sizes[0] - Textviews Size
	// sizes[1] - Imageview Size
	public static float [] tileSizes(CountryListAdapter adapter)
	{
		// The tile width is half the screen width after a dp gutter of 24, 30 or 42 for mode 0,
		// mode 1 and anything else, with text sizes 16, 20 and 22. E.g. mode 1 at 1440 px and
		// density 3.5 gives (1440 - 105) / 2 = 667.5.
		if (adapter.layoutMode == 0)
			return new float [] { 16, (adapter.metrics.widthPixels - 24 * adapter.metrics.density) / 2 };
		if (adapter.layoutMode == 1)
			return new float [] { 20, (adapter.metrics.widthPixels - 30 * adapter.metrics.density) / 2 };
		return new float [] { 22, (adapter.metrics.widthPixels - 42 * adapter.metrics.density) / 2 };
	}

	/**
	 * An inner class, because outer() and the listeners read the adapter's activity, layoutMode,
	 * metrics and fadeAnimation. The country field is replaced on every bind, and
	 * tileClickListener reads it only at click time.
	 */
	public final class CountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		CountryListAdapter outer()
		{
			return CountryListAdapter.this;
		}

		public LinearLayout countryLayout;
		public LinearLayout headerBanner;
		public TextView headerTitle;

		public LinearLayout goToCityLayout;		
		public TextView goToCityText;
		
		public HorizontalScrollView imagesScroll;
		public LinearLayout imagesTable;
		
		public LinearLayout imagesList;
		public ImageView prevButton;
		public ImageView nextButton;
		public LinearLayout citiesRow;

		public Country country;
		public LayoutInflater inflater;

		@Override
		public final void onClick(final View v)
		{
			// Only a HotelInfoStartPageActivity host reacts; the tag passed on is the
			// position-and-id string set in onBindViewHolder.
			if (activity instanceof HotelInfoStartPageActivity)
			{
				HotelInfoStartPageActivity activity = (HotelInfoStartPageActivity)CountryListAdapter.this.activity;
				activity.onViewTextChosen(v, (String)v.getTag());
			}
		}
		
		public CountryViewHolder(View itemView, int viewType)
		{
			super(itemView);

			if (viewType == 2)
				return;
			
			countryLayout = (LinearLayout)itemView.findViewById(R.id.countryLL);
			headerBanner = (LinearLayout)itemView.findViewById(R.id.countryHeaderBanner);
			headerTitle = (TextView)itemView.findViewById(R.id.countryHeaderTitle);
			citiesRow = (LinearLayout)itemView.findViewById(R.id.horizontal_citiesLL);
			goToCityLayout = (LinearLayout)itemView.findViewById(R.id.goToCityLL);
			goToCityText = (TextView)itemView.findViewById(R.id.goToCityTV2);

			imagesScroll = (HorizontalScrollView)itemView.findViewById(R.id.imagesScrollView);
			imagesTable = (LinearLayout)itemView.findViewById(R.id.images_TL);

			imagesList = (LinearLayout)itemView.findViewById(R.id.imagesList);
			prevButton = (ImageView)itemView.findViewById(R.id.prevImageButton);
			nextButton = (ImageView)itemView.findViewById(R.id.nextImageButton);
			
			// Whole-row clicks go to onClick, while tile pictures get tileClickListener during
			// binding.
			countryLayout.setOnClickListener(this);
		}

		/**
		 * Created once per holder and attached to every picture in its row, so it acts on
		 * whichever country the holder is bound to when clicked.
		 */
		public View.OnClickListener tileClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				view.startAnimation(fadeAnimation);
				
				float [] sizes = tileSizes(CountryListAdapter.this);

				String cityIdTag = (String)view.getTag();
				
				City currentCity = null;
				// A linear search by the picture's id tag; when nothing matches, currentCity stays
				// null.
				for (City city : country.cities)
					if (city.getId().equals(cityIdTag))
					{
						currentCity = city;
						break;
					}

				// First resets every tile to the normal text size. In list mode pictures are also
				// resized by the landscape formula whatever the orientation, and in table mode the
				// contours are hidden.
				if (imagesList != null)
				{
					for (int i = 0; i < imagesList.getChildCount(); i++)
					{
						View childView = imagesList.getChildAt(i);
						ImageView il = (ImageView)childView.findViewById(R.id.pictureIV);
						
						LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams((int)(sizes[1] * outer().metrics.density / 0.5f), (int)(sizes[1] * outer().metrics.density));
						il.setLayoutParams(lp5);
						il.invalidate();

						TextView tv = (TextView)childView.findViewById(R.id.city_nameTV);
						tv.setTypeface(null, Typeface.NORMAL);
						tv.setTextSize(sizes[0]);
						tv.invalidate();
					}
				}
				else if (imagesTable != null)
				{
					for (int i = 0; i < imagesTable.getChildCount(); i++)
					{
						LinearLayout ll1 = (LinearLayout)imagesTable.getChildAt(i);
						for (int j = 0; j < ll1.getChildCount(); j++)
						{
							View childView = ll1.getChildAt(j);

							TextView tv = (TextView)childView.findViewById(R.id.city_nameTV);
							tv.setTypeface(null, Typeface.NORMAL);
							tv.setTextSize(sizes[0]);
							tv.invalidate();
							
							ImageView cIV = (ImageView)childView.findViewById(R.id.white_contur_IV);
							cIV.setVisibility(View.GONE);
						} // j
					} // i
				}

				// Now get its <TextView>, make it BOLD and enlarge font by size 2
				ViewParent parent = view.getParent();
				// Searches the tapped picture's parent subtree for the first TextView whose string
				// form contains city_nameTV; this depends on View.toString including the view's id
				// resource name. The grandparent subtree is then searched the same way for the
				// contour image.
				if (parent != null)
				{
					ArrayList<View> allViews = collectChildViews((View)parent);
					for (View view2 : allViews)
					{				
						if (view2 instanceof TextView && view2.toString().contains("city_nameTV"))
						{
							TextView tv = (TextView)view2;							
							tv.setTypeface(null, Typeface.BOLD);
							tv.setTextSize(sizes[0] + 2);
							tv.invalidate();
							
							break;						
						}
					}

					ViewParent parentOfParent = parent.getParent();
					if (parentOfParent != null)
					{
						ArrayList<View> allViews2 = collectChildViews((View)parentOfParent);
						for (View view3 : allViews2)
						{				
							if (view3 instanceof ImageView && view3.toString().contains("white_contur_IV"))
							{
								ImageView ci = (ImageView)view3;							
								ci.setVisibility(View.VISIBLE);
								ci.invalidate();
								
								break;						
							}
						}						
					} // if (parentOfParent != null)
				} // if (parent != null)

				// Load the city's image and update the go-to-city label and tag
				Context context = view.getContext();

				// The host is taken from the view's context here but from the adapter's activity
				// further down.
				if (context instanceof HotelInfoStartPageActivity)
				{
					HotelInfoStartPageActivity act = (HotelInfoStartPageActivity)context;
					act.loadMainImage(currentCity.getLogo());
				}
				
				if (goToCityLayout != null && goToCityText != null)
				{
					String cityName = currentCity.getName();
					String cityId = currentCity.getId();
					
					goToCityText.setText(cityName);
					goToCityLayout.setTag(cityId);

					// layoutMode here is the enclosing adapter's field.
					if (layoutMode == 0)
					{
						float textSize = cityName.length() > 24 ? 22 : 32;
						goToCityText.setTextSize(textSize);
						int w = outer().metrics.widthPixels;
						int wDelta = (int)(40 * outer().metrics.density + 20 * outer().metrics.density);					
						goToCityText.setMaxWidth(w - wDelta);
					}				
					else if (layoutMode == 1)
					{
						float textSize = cityName.length() > 24 ? 28 : 38;
						goToCityText.setTextSize(textSize);
					}
				}

				if (activity instanceof HotelInfoStartPageActivity)
				{
					// A tile carrying the aux_image_number tag has that tag cleared instead of
					// navigating, so the marker suppresses exactly one goToCity call.
					if (view.getTag(R.integer.aux_image_number) == null)
					{
						HotelInfoStartPageActivity act = (HotelInfoStartPageActivity)activity;
						act.goToCity(view);
					}
					else
					{						
						view.setTag(R.integer.aux_image_number, null);
					}
				}
			}			
		};			
	}

	/**
	 * Flattens a view subtree depth-first. A leaf yields itself, and a ViewGroup yields itself
	 * once before each child's subtree, so a group with leaves a and b gives [group, a, group, b].
	 * An empty group gives an empty list.
	 */
	public final ArrayList<View> collectChildViews(View parent)
	{
	    if (!(parent instanceof ViewGroup) ) 
	    {
	        ArrayList<View> views = new ArrayList<>();
	        views.add(parent);
	        return views;
	    }

	    ArrayList<View> result = new ArrayList<>();

	    ViewGroup vg = (ViewGroup)parent;
	    for (int i = 0; i < vg.getChildCount(); i++) 
	    {
	        View child = vg.getChildAt(i);

	        ArrayList<View> views = new ArrayList<>();
	        views.add(parent);
	        views.addAll(collectChildViews(child));

	        result.addAll(views);
	    }
	    
	    return result;
	}
}
