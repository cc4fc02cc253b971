/*
 * ListView adapter for special offers that inflates hotel_info_offers_list_item rows and reuses
 * them through an OfferViewHolder kept in each row's tag. getView fills the title, address,
 * category and discount of the offer at the position, and sets its image only when AppData's check
 * passes. Items are read straight from the offers list passed in, by both getItem and getView.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.SpecialOffer;
import com.cyrotia.audioguide.london.R;

import java.util.List;

/**
 * Special offers adapter
 */
public final class SpecialOfferAdapter extends ArrayAdapter<SpecialOffer> {

	public static final class OfferViewHolder {
		public TextView nameView;
		public ImageView imageView;
		public TextView addressView;
		public TextView categoryView;
		public TextView discountView;
	}

	public Activity activity;
	public List<SpecialOffer> offers;

	public SpecialOfferAdapter(Activity activity, List<SpecialOffer> offers) {
		// The layout and text view ids go to ArrayAdapter, but the offers list is kept in this
		// class instead of being handed to it.
		super(activity, R.layout.hotel_info_offers_list_item, R.id.hotelInfoOfferNameText);
		this.activity = activity;
		this.offers = offers;
	}

	@Override
	public SpecialOffer getItem(int i) {
		return offers.get(i);
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		OfferViewHolder holder;
		// Views are inflated and looked up only when ListView has no row to recycle; either way
		// the holder is then read back from the tag.
		if(row == null) {
			row = activity.getLayoutInflater().inflate(R.layout.hotel_info_offers_list_item, parent, false);
			holder = new OfferViewHolder();
			holder.nameView = (TextView) row.findViewById(R.id.hotelInfoOfferNameText);
			holder.imageView = (ImageView) row.findViewById(R.id.hotelInfoOfferItemImage);
			holder.addressView = (TextView) row.findViewById(R.id.HotelInfoOfferAddressText);
			holder.categoryView = (TextView) row.findViewById(R.id.HotelInfoOfferCatgoryText);
			holder.discountView = (TextView) row.findViewById(R.id.hotelInfoOfferDiscountPercentText);
			TextView distanceView = (TextView) row.findViewById(R.id.hotelInfoOfferDistanceText);
			row.setTag(holder);
		}
		holder = (OfferViewHolder) row.getTag();
		SpecialOffer offer = offers.get(position);
		// The image is set and made visible only when the check passes; otherwise the view keeps
		// its previous state.
		if(AppData.getInstance().checkSpecialOfferImage(offer)) {
			holder.imageView.setImageDrawable(AppData.getInstance().getImageByName(offer.getImage()));
			holder.imageView.setVisibility(View.VISIBLE);
		}
		holder.nameView.setText(offer.getTitle());
		holder.addressView.setText(offer.getAddress());
		holder.categoryView.setText(offer.getCategory());
		// The discount shows as a minus sign, the value and the coupon percent string, so a
		// discount of 20 gives -20 followed by that string.
		holder.discountView.setText("-" + offer.getDiscout() + activity.getString(R.string.special_offers_coupon_percent));

		return row;
	}

}
