/*
 * Shows a list of City rows in a RecyclerView, where getItemViewType passes each city's GUI view
 * type to onCreateViewHolder. That method inflates a header layout for type 1 and the partner city
 * layout for any other type. onBindViewHolder fills only non-header rows: it stores the city in
 * the holder and sets the city name, a country banner image from AppData and the country name. A
 * tap on a city card is forwarded, with the bound city's id, to the hosting
 * HotelInfoStartPageLoadPartnerActivity when the view's context is one.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageLoadPartnerActivity;

import java.util.HashMap;
import java.util.List;

import logging.Logger2;

/**
 * Adapter class for cities
 */
public final class CityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Screen width in density-independent pixels, set once in the constructor; for example 1080 px
	 * at density 2.625 gives about 411.4.
	 */
	public float widthDp;
	public final Integer layoutResId;
	/**
	 * Backing list read by position in every adapter callback; the adapter holds the caller's list
	 * reference, so later changes to it show only after the usual RecyclerView notify calls.
	 */
	public final List<City> cities;



	/**
	 * Holds the views of one row; for header rows (view type 1) no views are looked up, so every
	 * view field stays null and binding must not touch them.
	 */
	public final class CityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public City city;
		public CardView cardView;
		public CardView countryHeader;
		public LinearLayout countryBanner;
		public TextView countryTitle;
		public TextView cityTitle;

		public CityViewHolder(@NonNull final View itemView, int viewType) {
			super(itemView);

			if (viewType==1){
				float width = widthDp;
			} else {
				// Non-header rows look up the clickable card, the header card that binding hides,
				// the banner that receives the country image and the two titles.
				this.cardView = (CardView) itemView.findViewById(R.id.cell);


				this.countryHeader = (CardView) itemView.findViewById(R.id.countryHeaderCV);
				LinearLayout countryBanner = (LinearLayout) itemView.findViewById(R.id.countryBanner);
				TextView countryTitle = (TextView) itemView.findViewById(R.id.countryTitle);

				this.countryBanner = (LinearLayout) itemView.findViewById(R.id.countryBanner2);
				this.countryTitle = (TextView) itemView.findViewById(R.id.countryTitle2);
				TextView citiesList = (TextView) itemView.findViewById(R.id.citiesList);
				this.cityTitle = (TextView) itemView.findViewById(R.id.cityTitle);

				this.cardView.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View view) {
			Context context = view.getContext();
			// city is assigned in onBindViewHolder, so it is the row's current city; taps do
			// nothing unless the view's context is HotelInfoStartPageLoadPartnerActivity.
			if (context instanceof HotelInfoStartPageLoadPartnerActivity){
				((HotelInfoStartPageLoadPartnerActivity) context).onViewTextChosen(view, city.getId());
			}
		}
	}

	/**
	 * Stores the list and the city row layout and derives widthDp from the activity's display
	 * metrics; the consent flag is not read.
	 */
	public CityAdapter(Activity activity, List<City> cities, boolean hasvConsentToPersonalData) {
		this.cities = cities;

		this.layoutResId = R.layout.item_city_load_partner;
		final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		final float density = dm.density;
		widthDp = dm.widthPixels / density;
		int i = 0;
		for (City city:this.cities) {
			HashMap<Integer, String> countryHeaders = new HashMap<>();
			if (city.getGuiViewType()==0 && !countryHeaders.containsValue(city.getCountryId())){
				countryHeaders.put(i, city.getCountryId());
			}
			i++;
		}
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		try {
			// Header rows are skipped because their holder has no views to fill.
			if (cities.get(position).getGuiViewType()!=1) {
				((CityAdapter.CityViewHolder) holder).city = cities.get(position);
				((CityAdapter.CityViewHolder) holder).countryHeader.setVisibility(View.GONE);
				((CityAdapter.CityViewHolder) holder).city.setExpanded(true);
				((CityAdapter.CityViewHolder) holder).cardView.setVisibility(((CityAdapter.CityViewHolder) holder).city.isExpanded() ? View.VISIBLE : View.GONE);
				((CityAdapter.CityViewHolder) holder).itemView.setActivated(((CityAdapter.CityViewHolder) holder).city.isExpanded());
				// The flag read here was set just above through setExpanded(true), which also
				// drives the card visibility and activated state.
				if (((CityAdapter.CityViewHolder) holder).city.isExpanded()) {
					((CityAdapter.CityViewHolder) holder).cityTitle.setText(((CityAdapter.CityViewHolder) holder).city.getName());
					// The banner path is built from the country id, so a country id X gives
					// images/countries/X.png; when AppData returns null the banner keeps its
					// previous background.
					Drawable drawable = AppData.getInstance().getBackgroundImageByName("images/countries/" + ((CityAdapter.CityViewHolder) holder).city.getCountryId() + ".png", ((CityAdapter.CityViewHolder) holder).countryBanner, null, true, true, false);
					if (drawable != null) {
						((LinearLayout) ((CityAdapter.CityViewHolder) holder).countryBanner).setBackgroundDrawable(drawable);
					}
					((CityAdapter.CityViewHolder) holder).countryTitle.setText(((CityAdapter.CityViewHolder) holder).city.getCountryName());
				}

			}
		} catch (Exception e) {
			// Any failure while binding is logged and swallowed, leaving the row showing whatever
			// it held before.
			Logger2.error("LabelledImageExtendedRecyclerAdapter", "Exception!", e);
		}
	}

	@Override
	public int getItemCount() {
		return cities.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The city's GUI view type doubles as the RecyclerView view type, so it selects both the
		// layout in onCreateViewHolder and the view lookup in the holder constructor.
		return cities.get(position).getGuiViewType();
	}

	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
		// Create a new view, which defines the UI of the list item
		View view;
		// Type 1 gets the header layout; every other value uses layoutResId.
		if (viewType==1){
			view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_city_load_partner_header, parent, false);

		} else {
			view = LayoutInflater.from(parent.getContext())
					.inflate(layoutResId, parent, false);
		}

		// Return a new holder instance
		CityAdapter.CityViewHolder vh = new CityAdapter.CityViewHolder(view, viewType);
		return vh;
	}

}
